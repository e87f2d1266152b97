/*
 * Shows the progress overlay, result dialogs and toasts for coin bonus events, and routes each
 * CoinManager response to the matching dialog. The request methods call CoinManager and, in the
 * callback, choose a success dialog, a network-error dialog or an HTTP-error dialog from the
 * response's result and code. The singleton holds the shared UI state: the progress dialog, the
 * one recorded result dialog and the last toast. Each builder skips creating a result dialog while
 * one is recorded, and releaseStaleDialog drops a record whose owner Activity is destroyed.
 * Observers are notified when a result dialog is confirmed for a success or a -29 response, or
 * when it is cancelled; scheduleNextCheck separately works out the next login-bonus check time.
 */
package com.talbeza.android.sh_jumpstore.coin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.CoinHistory;
import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;

/**
 * コインボーナスイベント関連のUIをまとめた共通処理クラス
 * Singleton
 */
public class CoinBonusEventTools  extends Observable {
    /**
     * Created eagerly and shared by every caller, so the dialog, toast and nextCheckTime fields
     * below act as global UI state, and observers registered here see every notification.
     */
    public static final CoinBonusEventTools INSTANCE = new CoinBonusEventTools();
    // ログインボーナスイベントの次に通信する日付
    public volatile long nextCheckTime = -1;

    public static CoinBonusEventTools getInstance() {
        return INSTANCE;
    }

    // 破棄済みActivityに属する結果ダイアログの記録を破棄する
    private void releaseStaleDialog() {
        // Only the owner Activity is checked, and every dialog built here sets one. Clearing the
        // record, without dismissing, lets the next builder create a dialog instead of being
        // blocked by one whose Activity is gone.
        Activity owner = dialog != null ? dialog.getOwnerActivity() : null;
        if (owner != null && owner.isDestroyed()) {
            dialog = null;
        }
    }

    // コインボーナスイベント進行中プログレス
    public BonusEventProgressDialog progressDialog = null;
    // 表示したコインボーナスイベント結果ダイアログの記録用
    public Dialog dialog = null;
    /**
     * Bound to the main looper, so posted callbacks run on the UI thread after the current call
     * returns, not inside the caller's stack.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    // toast記録用
    public Toast toast = null;

    /**
     * コインボーナス取得イベントの終了通知で使用。
     * 次回通信日時を求め、成功したときのみ保存する。
     */
    public final void scheduleNextCheck(MGDatabaseManager mgDatabaseManager, CoinManager.CoinManagerResponse response, long executeCheckTime) {
        // With a null argument, nextCheckTime keeps its earlier value.
        if (mgDatabaseManager == null) return;
        if (response == null) return;

        // Moves to 05:00:00 on the same day as executeCheckTime; if that time is not later, it
        // moves to the next day. For example, a run at 04:30 gives 05:00 the same day, and a run
        // at 12:00 gives 05:00 the next day. Milliseconds are not cleared.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(executeCheckTime);
        cal.set(Calendar.HOUR_OF_DAY, 5);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        if (cal.getTimeInMillis() <= executeCheckTime)
            cal.add(Calendar.DATE, 1);

        long nextCheckTime = cal.getTimeInMillis();

        // Only success, or code -29, is written to the database; other failures change the
        // in-memory value only, so a restart reads the last saved time.
        if (response.getResult() == CoinManager.CoinManagerResult.RESULT_OK ||
                response.getCode() == -29) {

            // 次回実行予定日時を設定して保存する
            this.nextCheckTime = nextCheckTime;
            // Stored as the decimal string of epoch milliseconds.
            mgDatabaseManager.setSettingValue("NEXT_LOGIN_BONUS_EVENT_CHECK_TIME", String.valueOf(this.nextCheckTime));
        } else if (nextCheckTime <= executeCheckTime + 600000L  &&
                executeCheckTime + 600000L <= nextCheckTime + 600000L) {
            // Because nextCheckTime is always after executeCheckTime, the second test holds, and
            // this branch is taken when the next 05:00 is at most ten minutes (600000 ms) away.
            // For example, a run at 04:55 keeps 05:00.
            this.nextCheckTime = nextCheckTime;
        } else {
            // Otherwise it retries ten minutes later. For example, a failed run at 12:00 sets
            // 12:10 instead of 05:00 the next day.
            this.nextCheckTime = executeCheckTime + 600000L;
        }
    }

    /**
     * (ログイン以外3イベント共通)
     * イベント通信中のビューを表示しながらイベントを通知する。
     */
    public void showProgressAndRequest(final Activity activity, final CoinManager coinManager, final MGDatabaseManager mgDatabaseManager,
                                       final String eventId, String eventRequestParameter, final CoinManager.NotificationForBonusCoinListener listener) {
        // Released before the busy check, so a record left by a destroyed Activity does not make
        // every later request fail as already running.
        releaseStaleDialog();
        // 既にコインボーナスイベント処理実行中やダイアログ表示中は追加で表示しない
        if ((progressDialog != null && progressDialog.isShowing())
                || (dialog != null && dialog.isShowing())
                || MGDialogManager.isMaintenanceDialogShowing()
                || !MGDialogManager.isVersionUpDialogAbsent()) {

            if (null != listener) {
                // The busy failure, result RESULT_FAILED_ALREADY_RUNNING_PROCESS with code -7, is
                // posted rather than called directly, so the listener always runs on the main
                // thread after this method returns. No request is sent in this case.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBonusCoin(new CoinManager.CoinManagerResponse(CoinManager.CoinManagerResult.RESULT_FAILED_ALREADY_RUNNING_PROCESS,
                                -7), null, null);
                    }
                });
            }
            return;
        }
        // A finishing Activity gets no progress overlay, but the request below is still sent.
        if (activity.isFinishing()) {
            Log.w("PUBLIS", "CoinBonusEventTools::showProgress() Activity is finishing");
        } else if (progressDialog == null) {
            progressDialog = new BonusEventProgressDialog(activity);
            // The window is stretched after construction so the transparent overlay covers the
            // whole screen.
            progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            progressDialog.setCanceledOnTouchOutside(false);
            // The overlay cannot be dismissed by the user; only the response callback closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        coinManager.notifyCustomEventCompletion(eventId, eventRequestParameter, new CoinManager.NotificationForBonusCoinListener() {
            @Override
            public void onBonusCoin(final CoinManager.CoinManagerResponse response, final CoinInfo coinInfo, final List<CoinHistory> coinGetHistoryList) {

                // The overlay is closed before any result dialog is built, so the busy check sees
                // only the result dialog from here on.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // Defers the caller's listener until the result dialog is closed. If a builder
                // returns early, because the Activity is finishing or another dialog is recorded,
                // this runnable is not run.
                final Runnable onDismiss = new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onBonusCoin(response, coinInfo, coinGetHistoryList);
                    }
                };

                switch (response.getResult()) {
                case RESULT_OK:
                    buildAndShowInstallEventGetBonusResultDialog(activity, response, coinInfo, coinGetHistoryList, mgDatabaseManager, eventId, onDismiss);
                    break;
                case RESULT_FAILED_OFFLINE:
                    showNetworkErrorDialog(activity, eventId, onDismiss, response);
                    break;
                // HTTP errors and every other result, including already-running, go to
                // showHttpErrorDialog, which chooses its behaviour from the response code.
                case RESULT_FAILED_HTTP_ERROR:
                default:
                    showHttpErrorDialog(activity, mgDatabaseManager, eventId, onDismiss, response);
                    break;
                }
            }
        });
    }

    /**
     * (ログイン以外3イベント共通)
     * コインボーナスイベント進行情報を表示するレイアウトクラス
     */
    private static class BonusEventProgressDialog extends Dialog {
        /**
         * Uses the transparent-background theme with a fixed progress layout; the caller sets the
         * window size.
         */
        public BonusEventProgressDialog(Context context) {
            super(context, R.style.Theme_TransparentBackgroundDialog);
            setContentView(R.layout.custom_event_get_coin_dialog_progress);
        }
    }

    /**
     * (ログイン以外3イベント共通)
     * コインボーナスイベント結果ダイアログ
     *
     *
     * @param message - ボーナスコイン取得数やエラーメッセージ
     * @param cancellable - true: キャンセルを許可
     * @param onDismissAction - ダイアログクローズ時の処理
     * @param response - コインボーナス通知結果
     */


    public final void buildAndShowCustomEventResultDialog(Activity activity, String message, final boolean cancellable, final Runnable onDismissAction, final CoinManager.CoinManagerResponse response) {
        // Checked before the shared record is touched, so a finishing Activity leaves any existing
        // record as it is.
        if (activity.isFinishing()) {
            Log.w("PUBLIS", "CoinBonusEventTools::buildAndShowCustomEventResultDialog() Activity is finishing");
            return;
        }
        releaseStaleDialog();
        // A dialog is already recorded, so nothing is shown and onDismissAction is not run.
        if (dialog != null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(null);
        builder.setMessage(message);
        // OK always dismisses first. Observers are notified only for RESULT_OK or HTTP error -29,
        // and then the caller's action runs. For example, an offline error closed with OK runs the
        // action but notifies no one.
        builder.setPositiveButton(R.string.MGV_DLG_LABEL_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
                // OKボタンをタップすると通知する
                if (response.getResult() == CoinManager.CoinManagerResult.RESULT_OK
                        || (response.getResult() == CoinManager.CoinManagerResult.RESULT_FAILED_HTTP_ERROR && response.getCode() == -29)) {
                    // java.util.Observable sends nothing unless the changed flag is set, so
                    // setChanged must come before notifyObservers.
                    setChanged();
                    notifyObservers();
                    clearChanged();
                }
                if (onDismissAction != null) {
                    onDismissAction.run();
                }
            }
        });
        // When cancellable, both the Cancel button and a back-press cancel notify observers
        // whatever the result, but neither runs onDismissAction.
        builder.setCancelable(cancellable);
        if (cancellable) {
            builder.setNegativeButton(R.string.MGV_DLG_LABEL_CANCEL, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialog.dismiss();
                    setChanged();
                    notifyObservers();
                    clearChanged();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    setChanged();
                    notifyObservers();
                    clearChanged();
                }
            });
        }
        // Recorded in the shared field before it is shown; the click listeners above read this
        // field when they dismiss.
        dialog = builder.create();
        dialog.setOwnerActivity(activity);
        // Clearing the record on dismiss is what lets the next result dialog be built; without it,
        // every later builder would return early.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    dialog = null;
                }
            }
        });
        dialog.show();
    }

    /**
     * (ログイン以外3イベント共通)
     * 「インストールボーナス」専用のレイアウトクラス
     */
    private static class InstallEventGetBonusDialog extends Dialog {
        /**
         * Uses a fixed install-bonus result layout on the transparent theme; the builder fills in
         * the message and the button.
         */
        public InstallEventGetBonusDialog(Context context) {
            super(context, R.style.Theme_TransparentBackgroundDialog);
            setContentView(R.layout.install_event_get_coin_result_dialog);
        }
    }

    /**
     * (ログイン以外3イベント共通)
     * 結果ダイアログを表示するためのラッパー
     */
    public final void buildAndShowInstallEventGetBonusResultDialog(Activity activity, CoinManager.CoinManagerResponse response, CoinInfo coinInfo, List<CoinHistory> coinGetHistoryList, MGDatabaseManager mgDatabaseManager, String eventId, final Runnable onDismissAction) {

        //インストールボーナス取得フラグを「真」に設定
        if (eventId != null && eventId.equals("DMfI4ztJUGw66Kdj0hF")) {
            // The flag is saved before any Activity check, so it is stored even when no dialog is
            // shown.
            if (mgDatabaseManager != null)
            {
                mgDatabaseManager.setSettingValue("ALREADY_GET_INSTALL_BONUS_COIN", "TRUE");
            }
        }

        DebugCoinUtils.describeCoinHistory(response, coinInfo, coinGetHistoryList);

        String message = null;
        if (eventId != null && eventId.equals("DMfI4ztJUGw66Kdj0hF"))
        {
            //インストールボーナス取得の場合。
            int totalCoin = 0;
            // Counts only histories whose event token matches this event id. For example, entries
            // of 100 coins for this id and 50 for another give 100.
            for (CoinHistory coinHistory : coinGetHistoryList) {
                if (eventId.equals(coinHistory.getEvent().getEventIdToken()))
                {
                    totalCoin +=coinHistory.toCoinInfo().getTotalCoins();
                }
            }
            message = activity.getString(R.string.events_get_coin_completion_initial_install_message, StringUtils.formatNumber(totalCoin));

            // Checked after the message is built, so a finishing Activity still pays for the
            // string lookup but shows nothing.
            if (activity.isFinishing()) {
                Log.w("PUBLIS", "CoinBonusEventTools::buildAndShowInstallEventGetBonusResultDialog() Activity is finishing");
                return;
            }

            releaseStaleDialog();
            // While another dialog is recorded, nothing is shown and onDismissAction is not run.
            if (dialog == null)
            {
                dialog = new InstallEventGetBonusDialog(activity);
                dialog.setOwnerActivity(activity);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);

                // The layout must contain this button id and the message id below, or findViewById
                // returns null and the next call fails.
                Button okButton = dialog.findViewById(R.id.custom_event_get_coin_dialog_ok_btn);
                okButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (onDismissAction != null)
                        {
                            onDismissAction.run();
                        }
                    }
                });

                TextView textView = dialog.findViewById(R.id.install_event_get_coin_dialog_message);
                textView.setText(message);

                // Clears the shared record on dismiss so later dialogs can be shown.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (dialog != null) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            dialog = null;
                        }
                    }
                });
                dialog.show();
            }
        }
        else
        {
            // インストールボーナス以外はコイン取得数から文言を生成。
            int coinSum = totalGetCoin(coinGetHistoryList);

            // Unlike the install branch, every history is summed here. A total of 0 gets its own
            // message instead of "0 coins".
            if (coinSum > 0)
            {
                message = activity.getString(R.string.events_get_coin_completion_get_coin_message, StringUtils.formatNumber(coinSum));
            }
            else
            {
                message = activity.getString(R.string.events_get_coin_completion_non_get_coin_message);
            }
            buildAndShowCustomEventResultDialog(activity, message, false, onDismissAction, response);
        }
    }

    /**
     * ネットワークエラーダイアログを表示する
     * インストールイベントの場合はキャンセル不可
     */
    public final void showNetworkErrorDialog(Activity activity, String eventId, final Runnable onDismissAction, CoinManager.CoinManagerResponse response) {
        String customMessage = activity.getString(R.string.events_get_coin_network_error_message);

        // For the install event id, the error dialog cannot be cancelled, so closing it always
        // goes through OK and runs onDismissAction. Other events also allow Cancel and back, which
        // skip it.
        if (eventId != null && eventId.equals("DMfI4ztJUGw66Kdj0hF"))
        {
            buildAndShowCustomEventResultDialog(activity, customMessage, false, onDismissAction, response);
        }
        else
        {
            buildAndShowCustomEventResultDialog(activity, customMessage, true, onDismissAction, response);
        }
    }

    /**
     * Http error用
     */
    public final void showHttpErrorDialog(final Activity activity, MGDatabaseManager mgDatabaseManager, String eventId, final Runnable onDismissAction, CoinManager.CoinManagerResponse response) {
        if (activity.isFinishing()) {
            Log.w("PUBLIS", "CoinBonusEventTools::showHttpErrorDialog() Activity is finishing.");
            return;
        }
        // The action taken depends only on the response code, not on the result type.
        switch (response.getCode()) {
            case -29: // 取得済み
            {
                // For the install event id, an already-received code marks the bonus as taken and
                // continues without any dialog.
                if (eventId != null && eventId.equals("DMfI4ztJUGw66Kdj0hF"))
                {
                    //インストールボーナス取得の場合。
                    if (mgDatabaseManager != null) {
                        mgDatabaseManager.setSettingValue("ALREADY_GET_INSTALL_BONUS_COIN", "TRUE");
                    }
                    if (onDismissAction != null)
                        onDismissAction.run();  //ダイアログを出さずに復帰させる
                }
                else
                {
                    //インストールボーナス以外の場合
                    String customMessage = activity.getString(R.string.events_get_coin_already_received_message);
                    buildAndShowCustomEventResultDialog(activity, customMessage, false, onDismissAction, response);
                }
                break;
            }
            // Code -24 uses the shared maintenance dialog. Its button press continues the
            // flow.
            case -24:
                // The shared maintenance dialog resumes the flow through its single button.
                MGDialogManager.showMaintenanceDialog(activity, new MGDialogManager.SingleBtnAlertDlgListener() {
                    @Override
                    public void onConfirm() {
                        if (onDismissAction != null)
                            onDismissAction.run();
                    }
                });
                break;
            case -17:
                // No listener is passed, so onDismissAction never runs after the version-up
                // dialog.
                MGDialogManager.showVersionUpDialog(activity, null);
                break;
            default:
                // Any other code shows a non-cancellable dialog whose message includes the mark
                // that MGConnectionManager gives for the code.
                buildAndShowCustomEventResultDialog(activity,
                        activity.getString(R.string.events_get_coin_connection_error_message, MGConnectionManager.getErrorCodeMark(response.getCode())),
                        false, onDismissAction, response);
                break;
        }
    }

    /**
     * 取得コインの合計値
     */
    public final int totalGetCoin(List<CoinHistory> coinHistoryList) {
        // The list must be non-null; an empty list gives 0.
        int coinSum = 0;
        for (CoinHistory coinHistory : coinHistoryList) {
            coinSum += coinHistory.toCoinInfo().getTotalCoins();
        }
        return coinSum;
    }

    /**
     * ボーナスコインイベント　読書ボーナス
     */
    public void requestReadingBonus(final Activity activity, CoinManager coinManager, String eventId) {
        // 既にコインボーナスイベント処理実行中やダイアログ表示中は処理しない
        if (MGDialogManager.isMaintenanceDialogShowing() || !MGDialogManager.isVersionUpDialogAbsent()) {
            // Returns with no callback. Unlike showProgressAndRequest, this does not check the
            // progress or result dialog, and it shows no overlay.
            return;
        }

        coinManager.notifyReadingContentCompletion(eventId, new CoinManager.NotificationForBonusCoinListener() {
            @Override
            public void onBonusCoin(final CoinManager.CoinManagerResponse response, final CoinInfo coinInfo, final List<CoinHistory> coinGetHistoryList) {
                switch (response.getResult()) {
                case RESULT_OK:
                    showReadingBonusMessageForBonusCoin(activity, response, coinGetHistoryList);
                    break;
                case RESULT_FAILED_OFFLINE:
                    // An offline failure shows nothing.
                    break;
                case RESULT_FAILED_HTTP_ERROR:
                case RESULT_FAILED_ALREADY_RUNNING_PROCESS:
                default:
                    // Only -29 (a toast saying the bonus was already received), and -17 and -24
                    // (shared dialogs with no follow-up action), produce UI; other codes are
                    // ignored.
                    switch (response.getCode()) {
                    case -29:
                        showReadingBonusMessageForBonusCoin(activity, response, coinGetHistoryList);
                        break;
                    case -17:
                    case -24:
                        showHttpErrorDialog(activity, null, null, null, response);
                        break;
                    }

                    break;
                }
            }
        });
    }

    // コインを受け取ったことを通知するために表示するToast。
    public final void showReadingBonusMessageForBonusCoin(Activity activity, CoinManager.CoinManagerResponse response, List<CoinHistory> coinGetHistoryList) {
        if (activity.isFinishing()) {
            Log.w("PUBLIS", "CoinBonusEventTools::showReadingBonusMessageForBonusCoin() Activity is finishing");
            return;
        }
        // Set when a success brings no coins, so a dialog follows the toast.
        boolean noCoinGot = false;
        // Inflated with no parent; the Toast takes the view as its whole content.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.reading_bonus_toast, null);
        LinearLayout getNew = (LinearLayout) layout.findViewById(R.id.reader_text_reading_bonus_getting);
        TextView alreadyGet = (TextView) layout.findViewById(R.id.reader_text_reading_bonus_recieved); // レスポンスがcode:-29の時
        switch (response.getResult()) {
        case RESULT_OK:
            getNew.setVisibility(View.VISIBLE);
            alreadyGet.setVisibility(View.GONE);
            TextView coinView = (TextView) layout.findViewById(R.id.reader_text_reading_bonus);
            int coinBonus = totalGetCoin(coinGetHistoryList);
            // For example, histories that total 0 show "0" in the toast and then the no-coins
            // dialog below.
            if (coinBonus < 1)
                noCoinGot = true;
            coinView.setText(StringUtils.formatNumber(coinBonus));
            break;
        case RESULT_FAILED_HTTP_ERROR:

            if (response.getCode() == -29) {
                getNew.setVisibility(View.GONE);
                alreadyGet.setVisibility(View.VISIBLE);
            } else {
                return;
            }
            break;
        default:
            // Results other than success or HTTP error show nothing.
            return;

        }

        // Cancelling the last toast keeps rapid bonuses from queueing long toasts one after
        // another.
        if (toast != null) {
            toast.cancel();
        }

        toast = new Toast(activity);
        toast.setView(layout);
        // A custom view shown at the top of the screen for the long duration.
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();

        // Shown after the toast with no dismiss action, and skipped if another dialog is recorded.
        if (noCoinGot) {
            buildAndShowCustomEventResultDialog(activity,
                    activity.getString(R.string.events_get_coin_completion_non_get_coin_message),
                    false, null, response);
        }
    }

    /**
     * (実装無)
     * ボーナスコインイベント インストールボーナス
     */
    public void requestInstallBonusEvent(Activity activity, CoinManager coinManager, MGDatabaseManager mgDatabaseManager, CoinManager.NotificationForBonusCoinListener noti) {
    }

    /**
     * (実装無)
     * インストールボーナスイベントの有効判定
     */
    public boolean isInstallBonusEventEnabled(MGDatabaseManager mgDatabaseManager) {
        return false;
    }

    /**
     * ログインボーナスイベント通知 イベント
     */
    public void requestLoginBonusEvent(final Activity activity, CoinManager coinManager, final MGDatabaseManager mgDatabaseManager, CoinManager.NotificationForBonusCoinListener externalNoti) {
        // 該当なし
    }

    /**
     * (実装無)
     * ログインボーナスイベントの有効判定
     */
    public boolean isLoginBonusEventEnabled(MGDatabaseManager mgDatabaseManager) {
        return false;
    }

    /**
     * ログインボーナスイベント結果ダイアログ
     * 10日目取得時は背景を切り替える
     */
    private static class LoginEventGetBonusDialog extends Dialog {
        public LoginEventGetBonusDialog(Context context, int loginDay) {
            super(context, R.style.Theme_TransparentBackgroundDialog);

            View root = getLayoutInflater().inflate(R.layout.login_bonus_event_get_coin_result_dialog, null);

            // The order of these ten views fixes which day each one shows; index 0 is the first.
            List<LoginBonusEventCoinView> coinViewList = new ArrayList<>();
            coinViewList.add((LoginBonusEventCoinView) root.findViewById(R.id.login_bonus_event_coin_view_1));
            coinViewList.add((LoginBonusEventCoinView) root.findViewById(R.id.login_bonus_event_coin_view_2));
            coinViewList.add((LoginBonusEventCoinView) root.findViewById(R.id.login_bonus_event_coin_view_3));
            coinViewList.add((LoginBonusEventCoinView) root.findViewById(R.id.login_bonus_event_coin_view_4));
            coinViewList.add((LoginBonusEventCoinView) root.findViewById(R.id.login_bonus_event_coin_view_5));
            coinViewList.add((LoginBonusEventCoinView) root.findViewById(R.id.login_bonus_event_coin_view_6));
            coinViewList.add((LoginBonusEventCoinView) root.findViewById(R.id.login_bonus_event_coin_view_7));
            coinViewList.add((LoginBonusEventCoinView) root.findViewById(R.id.login_bonus_event_coin_view_8));
            coinViewList.add((LoginBonusEventCoinView) root.findViewById(R.id.login_bonus_event_coin_view_9));
            coinViewList.add((LoginBonusEventCoinView) root.findViewById(R.id.login_bonus_event_coin_view_10));

            // Days before loginDay are marked as reached. For example, with loginDay 3, views 0, 1
            // and 2 get true and the rest get false.
            int day = 0;
            for (LoginBonusEventCoinView coinView : coinViewList) {
                coinView.settingLoginDay(day, day < loginDay);
                day++;
            }
            // From day 10 on, the confetti and after backgrounds replace the before background.
            if (10 <= loginDay) {
                // 10日目
                ((ImageView) root.findViewById(R.id.login_bonus_confetti_bg)).setVisibility(View.VISIBLE);
                ((ImageView) root.findViewById(R.id.login_bonus_10_days_before_bg)).setVisibility(View.GONE);
                ((ImageView) root.findViewById(R.id.login_bonus_10_days_after_bg)).setVisibility(View.VISIBLE);
            }
            // The content is set only after the views are configured, so the dialog shows the
            // final state.
            setContentView(root);
        }

    }

    /**
     * ログインボーナスイベント結果ダイアログを表示する
     */
    public final void buildAndShowLoginEventGetBonusDialog(Activity activity, CoinManager.CoinManagerResponse response, CoinInfo coinInfo, List<CoinHistory> coinGetHistoryList, final Runnable onDismissAction) {

        DebugCoinUtils.describeCoinHistory(response, coinInfo, coinGetHistoryList);

        // Read before the Activity check; the list must contain at least one history, or get(0)
        // throws.
        int currentLoginDay = coinGetHistoryList.get(0).getEvent().getCount();
        if (activity.isFinishing()) {
            Log.w("PUBLIS", "CoinBonusEventTools::buildAndShowLoginEventGetBonusDialog() Activity is finishing");
            return;
        }
        releaseStaleDialog();
        // While another dialog is recorded, nothing is shown and onDismissAction is not run.
        if (dialog == null) {
            dialog = new LoginEventGetBonusDialog(activity, currentLoginDay);
            dialog.setOwnerActivity(activity);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);

            Button okBtn = dialog.findViewById(R.id.custom_event_get_coin_dialog_ok_btn);
            okBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    if (onDismissAction != null) {
                        onDismissAction.run();
                    }
                }
            });
            // Clears the shared record so the next result dialog can be built.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        dialog = null;
                    }
                }
            });
            dialog.show();
        }
    }

}
