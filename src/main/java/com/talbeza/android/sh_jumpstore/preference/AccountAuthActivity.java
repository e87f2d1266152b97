/*
 * Hosts the account-authentication screens. onCreate gets the managers, opens the connection and
 * builds a scene controller by reflection. It then takes one of three paths: it refuses to run
 * while a purchase is pending and the intent doesn't force it, it starts the first scene at once
 * when sync, download and purchase work are idle, or it cancels that work and waits until it is
 * idle. Scenes stack views on one FrameLayout, contentLayer, whose last child is the one shown,
 * and the push and pop methods keep that stack in step with the controller's handler count. Each
 * show method closes both tracked dialogs before opening a new one, and finishing sends one
 * package-local broadcast.
 */
package com.talbeza.android.sh_jumpstore.preference;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager.SingleBtnAlertDlgListenerWithCancel;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager.TwinBtnAlertDlgListenerWithCancel;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;
import com.talbeza.android.sh_jumpstore.preference.AccountAuthConnection.ConnectionResultListener;
import com.talbeza.android.sh_jumpstore.preference.AccountAuthConnection.ListDevicesResponseData;
import com.talbeza.android.sh_jumpstore.sync.SyncConfig;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.sync.SyncNotifyData;
import com.talbeza.android.util.AnimationUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class AccountAuthActivity extends CustomActivity {

    public AccountAuthSceneController  sceneController; // このアクティビティのシーンを制御するコントローラー。

    /**
     * Filled from the application in onCreate and shared with scenes through these public fields;
     * isSyncIdle, stopBackgroundTasks and removeObservers all read them.
     */
    public MGPurchaseContentsManager   purchaseContentsManager;
    public SyncManager                 syncManager;
    public MGDownloadManager           downloadManager;
    public MGDownloadServiceManager    downloadServiceManager;
    public MGAccountManager            accountManager;

    public NetworkConnection           networkConnection;

    public AccountAuthConnection       connection; // アカウント認証用の通信クラス

    /**
     * Holds the latest alert-style dialog; dismissDialog hides it but keeps the reference, and
     * each show method replaces it.
     */
    public Dialog                      dialog = null; // 表示中のダイアログ
    /**
     * Set back to null by dismissProgressDialog, so null means no progress dialog is being
     * tracked.
     */
    public ProgressDialog              progressDialog = null; // 表示中のプログレスダイアログ
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread creating
     * the activity and every posted check runs there, one at a time.
     */
    public final Handler               handler = new Handler(); // 各種処理の完了を待つ為に処理を実行するハンドラ

    /**
     * Null until initScene runs, and its being non-null is what makes initScene run only once; its
     * children form the view stack, with the last child drawn on top.
     */
    public FrameLayout                 contentLayer;
    public boolean                     finishBroadcastSent = false; // 終了のブロードキャストがこのActivityから
                                                                    // 送信されたかを保持するフラグ

    /**
     * ・画面遷移。（シーンはその場で作られる）
     * ・ダイアログの登録／解除。
     */

    // 生成
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        PBApplication app = (PBApplication) getApplication();

        // 各所で利用するマネージャー群
        purchaseContentsManager     = app.getPurchaseContentsManager();
        syncManager                 = app.getSyncManager();
        downloadManager             = app.getDownloadManager();
        downloadServiceManager      = app.getDownloadServiceManager();
        accountManager              = app.getAccountManager();
        networkConnection           = app.getNetworkConnection();

        // 通信を行うクラスのインスタンスを生成
        connection = new AccountAuthConnection(this, app.getDid(), app.getAccountManager());


        // The class name is the package name plus a string resource, and the instance comes from
        // its no-argument constructor. Each of the three reflection failures is only logged, then
        // the finally block throws, so onCreate never goes on without a controller.
        if (this.sceneController == null) {
            try {
                this.sceneController = (AccountAuthSceneController) Class.forName(getPackageName() + getResources().getString(R.string.accountauth_scene_controller)).newInstance();
            } catch (ClassNotFoundException e) {
                Log.w("PUBLIS", "AccountAuthActivity :" + e.getClass().getName() + ":" + (e.getMessage() != null ? e.getMessage() : ""));
                e.printStackTrace();
            } catch (InstantiationException e) {
                Log.w("PUBLIS", "AccountAuthActivity :" + e.getClass().getName() + ":" + (e.getMessage() != null ? e.getMessage() : ""));
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                Log.w("PUBLIS", "AccountAuthActivity :" + e.getClass().getName() + ":" + (e.getMessage() != null ? e.getMessage() : ""));
                e.printStackTrace();
            } finally {
                if (this.sceneController == null) {
                    throw new RuntimeException("AccountAuthActivity :" + "failed to create instance of mController.");
                }
            }
        }

        // このActivityで実行する処理があるかを確認
        if (!sceneController.isForceIntent(getIntent()) && purchaseContentsManager.hasBuyContents()) {
            // 対応するIntentが無く、購入中のコンテンツが存在する場合、メッセージを表示してActivityを終了させる
            showAlertById(R.string.accountauth_msg_cancel_request_ordering, new SingleBtnAlertDlgListenerWithCancel() {
                @Override
                public void onConfirm() {
                    finish();
                }

                // Cancelling this alert finishes the activity the same way confirming it does.
                @Override
                public void onCancel() {
                    onConfirm();
                }
            });

        } else if (isSyncIdle()) { // 各種処理がアイドル状態かどうかをチェック
            // アイドル状態だった場合、Activityのシーンを初期化
            initScene();

        } else {
            // 各種処理がアイドル状態になるまで待つ為のクラス
            final Observer observer = new Observer() {
                // Runs once waiting ends; it always closes the waiting dialog but skips initScene
                // when the user already cancelled and the activity is finishing.
                private final Runnable initRunnable = new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        if (!isFinishing()) {
                            initScene();
                        }
                    }
                };
                // Each check cancels background work again before testing idleness, since new work
                // may have started after the last cancel. It repeats every second until isSyncIdle
                // returns true.
                private final Runnable checkRunnable = new Runnable() {
                    @Override
                    public void run() {
                        stopBackgroundTasks(AccountAuthActivity.this);
                        if (isSyncIdle()) { // アイドルの場合、待機を終了してシーンを初期化する
                            finishWaiting();
                        } else {
                            // アイドルでない場合、1秒待って再度チェック（繰り返し）
                            handler.removeCallbacks(checkRunnable);
                            handler.postDelayed(checkRunnable, 1000);
                        }
                    }
                };

                // Unregisters from all three managers before starting the scene, so later
                // notifications can't schedule more checks.
                private void finishWaiting() {
                    removeObservers(AccountAuthActivity.this, this); // このクラス自身のリスナーを削除
                    handler.removeCallbacks(initRunnable);
                    handler.post(initRunnable); // シーンの初期化を開始
                }

                // Every branch that reacts calls removeCallbacks before postDelayed, so a burst of
                // notifications leaves a single check pending one second after the last one. A
                // contents-list notice with more pages to come, and a downloading notice other
                // than DOWNLOADED, schedule nothing.
                public void update(Observable observable, Object o) {
                    if (o instanceof SyncNotifyData) {
                        // 1秒後にアイドル状態かを確認する
                        handler.removeCallbacks(checkRunnable);
                        handler.postDelayed(checkRunnable, 1000);

                    } else if (o instanceof ObserverNotificationInfo) {
                        ObserverNotificationInfo info = (ObserverNotificationInfo) o;
                        if (info.observerType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                            if (info.contentsListReceivedInfo.hasMore) {
                                // 完了していない場合は何もしない
                                return;

                            } else {
                                // 1秒後にアイドル状態かを確認する
                                handler.removeCallbacks(checkRunnable);
                                handler.postDelayed(checkRunnable, 1000);
                            }

                        } else if (info.observerType == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
                            if (info.downloadingInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
                                // ダウンロード完了時は、1秒後にアイドル状態かを確認する
                                handler.removeCallbacks(checkRunnable);
                                handler.postDelayed(checkRunnable, 1000);
                            }

                        } else {
                            // 1秒後にアイドル状態かを確認する
                            handler.removeCallbacks(checkRunnable);
                            handler.postDelayed(checkRunnable, 1000);
                        }
                    } else {
                        // その他の通知（nullを含む）でも、1秒後にアイドル状態かを確認する
                        handler.removeCallbacks(checkRunnable);
                        handler.postDelayed(checkRunnable, 1000);
                    }
                }
            };
            // One observer listens to all three sources; removeObservers undoes exactly these
            // three registrations.
            syncManager.addSyncObserver(observer);
            purchaseContentsManager.addObserver(observer);
            downloadServiceManager.addObserver(observer);

            // ProgressDialogを表示（キャンセル時はリスナーを削除して終了）
            showProgressDialog(getString(R.string.accountauth_msg_stay_aminuts), new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the wait unregisters the observer from all three managers before
                    // finishing.
                    removeObservers(AccountAuthActivity.this, observer);
                    finish();
                }
            }, true);

            // 処理の実行
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // 進行中の処理を中断
                    stopBackgroundTasks(AccountAuthActivity.this);
                    // 明示的にリスナーを実行して、アイドル状態の確認を開始させる
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A null notification falls to the last else branch in update, which
                            // schedules the first idle check a second later; without it, checking
                            // would only start once a manager happened to notify.
                            observer.update(null, null);
                        }
                    });
                }
            });
        }
    }


    // 破棄
    @Override
    public void onDestroy() {

        super.onDestroy();

        dismissDialog();
        dismissProgressDialog();
        // Cleared after the dialogs are closed; later calls to getConnection or getAccountManager
        // return null.
        connection = null;
        accountManager = null;
        // 終了のブロードキャストを送信
        sendFinishBroadcast();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sending here while finishing gets the broadcast out before onDestroy, and the flag in
        // sendFinishBroadcast stops onDestroy from sending it again.
        if (isFinishing()) {
            sendFinishBroadcast();
        }
    }

    // バックキー
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // バックキーの場合のみ処理する
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // The top scene handler gets the key first. If it doesn't consume the key, it is told
            // to go back, and the key reaches the superclass only when there is no top handler or
            // no handler is left after onBack.
            AccountAuthSceneHandler activeController = sceneController.getTopHandler();
            if (activeController != null) {
                if (activeController.onKeyDown(keyCode, event)) {
                    return true;
                }
                activeController.onBack();
                // 「ログイン」画面で戻るを選択した際に、ユーザ行動解析イベントを発行
                if (sceneController.handlerCount() == 1) {
                    KarteConfig.action.trackEvent(this, "login", "\u30ed\u30b0\u30a4\u30f3\u753b\u9762");
                }
                if (sceneController.handlerCount() > 0) {
                    // バックスタックにシーンが残っている場合は、Activityを終了させない
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends at most once per activity through finishBroadcastSent; setPackage limits delivery to
     * receivers in this app's package.
     */
    public final void sendFinishBroadcast() {
        if (finishBroadcastSent) {
            return;
        }
        // 終了をブロードキャスト
        Intent intent = new Intent("AccountAuthActivity.ACTION_ACTIVITY_FINISH");
        intent.setPackage(this.getPackageName());
        sendBroadcast(intent);

        finishBroadcastSent = true;
    }

    @Override
    public void finishActivity() {
    }

    public final AccountAuthConnection getConnection() {
        return connection;
    }

    public final MGAccountManager getAccountManager() {
        return accountManager;
    }

    /**
     * Returns whichever handler is on top of the controller's stack, so the result changes as
     * scenes are pushed and popped.
     */
    public final AccountAuthSceneHandler getSceneHandler() {
        return sceneController.getTopHandler();
    }

    public final NetworkConnection getNetworkConnection() {
        return networkConnection;
    }

    /**
     * Starts a scene of the given type with data, whereas initScene starts from the launching
     * intent.
     */
    public void setSceneData(Class<?> sceneType, Object data) {
        sceneController.startScene(sceneType, data);
    }

    /**
     * Later calls do nothing once contentLayer exists, for example when the wait path finishes
     * after a scene already started. setActivity is called before startScene so the controller
     * already has this activity when the first scene starts.
     */
    public final void initScene() {
        // シーンの初期化を行う
        if (this.contentLayer != null) {
            // 既に初期化済みの場合は何もしない
            return;
        }

        // ContentViewを生成
        this.contentLayer = new FrameLayout(this);
        setContentView(this.contentLayer);

        // 表示するシーンの設定
        this.sceneController.setActivity(this);

        // 初期画面を表示
        this.sceneController.startScene(getIntent());
    }

    /**
     * Closes both tracked dialogs first, so this activity tracks only one dialog at a time;
     * message, dismissable and cancelListener go to MGDialogManager unchanged.
     */
    public void showProgressDialog(String message, OnCancelListener cancelListener, boolean dismissable) {
        dismissDialog();
        dismissProgressDialog();
        progressDialog = MGDialogManager.createMessageProgressDialog(this, message, dismissable, cancelListener);
        progressDialog.show();
    }

    public void showMessage(String message) {
        // A blocking message with no cancel listener that is not dismissable.
        showProgressDialog(message, null, false);
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Resolves the title resource, then showErrorMessageWithTitle folds title and message into one
     * body for showAlert.
     */
    public void showErrorMessage(int titleResource, String message, final SingleBtnAlertDlgListenerWithCancel listener) {
        String title = getResources().getString(titleResource);
        showErrorMessageWithTitle(title, message, listener);
    }

    public void showErrorMessageWithTitle(String title, String message, final SingleBtnAlertDlgListenerWithCancel listener) {
        showAlert(MGDialogManager.formatMessageWithDetail(title, message), listener);
    }

    /**
     * Maps a result code to a dialog. -999 shows nothing and calls onConfirm directly when a
     * listener is given, while -17 and -24 replace any dialog with the version-up or maintenance
     * dialog. Five other codes pick a specific error title and anything else gets the
     * cannot-connect title, and only these title paths use message.
     */
    public void showConnectionError(String message, int result, final SingleBtnAlertDlgListenerWithCancel listener) {
        switch (result) {
            case -999:
                if (listener != null) {
                    listener.onConfirm();
                }
                break;
            case -17:
                dismissProgressDialog();
                dismissDialog();
                dialog = MGDialogManager.showVersionUpDialog(this, listener);
                break;
            case -24:
                dismissProgressDialog();
                dismissDialog();
                dialog = MGDialogManager.showMaintenanceDialog(this, listener);
                break;
            case -104:
                showErrorMessage(R.string.network_error_account_lock, message, listener);
                break;
            case -103:
                showErrorMessage(R.string.accountauth_error_not_matched_email_or_password, message, listener);
                break;
            case -119:
                showErrorMessage(R.string.accountauth_error_email_parameter_mismatch, message, listener);
                break;
            case -112:
                showErrorMessage(R.string.accountauth_error_device_registration_limit, message, listener);
                break;
            case -113:
                showErrorMessage(R.string.accountauth_error_reached_limit_of_changing, message, listener);
                break;
            default:
                showErrorMessage(R.string.accountauth_error_cant_connect, message, listener);
                break;
        }
    }

    public void showAlertById(int msgId, SingleBtnAlertDlgListenerWithCancel listener) {
        String message = getResources().getString(msgId);
        showAlert(message, listener);
    }

    /**
     * Every plain alert is a cancelable message dialog with the OK label that replaces any tracked
     * dialog; a null listener is passed through as is.
     */
    public void showAlert(String message, SingleBtnAlertDlgListenerWithCancel listener) {
        dismissProgressDialog();
        dismissDialog();
        dialog = MGDialogManager.showCancelableMessageDialog(this, message, getResources().getString(R.string.signin_btn_ok), true, listener);
    }

    public void showTitledAlertById(int titleResource, String message, SingleBtnAlertDlgListenerWithCancel listener) {
        String title = getString(titleResource);
        showTitledAlert(title, message, listener);
    }

    public void showTitledAlert(String title, String message, SingleBtnAlertDlgListenerWithCancel listener) {
        dismissProgressDialog();
        dismissDialog();

        String yesMsg = getString(R.string.signin_btn_ok);
        // The title is merged into the message body, and null is passed as the dialog's own title.
        dialog = MGDialogManager.showSingleButtonDialogWithCancel(this, null, MGDialogManager.formatMessageWithDetail(title, message), yesMsg, true, listener);
    }

    public void showTwinButtonAlert(
            Context context, String message,
            String yesLabel, String noLabel,
            boolean dismissable, TwinBtnAlertDlgListenerWithCancel listener) {
        // Passes the same flag as both dismissable and cancelable; use
        // showTwinButtonAlertWithOptions to set them apart.
        showTwinButtonAlertWithOptions(context, message, yesLabel, noLabel, dismissable, dismissable, listener);
    }

    public void showTwinButtonAlertWithOptions(
            Context context, String message,
            String yesLabel, String noLabel,
            boolean dismissable, boolean cancelable, TwinBtnAlertDlgListenerWithCancel listener) {
        dismissProgressDialog();
        dismissDialog();
        // Built on the caller's context rather than this activity, yet still tracked in dialog so
        // later shows close it.
        dialog = MGDialogManager.showTwinButtonDialogWithOptions(
                context, message,
                yesLabel, noLabel, dismissable, cancelable, listener);
    }

    public void showDatePicker(String dialogTitleText, Date currentDate, OnDateSetListener dateSetListener) {
        dismissProgressDialog();
        dismissDialog();

        // カレンダーを生成
        Calendar calendar = Calendar.getInstance();
        // currentDate must be non-null because setTime reads it. Calendar.MONTH is zero-based as
        // DatePickerDialog expects, so a date in the third month passes 2 through unchanged.
        calendar.setTime(currentDate);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);

        // DatePickerDialogを生成
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, dateSetListener, year, month, day);
        // A custom title view is used only for a non-null, non-empty title; otherwise the dialog
        // keeps its default title.
        if (dialogTitleText != null && !dialogTitleText.equals("")) {
            View v = getLayoutInflater().inflate(R.layout.datepicker_dialog_title, null);
            TextView textView = (TextView) v.findViewById(R.id.datepicker_dialog_title);
            textView.setText(dialogTitleText);
            datePickerDialog.setCustomTitle(v);
        }
        // DatePickerDialogをダイアログマネージャーに登録
        MGDialogManager.registerDialogContext(datePickerDialog, this);

        // DatePickerDialogを表示
        datePickerDialog.show();
        // Stored after showing so dismissDialog can close it like the other alerts.
        dialog = datePickerDialog;
    }

    public void showSingleChoiceDialog(String title, CharSequence[] items, int checkedItem,
            DialogInterface.OnClickListener itemListener, DialogInterface.OnClickListener okListener) {
        dismissProgressDialog();
        dismissDialog();
        // checkedItem sets the row checked at first; itemListener fires on each selection and
        // okListener on the OK button.
        dialog = MGDialogManager.showSingleChoiceDialog(this, title, items, checkedItem, getString(R.string.MGV_DLG_LABEL_OK), itemListener, okListener);
    }

    /**
     * OSのメールアドレスのパターンにて、メールアドレスとして正しいかを確認。
     * エラーの場合、エラーメッセージを表示してfalseを返す。
     */
    public boolean validateMailAddress(String address) {
        // Null and empty give the same no-address alert. Only a non-empty address is tested
        // against the platform EMAIL_ADDRESS pattern, which must match the whole string. Each
        // failure shows an alert without a listener, then returns false.
        if (address == null) {
            showAlertById(R.string.accountauth_error_no_mailaddress, null);
            return false;
        }

        if (address.length() == 0) {
            showAlertById(R.string.accountauth_error_no_mailaddress, null);
            return false;
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            showAlertById(R.string.accountauth_error_not_mail_format, null);
            return false;
        }
        return true;
    }

    /**
     * Checks presence only; any non-empty string passes, with no format or length rule.
     */
    public boolean validatePin(String pin) {
        if (pin == null) {
            showAlertById(R.string.accountauth_error_no_pin, null);
            return false;
        }

        if (pin.length() == 0) {
            showAlertById(R.string.accountauth_error_no_pin, null);
            return false;
        }

        return true;
    }

    public void hideSoftInput(View v) {
        // ソフトキーボードを閉じる
        if (v == null) {
            return;
        }
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Needs initScene to have created contentLayer; with no children, getChildAt(-1) yields null,
     * so null is returned.
     */
    public final View getTopView() {
        // 現在アクティブなビューを取得
        return (View) contentLayer.getChildAt(contentLayer.getChildCount() - 1);
    }

    public View inflateView(int resId) {
        // 指定IDのxmlを解析してビューを作成し、最前面に追加
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the XML root's layout params are not applied; addContentView
        // then gives it full-size FrameLayout params.
        View v = (View) inflater.inflate(resId, null);
        if (v != null) {
            return addContentView(v);
        } else {
            return null;
        }
    }

    public View addContentView(View v) {
        // 現在アクティブなビューを取得
        View topView = null;
        // The previous top is read before the add. On an empty layer getChildAt(-1) returns null
        // and no slide runs; otherwise slideAndHide gets the old top, the new view and 300.
        if (contentLayer.getChildCount() >= 0) {
            topView = (View) contentLayer.getChildAt(contentLayer.getChildCount() - 1);
        }
        contentLayer.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        if (topView != null) {
            AnimationUtils.slideAndHide(topView, v, 300);
        }
        return v;
    }

    public final void removeView(View v) {
        // 指定ビューを除去
        if (v == null) {
            return;
        }

        // アニメーションを停止させる
        Animation animation = v.getAnimation();
        if (animation != null) {
            animation.reset();
            v.clearAnimation();
        }
        contentLayer.removeView(v);
    }

    public final void showView(View v) {
        // 指定ビューを表示状態にし、前面に移動
        if (v == null) {
            return;
        }

        // アニメーションを停止させる
        Animation animation = v.getAnimation();
        if (animation != null) {
            animation.reset();
            v.clearAnimation();
        }
        // bringToFront moves the view to the end of contentLayer's child list, so getTopView
        // returns it afterwards.
        v.bringToFront();
        v.setVisibility(View.VISIBLE);
    }

    public boolean popTopView() {
        // 最前面のビューを除去し、その下のビューを表示する
        // シーンのビューが1枚以下になった場合にtrueを返す
        int childCount = contentLayer.getChildCount();
        // The top handler's usage count decides the step. Above 1, the top child is removed and
        // the one below shown, returning false. At exactly 1, the top child is removed, the next
        // is shown if one exists, and true is returned. At 0 nothing is removed and true is
        // returned; below 0 nothing is removed and false is returned. For example, 3 children and
        // a count of 2 remove child 2, show child 1 and return false.
        int numOfView = sceneController.getTopHandler().getUsageCount();
        View removeTarget = null;
        View showTarget = null;
        boolean sceneEmptied = true;
        if (numOfView > 1) {
            removeTarget = contentLayer.getChildAt(childCount - 1);
            showTarget = contentLayer.getChildAt(childCount - 2);
            sceneEmptied = false;
        } else if (numOfView == 1) {
            removeTarget = contentLayer.getChildAt(childCount - 1);
            if (childCount > 1) {
                showTarget = contentLayer.getChildAt(childCount - 2);
            }
        } else if (numOfView < 0) {
            sceneEmptied = false;
        }
        removeView(removeTarget);
        showView(showTarget);
        return sceneEmptied;
    }

    public boolean popScene() {
        // 最前面のビューを除去し、シーンのビューが無くなった場合はシーンを戻す
        if (popTopView()) {
            sceneController.popHandler();
        }

        // バックスタックのカウント
        if (sceneController.handlerCount() == 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean popAllScenes() {
        // バックスタック数をチェック
        int childCount = contentLayer.getChildCount();
        // Removes as many top views as the top handler's usage count, skipping indexes beyond the
        // starting child count, then shows the new top and always pops one handler. For example, 4
        // children and a count of 2 remove children 3 and 2, then show child 1.
        int numOfScene = sceneController.getTopHandler().getUsageCount();
        // 指定された数だけポップアップ
        for (int i = 0; i < numOfScene; i ++) {
            if (i < childCount) {
                removeView(contentLayer.getChildAt(childCount - 1 - i));
            }
        }
        // 指定シーンがポップされた後のバックスタック数をチェック
        if (contentLayer.getChildCount() >= 1) {
            showView(contentLayer.getChildAt(contentLayer.getChildCount() - 1));
        }

        sceneController.popHandler();

        // バックスタックのカウント
        if (sceneController.handlerCount() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false at the first busy source, and true only when the four sync types checked,
     * pending downloads and pending purchase work are all inactive.
     */
    public final boolean isSyncIdle() {
        // 各種処理がアイドル状態かどうかをチェック
        if (syncManager.isSyncing(SyncConfig.SyncType.CONTENT)) {
            // コンテンツ情報同期処理中
            return false;
        }
        if (syncManager.isSyncing(SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND)) {
            // 利用者コンテンツリストの同期処理中
            return false;
        }
        if (syncManager.isSyncing(SyncConfig.SyncType.MAIN_SHELF)) {
            // メインシェルフ表示更新処理中
            return false;
        }
        if (downloadManager.hasRequests()) {
            // ダウンロード要求完了待ち
            return false;
        }
        if (purchaseContentsManager.hasPendingWork()) {
            // コンテンツの購入処理中
            return false;
        }
        if (syncManager.isSyncing(SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL)) {
            // 全てのコンテンツのダウンロード処理中
            return false;
        }
        return true;
    }

    public static void removeObservers(final AccountAuthActivity activity, final Observer observer) {
        // 指定されたリスナーを削除
        activity.syncManager.removeSyncObserver(observer);
        activity.purchaseContentsManager.deleteObserver(observer);
        activity.downloadServiceManager.deleteObserver(observer);
    }

    public static void stopBackgroundTasks(AccountAuthActivity activity) {
        // 現在実行中の同期処理を中断
        activity.syncManager.cancelSync();
        // 購入処理や、ダウンロード処理を中断
        activity.purchaseContentsManager.cancelPurchaseProcess();
        activity.downloadManager.cancelAllRequests();
    }

    /**
     * Wraps one device-list request as an Observable; result stays null until the connection's
     * callback stores a response.
     */
    protected class DeviceListAsyncTaskExecutor extends Observable {
        public ListDevicesResponseData result = null;

        public DeviceListAsyncTaskExecutor() {
        }

        @Override
        public void addObserver(Observer observer) {
            // Gives an already received result straight to a late observer, so observers added
            // after the response still get it; earlier ones are notified from execute's callback.
            super.addObserver(observer);
            // 既に結果を取得済みの場合は、すぐに通知する
            if (hasResult()) {
                observer.update(this, result);
            }
        }

        public final DeviceListAsyncTaskExecutor execute(String address, String password) {
            // Clears any earlier result, then starts the request. The callback stores the response
            // values, ignoring msg and the result code, then notifies observers. setChanged is
            // required because Observable only notifies when its changed flag is set. If values is
            // null, observers receive null and hasResult stays false.
            result = null;
            // 登録済みの端末一覧を取得する
            getConnection().requestListDevices(address, password, new ConnectionResultListener() {
                @Override
                public void onResult(String msg, int result, Object values) {
                    setResult((ListDevicesResponseData) values);
                    setChanged();
                    notifyObservers(getResult());
                    clearChanged();
                }
            });
            return this;
        }

        private ListDevicesResponseData getResult() {
            return result;
        }

        private ListDevicesResponseData setResult(ListDevicesResponseData responseData) {
            result = responseData;
            return result;
        }

        public final boolean hasResult() {
            return (result != null);
        }
    }
    public final DeviceListAsyncTaskExecutor fetchDeviceList(String address, String password) {
        // 登録済みの端末一覧の取得を開始する
        return new DeviceListAsyncTaskExecutor().execute(address, password);
    }
}
