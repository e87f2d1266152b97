package com.talbeza.android.sh_jumpstore.debug_window;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.talbeza.android.sh_jumpstore.notification.NotificationManagerWrapper;
import com.talbeza.android.sh_jumpstore.util.NotificationUtils;

/**
 * デバッグウィンドウを表示するためのサービス
 */
public class DebugWindowServise extends Service {
    public DebugWindowServise() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Serviceをforegroundに留め置く
        startForeground(4, NotificationUtils.buildNotification(getApplicationContext(), intent, new NotificationManagerWrapper(getApplicationContext()), 0, "デバッグウィンドウ"));

        // DebugWindow.instance must be set before this service starts, otherwise this throws
        // NullPointerException. It lives only in this process, so the system is not asked to
        // restart the service after the process dies.
        DebugWindow.instance.show();
        return START_NOT_STICKY;
    }
}
