/*
 * Relays an external launch to ToMainActivityAndOtherTranslatorActivity. On each resume it reports
 * any incoming data URI to Adjust, adds a timestamp query parameter to that URI, starts the target
 * in a new task and then finishes itself.
 */
package com.talbeza.android.sh_jumpstore.main;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.adjust.sdk.Adjust;

/**
 * 外部からの遷移を ToMainActivityAndOtherTranslatorActivity へ中継するactivity。
 */
public class OutSideToMainActivityTranslatorActivity extends Activity {
	
	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// ToMainActivityAndOtherTranslatorActivityの起動
		Intent intent = getIntent();
		Intent newIntent = new Intent(Intent.ACTION_MAIN);
		newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		newIntent.setComponent(new ComponentName(this, ToMainActivityAndOtherTranslatorActivity.class));
		
		Uri uri = intent.getData();
		if (uri != null) {
			String urlString = uri.toString();
			/* Adjust SDK に開かれたURLを通知する */
			Adjust.appWillOpenUrl(uri, this);
			uri = Uri.parse(new StringBuilder(urlString).append(uri.getQuery() == null ? "?" : "&").append("dummy=").append(System.currentTimeMillis()).toString());
		}
		// Without incoming data, uri stays null and the target starts without data.
		newIntent.setData(uri);
		newIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(newIntent);
		
		finish();
	}
	
}
