package com.talbeza.android.sh_jumpstore.coin;

import android.view.View;

import com.talbeza.android.sh_jumpstore.common.CoinManager;

/**
 * Button handler that reports completion of reading one fixed test content identifier and shows
 * the outcome through the shared listener.
 */
public final class DebugCoinUtils$3 implements View.OnClickListener {
    public final CoinManager coinManager;
    public final CoinManager.NotificationForBonusCoinListener listener;

    public DebugCoinUtils$3(CoinManager coinManager, CoinManager.NotificationForBonusCoinListener listener) {
        this.coinManager = coinManager;
        this.listener = listener;
    }

    @Override // android.view.View$OnClickListener
    public void onClick(View view) {
        // The identifier is a fixed test value, so every tap reports the same content.
        coinManager.notifyReadingContentCompletion("TEST_XXXXXXXXX00000_51", listener);
    }
}
