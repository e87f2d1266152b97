/*
 * Checks the end-of-book dialog built by EndFunction for c101. The "read next" button is disabled
 * when no next content id is given and enabled when one is. Requesting a next episode that has no
 * read right, c102, reports a purchase and creates the buy dialog instead of opening the viewer.
 * The test first tags c101 and c102 on the server so a contents list update stores them locally,
 * then waits until c102 can be found. The endFunction helper wires EndFunction to the app's
 * managers and a listener that records open and purchase events.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import storeserver.StoreServer;

/**
 * The end of a book (EndFunction, as the reader builds it at the last page): "read next" is offered
 * only when there is a next episode, and asking for a paid next episode the user holds no right to
 * opens the buy dialog instead of the viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class EndFunctionTest {

    private StoreServer server;

    @Before
    public void setUp() throws Exception {
        // A new server per test, so catalogue tag changes and rights do not carry over.
        server = StoreServer.start(0);
        System.setProperty("store.server.url", server.baseUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty("store.server.url");
        server.stop();
    }

    /**
     * Builds an EndFunction for c101 whose dialog info carries the given next content id. The
     * listener records only open and purchase events in `events`. It allows every content and URL,
     * so only right and price decide the outcome.
     */
    private EndFunction endFunction(PBApplication app, Activity host, String nextContentId, final List<String> events) {
        EndFunction.EndFunctionDlgInfo info = new EndFunction.EndFunctionDlgInfo();
        info.nextContentId = nextContentId;
        return new EndFunction(host, "c101", true, false, new EndFunction.RequestInterface() {
            @Override public void onOpenViewer(String contentId, Bundle args) { events.add("open " + contentId); }
            @Override public void onPurchaseStart(String contentId) { events.add("purchase " + contentId); }
            @Override public void onClosed() { }
            @Override public void onDismissed() { }
            @Override public void onContentSelected(String contentId) { }
            @Override public void onSeeMore(String contentId, String wording, String specId, String category, String excludedCategory) { }
            @Override public void onRetryRequested() { }
            @Override public boolean isContentAvailable(String contentId) { return true; }
            @Override public boolean canOpenContent(String url) { return true; }
        }, app.getDatabaseManager(), app.getPurchaseContentsManager(), app.getDownloadServiceManager(),
                app.getFileManager(), app.getDownloadManager(), app.getPpvManager(), app.getCoinManager(),
                app.getSyncManager(), app.getNetworkConnection(), app.getAccountManager(), info, null,
                null, false, false, false, null);
    }

    @Test
    public void nextEpisodeIsOfferedAndAPaidOneGoesToTheBuyDialog() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        // Marks the application ready before the update and the dialog run.
        app.setReady();
        // The store lists the contents the app keeps (its keep-metadata tag group) in the list.
        java.util.Map<String, Integer> appTag = new java.util.LinkedHashMap<String, Integer>();
        appTag.put(SLIM_CONFIG.appKeywords[0], 1);
        // Only contents tagged with the keep-metadata tag group are listed, so both the current
        // and the next episode get the tag.
        server.catalogue().contents.get("c101").tags.put(SLIM_CONFIG.keepMetadataTagGroup.getDisplayName(), appTag);
        server.catalogue().contents.get("c102").tags.put(SLIM_CONFIG.keepMetadataTagGroup.getDisplayName(), appTag);
        MGPurchaseContentsManager manager = app.getPurchaseContentsManager();
        // Loops for at least ten passes, until no update is running and no executor is set, or
        // until 400 passes. This keeps the update below from meeting one the app started itself.
        for (int i = 0; i < 400 && (manager.isUpdatingContents() || manager.updateExecutor != null || i < 10); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // Only the local contents matter here, so the reply is ignored.
        manager.updateContentsList(new MGPurchaseContentsManager.GetConnectionReply() {
            @Override
            public void onResponse(MGConnectionManager.MGResponse response, boolean lessThan30) {
            }
        }, false);
        // Waits until c102 is known locally, because the end dialog looks up the next episode
        // there.
        for (int i = 0; i < 400 && MGContentsManager.findItem("c102") == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertNotNull(MGContentsManager.findItem("c102"));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new ArrayList<String>();

        // With a null next id there is nothing to read next.
        EndFunction last = endFunction(app, host, null, events);
        last.show();
        assertFalse(last.dialog.findViewById(R.id.end_function_read).isEnabled());

        EndFunction withNext = endFunction(app, host, "c102", events);
        withNext.show();
        assertTrue(withNext.dialog.findViewById(R.id.end_function_read).isEnabled());
        // c102 has no read right on a fresh server, so this should go to purchase.
        withNext.onRequestNext();
        // Runs any work posted to the main looper by onRequestNext before the events are checked.
        ShadowLooper.idleMainLooper();
        assertEquals("purchase c102", events.get(0));
        assertNotNull(withNext.buyDialog);
        // The viewer must not open for the unpaid episode.
        assertFalse(events.contains("open c102"));
    }
}
