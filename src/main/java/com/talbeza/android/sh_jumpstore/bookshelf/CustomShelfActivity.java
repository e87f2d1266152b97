/*
 * A base activity for the shelf screens. onCreate subscribes observers to the application's
 * network connection and account manager, and onDestroy removes them. onResume checks storage and
 * finishes on failure; otherwise it registers a storage broadcast receiver and a
 * CustomEventReceiver, both released in onPause. Key events are swallowed until foregroundRunnable
 * sets foreground, 300 ms after a resume that got that far.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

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
 * 本棚関連画面のActivity。
 *
 */
public class CustomShelfActivity extends AppCompatActivity {
    public BroadcastReceiver storageResultReceiver;
    /**
     * Cleared through clearStorageCheck. While it is true and the application reports ready, the
     * activity finishes on resume.
     */
    public volatile boolean checkStorageOnResume = true;
    /**
     * False on creation and on every pause. Only foregroundRunnable sets it to true.
     */
    public boolean foreground = false;
    public MGPurchaseContentsManager purchaseManager = null;
    public NetworkConnection networkConnection = null;
    public CustomEventReceiver eventReceiver = null;

    public void clearStorageCheck() {
        checkStorageOnResume = false;
    }

    /**
     * Called by finishObserver when the account manager sends an Integer.
     */
    public void closeActivity() {
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 画面表示直後はキーイベントを無視する
        if (!foreground) return true;
        // A key event the normal dispatch does not consume is passed to DebugUtils, whose result
        // is returned.
        if (!super.dispatchKeyEvent(event)) {
            return DebugUtils.handleKeyEvent(this, purchaseManager, networkConnection,event);
        }else{
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PBApplication application = (PBApplication) getApplication();
        application.getNetworkConnection().addObserver(networkObserver);
        purchaseManager = application.getPurchaseContentsManager();
        networkConnection = application.getNetworkConnection();
        application.getAccountManager().addObserver(finishObserver);
    }

    @Override
    public void onDestroy() {
        PBApplication application = (PBApplication) getApplication();
        application.getNetworkConnection().deleteObserver(networkObserver);
        application.getAccountManager().deleteObserver(finishObserver);
        // Closes dialogs tied to this activity before the superclass tears it down.
        MGDialogManager.dismissDialogsOfContext(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Cancels a pending foregroundRunnable so foreground cannot turn true after the pause.
        handler.removeCallbacks(foregroundRunnable);
        foreground = false;
        super.onPause();
        // Null checks are needed because onResume can return before registering. Nulling the field
        // prevents a second unregister on a later pause.
        if (storageResultReceiver != null) {
            unregisterReceiver(storageResultReceiver);
            storageResultReceiver = null;
        }
        if (eventReceiver != null) {
            eventReceiver.unregister();
            eventReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        PBApplication application = (PBApplication) getApplication();
        // Finishing here skips the receivers and the 300 ms timer, so foreground stays false.
        if (checkStorageOnResume && application.isReady()) {
            finish();
            return;
        }
        // Both ERROR and SETTING_REQUEST finish at once. Only other results go on to register the
        // receiver.
        MGFileManager.StorageUpdateResult result = application.getFileManager().updateStorage(false);
        if (result == MGFileManager.StorageUpdateResult.ERROR) {
            finish();
            return;
        } else if (result == MGFileManager.StorageUpdateResult.SETTING_REQUEST) {
            finish();
            return;
        } else {
            storageResultReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any broadcast matching MGFileManager's filter arrives here. The error action
                    // always finishes, while the setting-request action finishes unless the
                    // receiving context is SettingDownloadTargetActivity.
                    if (intent.getAction().equals("com.talbeza.android.sh_jumpstoreStorageManager.ACTION_STORAGE_UPDATE_RESULT_ERROR")) {
                        finish();
                    } else if (intent.getAction().equals("com.talbeza.android.sh_jumpstoreStorageManager.ACTION_STORAGE_UPDATE_RESULT_SETTING_REQUEST")) {
                        if (!(context instanceof SettingDownloadTargetActivity)) {
                            finish();
                        }
                    }
                }
            };
            registerReceiver(storageResultReceiver, MGFileManager.getStorageIntentFilter());
        }

        // Key input stays ignored for 300 ms after each resume.
        handler.postDelayed(foregroundRunnable, 300);

        // A new receiver is created on each resume, and onPause unregisters and drops it.
        eventReceiver = new CustomEventReceiver(this, application.getDatabaseManager(), application.getAccountManager());
        eventReceiver.register();

        CustomEventReceiverService.notifyActivityResumed();
    }

    /**
     * The no-argument Handler binds to the current thread's Looper. The field initializer runs
     * while the activity is constructed, so callbacks run on that thread.
     */
    public final Handler handler = new Handler();
    public final Runnable foregroundRunnable = new Runnable() {
        @Override
        public void run() {
            foreground = true;
        }
    };

    /**
     * 通信の状態変化を通知されるObserver。
     */
    public final Observer networkObserver = new Observer() {
        @Override
        public void update(Observable oserver, Object data) {
            // Notifications must carry an ObserverNotificationInfo, or the cast throws
            // ClassCastException.
            ObserverNotificationInfo info = (ObserverNotificationInfo) data;
            MGDialogManager.showConnectionErrorDialog(CustomShelfActivity.this, info.networkConnectionInfo);
        }
    };

    public final Observer finishObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // Only Integer payloads close the screen, and the value itself is not read.
            if (!(data instanceof Integer)) return;
            // 通知を受けたら画面を閉じる
            closeActivity();
        }
    };
}
