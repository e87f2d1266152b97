/*
 * Relays an AlarmManager broadcast to AlarmWakefulService, copying its extras and using
 * startWakefulService so a wake lock is held until that service calls completeWakefulIntent.
 */
package com.talbeza.android.sh_jumpstore.alarm_push_notification;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class AlarmBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, AlarmWakefulService.class);
		serviceIntent.putExtras(intent.getExtras());
		serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startWakefulService(context, serviceIntent);
	}

}
