package com.talbeza.android.sh_jumpstore.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talbeza.android.sh_jumpstore.PBApplication;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import storeserver.StoreServer;

/**
 * A content bought with coins through MGPurchaseContentsManager (its coin checkout, as
 * MGPurchaseContentsManager$23 sends it): with too few coins the server's refusal (-28) comes
 * back and nothing changes; with enough, the coins are paid and the right is given.
 */
@RunWith(RobolectricTestRunner.class)
public class CoinCheckoutTest {

    private static StoreServer server;

    /** The app's server setting points at the stand-in before PBApplication starts. */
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
    public void tooFewCoinsAreRefusedThenTheContentIsBought() throws Exception {
        MGPurchaseContentsManager manager = ((PBApplication) RuntimeEnvironment.getApplication()).getPurchaseContentsManager();
        // Coins and rights below are read on the server for this device id.
        MGConnectionManager.authenticate(null, "AUTH", "device-1", "secret", null, null, null, null);

        // The device starts with no coins, so a 30-coin checkout is refused with -28 and no right
        // is given.
        assertEquals(-28, checkout(manager, "c102", "30"));
        assertFalse(server.hasRight("device-1", "c102"));

        // With 100 coins given, paying 30 leaves 70.
        server.giveCoins("device-1", 100);
        assertEquals(0, checkout(manager, "c102", "30"));
        assertTrue(server.hasRight("device-1", "c102"));
        assertEquals(70, server.coins("device-1"));
    }

    /** Runs a coin checkout of the manager and answers the result code its listener hears. */
    static int checkout(MGPurchaseContentsManager manager, String contentsId, String coins) throws InterruptedException {
        // The listener may run on another thread. The latch waits up to 20 s, and a timed-out
        // await fails the test instead of returning the unset code 0.
        final CountDownLatch done = new CountDownLatch(1);
        final int[] code = new int[1];
        MGPurchaseContentsManager.connectCoinCheckouts(manager, 0, contentsId, coins,
                new MGPurchaseContentsManager.ConnectCoinCheckoutsListener() {
                    @Override
                    public void onCoinCheckoutsCompleted(MGConnectionManager.MGResponse response,
                            List<MGLightContentsListItem> items) {
                        code[0] = MGConnectionManager.getResultCode(response.resultCode);
                        done.countDown();
                    }
                });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return code[0];
    }
}
