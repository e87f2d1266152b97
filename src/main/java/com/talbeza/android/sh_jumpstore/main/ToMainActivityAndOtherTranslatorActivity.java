/*
 * Runs before the main screen opens. On older Android it makes sure a device ID is saved or the
 * phone-state permission is granted, asking for it if needed, then starts MainActivity and
 * finishes itself. The incoming URL comes from the intent data or extras. It is stored on the
 * application as a pending id and may also be forwarded to MainActivity and to a service named in
 * the OTHER_SERVICE extra. createIntent builds the intent that starts this activity.
 */
package com.talbeza.android.sh_jumpstore.main;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.permission.PermissionConfig;
import com.talbeza.android.sh_jumpstore.util.PermissionUtils;
import com.talbeza.android.util.MultipleUsersUtils;

/**
 * アプリのトップ画面への遷移に伴う端末IDの許可確認を実行するactivity。<br>
 * <br>
 * <h>仕様</h><br>
 * 許可未取得の場合、許可確認ダイアログを表示する。<br>
 * 許可確認ダイアログで否定した場合は、トップ画面への遷移は行わず、
 * 自身のactivityを終了扱いとする。<br>
 * <br>
 * <h>パラメータ</h><br>
 * Intent.extra "OTHER_SERVICE" : 別サービスを起動させる場合に、サービスのクラス名を設定する。<br>
 * <br>
 */
public class ToMainActivityAndOtherTranslatorActivity extends Activity {

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {

		super.onResume();

		// Above API 28 the check is skipped and the launch happens directly, without the
		// initAppDelegate call made in checkPermissionAndProceed.
		if (Build.VERSION.SDK_INT > 28) {
			launchMainActivity(this);
			return;
		}

		// 許可未取得かつアプリ内で端末IDを保持していない場合は許可確認が必要
		SharedPreferences sharedPreferences = getSharedPreferences("KEY_DEVICE_ID", MODE_PRIVATE);
		// Either a device ID already saved in the private preferences or a granted
		// READ_PHONE_STATE counts as permitted.
		checkPermissionAndProceed(sharedPreferences.getString("KEY_DEVICE_ID", null) != null
				|| PermissionUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE));
	}

	public final void checkPermissionAndProceed(boolean isPermitted) {

		if (isPermitted) {
			// applicationの初期処理を行う
			PBApplication application = (PBApplication)getApplication();
			application.initAppDelegate(application);

			launchMainActivity(this);
			return;
		}

		// Granting calls this method again with true, which initialises the app and launches;
		// cancelling finishes the activity without launching.
		PermissionUtils.requestPermission(this, PermissionConfig.permissionDeviceId, new PermissionUtils.CheckPermissionListener() {

			@Override
			public void onGranted() {

				checkPermissionAndProceed(true);
			}

			@Override
			public void cancel() {

				finish();
			}
		});
	}

	/**
	 * MainActivity の起動
	 * 別ユーザーの場合、アラートを表示して return する
	 *
	 */
	public final void launchMainActivity(final Activity activity) {
		// プライマリユーザー以外は、本サービスを利用させない
		if (!MultipleUsersUtils.isPrimaryUser(activity)) {
			// A non-primary user gets a toast, and the activity finishes without launching.
			Toast
				.makeText(activity, R.string.subaccount_not_supported, Toast.LENGTH_LONG)
				.show();
			activity.finish();
			return;
		}

		Intent intent = activity.getIntent();
		Uri data = intent.getData();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// A "url" extra overrides the intent data. A positive string resource id in "data" is
			// used only when no URI was found yet; for example, with no intent data and no url
			// extra, the resource's text becomes the URI.
			String url = extras.getString("url");
			if (url != null) {
				data = Uri.parse(url);
			}

			int id = intent.getExtras().getInt("data", -1);
			if (id > 0) {
				String txt = activity.getResources().getString(id);
				if (data == null && txt != null) {
					data = Uri.parse(txt);
				}
			}
		}

		if (data != null) {
			String uriStr = data.toString();
			PBApplication application = (PBApplication) activity.getApplication();
			application.setPendingId(uriStr);
		}


		// MainActivityの起動
		Intent mainIntent = new Intent(Intent.ACTION_MAIN);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mainIntent.setComponent(new ComponentName(activity, MainActivity.class));
		// プレビュー用のパラメータが揃っている場合のみデータを渡す
		if (Build.VERSION.SDK_INT >= 24 && (data != null) && (data.getQueryParameter("__krt_preview") != null) && (data.getQueryParameter("preview_id") != null) && (data.getQueryParameter("preview_token") != null)) {
			mainIntent.setData(data);
		}
		// CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity instead of stacking
		// another one.
		mainIntent.setFlags(
				Intent.FLAG_ACTIVITY_SINGLE_TOP |
				Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
				);
		activity.startActivity(mainIntent);

		// 外部サービスの起動
		String otherService = intent.getStringExtra("OTHER_SERVICE");
		if(otherService != null) {
			Intent sendIntent = new Intent();
			sendIntent.setClassName(activity, otherService);
			sendIntent.setData(data);
			/** サービスを起動できない場合の IllegalStateException は無視する */
			try {
				// The service gets the same URI. An IllegalStateException on start is swallowed so
				// that the launch still completes.
				activity.startService(sendIntent);
			} catch (IllegalStateException ignore) {}
		}

		// Every path that passes the user check ends here, so this activity never stays on the
		// back stack.
		activity.finish();
	}

	/**
	 * 当クラス起動用のintent生成
	 * @param context Activityのcontext、またはapplicationContext
	 * @param url 起動時に渡すURL
	 * @return intent
	 */
	public static final Intent createIntent(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName(context, ToMainActivityAndOtherTranslatorActivity.class));
		if(url != null) {
			intent.setData(Uri.parse(url));
		}
		// NEW_TASK allows starting this activity from an application context; NO_HISTORY keeps it
		// out of the history once the user leaves it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

}
