package com.talbeza.android.sh_jumpstore.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.notification.NotificationManagerWrapper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 通知の生成と表示を行うユーティリティ。
 * 通知は Notification Channel (Android 8.0 以降) を必要に応じて作成してから表示する。
 */
public class NotificationUtils {

    /**
     * Notification Channel が使える OS かを返す。
     * @return Android 8.0 以降なら true
     */
    public static boolean isChannelSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * 標準チャンネルの通知を生成して表示する。
     * @param context Context
     * @param intent 通知タップ時に起動する Activity の Intent
     * @param wrapper 表示に使う NotificationManagerWrapper
     * @param notificationId 通知ID。0 の場合は生成のみ行い、表示は呼び出し元 (startForeground など) に任せる
     * @param text 通知の本文
     * @return 生成した通知
     */
    public static Notification buildNotification(Context context, Intent intent, NotificationManagerWrapper wrapper,
                                                 int notificationId, String text) {
        // notificationId also becomes the PendingIntent request code, so every build with 0 shares
        // request code 0.
        NotificationCompat.Builder builder = createBuilder(context, intent, wrapper, notificationId,
                R.string.notification_channel_id_default, context.getString(R.string.app_name), text);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        Notification notification = builder.build();
        if (notificationId != 0) {
            wrapper.postNotification(notificationId, notification);
        }
        return notification;
    }

    /**
     * プッシュ通知を表示する。アイコン画像と大きな画像は URL から取得し、
     * 取得できなかった場合は画像なしの通知とする。ネットワークを使うため、メインスレッド以外で呼ぶこと。
     * @param context Context
     * @param intent 通知タップ時に起動する Activity の Intent
     * @param wrapper 表示に使う NotificationManagerWrapper
     * @param notificationId 通知ID
     * @param channelIdResId 通知チャンネルIDの文字列リソースID
     * @param title タイトル (null の場合はアプリ名)
     * @param message 本文
     * @param iconUrl ラージアイコン画像の URL (null 可)
     * @param pictureUrl 展開時に表示する画像の URL (null 可)
     * @return 生成した通知
     */
    public static Notification buildBigPictureNotification(Context context, Intent intent, NotificationManagerWrapper wrapper,
                                                           int notificationId, int channelIdResId, String title,
                                                           String message, String iconUrl, String pictureUrl) {
        NotificationCompat.Builder builder = createBuilder(context, intent, wrapper, notificationId, channelIdResId,
                TextUtils.isEmpty(title) ? context.getString(R.string.app_name) : title, message);
        // Each download blocks, with up to 10 s to connect and 10 s per read, once for the icon
        // and again for the picture.
        Bitmap icon = loadBitmap(iconUrl);
        if (icon != null) {
            builder.setLargeIcon(icon);
        }
        Bitmap picture = loadBitmap(pictureUrl);
        if (picture != null) {
            // The summary text stands in for the message while the picture is expanded.
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture).setSummaryText(message));
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }
        Notification notification = builder.build();
        wrapper.postNotification(notificationId, notification);
        return notification;
    }

    /**
     * 待てば無料 (シリーズレンタル) の通知を表示する。
     * @param context Context
     * @param intent 通知タップ時に起動する Activity の Intent
     * @param wrapper 表示に使う NotificationManagerWrapper
     * @param requestCode アラームのリクエストコード。通知IDとしても使う
     * @param title タイトル
     * @param content 本文
     * @param largeIcon ラージアイコン (null 可)
     * @return 生成した通知
     */
    public static Notification buildSeriesRentalNotification(Context context, Intent intent, NotificationManagerWrapper wrapper,
                                                             int requestCode, String title, String content, Bitmap largeIcon) {
        NotificationCompat.Builder builder = createBuilder(context, intent, wrapper, requestCode,
                R.string.notification_channel_id_series_rental, title, content);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
        Notification notification = builder.build();
        // requestCode serves as alarm code, notification ID and PendingIntent request code, so
        // distinct codes keep both notification and tap target apart.
        wrapper.postNotification(requestCode, notification);
        return notification;
    }

    /** チャンネルを用意し、共通の設定をした Builder を返す */
    public static NotificationCompat.Builder createBuilder(Context context, Intent intent, NotificationManagerWrapper wrapper,
                                                           int requestCode, int channelIdResId, String title, String text) {
        String channelId = context.getString(channelIdResId);
        // The channel is created only when it is missing. Before Android 8.0 no channel is needed,
        // and the id has no effect.
        if (isChannelSupported() && wrapper.getNotificationChannel(channelId) == null) {
            wrapper.createNotificationChannel(context, channelIdResId);
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 12 refuses a PendingIntent without a mutability flag in apps targeting it.
            // FLAG_IMMUTABLE exists from API 23.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // An equal Intent with the same request code returns the existing PendingIntent, and
        // FLAG_UPDATE_CURRENT replaces its extras. An older notification with that code then opens
        // with the newest extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, flags);
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notify_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
    }

    /** URL から画像を取得する。取得できない場合は null */
    public static Bitmap loadBitmap(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            // A non-HTTP URL such as file: makes this cast fail, and the catch below turns that
            // into null.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // HttpURLConnection follows redirects only within one protocol. An http URL
            // redirecting to https therefore ends here as a 3xx, with no image.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                // decodeStream returns null for data that is not an image, which callers treat as
                // no image.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            Log.w("PUBLIS", "NotificationUtils:loadBitmap failed : " + url, e);
            return null;
        } finally {
            if (connection != null) {
                // This runs on every path, including the early non-200 return.
                connection.disconnect();
            }
        }
    }
}
