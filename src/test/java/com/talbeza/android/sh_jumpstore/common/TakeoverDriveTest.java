/*
 * Exercises TakeoverManager's Google Drive path under Robolectric, where a Google account is
 * registered in the shadow AccountManager and GET_ACCOUNTS is granted but sign-in does not
 * succeed. The first test calls loadTakeoverList directly and polls until its listener fires. The
 * second goes through SettingActivity: a row click starts an account chooser, the chosen account
 * is handed back as an activity result, and the test waits for the failure dialog and checks the
 * server's request log. Only the second test needs a StoreServer, so it starts one itself and
 * tears it down in a finally block.
 */
package com.talbeza.android.sh_jumpstore.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.preference.SettingActivity;
import com.talbeza.android.sh_jumpstore.preference.SettingActivityTest;
import com.talbeza.android.sh_jumpstore.takeover.model.TakeoverInfoData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import storeserver.StoreServer;

/**
 * Takeover through Google Drive: the sign-in service refuses, so the Drive path reports it: the
 * list of takeover codes can't be read, and this device's code, issued from the settings'
 * "Take over to another device" row, can't be saved, which the user is told.
 */
@RunWith(RobolectricTestRunner.class)
public class TakeoverDriveTest {

    @Test
    public void driveListIsRefusedWhenSignInRefuses() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account("reader@example.com", "com.google"));
        TakeoverManager manager = app.getTakeoverManager();
        // Sets the account directly, without the chooser the settings screen would start.
        manager.setAccountName("reader@example.com");

        // Slot 0 takes the result type and slot 1 the list; an array lets the anonymous listener
        // write values the test then reads.
        final Object[] result = new Object[2];
        manager.loadTakeoverList(new TakeoverManager.GetTakeoverListListener() {
            @Override
            public void onTakeoverListLoaded(TakeoverManager.LoadTakeoverInfoResult r, List<TakeoverInfoData> list) {
                result[0] = r;
                result[1] = list;
            }
        });
        // Up to 200 rounds of 20 ms, about four seconds, idling the main looper so the callback
        // posted to it can run.
        for (int i = 0; i < 200 && result[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(TakeoverManager.LoadTakeoverInfoResult.FAIL_TO_LOAD_DRIVE, result[0]);
        // On this failure the listener gets no list at all, not an empty one.
        assertNull(result[1]);
    }

    @Test
    public void issuingThisDevicesCodeEndsInTheDriveRefusalsMessage() throws Exception {
        StoreServer server = StoreServer.start(0);
        System.setProperty("store.server.url", server.baseUrl());
        // The finally block clears the property, the connection state and the server even when an
        // assert fails.
        try {
            PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
            shadowOf(AccountManager.get(app)).addAccount(new Account("reader@example.com", "com.google"));
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup().get();
            SettingActivityTest.click(SettingActivityTest.list(settings), "Take over to another device");
            // The row's click starts the account chooser; answering it with the account name
            // stands for the user's pick.
            Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
            shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK,
                    new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "reader@example.com"));

            // shows idles and polls for up to 400 rounds of 25 ms until a showing dialog carries
            // exactly this text.
            assertTrue(TakeoverCodeTest.shows(app.getString(R.string.setting_takeover_error_fail_to_save_drive)));
            // The store was asked for this device's code first.
            assertTrue(server.requests().toString().contains("/takeover_codes?"));
        } finally {
            System.clearProperty("store.server.url");
            MGConnectionManager.clearConnectionState();
            server.stop();
        }
    }
}
