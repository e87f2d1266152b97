/*
 * Runs the job that AlarmUtil.scheduleAlarm registers on API 23 and later. It reads the alarm
 * fields from the job extras and hands them to AlarmNotificationUtil.showAlarmNotification, which
 * posts the notification asynchronously.
 */
package com.talbeza.android.sh_jumpstore.alarm_push_notification;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import androidx.annotation.RequiresApi;

import com.talbeza.android.sh_jumpstore.R;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class AlarmJobSchedulerService extends JobService {
    @Override
    public boolean onStartJob(final JobParameters params) {
        PersistableBundle bundle = params.getExtras();
        final int requestCode = bundle.getInt(AlarmUtil.KEY_ALARM_REQUEST_CODE, 0);
        final String workId = bundle.getString(AlarmUtil.KEY_ALARM_WORK_ID, "");
        // The fixed alarm title suffix from resources is appended to the stored title, so a
        // missing title yields only the suffix.
        final String title = bundle.getString(AlarmUtil.KEY_ALARM_CONTENT_TITLE, "") + getString(R.string.notification_alarm_title);
        final String content = bundle.getString(AlarmUtil.KEY_ALARM_CONTENT, "");
        String largeIcon = bundle.getString(AlarmUtil.KEY_ALARM_LARGE_ICON, "");
        String bigPicture = bundle.getString(AlarmUtil.KEY_ALARM_BIG_PICTURE, "");
        Context context = getApplicationContext();
        AlarmNotificationUtil.showAlarmNotification(context, workId, title, content, largeIcon, requestCode);
        // Returning false tells the scheduler the job is already finished, even though Glide posts
        // the notification later in its callback.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
