/*
 * An ImageView that shows the cover of its contents item. It loads the bitmap through
 * CoverUtils.loadBitmapAsync and shows a loading drawable in the meantime. Results are posted
 * through a Handler and applied only when no scroll is in progress and the view still holds the
 * same contents id, so a reused view does not show a stale cover. With a ListViewScrollListener
 * set, CoverImageCache is used: a hit shows at once, a miss is not fetched while scrolling, and
 * loaded bitmaps are stored. Without one, the cache is neither read nor written. setContents must
 * come before loadCover.
 */
package com.talbeza.android.sh_jumpstore.store.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.util.CoverImageCache;
import com.talbeza.android.sh_jumpstore.util.CoverUtils;

public class CoverImageView extends ImageView {
    public MGOnlineContentsListItem contents;
    /**
     * Created in the constructor, so it posts to the Looper of the thread that built the view.
     */
    public final Handler handler;
    public LoadImageListener loadImageListener;
    public ListViewScrollListener scrollListener;

    public interface ListViewScrollListener {
        boolean isScrolling();
    }

    public interface LoadImageListener {
        void onImageLoaded(CoverImageView coverImageView);
    }

    public CoverImageView(Context context) {
        this(context, (AttributeSet) null);
    }

    public CoverImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.scrollListener = null;
        this.loadImageListener = null;
        this.handler = new Handler();
    }

    public void setListViewScrollListener(ListViewScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void setLoadimageListener(LoadImageListener loadImageListener) {
        this.loadImageListener = loadImageListener;
    }

    @Override // android.widget.ImageView, android.view.View
    public void onDraw(Canvas canvas) {
        // A RuntimeException while drawing is logged, and the cover is requested again through
        // loadCover instead of failing the draw pass.
        try {
            super.onDraw(canvas);
        } catch (RuntimeException e) {
            e.printStackTrace();
            loadCover();
        }
    }

    public CoverImageView setContents(MGOnlineContentsListItem contentsItem) {
        this.contents = contentsItem;
        return this;
    }

    public MGOnlineContentsListItem getContents() {
        return this.contents;
    }

    public void loadCover() {
        if (this.contents == null) {
            return;
        }
        // Clearing first drops the previous drawable before either branch sets the loading one.
        setImageDrawable(null);
        // Without a scroll listener, every call fetches and nothing is cached.
        if (this.scrollListener == null) {
            setImageDrawable(CoverUtils.getLoadingDrawable(getContext()));
            CoverUtils.loadBitmapAsync(this.contents, new CoverUtils.OnLoadBitmapListener() {
                // false keeps this path from writing to CoverImageCache.
                private final boolean cacheResult = false;

                @Override // com.talbeza.android.sh_jumpstore.util.CoverUtils.OnLoadBitmapListener
                public void onBitmapLoaded(final String contentsId, final Bitmap bitmap) {
                    if (this.cacheResult) {
                        CoverImageCache.INSTANCE.put(contentsId, bitmap);
                    }
                    CoverImageView.this.handler.post(new Runnable() {
                        @Override // java.lang.Runnable
                        public void run() {
                            if (CoverImageView.this.scrollListener == null || !CoverImageView.this.scrollListener.isScrolling()) {
                                CoverImageView.applyLoadedBitmap(CoverImageView.this, contentsId, bitmap);
                            }
                        }
                    });
                }

                @Override // com.talbeza.android.sh_jumpstore.util.CoverUtils.OnLoadBitmapListener
                public void onPlaceholder(final String contentsId) {
                    // Shows the loading drawable again for that contents id, under the same scroll
                    // and id checks as a loaded bitmap.
                    CoverImageView.this.handler.post(new Runnable() {
                        @Override // java.lang.Runnable
                        public void run() {
                            if (CoverImageView.this.scrollListener == null || !CoverImageView.this.scrollListener.isScrolling()) {
                                CoverImageView.applyLoadedDrawable(CoverImageView.this, contentsId, CoverUtils.getLoadingDrawable(CoverImageView.this.getContext()));
                            }
                        }
                    });
                }
            });
            return;
        }
        // With a scroll listener, a cached bitmap is shown directly and no load starts.
        Bitmap cache = CoverImageCache.INSTANCE.get(this.contents.contentsId);
        if (cache != null) {
            setImageBitmap(cache);
            return;
        }
        setImageDrawable(CoverUtils.getLoadingDrawable(getContext()));
        // While scrolling, only the loading drawable is shown, and this call starts no fetch.
        if (this.scrollListener.isScrolling()) {
            return;
        }
        CoverUtils.loadBitmapAsync(this.contents, new CoverUtils.OnLoadBitmapListener() {
            // true stores every loaded bitmap in CoverImageCache under its contents id, even when
            // the view has moved on to other contents by then.
            private final boolean cacheResult = true;

            @Override // com.talbeza.android.sh_jumpstore.util.CoverUtils.OnLoadBitmapListener
            public void onBitmapLoaded(final String contentsId, final Bitmap bitmap) {
                if (this.cacheResult) {
                    CoverImageCache.INSTANCE.put(contentsId, bitmap);
                }
                CoverImageView.this.handler.post(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        if (CoverImageView.this.scrollListener == null || !CoverImageView.this.scrollListener.isScrolling()) {
                            CoverImageView.applyLoadedBitmap(CoverImageView.this, contentsId, bitmap);
                        }
                    }
                });
            }

            @Override // com.talbeza.android.sh_jumpstore.util.CoverUtils.OnLoadBitmapListener
            public void onPlaceholder(final String contentsId) {
                CoverImageView.this.handler.post(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        if (CoverImageView.this.scrollListener == null || !CoverImageView.this.scrollListener.isScrolling()) {
                            CoverImageView.applyLoadedDrawable(CoverImageView.this, contentsId, CoverUtils.getLoadingDrawable(CoverImageView.this.getContext()));
                        }
                    }
                });
            }
        });
    }

    /**
     * Ignores the result unless it belongs to the view's current contents. On a match, it sets the
     * bitmap, redraws and notifies loadImageListener.
     */
    public static void applyLoadedBitmap(CoverImageView coverImageView, String contentsId, Bitmap bitmap) {
        if (coverImageView.contents.getContentsId().equals(contentsId)) {
            coverImageView.setImageBitmap(bitmap);
            coverImageView.invalidate();
            if (coverImageView.loadImageListener != null) {
                coverImageView.loadImageListener.onImageLoaded(coverImageView);
            }
        }
    }

    /**
     * Uses the same id check as applyLoadedBitmap but also accepts null contents, and it does not
     * notify loadImageListener.
     */
    public static void applyLoadedDrawable(CoverImageView coverImageView, String contentsId, Drawable drawable) {
        if (coverImageView.contents != null && coverImageView.contents.contentsId.equals(contentsId)) {
            coverImageView.setImageDrawable(null);
            coverImageView.setImageDrawable(drawable);
        }
    }
}
