/*
 * Feeds RemoteMessages straight to PublusFirebaseMessagingService.onMessageReceived and looks for
 * the notification the shadow NotificationManager holds under R.id.gcm_collaplse_key_type1.
 * Between messages the push settings are written into the "FCM_PROCESS" preferences: first left
 * unset, then general push off, then both on. WorkManager is set up with an executor that runs
 * each job at once on the calling thread. Two polling helpers idle the main looper: one waits for
 * a notification to appear, the other allows a short fixed time before checking that none did.
 */
package com.talbeza.android.sh_jumpstore.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * A push message becomes the notification that the worker builds, from a new install on; one with
 * push off does not.
 */
@RunWith(RobolectricTestRunner.class)
public class PublusFirebaseMessagingServiceTest {

    /**
     * Idles the main looper and looks for the notification up to 100 times with 50 ms pauses,
     * about five seconds, and answers null if it never appears.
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

    /**
     * commit rather than apply writes the values before returning, so the next message already
     * sees them.
     */
    private static void setPush(Context context, int general, int sequel) {
        context.getSharedPreferences("FCM_PROCESS", Context.MODE_PRIVATE).edit()
                .putInt(context.getString(R.string.setting_key_gcm), general)
                .putInt(context.getString(R.string.setting_key_gcm_sequel), sequel)
                .commit();
    }

    @Test
    public void pushMessageIsShownOnANewInstallAndWhenPushIsOn() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        // On a device work-runtime's init provider sets WorkManager up; Robolectric runs no
        // provider, so the test does it, with work run at once on the calling thread.
        androidx.work.WorkManager.initialize(app, new androidx.work.Configuration.Builder()
                .setExecutor(new java.util.concurrent.Executor() {
                    @Override
                    public void execute(Runnable command) {
                        command.run();
                    }
                }).build());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        PublusFirebaseMessagingService service = Robolectric.buildService(PublusFirebaseMessagingService.class).create().get();

        // The app's start on a new install (Settings never opened): push is on by default.
        app.getAppDelegate();
        // Sent before setPush has ever run, so the preferences hold no push values and the default
        // has to allow the notification.
        service.onMessageReceived(new RemoteMessage.Builder("app").setCollapseKey("new_pub_notification")
                .addData("title", "New volume").addData("message", "Harbor Lights #3").build());
        assertNotNull(waitForNotification(nm, R.id.gcm_collaplse_key_type1));
        // Cleared so the absence check below cannot see the notification just posted.
        nm.cancelAll();

        // General push off (0) while sequel push stays on (1); this message must post nothing.
        setPush(app, 0, 1);
        service.onMessageReceived(new RemoteMessage.Builder("app").setCollapseKey("new_pub_notification")
                .addData("title", "New volume").addData("message", "Harbor Lights #4").build());
        // An absence can't be waited for, so the brief helper allows a fixed short time and then
        // takes one look.
        assertNull(waitForNotificationBriefly(nm, R.id.gcm_collaplse_key_type1));

        setPush(app, 1, 1);
        service.onMessageReceived(new RemoteMessage.Builder("app").setCollapseKey("new_pub_notification")
                .addData("title", "New volume").addData("message", "Harbor Lights #4")
                .addData("url", "com-access-store://newarrivals").build());
        // Both settings on, and the message also carries a url; its title and text must reach the
        // notification's extras.
        Notification n = waitForNotification(nm, R.id.gcm_collaplse_key_type1);
        assertNotNull(n);
        assertEquals("New volume", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Harbor Lights #4", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.notification_channel_id_new), n.getChannelId());
    }

    /**
     * Ten idle rounds of 20 ms, about 0.2 seconds, then one lookup; null means nothing was posted
     * in that time.
     */
    private static Notification waitForNotificationBriefly(NotificationManager nm, int id) throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return shadowOf(nm).getNotification(id);
    }
}
