/*
 * Shows a cancelable one-button message on the current activity before a purchase continues. The
 * purchase then goes on through proceedPurchase whichever way the dialog closes.
 */
package com.talbeza.android.sh_jumpstore.common;

import com.talbeza.android.sh_jumpstore.R;

public class MGPurchaseContentsManager$16 implements Runnable {
    public final MGPurchaseContentsManager this$0;
    public final int val$requestCode;
    public final MGOnlineContentsListItem val$item;
    public final MGTaskManager.ConnectionNotifyListener val$l;
    public final String val$msg;

    public MGPurchaseContentsManager$16(MGPurchaseContentsManager this$0, int requestCode, MGOnlineContentsListItem item, MGTaskManager.ConnectionNotifyListener l, String msg) {
        this.this$0 = this$0;
        this.val$requestCode = requestCode;
        this.val$item = item;
        this.val$l = l;
        this.val$msg = msg;
    }

    @Override
    public void run() {
        // The listener is built first so that the same instance can be called directly when the
        // dialog cannot be shown.
        MGDialogManager.SingleBtnAlertDlgListenerWithCancel dialogListener = new MGPurchaseContentsManager$16$1(this);
        if (MGDialogManager.showCancelableMessageDialog(MGPurchaseContentsManager.getCurrentActivity(this$0), val$msg,
                this$0.context.getString(R.string.dialog_ok), true, dialogListener) == null) { // 表示に失敗した場合処理を継続する
            // onCancel delegates to onConfirm, so the purchase proceeds even without a visible
            // dialog.
            dialogListener.onCancel();
        }
    }
}
