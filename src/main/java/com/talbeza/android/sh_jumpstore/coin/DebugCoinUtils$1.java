package com.talbeza.android.sh_jumpstore.coin;

import android.content.Context;
import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.common.CoinHistory;
import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.common.CoinManager;

import java.util.List;

/**
 * Bonus-coin listener that shows the described history as a short toast; the same instance is
 * shared by every trigger button in the debug dialog.
 */
public final class DebugCoinUtils$1 implements CoinManager.NotificationForBonusCoinListener {
    public final Context context;

    public DebugCoinUtils$1(Context context) {
        this.context = context;
    }

    @Override
    public void onBonusCoin(CoinManager.CoinManagerResponse response, CoinInfo coinInfo, List<CoinHistory> coinHistories) {
        // Never null: failure paths return the result name and code instead.
        String description = DebugCoinUtils.describeCoinHistory(response, coinInfo, coinHistories);
        Toast.makeText(context, description, Toast.LENGTH_SHORT).show();
    }
}
