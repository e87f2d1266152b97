/*
 * Processes a coin checkout result on the main thread: it looks up the purchased item and its
 * pending purchase record, removes the record, then branches on resultCode to update content
 * state, analytics and listeners. Bulk mode is signalled by the manager's requested content ids
 * being non-null. In that mode most outcomes mark or unlock every requested item, trigger a
 * contents update, notify the manager-wide listener and return without a dialog. Single purchases
 * instead build a message and show a cancelable OK dialog. The caller gets the result only once
 * that dialog is confirmed or dismissed, through handlePurchaseResult or notifyPurchaseResult.
 */
package com.talbeza.android.sh_jumpstore.common;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;
import com.talbeza.android.sh_jumpstore.sync.SyncConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Built by postResult and posted to the manager's main handler, so run executes on that handler's
 * thread.
 */
public class MGPurchaseContentsManager$23$3 implements Runnable {
    public final MGPurchaseContentsManager$23 parent;
    /**
     * Id the checkout was started for; in bulk mode startBuyContent passes the originating id
     * here, not the comma-joined id list.
     */
    public final String contentsId;
    /**
     * Light items returned by the checkout, possibly null or empty; their count and bulk mode
     * decide how they are reported.
     */
    public final List items;
    /**
     * Result already mapped by MGConnectionManager.getResultCode; 0 is the success case.
     */
    public final int resultCode;

    public MGPurchaseContentsManager$23$3(MGPurchaseContentsManager$23 parent, String str, List list, int i) {
        this.parent = parent;
        this.contentsId = str;
        this.items = list;
        this.resultCode = i;
    }

    @Override
    public void run() {
        MGTaskManager.ConnectionNotifyListener listener;
        final MGOnlineContentsListItem item = MGContentsManager.findItem(this.contentsId);
        // Read before removal so its listener and purchase settings stay usable in the branches
        // and dialog callbacks below.
        final MGPurchaseContentsManager.BuyContentsInfo buyContentsInfo = MGPurchaseContentsManager.getBuyContentsInfo(this.parent.manager, this.contentsId);
        if (buyContentsInfo == null) {
            listener = null;
        } else {
            listener = buyContentsInfo.listener;
        }
        // Removed for every outcome before branching; the local buyContentsInfo keeps the data for
        // the rest of this method.
        this.parent.manager.removeBuyContentsInfo(this.contentsId);
        List<MGTaskManager.ConnectionNotifyListener.SubContent> list = null;
        // Converts each light item into a SubContent of id, title and issue value; list stays null
        // when items is null and is empty when items is empty.
        if (this.items != null) {
            list = new ArrayList<>();
            Iterator iterator = this.items.iterator();
            while (iterator.hasNext()) {
                MGLightContentsListItem lightItem = (MGLightContentsListItem) iterator.next();
                list.add(new MGTaskManager.ConnectionNotifyListener.SubContent(lightItem.getContentsId(), lightItem.getTitle(), lightItem.getIssueSafe()));
            }
        }
        // Unknown item: the caller still hears result -1, with no dialog, analytics or state
        // change. For example, two returned items give onNotify with a null item and a list of two
        // SubContent, while one item outside bulk mode is passed directly.
        if (item == null) {
            if (listener != null) {
                if (this.items == null || this.items.size() == 0) {
                    listener.onNotify(0, -1, this.contentsId, (MGLightContentsListItem) null, (List) null);
                } else if (this.items.size() != 1 || MGPurchaseContentsManager.getRequestedContentIds(this.parent.manager) != null) {
                    listener.onNotify(0, -1, this.contentsId, (MGLightContentsListItem) null, list);
                } else {
                    listener.onNotify(0, -1, this.contentsId, (MGLightContentsListItem) this.items.get(0), (List) null);
                }
            }
            return;
        }
        String message;

        switch (this.resultCode) {
            case 0:
                // The success message is built first, but the bulk path below returns before it is
                // ever shown.
                message = String.format(this.parent.manager.context.getString(R.string.content_purchased), item.getTitle());
                // Bulk success: every requested id is tracked and marked, then handled without a
                // dialog.
                if (MGPurchaseContentsManager.getRequestedContentIds(this.parent.manager) != null) {
                    // Bulk purchase: track and mark every requested content
                    for (String requestedId : (List<String>) MGPurchaseContentsManager.getRequestedContentIds(this.parent.manager)) {
                        MGOnlineContentsListItem requestedItem = MGContentsManager.findItem(requestedId);
                        if (requestedItem != null) {
                            AdjustAnalyticsConfig.adjustAction.trackCoinPurchase(requestedItem.getContentsId(), requestedItem.getIssueSafe());
                            if (!requestedItem.isAvailable()) {
                                String eventValue = requestedItem.getTitle() + "_" + requestedItem.getContentsId();
                                KarteConfig.action.trackEvent(this.parent.manager.context, "purchase_c", eventValue, requestedItem.getContentsType().name(), requestedItem.getIssueSafe(), requestedItem.getSubtitle(), "1", requestedItem.isPurchased() ? "1" : "0", requestedItem.getArtist());
                            }
                        }
                    }
                    // Second pass stamps the current date on paid requested items and marks them
                    // purchased but not downloaded; free items and ids not found are left
                    // untouched.
                    for (String requestedId : (List<String>) MGPurchaseContentsManager.getRequestedContentIds(this.parent.manager)) {
                        MGOnlineContentsListItem requestedItem = MGContentsManager.findItem(requestedId);
                        if (requestedItem != null && !requestedItem.isFreeSafe()) {
                            this.parent.manager.setContentPurchasedDate(requestedId, new Date());
                            requestedItem.setContentsStatus(ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED);
                        }
                    }
                    // Refreshes contents, tells the manager-wide listener, clears the cached coin
                    // info and starts a purchase check for the main item, then hands off to
                    // handlePurchaseResult.
                    MGPurchaseContentsManager.getNetworkConnection(this.parent.manager).startContentsUpdate();
                    if (MGPurchaseContentsManager.getConnectionNotifyListener(this.parent.manager) != null) {
                        MGPurchaseContentsManager.getConnectionNotifyListener(this.parent.manager).onNotify(0, this.resultCode, (String) null, (MGLightContentsListItem) null, (List) null);
                    }
                    MGPurchaseContentsManager.getCoinManager(this.parent.manager).resetCoinInfoCache();
                    MGPurchaseContentsManager.startPurchaseCheck(this.parent.manager, item);
                    this.parent.handlePurchaseResult(buyContentsInfo, item, listener, this.items, this.resultCode, list);
                    return;
                }
                // Single purchase: a bulk_buying item skips Adjust tracking and always sends
                // purchase_c with the purchased flag 0. Other item types follow the same
                // availability rule as the bulk loop.
                if (item.getContentsType() != MGOnlineContentsListItem.ContentsType.bulk_buying) {
                    AdjustAnalyticsConfig.adjustAction.trackCoinPurchase(item.getContentsId(), item.getIssueSafe());
                    if (!item.isAvailable()) {
                        String eventValue = item.getTitle() + "_" + item.getContentsId();
                        KarteConfig.action.trackEvent(this.parent.manager.context, "purchase_c", eventValue, item.getContentsType().name(), item.getIssueSafe(), item.getSubtitle(), "1", item.isPurchased() ? "1" : "0", item.getArtist());
                    }
                } else {
                    String eventValue = item.getTitle() + "_" + item.getContentsId();
                    KarteConfig.action.trackEvent(this.parent.manager.context, "purchase_c", eventValue, item.getContentsType().name(), item.getIssueSafe(), item.getSubtitle(), "1", "0", item.getArtist());
                }
                // Success in single mode goes on to the dialog; handlePurchaseResult runs only
                // from the dialog's onConfirm.
                MGPurchaseContentsManager.getCoinManager(this.parent.manager).resetCoinInfoCache();
                MGPurchaseContentsManager.startPurchaseCheck(this.parent.manager, item);
                break;
            case -31:
                // In bulk mode this failure unlocks the requested items, refreshes contents and
                // notifies only the manager-wide listener; the caller's listener is not called
                // here.
                if (MGPurchaseContentsManager.getRequestedContentIds(this.parent.manager) != null) {
                    this.parent.resetItems(MGPurchaseContentsManager.getRequestedContentIds(this.parent.manager));
                    MGPurchaseContentsManager.getNetworkConnection(this.parent.manager).startContentsUpdate();
                    if (MGPurchaseContentsManager.getConnectionNotifyListener(this.parent.manager) != null) {
                        MGPurchaseContentsManager.getConnectionNotifyListener(this.parent.manager).onNotify(0, this.resultCode, (String) null, (MGLightContentsListItem) null, (List) null);
                    }
                    return;
                }
                message = String.format(this.parent.manager.context.getString(R.string.content_fail_purchase), item.getTitle());
                break;
            case -28:
                // Lack of coins: with no record, or a purchase from the lookinside viewer, an
                // error dialog is shown. Otherwise the result is delivered at once and the
                // lack-coin listener takes over, without any dialog.
                if (buyContentsInfo == null || buyContentsInfo.purchaseProcess == MGPurchaseContentsManager.PurchaseProcess.FROM_LOOKINSIDE_VIEWER) {
                    message = this.parent.manager.context.getString(R.string.contents_purchase_error_lack_of_coin);
                    break;
                } else {
                    // Same item-count rule as elsewhere: empty goes through notifyPurchaseResult
                    // with no item, and one item outside bulk mode is passed directly. Anything
                    // else unlocks the requested items and notifies both listeners.
                    if (this.items == null || this.items.size() == 0) {
                        MGPurchaseContentsManager.notifyPurchaseResult(this.parent.manager, this.resultCode, item, (MGLightContentsListItem) null, listener);
                    } else if (this.items.size() != 1 || MGPurchaseContentsManager.getRequestedContentIds(this.parent.manager) != null) {
                        this.parent.resetItems(MGPurchaseContentsManager.getRequestedContentIds(this.parent.manager));
                        if (listener != null) {
                            listener.onNotify(0, this.resultCode, item.contentsId, (MGLightContentsListItem) null, list);
                        }
                        if (MGPurchaseContentsManager.getConnectionNotifyListener(this.parent.manager) != null) {
                            MGPurchaseContentsManager.getConnectionNotifyListener(this.parent.manager).onNotify(0, this.resultCode, this.contentsId, (MGLightContentsListItem) null, (List) null);
                        }
                    } else {
                        MGPurchaseContentsManager.notifyPurchaseResult(this.parent.manager, this.resultCode, item, (MGLightContentsListItem) this.items.get(0), listener);
                    }
                    if (MGPurchaseContentsManager.getLackCoinClickListener(this.parent.manager) != null) {
                        MGPurchaseContentsManager.getLackCoinClickListener(this.parent.manager).onCoinLack();
                        return;
                    }
                    return;
                }

            case -27:
                // Price changed: single mode shows a message, while bulk mode unlocks the
                // requested items, refreshes contents and sends the manager-wide listener the
                // SubContent list.
                if (MGPurchaseContentsManager.getRequestedContentIds(this.parent.manager) == null) {
                    message = this.parent.manager.context.getString(R.string.contents_purchase_error_coin_price_changed);
                    break;
                } else {
                    this.parent.resetItems(MGPurchaseContentsManager.getRequestedContentIds(this.parent.manager));
                    MGPurchaseContentsManager.getNetworkConnection(this.parent.manager).startContentsUpdate();
                    if (MGPurchaseContentsManager.getConnectionNotifyListener(this.parent.manager) != null) {
                        MGPurchaseContentsManager.getConnectionNotifyListener(this.parent.manager).onNotify(0, this.resultCode, (String) null, (MGLightContentsListItem) null, list);
                        return;
                    }
                    return;
                }
            case -26:
                // Already purchased: single mode shows a message, while bulk mode treats every
                // paid requested item as purchased.
                if (MGPurchaseContentsManager.getRequestedContentIds(this.parent.manager) == null) {
                    message = String.format(this.parent.manager.context.getString(R.string.content_already_purchased), item.getTitle());
                    break;
                } else {
                    item.resetDownloadError();
                    for (String requestedId : (List<String>) MGPurchaseContentsManager.getRequestedContentIds(this.parent.manager)) {
                        MGOnlineContentsListItem requestedItem = MGContentsManager.findItem(requestedId);
                        if (requestedItem != null && !requestedItem.isFreeSafe()) {
                            this.parent.manager.setContentPurchasedDate(requestedId, new Date());
                            requestedItem.setContentsStatus(ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED);
                        }
                    }
                    MGPurchaseContentsManager.getNetworkConnection(this.parent.manager).startContentsUpdate();
                    // The user-dependent contents list sync is posted to the main handler, so it
                    // starts after this run returns rather than inline.
                    MGPurchaseContentsManager.getMainHandler(this.parent.manager).post(new Runnable() {
                        @Override
                        public void run() {
                            MGPurchaseContentsManager.getSyncManager(MGPurchaseContentsManager$23$3.this.parent.manager).startSync(SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND, true);
                        }
                    });
                    if (MGPurchaseContentsManager.getConnectionNotifyListener(this.parent.manager) != null) {
                        MGPurchaseContentsManager.getConnectionNotifyListener(this.parent.manager).onNotify(0, this.resultCode, item.contentsId, (MGLightContentsListItem) null, (List) null);
                        return;
                    }
                    return;
                }
            case 6:
                // Result 6 in bulk mode unlocks the requested ids but marks the ids in the
                // checkout's SubContent list, so only returned items become purchased; a null list
                // marks nothing.
                if (MGPurchaseContentsManager.getRequestedContentIds(this.parent.manager) != null) {
                    this.parent.resetItems(MGPurchaseContentsManager.getRequestedContentIds(this.parent.manager));
                    if (list != null) {
                        for (MGTaskManager.ConnectionNotifyListener.SubContent subContent : list) {
                            MGOnlineContentsListItem requestedItem = MGContentsManager.findItem(subContent.id);
                            if (requestedItem != null && !requestedItem.isFreeSafe()) {
                                this.parent.manager.setContentPurchasedDate(subContent.id, new Date());
                                requestedItem.setContentsStatus(ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED);
                            }
                        }
                    }
                    MGPurchaseContentsManager.getNetworkConnection(this.parent.manager).startContentsUpdate();
                    MGPurchaseContentsManager.getMainHandler(this.parent.manager).post(new Runnable() {
                        @Override
                        public void run() {
                            MGPurchaseContentsManager.getSyncManager(MGPurchaseContentsManager$23$3.this.parent.manager).startSync(SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND, true);
                        }
                    });
                    if (MGPurchaseContentsManager.getConnectionNotifyListener(this.parent.manager) != null) {
                        MGPurchaseContentsManager.getConnectionNotifyListener(this.parent.manager).onNotify(0, this.resultCode, (String) null, (MGLightContentsListItem) null, list);
                        return;
                    }
                    return;
                }
                message = String.format(this.parent.manager.context.getString(R.string.content_fail_purchase), item.getTitle());
                break;
            default:
                // Any other result: bulk mode uses the bulk failure message and also notifies the
                // manager-wide listener. Both modes then go on to the dialog.
                if (MGPurchaseContentsManager.getRequestedContentIds(this.parent.manager) != null) {
                    message = String.format(this.parent.manager.context.getString(R.string.content_fail_bulk_buying), item.getTitle());
                    if (MGPurchaseContentsManager.getConnectionNotifyListener(this.parent.manager) != null) {
                        MGPurchaseContentsManager.getConnectionNotifyListener(this.parent.manager).onNotify(0, this.resultCode, (String) null, (MGLightContentsListItem) null, list);
                    }
                } else {
                    message = String.format(this.parent.manager.context.getString(R.string.content_fail_purchase), item.getTitle());
                }
                break;
        }
        // Copied into final locals so the anonymous dialog listener can capture them.
        final MGTaskManager.ConnectionNotifyListener connectionNotifyListener = listener;
        final List subContentList = list;
        // The dialog is shown on the manager's current activity, and the caller's result waits
        // until the user closes it.
        MGDialogManager.showCancelableMessageDialog(MGPurchaseContentsManager.getCurrentActivity(this.parent.manager), message, this.parent.manager.context.getString(R.string.MGV_DLG_LABEL_OK), true, new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
            @Override
            public void onConfirm() {
                // Success delivers through handlePurchaseResult. -26 notifies the caller only if
                // requested ids are set when the button is pressed. Every other code reports with
                // the item-count rule.
                switch (MGPurchaseContentsManager$23$3.this.resultCode) {
                    case 0:
                        MGPurchaseContentsManager$23$3.this.parent.handlePurchaseResult(buyContentsInfo, item, connectionNotifyListener, MGPurchaseContentsManager$23$3.this.items, MGPurchaseContentsManager$23$3.this.resultCode, subContentList);
                        break;
                    case -26:
                        if (MGPurchaseContentsManager.getRequestedContentIds(MGPurchaseContentsManager$23$3.this.parent.manager) != null && connectionNotifyListener != null) {
                            connectionNotifyListener.onNotify(0, MGPurchaseContentsManager$23$3.this.resultCode, item.contentsId, (MGLightContentsListItem) null, subContentList);
                        }
                        return;
                    default:
                        if (MGPurchaseContentsManager$23$3.this.items == null || MGPurchaseContentsManager$23$3.this.items.size() == 0) {
                            MGPurchaseContentsManager.notifyPurchaseResult(MGPurchaseContentsManager$23$3.this.parent.manager, MGPurchaseContentsManager$23$3.this.resultCode, item, (MGLightContentsListItem) null, connectionNotifyListener);
                        } else if (MGPurchaseContentsManager$23$3.this.items.size() != 1 || MGPurchaseContentsManager.getRequestedContentIds(MGPurchaseContentsManager$23$3.this.parent.manager) != null) {
                            MGPurchaseContentsManager$23$3.this.parent.resetItems(MGPurchaseContentsManager.getRequestedContentIds(MGPurchaseContentsManager$23$3.this.parent.manager));
                            if (connectionNotifyListener != null) {
                                connectionNotifyListener.onNotify(0, MGPurchaseContentsManager$23$3.this.resultCode, item.contentsId, (MGLightContentsListItem) null, subContentList);
                            }
                        } else {
                            MGPurchaseContentsManager.notifyPurchaseResult(MGPurchaseContentsManager$23$3.this.parent.manager, MGPurchaseContentsManager$23$3.this.resultCode, item, (MGLightContentsListItem) MGPurchaseContentsManager$23$3.this.items.get(0), connectionNotifyListener);
                        }
                        return;
                }
            }

            @Override
            public void onCancel() {
                // Dismissing the dialog runs the same delivery as pressing OK.
                onConfirm();
            }
        });
    }
}
