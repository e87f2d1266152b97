/*
 * Shows a horizontal row of store cover images and keeps it in step with the purchase manager's
 * contents list. When contentsObserver accepts a list-received notification, loadContents queues a
 * list build, and contentsListCreatedListener applies the result on the handler thread: it skips
 * identical lists, builds or reuses the adapter, swaps in the ids, picks the starting selection
 * and fades the gallery in. The adapter sizes each item from the gallery's height and asks
 * LocalCoverBitmapLoader for bitmaps, batching redraws through a delayed notify. Selection changes
 * mark a 450 ms scrolling window so taps during a fling are ignored. The observer dereferences
 * purchaseManager directly, so it needs a value before notifications arrive.
 */
package com.talbeza.android.sh_jumpstore.store;

import app.common.util.log.LogHelper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.util.CoverUtils;
import com.talbeza.android.sh_jumpstore.util.LocalCoverBitmapLoader;
import com.talbeza.android.sh_jumpstore.util.WeakSaveImageView;
import com.talbeza.android.util.AnimationUtils;
import com.talbeza.android.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * カバーを横並びに表示するためのGalleryクラス。
 * カバーの選択時にイベントを通達するためのインターフェイスも規定する。
 */
public class CoverGalleryView extends Gallery {
    /**
     * このGalleryで選択されたビューに対するタッチリスナー
     */
    interface CoverGalleryTouchListener {
        void onContentSelected(MGOnlineContentsListItem item); //カバーが選択されたときに呼ばれる
    }

    /**
     * Bound to the looper of the thread that constructs the view; the scroll-end timer, the
     * batched adapter notify and the list-created result all run on it.
     */
    public final Handler handler = new Handler();
    public MGPurchaseContentsManager purchaseManager;
    public MGFileManager fileManager;
    public CoverGalleryTouchListener touchListener;
    public CoverGalleryAdapter adapter;
    public String tag;
    public SLIM_CONFIG.TagGroupType tagGroupType;
    public StoreContentsArrayListCreater.ListCreateType listCreateType;
    /**
     * Read only when listCreateType is NONE, in which case these preset ids are shown instead of
     * the created list.
     */
    public List<String> contentIds;
    /**
     * Set on every selection change and cleared 450 ms after the last one, acting as a debounce
     * for taps.
     */
    public boolean scrolling = false;
    /**
     * Checked by the posted list-created runnable so a result that arrives after detach does not
     * rebuild the gallery.
     */
    public boolean detached = false;

    // OnItemSelectedListener でスクロール中かどうかを判定し、
    // スクロール中でないときのタップのみ OnItemClickListener から通知する。
    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps while scrolling is true are dropped silently; the adapter item at a position is
            // the content id string.
            if (touchListener != null && adapter != null && scrolling == false) {
                String contentId = (String)adapter.getItem(position);
                MGOnlineContentsListItem item;
                // When the contents manager does not know the id, the listener is not called and
                // the id is logged instead.
                item = MGContentsManager.findItem(contentId);
                if (item != null) {
                    touchListener.onContentSelected(item);
                    return;
                }
                LogHelper.logWithValue("CoverGalleryView:onItemClick() skip to call listener. MGOnlineContentsListItem == null, contentsId = ", contentId, "PUBLIS");
                return;
            }
        }
    };

    public final Runnable scrollEndTask = new Runnable() {
        @Override
        public void run() {
            // scroll is done
            scrolling = false;
        }
    };
    public final AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Each selection restarts the timer, so selections at 0, 200 and 400 ms leave
            // scrolling true until about 850 ms.
            handler.removeCallbacks(scrollEndTask);
            // it means scrolling starts
            scrolling = true;
            // postDelayed returns false when the looper is quitting; scrollEndTask would then
            // never run, so the flag is cleared now to keep taps working.
            if (!handler.postDelayed(scrollEndTask, 450) ) {
                scrolling = false; // fail safe
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    /**
     * Overrides the recommend_initial_position resource when set; computeInitialPosition accepts
     * ITEM_TOP, FIT_START, ITEM_CENTER and FIT_END, anything else giving position 0.
     */
    public String initialPosition = null;
    public final Observer contentsObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // The cast assumes every observable that notifies this observer passes an
            // ObserverNotificationInfo.
            ObserverNotificationInfo observerNotificationInfo = (ObserverNotificationInfo)data;
            // 通知の種類がMGContentsListReceivedObserverによるものでないときは何もせずに返る。
            if (observerNotificationInfo.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER)
                return;
            // Java precedence makes this (containsTag && refreshed) || !hasMore, so a finished
            // list reloads even when this gallery's tag is absent.
            if (purchaseManager.isTagGroupMatchAll(tagGroupType, tag) && observerNotificationInfo.contentsListReceivedInfo.refreshed
                    || !observerNotificationInfo.contentsListReceivedInfo.hasMore) {
                // With no online contents the gallery is hidden and its adapter dropped, so a
                // later list result builds a fresh adapter and loader.
                if (purchaseManager.isOnlineContentsEmpty()) {
                    setVisibility(View.GONE);
                    // リソースを開放する
                    releaseAdapter();
                    return;
                }
                loadContents();
            }
        }
    };

    /**
     * Holds content id strings; covers are loaded and cached by position, not by id.
     */
    private class CoverGalleryAdapter extends BaseAdapter {
        public final MGFileManager fileManager;
        public final LocalCoverBitmapLoader bitmapLoader;
        public final LayoutInflater layoutInflater;
        public final WeakSaveImageView imageHolder;
        /**
         * Grows only, through getPreloadCount, and is passed to the loader as its queue limit.
         */
        public volatile int preloadCount = 0;
        public final ArrayList<String> contentIds = new ArrayList<String>();
        /**
         * Highest position rendered for a known content; reset to 0 by releaseResources.
         */
        public volatile int maxViewedPosition = 0;
        /**
         * Inflated once and never attached; only its layout params are read, to take the item size
         * from the XML layout.
         */
        public ImageView cachedImageView = null;

        // 通知をまとめるため、遅延実行で親クラスの notifyDataSetChanged を呼ぶ
        public Runnable notifyRunnable = new Runnable() {
            @Override
            public void run() {
                // Reaches BaseAdapter's real notify, bypassing this adapter's override, which only
                // schedules this runnable.
                CoverGalleryAdapter.super.notifyDataSetChanged();
            }
        };

        public CoverGalleryAdapter(MGFileManager fileManager) {
            super();
            this.fileManager = fileManager;
            // loaderCallback is a field initializer, so it is already set when this constructor
            // body runs; loading starts at once.
            this.bitmapLoader = new LocalCoverBitmapLoader(fileManager, loaderCallback);
            bitmapLoader.startLoading();
            layoutInflater = (LayoutInflater) (getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            imageHolder = new WeakSaveImageView();
        }

        void releaseResources() {
            // Clears held views, resets the viewed position and resets the loader; the
            // list-created path then calls resumeLoading to restart loading and redraw
            // immediately, without batching.
            imageHolder.clearViews();
            maxViewedPosition = 0;
            bitmapLoader.reset();
        }

        void resumeLoading() {
            bitmapLoader.startLoading();
            super.notifyDataSetChanged();
        }

        // 今、画面に表示されているアイテムの3倍の数を
        // limit とする。値は増える方向にのみ更新する。
        /**
         * 必要なプリロード数
         * @return
         */
        int getPreloadCount() {
            int apparentItemCount;
            int prepareCount;

            // Example: positions 2 to 5 visible gives 4 items and a prepare count of 12; if only 3
            // are visible later, the count stays 12.
            apparentItemCount = (getLastVisiblePosition() - getFirstVisiblePosition() + 1);
            prepareCount = apparentItemCount * 3;

            if(prepareCount > preloadCount) {
                preloadCount = prepareCount;
            }

            return preloadCount;
        }

        public final LocalCoverBitmapLoader.LocalCoverBitmapLoaderInterface
                loaderCallback = new LocalCoverBitmapLoader.LocalCoverBitmapLoaderInterface()
        {
            @Override
            public int getCapacity() {
                // プリロード数が0の場合は全件を対象とする。
                if (0 == getPreloadCount()) {
                    return getCount();
                }

                return getPreloadCount();
            }

            @Override
            public int getCurrentPosition() {
                // Reports the gallery's current selection to the loader.
                return getSelectedItemPosition();
            }

            @Override
            public void onLoadResult(int position, LocalCoverBitmapLoader.CoverLoadResult result) {
                // END_TASKの場合は再描画しない。
                if (result == LocalCoverBitmapLoader.CoverLoadResult.END_TASK) {
                    return;
                }

                // Goes through the batching override, so many load results within 400 ms cause one
                // redraw.
                notifyDataSetChanged();

            }

            @Override
            public MGOnlineContentsListItem getItem(int position) {
                // Qualified with CoverGalleryAdapter.this because a bare getItem here would call
                // this callback's own getItem and recurse.
                return MGContentsManager.findItem((String)CoverGalleryAdapter.this.getItem(position));
            }
        };

        public final ImageView getCachedImageView() {
            if (cachedImageView == null) {
                View root = layoutInflater.inflate(R.layout.cover_gallery_item, null);
                cachedImageView = (ImageView)(root.findViewById(R.id.cover_gallery_image));
            }
            return cachedImageView;
        }

        @Override
        public int getCount() {
            // Reads share the adapter's lock with replaceContentIds and clearContents.
            synchronized (this) {
                return contentIds.size();
            }
        }

        @Override
        public Object getItem(int position) {
            synchronized (this) {
                // A position outside the list throws IndexOutOfBoundsException.
                return contentIds.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View targetView;
            if (convertView != null) {
                targetView = convertView;
            } else {
                View root = layoutInflater.inflate(R.layout.cover_gallery_item, null);
                targetView = root;
            }
            // Called for its side effect of growing preloadCount before the value is handed to the
            // loader.
            getPreloadCount(); //プリロードサイズの調整

            this.bitmapLoader.setQueueLimit(preloadCount);
            final MGOnlineContentsListItem content = MGContentsManager.findItem((String) getItem(position));
            ImageView imageView = (ImageView)targetView.findViewById(R.id.cover_gallery_image);
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            // Size is recomputed for every view; the screen metrics only matter in the last height
            // fallback.
            params.height = computeItemHeight(queryScreenMetrics());
            params.width = computeItemWidth(queryScreenMetrics());

            imageView.setLayoutParams(params);

            // Views for ids the contents manager does not know are returned sized but are not
            // registered and request no cover.
            if (content != null) {
                imageHolder.putView(position, imageView);

                Bitmap coverBitmap = bitmapLoader.getBitmap(position);
                if (coverBitmap != null) {
                    imageView.setImageBitmap(coverBitmap);
                } else {
                    // 読み込み中のカバーを表示して読み込みを要求する
                    imageView.setImageBitmap(CoverUtils.getRecommendLoadingCover(getContext()));
                    // The placeholder stays until the loader reports a result, which triggers the
                    // batched notify and a new getView that finds the bitmap.
                    bitmapLoader.requestCover(position);
                }
                if (maxViewedPosition < position) {
                    maxViewedPosition = position;
                }
            }

            return targetView;
        }

        @Override
        public void notifyDataSetChanged() {
            // Example: five calls 100 ms apart produce a single real notify 400 ms after the last
            // call.
            handler.removeCallbacks(notifyRunnable);
            handler.postDelayed(notifyRunnable, 400);
        }

        public final ArrayList<String> snapshotContentIds() {
            synchronized (this) {
                // Returns the live list rather than a copy; the lock covers only the reference
                // read, so a later replaceContentIds changes what the caller sees.
                return contentIds;
            }
        }

        public final int computeItemHeight(DisplayMetrics dm) {

            int height = 0;

            // Height is tried in order from the item layout, the gallery's measured height minus
            // vertical padding, the gallery's layout height, and a fifth of the screen height; for
            // example, a 300 px gallery with 20 px vertical padding gives 280.
            if (getCachedImageView().getLayoutParams().height > 0) {
                height = getCachedImageView().getLayoutParams().height;
            }
            else if (getHeight() > 0 && getHeight() != ViewUtil.getViewVerticalPadding(CoverGalleryView.this)) {
                height = getHeight() - ViewUtil.getViewVerticalPadding(CoverGalleryView.this);
            }
            else if (getLayoutParams().height > 0) {
                height = getLayoutParams().height;
            }
            else {
                height = dm.heightPixels / 5;
            }

            return height;
        }

        public final int computeItemWidth(DisplayMetrics dm) {
            int width = 0;

            if (getCachedImageView().getLayoutParams().width > 0) {
                width = getCachedImageView().getLayoutParams().width;
            } else {
                int viewHeight = computeItemHeight(dm);

                // Example: a height of 280 gives 280 × 0.71 = 198.8, truncated to 198.
                width = (int)(viewHeight * 0.71f); // 高さから幅を算出する
            }

            return width;
        }

        public final void replaceContentIds(ArrayList<String> newIds) {
            synchronized (this) {
                // Clear and add happen under one lock, so locked readers see either the old list
                // or the new one whole.
                contentIds.clear();
                contentIds.addAll(newIds);
            }
        }

        public final void clearContents() {
            synchronized (this) {
                contentIds.clear();
            }
            // Dropping the cached view makes the next size computation inflate the layout again.
            if (null != this.cachedImageView) {
                cachedImageView.setImageDrawable(null);
                cachedImageView = null;
            }
        }
    };

    public CoverGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Click filtering depends on the selection listener keeping the scrolling flag current, so
        // both are registered here.
        setOnItemClickListener(itemClickListener);
        setOnItemSelectedListener(itemSelectedListener);
    }

    public final int computeInitialPosition() {
        // With no adapter or no items, position 0 is used and the center offset is never computed,
        // which also keeps computeCenterOffset from running without an adapter.
        if (adapter == null || adapter.getCount() == 0) {
            return 0;
        }

        String position = initialPosition;
        if (position == null) {
            position = getContext().getString(R.string.recommend_initial_position);
        }

        // FIT_START selects the center offset so the first item sits at the left edge; ITEM_CENTER
        // with 7 items gives 3; FIT_END with 10 items and offset 2 gives 7, while 2 items and
        // offset 2 give -1, clamped to 0.
        if (position.equals("ITEM_TOP")) {
            return 0;
        } else if (position.equals("FIT_START")) {
            return computeCenterOffset();
        } else if (position.equals("ITEM_CENTER")) {
            return adapter.getCount() / 2;
        } else if (position.equals("FIT_END")) {
            int lastPosition = adapter.getCount() - 1 - computeCenterOffset();
            return (lastPosition >= 0) ? lastPosition : 0;
        }

        return 0;
    }

    @Override
    public void onAttachedToWindow() {
        detached = false;
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        // Removing the observer stops further reloads; the adapter is kept but its loader is
        // reset, and onAttachedToWindow only clears this flag.
        detached = true;
        if (purchaseManager != null) {
            purchaseManager.deleteObserver(contentsObserver);
        }
        if (adapter != null) {
            adapter.releaseResources();
        }

        super.onDetachedFromWindow();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A hidden gallery is neither animated nor repositioned.
        if (getVisibility() != VISIBLE) {
            return;
        }
        Animation animStartNow = getAnimation();
        if (animStartNow != null) {
            animStartNow.reset();
        }
        AnimationUtils.fadeIn(this, 1000, null);
        // サイズが変わった場合はスクロール位置を決定する。
        setSelection(computeInitialPosition());
    }

    public final DisplayMetrics queryScreenMetrics() {
        DisplayMetrics dm= new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    public final StoreContentsArrayListCreater.ContentsListCreatedListener contentsListCreatedListener = new StoreContentsArrayListCreater.ContentsListCreatedListener() {
        @Override
        public void onContentsListCreated(final StoreContentsArrayListCreater.ListCreateType type,
                      final Object hint, final List<StoreListViewAdapter.ContentIdWithIndex> contentIdWithIndexList) {
            // The result is posted to the handler so adapter and view changes happen on the
            // handler thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (detached) {
                        return;
                    }

                    // True only in NONE mode with a non-empty preset list, so an empty created
                    // list then still shows the preset ids.
                    boolean hasContentIds = (listCreateType == StoreContentsArrayListCreater.ListCreateType.NONE && contentIds != null) && !contentIds.isEmpty();
                    if (contentIdWithIndexList.isEmpty() && !hasContentIds) {
                        setVisibility(View.GONE);
                        return;
                    }
                    // 表示中のリストと内容が同じ場合は何もしない
                    if (adapter != null) {
                        ArrayList<String> orgContentIds = adapter.snapshotContentIds();
                        // The comparison ignores order and skips null ids: [b, a] against a shown
                        // [a, b] counts as unchanged and is not reapplied.
                        if (!orgContentIds.isEmpty() && !isDifferent(contentIdWithIndexList, orgContentIds)) {
                            return;
                        }
                    }

                    if (adapter == null) {
                        adapter = new CoverGalleryAdapter(fileManager);
                    } else {
                        // The reused adapter's views and loader are reset before loading restarts
                        // for the new ids.
                        adapter.releaseResources();
                        adapter.resumeLoading();
                    }
                    ArrayList<String> newContentIds = new ArrayList<String>();
                    if (listCreateType == StoreContentsArrayListCreater.ListCreateType.NONE) {
                        // In NONE mode the preset ids are used as they are and the created list is
                        // ignored.
                        newContentIds.addAll(contentIds);
                    } else {
                        for (StoreListViewAdapter.ContentIdWithIndex contentIdWithIndex : contentIdWithIndexList) {
                            String cid = contentIdWithIndex.getContentId();
                            if (cid == null) {
                                continue;
                            }
                            newContentIds.add(cid);
                        }
                    }
                    adapter.replaceContentIds(newContentIds);
                    // setAdapter is called even for a reused adapter so the gallery rebinds to the
                    // replaced ids.
                    setAdapter(adapter);

                    // 初期位置を明示的に決定する。
                    setSelection(computeInitialPosition());

                    setVisibility(View.VISIBLE);
                    // Shown first and then faded in.
                    animateIn();
                }

                private boolean isDifferent(List<StoreListViewAdapter.ContentIdWithIndex> contentIdWithIndexList,
                                            List<String> orgContentIds) {
                    if (contentIdWithIndexList.size() != orgContentIds.size()) {
                        return true;
                    }
                    for (StoreListViewAdapter.ContentIdWithIndex contentIdWithIndex : contentIdWithIndexList) {
                        String cid = contentIdWithIndex.getContentId();
                        if (cid == null) {
                            continue;
                        }
                        if (!orgContentIds.contains(cid)) {
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    };

    public final void loadContents() {
        StoreContentsArrayListCreater listCreater = new StoreContentsArrayListCreater(purchaseManager, getContext());
        // A new creator is built for each call; its result arrives through
        // contentsListCreatedListener.
        listCreater.enqueueCreateRequest(listCreateType, 0, null, tagGroupType, tag, null,
                StoreUtils.getSortComparatorForTag(tagGroupType, tag), contentsListCreatedListener, null);
    }

    public final int computeCenterOffset() {
        int width = getWidth();
        // Falls back to the layout width when the view is unmeasured or its width is only padding.
        if (width == 0 || width == ViewUtil.getViewHorizontalPadding(CoverGalleryView.this)) {
            width = getLayoutParams().width;
        }
        if (width <= 0) {
            // 幅が取得できない場合は既定の位置を返す。
            Log.w("PUBLIS", "CoverGalleryView:getCenterViewPosOffset return default pos due to faile to get view width. width=" + width);
            // A layout width of MATCH_PARENT or WRAP_CONTENT is negative, so it also ends here
            // with position 0.
            return 0;
        }
        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.cover_gallery_spacing);
        int eachItemWidth = adapter.computeItemWidth(queryScreenMetrics()) + padding;
        // Example: width 720, padding 40, item width 198 plus spacing 10 gives 680 / 208 = 3,
        // minus 1 is 2, halved to an offset of 1.
        int itemDisplayedNumFrom0 = (width - ViewUtil.getViewHorizontalPadding(CoverGalleryView.this)) / eachItemWidth - 1;
        return itemDisplayedNumFrom0 / 2;
    }

    /**
     * After this the next list result constructs a new adapter and a new bitmap loader.
     */
    void releaseAdapter() {
        if (adapter != null) {
            adapter.releaseResources();
            adapter.clearContents();
            adapter = null;
        }
    }

    void animateIn() {
        // Any running animation is reset so the fade starts fresh.
        Animation animStartNow = getAnimation();
        if (animStartNow != null) {
            animStartNow.reset();
        }
        AnimationUtils.fadeIn(this, 1000, null);
    }
}
