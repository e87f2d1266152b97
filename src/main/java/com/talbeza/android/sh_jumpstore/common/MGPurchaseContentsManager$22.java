/*
 * Observes billing purchase results and turns each one into per-item outcomes for
 * MGPurchaseContentsManager. update sorts a result by whether it carries purchases and by its
 * error code. Purchases go one by one through checkBillingResult, restore-related codes end in
 * finishRestoreTransactions, and a result with no purchases is checked against the pending buy
 * when exactly one is pending. checkBillingResult reads and removes the manager's pending buy
 * entries, updates item state, starts downloads and reports success or error codes to the buyer's
 * listener.
 */
package com.talbeza.android.sh_jumpstore.common;

import app.common.util.log.LogHelper;

import android.util.Log;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.inapp_billing.BillingConsts;
import com.talbeza.android.sh_jumpstore.inapp_billing.BillingPurchaseResult;
import com.talbeza.android.sh_jumpstore.sync.SyncConfig;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class MGPurchaseContentsManager$22 implements Observer {
    public final MGPurchaseContentsManager outer;

    public MGPurchaseContentsManager$22(MGPurchaseContentsManager purchaseContentsManager) {
        this.outer = purchaseContentsManager;
    }

    @Override
    public void update(Observable observable, Object data) {
        // The observed data is cast unchecked, so any other data type throws ClassCastException
        // here.
        BillingPurchaseResult result = (BillingPurchaseResult) data;
        if (result.purchasedDataList != null && result.purchasedDataList.size() != 0) {
            // With code 6 or 12 the purchases are processed by a background task that then
            // finishes the restore; other codes process on the calling thread and finish the
            // restore only for 107 or 113.
            if (result.errorCode == 6 || result.errorCode == 12) {
                new MGPurchaseContentsManager$22$1(this, result).execute((Void) null);
            } else {
                processPurchasedData(result);
                if (result.errorCode == 107 || result.errorCode == 113) {
                    finishRestoreTransactions(result.errorCode);
                }
            }
        } else if (result.errorCode == 6 || result.errorCode == 12) {
            finishRestoreTransactions(result.errorCode);
        } else if (result.errorCode != 107 && result.errorCode != 113) {
            // Without purchases and outside the restore codes, a result can only be matched when
            // exactly one buy is pending. Its contents id is then the map's sole key, with a null
            // purchase state and no order id; with zero or several pending buys nothing happens.
            if (MGPurchaseContentsManager.getBuyContentsInfoMap(this.outer).size() == 1) {
                checkBillingResult(MGPurchaseContentsManager.toBillingResult(this.outer, result, (BillingConsts.PurchaseState) null), result, (String) MGPurchaseContentsManager.getBuyContentsInfoMap(this.outer).keySet().iterator().next(), (String) null);
            }
        } else {
            // For codes 107 and 113 with no purchases, pending buys get the text from
            // getBillingErrorMessage with code -100 and no item or listener, and then the restore
            // is finished.
            if (MGPurchaseContentsManager.getBuyContentsInfoMap(this.outer) != null
                    && !MGPurchaseContentsManager.getBuyContentsInfoMap(this.outer).isEmpty()) {
                MGPurchaseContentsManager.notifyPurchaseError(this.outer, getBillingErrorMessage(result),
                        -100,
                        null, null);
            }
            finishRestoreTransactions(result.errorCode);
        }
    }

    public static void dispatchPurchaseResult(MGPurchaseContentsManager$22 outer, BillingPurchaseResult result) {
        outer.processPurchasedData(result);
    }

    /**
     * Checks each purchase in list order; null entries are logged with their index, and entries
     * with no product id are skipped.
     */
    public final void processPurchasedData(BillingPurchaseResult result) {
        for (int cnt = 0; cnt < result.purchasedDataList.size(); ++cnt) {
            BillingPurchaseResult.PurchasedData purchased_data = result.purchasedDataList.get(cnt);
            if (purchased_data == null) {
                LogHelper.logWithValue("MGPurchaseContentsManager:mObserver received purchased_data == null cnt = ", cnt, "PUBLIS");
            } else if (purchased_data.productId != null) {
                // The purchase state is an ordinal into BillingConsts.PurchaseState; values below
                // zero or past the last constant become CANCELED, so -1 maps to CANCELED instead
                // of throwing.
                this.checkBillingResult(MGPurchaseContentsManager.toBillingResult(outer, result,
                        purchased_data.purchaseState < 0 || purchased_data.purchaseState >= BillingConsts.PurchaseState.values().length ? BillingConsts.PurchaseState.CANCELED
                                : BillingConsts.PurchaseState.values()[purchased_data.purchaseState]), result, purchased_data.productId, purchased_data.orderId);
            }
        }

    }

    public static void dispatchResultCode(MGPurchaseContentsManager$22 outer, int resultCode) {
        outer.finishRestoreTransactions(resultCode);
    }

    public final void finishRestoreTransactions(int errorCode) {
        // For codes 6 and 12 the restore setting is stored as true, but only while a restore is
        // pending.
        if (errorCode == 6 || errorCode == 12) {
            if (this.outer.isRestoreTransactionsPending()) {
                MGPurchaseContentsManager.getDatabaseManager(this.outer).setSettingValue("APPDATA_KEY_ALREADY_RUN_RESTORE_TRANSACTIONS", Boolean.TRUE.toString());
            }
        }

        MGPurchaseContentsManager$22$2 runner = new MGPurchaseContentsManager$22$2(this, errorCode);
        // The unlocking pass runs whatever the setting holds, so waiting buyers are notified for
        // every code, not only after a restore succeeds.
        this.outer.runOnContentsList(runner);
        boolean runIt;
        // Boolean.valueOf gives false for a missing setting or any text other than "true" ignoring
        // case, so without a stored true value no sync starts.
        runIt = Boolean.valueOf(MGPurchaseContentsManager.getDatabaseManager(this.outer).getSettingValue("APPDATA_KEY_ALREADY_RUN_RESTORE_TRANSACTIONS"));
        if (!runIt) {
            return;
        }
        if (!this.outer.isUpdatingContents()) {
            MGPurchaseContentsManager.getSyncManager(this.outer).startSync(SyncConfig.SyncType.CONTENTSLIST_CONTENTS_LIST_ITEM, true);
        } else {
            MGPurchaseContentsManager.setBillingRestore(this.outer, true);
        }
    }

    /**
     * Resolves one billing outcome for one contents id. The id is null for restore results; for
     * other results a null id stands for the single pending buy, and with zero or several pending
     * buys the call logs and returns.
     */
    public final void checkBillingResult(MGPurchaseContentsManager.BILLING_RESULT checkedResult, BillingPurchaseResult result, String checkTgtedCtrId, String orderId) {
        String error_str = null;
        MGOnlineContentsListItem item = null;
        boolean isRestoreTransactions =
                (checkTgtedCtrId == null) &&
                        (checkedResult == MGPurchaseContentsManager.BILLING_RESULT.RESULT_OK_RESTORE_TRANSACTION || checkedResult == MGPurchaseContentsManager.BILLING_RESULT.RESULT_NG_RESTORE_TRANSACTION);

        if(!isRestoreTransactions) {
            if(checkTgtedCtrId == null) {
                boolean seq = MGPurchaseContentsManager.getBuyContentsInfoMap(this.outer).size() == 1;
                if(!seq) {
                    Log.e("PUBLIS", LogHelper.newBuilder("MGPurchaseContentsManager:" + "## checkBillingResultAndDoCheckOrder " + "size != 1 size=").append(MGPurchaseContentsManager.getBuyContentsInfoMap(this.outer).size()).toString());
                    return;
                }

                checkTgtedCtrId = (String)MGPurchaseContentsManager.getBuyContentsInfoMap(this.outer).keySet().iterator().next();
            }
        }

        item = MGContentsManager.findItem(checkTgtedCtrId);

        // Only found items go on; once isRecommendedSafe is true, which case 0 sets, an item
        // accepts only RESULT_REFUNDED, and anything else lands in the logging else branch.
        if (item != null && (!item.isRecommendedSafe() || checkedResult == MGPurchaseContentsManager.BILLING_RESULT.RESULT_REFUNDED)) {

            // The listener is read before the entry may be removed below, so later notifications
            // still reach the buyer.
            MGPurchaseContentsManager.BuyContentsInfo buyInfo = MGPurchaseContentsManager.getBuyContentsInfo(this.outer, item.contentsId);
            MGTaskManager.ConnectionNotifyListener listener = null;
            if (buyInfo != null) {
                listener = buyInfo.listener;
            }
            // Restore requests, refunds and ignored results keep the pending buy entry; every
            // other result removes it before the switch.
            if (checkedResult != MGPurchaseContentsManager.BILLING_RESULT.RESULT_DO_RESTORE_TRANSACTION && checkedResult != MGPurchaseContentsManager.BILLING_RESULT.RESULT_REFUNDED && checkedResult != MGPurchaseContentsManager.BILLING_RESULT.RESULT_IGNORE) {
                this.outer.removeBuyContentsInfo(item.contentsId);
            }

            // Cases branch on the enum ordinal, so reordering BILLING_RESULT constants changes
            // which case runs.
            switch(checkedResult.ordinal()) {
                case 0:
                    // With a pending buy, the check-order listener may take over, and a true
                    // return from it skips the download; otherwise the item is queued with the
                    // buy's download mode and keep info. Without a pending buy, a paid item is
                    // only marked purchased now, without a download.
                    if (buyInfo != null) {
                        item.setRecommendedSafe(true);
                        MGPurchaseContentsManager.OnCheckOrderNotifyListener buyListener = buyInfo.checkOrderListener;
                        boolean isManageForOrdering = buyListener != null && buyListener.onCheckOrderNotify(0, MGPurchaseContentsManager.OnCheckOrderNotifyListener.CheckOrderType.BILLING, null);
                        if (!isManageForOrdering) {
                            MGPurchaseContentsManager.getDownloadManager(this.outer).enqueueDownload(item.contentsId, false, listener, new DownloadPlan(buyInfo.downloadMode, item.isAvailableAndPreviewed(), buyInfo.keepInfo, false), true);
                        }
                    } else if (!item.isFreeSafe()) {
                        this.outer.setContentPurchasedDate(item.contentsId, new Date());
                        item.setContentsStatus(ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED);
                    }

                    {
                        // Price comes from the volume text and stays 0.0 when that is null or not
                        // a number; for example "300" sends 300.0 as both price and revenue with
                        // quantity 1.
                        double price = 0.0;
                        if(item.getVolume() != null) {
                            try {
                                price = Double.parseDouble(item.getVolume());
                            }catch (NumberFormatException e){
                                e.printStackTrace();
                            }
                        }
                        // The process label is NORMAL unless the buy entry holds one other than
                        // NONE.
                        MGPurchaseContentsManager.PurchaseProcess purchaseProcess = MGPurchaseContentsManager.PurchaseProcess.NORMAL;
                        if(buyInfo != null
                                && buyInfo.purchaseProcess != null
                                && buyInfo.purchaseProcess != MGPurchaseContentsManager.PurchaseProcess.NONE) {
                            purchaseProcess = buyInfo.purchaseProcess;
                        }
                        // Currency is JPY for type code 0, USD for type code 1 and null for any
                        // other code.
                        AnalyticsConfig.analyticsAction.sendEcommerce(item.contentsId,item.getTitle(),item.getContentsType().toString(),
                                price,1,purchaseProcess.toString(),orderId,price, item.getTypeCode()==0?"JPY":(item.getTypeCode()==1?"USD":null));
                    }
                    break;
                case 1:
                    // Paid items are marked purchased with the item's own date rather than the
                    // current time, and the buyer is still told -101.
                    if (!item.isFreeSafe()) {
                        this.outer.setContentPurchasedDate(item.contentsId, item.getDate());
                        item.setContentsStatus(ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED);
                    }
                    MGPurchaseContentsManager.notifyPurchaseErrorCode(this.outer, -101, item, (String)null, listener);
                    break;
                case 3:
                    // When getBillingErrorMessage has text, the buyer gets it with -100; without
                    // text the case falls through to the generic handling below.
                    error_str = this.getBillingErrorMessage(result);
                    if(error_str != null) {
                        item.resetDownloadError();
                        MGPurchaseContentsManager.notifyPurchaseError(this.outer, error_str, -100, item, listener);
                        break;
                    }
                    // no message: handled like the other failures
                case 2:
                case 5:
                    // RESULT_CANCEL reports -101, and every other result reaching here reports
                    // -100.
                    if(checkedResult == MGPurchaseContentsManager.BILLING_RESULT.RESULT_CANCEL) {
                        MGPurchaseContentsManager.notifyPurchaseErrorCode(this.outer, -101, item, (String)null, listener);
                    } else {
                        MGPurchaseContentsManager.notifyPurchaseErrorCode(this.outer, -100, item, (String)null, listener);
                    }
                    break;
                case 8:
                    // Free items are downloaded, through requestDownload when the status mask
                    // matches 67 and through requestPlainDownload otherwise; paid items only have
                    // their download error reset.
                    if(item.isFreeSafe()) {
                        if(item.matchesStatusMaskSafe(67)) {
                            MGPurchaseContentsManager.requestDownload(this.outer, item, listener);
                        } else {
                            MGPurchaseContentsManager.requestPlainDownload(this.outer, item, listener);
                        }
                    } else {
                        item.resetDownloadError();
                    }
                    break;
                // Unhandled results are only logged, though the pending entry may already have
                // been removed above.
                default:
                    LogHelper.logWithValue("MGPurchaseContentsManager:checkBillingResultAndDoCheckOrder default checkedResult=", checkedResult, "PUBLIS");
                    return;
            }

            return;
        } else {
            Log.e("PUBLIS", LogHelper.newBuilder("MGPurchaseContentsManager:checkBillingResultAndDoCheckOrder item == null or isBillingAlreadyReplyed == true, cid=").append(item != null ? item.contentsId : null).toString
                    ());
        }
    }

    /**
     * Returns null whenever the response code is 1000; otherwise error codes 113, 109 and 107 map
     * to their string resources, and any other code gives null.
     */
    public final String getBillingErrorMessage(BillingPurchaseResult result) {
        if (result.responseCode == 1000) {
            return null;
        }else {
            switch (result.errorCode) {
                case 113:
                    return outer.context.getString(R.string.billing_failed_reject_restore_transaction);
                case 109:
                    return outer.context.getString(R.string.billing_not_add_purchase_history);
                case 107:
                    return outer.context.getString(R.string.billing_failed_restore_transaction);
                default:
                    return null;
            }
        }
    }
}
