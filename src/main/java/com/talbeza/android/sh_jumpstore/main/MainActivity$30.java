/*
 * Dialog step for the first-install coin bonus. show requests the install bonus event with the
 * activity's coin and database managers, and the nested listener reads the three fields kept here
 * when the result arrives.
 */
package com.talbeza.android.sh_jumpstore.main;

import com.talbeza.android.sh_jumpstore.coin.CoinBonusEventTools;

public class MainActivity$30 implements MainDialogManager.ShowDialogInterface {
    public final MainActivity mainActivity;
    public final CoinBonusEventTools eventTools;
    public final MainDialogManager dialogManager;

    public MainActivity$30(MainActivity activity, CoinBonusEventTools eventTools, MainDialogManager dialogManager) {
        this.mainActivity = activity;
        this.eventTools = eventTools;
        this.dialogManager = dialogManager;
    }

    @Override
    public void show() {
        eventTools.requestInstallBonusEvent(mainActivity, MainActivity.getCoinManager(mainActivity), MainActivity.getDatabaseManager(mainActivity), new MainActivity$30$1(this));
    }
}
