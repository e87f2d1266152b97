/*
 * Last step of onPurchasesUpdated: it turns the Play response code stored in the parent into app
 * result codes once matchPurchases has built the request map. OK with a non-empty map queues a
 * receipt-verification job on the manager's handler and reports code 0 for each request. OK with a
 * null or empty map reports nothing. Cancel, unavailable and unknown codes are reported for every
 * request, or once with no data when the map is empty. ITEM_ALREADY_OWNED starts a restore instead
 * of reporting.
 */
package com.talbeza.android.sh_jumpstore.inapp_billing;

import android.os.Message;

import com.android.billingclient.api.BillingClient;

import java.util.Map;

public class BillingManager$8$1 implements BillingManager.BillingRequestIdMapListener {
    public final BillingManager$8 parent;

    public BillingManager$8$1(BillingManager$8 lParent) {
        parent = lParent;
    }

    @Override
    public void onRequestIdMapReady(Map<String, BillingRequestId> requestIdMap) {
        switch (parent.responseCode) {
            case BillingClient.BillingResponseCode.OK:
                if (requestIdMap != null && requestIdMap.size() != 0) {
                    // what=2 makes messageHandler call execute() on the job, so verification runs
                    // later from the handler's queue, not inside this callback.
                    Message message = BillingManager.getMessageHandler(parent.billingManager).obtainMessage(
                        2, // レシート検証ジョブ
                        parent.billingManager.new PurchaseStateChangedJob(requestIdMap)
                    );

                    BillingManager.getMessageHandler(parent.billingManager).sendMessage(message);
                    // Code 0 is sent before verification completes. The verified outcome reaches
                    // observers later as a separate notification from the job.
                    BillingManager.sendRequestResults(parent.billingManager, 0, requestIdMap);
                }

                break;
            // 処理中断・キャンセル
            case BillingClient.BillingResponseCode.USER_CANCELED:
                BillingManager.sendRequestResults(parent.billingManager, 5, requestIdMap);
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                BillingManager.sendRequestResults(parent.billingManager, 110, requestIdMap);
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                BillingManager.sendRequestResults(parent.billingManager, 106, requestIdMap);
                break;
            // 購入済みのアイテムの場合はリストアを行う
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                // Both flags are set before restorePurchases. With them set, matchPurchases skips
                // its subscription check, buildRequestIdMap keeps auto-renewing subscriptions, and
                // handleVerifiedPurchases reports restore codes.
                BillingManager.setRestoring(parent.billingManager, true);
                BillingManager.setAutoRestore(parent.billingManager, true);
                parent.billingManager.restorePurchases();
                break;
            default:
                // Any Play code not listed above, for example DEVELOPER_ERROR or
                // SERVICE_DISCONNECTED, is reported as 105.
                BillingManager.sendRequestResults(parent.billingManager, 105, requestIdMap);
        }
    }
}
