package com.talbeza.android.sh_jumpstore.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import storeserver.StoreServer;

/**
 * MGConnectionManager against the store stand-in: the store's own URLs go to the configured
 * server, and while offline nothing is sent and callers get the "no answer" code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MGConnectionManagerTest {

    private StoreServer server;
    private String oldBaseUrl;

    @Before
    public void setUp() throws Exception {
        server = StoreServer.start(0);
        // baseUrl is static; it is saved here and restored in tearDown.
        oldBaseUrl = MGConnectionManager.baseUrl;
        System.setProperty("store.server.url", server.baseUrl());
        // Runs after the property is set, so the manager starts out with this server's URL.
        MGConnectionManager.initialize();
    }

    @After
    public void tearDown() {
        System.clearProperty("store.server.url");
        // Going back online first keeps a failed offline test from leaving later tests offline.
        MGConnectionManager.setOffline(false);
        MGConnectionManager.baseUrl = oldBaseUrl;
        MGConnectionManager.clearConnectionState();
        server.stop();
    }

    @Test
    public void storeUrlsOfTheCodeReachTheConfiguredServer() {
        MGConnectionManager.MGResponse res = MGConnectionManager.sendRequest(
                SLIM.buildStoreUrl("api4app/v1/users/my/user_contents/list"), "DID=dev-1&AID=" + SLIM_CONFIG.productCode,
                true, false, 0, 5000L);

        assertEquals(200, res.statusCode);
        assertEquals(0, MGConnectionManager.getResultCode(res.resultCode));
        // The server is new for each test, so request 0 is this one, and it went to the configured
        // server.
        assertTrue(server.requests().get(0).contains("/api4app/v1/users/my/user_contents/list"));

        // The maintenance notice (MaintenanceDialog) and the review popup setting
        // (LoginGuidanceUtils) name hosts of their own; they reach the configured server too.
        res = MGConnectionManager.sendRequest("https://notice.example/notice/maintenance.json", null, false, true, -1, -1);
        assertEquals(200, res.statusCode);
        res = MGConnectionManager.sendRequest("https://shop.example/review_popup/popup_setting.json", null, false, true, -1, -1);
        assertEquals(200, res.statusCode);
    }

    @Test
    public void anErrorCodeInASuccessBodyIsLeftToTheCaller() {
        // The takeover post answers an unknown code with 200 and error -39 in its body, which
        // TakeoverManager reads itself: the response's own code stays success.
        MGConnectionManager.MGResponse res = MGConnectionManager.sendRequest(
                SLIM.buildStoreUrl("api4app/v1/takeover_codes"), "DID=dev-1&code=no-such-code", true, false, 0, 5000L);

        assertEquals(200, res.statusCode);
        // The response's code stays 0 although the body carries -39.
        assertEquals(0, MGConnectionManager.getResultCode(res.resultCode));
        assertTrue(new String(res.body, java.nio.charset.StandardCharsets.UTF_8).contains("-39"));

        // A failed answer's body code is the response's code.
        res = MGConnectionManager.sendRequest(SLIM.buildStoreUrl("api4app/v1/takeover_codes"), "code=x", true, false, 0, 5000L);
        assertTrue(res.statusCode >= 400);
        assertTrue(MGConnectionManager.getResultCode(res.resultCode) < 0);
    }

    @Test
    public void offlineSendsNothingAndCallersSeeNoAnswer() {
        MGConnectionManager.setOffline(true);

        MGConnectionManager.MGResponse res = MGConnectionManager.requestCoinProducts(SLIM_CONFIG.productCode, "3.5.5");

        assertTrue(MGConnectionManager.isNetworkOffline());
        assertNull(res);
        // While offline the call answers null, and the server records no request.
        assertTrue(server.requests().isEmpty());
        // Callers put an empty response in place of null; its code is the network error -4.
        assertEquals(-4, MGConnectionManager.getResultCode(new MGConnectionManager.MGResponse().resultCode));
        assertTrue(MGConnectionManager.isNetworkError(-4));

        // Back online, the same call reaches the server. Exactly one request is recorded, so
        // nothing from the offline call was held and sent later.
        MGConnectionManager.setOffline(false);
        res = MGConnectionManager.requestCoinProducts(SLIM_CONFIG.productCode, "3.5.5");
        assertEquals(0, MGConnectionManager.getResultCode(res.resultCode));
        assertEquals(1, server.requests().size());
    }
}
