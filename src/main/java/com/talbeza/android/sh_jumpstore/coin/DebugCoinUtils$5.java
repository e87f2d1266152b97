package com.talbeza.android.sh_jumpstore.coin;

import android.view.View;

import com.talbeza.android.sh_jumpstore.common.CoinManager;

/**
 * Button handler that reports the second fixed custom event, differing from the previous handler
 * only in its identifier and name.
 */
public final class DebugCoinUtils$5 implements View.OnClickListener {
    public final CoinManager coinManager;
    public final CoinManager.NotificationForBonusCoinListener listener;

    public DebugCoinUtils$5(CoinManager coinManager, CoinManager.NotificationForBonusCoinListener listener) {
        this.coinManager = coinManager;
        this.listener = listener;
    }

    @Override // android.view.View$OnClickListener
    public void onClick(View view) {
        // Both arguments are fixed, so every tap reports the same event.
        coinManager.notifyCustomEventCompletion("aRaYIRsy7aUISa2DBrSE", "daikichi", listener);
    }
}
