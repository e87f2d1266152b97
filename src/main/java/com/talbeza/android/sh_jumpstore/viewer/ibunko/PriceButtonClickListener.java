/*
 * Opens the buy dialog for the reader's current content when the price button is clicked.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import android.view.View;

import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;

/** The price button opens the buy dialog of the open content. */
public class PriceButtonClickListener implements View.OnClickListener {
    public final ReaderActivity activity;

    public PriceButtonClickListener(ReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // A free preview (isLookInside) starts the purchase as coming from the look-inside viewer.
        // Any other reader starts a normal purchase.
        MGPurchaseContentsManager.PurchaseProcess process = activity.isLookInside
                ? MGPurchaseContentsManager.PurchaseProcess.FROM_LOOKINSIDE_VIEWER
                : MGPurchaseContentsManager.PurchaseProcess.NORMAL;
        ReaderActivity.showContentBuyDialog(activity, activity.getContentId(), false, true, process, false);
    }
}
