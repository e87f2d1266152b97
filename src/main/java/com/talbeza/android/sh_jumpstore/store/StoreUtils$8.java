/*
 * Reacts to the finished contents-list request for one store item, using the listener, item,
 * context, managers and download plan captured at construction. A non-zero code is handled as an
 * error, marking the item and showing an error dialog. A zero code hands every captured value to
 * the purchase manager to start buying the item.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;

import com.talbeza.android.sh_jumpstore.common.ContentsListStatus;
import com.talbeza.android.sh_jumpstore.common.DownloadPlan;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;

public final class StoreUtils$8 implements MGTaskManager.GetContentsListConnectionListener {
    public final StoreUtils.SelectContentsListener selectListener;
    public final MGOnlineContentsListItem contentsItem;
    public final MGTaskManager.ConnectionNotifyListener connectionListener;
    public final Context context;
    public final MGPurchaseContentsManager purchaseManager;
    public final DownloadPlan downloadPlan;
    public final MGPurchaseContentsManager.OnCheckOrderNotifyListener orderNotifyListener;
    public final MGPurchaseContentsManager.PurchaseProcess purchaseProcess;

    public StoreUtils$8(StoreUtils.SelectContentsListener selectContentsListener, MGOnlineContentsListItem mGOnlineContentsListItem, MGTaskManager.ConnectionNotifyListener connectionNotifyListener, Context context, MGPurchaseContentsManager mGPurchaseContentsManager, DownloadPlan downloadPlan, MGPurchaseContentsManager.OnCheckOrderNotifyListener onCheckOrderNotifyListener, MGPurchaseContentsManager.PurchaseProcess purchaseProcess) {
        this.selectListener = selectContentsListener;
        this.contentsItem = mGOnlineContentsListItem;
        this.connectionListener = connectionNotifyListener;
        this.context = context;
        this.purchaseManager = mGPurchaseContentsManager;
        this.downloadPlan = downloadPlan;
        this.orderNotifyListener = onCheckOrderNotifyListener;
        this.purchaseProcess = purchaseProcess;
    }

    @Override
    public void onContentsList(int i, String str) {
        // The select listener gets the result code on every call, success (0) included, and it
        // gets it before the code is checked.
        if (this.selectListener != null) {
            this.selectListener.onSelectError(i);
        }
        // A non-zero code marks the item with RECEIVE_DOWNLOAD_ERROR and notifies the connection
        // listener with the code and the item's id. It then shows the error dialog for that code
        // and returns, so no purchase flow starts.
        if (i != 0) {
            this.contentsItem.handleActionEvent(ContentsListStatus.ActionEventType.RECEIVE_DOWNLOAD_ERROR);
            if (this.connectionListener != null) {
                this.connectionListener.onNotify(0, i, this.contentsItem.contentsId, null, null);
            }
            MGDialogManager.showErrorDialog(this.context, i, (MGDialogManager.SingleBtnAlertDlgListener) null);
            return;
        }
        // Code 0 only. The download plan supplies the progressive and wait-for-network flags, and
        // the third boolean is always false from this path.
        this.purchaseManager.startPurchaseFlow(this.context, this.contentsItem, this.connectionListener, this.downloadPlan.isProgressive, this.downloadPlan.waitForNetwork, false, this.orderNotifyListener, this.purchaseProcess);
    }
}
