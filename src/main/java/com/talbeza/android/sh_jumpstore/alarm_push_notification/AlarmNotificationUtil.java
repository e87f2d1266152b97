/*
 * Posts and clears the alarm notifications. showAlarmNotification builds a launch intent for the
 * work and loads the large icon with Glide. Whether or not the load succeeds, it then posts the
 * notification, resets the work's alarm request code in the database, records the request code as
 * pushed, and drops the alarm from AlarmUtil's cached list. cancelAllNotifications cancels each id
 * recorded as pushed and then empties that record.
 */
package com.talbeza.android.sh_jumpstore.alarm_push_notification;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_jumpstore.notification.NotificationManagerWrapper;
import com.talbeza.android.sh_jumpstore.util.NotificationUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.List;

public class AlarmNotificationUtil {
    /**
     * Only ids stored through AlarmUtil.updatePushedNotifications are cancelled. The record is
     * then reset, and the 0 passed alongside is ignored in reset mode.
     */
    public static void cancelAllNotifications(Context context) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Integer> notificationIds = AlarmUtil.getPushedNotificationIds(context);
        for (Integer id : notificationIds) {
            notificationManager.cancel(id);
        }
        AlarmUtil.updatePushedNotifications(context, 0, true);
    }
    public static void showAlarmNotification(Context context, final String workId, String title, final String content, String largeIconUrl, int requestCode){
        final Intent intent = createAlarmIntent(context, workId);
        final Context contextFin = context;
        final String titleFin = title;
        final int requestCodeFin = requestCode;

        // Loads the large icon asynchronously at its original size (Integer.MIN_VALUE for both
        // dimensions); the notification is posted when the bitmap is ready, or without a large icon
        // if the load fails.
        Glide.with(context).load(largeIconUrl).asBitmap().override(Integer.MIN_VALUE, Integer.MIN_VALUE).centerCrop()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // The same requestCode is recorded as pushed and used to drop the cached
                        // alarm entry, so later cancellation and reboot handling no longer see it
                        // as pending.
                        NotificationUtils.buildSeriesRentalNotification(contextFin, intent, new NotificationManagerWrapper(contextFin), requestCodeFin, titleFin, content, resource);
                        ((PBApplication)contextFin.getApplicationContext()).getDatabaseManager().setAlarmRequestCode(workId, 0);
                        AlarmUtil.updatePushedNotifications(contextFin, requestCodeFin, false);
                        AlarmUtil.removeAlarm(contextFin, requestCodeFin);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        // A failed icon load still posts the notification, passing a null bitmap
                        // and a null animation through the success path.
                        onResourceReady(null, null);
                    }
                });
    }
    /**
     * The work id is appended as is to the deep link's work_id query parameter, and
     * ExtensionSchemeUtils turns that link into the launch intent.
     */
    public static Intent createAlarmIntent(Context context, final String workId){
        return ExtensionSchemeUtils.createLaunchIntent(context,
                "com-access-store://freewait?work_id=" + workId);
    }
}
