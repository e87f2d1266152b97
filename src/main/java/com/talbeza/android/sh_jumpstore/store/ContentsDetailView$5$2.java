/*
 * Reloads the outer view's current contentId after the alert closes; onCancel calls onConfirm, so
 * confirming and cancelling both lead to the same reload.
 */
package com.talbeza.android.sh_jumpstore.store;

import com.talbeza.android.sh_jumpstore.common.MGDialogManager;

public class ContentsDetailView$5$2 implements MGDialogManager.SingleBtnAlertDlgListenerWithCancel {
    public final ContentsDetailView$5 parent;

    public ContentsDetailView$5$2(ContentsDetailView$5 parent) {
        this.parent = parent;
    }

    @Override
    public void onConfirm() {
        parent.outer.loadContent(parent.outer.contentId);
    }

    @Override
    public void onCancel() {
        onConfirm();
    }
}
