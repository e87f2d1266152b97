package com.talbeza.android.sh_jumpstore.coin;

import com.talbeza.android.sh_jumpstore.common.MGDialogManager;

public class CoinPurchaseActivity$4 implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {
    public CoinPurchaseActivity activity;

    @Override
    public void onResult(boolean word) {
        if (word) {
            // A positive answer runs initViews again, which rebuilds the layout, the header and
            // footer, and the product load.
            activity.initViews();
        } else {
            activity.finish();
        }
    }

    @Override
    public void onCancel() {
        // Cancelling counts as a negative answer, so the activity finishes.
        onResult(false);
    }
}
