/*
 * Shows a dialog with a horizontal Gallery of page thumbnails for the book in a BookPageView, and
 * jumps to the page the user taps. The gallery is built only after the page view reports its
 * progression direction, which decides how gallery positions map to page numbers. Rows whose
 * thumbnail is in the soft-reference cache show it at once; the others show a shared loading cover
 * and go into a small ring buffer, which a debounced runnable drains by requesting thumbnails from
 * the page view. Taps within 450 ms of a selection change are ignored.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko.epub;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.Nullable;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.PageSwitcherDialogInterface;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.ReaderActivity;
import com.talbeza.android.util.ImageViewUtil;
import com.talbeza.android.util.ScreenUtils;
import com.talbeza.android.util.WindowUtil;
import com.talbeza.bookreader.BookPageView;
import com.talbeza.bookreader.ResultCallback;
import com.talbeza.bookreader.container.PageProgressionDirection;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

public class EpubPageSwitcherDialog extends Dialog implements AdapterView.OnItemSelectedListener,
        ViewSwitcher.ViewFactory, PageSwitcherDialogInterface {

    /**
     * Static, so every dialog instance shares it; the selection reset and the thumbnail loader are
     * both posted here, and removeCallbacks cancels a still-pending run of either.
     */
    public static final Handler handler = new Handler();


    public final Context dialogContext;
    public final BookPageView pageView;
    public PageProgressionDirection progressionDirection;

    public Gallery gallery;
    public GalleryBitmapAdapter galleryAdapter;

    public final int thumbnailWidth;
    public final int thumbnailHeight;
    /**
     * Stays true for 450 ms after each selection change, and the item click listener ignores taps
     * while it is set.
     */
    public boolean selectionPending = false;
    /**
     * Starts at MAX_VALUE so the first Math.min in onCreate takes the first current page; it ends
     * as the lowest page now shown, or 0 when the view reports no page numbers.
     */
    public int minPageNumber = Integer.MAX_VALUE;
    public Bitmap loadingCover = null;
    public final int totalPageCount;
    public MGOnlineContentsListItem contentsItem;

    public final ViewHolderQueue viewHolderQueue = new ViewHolderQueue();

    public final Runnable resetSelectionRunnable = new Runnable() {
        @Override
        public void run() {
            selectionPending = false;
        }
    };

    /**
     * Keyed by zero-based page index (page number minus 1); soft references let the VM reclaim
     * thumbnails under memory pressure, after which isPageCached reports a miss.
     */
    public final ConcurrentHashMap<Integer, SoftReference<Bitmap>> bitmapCache = new ConcurrentHashMap<Integer, SoftReference<Bitmap>>();

    public EpubPageSwitcherDialog(ReaderActivity readerActivity, BookPageView pageView, MGOnlineContentsListItem contents) {
        super(readerActivity);
        this.dialogContext = readerActivity;
        this.pageView = pageView;
        this.totalPageCount = this.pageView.getTotalPageCount();
        this.contentsItem = contents;
        MGDialogManager.registerDialogContext(this, readerActivity);

        int height = readerActivity.getResources().getDimensionPixelSize(R.dimen.page_switcher_pdf_image_height);
        WindowManager wm = (WindowManager) readerActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        int screenMax = Math.max(screenWidth, screenHeight);
        int screenMin = Math.min(screenWidth, screenHeight);

        // The thumbnail keeps the screen's aspect ratio, with its long side equal to the dimension
        // resource: for a value of 200 on a 1000x2000 portrait screen the ratio is 2.0, giving
        // width 100 and height 200.
        thumbnailWidth = screenWidth >= screenHeight
                ? height
                : (int) Math.round(height / (screenMax / (double) screenMin));
        thumbnailHeight = screenHeight >= screenWidth
                ? height
                : (int) Math.round(height / (screenMax / (double) screenMin));
    }

    /**
     * Per-row views reused by the adapter; pageNumber is overwritten whenever the row is rebound,
     * and the thumbnail loader checks it before drawing.
     */
    class ViewHolder {
        public TextView pageNumberText;
        public int pageNumber;
        public ImageView image;

        public FrameLayout frame;

        public ViewHolder() {}
    }

    public final boolean isPageCached(int page) {
        return bitmapCache.containsKey(page) && bitmapCache.get(page).get() != null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (pageView.isAnalyzing()) {
            dismiss();
            return;
        }

        int[] pageNumbers = pageView.getCurrentPageNumbers();
        if (pageNumbers == null) {
            minPageNumber = 0;
        } else {
            for (int pageNumber : pageNumbers) {
                minPageNumber = Math.min(pageNumber, minPageNumber);
            }
        }

        // タイトルバーを非表示にする
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // ダイアログのステータスバーを非表示にする
        WindowUtil.setFullScreen(getWindow(), true);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // ダイアログの幅いっぱいまでフレームを広げ、中央に配置する
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        lp.width = 0;
        lp.horizontalWeight = 1.0f;
        lp.verticalWeight = 1.0f;
        getWindow().setAttributes(lp);

        setCanceledOnTouchOutside(true);

        // The gallery is built only in this callback, so progressionDirection is set before the
        // adapter maps any position; a null result makes toPageNumber use left-to-right numbering.
        pageView.requestPageProgressionDirection(new ResultCallback<PageProgressionDirection>() {
            @Override
            public void accept(@Nullable PageProgressionDirection result) {
                EpubPageSwitcherDialog.this.progressionDirection = result;
                EpubPageSwitcherDialog.this.initGallery();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        Display disp = ((WindowManager) dialogContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        MGDialogManager.setWindowSize(getWindow(), disp.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Each selection restarts the 450 ms window; if the post fails, the flag is cleared at
        // once so clicks are not blocked indefinitely.
        handler.removeCallbacks(resetSelectionRunnable);
        selectionPending = true;
        if (!handler.postDelayed(resetSelectionRunnable, 450))
            selectionPending = false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> view) {}

    @Override
    public void onDetachedFromWindow() {
        if (!pageView.isAnalyzing()) {
            if (gallery != null) {
                ImageViewUtil.releaseImageViews(gallery);
            }
        }
        super.onDetachedFromWindow();
    }

    public class GalleryBitmapAdapter extends BaseAdapter {

        public final LayoutInflater inflater;

        public GalleryBitmapAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public synchronized int getCount() {
            return totalPageCount;
        }

        /**
         * インデックスをページ番号に変換する。RIGHT_TO_LEFTの場合は getCount() - index、それ以外は index + 1
         */
        public final int toPageNumber(int index, PageProgressionDirection progressionDirection) {
            // For 10 pages read right to left, index 0 is page 10 and index 9 is page 1; read left
            // to right, index 0 is page 1.
            if (progressionDirection == PageProgressionDirection.RIGHT_TO_LEFT)
                return getCount() - index;
            else
                return index + 1;
        }

        public synchronized Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.page_swicher_item_epub_and_pdf, null);
                holder = new ViewHolder();
                holder.frame = (FrameLayout) convertView.findViewById(R.id.page_swicher_frame);

                holder.image = (ImageView) convertView.findViewById(R.id.page_swicher_image);
                holder.image.setAdjustViewBounds(true);
                holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                holder.pageNumberText = (TextView)convertView.findViewById(R.id.page_swicher_pagenum);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.pageNumber = toPageNumber(position, progressionDirection);
            holder.pageNumberText.setText(String.valueOf(holder.pageNumber));
            final int pageIndex = holder.pageNumber - 1;
            // A cache hit comes back synchronously through requestThumbnail and is stored again; a
            // miss shows the loading cover and defers the real request.
            if (isPageCached(pageIndex)) {
                final ViewHolder forThread = holder;
                requestThumbnail(holder.pageNumber, new ResultCallback<Bitmap>() {
                    @Override
                    public void accept(@Nullable Bitmap thumbnail) {
                        if (thumbnail == null) return;
                        thumbnail.setDensity(ScreenUtils.getDensityDpi(dialogContext));
                        forThread.image.setImageBitmap(thumbnail);
                        bitmapCache.put(pageIndex, new SoftReference<Bitmap>(thumbnail));
                    }
                });
            } else {
                Bitmap usedBitmap = getLoadingCover();
                //キューに追加
                viewHolderQueue.enqueue(holder);
                //キューの読み込みを遅延実行する
                handler.removeCallbacks(loadThumbnailsRunnable);
                handler.postDelayed(loadThumbnailsRunnable, 500);
                if (usedBitmap != null) {
                    usedBitmap.setDensity(ScreenUtils.getDensityDpi(dialogContext));
                }
                holder.image.setImageBitmap(usedBitmap);

            }
            // The border marks the row for minPageNumber, the lowest page now shown; rows for
            // other pages have their background cleared, so a reused row does not keep a stale
            // border.
            int pageNumber = Integer.parseInt(holder.pageNumberText.getText().toString());
            if(minPageNumber == pageNumber) {
                //現在表示中のページであればborderをつける
                holder.frame.setBackgroundResource(R.drawable.page_swicher_border);
            }else {
                holder.frame.setBackgroundDrawable(null);
            }
            return convertView;
        }

        public final Runnable loadThumbnailsRunnable = new Runnable() {
            @Override
            public void run() {
                ViewHolder ph;
                while ((ph = viewHolderQueue.dequeue()) != null) {
                    final ViewHolder ph2 = ph;
                    final int requestedPage = ph2.pageNumber;
                    requestThumbnail(requestedPage, new ResultCallback<Bitmap>() {
                        @Override
                        public void accept(@Nullable Bitmap pageBitmap) {
                            if (pageBitmap == null) return;
                            // The holder may have been rebound to another page before the bitmap
                            // arrives, so it is drawn only if the holder is still on
                            // requestedPage; the bitmap is cached either way.
                            if (ph2.pageNumber == requestedPage)
                                ph2.image.setImageBitmap(pageBitmap);
                            int thumbPageIndex = requestedPage - 1;
                            bitmapCache.put(thumbPageIndex, new SoftReference<Bitmap>(pageBitmap));
                        }
                    });
                }
            }
        };
    }


	/* ページデータ管理系 */

    private void initGallery() {
        this.setContentView(R.layout.page_switcher);
        gallery = (Gallery) findViewById(R.id.page_gallery);
        // Adds a 2 dp margin above and below the thumbnail on top of the gallery's own padding: at
        // density 2.0 that is 4 px each, so a 200 px thumbnail with no padding needs at least 208
        // px.
        int heightVerticalPadding = (int) (2 * dialogContext.getResources().getDisplayMetrics().density);
        gallery.setMinimumHeight(gallery.getPaddingBottom() + heightVerticalPadding + thumbnailHeight + gallery.getPaddingTop() + heightVerticalPadding);

        int orientation = dialogContext.getResources().getConfiguration().orientation;

        this.galleryAdapter = new GalleryBitmapAdapter(dialogContext);
        gallery.setAdapter(galleryAdapter);
        // Converts the current page to a gallery position: with 10 pages and minPageNumber 3,
        // left-to-right gives position 2 and right-to-left gives position 7, which toPageNumber
        // maps back to page 3.
        gallery.setSelection(galleryAdapter.toPageNumber(minPageNumber - 1, progressionDirection) - 1);
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selectionPending)
                    return;
                // The page number is clamped to 1..getCount() before navigating; a ReaderActivity
                // host then receives the page number, and the dialog closes.
                int pageNumber = Math.max(1, Math.min(galleryAdapter.getCount(), galleryAdapter.toPageNumber(
                        position, progressionDirection)));
                pageView.goPageAtNumber(pageNumber, null);
                if (dialogContext instanceof ReaderActivity) {
                    ((ReaderActivity)dialogContext).sendAdjustThumbnailEvent(contentsItem, "open", String.valueOf(pageNumber));
                }
                dismiss();
            };
        });
        gallery.setOnItemSelectedListener(this);
    }

    @Override
    public View makeView() {
        ImageView iv = new ImageView(dialogContext);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return iv;
    }


    /**
     * Ring buffer of 21 slots in which one slot always stays empty, so head == tail means empty
     * and at most 20 holders can wait.
     */
    static class ViewHolderQueue {
        /**
         * サムネイル読み込み待ちのViewHolderを保持する固定長のリングバッファ
         */
        public final ViewHolder[] holders = new ViewHolder[21];
        public int head = 0;
        public int tail = 0;

        public ViewHolderQueue() {}

        public void enqueue(ViewHolder ph) {
            if (ph == null)
                return;
            // Scans only the slots still waiting between head and tail.
            for (int i = head; i != tail; i = (i + 1) % holders.length) {
                // 同じページ番号のViewHolderが既に積まれていれば再キューイングしない
                if (holders[i] != null && holders[i].pageNumber == ph.pageNumber)
                    return;
            }
            // When the buffer is full, the oldest holder is dropped: with 20 queued, tail + 1
            // wraps onto head, dequeue advances head, and the new holder takes the tail slot.
            if ((tail + 1) % holders.length == head)
                dequeue();
            holders[tail++] = ph;
            tail = tail % holders.length;
        }

        public ViewHolder dequeue() {
            ViewHolder result = null;
            if (tail != head) {
                // Takes the oldest holder and wraps head from 20 back to 0; when head equals tail
                // nothing is taken and null is returned.
                result = holders[head++];

                head = head % holders.length;
            }
            return result;
        }
    }

    /**
     * ローディング表示として使える画像を用意して返す
     */
    private Bitmap getLoadingCover() {
        // Decoded once per dialog at the resource's own pixel size (inScaled false) in RGB_565,
        // then scaled to the thumbnail size and shared by every placeholder row.
        if (loadingCover == null) {
            BitmapFactory.Options opt = new BitmapFactory.Options();

            opt.inScaled = false;
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            loadingCover = BitmapFactory.decodeResource(dialogContext.getResources(), R.drawable.self_loadingcover, opt);
            loadingCover = Bitmap.createScaledBitmap(loadingCover, thumbnailWidth, thumbnailHeight, true);
        }
        return loadingCover;
    }


    /**
     * ページのサムネイルをリクエストする。キャッシュにあればそれを返す
     */
    public final void requestThumbnail(final Integer pageNumber, final ResultCallback<Bitmap> callback) {
        int pageIndex = pageNumber - 1;
        // A hit calls back synchronously with the cached bitmap; a miss asks the page view for a
        // thumbnailWidth by thumbnailHeight image and leaves caching to the caller's callback.
        if (isPageCached(pageIndex)) {
            callback.accept(bitmapCache.get(pageIndex).get());
        } else {
            pageView.requestPageThumbnailAtNumber(pageNumber, thumbnailWidth, thumbnailHeight, callback);
        }
    }

}
