/*
 * Confirmation listener for the finish warning. When the user confirms, it passes the outer
 * listener's link to the activity's link handler; declining does nothing.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import com.talbeza.android.sh_jumpstore.common.MGDialogManager;

public class ReaderActivity$41$1 implements MGDialogManager.TwinBtnAlertDlgListener {
    public final ReaderActivity$41 parent;

    public ReaderActivity$41$1(ReaderActivity$41 parent) {
        this.parent = parent;
    }

    @Override
    public void onResult(boolean confirmed) {
        if (confirmed) {
            ReaderActivity.accessHandleLink(this.parent.activity, this.parent.link);
        }
    }
}
