/*
 * Receives FCM tokens and messages. A token reaches onTokenReceived through fetchAndStoreFcmToken.
 * It is saved in the FCM_TOKEN preferences and, when a device id is available, registered with the
 * store server and with Karte through registerDevice. onNewToken only sets a flag asking for a
 * forced refetch, which fetchAndStoreFcmToken clears. Incoming messages are filtered by the
 * notification settings that saveNotificationSettings copies into the FCM_PROCESS preferences.
 * They are then handed to PublusFCMWorker on API 23 and later, or to PublusJobService below that.
 */
package com.talbeza.android.sh_jumpstore.firebase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;
import com.talbeza.android.sh_jumpstore.preference.PublisPreferenceManager;
import com.firebase.jobdispatcher.Driver;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.ValidationEnforcer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * 【FCM対応】
 * FCMのプッシュ通知を使う為のサービスクラス
 */
public class PublusFirebaseMessagingService extends FirebaseMessagingService {

	public static final String COLLAPSE_KEY_NEW_PUB_NOTIFICATION = "new_pub_notification";
	public static final String COLLAPSE_KEY_OTHER_NO1_NOTIFICATION = "other_no1_notification";
	public static final String COLLAPSE_KEY_OTHER_NO2_NOTIFICATION = "other_no2_notification";
	public static final String COLLAPSE_KEY_CONTENTS_NOTIFICATION = "contents_notification";

	/**
	 * Gives each of the four collapse keys its own resource id, which the worker and the job
	 * service use as the notification id.
	 */
	public static final HashMap<String, Integer> notificationIdByCollapseKey;

	/**
	 * Serves both as the preferences file name and as the key of the stored token inside that
	 * file.
	 */
	public static final String FCM_TOKEN = "FCM_TOKEN";

	/**
	 * Like FCM_TOKEN, this names both the preferences file and the key inside it.
	 */
	public static final String KEY_DEVICE_ID = "KEY_DEVICE_ID";

	private static final String TAG = "PUBLIS";
	public static final String IS_FORCE_GET_FCM_TOKEN = "IS_FORCE_GET_FCM_TOKEN";
	public static final String PUBLUSJOB_SERVICE_TAG = "JOB_SERVISE_TAG";

	static {
		notificationIdByCollapseKey = new HashMap<>();
		notificationIdByCollapseKey.put(COLLAPSE_KEY_NEW_PUB_NOTIFICATION,
				R.id.gcm_collaplse_key_type1);
		notificationIdByCollapseKey.put(COLLAPSE_KEY_OTHER_NO1_NOTIFICATION,
				R.id.gcm_collaplse_key_type2);
		notificationIdByCollapseKey.put(COLLAPSE_KEY_OTHER_NO2_NOTIFICATION,
				R.id.gcm_collaplse_key_type3);
		notificationIdByCollapseKey.put(COLLAPSE_KEY_CONTENTS_NOTIFICATION,
				R.id.gcm_collaplse_key_type4);
	}
	

	/*
	 * FCMの登録トークンを取得して保存する
	 */
	public static void fetchAndStoreFcmToken(final Context context) {
		// 強制取得フラグを解除してからFCMのトークンを取得
		SharedPreferences sharedPreferences = context.getSharedPreferences(FCM_TOKEN, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// The flag is cleared before the asynchronous token request, so an onNewToken that arrives
		// meanwhile sets it again and is not lost.
		editor.putBoolean(IS_FORCE_GET_FCM_TOKEN, false);
		editor.apply();
		FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(@NonNull Task<String> task) {
						// On failure, only a warning is logged; the flag stays cleared, and
						// nothing is saved or registered.
						if (!task.isSuccessful()) {
							Log.w(TAG, "Fetching FCM registration token failed", task.getException());
							return;
						}

						// Get new FCM registration token
						String token = task.getResult();

						onTokenReceived(context, token);
					}
				});
	}

	/* トークンの強制再取得フラグを立てる */
	@Override
	public void onNewToken(String s) {
		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(FCM_TOKEN,
				Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		// The token argument is not stored here; only the flag records that a refetch is needed.
		editor.putBoolean(IS_FORCE_GET_FCM_TOKEN, true);
		editor.apply();
	}

	/**
	 * 通知の設定を、メッセージ受信時に参照できるよう保存。
	 *
	 * @param context
	 */
	public static void saveNotificationSettings(final Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("FCM_PROCESS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// The cast to int expects both preference values to be integers. onMessageReceived reads
		// them back with getInt and treats 0 as notifications off.
		editor.putInt(context.getString(R.string.setting_key_gcm_sequel),
				(int) PublisPreferenceManager.getInstance().getPreferenceValue(R.string.setting_key_gcm_sequel));
		editor.putInt(context.getString(R.string.setting_key_gcm),
				(int) PublisPreferenceManager.getInstance().getPreferenceValue(R.string.setting_key_gcm));
		editor.apply();
	}


	/**
	 * 【FCM対応】
	 * トークンを受け取った時点でやること。
	 * 1.SHAREDPREFERENCEに保存
	 * 2.端末を通知対象として登録
	 */
	public static void onTokenReceived(final Context context, final String token) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(FCM_TOKEN, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// The token is saved before any check, so it is kept even when registration is skipped; a
		// successful server registration later clears it.
		editor.putString(FCM_TOKEN, token);
		editor.apply();

		final String did = context.getSharedPreferences(KEY_DEVICE_ID, Context.MODE_PRIVATE).getString(KEY_DEVICE_ID, null);

		// Android9以下ではdid保存後のみ登録を行う
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && did == null) {
			return;
		}

		// Registration happens only for a PBApplication, or for an Activity whose application is
		// one; any other Context, such as a service, only gets the token saved.
		if(context instanceof PBApplication) {
			PBApplication application = (PBApplication) context;
			MGDatabaseManager databaseManager = application.getDatabaseManager();
			MGAccountManager accountManager = application.getAccountManager();
			// Registration uses application.getDid(), not the did read from preferences.
			registerDevice(context, accountManager, databaseManager, application.getDid(), token);
		} else if(context instanceof Activity) {
			PBApplication application = (PBApplication)((Activity)context).getApplication();
			MGDatabaseManager databaseManager = application.getDatabaseManager();
			MGAccountManager accountManager = application.getAccountManager();
			registerDevice(context, accountManager, databaseManager, application.getDid(), token);
		}
	}

	/**
	 * 端末を通知対象として登録
	 */
	public static void registerDevice(final Context context, final MGAccountManager accountManager, final MGDatabaseManager databaseManager, final String dId, final String token) {
		// registerIfNeeded may return without registering, when a request is already running or an
		// argument is null, while the Karte token registration runs in every case.
		ConnectRegisteringIdObtainedFromFCM.registerIfNeeded(context, accountManager, databaseManager, dId, token);
		KarteConfig.action.registerToken(context, token);
	}

	/**
	 * FCMのプッシュ通知を受け取った時のイベント
	 * AndroidM{api23} 以降はWorkerを使用した通知で対応
	 * 以下のバージョンの場合はJobサービスを使用した通知に対応
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		SharedPreferences sharedPreferences = getSharedPreferences("FCM_PROCESS", Context.MODE_PRIVATE);
		Map<String, String> data = remoteMessage.getData();
		final String fromCollapseKey = remoteMessage.getCollapseKey();
		// A missing or unmapped collapse key is treated as other_no1_notification; for example, a
		// key of promo becomes other_no1_notification and follows the general setting.
		final String collapseKey = fromCollapseKey == null || !notificationIdByCollapseKey.containsKey(fromCollapseKey)
				? COLLAPSE_KEY_OTHER_NO1_NOTIFICATION : fromCollapseKey;

		boolean isSeqeles = collapseKey.equals(COLLAPSE_KEY_CONTENTS_NOTIFICATION);
		// Contents notifications follow the sequel setting and all others follow the general one.
		// A setting that was never saved reads as 0, so nothing is shown until
		// saveNotificationSettings has run.
		int gcm = sharedPreferences.getInt(getString(isSeqeles ?
						R.string.setting_key_gcm_sequel : R.string.setting_key_gcm)
				, 0);
		if(gcm == 0){//通知off
			return;
		}
		final String message = data.get("message");
		final String title = data.get("title");
		final String url = data.get("url");
		final String iconUrl = data.get("large_icon_url");
		final String pictureUrl = data.get("picture_url");
		boolean needMessage = (message != null);
		// A message without text is dropped, and a contents notification is also dropped when it
		// has no sequel_id.
		if (collapseKey.equals(COLLAPSE_KEY_CONTENTS_NOTIFICATION) && data.get("sequel_id") == null) {
			needMessage = false;
		}
		if (!needMessage) {
			return;
		}
		// AndroidM{api23} 以上
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Data workData = new Data.Builder()
					.putString("message", message)
					.putString("title", title)
					.putString("url", url)
					.putString("large_icon_url", iconUrl)
					.putString("picture_url", pictureUrl)
					.putString("collapse_key", collapseKey)
					.build();
			// 通知処理は一度だけで良いので、OneTimeWorkReqestを使用
			OneTimeWorkRequest worker = new OneTimeWorkRequest.Builder(PublusFCMWorker.class)
					.setInputData(workData)
					.build();
			// Because of the fixed unique name and ExistingWorkPolicy.KEEP, a message that arrives
			// while an earlier one is still pending or running is discarded.
			WorkManager
					.getInstance()
					.beginUniqueWork("PUBLUS_FCM_WORKER", ExistingWorkPolicy.KEEP, worker)
					.enqueue();
		} else {
			// Below API 23, the same six fields go into the job extras under the same keys that
			// PublusJobService reads.
			Bundle bundle = new Bundle();
			bundle.putString("message", message);
			bundle.putString("title", title);
			bundle.putString("url", url);
			bundle.putString("large_icon_url", iconUrl);
			bundle.putString("picture_url", pictureUrl);
			bundle.putString("collapse_key", collapseKey);
			Driver jobDispatcher = new GooglePlayDriver(this);
					ValidationEnforcer validator = new ValidationEnforcer(jobDispatcher.getValidator());
					new RetryStrategy.Builder(validator);
					Job myJob = new Job.Builder(validator)
					.setService(PublusJobService.class)
					.setTag(PUBLUSJOB_SERVICE_TAG)
					.setExtras(bundle)
					.build();
			// If the Google Play driver is unavailable, the message is dropped and no notification
			// is shown.
			if(jobDispatcher.isAvailable()){
				jobDispatcher.schedule(myJob);
			}
		}

	}
}
