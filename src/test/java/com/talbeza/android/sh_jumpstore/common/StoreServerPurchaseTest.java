/*
 * Calls MGConnectionManager's static request methods directly against a StoreServer on a free
 * port, under a plain Application so PBApplication is not created. The static baseUrl is swapped
 * in for the test and put back afterwards, together with clearConnectionState, because both
 * outlive a single test.
 */
package com.talbeza.android.sh_jumpstore.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import storeserver.StoreServer;

/**
 * A coin purchase sent by MGConnectionManager to the store stand-in: refused while the account
 * has too few coins, then paid from the coins a test gives, once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StoreServerPurchaseTest {

    private StoreServer server;
    private String oldBaseUrl;

    @Before
    public void setUp() throws Exception {
        server = StoreServer.start(0);
        // Kept so tearDown can restore the value other tests expect.
        oldBaseUrl = MGConnectionManager.baseUrl;
        MGConnectionManager.baseUrl = server.baseUrl();
    }

    @After
    public void tearDown() {
        MGConnectionManager.baseUrl = oldBaseUrl;
        MGConnectionManager.clearConnectionState();
        server.stop();
    }

    @Test
    public void coinCheckoutNeedsCoinsAndTurnsThemIntoARightOnce() {
        // Authenticates as "device-1"; the server's coin and rights checks below use that same id.
        MGConnectionManager.authenticate(null, "AUTH", "device-1", "secret", null, null, null, null);

        MGConnectionManager.MGResponse res = MGConnectionManager.requestCoinCheckouts("SHST01A", "3.5.5", "dir", "c102", "30");
        // The account holds no coins yet and the price is "30", so the store answers -28 and
        // grants no right.
        assertEquals(-28, MGConnectionManager.getResultCode(res.resultCode));
        assertFalse(server.hasRight("device-1", "c102"));

        server.giveCoins("device-1", 100);
        // With 100 coins given, paying 30 leaves 100 - 30 = 70.
        res = MGConnectionManager.requestCoinCheckouts("SHST01A", "3.5.5", "dir", "c102", "30");
        assertEquals(0, MGConnectionManager.getResultCode(res.resultCode));
        assertTrue(server.hasRight("device-1", "c102"));
        assertEquals(70, server.coins("device-1"));

        // Buying the same content again is answered -26 and takes nothing: the balance stays 70.
        res = MGConnectionManager.requestCoinCheckouts("SHST01A", "3.5.5", "dir", "c102", "30");
        assertEquals(-26, MGConnectionManager.getResultCode(res.resultCode));
        assertEquals(70, server.coins("device-1"));
    }
}
