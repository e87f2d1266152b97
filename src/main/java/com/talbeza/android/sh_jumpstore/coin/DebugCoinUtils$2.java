package com.talbeza.android.sh_jumpstore.coin;

import android.view.View;

import com.talbeza.android.sh_jumpstore.common.CoinManager;

/**
 * Button handler that asks the coin manager to grant the continuous-login bonus and report through
 * the shared toast listener.
 */
public final class DebugCoinUtils$2 implements View.OnClickListener {
    public final CoinManager coinManager;
    public final CoinManager.NotificationForBonusCoinListener listener;

    public DebugCoinUtils$2(CoinManager coinManager, CoinManager.NotificationForBonusCoinListener listener) {
        this.coinManager = coinManager;
        this.listener = listener;
    }

    @Override // android.view.View$OnClickListener
    public void onClick(View view) {
        // Each click sends a new request; repeated taps are not suppressed here.
        coinManager.notifyBonusCoinByContinuousLogin(listener);
    }
}
