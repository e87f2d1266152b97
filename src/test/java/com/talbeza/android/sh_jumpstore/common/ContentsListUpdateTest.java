package com.talbeza.android.sh_jumpstore.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talbeza.android.sh_jumpstore.PBApplication;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import storeserver.StoreServer;

/**
 * The contents list: NetworkConnection's update (MGPurchaseContentsManager#updateContentsList,
 * UpdateContentsListExecutor) fetches it from the store stand-in into the database, and the
 * manager's start (as PBApplication runs it) reads it back after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentsListUpdateTest {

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
        server.stop();
    }

    @Test
    public void listIsStoredAndReadBackAfterRestart() throws Exception {
        // The store lists the contents the app keeps (its keep-metadata tag group) in the list.
        java.util.Map<String, Integer> appTag = new java.util.LinkedHashMap<String, Integer>();
        // c101 gets the app's first keyword, with value 1, under the keep-metadata tag group.
        appTag.put(SLIM_CONFIG.appKeywords[0], 1);
        server.catalogue().contents.get("c101").tags.put(SLIM_CONFIG.keepMetadataTagGroup.getDisplayName(), appTag);

        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        MGPurchaseContentsManager manager = app.getPurchaseContentsManager();
        // Waits out any update the manager's start began, so the update below does not overlap it.
        waitUntilIdle(manager);
        // The user holds c102: it comes with the pages of the user's contents.
        server.giveRight(app.getDid(), "c102");

        final MGConnectionManager.MGResponse[] answer = new MGConnectionManager.MGResponse[1];
        // The call must answer true; the reply itself arrives later, through the main looper.
        assertTrue(manager.updateContentsList(new MGPurchaseContentsManager.GetConnectionReply() {
            @Override
            public void onResponse(MGConnectionManager.MGResponse response, boolean lessThan30) {
                answer[0] = response;
            }
        }, false));
        waitUntilIdle(manager);

        assertNotNull(answer[0]);
        assertEquals(0, MGConnectionManager.getResultCode(answer[0].resultCode));
        assertNotNull(MGContentsManager.findItem("c101"));
        assertNotNull(MGContentsManager.findItem("c102"));
        assertTrue(app.getDatabaseManager().hasTotalItem("c101"));
        assertTrue(app.getDatabaseManager().hasTotalItem("c102"));

        // A restart: the list in memory is gone and the manager starts again from the database.
        MGContentsManager.onlineItemCache.clearTotalItems();
        // Both the online cache and the cached list are cleared; the assertNull below checks that
        // findItem no longer answers from memory.
        MGContentsManager.cachedItemList = null;
        assertNull(MGContentsManager.findItem("c101"));
        // From here, findItem can only answer from what the update stored in the database.
        manager.start();
        MGOnlineContentsListItem item = MGContentsManager.findItem("c101");
        assertNotNull(item);
        assertEquals("c101", item.getContentsId());
        assertNotNull(MGContentsManager.findItem("c102"));
    }

    /** Runs the main looper until the manager's update has ended (or 20 s passed). */
    static void waitUntilIdle(MGPurchaseContentsManager manager) throws InterruptedException {
        // Up to 400 × 50 ms, 20 s. The i > 10 condition forces at least 11 rounds, so an update
        // that has not started yet is not taken as finished.
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (!manager.isUpdatingContents() && manager.updateExecutor == null && i > 10) {
                break;
            }
            Thread.sleep(50);
        }
        // A last idle runs callbacks posted after the final check.
        ShadowLooper.idleMainLooper();
    }
}
