/*
 * Posts the big-picture notification for a message that PublusFirebaseMessagingService schedules
 * through Firebase JobDispatcher on devices below API 23. It reads the same six extras the service
 * puts into the job bundle. It then follows the same steps as PublusFCMWorker: choose a string
 * resource from the collapse key, look up the notification id, build the launch intent from the
 * url and post.
 */
package com.talbeza.android.sh_jumpstore.firebase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_jumpstore.notification.NotificationManagerWrapper;
import com.talbeza.android.sh_jumpstore.util.NotificationUtils;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.SimpleJobService;

/**
 * Android 6.0未満での通知の処理を行うJobサービスクラスです。
 */
public class PublusJobService extends SimpleJobService {
	@Override
	public int onRunJob(JobParameters parameters) {
		// The service always sets extras when it schedules this job, so this branch covers only a
		// job delivered without them.
		if (parameters.getExtras() == null) {
			// 再試行
			return 1;
		}

		Context context = getApplicationContext();
		Bundle bundle = parameters.getExtras();
		final String message = bundle.getString("message");
		final String title = bundle.getString("title");
		final String url = bundle.getString("url");
		final String iconUrl = bundle.getString("large_icon_url");
		final String pictureUrl = bundle.getString("picture_url");
		final String collapseKey = bundle.getString("collapse_key");
		int contentTextStringId = (!collapseKey.equals(PublusFirebaseMessagingService.COLLAPSE_KEY_NEW_PUB_NOTIFICATION)
				&& !collapseKey.equals(PublusFirebaseMessagingService.COLLAPSE_KEY_CONTENTS_NOTIFICATION))
				? R.string.notification_channel_id_default
				: R.string.notification_channel_id_new;
		// The service stores only a mapped collapse key, so this lookup finds an id.
		int notificationId = PublusFirebaseMessagingService.notificationIdByCollapseKey.get(collapseKey);
		Intent launchIntent = ExtensionSchemeUtils.createLaunchIntent(context, url);
		NotificationUtils.buildBigPictureNotification(context, launchIntent, new NotificationManagerWrapper(context)
				, notificationId, contentTextStringId, title, message, iconUrl, pictureUrl);
		// 成功
		return 0;
	}
}
