/*
 * Handles the install bonus result for the dialog step that requested it. Unless the activity is
 * finishing, it gives the dialog manager the offline-failure flag as the requestable state of the
 * first-install type, refreshes the coin balance, then branches on the result.
 */
package com.talbeza.android.sh_jumpstore.main;

import com.talbeza.android.sh_jumpstore.common.CoinHistory;
import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.common.CoinManager;

import java.util.List;

public class MainActivity$30$1 implements CoinManager.NotificationForBonusCoinListener {
    public final MainActivity$30 bonusDialog;

    public MainActivity$30$1(MainActivity$30 bonusDialog) {
       this.bonusDialog = bonusDialog;
    }

    @Override
    public void onBonusCoin(CoinManager.CoinManagerResponse coinInfoResponse, CoinInfo coinInfo, List<CoinHistory> histories) {
        if (bonusDialog.mainActivity.isFinishing()) {
            return;
        }
        // Only RESULT_FAILED_OFFLINE counts as failed: it re-triggers the first-install dialog.
        // Any other result, including other failures, takes the sign-in bonus branch.
        boolean isUpdateFailed = coinInfoResponse.getResult() == CoinManager.CoinManagerResult.RESULT_FAILED_OFFLINE;
        bonusDialog.dialogManager.setDialogRequestable(MainDialogConfig.MainDialogType.COIN_FOR_FIRST_INSTALL, isUpdateFailed);

        MainActivity.triggerUpdateCoinBalance(bonusDialog.mainActivity, false);

        if (isUpdateFailed) {
            MainActivity.triggerFirstInstallDialog(bonusDialog.mainActivity, bonusDialog.eventTools);
        } else {
            MainActivity.triggerCoinSignInBonus(bonusDialog.mainActivity);
        }
    }
}
