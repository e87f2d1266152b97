/*
 * Handles the pre-API-23 alarm broadcast on IntentService's worker thread. It reads the alarm
 * fields from the intent and loads the large icon synchronously with Glide. It then posts the
 * notification, resets the work's request code in the database, records the code as pushed, and
 * removes the cached alarm. Each path ends with completeWakefulIntent, which releases the wake
 * lock taken by AlarmBroadcastReceiver.
 */
package com.talbeza.android.sh_jumpstore.alarm_push_notification;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.notification.NotificationManagerWrapper;
import com.talbeza.android.sh_jumpstore.util.NotificationUtils;
import com.bumptech.glide.Glide;

import java.util.concurrent.ExecutionException;

/**
 * アラーム通知 Serviceクラス<br>
 */
public class AlarmWakefulService extends IntentService {

	public AlarmWakefulService() {

		super("AlarmWakefulService");
	}

	@Override
	public void onHandleIntent(Intent intent) {
		final Context context = this;

		Bundle bundle = intent.getExtras();
		// Without extras there is nothing to show, but the wake lock must still be released.
		if(bundle == null){
			WakefulBroadcastReceiver.completeWakefulIntent(intent);
			return;
		}
		final int requestCode = bundle.getInt(AlarmUtil.KEY_ALARM_REQUEST_CODE, 0);
		final String workId = bundle.getString(AlarmUtil.KEY_ALARM_WORK_ID, "");
		final String title = bundle.getString(AlarmUtil.KEY_ALARM_CONTENT_TITLE, "") + getString(R.string.notification_alarm_title);
		final String content = bundle.getString(AlarmUtil.KEY_ALARM_CONTENT, "");
		String largeIcon = bundle.getString(AlarmUtil.KEY_ALARM_LARGE_ICON, "");
		String bigPicture = bundle.getString(AlarmUtil.KEY_ALARM_BIG_PICTURE, "");

		final Intent intentFin = AlarmNotificationUtil.createAlarmIntent(context, workId);
		try {
			// The icon edge is the large icon size minus a margin on each side; for example, 64 px
			// with a 4 px margin gives 56 px.
			int iconSize = context.getResources().getDimensionPixelSize(R.dimen.notification_large_icon_size)
					- context.getResources().getDimensionPixelSize(R.dimen.notification_large_icon_margin) * 2;
			Bitmap largeIconImage = null;
			try {
				// get() blocks until the bitmap is decoded, which is acceptable here because
				// onHandleIntent runs off the main thread.
				largeIconImage = Glide.with(context).load(largeIcon).asBitmap().centerCrop().into(iconSize, iconSize).get();
			} catch (ExecutionException e) {
				// The icon failed to load; the notification is posted without it.
				e.printStackTrace();
			}
			NotificationUtils.buildSeriesRentalNotification(context, intentFin, new NotificationManagerWrapper(context), requestCode, title, content, largeIconImage);
			((PBApplication)context.getApplicationContext()).getDatabaseManager().setAlarmRequestCode(workId, 0);
			AlarmUtil.updatePushedNotifications(context, requestCode, false);
			AlarmUtil.removeAlarm(context, requestCode);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			WakefulBroadcastReceiver.completeWakefulIntent(intent);
		}
	}
}
