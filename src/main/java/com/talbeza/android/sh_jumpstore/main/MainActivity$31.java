/*
 * Dialog step for the sequence sign-in coin bonus. show requests the login bonus event with the
 * activity's coin and database managers, and hands the outcome to the nested listener, which reads
 * the activity, event tools and dialog manager kept here.
 */
package com.talbeza.android.sh_jumpstore.main;

import com.talbeza.android.sh_jumpstore.coin.CoinBonusEventTools;

public class MainActivity$31 implements MainDialogManager.ShowDialogInterface {
    public final MainActivity mainActivity;
    public final CoinBonusEventTools eventTools;
    public final MainDialogManager dialogManager;

    public MainActivity$31(MainActivity activity, CoinBonusEventTools eventTools, MainDialogManager dialogManager) {
        this.mainActivity = activity;
        this.eventTools = eventTools;
        this.dialogManager = dialogManager;
    }

    @Override
    public void show() {
        eventTools.requestLoginBonusEvent(mainActivity, MainActivity.getCoinManager(mainActivity), MainActivity.getDatabaseManager(mainActivity), new MainActivity$31$1(this));
    }
}
