/*
 * Drives a content purchase from task notifications to the coin checkout. onNotify receives
 * progress for an id and maintains the manager's pending purchase record. It either starts buying
 * on results 5 and 6 or forwards the notification to the record's listener. startBuyContent sends
 * a single or comma-joined bulk coin checkout, or launches subscription billing for items that are
 * not payable. Checkout results return through postResult, whose runnable calls back into
 * resetItems and handlePurchaseResult; bulk mode is keyed on the manager's requested content ids
 * being non-null.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.util.Log;

import com.talbeza.android.sh_jumpstore.inapp_billing.BillingPurchaseResult;
import com.talbeza.android.sh_jumpstore.store.StoreSubscriptionItem;
import com.talbeza.android.sh_jumpstore.store.StoreUtils;

import java.util.List;

public class MGPurchaseContentsManager$23 implements MGTaskManager.ConnectionNotifyListener {
    public final MGPurchaseContentsManager manager;

    public MGPurchaseContentsManager$23(MGPurchaseContentsManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean onNotify(int type, int result, String organizationId, MGLightContentsListItem mgLightContentsListItem, List<MGTaskManager.ConnectionNotifyListener.SubContent> list) {
        MGPurchaseContentsManager.BuyContentsInfo buyContentsInfo = MGPurchaseContentsManager.getBuyContentsInfo(this.manager, organizationId);
        // Non-zero types go straight to the record's listener without touching the record; false
        // means there was no listener to handle it.
        if (type != 0) {
            if (buyContentsInfo == null || buyContentsInfo.listener == null) {
                return false;
            }
            return buyContentsInfo.listener.onNotify(type, result, organizationId, mgLightContentsListItem, list);
        }
        MGOnlineContentsListItem item = MGContentsManager.findItem(organizationId);
        // A successful auto-renewable purchase is reported to the coin manager with the record's
        // source before any other handling.
        if (buyContentsInfo != null && item != null && item.isAutoRenewable() && result == 0) {
            MGPurchaseContentsManager.getCoinManager(this.manager).onAutoRenewablePurchased(buyContentsInfo.source, item);
        }
        // When the record's check-order listener claims the result, the record is removed and
        // handling stops here, so the caller's listener is not called.
        if (buyContentsInfo != null && !buyContentsInfo.skipCheckOrder && buyContentsInfo.checkOrderListener.onCheckOrderNotify(result, MGPurchaseContentsManager.OnCheckOrderNotifyListener.CheckOrderType.PUBLIS_CHECK_ORDER, list)) {
            this.manager.removeBuyContentsInfo(organizationId);
            return true;
        } else if (result != -11) {
            switch (result) {
                case 5:
                    // Refresh the coin balance first when the purchase process requires it
                    if (item == null || !item.isPayable() || buyContentsInfo == null || !buyContentsInfo.purchaseProcess.needsCoinRefresh()) {
                        startBuyContent(organizationId);
                    } else {
                        MGPurchaseContentsManager.getCoinManager(this.manager).loadCoinInfoFromServer(new MGPurchaseContentsManager$23$1(this, organizationId));
                    }
                    return true;
                case 6:
                    startBuyContent(organizationId);
                    return true;
                default:
                    this.manager.removeBuyContentsInfo(organizationId);
                    break;
            }
        } else if (buyContentsInfo == null || !buyContentsInfo.keepInfo) {
            this.manager.removeBuyContentsInfo(organizationId);
        }
        // The original arguments are forwarded unchanged, and the return value is the listener's
        // own.
        if (buyContentsInfo == null || buyContentsInfo.listener == null) {
            return false;
        }
        return buyContentsInfo.listener.onNotify(type, result, organizationId, mgLightContentsListItem, list);
    }

    /**
     * Cancels a pending purchase: the record's listener is read before the record is removed, then
     * -7 is reported through notifyPurchaseResult.
     */
    public static void cancelPurchase(MGPurchaseContentsManager$23 parent, String contentsId, MGOnlineContentsListItem item) {
        MGPurchaseContentsManager.BuyContentsInfo info = MGPurchaseContentsManager.getBuyContentsInfo(parent.manager, contentsId);
        parent.manager.removeBuyContentsInfo(contentsId);
        MGTaskManager.ConnectionNotifyListener listener = info == null ? null : info.listener;
        MGPurchaseContentsManager.notifyPurchaseResult(parent.manager, -7, item, (MGLightContentsListItem) null, listener);
    }

    /**
     * Posts rather than running inline, so result processing, dialogs included, happens on the
     * main handler's thread.
     */
    public static void postResult(MGPurchaseContentsManager$23 parent, int resultCode, String contentsId, List items) {
        MGPurchaseContentsManager.getMainHandler(parent.manager).post(new MGPurchaseContentsManager$23$3(parent, contentsId, items, resultCode));
    }

    /**
     * With a record, a success becomes a download unless the check-order listener handles it;
     * without a record, the result goes straight to listener. For example, three items in bulk
     * mode reach onNotify as the SubContent list, while one item in single mode arrives as that
     * item.
     */
    public final void handlePurchaseResult(MGPurchaseContentsManager.BuyContentsInfo buyContentsInfo, MGOnlineContentsListItem item, MGTaskManager.ConnectionNotifyListener listener, List<MGLightContentsListItem> items, int result, List<MGTaskManager.ConnectionNotifyListener.SubContent> list) {
        if (buyContentsInfo != null) {
            if (buyContentsInfo.checkOrderListener == null || !buyContentsInfo.checkOrderListener.onCheckOrderNotify(0, MGPurchaseContentsManager.OnCheckOrderNotifyListener.CheckOrderType.BILLING, (List<MGTaskManager.ConnectionNotifyListener.SubContent>) null)) {
                // The download uses the record's listener, download mode and keepInfo, plus
                // whether the item is already available and previewed.
                MGPurchaseContentsManager.getDownloadManager(this.manager).enqueueDownload(item.contentsId, false, buyContentsInfo.listener, new DownloadPlan(buyContentsInfo.downloadMode, item.isAvailableAndPreviewed(), buyContentsInfo.keepInfo, false), true);
            }
        } else if (listener != null) {
            if (items == null || items.size() == 0) {
                listener.onNotify(0, result, item.contentsId, (MGLightContentsListItem) null, (List) null);
            } else if (items.size() == 1 && MGPurchaseContentsManager.getRequestedContentIds(this.manager) == null) {
                listener.onNotify(0, result, item.contentsId, items.get(0), (List) null);
            } else {
                listener.onNotify(0, result, item.contentsId, (MGLightContentsListItem) null, list);
            }
        }
    }

    /**
     * Unlocks and clears the download error of each id that resolves to an item, skipping unknown
     * ids; the list must not be null.
     */
    public final void resetItems(List<String> list) {
        for (String str : list) {
            MGOnlineContentsListItem item = MGContentsManager.findItem(str);
            if (item != null) {
                item.setLockedSafe(false);
                item.resetDownloadError();
            }
        }
    }

    public final void startBuyContent(String organizationId) {
        MGOnlineContentsListItem item = MGContentsManager.findItem(organizationId);
        if (item == null) {
            Log.e("PUBLIS", "MGPurchaseContentsManager:startBuyContent item is null");
            return;
        } else if (MGPurchaseContentsManager.getCurrentActivity(this.manager) == null) {
            Log.e("PUBLIS", "MGPurchaseContentsManager:startBuyContent top activity is null");
            return;
        } else if (item.isPayable()) {
            // Single payable item: the price sent is its getIssueSafe value, or 0 when it is
            // already available.
            if (MGPurchaseContentsManager.getRequestedContentIds(this.manager) == null) {
                String coin = item.getIssueSafe();
                if (item.isAvailable()) {
                    coin = "0";
                }
                MGPurchaseContentsManager.connectCoinCheckouts(this.manager, 0, item.getContentsId(), coin, new MGPurchaseContentsManager$23$4(this, organizationId));
                return;
            }
            // Bulk purchase: comma separated content ids and their coin prices
            StringBuilder contentIds = new StringBuilder("");
            StringBuilder coins = new StringBuilder("");
            // Bulk: ids that resolve to items are joined with commas, each paired with its price
            // at the same position. For example, A with issue 30 and an available B give A,B and
            // 30,0, while an unknown id adds nothing to either string.
            for (String contentsId : (List<String>) MGPurchaseContentsManager.getRequestedContentIds(this.manager)) {
                MGOnlineContentsListItem requestedItem = MGContentsManager.findItem(contentsId);
                if (requestedItem != null) {
                    // A separator goes into both builders only once the id string is non-empty,
                    // which keeps the two strings aligned.
                    if (!contentIds.toString().equals("")) {
                        contentIds.append(",");
                        coins.append(",");
                    }
                    contentIds.append(contentsId);
                    if (requestedItem.isAvailable()) {
                        coins.append("0");
                    } else {
                        coins.append(requestedItem.getIssueSafe());
                    }
                }
            }
            // The result listener is keyed by organizationId, so the bulk outcome is processed
            // under the originating id.
            MGPurchaseContentsManager.connectCoinCheckouts(this.manager, 0, contentIds.toString(), coins.toString(), new MGPurchaseContentsManager$23$5(this, organizationId));
        } else {
            // Non-payable items go to subscription billing. The recommended and locked flags and
            // the retry count are reset first, then the store subscription for the id, if any,
            // starts the purchase flow.
            item.setRecommendedSafe(false);
            item.setLockedSafe(false);
            item.setRetryCountSafe(0);
            StoreSubscriptionItem subscription = StoreUtils.getSubscriptionItem(item.getContentsId());
            if (subscription == null) {
                Log.e("PUBLIS", "MGPurchaseContentsManager:startBuyContent this item is not subscription");
            } else {
                MGPurchaseContentsManager.getBillingManager(this.manager).launchPurchaseFlow(subscription.skuDetail.getSkuDetails(), new BillingPurchaseResult.PurchasedData(subscription.getContentsId(), null, -1, null, null));
            }
        }
    }
}
