package com.talbeza.android.sh_jumpstore.coin;

import android.view.View;

import com.talbeza.android.sh_jumpstore.R;

/**
 * Opens the about-coin page on the given activity. The activity field must be set before a click,
 * or onClick throws NullPointerException.
 */
public class CoinPurchaseActivity$3 implements View.OnClickListener {
    public CoinPurchaseActivity activity;

    @Override
    public void onClick(View v) {
        CoinPurchaseActivity activity = this.activity;
        activity.openWebPage(activity.getString(R.string.coin_purchase_url_about_coin));
    }
}
