/*
 * Drives MGAccountManager's authentication three times against a local StoreServer, checking both
 * the listener's {succeeded, code} pair and the codes its observers hear. The steps share state
 * and must run in order: the stored device credentials are authenticated first and must leave a
 * connectionKey, then a store user is created over HTTP, then its wrong and right passwords are
 * tried. The server URL is set as a system property before the test and cleared after the class,
 * together with the connection state, so later test classes start unauthenticated.
 */
package com.talbeza.android.sh_jumpstore.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talbeza.android.sh_jumpstore.PBApplication;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import storeserver.StoreServer;

/**
 * The device account authenticates with the server through MGAccountManager's queue: the device's
 * own (stored) credentials are accepted and a key is kept; a store user's wrong password is refused
 * (server code "100", the code's -103) without the credentials being kept, and the right one is
 * kept as the device's account.
 */
@RunWith(RobolectricTestRunner.class)
public class MGAccountManagerTest {

    private static StoreServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StoreServer.start(0);
        System.setProperty("store.server.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("store.server.url");
        MGConnectionManager.clearConnectionState();
        server.stop();
    }

    @Test
    public void theDeviceAuthenticatesAndAWrongPasswordIsRefused() throws Exception {
        MGAccountManager manager = ((PBApplication) RuntimeEnvironment.getApplication()).getAccountManager();
        final List<Integer> notified = new ArrayList<>();
        // Only ResultNotify codes are collected and other notifications are ignored; the last
        // collected code is checked after the refused login to show that observers hear the same
        // -103 as the listener.
        manager.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if (arg instanceof MGAccountManager.ResultNotify) {
                    notified.add(((MGAccountManager.ResultNotify) arg).code);
                }
            }
        });

        int[] result = authenticate(manager, null, null);
        assertEquals(1, result[0]);
        assertEquals(0, result[1]);
        assertNotNull(MGConnectionManager.connectionKey);

        // The user is created on the server with the correct pin, so the next two calls differ
        // only in the password.
        createStoreUser("reader@example.com", "right-pin");
        result = authenticate(manager, "reader@example.com", "wrong-pin");
        assertEquals(0, result[0]);
        assertEquals(-103, result[1]);
        // The refused credentials are not kept: the account stays null until the right pin
        // succeeds.
        assertNull(manager.getAccount());
        assertEquals(Integer.valueOf(-103), notified.get(notified.size() - 1));

        result = authenticate(manager, "reader@example.com", "right-pin");
        assertEquals(1, result[0]);
        assertEquals("reader@example.com", manager.getAccount());
    }

    /** Queues an authentication (null account and password: the stored ones); answers {succeeded, code}. */
    private static int[] authenticate(MGAccountManager manager, String account, String password) throws Exception {
        // Slot 0 stays -1 until onResult runs, and the wait loop polls it; on a timeout {-1, 1} is
        // returned and every assertion on it fails.
        final int[] result = {-1, 1};
        MGAccountManager.AccountManagerAuthListener listener = new MGAccountManager.AccountManagerAuthListener() {
            @Override
            public boolean onError(int errorCode, String errorMessage) {
                return false;
            }

            @Override
            public void onResult(boolean succeeded, int authResult, String responseJson) {
                result[0] = succeeded ? 1 : 0;
                result[1] = authResult;
            }
        };
        // Both null takes the stored-credentials path through authenticate; any other pair is
        // queued with enqueueAuth.
        if (account == null && password == null) {
            manager.authenticate(listener);
        } else {
            manager.enqueueAuth(account, password, listener);
        }
        // Polls for up to 20 seconds, idling the main looper every 20 ms so that callbacks posted
        // to it run under Robolectric.
        long until = System.currentTimeMillis() + 20000;
        while (result[0] == -1 && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result;
    }

    /** A store user made on the server the way the account screen's create request makes one. */
    private static void createStoreUser(String email, String pin) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/accounts/create").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("EMAIL=" + email.replace("@", "%40") + "&PIN=" + pin).getBytes(StandardCharsets.UTF_8));
        }
        // Stops the test right away unless the server answers the create request with 200.
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }
}
