package com.talbeza.android.sh_jumpstore.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.takeover.model.TakeoverInfoData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;

import storeserver.StoreServer;

/**
 * Takeover by code, through TakeoverManager as PBApplication makes it: the store issues this
 * device's code, but keeping it in the user's Drive list is refused (the sign-in stand-in refuses),
 * so nothing is listed; a code entered on a second device moves the first device's account there,
 * and the Drive list update that follows is refused as well.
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
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account("reader@example.com", "com.google"));
    }

    @After
    public void tearDown() {
        System.clearProperty("store.server.url");
        MGConnectionManager.clearConnectionState();
        server.stop();
    }

    private static void waitFor(Object[] slot) throws InterruptedException {
        for (int i = 0; i < 400 && slot[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
    }

    @Test
    public void aCodeIsIssuedAndASecondDeviceTakesTheAccountOver() throws Exception {
        TakeoverManager first = app.getTakeoverManager();
        first.setAccountName("reader@example.com");
        String firstId = app.getDid();
        server.giveCoins(firstId, 40);
        server.giveRight(firstId, "c102");

        final Object[] issued = new Object[2];
        first.getTakeoverCode(new TakeoverManager.GetTakeoverCodeListener() {
            @Override
            public void onTakeoverCodeResult(TakeoverManager.GetTakeoverCodeResult result, TakeoverInfoData info) {
                issued[0] = result;
                issued[1] = info;
            }
        }, false);
        waitFor(issued);
        assertEquals(TakeoverManager.GetTakeoverCodeResult.FAIL_TO_SAVE_DRIVE, issued[0]);
        assertNull(issued[1]);
        boolean asked = false;
        for (String request : server.requests()) {
            asked |= request.startsWith("GET ") && request.contains("/takeover_codes");
        }
        assertTrue(asked);

        // The code the store issued for the first device, as its user reads it out.
        MGConnectionManager.MGResponse response = MGConnectionManager.requestTakeoverCode(firstId);
        String code = new com.google.gson.JsonParser()
                .parse(new String(response.body, StandardCharsets.UTF_8)).getAsJsonObject().get("takeover_code").getAsString();

        // The second device enters it.
        TakeoverManager second = new TakeoverManager(app, "device-2", app.getDatabaseManager());
        second.setAccountName("reader@example.com");
        final Object[] posted = new Object[1];
        second.postTakeoverCode(new TakeoverManager.PostTakeoverCodeListener() {
            @Override
            public void onPostTakeoverCode(TakeoverManager.PostTakeoverCodeResult result,
                    com.talbeza.android.sh_jumpstore.takeover.model.TakeoverPostStoreServerResult serverResult) {
                posted[0] = result;
            }
        }, code);
        waitFor(posted);
        assertEquals(TakeoverManager.PostTakeoverCodeResult.FAIL_TO_SAVE_DRIVE, posted[0]);
        assertEquals(40, server.coins("device-2"));
        assertTrue(server.hasRight("device-2", "c102"));

        // A used code is gone.
        final Object[] again = new Object[1];
        second.postTakeoverCode(new TakeoverManager.PostTakeoverCodeListener() {
            @Override
            public void onPostTakeoverCode(TakeoverManager.PostTakeoverCodeResult result,
                    com.talbeza.android.sh_jumpstore.takeover.model.TakeoverPostStoreServerResult serverResult) {
                again[0] = result;
            }
        }, code);
        waitFor(again);
        assertEquals(TakeoverManager.PostTakeoverCodeResult.NOT_EXIST_TAKEOVER_CODE, again[0]);
    }
}
