/*
 * Continues a purchase from the dialog: onConfirm calls proceedPurchase with the enclosing
 * runnable's request code, item and listener, and null as the fourth argument.
 */
package com.talbeza.android.sh_jumpstore.common;

public class MGPurchaseContentsManager$16$1 implements MGDialogManager.SingleBtnAlertDlgListenerWithCancel {
    public final MGPurchaseContentsManager$16 this$1;

    public MGPurchaseContentsManager$16$1(MGPurchaseContentsManager$16 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public void onConfirm() {
        MGPurchaseContentsManager.proceedPurchase(this$1.this$0, this$1.val$requestCode, this$1.val$item, null, this$1.val$l);
    }

    @Override
    public void onCancel() {
        // Dismissing the dialog proceeds exactly as pressing OK does.
        onConfirm();
    }
}
