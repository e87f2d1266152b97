/*
 * Reads account-manager result notifications and turns the result code into an Intent for either
 * the account authentication screen or a generic alert dialog, stored in dialogIntent. It then
 * tells the shared MainDialogManager what to do with the FORCE_SIGNIN slot. A forced sign-in is
 * queued and shown through a callback. No intent means the slot is skipped. Any other intent skips
 * the slot and starts its activity at once. For a queued sign-in, a broadcast receiver watches for
 * the auth screen finishing and then marks the slot as no longer requestable.
 */
package com.talbeza.android.sh_jumpstore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.main.MainDialogConfig;
import com.talbeza.android.sh_jumpstore.main.MainDialogManager;
import com.talbeza.android.sh_jumpstore.preference.AccountAuthActivity;

import java.util.Observable;
import java.util.Observer;

/** MGAccountManagerの結果通知の内容を解釈して表示すべきダイアログの決定を行い、MainDialogManagerにセットするクラス */
public class DialogDisplayInterpreter implements Observer {

    /**
     * Used to build intents, read string resources, register the finish receiver and start
     * activities.
     */
    public final Context context;

    /**
     * Holds the intent chosen for the latest notification. Null means nothing is to be shown, and
     * the slot is skipped.
     */
    public Intent dialogIntent = null;

    /**
     * Only the context is kept.
     */
    public DialogDisplayInterpreter(Context context, final MGDatabaseManager databaseManager) {
        this.context = context;
    }

    /**
     * Only alert type 0 carries a message id and an OK label. Other types carry just alert_type,
     * so the message id is ignored; for example, createDialogIntent(1, -1) yields an intent whose
     * only extra is alert_type 1.
     */
    public final Intent createDialogIntent(int alertType, int messegeId) {
        Intent intent = createActivityIntent(DialogActivity.class);
        intent.putExtra("alert_type", alertType);
        if (alertType == 0) {
            intent.putExtra("messageid", messegeId);
            intent.putExtra("btn_label_positive",
                    context.getResources().getString(R.string.MGV_DLG_LABEL_OK));
        }
        return intent;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void update(Observable observable, Object data) {
        // Payloads of any other type are ignored entirely, and no skip or show request is sent.
        if (data instanceof MGAccountManager.ResultNotify) {
            MGAccountManager.ResultNotify r = (MGAccountManager.ResultNotify) data;

            // The intent is reset on every notification, so a result code with no match, or a
            // declining onError, leaves it null and leads to a skip.
            dialogIntent = null;
            switch (r.code) {
            // Both codes lead to the same forced sign-in scene, the only scene that later goes
            // through requestShowDialog.
            case -119:
            case -106:
                // 強制ログイン
                dialogIntent = createActivityIntent(AccountAuthActivity.class);
                dialogIntent.putExtra("intentextra_start_scene",
                        "com-access-force_signin");
                break;
            case -108:
                // 強制ログアウト
                dialogIntent = createActivityIntent(AccountAuthActivity.class);
                dialogIntent.putExtra("intentextra_start_scene",
                        "com-access-force_signout");
                break;
            case -103:
                // パスワード不一致
                dialogIntent = createActivityIntent(AccountAuthActivity.class);
                dialogIntent.putExtra("intentextra_start_scene",
                        "com-access-password_mismatch");
                break;
            case -104:
                // アカウントロック
                if ((r.listener != null) && (r.listener.onError(r.code, r.message))) {
                    dialogIntent = createDialogIntent(
                            0,
                            R.string.network_error_account_lock);
                }
                break;
            case -17:
                if ((r.listener != null) && (r.listener.onError(r.code, r.message))) {
                    dialogIntent = createDialogIntent(
                            1,
                            -1);
                }
                break;
            case -24:
                if ((r.listener != null) && (r.listener.onError(r.code, r.message))) {
                    dialogIntent = createDialogIntent(
                            2,
                            -1);
                }
                break;
            case -101:
                //アカウントの完全登録を促すダイアログ表示
                if ((r.listener != null) && (r.listener.onError(r.code, r.message))) {
                    dialogIntent = createDialogIntent(
                            0,
                            R.string.accountauth_error_not_complete_registration);
                }
                break;
            default:
                break;
            }

            // 表示のリクエスト
            final MainDialogManager dialogManager = MainDialogManager.instance;
            // Also reached for any code not in the switch.
            if (dialogIntent == null) {
                // ダイアログ表示の必要なし
                dialogManager.requestSkipDialog(MainDialogConfig.MainDialogType.FORCE_SIGNIN);
            } else if (dialogIntent.getExtras() != null
                    && dialogIntent.getExtras().getString("intentextra_start_scene") != null
                    && dialogIntent.getExtras().getString("intentextra_start_scene").equals("com-access-force_signin")) {
                // ダイアログ表示リクエスト
                final Intent forceSigninIntent = dialogIntent;
                // The callback runs when the manager decides the FORCE_SIGNIN slot may be shown,
                // not during this update call.
                dialogManager.requestShowDialog(MainDialogConfig.MainDialogType.FORCE_SIGNIN, (new MainDialogManager.ShowDialogInterface(){
                    @Override
                    public void show() {
                        // アクティビティが終了したことを知らせるブロードキャスト受信の登録
                        IntentFilter filter = new IntentFilter("AccountAuthActivity.ACTION_ACTIVITY_FINISH");
                        // The receiver is registered before the activity starts, so its finish
                        // broadcast cannot arrive before anyone is listening.
                        context.registerReceiver(new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                // Ignores any broadcast whose action differs from the finish
                                // action.
                                if(!intent.getAction().equals("AccountAuthActivity.ACTION_ACTIVITY_FINISH")){
                                    return;
                                }
                                // Uses the outer context, the one the receiver was registered on,
                                // because the onReceive parameter shadows it.
                                DialogDisplayInterpreter.this.context.unregisterReceiver(this);
                                // Once the auth screen has finished, the slot is marked as not
                                // requestable.
                                dialogManager.setDialogRequestable(MainDialogConfig.MainDialogType.FORCE_SIGNIN, false);
                            }
                        }, filter);
                        context.startActivity(forceSigninIntent);
                    }
                }));
            } else {
                // These intents bypass the manager's queue: the slot is marked skipped and the
                // activity starts immediately.
                dialogManager.requestSkipDialog(MainDialogConfig.MainDialogType.FORCE_SIGNIN);
                this.context.startActivity(dialogIntent);
            }

        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when the context is not an Activity.
     * SINGLE_TOP reuses an instance already at the top of the stack instead of stacking a
     * duplicate.
     */
    public final Intent createActivityIntent(Class<?> clazz) {
        Intent intent = new Intent();
        intent.setClass(context, clazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

}
