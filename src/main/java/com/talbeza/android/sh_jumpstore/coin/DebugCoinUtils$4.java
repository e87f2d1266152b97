package com.talbeza.android.sh_jumpstore.coin;

import android.view.View;

import com.talbeza.android.sh_jumpstore.common.CoinManager;

/**
 * Button handler that reports the first fixed custom event to the coin manager, with the result
 * shown by the shared listener.
 */
public final class DebugCoinUtils$4 implements View.OnClickListener {
    public final CoinManager coinManager;
    public final CoinManager.NotificationForBonusCoinListener listener;

    public DebugCoinUtils$4(CoinManager coinManager, CoinManager.NotificationForBonusCoinListener listener) {
        this.coinManager = coinManager;
        this.listener = listener;
    }

    @Override // android.view.View$OnClickListener
    public void onClick(View view) {
        // Both arguments are fixed; the second is the event name shown as the label text.
        coinManager.notifyCustomEventCompletion("DMfI4ztJUGw66Kdj0hF", "initial_install", listener);
    }
}
