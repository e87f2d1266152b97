/*
 * Turns a list of content-id entries, some of them section headings, into rows of a store list
 * view. getView inflates either a heading row or a product row. It looks up the product through
 * MGContentsManager and wires row, price and look-inside touches to the listeners the owner sets.
 * Cover images come from a LocalCoverBitmapLoader, which asks back through coverLoaderInterface
 * for items, the centre position and how many covers to preload; its results call
 * notifyDataSetChanged, which waits 400 ms and skips the refresh while the list scrolls. The
 * adapter's own monitor guards contentIds and statusListener, and stop() followed by start()
 * resets the loader and the tracked cover views.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.bookshelf.ShelfUtils;
import com.talbeza.android.sh_jumpstore.common.ContentsListStatus;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.util.CoverUtils;
import com.talbeza.android.sh_jumpstore.util.LocalCoverBitmapLoader;
import com.talbeza.android.sh_jumpstore.util.WeakSaveImageView;
import com.talbeza.android.sh_jumpstore.widget.TextViewMultilineEllipse;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class StoreListViewAdapter extends StoreListView.StoreListViewBaseAdapter {
    /**
     * Remembers which item and view got ACTION_DOWN, so that a later ACTION_UP counts as a click
     * only when it arrives on that same view; the handlers set the field to null to mean no press
     * is pending.
     */
    private static class SavedTouchDownEvent {
        public MGOnlineContentsListItem touchedItem;
        public View touchedView;
    }

    public interface OnListSelectedListener {
        /**
         * 　リスト上でアイテムが選択されたときに呼ばれるメソッドです。
         */
        public void onItemSelected(MGOnlineContentsListItem selectedItem);
    }

    public enum CreateListType {
        NORMAL,
        SERIES,
    }

    /**
     * Row kinds: getItemViewType returns an ordinal and getViewTypeCount returns the number of
     * constants, so the list recycles heading rows and product rows separately and each ordinal
     * stays within 0..count-1.
     */
    private enum ViewType {
        NORMAL,
        INDEX,
    }

    public final Context context;
    public final LayoutInflater layoutInflater;

    public final LocalCoverBitmapLoader coverBitmapLoader;
    /**
     * Maps list positions to the cover ImageViews bound in getView; stop() clears it.
     */
    public final WeakSaveImageView coverImageView;
    /**
     * How many covers the loader may keep queued, reported through getCapacity; it starts at 10,
     * becomes three times the visible child count whenever a product row is recycled, and 0 would
     * mean the whole list. It is volatile so writes are seen across threads.
     */
    public volatile int              coverPreloadCount;

    public StoreCommon.OnPriceButtonClickedListener priceButtonListener;
    public OnListSelectedListener                   listSelectedListener;
    public StoreCommon.OnLookInsideButtonClickedListener lookInsideButtonListener;
    /**
     * Touch-down records for the price button, look-inside button and whole row; the touch
     * handlers null them after a cancel or up and recreate them on the next down.
     */
    public SavedTouchDownEvent priceTouchDownEvent;
    public SavedTouchDownEvent lookInsideTouchDownEvent;
    public SavedTouchDownEvent itemTouchDownEvent;

    public StoreListView.ListViewStatusListener statusListener;
    /**
     * Highest position getView has bound, including positions whose item was not found yet; stop()
     * resets it to 0.
     */
    public volatile int maxViewedPosition;
    public final Handler handler;
    /**
     * Stored as passed, not copied, so replaceContentIds refills the caller's list in place.
     */
    public final List<ContentIdWithIndex> contentIds;
    public final int itemLayoutId;

    public final MGPurchaseContentsManager purchaseContentsManager;

    /**
     * One row entry: when isIndex is true the row is a heading that shows label, otherwise
     * contentId names the product that getView looks up; sortKey is only exposed through
     * getSortKey here.
     */
    static class ContentIdWithIndex {
        public final boolean isIndex;
        public final String label;
        public final String sortKey;
        public final String contentId;

        public ContentIdWithIndex(boolean isIndex, String label, String sortKey, String contentId) {
            this.isIndex = isIndex;
            this.label = label;
            this.sortKey = sortKey;
            this.contentId = contentId;
        }

        public String getContentId() {
            return contentId;
        }

        public String getLabel() {
            return label;
        }

        public String getSortKey() {
            return sortKey;
        }
    }

//--------------------------------------------------------------------------------------------------------------------
//
//  Constructor
//
//--------------------------------------------------------------------------------------------------------------------
    public StoreListViewAdapter(final Context context,
                                final int itemLayoutId,
                                final List<ContentIdWithIndex> contentIds,
                                final MGFileManager fileManager,
                                final MGPurchaseContentsManager purchaseContentsManager,
                                final SyncManager syncManager) {
        super();
        this.priceButtonListener        = null;
        this.listSelectedListener       = null;
        this.lookInsideButtonListener   = null;
        this.priceTouchDownEvent        = new SavedTouchDownEvent();
        this.lookInsideTouchDownEvent   = new SavedTouchDownEvent();
        this.itemTouchDownEvent         = new SavedTouchDownEvent();
        this.statusListener = null;
        this.coverPreloadCount = 10;
        this.maxViewedPosition = 0;
        this.handler = new Handler();
        this.contentIds = contentIds;
        this.context = context;
        this.itemLayoutId = itemLayoutId;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.purchaseContentsManager = purchaseContentsManager;

        // coverLoaderInterface is a field initializer, and those run before the constructor body,
        // so it is already non-null when handed to the loader.
        this.coverBitmapLoader = new LocalCoverBitmapLoader(fileManager, this.coverLoaderInterface);
        // Loading starts at once; start() calls startLoading again after a stop().
        this.coverBitmapLoader.startLoading();
        this.coverImageView = new WeakSaveImageView();
    }

    @Override
    public int getCount() {
        // Locked because replaceContentIds clears and refills the list under the same monitor.
        synchronized (this) {
            return contentIds.size();
        }
    }

    @Override
    public Object getItem(int position) {
        // Only the id lookup is locked; the item search runs outside the lock and may return null
        // when no item is known for the id, which getView handles.
        String contentId;
        synchronized (this) {
            contentId = contentIds.get(position).getContentId();
        }
        return MGContentsManager.findItem(contentId);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change meaning after replaceContentIds.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        if (contentIds.get(position).isIndex) {
            return ViewType.INDEX.ordinal();
        } else {
            return ViewType.NORMAL.ordinal();
        }
    }

    @Override
    public int getViewTypeCount() {
        return ViewType.values().length;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final MGOnlineContentsListItem listItem;
        View v = convertView;

        // 見出し部分の処理
        if (getItemViewType(position) == ViewType.INDEX.ordinal()) {
            // A non-null convertView here is already a heading row, because the list only recycles
            // rows of the same view type.
            if (v == null) {
                v = layoutInflater.inflate(R.layout.index_text, null);
            }

            TextView textView = (TextView) v.findViewById(R.id.index_text);
            textView.setText(contentIds.get(position).getLabel());
            // The heading row is disabled and given the category background colour.
            v.setEnabled(false);
            v.setBackgroundColor(context.getResources().getColor(R.color.category_area_background));
            return v;
        }
        // コンテンツ部分の処理
        if (v == null) {
            v = layoutInflater.inflate(itemLayoutId, null);
        } else {
            // A recycled product row means the list has scrolled, so the preload limit is
            // recomputed: with 6 visible children it becomes 18 for both coverPreloadCount and the
            // loader queue. With no statusListener the value stays 0 and the previous limit is
            // kept.
            int visibleItemCount = 0;
            synchronized (this) {
                if (statusListener != null) {
                    visibleItemCount = 3 * statusListener.getVisibleChildCount();
                } else {
                    visibleItemCount = 0;
                }
            }
            // プリロードするカバー画像の数を更新します。
            if (visibleItemCount != 0) {
                coverPreloadCount = visibleItemCount;
                coverBitmapLoader.setQueueLimit(visibleItemCount);
            }
        }

        listItem = (MGOnlineContentsListItem)getItem(position);

        // When the item is not found, the row is returned as inflated or recycled, still showing
        // what it was last bound to, but maxViewedPosition still advances.
        if (null == listItem) {
            if (maxViewedPosition < position) {
                maxViewedPosition = position;
            }

            return v;
        }

        // Locked items get the overlay, no touch listeners and disabled buttons; layouts without
        // an alpha view are never treated as locked.
        boolean doSetItemOnTouchListener = true;
        View alphaView = v.findViewById(R.id.store_listitem_alpha_view);
        if (alphaView != null) {
            if (StoreConfig.isLockedByRequiredContents(listItem)) {
                // ロック中のアイテムはアルファビューで覆い、タッチを無効にします。
                alphaView.setVisibility(View.VISIBLE);
                alphaView.bringToFront();
                doSetItemOnTouchListener = false;
            } else {
                alphaView.setVisibility(View.GONE);
            }
        }

        if (doSetItemOnTouchListener) {
            // アイテム全体にタッチリスナを定義します。
            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (itemTouchDownEvent == null) {
                            itemTouchDownEvent = new SavedTouchDownEvent();
                        }
                        itemTouchDownEvent.touchedItem = listItem;
                        itemTouchDownEvent.touchedView = view; // cancel 用にこのイベントが発生したビューを記録します。
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) { // もし、 touch がキャンセルされたら
                        if (itemTouchDownEvent != null && itemTouchDownEvent.touchedView == view) {
                            // 記録を破棄します。
                            itemTouchDownEvent = null;
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (itemTouchDownEvent != null && itemTouchDownEvent.touchedView == view) {
                            listSelectedListener.onItemSelected(itemTouchDownEvent.touchedItem);
                        } // down や cancel イベントの時に設定された値を、クリアします。
                        itemTouchDownEvent = null;
                    }
                    return true;
                }
            });
        } else {
            // Removes any listener left from an earlier bind of a recycled view.
            v.setOnTouchListener(null);
        }

        TextViewMultilineEllipse storeTopTitle         = (TextViewMultilineEllipse)v.findViewById(R.id.store_top_title);
        TextViewMultilineEllipse storeTopSeriesTitle   = (TextViewMultilineEllipse)v.findViewById(R.id.store_top_series_title);
        TextView storeContentsAuthor                   = (TextView)v.findViewById(R.id.store_contents_author);
        TextViewMultilineEllipse storeContentsDescription = (TextViewMultilineEllipse)v.findViewById(R.id.store_contents_description);
        // This local shadows the coverImageView field; the field is the WeakSaveImageView that the
        // next line registers this view with.
        ImageView coverImageView                       = (ImageView)v.findViewById(R.id.BookCover);
        this.coverImageView.putView(position, coverImageView);
        ImageView detailView                = (ImageView)v.findViewById(R.id.store_top_category_icon);
        ProgressBar storeProgressBar       = (ProgressBar)v.findViewById(R.id.store_progree_bar);
        Button priceButton = (Button)v.findViewById(R.id.store_price_button);
        ProgressBar subsPpriceProgressBar = (ProgressBar)v.findViewById(R.id.store_subs_price_progressBar);
        Button lookInsideButton = (Button)v.findViewById(R.id.store_lookinside_button);


        // Hidden at the start of each bind; setupPriceButton receives it next.
        if (null != subsPpriceProgressBar) {
            subsPpriceProgressBar.setVisibility(View.GONE);
        }

        if (priceButton != null) {
            // Subscription items pass an observer that ignores every notification except
            // UPDATE_SUBSCRIPTION_INFO; when that notification's id list contains this item's
            // contentsId, the observer removes itself from purchaseContentsManager.
            if (listItem.isAutoRenewable()) {
                final MGOnlineContentsListItem.AutoRenewable autoRenewable = StoreUtils.getAutoRenewable(listItem);

                StoreUtils.setupPriceButton(context, priceButton, subsPpriceProgressBar, listItem, StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST,
                        autoRenewable, purchaseContentsManager, new Observer() {
                            @Override
                            public void update(Observable observable, Object data) {
                                // The instanceof test alone already rules out null.
                                if (data != null && data instanceof ObserverNotificationInfo) {
                                    ObserverNotificationInfo notifyInfo = (ObserverNotificationInfo) data;
                                    if (notifyInfo.observerType == ObserverNotificationInfo.ObserverType.UPDATE_SUBSCRIPTION_INFO_OBSERVER) {
                                        ObserverNotificationInfo.UpdateSubscriptionInfo info = notifyInfo.updateSubscriptionInfo;
                                        if (info != null) {
                                            List<String> productIds = info.subscriptionIds;
                                            if (productIds != null) {
                                                if (productIds.contains(listItem.contentsId)) {
                                                    purchaseContentsManager.deleteObserver(this);
                                                } else {
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                );
            } else {
                // Other items use AutoRenewable.NONE and pass no observer.
                StoreUtils.setupPriceButton(context, priceButton, subsPpriceProgressBar, listItem, StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST,
                        MGOnlineContentsListItem.AutoRenewable.NONE, purchaseContentsManager, null);
            }
            if (doSetItemOnTouchListener) {
                // Same down/cancel/up record as the row listener, but it returns false so the
                // button's own press and click handling still runs.
                priceButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (priceTouchDownEvent == null) {
                                priceTouchDownEvent = new SavedTouchDownEvent();
                            }
                            priceTouchDownEvent.touchedItem = listItem;
                            priceTouchDownEvent.touchedView = view; // cancel 用にこのイベントが発生したビューを記録します。
                        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {   // もし、 touch がキャンセルされたら
                            if (priceTouchDownEvent != null && priceTouchDownEvent.touchedView == view) {
                                // 記録を破棄します。
                                priceTouchDownEvent = null;
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (priceTouchDownEvent != null && priceTouchDownEvent.touchedView == view) {
                                priceButtonListener.onClick(priceTouchDownEvent.touchedItem, StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST);
                            } // down や cancel イベントの時に設定された値を、クリアします。
                            priceTouchDownEvent = null;
                        }
                        return false;  // false のままですと、 button がクリックされた時の処理も動かす事になります。
                    }
                });
            } else {
                priceButton.setOnTouchListener(null);
                // A locked item's price button has no listener and is disabled.
                priceButton.setEnabled(false);
            }
        }
        if (lookInsideButton != null) {
            StoreUtils.setupLookInsideButton(context, lookInsideButton, listItem, StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST);
            if (doSetItemOnTouchListener) {
                // Unlike the row and price handlers, ACTION_UP here clears the record only when it
                // matches this view.
                lookInsideButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (lookInsideTouchDownEvent == null) {
                                lookInsideTouchDownEvent = new SavedTouchDownEvent();
                            }
                            lookInsideTouchDownEvent.touchedItem = listItem;
                            lookInsideTouchDownEvent.touchedView = view; // cancel 用にこのイベントが発生したビューを記録します。
                        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {   // もし、 touch がキャンセルされたら
                            if (lookInsideTouchDownEvent != null && lookInsideTouchDownEvent.touchedView == view) {
                                // 記録を破棄します。
                                lookInsideTouchDownEvent = null;
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (lookInsideTouchDownEvent != null && lookInsideTouchDownEvent.touchedView == view) {
                                lookInsideButtonListener.onClick(lookInsideTouchDownEvent.touchedItem, StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST);
                                // 一致した場合のみ、 down の時に設定された値をクリアします。
                                lookInsideTouchDownEvent = null;
                            }
                        }
                        return false;  // false のままですと、 button がクリックされた時の処理も動かす事になります。
                    }
                });
            } else {
                lookInsideButton.setOnTouchListener(null);
                lookInsideButton.setEnabled(false);
            }
        }

        if (null != storeTopTitle) {
            storeTopTitle.setText(listItem.getTitle());
        }
        if (null != storeTopSeriesTitle) {
            // Falls back to the main title when ShelfUtils has no subtitle for the id.
            String title = ShelfUtils.getItemSubtitle(listItem.contentsId);
            storeTopSeriesTitle.setText(title == null ? listItem.getTitle() : title);
        }

        if (null != storeContentsAuthor) {
            storeContentsAuthor.setText(listItem.getSubtitle());
        }
        if (null != storeContentsDescription) {
            storeContentsDescription.setText(listItem.getCode());
        }
        if (storeProgressBar != null) {
            // The bar shows while the full content or the look-inside sample is downloading,
            // queued, progressively downloading or waiting to notify; the check reads the captured
            // listItem rather than its argument.
            if (listItem.checkWith(new MGOnlineContentsListItem.ContentsStatusCheckable() {
                @Override
                public boolean check(MGOnlineContentsListItem item) {
                    ContentsListStatus.ContentsStatus contentsStatus = listItem.getContentsStatusSafe();
                    return (contentsStatus == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING) ||
                            (contentsStatus == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING) ||
                            (contentsStatus == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOAD_QUEUING) ||
                            (contentsStatus == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING) ||
                            (contentsStatus == ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING) ||
                            (contentsStatus == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING) ||
                            (contentsStatus == ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING) ||
                            (contentsStatus == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING);
                }
            })) {
                storeProgressBar.setProgress(listItem.getDownloadProgress());
                storeProgressBar.setVisibility(View.VISIBLE);
            } else {
                storeProgressBar.setVisibility(View.GONE);

            }
        }

        // 詳細アイコンの設定
        if (null != detailView) {
            StoreUtils.setCategoryIcon(detailView, listItem);
        }

        // カバーをセット
        if (null != coverImageView) {
            // A cached bitmap is used directly; otherwise a load is requested and a loading
            // placeholder is shown until the loader's onLoadResult triggers a refresh that rebinds
            // the row.
            Bitmap bitmap = coverBitmapLoader.getBitmap(position);
            // ImageViewにセットするBitmapが取得出来なかった時は
            if (bitmap == null) {
                // Bitmapの読み込みまたは、作成を要求(読み込み or 作成完了後、UIスレッドにてnotifyDataSetChangedを呼び出し)
                coverBitmapLoader.requestCover(position);
                // 取得出来ないため、とりあえず"読み込み中"を知らせる表紙をセット
                bitmap = CoverUtils.getSelfLoadingCover(context);
            }
            coverImageView.setImageBitmap(bitmap);
        }

        // Tracks the furthest position bound so far.
        if (maxViewedPosition < position) {
            maxViewedPosition = position;
        }
        return v;
    }

    @Override
    public void start() {
        coverBitmapLoader.startLoading();
        super.notifyDataSetChanged();
    }

    @Override
    public void stop() {
        // Clears the tracked views and resets the loader and maxViewedPosition; replaceContentIds
        // pairs it with start().
        coverImageView.clearViews();
        coverBitmapLoader.reset();
        maxViewedPosition = 0;
    }

    /**
     * Runs on the handler's thread, the thread that built the adapter. A refresh skipped here,
     * because there is no statusListener or the list is scrolling, only happens when a later
     * notifyDataSetChanged posts this runnable again.
     */
    public final Runnable delayedNotifyRunnable = new Runnable() {
        @Override public void run() {
            synchronized (StoreListViewAdapter.this) {
                if (statusListener == null || statusListener.isScrolling()) {
                    // スクロール中はデータセットの差し替えを遅延します。
                    return;
                }
            }
            // Calls the base notify directly, since this class's override would only post this
            // runnable again.
            StoreListViewAdapter.super.notifyDataSetChanged();
        }
    };

    @Override
    public synchronized void notifyDataSetChanged() {
        // 通知をまとめるため、 400ms 遅延させて反映します。
        handler.removeCallbacks(delayedNotifyRunnable);
        handler.postDelayed(delayedNotifyRunnable, 400);
    }

    /**
     * Callbacks the cover loader uses to fetch items, find the centre position, learn its capacity
     * and report load results.
     */
    public final LocalCoverBitmapLoader.LocalCoverBitmapLoaderInterface coverLoaderInterface = new LocalCoverBitmapLoader.LocalCoverBitmapLoaderInterface() {
        @Override public MGOnlineContentsListItem getItem(int position) {
            return (MGOnlineContentsListItem)StoreListViewAdapter.this.getItem(position);
        }

        @Override public int getCurrentPosition() {
            return getCenterPosition();
        }

        @Override public int getCapacity() {
            // A preload count of 0 means preload covers for the whole list.
            if (coverPreloadCount == 0) {
                return StoreListViewAdapter.this.getCount();
            }
            return coverPreloadCount;
        }

        @Override
        public void onLoadResult(int position, LocalCoverBitmapLoader.CoverLoadResult resultType) {
            // Every result except END_TASK triggers a batched refresh.
            if (resultType != LocalCoverBitmapLoader.CoverLoadResult.END_TASK) {
                StoreListViewAdapter.this.notifyDataSetChanged();
            }
        }
    };

    /**
     * リストの中央付近である現在のポジションを返します。
     */
    public final int getCenterPosition() {
        synchronized (this) {
            if (statusListener == null) {
                return 0;
            }
            return statusListener.getFirstVisiblePosition() + statusListener.getVisibleChildCount() / 2;
        }
    }

    /**
     * Locked for the same reason as getCount.
     */
    public ContentIdWithIndex getContentIdWithIndex(int position) {
        synchronized (this) {
            return contentIds.get(position);
        }
    }

    public void setPriceButtonListener(StoreCommon.OnPriceButtonClickedListener listener) {
        priceButtonListener = listener;
    }

    public void setListSelectedListener(OnListSelectedListener listener) {
        listSelectedListener = listener;
    }

    public void setLookInsideButtonListener(StoreCommon.OnLookInsideButtonClickedListener listener) {
        lookInsideButtonListener = listener;
    }

    /**
     * リストの表示するアイテムを差し替えます。
     */
    public void replaceContentIds(List<ContentIdWithIndex> contentIds) {
        synchronized (this) {
            this.contentIds.clear();
            this.contentIds.addAll(contentIds);

            stop();
            start();
        }
    }

    @Override
    public void setStatusListener(StoreListView.ListViewStatusListener listener) {
        synchronized (this) {
            statusListener = listener;
        }
    }
}
