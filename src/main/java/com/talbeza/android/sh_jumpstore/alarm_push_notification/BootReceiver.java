/*
 * On any received broadcast, cancels all alarms and then walks the cached alarm list from
 * AlarmUtil. An alarm whose next recovery time has passed is posted as a notification at once. One
 * still in the future is removed from the cache and scheduled again for the remaining delay, which
 * adds it back to the cache.
 */
package com.talbeza.android.sh_jumpstore.alarm_push_notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.connect.gson.PushNotificaitonDataForGson;
import com.talbeza.android.sh_jumpstore.notification.NotificationManagerWrapper;
import com.talbeza.android.sh_jumpstore.util.NotificationUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.ArrayList;
import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// アラーム設定をキャンセルする
		AlarmUtil.cancelAllAlarms(context);

		// Cancelling leaves the cached list intact, so it can be read here to rebuild the alarms.
		ArrayList<PushNotificaitonDataForGson> alarmList = AlarmUtil.getAlarmList(context);
		if (alarmList == null) {
			return;
		}

		for (PushNotificaitonDataForGson alarmData : alarmList) {
			long recoverySaleEndTime = alarmData.getNextRecoveryTime();
			// A recovery time before now means the alarm is overdue and is posted now instead of
			// rescheduled; for example, a time 5 minutes ago takes this branch.
			if(recoverySaleEndTime < Calendar.getInstance().getTimeInMillis()) {
				// API 23 and later reuse AlarmNotificationUtil, which loads the icon at full size.
				// The branch below sizes the icon to the notification dimensions but does the same
				// bookkeeping.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					final String workId = alarmData.getWorkId();
					final String title = alarmData.getTitle() + context.getString(R.string.notification_alarm_title);
					final String content = alarmData.getContent();
					String largeIcon = alarmData.getLargeIcon();
					String bigPicture = alarmData.getBigPicture();
					final int requestCode = alarmData.getRequestCode();

					AlarmNotificationUtil.showAlarmNotification(context, workId, title, content, largeIcon, requestCode);
				} else {
					final String workId = alarmData.getWorkId();
					final String title = alarmData.getTitle() + context.getString(R.string.notification_alarm_title);
					final String content = alarmData.getContent();
					String largeIcon = alarmData.getLargeIcon();
					String bigPicture = alarmData.getBigPicture();
					final int requestCode = alarmData.getRequestCode();

					final Intent intentFin = AlarmNotificationUtil.createAlarmIntent(context, workId);
					int iconSize = context.getResources().getDimensionPixelSize(R.dimen.notification_large_icon_size)
							- context.getResources().getDimensionPixelSize(R.dimen.notification_large_icon_margin) * 2;
					Glide.with(context).load(largeIcon).asBitmap().override(iconSize, iconSize).centerCrop()
							.into(new SimpleTarget<Bitmap>() {
								@Override
								public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
									NotificationUtils.buildSeriesRentalNotification(context, intentFin, new NotificationManagerWrapper(context), requestCode, title, content, resource);
									((PBApplication) context.getApplicationContext()).getDatabaseManager().setAlarmRequestCode(workId, 0);
									AlarmUtil.updatePushedNotifications(context, requestCode, false);
									AlarmUtil.removeAlarm(context, requestCode);
								}

								@Override
								public void onLoadFailed(Exception e, Drawable errorDrawable) {
									// A failed icon load still posts the notification, just
									// without a large icon.
									onResourceReady(null, null);
								}
							});
				}
				// The overdue entry stays cached until the notification callback removes it.
				continue;
			}

			// Removal comes first because scheduleAlarm appends a new entry. Both calls edit a
			// freshly loaded copy of the stored list, not alarmList, so this loop is unaffected.
			AlarmUtil.removeAlarm(context,alarmData.getRequestCode());

			// The delay is zero or more here; for example, a recovery time 90000 ms ahead
			// schedules the alarm 90000 ms from now and stores recoverySaleEndTime again for the
			// next rebuild.
			long delayMillis = recoverySaleEndTime - Calendar.getInstance().getTimeInMillis();
			AlarmUtil.scheduleAlarm(context, delayMillis, recoverySaleEndTime, alarmData.getRequestCode(), alarmData.getWorkId(), alarmData.getTitle(), alarmData.getContent(), alarmData.getLargeIcon(), alarmData.getBigPicture());
		}
	}
}
