/*
 * Handles the sign-in bonus result for its dialog step. Unless the activity is finishing, it gives
 * the dialog manager the offline-failure flag as the requestable state of the sequence sign-in
 * type, then refreshes the coin balance.
 */
package com.talbeza.android.sh_jumpstore.main;

import com.talbeza.android.sh_jumpstore.common.CoinHistory;
import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.common.CoinManager;

import java.util.List;

public class MainActivity$31$1 implements CoinManager.NotificationForBonusCoinListener {
    public final MainActivity$31 bonusDialog;

    public MainActivity$31$1(MainActivity$31 bonusDialog) {
       this.bonusDialog = bonusDialog;
    }

    @Override
    public void onBonusCoin(CoinManager.CoinManagerResponse coinInfoResponse, CoinInfo coinInfo, List<CoinHistory> histories) {
        if (bonusDialog.mainActivity.isFinishing()) {
            return;
        }

        boolean isUpdateFailed = coinInfoResponse.getResult() == CoinManager.CoinManagerResult.RESULT_FAILED_OFFLINE;
        bonusDialog.dialogManager.setDialogRequestable(MainDialogConfig.MainDialogType.COIN_FOR_SEQUENCE_SIGNIN, isUpdateFailed);

        MainActivity.triggerUpdateCoinBalance(bonusDialog.mainActivity, false);
        
        // Unlike the install bonus listener, nothing follows on success; only an offline failure
        // triggers the sequence sign-in dialog.
        if (isUpdateFailed) {
            MainActivity.triggerSequenceSigninDialog(bonusDialog.mainActivity, bonusDialog.eventTools);
        }
    }
}
