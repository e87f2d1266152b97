/*
 * Check-order listener that acts only when a BILLING check reports result 0. In that case it
 * starts the purchase flow for the captured item and reserves a user-dependent content list sync.
 * The purchase flow gets its own inner listener, which only clears the item's download error. Any
 * other notification is refused by returning false, and nothing is started.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;

import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.sync.SyncConfig;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;

import java.util.List;

/**
 * Holds everything startPurchaseFlow needs, plus the SyncManager used for the reserved sync.
 */
public final class StoreUtils$3 implements MGPurchaseContentsManager.OnCheckOrderNotifyListener {
    public final MGPurchaseContentsManager purchaseContentsManager;
    public final Context context;
    public final MGOnlineContentsListItem contentsListItem;
    public final MGTaskManager.ConnectionNotifyListener connectionNotifyListener;
    public final MGPurchaseContentsManager.PurchaseProcess purchaseProcess;
    public final SyncManager syncManager;

    public StoreUtils$3(MGPurchaseContentsManager purchaseContentsManager, Context context, MGOnlineContentsListItem contentsListItem, MGTaskManager.ConnectionNotifyListener connectionNotifyListener, MGPurchaseContentsManager.PurchaseProcess purchaseProcess, SyncManager syncManager) {
        this.purchaseContentsManager = purchaseContentsManager;
        this.context = context;
        this.contentsListItem = contentsListItem;
        this.connectionNotifyListener = connectionNotifyListener;
        this.purchaseProcess = purchaseProcess;
        this.syncManager = syncManager;
    }

    @Override
    public boolean onCheckOrderNotify(int result, MGPurchaseContentsManager.OnCheckOrderNotifyListener.CheckOrderType checkOrderType, List<MGTaskManager.ConnectionNotifyListener.SubContent> list) {
        // Any type other than BILLING, or any nonzero result, returns false and changes nothing;
        // for example, BILLING with result 3 returns false.
        if (checkOrderType != MGPurchaseContentsManager.OnCheckOrderNotifyListener.CheckOrderType.BILLING || result != 0) {
            return false;
        }
        // The three booleans are all false here, and this listener is not passed on, so
        // notifications from the new flow reach only the inner listener.
        this.purchaseContentsManager.startPurchaseFlow(this.context, this.contentsListItem, this.connectionNotifyListener, false, false, false, new MGPurchaseContentsManager.OnCheckOrderNotifyListener() {
            @Override
            public boolean onCheckOrderNotify(int result, MGPurchaseContentsManager.OnCheckOrderNotifyListener.CheckOrderType checkOrderType, List<MGTaskManager.ConnectionNotifyListener.SubContent> list) {
                // Clears the download error on every notification, whatever the result or type,
                // and always returns true.
                StoreUtils$3.this.contentsListItem.resetDownloadError();
                return true;
            }
        }, this.purchaseProcess);
        // The sync is only reserved, not started. It is reserved right after startPurchaseFlow
        // returns, without waiting for the flow's outcome.
        this.syncManager.reserveSync(SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND);
        return true;
    }
}
