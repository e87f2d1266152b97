/*
 * Dialog listener that turns a positive answer into a purchase flow for the captured item and a
 * negative answer into a reset of that item's download error. Every startPurchaseFlow argument
 * except the sixth comes from a field set in the constructor. Because of this, one instance starts
 * the same flow each time it gets a positive answer.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;

import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;

/** ダイアログで肯定ボタンが選ばれるとチェックオーダーを開始し、否定ボタンではダウンロードエラーをリセットするリスナー
 */
public final class StoreUtils$15 implements MGDialogManager.TwinBtnAlertDlgListener {
    public final MGPurchaseContentsManager purchaseContentsManager;
    public final Context context;
    public final MGOnlineContentsListItem contentsListItem;
    public final MGTaskManager.ConnectionNotifyListener connectionNotifyListener;
    /**
     * firstOption and secondOption are passed unchanged as the fourth and fifth startPurchaseFlow
     * arguments.
     */
    public final boolean firstOption;
    public final boolean secondOption;
    /**
     * Handed to startPurchaseFlow as its notify listener, together with purchaseProcess.
     */
    public final MGPurchaseContentsManager.OnCheckOrderNotifyListener onCheckOrderNotifyListener;
    public final MGPurchaseContentsManager.PurchaseProcess purchaseProcess;

    public StoreUtils$15(MGPurchaseContentsManager purchaseContentsManager, Context context,
                  MGOnlineContentsListItem contentsListItem, MGTaskManager.ConnectionNotifyListener connectionNotifyListener,
                  boolean firstOption, boolean secondOption, MGPurchaseContentsManager.OnCheckOrderNotifyListener onCheckOrderNotifyListener,
                  MGPurchaseContentsManager.PurchaseProcess purchaseProcess) {
        this.purchaseContentsManager = purchaseContentsManager;
        this.context = context;
        this.contentsListItem = contentsListItem;
        this.connectionNotifyListener = connectionNotifyListener;
        this.firstOption = firstOption;
        this.secondOption = secondOption;
        this.onCheckOrderNotifyListener = onCheckOrderNotifyListener;
        this.purchaseProcess = purchaseProcess;
    }

    @Override
    public void onResult(boolean isPositive) {
        if (isPositive) {
            // The sixth argument is fixed to true here, whereas StoreUtils$3 passes false in that
            // position.
            this.purchaseContentsManager.startPurchaseFlow(this.context, this.contentsListItem, this.connectionNotifyListener, this.firstOption, this.secondOption, true, this.onCheckOrderNotifyListener, this.purchaseProcess);
        } else {
            // Only the negative answer resets the error; a positive answer leaves the item's error
            // state untouched in this method.
            this.contentsListItem.resetDownloadError();
        }
    }
}
