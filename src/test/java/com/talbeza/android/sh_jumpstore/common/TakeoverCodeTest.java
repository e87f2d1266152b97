package com.talbeza.android.sh_jumpstore.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.main.MainActivity;
import com.talbeza.android.sh_jumpstore.preference.SettingActivity;
import com.talbeza.android.sh_jumpstore.preference.SettingActivityTest;
import com.talbeza.android.sh_jumpstore.takeover.TakeoverListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

import storeserver.StoreServer;

/**
 * Takeover by code, from the settings screen of device B: its "Take over from another device" row
 * has the user pick the Google account (the Drive credential's chooser), then opens the list of
 * takeover codes; the code the list hands back, device A's, is posted and device A's coins and
 * rights move to device B, on the server and in the app. The same code again is gone, and the
 * store's message says so.
 */
@RunWith(RobolectricTestRunner.class)
public class TakeoverCodeTest {

    private StoreServer server;
    private PBApplication app;

    @Before
    public void setUp() throws Exception {
        server = StoreServer.start(0);
        System.setProperty("store.server.url", server.baseUrl());
        app = (PBApplication) RuntimeEnvironment.getApplication();
        // The chooser result must name an account the AccountManager knows, so one Google account
        // is added and may be read.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account("reader@example.com", "com.google"));
    }

    @After
    public void tearDown() {
        System.clearProperty("store.server.url");
        MGConnectionManager.clearConnectionState();
        server.stop();
    }

    /** Waits for a shown dialog with the message and answers whether one came. */
    static boolean shows(String message) throws InterruptedException {
        // 400 rounds of 25 ms, about 10 s; false on timeout makes the assert fail instead of
        // hanging.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The shown-dialogs list can hold dialogs from earlier steps, so only one still
            // showing counts.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                TextView text = d.findViewById(android.R.id.message);
                // getText gives a CharSequence, so contentEquals is used rather than equals.
                if (d.isShowing() && text != null && message.contentEquals(text.getText())) {
                    return true;
                }
            }
            Thread.sleep(25);
        }
        return false;
    }

    @Test
    public void aCodeHandedBackToSettingsOnDeviceBMovesDeviceAsAccount() throws Exception {
        // Device B's app, started.
        Robolectric.buildActivity(MainActivity.class).setup();
        server.giveCoins("device-A", 40);
        server.giveRight("device-A", "c102");
        // Device A's code, as the store issued it there.
        MGConnectionManager.MGResponse response = MGConnectionManager.requestTakeoverCode("device-A");
        // The code is read from the "takeover_code" field of the server's JSON answer.
        String code = new com.google.gson.JsonParser()
                .parse(new String(response.body, StandardCharsets.UTF_8)).getAsJsonObject().get("takeover_code").getAsString();
        // Device B's coins as its app knows them before.
        final CoinInfo[] coins = new CoinInfo[1];
        CoinManager.GetCoinInfoListener listener = new CoinManager.GetCoinInfoListener() {
            @Override
            public void onCoinInfo(CoinManager.CoinManagerResponse r, CoinInfo coinInfo) {
                coins[0] = coinInfo;
            }
        };
        app.getCoinManager().getCoinInfo(listener);
        // The listener runs via the main looper, so it is idled while waiting, up to about 10 s.
        for (int i = 0; i < 400 && coins[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // B starts with 0 coins, so the 40 seen afterwards can only have come from A.
        assertEquals(0, coins[0].getTotalCoins());

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup().get();
        SettingActivityTest.click(SettingActivityTest.list(settings), "Take over from another device");
        // getNextStartedActivityForResult consumes what it returns, so the next call yields the
        // activity started after the chooser.
        Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", chooser.getAction());
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "reader@example.com"));
        assertEquals("reader@example.com", app.getTakeoverManager().getAccountName());
        Intent list = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(TakeoverListActivity.class.getName(), list.getComponent().getClassName());

        // The list hands back device A's code.
        shadowOf(settings).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("takeoverCode", code));
        assertTrue(shows(app.getString(R.string.setting_takeover_completed)));
        // getDid is device B's id; A's 40 coins and its c102 right now belong to it.
        assertEquals(40, server.coins(app.getDid()));
        assertTrue(server.hasRight(app.getDid(), "c102"));
        assertEquals(0, server.coins("device-A"));
        // In the app: the coins, and the content held.
        coins[0] = null;
        app.getCoinManager().getCoinInfo(listener);
        // The content item may be missing until the app's list catches up, so the wait covers the
        // coins, the item's presence and its flag.
        for (int i = 0; i < 400 && (coins[0] == null || MGContentsManager.findItem("c102") == null
                || !MGContentsManager.findItem("c102").isFreeSafe()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(40, coins[0].getTotalCoins());
        assertTrue(MGContentsManager.findItem("c102").isFreeSafe());

        // The same code again: the store has no such code.
        SettingActivityTest.click(SettingActivityTest.list(settings), "Take over from another device");
        // The account is already chosen, so this time the row opens the code list directly,
        // without the chooser.
        list = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("takeoverCode", code));
        assertTrue(shows("The takeover code was not found."));
    }
}
