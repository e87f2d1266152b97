/*
 * Handles the login-bonus response: it schedules the next check, closes the shared progress
 * overlay, then shows a result or error dialog and forwards the response to the wrapped listener
 * when that dialog is closed. The public fields must be set before the callback arrives; tools and
 * activity are used without null checks.
 */
package com.talbeza.android.sh_jumpstore.coin;

import android.app.Activity;
import android.app.Dialog;

import com.talbeza.android.sh_jumpstore.common.CoinHistory;
import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;

import java.util.List;

/**
 * ログインボーナスイベントの結果通知を受け取る
 */
public class LoginBonusEventListener implements CoinManager.NotificationForBonusCoinListener {
    public MGDatabaseManager manager;
    public long loginTime;
    public CoinManager.NotificationForBonusCoinListener listener;
    public Activity activity;
    public CoinBonusEventTools tools;

    @Override
    public void onBonusCoin(final CoinManager.CoinManagerResponse response, final CoinInfo coinInfo, final List<CoinHistory> coinGetHistoryList) {
        // 次回通信日時を求める
        if (manager != null) {
            // Runs first, so the next check time is updated whatever happens to the UI.
            tools.scheduleNextCheck(manager, response, loginTime);
        }

        Dialog progressDialog = tools.progressDialog;
        if (progressDialog != null) {
            progressDialog.dismiss();
            tools.progressDialog = null;
        }

        final Runnable onDismiss = new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onBonusCoin(response, coinInfo, coinGetHistoryList);
                }
            }
        };

        switch (response.getResult()) {
        case RESULT_OK:
            tools.buildAndShowLoginEventGetBonusDialog(activity, response, coinInfo, coinGetHistoryList, onDismiss);
            break;
        case RESULT_FAILED_OFFLINE:
            tools.showNetworkErrorDialog(activity, null, onDismiss, response);
            break;
        default:
            // An already-received response skips any dialog and forwards the response at once.
            if (response.getCode() == -29) {
                onDismiss.run(); // 取得済みの場合はダイアログを出さない
                return;
            }
            // A null event id means install-only handling never applies here.
            tools.showHttpErrorDialog(activity, manager, null, onDismiss, response);
            break;
        }
    }
}
