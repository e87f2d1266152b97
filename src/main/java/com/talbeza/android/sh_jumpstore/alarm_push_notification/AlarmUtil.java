/*
 * Schedules, persists and cancels delayed alarm notifications, keeping all state in one private
 * SharedPreferences file. scheduleAlarm registers a JobScheduler job on API 23 and later, or an
 * exact AlarmManager broadcast below that, keyed by the request code. It also appends the alarm to
 * a Gson-serialized list so BootReceiver can rebuild it. The notification paths later add the
 * request code to a pushed-notification set and call removeAlarm to drop the list entry, and the
 * cancel methods follow the same version split.
 */
package com.talbeza.android.sh_jumpstore.alarm_push_notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.talbeza.android.sh_jumpstore.common.connect.gson.PushNotificaitonDataForGson;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/*
アラーム関連は下記のキーを使用する。
    端末の再起動時に再セットする必要があるためcom.talbeza.android.sh_jumpstore.Alarm内のSharedPreferencesに保存する。
    key_alarm_request_code : リクエストコード
    key_alarm_work_id : 作品ID
    key_alarm_content_title : タイトル
    key_alarm_content : 通知文章
    key_alarm_large_icon : 大アイコン画像URL
    key_alarm_big_picture : 画像URL
    key_cache_alram : GSONで変換されたPushNotificaitonDataForGsonのリスト
*/
public class AlarmUtil {
	static final String TAG = AlarmUtil.class.getSimpleName();

	/**
	 * Extra keys shared by the job extras, the broadcast intent extras, and the readers in
	 * AlarmJobSchedulerService and AlarmWakefulService.
	 */
	public static final String KEY_ALARM_REQUEST_CODE = "key_alarm_request_code";
	public static final String KEY_ALARM_WORK_ID = "key_alarm_work_id";
	public static final String KEY_ALARM_CONTENT_TITLE = "key_alarm_content_title";
	public static final String KEY_ALARM_CONTENT = "key_alarm_content";
	public static final String KEY_ALARM_LARGE_ICON = "key_alarm_large_icon";
	public static final String KEY_ALARM_BIG_PICTURE = "key_alarm_big_picture";

	private static final String SHARED_PREFERENCE_KEY_ALARM = "com.talbeza.android.sh_jumpstore.Alarm";
	private static final String SHARED_PREFERENCE_KEY_ALARM_REQUEST_CODE = "key_alarm_request_code";
	private static final String SHARED_PREFERENCE_KEY_PUSHED_NOTIFICATION = "key_pushed_notification";
	private static final String SHARED_PREFERENCE_KEY_ALARM_CACHE = "key_cache_alram";

// region アラームスケジュール
	/**
	 * アラームスケジュールをセットする
	 */
	public static void scheduleAlarm(Context context, long delayMillis, long recoverySaleEndTime, int requestCode, String workId, String title, String content, String largeIcon, String bigPicture) {

		// Both branches use requestCode as the alarm's identity: as the job id here and as the
		// PendingIntent request code below, which is what cancelAlarm relies on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
			PersistableBundle extras = new PersistableBundle();
			extras.putInt(KEY_ALARM_REQUEST_CODE, requestCode);
			extras.putString(KEY_ALARM_WORK_ID, workId);
			extras.putString(KEY_ALARM_CONTENT_TITLE, title);
			extras.putString(KEY_ALARM_CONTENT, content);
			extras.putString(KEY_ALARM_LARGE_ICON, largeIcon);
			extras.putString(KEY_ALARM_BIG_PICTURE, bigPicture);
			ComponentName component = new ComponentName(context, AlarmJobSchedulerService.class);
			// The job may run from delayMillis onward and is forced to run at most 10000 ms later;
			// for example, 60000 gives a window of 60000 to 70000 ms. Scheduling an existing job
			// id replaces that job.
			JobInfo job = new JobInfo.Builder(requestCode, component).setMinimumLatency(delayMillis).setOverrideDeadline(delayMillis + 10000).setExtras(extras).build();
			jobScheduler.schedule(job);
		}
		else {
			// 送信パラメータ格納
			final Intent receiveIntent = new Intent(context, AlarmBroadcastReceiver.class);
			Bundle bundle = new Bundle();
			bundle.putInt(KEY_ALARM_REQUEST_CODE, requestCode);
			bundle.putString(KEY_ALARM_WORK_ID, workId);
			bundle.putString(KEY_ALARM_CONTENT_TITLE, title);
			bundle.putString(KEY_ALARM_CONTENT, content);
			bundle.putString(KEY_ALARM_LARGE_ICON, largeIcon);
			bundle.putString(KEY_ALARM_BIG_PICTURE, bigPicture);
			receiveIntent.putExtras(bundle);

			// Extras are not part of PendingIntent matching, so FLAG_UPDATE_CURRENT with the same
			// request code replaces the extras of an alarm already pending for that code, and
			// setExact replaces its trigger time.
			PendingIntent alarmSender = PendingIntent.getBroadcast(context, requestCode, receiveIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.setExact(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + delayMillis, alarmSender);
		}

		// 端末再起動用に保存しておく
		PushNotificaitonDataForGson notificationData = new PushNotificaitonDataForGson(requestCode, recoverySaleEndTime, workId, title, content, largeIcon, bigPicture);
		ArrayList<PushNotificaitonDataForGson> notificationList = getAlarmList(context);
		// Gson returns null for an empty stored string, which is what getAlarmList yields before
		// anything is saved, hence the fallback list.
		if(notificationList == null) {
			notificationList = new ArrayList<>();
		}
		notificationList.add(notificationData);
		saveAlarmList(context, notificationList);
	}
// endregion

// region requestCode
	public static int getRequestCode(Context context) {
		// Returns 0 when no request code has been saved yet.
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE_KEY_ALARM, Context.MODE_PRIVATE);
		return pref.getInt(SHARED_PREFERENCE_KEY_ALARM_REQUEST_CODE, 0);
	}

	public static boolean saveRequestCode(Context context, int requestCode) {
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE_KEY_ALARM, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(SHARED_PREFERENCE_KEY_ALARM_REQUEST_CODE, requestCode);
		// commit writes synchronously and returns whether the write succeeded.
		return editor.commit();
	}
// endregion

// region 通知済み情報際セット
	public static List<Integer> getPushedNotificationIds(Context context) {
		// Each stored string is parsed back to an int, and the order follows the stored set's
		// iteration, not insertion order.
		List<Integer> notificationIds = new ArrayList<>();
		List<String> notificationsStr = getPushedNotifications(context);
		for (String notification : notificationsStr) {
			notificationIds.add(Integer.valueOf(notification));
		}
		return notificationIds;
	}

	public static List<String> getPushedNotifications(Context context) {
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE_KEY_ALARM, Context.MODE_PRIVATE);
		// The null default marks a missing set, which yields an empty list. The stored set is
		// copied into a new list, so callers can add to the list without touching the preference's
		// own set.
		Set<String> notifications = pref.getStringSet(SHARED_PREFERENCE_KEY_PUSHED_NOTIFICATION, null);
		List<String> notificationList = new ArrayList<>();
		if (notifications != null) {
			notificationList.addAll(notifications);
		}
		return notificationList;
	}

	/**
	 * Loads a fresh copy of the cached list, removes entries whose request code matches, and saves
	 * it back. When nothing is cached, the null list makes saveAlarmList return without writing.
	 */
	public static void removeAlarm(Context context, int requestCode){
		ArrayList<PushNotificaitonDataForGson> cacheAlarmList = getAlarmList(context);
		if(cacheAlarmList != null) {
			for (int i = 0; i < cacheAlarmList.size(); i++) {
				if (cacheAlarmList.get(i).getRequestCode() == requestCode) {
					cacheAlarmList.remove(i);
				}
			}
		}
		saveAlarmList(context, cacheAlarmList);
	}

	/**
	 * With reset true, the stored set is overwritten with an empty one and requestCode is ignored.
	 * Otherwise requestCode joins the existing ids, and the HashSet drops duplicates; for example,
	 * adding 5 to {5, 7} leaves {5, 7}.
	 */
	public static boolean updatePushedNotifications(Context context, int requestCode, boolean reset){
		List<String> notifications = new ArrayList<>();
		if(!reset){
			notifications = getPushedNotifications(context);
			notifications.add(String.valueOf(requestCode));
		}
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE_KEY_ALARM, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		Set<String> notificationSet = new HashSet<>();
		notificationSet.addAll(notifications);
		editor.putStringSet(SHARED_PREFERENCE_KEY_PUSHED_NOTIFICATION, notificationSet);
		return editor.commit();
	}
// endregion

// region アラームリスト取得・保存
	public static ArrayList<PushNotificaitonDataForGson> getAlarmList(Context context) {
		ArrayList<PushNotificaitonDataForGson> list = new ArrayList<>();
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE_KEY_ALARM, Context.MODE_PRIVATE);

		try {
			String cacheAlarmListJson = pref.getString(SHARED_PREFERENCE_KEY_ALARM_CACHE, "");
			// The anonymous TypeToken subclass keeps the element type, so Gson builds
			// PushNotificaitonDataForGson objects rather than maps.
			final Type type = new TypeToken<ArrayList<PushNotificaitonDataForGson>>() {
			}.getType();
			// The empty list above is returned only when parsing throws; for an empty stored
			// string this assignment leaves null.
			list = new Gson().fromJson(cacheAlarmListJson, type);
		} catch (Exception e) {
			// 変換に失敗した場合は空のリストを返す
		}
		return list;
	}

	public static void saveAlarmList(Context context, ArrayList<PushNotificaitonDataForGson> alarmList) {
		// A null list is not written, so a null from getAlarmList never overwrites the stored
		// JSON.
		if(alarmList == null) {
			return;
		}
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE_KEY_ALARM, Context.MODE_PRIVATE);
		String cacheAlarmListJson = new Gson().toJson(alarmList);

		SharedPreferences.Editor editor = pref.edit();
		editor.putString(SHARED_PREFERENCE_KEY_ALARM_CACHE, cacheAlarmListJson);
		editor.commit();
	}
// endregion

// region キャンセル処理
	public static void cancelAlarm(Context context, int requestCode) {
		// Cancels by requestCode: as a job id on API 23 and later, or below that by rebuilding a
		// PendingIntent with the same component and request code as the scheduled one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
			jobScheduler.cancel(requestCode);
		}
		else {
			Intent intent = new Intent(context, AlarmBroadcastReceiver.class);

			PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am =
					(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pi);
		}
	}

	/**
	 * On API 23 and later, cancelAll drops every job this app scheduled. Below that, only alarms
	 * whose request codes are in the cached list are cancelled, because AlarmManager cancels by
	 * PendingIntent. The cached list itself is left intact.
	 */
	public static void cancelAllAlarms(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
			jobScheduler.cancelAll();
		}
		else {
			Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
			ArrayList<PushNotificaitonDataForGson> alarmList = getAlarmList(context);
			if(alarmList == null) {
				return;
			}
			for (PushNotificaitonDataForGson alarmData : alarmList) {
				PendingIntent pi = PendingIntent.getBroadcast(context, alarmData.getRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager am =
						(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				am.cancel(pi);
			}
		}
	}
// endregion
}
