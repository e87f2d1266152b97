/*
 * One-shot observer: on its first update it unregisters itself and hands the current StoreUtils
 * subscription content map to the listener.
 */
package com.talbeza.android.sh_jumpstore.store;

import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;

import java.util.Observable;
import java.util.Observer;

/** 購読リストの更新通知を一度だけ受け取り、更新後の購読リストをリスナーに伝える。
 */
public final class StoreUtils$21 implements Observer {
    public final MGPurchaseContentsManager purchaseContentsManager;
    public final StoreUtils.GetSubscriptionContentMapListener listener;

    public StoreUtils$21(MGPurchaseContentsManager purchaseContentsManager, StoreUtils.GetSubscriptionContentMapListener listener) {
        this.purchaseContentsManager = purchaseContentsManager;
        this.listener = listener;
    }

    @Override
    public void update(Observable observable, Object obj) {
        // Removing itself before calling the listener means later updates no longer reach this
        // instance, so the listener is called at most once per instance.
        this.purchaseContentsManager.deleteObserver(this);
        // The map is read from StoreUtils; the observable and update argument are not used.
        this.listener.onSubscriptionContentMap(StoreUtils.getSubscriptionContentMap());
    }
}
