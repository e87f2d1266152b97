package com.talbeza.android.sh_jumpstore.coin;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.CoinManager;

/**
 * Opens the full-screen coin test dialog and wires each button to one bonus-coin trigger.
 */
public final class DebugCoinUtils$7 implements View.OnClickListener {
    public final Activity activity;
    public final CoinManager coinManager;

    public DebugCoinUtils$7(Activity activity, CoinManager coinManager) {
        this.activity = activity;
        this.coinManager = coinManager;
    }

    @Override // android.view.View$OnClickListener
    public void onClick(View view) {
        Dialog dialog = new DebugCoinUtils.DebugBonusCoinDialog(activity);
        // -1 is MATCH_PARENT in both directions, making the dialog fill the window.
        dialog.getWindow().setLayout(-1, -1);
        // Outside taps do nothing, but the back key still closes the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.debug_coin_bonus_view);
        // Views are looked up only after show so the content view is in place; a missing id in the
        // layout would throw here.
        dialog.show();
        // One listener, bound to the activity, serves the first four buttons.
        CoinManager.NotificationForBonusCoinListener bonusCoinListener = new DebugCoinUtils$1(this.activity);
        dialog.findViewById(R.id.notification_for_bonus_coin_by_continuous_login_btn).setOnClickListener(new DebugCoinUtils$2(this.coinManager, bonusCoinListener));
        dialog.findViewById(R.id.notification_for_bonus_coin_by_the_completion_of_reading_content_btn).setOnClickListener(new DebugCoinUtils$3(this.coinManager, bonusCoinListener));
        dialog.findViewById(R.id.notification_for_bonus_coin_by_the_completion_of_custom_event_btn1).setOnClickListener(new DebugCoinUtils$4(this.coinManager, bonusCoinListener));
        dialog.findViewById(R.id.notification_for_bonus_coin_by_the_completion_of_custom_event_btn2).setOnClickListener(new DebugCoinUtils$5(this.coinManager, bonusCoinListener));
        // The reward button takes the activity directly because it shows its own toasts.
        dialog.findViewById(R.id.notification_for_bonus_coin_by_reward_advertising_btn).setOnClickListener(new DebugCoinUtils$6(this.coinManager, this.activity));
    }
}
