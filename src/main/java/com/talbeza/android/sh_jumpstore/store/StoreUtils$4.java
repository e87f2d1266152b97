/*
 * Dialog listener with a cancel callback. A positive answer runs
 * StoreUtils.handlePurchaseAndDownload with the captured arguments and reports a started download
 * through StoreUtils.sendDownloadResult. A negative answer clears the item's download error and
 * sends code 2 to the optional result listener. All fields are fixed at construction and forwarded
 * unchanged. onCancel does nothing, so a cancelled dialog neither resets the error nor notifies
 * the listener.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;

import com.talbeza.android.sh_jumpstore.common.DownloadPlan;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;

/** 確認ダイアログの選択結果に応じて購入・ダウンロードを開始するか、中止を結果リスナーに伝える */
public final class StoreUtils$4 implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {
    public final Context context;
    public final MGOnlineContentsListItem contentsListItem;
    public final MGPurchaseContentsManager purchaseContentsManager;
    public final MGDatabaseManager databaseManager;
    public final SyncManager syncManager;
    public final MGTaskManager.ConnectionNotifyListener connectionNotifyListener;
    public final DownloadPlan downloadPlan;
    public final boolean silent;
    public final boolean forceDownload;
    public final MGFileManager fileManager;
    /**
     * May be null: the negative path checks it before calling, and it is also handed to
     * handlePurchaseAndDownload and sendDownloadResult.
     */
    public final StoreUtils.StartDownloadResultListener startDownloadResultListener;
    public final boolean fromBulkPurchase;
    public final boolean showProgress;
    public final MGPurchaseContentsManager.PurchaseProcess purchaseProcess;

    public StoreUtils$4(Context context, MGOnlineContentsListItem contentsListItem,
                 MGPurchaseContentsManager purchaseContentsManager, MGDatabaseManager databaseManager,
                 SyncManager syncManager, MGTaskManager.ConnectionNotifyListener connectionNotifyListener,
                 DownloadPlan downloadPlan, boolean silent, boolean forceDownload, MGFileManager fileManager,
                 StoreUtils.StartDownloadResultListener startDownloadResultListener, boolean fromBulkPurchase, boolean showProgress,
                 MGPurchaseContentsManager.PurchaseProcess purchaseProcess) {
        this.context = context;
        this.contentsListItem = contentsListItem;
        this.purchaseContentsManager = purchaseContentsManager;
        this.databaseManager = databaseManager;
        this.syncManager = syncManager;
        this.connectionNotifyListener = connectionNotifyListener;
        this.downloadPlan = downloadPlan;
        this.silent = silent;
        this.forceDownload = forceDownload;
        this.fileManager = fileManager;
        this.startDownloadResultListener = startDownloadResultListener;
        this.fromBulkPurchase = fromBulkPurchase;
        this.showProgress = showProgress;
        this.purchaseProcess = purchaseProcess;
    }

    @Override
    public void onResult(boolean isPositive) {
        if (isPositive) {
            // Argument order follows the StoreUtils$12 call: context, item, managers, listener,
            // plan, then flags and file manager; the argument just before purchaseProcess is
            // passed as null.
            boolean started = StoreUtils.handlePurchaseAndDownload(this.context, this.contentsListItem, this.purchaseContentsManager, this.databaseManager, this.syncManager, this.connectionNotifyListener, this.downloadPlan, this.silent, this.forceDownload, this.fileManager, this.startDownloadResultListener, this.fromBulkPurchase, this.showProgress, null, this.purchaseProcess);
            // Only a started download is reported. When handlePurchaseAndDownload returns false,
            // this method sends nothing to the listener.
            if (started) {
                StoreUtils.sendDownloadResult(this.startDownloadResultListener, this.contentsListItem, started);
                return;
            }
            return;
        }
        // On a negative answer the reset happens before the listener is told, so the listener gets
        // the item with its error already cleared.
        this.contentsListItem.resetDownloadError();
        if (this.startDownloadResultListener != null) {
            // Code 2 is sent only on this negative path, and only when a listener was supplied.
            this.startDownloadResultListener.onStartDownloadResult(2, this.contentsListItem);
        }
    }

    /**
     * Left empty, so cancelling sends no result code and keeps the download error as it is.
     */
    @Override
    public void onCancel() {
    }
}
