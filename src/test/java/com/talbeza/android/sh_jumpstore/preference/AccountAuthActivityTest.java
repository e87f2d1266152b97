/*
 * Runs a new store user through AccountAuthActivity against one StoreServer shared by the whole
 * class. The user created by the first test therefore stays on the server while the second runs,
 * and each test uses its own mail address. The screen is reached the user's way: the
 * SettingActivity row is clicked through SettingActivityTest's helpers, and the intent it starts
 * is built into AccountAuthActivity. Requests go over real HTTP on other threads, so every wait
 * runs the main looper and sleeps 25 ms in a bounded loop. post() asks the server directly, to
 * check the device registration apart from the app.
 */
package com.talbeza.android.sh_jumpstore.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MaintenanceDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;

import storeserver.StoreServer;

/**
 * A new store user through AccountAuthActivity, opened as the settings' "Account registration"
 * row opens it: its registration scene sends the mail address and the store mails a password; its
 * sign-in scene sends the address and that password, the server registers the device to that
 * user, and the device's account becomes the user's. While the store is in maintenance, each
 * send shows the maintenance notice, also after the screen was made again.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountAuthActivityTest {

    /**
     * Static because BeforeClass and AfterClass set it up and tear it down once for both tests.
     */
    private static StoreServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StoreServer.start(0);
        // Set before any test runs, so every request the app makes goes to this server.
        System.setProperty("store.server.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("store.server.url");
        // Clears the shared connection state so later test classes start fresh.
        MGConnectionManager.clearConnectionState();
        server.stop();
    }

    @Test
    public void aNewUserRegistersThenSignsInWithTheMailedPassword() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        // Settings are reached after the main screen, which marks the app ready.
        app.setReady();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                new Intent(app, SettingActivity.class)).setup().get();
        SettingActivityTest.click(SettingActivityTest.list(settings), "Account registration");
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(AccountAuthActivity.class.getName(), intent.getComponent().getClassName());

        AccountAuthActivity activity = Robolectric.buildActivity(AccountAuthActivity.class, intent).setup().get();
        // Keys count from 300 ms after the screen shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The screen opens on its sign-in scene; registration is reached from there.
        assertTrue(activity.getSceneHandler() instanceof AccountAuthStdScene.SignIn);
        // Registration: the store mails the new user a password.
        activity.getTopView().findViewById(R.id.signin_btn_registration).performClick();
        assertTrue(activity.getSceneHandler() instanceof AccountAuthStdScene.AccountRegistration);
        ((EditText) activity.getTopView().findViewById(R.id.signin_edittext_mail_address)).setText("reader@example.com");
        activity.getTopView().findViewById(R.id.signin_btn_send_mail).performClick();
        String sent = app.getString(R.string.accountauth_done_sending_email);
        // Waits up to 800 rounds (about 20 s of sleeps) for an AlertDialog to show; a dialog of
        // another kind does not end the wait.
        for (int i = 0; i < 800 && !(activity.dialog instanceof AlertDialog && activity.dialog.isShowing()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        TextView message = activity.dialog.findViewById(android.R.id.message);
        // startsWith, because the shown message may go on after the fixed text; the whole message
        // becomes the failure text.
        assertTrue(message.getText().toString(), message.getText().toString().startsWith(sent));
        ((AlertDialog) activity.dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing OK returns to the sign-in scene; at most 40 rounds are waited for that.
        for (int i = 0; i < 40 && !(activity.getSceneHandler() instanceof AccountAuthStdScene.SignIn); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }

        // Back on the sign-in scene, the user signs in with the mailed password.
        assertTrue(activity.getSceneHandler() instanceof AccountAuthStdScene.SignIn);
        // The server hands over the password it mailed, standing in for the user's inbox.
        String password = server.mailedPassword("reader@example.com");
        View scene = activity.getTopView();
        ((EditText) scene.findViewById(R.id.signin_mail_address)).setText("reader@example.com");
        ((EditText) scene.findViewById(R.id.signin_password)).setText(password);
        scene.findViewById(R.id.signin_btn_signin).performClick();

        // Sign-in success shows as the account manager taking the address; at most 800 rounds.
        for (int i = 0; i < 800 && !"reader@example.com".equals(app.getAccountManager().getAccount()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals("reader@example.com", app.getAccountManager().getAccount());
        // The server lists this device under the user.
        String devices = post("/accounts/list_devices", "EMAIL=reader%40example.com&PIN=" + password);
        // Counts "device_id" by splitting: one occurrence with text after it gives two parts, so 2
        // - 1 = 1 device. The body is the failure message.
        assertEquals(devices, 1, devices.split("device_id").length - 1);
    }

    @Test
    public void maintenanceIsShownAgainAfterTheScreenIsMadeAgain() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        app.setReady();
        // Every send is answered with maintenance until the finally block clears it, so the server
        // is normal again for the other test even if this one fails.
        server.setMaintenance("Back at 6 am.");
        try {
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                    new Intent(app, SettingActivity.class)).setup().get();
            SettingActivityTest.click(SettingActivityTest.list(settings), "Account registration");
            ActivityController<AccountAuthActivity> controller = Robolectric.buildActivity(AccountAuthActivity.class,
                    shadowOf(settings).getNextStartedActivity()).setup();
            AccountAuthActivity activity = sendRegistrationMail(controller.get(), "reader2@example.com");
            // In maintenance the send shows a MaintenanceDialog instead of the mail-sent notice.
            assertTrue(activity.dialog instanceof MaintenanceDialog);
            assertTrue(activity.dialog.isShowing());

            // The screen turns: the Activity is made again and the notice closes with the old one.
            Dialog first = activity.dialog;
            // recreate destroys the Activity and builds a new one from the same intent;
            // controller.get() now returns the new one.
            controller.recreate();
            // The old notice must not outlive its Activity.
            assertFalse(first.isShowing());
            // Sent again while the store is still in maintenance, the notice shows again.
            activity = sendRegistrationMail(controller.get(), "reader2@example.com");
            assertTrue(activity.dialog instanceof MaintenanceDialog);
            assertTrue(activity.dialog.isShowing());
            // Closed here because the class has no per-test teardown.
            controller.pause().stop().destroy();
        } finally {
            server.setMaintenance(null);
        }
    }

    /** The registration scene's send, as the user makes it; waits until the screen shows a notice. */
    private static AccountAuthActivity sendRegistrationMail(AccountAuthActivity activity, String mail) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.getTopView().findViewById(R.id.signin_btn_registration).performClick();
        ((EditText) activity.getTopView().findViewById(R.id.signin_edittext_mail_address)).setText(mail);
        activity.getTopView().findViewById(R.id.signin_btn_send_mail).performClick();
        // Any showing dialog ends the wait, so callers check its kind; at most 400 rounds, about
        // 10 s of sleeps.
        for (int i = 0; i < 400 && !(activity.dialog != null && activity.dialog.isShowing()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return activity;
    }

    private static String post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Any status but 200 fails at once, before a body is read.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            // readAllBytes reads to the end of the stream; the finally disconnects even when
            // reading throws.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }
}
