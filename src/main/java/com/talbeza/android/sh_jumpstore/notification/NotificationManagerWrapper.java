/*
 * Wraps the system NotificationManager for posting, cancelling and reading notifications, and for
 * creating channels from the settings in NotificationConfig. Each call goes straight to the
 * manager fetched once in the constructor.
 */
package com.talbeza.android.sh_jumpstore.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * {@link NotificationManager} のラッパー。
 */
public class NotificationManagerWrapper {

    /** Notification の表示や更新に使う {@link NotificationManager} */
    public final NotificationManager manager;

    public NotificationManagerWrapper(Context context) {
        // Fetched once from the given context and reused by every method.
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * {@link NotificationManager#cancel(int)} に対応する Wrapper
     */
    public boolean cancelNotification(final int notificationId) {
        // Always returns true; the boolean carries no outcome from the manager.
        manager.cancel(notificationId);
        return true;
    }

    /**
     * {@link NotificationManager#notify(int, Notification)} に対応する Wrapper
     */
    public boolean postNotification(final int notificationId, final Notification notification) {
        // Always returns true, like cancelNotification.
        manager.notify(notificationId, notification);
        return true;
    }

    /**
     * {@link NotificationManager#getNotificationChannel(String)} に対応する Wrapper
     * @param channelId 取得したいチャンネルのID
     */
    public NotificationChannel getNotificationChannel(final String channelId) {
        return manager.getNotificationChannel(channelId);
    }

    /**
     * Notification Channel を新規に作成する。
     * @param channelIdResId 作成したい Notification Channel の ID を表す文字列のリソースID
     */
    public void createNotificationChannel(final Context context, final int channelIdResId) {
        // The channel ID and name are resolved from string resources at call time, so they follow
        // the context's current locale. NotificationChannel needs API level 26 or higher.
        NotificationConfig.NotificationInfo info = NotificationConfig.channelInfos.get(channelIdResId);
        String id = context.getString(channelIdResId);
        String name = context.getString(info.nameResId);
        NotificationChannel channel = new NotificationChannel(id, name, info.importance);
        manager.createNotificationChannel(channel);
    }
}
