/*
 * Receives the result of the BillingClient.startConnection call made in ensureConnected. When
 * setup finishes, both branches call the waiting StartConnectionListener. On failure the client is
 * ended and dropped first, so the waiter reads null. On success the restoring flag is copied from
 * the purchase contents manager's pending-restore state, and a pending restore also turns
 * autoRestore on.
 */
package com.talbeza.android.sh_jumpstore.inapp_billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

/** Google Playとの接続状態を受け取るリスナー。失敗・切断時はBillingClientを破棄する。 */
public class BillingManager$1 implements BillingClientStateListener {
    public final BillingManager.StartConnectionListener listener;
    public final BillingManager manager;

    public BillingManager$1(BillingManager billingManager, BillingManager.StartConnectionListener connectionListener) {
        manager = billingManager;
        listener = connectionListener;
    }

    @Override
    public void onBillingServiceDisconnected() {
        // A disconnect ends and clears the client but does not notify the listener. The next
        // ensureConnected call sees a null billingClient and builds a new one.
        BillingManager.getBillingClient(manager).endConnection();
        BillingManager.setBillingClient(manager, null);
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        // 接続に失敗したら破棄する。
        // The waiting caller then gets the dropped (null) client, which it takes as a failure.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            BillingManager.getBillingClient(manager).endConnection();
            BillingManager.setBillingClient(manager, null);
            listener.onConnected();
            return;
        }

        // This is an assignment, so any earlier value of restoring is replaced by whatever the
        // contents manager reports.
        BillingManager.setRestoring(manager, BillingManager.getPurchaseContentsManager(manager).isRestoreTransactionsPending());

        if (BillingManager.isRestoring(this.manager)) {
            BillingManager.setAutoRestore(this.manager, true);
        }

        listener.onConnected();
    }
}
