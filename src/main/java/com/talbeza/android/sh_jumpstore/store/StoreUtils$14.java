/*
 * Check-order listener that, on any notification, posts a user-dependent content list sync to
 * StoreUtils.mainHandler.
 */
package com.talbeza.android.sh_jumpstore.store;

import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.sync.SyncConfig;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;

import java.util.List;

/**
 * チェックオーダーリスナー
 */
public final class StoreUtils$14 implements MGPurchaseContentsManager.OnCheckOrderNotifyListener {
    public final SyncManager syncManager;

    public StoreUtils$14(SyncManager syncManager) {
        this.syncManager = syncManager;
    }

    @Override
    public boolean onCheckOrderNotify(int result, MGPurchaseContentsManager.OnCheckOrderNotifyListener.CheckOrderType checkOrderType, List<MGTaskManager.ConnectionNotifyListener.SubContent> list) {
        // The result code, order type and sub-content list are all ignored; the sync is posted
        // through StoreUtils.mainHandler instead of being started inside the notifying call.
        StoreUtils.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                StoreUtils$14.this.syncManager.startSync(SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND, true);
            }
        });
        // Always reports the notification as handled, whatever the result.
        return true;
    }
}
