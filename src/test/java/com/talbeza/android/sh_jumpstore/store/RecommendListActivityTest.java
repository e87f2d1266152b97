/*
 * Checks that RecommendListActivity, opened with a "wording" and a "spec_id" extra, lists only the
 * contents that the recommendation server returns for that spec. One server is shared by the whole
 * class, and both the app's store URL property and AigentConfig point at it. The test first tags
 * every catalogue content with the app's keep-metadata tag and runs a signed-in contents list
 * update, so the app holds those contents locally. Only then does it open the screen and read the
 * visible text. The two static helpers drive the main looper and collect the on-screen text.
 */
package com.talbeza.android.sh_jumpstore.store;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.aigent.AigentConfig;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

import storeserver.Catalogue;
import storeserver.StoreServer;

/**
 * Recommendations as the main screen opens them (RecommendListActivity with "wording" and
 * "spec_id"): the list shows the contents the recommendation server answers for the spec.
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendListActivityTest {
    /**
     * Static so that startServer, stopServer and the test all share one server.
     */
    private static StoreServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StoreServer.start(0);
        // Code that reads the "store.server.url" system property sends its requests to this server
        // for the whole class.
        System.setProperty("store.server.url", server.baseUrl());
        // The recommendation server's address (a field the app reads) points at the stand-in too.
        AigentConfig.baseUrl = server.baseUrl();
    }

    @AfterClass
    public static void stopServer() {
        // Undoes the property and the login made in the test, so later test classes start without
        // them.
        System.clearProperty("store.server.url");
        MGConnectionManager.clearConnectionState();
        server.stop();
    }

    /**
     * Idles the main looper and sleeps 25 ms per pass, for at most 400 passes (about 10 s). It
     * returns quietly on timeout, so the assertions that follow decide whether the test fails.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /**
     * Walks the view tree depth first and appends the text of each visible TextView, followed by
     * '|'. Only the TextView's own visibility is checked, so text inside a hidden parent is still
     * collected.
     */
    static void texts(android.view.View v, StringBuilder out) {
        if (v instanceof android.widget.TextView && v.getVisibility() == android.view.View.VISIBLE) {
            out.append(((android.widget.TextView) v).getText()).append('|');
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                texts(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void showsTheRecommendedContents() throws Exception {
        // The app keeps the store's contents of its keep-metadata tag group in its contents list.
        for (Catalogue.Content c : server.catalogue().contents.values()) {
            // Gives each content its own map of the first app keyword to 1, stored under the
            // keep-metadata tag group's display name.
            Map<String, Integer> appTag = new LinkedHashMap<String, Integer>();
            appTag.put(SLIM_CONFIG.appKeywords[0], 1);
            c.tags.put(SLIM_CONFIG.keepMetadataTagGroup.getDisplayName(), appTag);
        }
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        // Logs in before the update, because the contents list request is made for the signed-in
        // account.
        MGConnectionManager.authenticate(null, "AUTH", "device-1", "secret", null, null, null, null);
        MGPurchaseContentsManager manager = app.getPurchaseContentsManager();
        // A one-element array, so the anonymous reply can set a flag the lambda below can read.
        final boolean[] answered = new boolean[1];
        assertTrue(manager.updateContentsList(new MGPurchaseContentsManager.GetConnectionReply() {
            @Override
            public void onResponse(MGConnectionManager.MGResponse response, boolean lessThan30) {
                answered[0] = true;
            }
        }, false));
        // Waits for both the reply and the end of the update, so the contents list is complete
        // before the screen is opened.
        waitFor(() -> answered[0] && !manager.isUpdatingContents());

        Intent intent = new Intent(app, RecommendListActivity.class);
        intent.putExtra("wording", "Recommended");
        intent.putExtra("spec_id", "w2");
        // setup() runs the activity through create, start and resume, which starts its
        // recommendation request.
        RecommendListActivity a = Robolectric.buildActivity(RecommendListActivity.class, intent).setup().get();
        // Polls until any "Iron Garden" title is on screen, because the list fills in
        // asynchronously.
        waitFor(() -> {
            StringBuilder sb = new StringBuilder();
            texts(a.getWindow().getDecorView(), sb);
            return sb.toString().contains("Iron Garden");
        });
        // Collects the text again, because waitFor does not fail when it times out.
        StringBuilder sb = new StringBuilder();
        texts(a.getWindow().getDecorView(), sb);
        String shown = sb.toString();
        assertTrue(shown, shown.contains("Iron Garden #1") && shown.contains("Iron Garden #2"));
        // A content that the server does not return for spec "w2" must not appear.
        assertFalse(shown, shown.contains("Harbor Lights"));
    }
}
