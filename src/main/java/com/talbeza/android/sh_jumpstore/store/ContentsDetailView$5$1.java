/*
 * Reloads the outer detail view's current contentId when the single-button alert is confirmed, so
 * the same content is requested again.
 */
package com.talbeza.android.sh_jumpstore.store;

import com.talbeza.android.sh_jumpstore.common.MGDialogManager;

// アラートを閉じた後の処理を指定します
public class ContentsDetailView$5$1 implements MGDialogManager.SingleBtnAlertDlgListener {
    public final ContentsDetailView$5 parent;

    public ContentsDetailView$5$1(ContentsDetailView$5 parent) {
        this.parent = parent;
    }

    @Override
    public void onConfirm() {
        parent.outer.loadContent(parent.outer.contentId);
    }
}
