/*
 * Base Activity that ties each screen to app-wide state held by PBApplication. onCreate registers
 * network-error and account observers that onDestroy removes; onResume checks app readiness and
 * storage, finishing the screen on failure, then registers a storage broadcast receiver and a
 * CustomEventReceiver that onPause unregisters. Key input is ignored until 300 ms after each
 * resume, and keys the view hierarchy does not handle go to DebugUtils.
 */
package com.talbeza.android.sh_jumpstore.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.content.CustomEventReceiver;
import com.talbeza.android.sh_jumpstore.content.CustomEventReceiverService;
import com.talbeza.android.sh_jumpstore.preference.SettingDownloadTargetActivity;
import com.talbeza.android.sh_jumpstore.util.DebugUtils;

import java.util.Observable;
import java.util.Observer;

/**
 * アプリ共通の処理（Observerの登録・解除、ストレージ状態の確認、イベント受信の登録・解除）を
 * 行うActivityのベースクラス。
 */
public class CustomActivity extends Activity {

    /**
     * Read in onResume; volatile so a change from another thread is seen. Calling
     * disableStorageCheck before onResume skips only the readiness check, not the storage update
     * check.
     */
    public volatile boolean storageCheckEnabled = true;

    public MGPurchaseContentsManager purchaseContentsManager = null;
    public NetworkConnection networkConnection = null;
    public CustomEventReceiver eventReceiver = null;
    public BroadcastReceiver storageReceiver;
    /**
     * False until resumeRunnable runs after resume, and again from onPause on; dispatchKeyEvent
     * drops every key while it is false.
     */
    public boolean resumed = false;

    // onResume後、キー入力を受け付けるまでの待機用。
    public final Handler handler = new Handler();
    public final Runnable resumeRunnable = new Runnable() {
        @Override
        public void run() {
            resumed = true;
        }
    };

    /**
     * onResume時の準備状態チェックを無効化します。
     */
    public void disableStorageCheck() {
        storageCheckEnabled = false;
    }

    /**
     * このActivityを終了します。
     */
    public void finishActivity() {
        finish();
    }

    /**
     * onResume直後はキー入力を破棄する。
     * 処理されなかったキーはDebugUtilsに渡す。
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true marks the key as consumed, so nothing else sees it.
        if(!resumed) {
            return true;
        }
        boolean ret = super.dispatchKeyEvent(event);
        if(!ret){
            // Keys no view handled are offered to DebugUtils with the managers set in onCreate.
            ret = DebugUtils.handleKeyEvent(this, purchaseContentsManager, networkConnection, event);
        }
        return ret;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // オブザーバの登録
        PBApplication application = (PBApplication) getApplication();
        // networkの通信エラー復帰処理を登録。
        NetworkConnection connection = application.getNetworkConnection();
        // Each observer added here is removed in onDestroy; the two must stay paired.
        connection.addObserver(networkObserver);
        
        purchaseContentsManager = application.getPurchaseContentsManager();
        
        networkConnection = application.getNetworkConnection();

        application.getAccountManager().addObserver(accountObserver);
    }

    @Override
    public void onDestroy(){
        PBApplication application = (PBApplication) getApplication();
        // networkの通信エラー復帰処理を解除。
        NetworkConnection connection = application.getNetworkConnection();
        connection.deleteObserver(networkObserver);
        application.getAccountManager().deleteObserver(accountObserver);

        // Dialogs tied to this activity are dismissed before the activity is torn down.
        MGDialogManager.dismissDialogsOfContext(this);
        super.onDestroy();
    }

    /** ポーズ状態に遷移した時点で呼び出されます.*/
    @Override
    public void onPause() {
        // Cancelling the pending runnable stops a pause within 300 ms of resume from later setting
        // resumed back to true.
        handler.removeCallbacks(resumeRunnable);
        resumed = false;

        super.onPause();

        if(storageReceiver != null){
            unregisterReceiver(storageReceiver);
            // Nulled so a later onPause without a matching onResume does not unregister twice.
            storageReceiver = null;
        }

        if (eventReceiver != null) {
            eventReceiver.unregister();
            eventReceiver = null;
        }
    }

    /** レジューム状態に遷移したとき呼び出されます.*/
    @Override
    public void onResume() {
        super.onResume();
        
        PBApplication application = (PBApplication) getApplication();
        // Returning before registration leaves both receivers null, which onPause tolerates.
        if(storageCheckEnabled && !application.isReady()){
            finish();
            return;
        }
        // 画面復帰の度にチェックを行う。
        MGFileManager.StorageUpdateResult result = application.getFileManager().updateStorage(false);
        // ERROR always finishes; SETTING_REQUEST finishes every screen except
        // SettingDownloadTargetActivity.
        if(result == MGFileManager.StorageUpdateResult.ERROR){
            finish();
            return;
        }
        if(result == MGFileManager.StorageUpdateResult.SETTING_REQUEST && this instanceof SettingDownloadTargetActivity == false){
            finish();
            return;
        }

        // ストレージ更新結果の通知を受け取る。
        storageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast results follow the same rules as the direct check above.
                if(intent.getAction().equals("com.talbeza.android.sh_jumpstoreStorageManager.ACTION_STORAGE_UPDATE_RESULT_ERROR")){
                    finish();
                } else if(intent.getAction().equals("com.talbeza.android.sh_jumpstoreStorageManager.ACTION_STORAGE_UPDATE_RESULT_SETTING_REQUEST")){
                    if(context instanceof SettingDownloadTargetActivity == false){
                        finish();
                    }
                }
            }
        };
        registerReceiver(storageReceiver, MGFileManager.getStorageIntentFilter());

        // 300ms後からキー入力を受け付ける。
        handler.postDelayed(resumeRunnable, 300);

        // A fresh receiver is made on each resume and released in onPause.
        eventReceiver = new CustomEventReceiver(this, application.getDatabaseManager(), application.getAccountManager());
        eventReceiver.register();
        CustomEventReceiverService.notifyActivityResumed();
    }

    // 通信エラーの応答用Observer。
    public final Observer networkObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // Assumes every notification from NetworkConnection carries an
            // ObserverNotificationInfo; other data would fail the cast.
            ObserverNotificationInfo info = (ObserverNotificationInfo)data;
            MGDialogManager.showConnectionErrorDialog(CustomActivity.this, info.networkConnectionInfo);
        }
    };

    // アカウント切り替えの応答用Observer。
    public final Observer accountObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // Only Integer payloads close the screen, through the overridable finishActivity;
            // anything else is ignored.
            if(data instanceof Integer == false){
                return;
            }
            // 自分を取り下げる。
            CustomActivity.this.finishActivity();
        }
    };
}
