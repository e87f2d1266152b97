/*
 * Posts a big-picture notification on API 23 and later, using the message fields that
 * PublusFirebaseMessagingService.onMessageReceived puts into the work input data. It picks one of
 * two string resources from the collapse key and looks up the notification id for that key. It
 * then builds the launch intent from the url and hands everything to NotificationUtils, reporting
 * success every time.
 */
package com.talbeza.android.sh_jumpstore.firebase;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_jumpstore.notification.NotificationManagerWrapper;
import com.talbeza.android.sh_jumpstore.util.NotificationUtils;

/**
 *  FCMのプッシュ通知を行うWorkerクラス
 * AndroidM{api23} 以上で利用
 * 以下のバージョンの場合は、Jobサービスを使用して通知を行う
 */
public class PublusFCMWorker extends Worker {

	public PublusFCMWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);
	}

	@NonNull
	@Override
	public Result doWork() {
		Context context = getApplicationContext();
		Data inputData = getInputData();
		final String message = inputData.getString("message");
		final String title = inputData.getString("title");
		final String url = inputData.getString("url");
		final String iconUrl = inputData.getString("large_icon_url");
		final String pictureUrl = inputData.getString("picture_url");
		final String collapseKey = inputData.getString("collapse_key");
		// New-publication and contents notifications use notification_channel_id_new; the other
		// two keys use notification_channel_id_default.
		int contentTextStringId = (!collapseKey.equals(PublusFirebaseMessagingService.COLLAPSE_KEY_NEW_PUB_NOTIFICATION)
				&& !collapseKey.equals(PublusFirebaseMessagingService.COLLAPSE_KEY_CONTENTS_NOTIFICATION))
				? R.string.notification_channel_id_default
				: R.string.notification_channel_id_new;
		// The sender maps a missing or unknown collapse key to other_no1_notification, so the key
		// enqueued with this work is always present in the map and the lookup finds an id.
		int notificationId = PublusFirebaseMessagingService.notificationIdByCollapseKey.get(collapseKey);
		Intent launchIntent = ExtensionSchemeUtils.createLaunchIntent(context, url);
		NotificationUtils.buildBigPictureNotification(context, launchIntent, new NotificationManagerWrapper(context)
				, notificationId, contentTextStringId, title, message, iconUrl, pictureUrl);
		return Result.success();
	}
}
