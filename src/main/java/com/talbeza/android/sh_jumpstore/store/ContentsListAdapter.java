/*
 * Backs a store product list with contents items and binds each row's cover, title, subtitle,
 * download progress, price button and look-inside button. Items live in pendingIds; getView
 * replaces each row's item with the copy held by MGContentsManager when one exists. Button clicks
 * resolve the freshest item first and fetch it through purchaseContentsManager when none is found.
 * While a fetch runs, the contents id stays in pendingIds2 so redrawn rows keep their buttons
 * disabled. Refreshes from progressive downloads and subscription updates go through
 * AdapterHandler, and destroy() stops that handler, the observer and the fetch callbacks from
 * acting.
 */
package com.talbeza.android.sh_jumpstore.store;

import app.common.util.log.LogHelper;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.ContentsListStatus;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGLightContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.store.view.CoverImageView;
import com.talbeza.android.sh_jumpstore.store.view.StoreProductListItemView;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Adapter whose rows are either search index headers or StoreProductListItemView product rows,
 * chosen per item in getView.
 */
public class ContentsListAdapter extends BaseAdapter {
    public final Context context;

    public final LayoutInflater inflater;

    /**
     * Backing list of rows, in display order; getCount, getContentsItem and the position passed to
     * getView all index into it.
     */
    public final List<MGOnlineContentsListItem> pendingIds = new ArrayList<MGOnlineContentsListItem>();

    /**
     * Null until setPriceButtonListener is called; a price click while it is null does nothing.
     */
    public StoreCommon.OnPriceButtonClickedListener priceButtonListener = null;

    public final MGPurchaseContentsManager purchaseContentsManager;

    public StoreListViewAdapter.OnListSelectedListener listSelectedListener = null;

    public StoreCommon.OnLookInsideButtonClickedListener lookInsideButtonListener = null;

    /**
     * Layout inflated for product rows; getView reuses a recycled view only when its id is
     * store_list_item, and inflates otherwise.
     */
    public int layoutResId;

    public CoverImageView.ListViewScrollListener scrollListener = null;

    /**
     * Contents ids whose loadContent request is in flight; getView disables both buttons for these
     * rows until the callback removes the id.
     */
    public final ArrayList<String> pendingIds2 = new ArrayList<>();

    /**
     * Set once by destroy() and never cleared; checked by the handler, the subscription observer
     * and both fetch callbacks before they touch the list or show a dialog.
     */
    public boolean destroyed = false;

    /**
     * Last error dialog shown, kept so that a newer error or destroy() can dismiss it.
     */
    public AlertDialog errorDialog = null;

    /**
     * Created with the default Handler constructor, so it posts to the looper of the thread that
     * builds the adapter.
     */
    public AdapterHandler handler = new AdapterHandler();

    /**
     * Message 1 means refresh the whole list; any other what value is only logged.
     */
    private class AdapterHandler extends Handler {

        /**
         * Removing pending refreshes first coalesces them: several calls within the delay produce
         * a single notifyDataSetChanged, timed from the last call.
         */
        public void scheduleRefresh(long delayMillis) {
            removeMessages(1);
            sendEmptyMessageDelayed(1, delayMillis);
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops queued refreshes after destroy(), so a list that is torn down is not redrawn.
            if (destroyed) {
                return;
            }
            switch (msg.what) {
                case 1: {
                    notifyDataSetChanged();
                    break;
                }
                default: {
                    Log.e("PUBLIS", LogHelper.newBuilder("ContentsListAdapter:AdapterHandler#handleMessage() invalid message : ").append(msg.what).toString());
                }
            }
        }
    }

    /**
     * syncManager is accepted but not stored.
     */
    public ContentsListAdapter(Context context, SyncManager syncManager, MGPurchaseContentsManager purchaseManager) {
        super();
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.purchaseContentsManager = purchaseManager;
        this.layoutResId = R.layout.store_product_list_item;
        // Pattern comes from a string resource; only rows using the delivery-start-date layout use
        // this formatter.
        dateFormat = new SimpleDateFormat(this.context.getString(R.string.date_format));
    }

    /**
     * Replaces the whole list and redraws immediately.
     */
    public void setItems(List<SearchIndexContentsItem> items) {
        pendingIds.clear();
        pendingIds.addAll(items);

        notifyDataSetChanged();
    }

    /**
     * Appends after the current rows, keeping their positions unchanged.
     */
    public void addItems(List<MGLightContentsListItem> items) {
        pendingIds.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Returns a snapshot copy, so callers can change it without changing the adapter.
     */
    public List<MGOnlineContentsListItem> getItems() {
        return new ArrayList<>(pendingIds);
    }

    public void setLayoutResId(int resId) {
        layoutResId = resId;
    }

    /**
     * Does not clear the items; it only stops future refreshes and callbacks and closes an open
     * error dialog.
     */
    public void destroy() {
        destroyed = true;
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
    }

    /**
     * Empties the list without calling notifyDataSetChanged.
     */
    public void clear() {
        if (pendingIds == null) {
            return;
        }

        pendingIds.clear();
    }

    @Override
    public int getCount() {
        return pendingIds.size();
    }

    @Override
    public Object getItem(int position) {
        return getContentsItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay tied to an item when rows are inserted or
        // replaced.
        return position;
    }

    /**
     * Returns null for out-of-range positions instead of throwing, which getView and getItem rely
     * on.
     */
    public MGOnlineContentsListItem getContentsItem(int position) {
        if (position < 0 || position >= getCount()) {
            return null;
        }
        return pendingIds.get(position);
    }

    /**
     * 指定されたコンテンツIDのアイテムを保持している場合、そのアイテムを更新します。
     *
     * @param updateItem 更新内容を持つItem
     */
    public void updateItem(MGLightContentsListItem updateItem) {
        // Only the first item with a matching contentsId takes the new issue, and the list redraws
        // once; when no item matches, nothing is redrawn.
        for (MGOnlineContentsListItem item : pendingIds) {
            if (item.contentsId.equals(updateItem.contentsId)) {
                item.setIssueSafe(updateItem.getIssue());
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * アイテム置換
     *
     * @param position 対象アイテムのポジション
     * @param item 置換後のアイテム
     * @return 置換前のアイテム
     */
    public MGOnlineContentsListItem replaceItem(int position, MGOnlineContentsListItem item) {
        // Replaces only when the slot still holds the same contentsId, so a position captured
        // earlier by a click callback cannot overwrite a different item. For example, if row 3 now
        // holds another id, the call returns null and leaves the list alone.
        if (position < 0 || position >= pendingIds.size()) {
            return null;
        }
        MGOnlineContentsListItem curItem = pendingIds.get(position);
        if (curItem == null || !(curItem.contentsId.equals(item.contentsId))) {
            return null;
        }
        return pendingIds.set(position, item);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled header view has a different id, so it is not reused as a product row and a
        // new product row is inflated.
        if (view == null || view.getId() != R.id.store_list_item) {
            view = inflater.inflate(layoutResId, null);
        }

        MGOnlineContentsListItem item = getContentsItem(position);
        if (item == null) {
            return view;
        }
        // Flagged SearchIndexContentsItem entries render as disabled section headers showing their
        // key, and return before any product binding.
        if (item instanceof SearchIndexContentsItem && ((SearchIndexContentsItem) item).isFlag()) {
            SearchIndexContentsItem indexItem = (SearchIndexContentsItem)item;
            if (view.getId() != R.id.search_index_text) {
                view = inflater.inflate(R.layout.search_index_text, null);
            }
            TextView viewIndex = (TextView) view.findViewById(R.id.search_index_text);
            viewIndex.setText(indexItem.getKey());
            view.setEnabled(false);
            view.setBackgroundColor(context.getResources().getColor(R.color.search_category_area_background));
            return view;
        }

        // Reaching this cast needs a view inflated from layoutResId or recycled with id
        // store_list_item, which is assumed to be a StoreProductListItemView.
        StoreProductListItemView itemView = (StoreProductListItemView)view;
        final MGOnlineContentsListItem clickItem;
        final boolean showButtons;
        // Prefers the manager's copy of the item so that status, progress and purchase state are
        // current, and writes it back into the list at this position.
        MGOnlineContentsListItem nbItem = MGContentsManager.findItem(item.contentsId);
        if(nbItem != null) {
            clickItem = nbItem;
            replaceItem(position, clickItem);
        } else {
            clickItem = item;
        }
        itemView.coverImage.setListViewScrollListener(scrollListener);

        itemView.coverImage.setContents(clickItem).loadCover();

        // True only while the item is downloading, queued or waiting for a download notification,
        // in either the full or the look-inside form.
        showButtons = clickItem.checkWith(new MGOnlineContentsListItem.ContentsStatusCheckable() {
            @Override
            public boolean check(MGOnlineContentsListItem contentsListItem) {
                switch (contentsListItem.getContentsStatusSafe()) {
                case CONTENTS_DOWNLOADING:
                case LOOKINSIDE_DOWNLOADING:
                case CONTENTS_DOWNLOAD_QUEUING:
                case LOOKINSIDE_DOWNLOAD_QUEUING:
                case DOWNLOAD_NOTIFY_WAITING:
                case LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING:
                    return true;
                case LOOKINSIDE_PROGRESSIVE_DOWNLOADING:
                case CONTENTS_PROGRESSIVE_DOWNLOADING:
                    // Progressive downloads reschedule a full refresh one second ahead on every
                    // bind, so the row keeps redrawing, about once a second, while the status
                    // lasts.
                    handler.scheduleRefresh(1 * 1000);
                    return true;
                default:
                    return false;
                }
            }
        });
        // Rows in progress record their position under their contents id for getPosition; other
        // rows remove their entry, so the map holds only rows last drawn as in progress.
        if (showButtons) {
            itemView.downloadProgressBar.setVisibility(View.VISIBLE);
            int progress = clickItem.getDownloadProgress();
            itemView.downloadProgressBar.setProgress(progress);
            putPosition(clickItem.getContentsId(), position);
        } else {
            itemView.downloadProgressBar.setVisibility(View.GONE);
            itemView.setPreviewVisible(false);
            positionMap.remove(clickItem.getContentsId());
        }

        // The preview is shown only for an in-progress, purchased item whose button status is READ
        // and for which StoreConfig.hasRequiredContents returns false; in every other case it is
        // hidden.
        if (showButtons && clickItem.isPurchased() &&
                !StoreConfig.hasRequiredContents(clickItem) && clickItem.getButtonStatus() == ContentsListStatus.ButtonStatus.READ) {
            itemView.setPreviewVisible(true);
        } else {
            itemView.setPreviewVisible(false);
        }
        StoreUtils.setCategoryIcon(itemView.categoryIcon, clickItem);
        itemView.title.setText(clickItem.getTitle());
        itemView.author.setText(clickItem.getSubtitle());
        itemView.subsPriceProgressBar.setVisibility(View.GONE);
        // The delivery start date is set only in that layout, and only when it has the
        // delivery_start_date view; it formats the list's own item, not the manager copy.
        if(layoutResId == R.layout.store_product_list_item_with_delivery_start_date) {
            // setFallbackLineSpacing exists only from API 28, hence the version check.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                itemView.title.setFallbackLineSpacing(false);
            }
            TextView deliveryStartDate = (TextView) itemView.findViewById(R.id.delivery_start_date);
            if(deliveryStartDate != null) {
                deliveryStartDate.setText(dateFormat.format(item.releaseDate) + context.getString(R.string.delivery_start));
            }
        }

        final MGOnlineContentsListItem.AutoRenewable autoRenewItem;
        final Observer storeAutoRenewableUpdateInfoObserver;
        // Only auto-renewable items get a subscription copy and an observer; other items pass null
        // for both to setupPriceButton.
        if(clickItem.isAutoRenewable()) {
            autoRenewItem = StoreUtils.getAutoRenewable(clickItem);
            // Refreshes the list once the subscription info of this item has been updated
            storeAutoRenewableUpdateInfoObserver = new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    if (data == null || !(data instanceof ObserverNotificationInfo)) {
                        return;
                    }
                    ObserverNotificationInfo nfInfo = (ObserverNotificationInfo) data;

                    // Reacts only to subscription updates that list this item's id; it then
                    // removes itself from purchaseContentsManager's observers and, if the adapter
                    // is live and a subscription item now exists, asks for an immediate refresh.
                    if (nfInfo.observerType == ObserverNotificationInfo.ObserverType.UPDATE_SUBSCRIPTION_INFO_OBSERVER) {
                        ObserverNotificationInfo.UpdateSubscriptionInfo subscriptionInfo = nfInfo.updateSubscriptionInfo;
                        if(subscriptionInfo != null) {
                            List<String> subscribingIds = subscriptionInfo.subscriptionIds;
                            if (subscribingIds != null) {
                                if (subscribingIds.contains(clickItem.contentsId)) {
                                    purchaseContentsManager.deleteObserver(this);
                                } else {
                                    return;
                                }

                                if (!destroyed && StoreUtils.getSubscriptionItem(clickItem.contentsId) != null) {
                                    handler.scheduleRefresh(0);
                                }
                            }
                        }
                        return;
                    }
                }
            };
        } else {
            autoRenewItem = null;
            storeAutoRenewableUpdateInfoObserver = null;
        }
        // The price button's text is set here, and the size rule below reads it back.
        StoreUtils.setupPriceButton(context, itemView.priceButton, itemView.subsPriceProgressBar, clickItem, StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST, autoRenewItem, purchaseContentsManager, storeAutoRenewableUpdateInfoObserver);
        // テキストが4文字を下回った場合14sp、4文字以上で10spにする
        Button priceButton = itemView.priceButton;
        // For example, a three-character label gets 14sp and a five-character label gets 10sp.
        if(priceButton.getText().length() < 4) {
            priceButton.setTextSize(14.0F);
        } else {
            priceButton.setTextSize(10.0F);
        }

        StoreUtils.setupLookInsideButton(context, itemView.lookInsideButton, clickItem, StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST);

        // alphaView may be absent from the inflated layout, in which case the row is never treated
        // as locked.
        View badgeView = itemView.alphaView;
        boolean contentsEnabled = true;
        if(badgeView != null) {
            // A locked row shows its overlay on top and loses all three click handlers, so stale
            // listeners from a recycled view cannot fire.
            if(StoreConfig.isLockedByRequiredContents(clickItem)) {
                badgeView.setVisibility(View.VISIBLE);
                badgeView.bringToFront();
                contentsEnabled = false;
            } else {
                badgeView.setVisibility(View.GONE);
            }
        }
        if(!contentsEnabled) {
            itemView.setOnClickListener(null);
            itemView.priceButton.setOnClickListener(null);
            itemView.lookInsideButton.setOnClickListener(null);
            // 無効化している
            return view;
        }

        // The listener captures clickItem, but on click it looks up the item again by id so the
        // selection gets the current managed copy when there is one.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listSelectedListener == null) {
                    return;
                }
                MGOnlineContentsListItem item = MGContentsManager.findItem(clickItem.contentsId);
                if (item != null) {
                    listSelectedListener.onItemSelected(item);
                    return;
                }
                // Only an online item with no database record is pushed into the manager's cache
                // before it is passed on.
                if (clickItem.getItemType().equals("OnlineContentsListItem") && MGContentsManager.getDbItem(clickItem.contentsId) == null) {
                    MGContentsManager.replaceCachedItem(clickItem);
                }

                listSelectedListener.onItemSelected(clickItem);
            }
        });

        // While a fetch for this id runs, the price listener is already removed and neither button
        // gets a new one, so repeated clicks cannot start a second request.
        if (pendingIds2.contains(clickItem.contentsId)) {
            disableButtons(context, itemView.priceButton, itemView.lookInsideButton);
            return view;
        }
        // Lookup order: the cached item from findItemCached(id, true) is used as is; the one from
        // findItemCached(id, false) is registered through openItem first; an online clickItem is
        // registered and used; anything else is fetched from the server.
        itemView.priceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (priceButtonListener == null) {
                    return;
                }
                MGOnlineContentsListItem item = MGContentsManager.findItemCached(clickItem.contentsId, true);
                if (item != null) {
                    priceButtonListener.onClick(item, StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST);
                    return;
                }
                MGOnlineContentsListItem cachedItem2 = MGContentsManager.findItemCached(clickItem.contentsId, false);
                if (cachedItem2 != null) {
                    openItem(cachedItem2);
                    priceButtonListener.onClick(cachedItem2, StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST);
                    return;
                }
                if (clickItem.getItemType().equals("OnlineContentsListItem")) {
                    openItem(clickItem);
                    priceButtonListener.onClick(clickItem, StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST);
                    return;
                }
                // Buttons are disabled before the request, and the notifyDataSetChanged in the
                // callback redraws the row after loadContent has removed the id from pendingIds2.
                disableButtons(context, itemView.priceButton, itemView.lookInsideButton);
                loadContent(clickItem.contentsId, new onReceivedContentListener() {
                    @Override
                    public void onReceived(int result, MGOnlineContentsListItem contentsListItem) {
                        if (destroyed) {
                            return;
                        }
                        notifyDataSetChanged();
                        // A zero result with no item is turned into -1, so the error dialog never
                        // gets a success code; non-zero codes, such as -12 for a busy connection,
                        // are shown as they are.
                        if (result != 0 || contentsListItem == null) {
                            if (result == 0) {
                                result = -1;
                            }
                            showErrorDialog(result);
                            return;
                        }
                        // Uses the position captured at bind time; replaceItem ignores it if that
                        // slot now holds another contents id.
                        ContentsListAdapter.this.replaceItem(position, contentsListItem);
                        if (priceButtonListener == null) {
                            return;
                        }
                        openItem(contentsListItem);
                        priceButtonListener.onClick(contentsListItem, StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST);
                    }
                });
            }
        });

        // Follows the same lookup order and fetch fallback as the price button, but reports to
        // lookInsideButtonListener.
        itemView.lookInsideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lookInsideButtonListener == null) {
                    return;
                }

                MGOnlineContentsListItem item = MGContentsManager.findItemCached(clickItem.contentsId, true);
                if (item != null) {
                    lookInsideButtonListener.onClick(item, StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST);
                    return;
                }

                MGOnlineContentsListItem cachedItem2 = MGContentsManager.findItemCached(clickItem.contentsId, false);
                if (cachedItem2 != null) {
                    openItem(cachedItem2);
                    lookInsideButtonListener.onClick(cachedItem2, StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST);
                    return;
                }

                if (clickItem.getItemType().equals("OnlineContentsListItem")) {
                    openItem(clickItem);
                    lookInsideButtonListener.onClick(clickItem, StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST);
                    return;
                }

                disableButtons(context, itemView.priceButton, itemView.lookInsideButton);
                loadContent(clickItem.contentsId, new onReceivedContentListener() {
                    @Override
                    public void onReceived(int result, MGOnlineContentsListItem contentsListItem) {
                        if (destroyed) {
                            return;
                        }
                        notifyDataSetChanged();
                        // Success needs both a zero result and a loaded item; otherwise the code
                        // is mapped the same way as for the price button.
                        if (result == 0 && contentsListItem != null) {
                            ContentsListAdapter.this.replaceItem(position, contentsListItem);
                            if (lookInsideButtonListener == null) {
                                return;
                            }
                            openItem(contentsListItem);
                            lookInsideButtonListener.onClick(contentsListItem,
                                    StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST);
                            return;
                        }
                        if (result == 0) {
                            result = -1;
                        }
                        showErrorDialog(result);
                    }
                });
            }
        });
        return view;
    }

    /**
     * The backgrounds are mutated before their alpha is set, so that the dimming to 100 of 255
     * stays on this row's drawables; normal backgrounds and click handlers are set again by the
     * setup calls on the next bind.
     */
    public final void disableButtons(Context context, Button priceButton, Button lookInsideButton) {
        priceButton.setOnClickListener(null);
        priceButton.getBackground().mutate().setAlpha(100);
        priceButton.setEnabled(false);
        lookInsideButton.setOnClickListener(null);
        lookInsideButton.setBackgroundResource(R.drawable.ibbutton_preview);
        lookInsideButton.setTextColor(context.getResources().getColor(R.color.look_inside_button_text_color_disabled));
        lookInsideButton.getBackground().mutate().setAlpha(100);
        lookInsideButton.setEnabled(false);
    }

    private interface onReceivedContentListener {
        public void onReceived(int result, MGOnlineContentsListItem contentsListItem);
    }

    /**
     * Reports results only through the listener; a null listener means the request still runs but
     * its outcome is dropped.
     */
    public final void loadContent(final String contentsId, final onReceivedContentListener listener) {
        // When the connection is busy it fails fast with -12 and does not add the id to
        // pendingIds2, so the buttons become clickable again on the next redraw.
        if (MGConnectionManager.isConnectionBusy()) {
            if (listener == null) {
                return;
            }
            int result = -12;
            listener.onReceived(result, null);
            return;
        }
        pendingIds2.add(contentsId);
        purchaseContentsManager.requestContentsList(contentsId, new MGTaskManager.GetContentsListConnectionListener() {
            @Override
            public void onContentsList(int result, String errorMessage) {
                // The id is removed before the listener runs, so the redraw done by the listener
                // re-enables the row's buttons.
                pendingIds2.remove(contentsId);
                if (listener == null) {
                    return;
                }
                // The fetched item is read back from MGContentsManager by id, so it may be null
                // even when result is 0.
                MGOnlineContentsListItem loadedItem = MGContentsManager.findItem(contentsId);
                listener.onReceived(result, loadedItem);
            }
        }, false);
    }

    public SimpleDateFormat dateFormat;

    public void setPriceButtonListener(StoreCommon.OnPriceButtonClickedListener listener) {
        priceButtonListener = listener;
    }

    public void setListSelectedListener(StoreListViewAdapter.OnListSelectedListener listener) {
        listSelectedListener = listener;
    }

    public void setLookInsideButtonListener(StoreCommon.OnLookInsideButtonClickedListener listener) {
        lookInsideButtonListener = listener;
    }

    public void setScrollListener(CoverImageView.ListViewScrollListener listener) {
        this.scrollListener = listener;
    }

    /**
     * Registers an item with MGContentsManager before it is handed to a listener: READ items go
     * into the cache only when there is no database record, and other items are cached only when
     * no pending item exists for that id.
     */
    public final void openItem(MGOnlineContentsListItem item) {
        if(item.getButtonStatusRaw() == ContentsListStatus.ButtonStatus.READ) {
            if(MGContentsManager.getDbItem(item.contentsId) == null) {
                MGContentsManager.replaceCachedItem(item);
            }
        } else {
            String contentsId = item.contentsId;
            // Only the pending lookup runs under the read lock; the lock is released before
            // cacheItemIfAbsent is called.
            MGContentsManager.contentsReadLock.lock();
            MGOnlineContentsListItem loadItem;
            try {
                loadItem = MGContentsManager.getPendingItem(contentsId);
            } finally {
                MGContentsManager.contentsReadLock.unlock();
            }

            if (loadItem == null) {
                MGContentsManager.cacheItemIfAbsent(item.contentsId, item);
            }
        }
    }

    /**
     * Keeps at most one dialog from this adapter on screen, and stores the new one for destroy()
     * to dismiss.
     */
    private void showErrorDialog(int result){
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        errorDialog = MGDialogManager.showErrorDialog(context, result, (MGDialogManager.SingleBtnAlertDlgListener) null);
    }

    /**
     * Maps each contents id to the position where its row was last drawn while in progress;
     * entries are added and removed only by getView.
     */
    public final HashMap<String, Integer> positionMap = new HashMap<>();

    public void putPosition(String contentsId, int position) {
        positionMap.put(contentsId, position);
    }

    /**
     * Returns null when the id has no recorded row, including items that have never been bound.
     */
    public Integer getPosition(String contentsId) {
        return positionMap.get(contentsId);
    }
}
