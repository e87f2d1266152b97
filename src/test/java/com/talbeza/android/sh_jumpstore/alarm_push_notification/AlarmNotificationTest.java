/*
 * Checks wait-for-free alarms from scheduling to notification to reboot, against a StoreServer
 * started for each test that serves the notification icons. AlarmUtil.scheduleAlarm records a
 * JobScheduler job whose id is also the notification id and whose extras carry the work id, title
 * and content. The test stands in for the job firing by passing those extras to
 * AlarmNotificationUtil.showAlarmNotification. It stands in for a reboot by cancelling every job
 * and sending BootReceiver the boot-completed broadcast. The notification may be posted by work
 * that ends after the call returns, so waitForNotification polls for it.
 */
package com.talbeza.android.sh_jumpstore.alarm_push_notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import storeserver.StoreServer;

/** A wait-for-free alarm is scheduled, shows its notification when it fires, and is set again after a reboot. */
@RunWith(RobolectricTestRunner.class)
public class AlarmNotificationTest {

    /**
     * Serves the icon images; a new one is started before each test and stopped after it.
     */
    private StoreServer server;

    @Before
    public void setUp() throws Exception {
        server = StoreServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 100 times, 50 ms apart, so it waits about five seconds at most. Each round first
     * runs queued main-looper work, so a notification posted from a callback can appear. It
     * returns null on timeout, and the caller's assertNotNull then fails.
     */
    private static Notification waitForNotification(NotificationManager nm, int id) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Notification n = shadowOf(nm).getNotification(id);
            if (n != null) {
                return n;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void firedAlarmShowsItsNotificationAndBootSetsPendingAlarmsAgain() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        String icon = server.baseUrl() + "/covers/c101.png";
        long now = System.currentTimeMillis();

        AlarmUtil.scheduleAlarm(app, 60000, now + 60000, 7, "w1", "Harbor Lights", "Episode 2 is free", icon, null);
        // The job is looked up by the same id, 7, that was passed to scheduleAlarm.
        JobInfo job = scheduler.getPendingJob(7);
        assertNotNull(job);

        // The job fires: it shows the notification the alarm's extras describe.
        AlarmNotificationUtil.showAlarmNotification(app, job.getExtras().getString(AlarmUtil.KEY_ALARM_WORK_ID),
                job.getExtras().getString(AlarmUtil.KEY_ALARM_CONTENT_TITLE) + app.getString(R.string.notification_alarm_title),
                job.getExtras().getString(AlarmUtil.KEY_ALARM_CONTENT), icon, 7);
        // The firing is played from the job's own extras, so what scheduleAlarm stored is what
        // gets shown.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits on id 7 because showAlarmNotification was given 7 as the notification id.
        Notification n = waitForNotification(nm, 7);
        assertNotNull(n);
        // The title is the alarm's content title followed by the fixed alarm-title string; the
        // channel must be the series rental channel.
        assertEquals("Harbor Lights" + app.getString(R.string.notification_alarm_title), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_channel_id_series_rental), n.getChannelId());

        // After a reboot the alarms are gone; BootReceiver sets the pending one again.
        AlarmUtil.scheduleAlarm(app, 120000, now + 120000, 8, "w2", "Moon Garden", "Episode 5 is free", icon, null);
        // cancelAll clears the jobs as a reboot would. Alarm 8 coming back below shows that
        // AlarmUtil keeps its own record of pending alarms apart from the scheduler.
        scheduler.cancelAll();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        // Scans every pending job and needs both id 8 and work id w2 on the same job, so an
        // unrelated job with id 8 would not pass.
        boolean found = false;
        for (JobInfo j : jobs) {
            found |= j.getId() == 8 && "w2".equals(j.getExtras().getString(AlarmUtil.KEY_ALARM_WORK_ID));
        }
        assertTrue(found);
    }

    @Test
    public void firedAlarmWhoseIconCannotLoadStillShowsItsNotification() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        // The server has no image at this path; the test shows the notification is still posted,
        // with its title, when the icon fails to load.
        String icon = server.baseUrl() + "/covers/none.png";
        // Scheduled first as in the real flow, though the show call below takes its values
        // directly instead of from the job.
        AlarmUtil.scheduleAlarm(app, 60000, System.currentTimeMillis() + 60000, 9, "w3", "Iron Garden", "Episode 3 is free", icon, null);

        AlarmNotificationUtil.showAlarmNotification(app, "w3", "Iron Garden" + app.getString(R.string.notification_alarm_title),
                "Episode 3 is free", icon, 9);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = waitForNotification(nm, 9);
        assertNotNull(n);
        assertEquals("Iron Garden" + app.getString(R.string.notification_alarm_title), n.extras.getString(Notification.EXTRA_TITLE));
    }
}
