/*
 * Check-order listener that starts the download of the captured item when a publish check or a
 * billing check reports result 0. A publish check with result 6 instead goes to
 * StoreUtils.handleSubContents with the returned sub-content list. It passes this listener again,
 * so later notifications come back through the same dispatch. Every other combination returns
 * false and starts nothing.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;

import com.talbeza.android.sh_jumpstore.common.DownloadPlan;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;

import java.util.List;

/** 配信確認・課金の結果に応じてダウンロードを開始するリスナー */
public final class StoreUtils$7 implements MGPurchaseContentsManager.OnCheckOrderNotifyListener {
    public final Context context;
    public final MGOnlineContentsListItem contentsListItem;
    public final MGPurchaseContentsManager purchaseContentsManager;
    public final MGDatabaseManager databaseManager;
    public final MGFileManager fileManager;
    public final SyncManager syncManager;
    public final MGTaskManager.ConnectionNotifyListener connectionNotifyListener;
    /**
     * Only its isProgressive and autoOpen flags are read; both are forwarded to startDownload and
     * to handleSubContents.
     */
    public final DownloadPlan downloadPlan;
    public final MGPurchaseContentsManager.PurchaseProcess purchaseProcess;

    public StoreUtils$7(Context context, MGOnlineContentsListItem contentsListItem,
                 MGPurchaseContentsManager purchaseContentsManager, MGDatabaseManager databaseManager,
                 MGFileManager fileManager, SyncManager syncManager, MGTaskManager.ConnectionNotifyListener connectionNotifyListener,
                 DownloadPlan downloadPlan, MGPurchaseContentsManager.PurchaseProcess purchaseProcess) {
        this.context = context;
        this.contentsListItem = contentsListItem;
        this.purchaseContentsManager = purchaseContentsManager;
        this.databaseManager = databaseManager;
        this.fileManager = fileManager;
        this.syncManager = syncManager;
        this.connectionNotifyListener = connectionNotifyListener;
        this.downloadPlan = downloadPlan;
        this.purchaseProcess = purchaseProcess;
    }

    @Override
    public boolean onCheckOrderNotify(int result, MGPurchaseContentsManager.OnCheckOrderNotifyListener.CheckOrderType checkOrderType, List<MGTaskManager.ConnectionNotifyListener.SubContent> list) {
        // The order type is checked first, then the result. For example, PUBLIS_CHECK_ORDER with 6
        // goes to handleSubContents, while BILLING with 6 returns false.
        if (checkOrderType == MGPurchaseContentsManager.OnCheckOrderNotifyListener.CheckOrderType.PUBLIS_CHECK_ORDER) {
            if (result == 0) {
                // Same call as the BILLING branch below, with null as the last argument.
                StoreUtils.startDownload(this.context, this.contentsListItem, this.purchaseContentsManager, this.databaseManager, this.fileManager, this.syncManager, this.connectionNotifyListener, this.downloadPlan.isProgressive, this.downloadPlan.autoOpen, this.purchaseProcess, null);
            } else if (result != 6) {
                return false;
            } else {
                // Passing this as the listener lets handleSubContents report back into this
                // method; list is the notification's sub-content list.
                StoreUtils.handleSubContents(this.context, this.contentsListItem, this.purchaseContentsManager, this.connectionNotifyListener, this.downloadPlan.isProgressive, this.downloadPlan.autoOpen, this, list, this.purchaseProcess);
            }
        } else if (checkOrderType != MGPurchaseContentsManager.OnCheckOrderNotifyListener.CheckOrderType.BILLING || result != 0) {
            return false;
        } else {
            StoreUtils.startDownload(this.context, this.contentsListItem, this.purchaseContentsManager, this.databaseManager, this.fileManager, this.syncManager, this.connectionNotifyListener, this.downloadPlan.isProgressive, this.downloadPlan.autoOpen, this.purchaseProcess, null);
        }
        // true is returned for each handled case, either a started download or a sub-content
        // hand-off.
        return true;
    }
}
