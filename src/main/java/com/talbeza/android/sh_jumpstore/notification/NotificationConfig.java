/*
 * Static table, filled once at class load, that maps each channel-ID string resource to the name
 * resource and importance used when that channel is created.
 * NotificationManagerWrapper.createNotificationChannel looks its entries up here.
 */
package com.talbeza.android.sh_jumpstore.notification;

import android.app.NotificationManager;

import com.talbeza.android.sh_jumpstore.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Notification Channel の設定を保持する。
 */
public class NotificationConfig {

    /**
     * Notification Channel の設定。
     */
    public static class NotificationInfo {
        /** Notification Channel の表示名に使う文字列リソースのID */
        public final int nameResId;

        /** Notification Channel の importance */
        public final int importance;

        public NotificationInfo(int nameResId, int importance) {
            this.nameResId = nameResId;
            this.importance = importance;
        }
    }

    /**
     * Keys are the string resource IDs of channel IDs; createNotificationChannel fails with a
     * NullPointerException for any ID not registered here.
     */
    public static final Map<Integer, NotificationInfo> channelInfos;
    static {
        // Keys are int resource IDs, not channel ID strings, so lookups must pass R.string values.
        channelInfos = new HashMap<Integer, NotificationInfo>();
        channelInfos.put(R.string.notification_channel_id_default,
                new NotificationInfo(R.string.notification_channel_name_default,
                        NotificationManager.IMPORTANCE_DEFAULT));
        channelInfos.put(R.string.notification_channel_id_new,
                new NotificationInfo(R.string.notification_channel_name_new,
                        NotificationManager.IMPORTANCE_DEFAULT));
        // Of the four channels registered here, only the download channel uses IMPORTANCE_LOW,
        // which makes no sound.
        channelInfos.put(R.string.notification_channel_id_download,
                new NotificationInfo(R.string.notification_channel_name_download,
                        NotificationManager.IMPORTANCE_LOW));
        channelInfos.put(R.string.notification_channel_id_series_rental,
                new NotificationInfo(R.string.notification_channel_name_series_rental,
                        NotificationManager.IMPORTANCE_DEFAULT));
    }
}
