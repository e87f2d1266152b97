package com.talbeza.android.sh_jumpstore.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.ListAdapter;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.util.EulaTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import storeserver.StoreServer;

/**
 * The news list shows the article and coin items of the RSS that the store serves, newest first
 * (the other items, here "info", are for the PV list).
 */
@RunWith(RobolectricTestRunner.class)
public class NewsListActivityTest {

    private StoreServer server;
    private String oldBaseUrl;

    @Before
    public void setUp() throws Exception {
        server = StoreServer.start(0);
        oldBaseUrl = MGConnectionManager.baseUrl;
        // The app's server setting: PBApplication's start-up reads it (MGConnectionManager.initialize).
        System.setProperty("store.server.url", server.baseUrl());
        MGConnectionManager.baseUrl = server.baseUrl();
        // The app reads its server setting again when it starts (MGConnectionManager.initialize),
        // which happens after this; the system property is the setting it reads first.
        System.setProperty("store.server.url", server.baseUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty("store.server.url");
        MGConnectionManager.baseUrl = oldBaseUrl;
        System.clearProperty("store.server.url");
        // Resets the cached RSS items so the next test fetches from its own server.
        RSSItemCache.reset();
        server.stop();
    }

    @Test
    public void newsListShowsTheServersRssItems() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        // What the main screen does before a screen of the app is opened: the app is set up and
        // marked ready, and the EULA has been agreed to.
        app.setReady();
        EulaTools.getInstance();
        // The agreement is written straight into the settings that EulaTools reads through the
        // database manager.
        app.getDatabaseManager().setSettingValue("ALREADY_AGREED_EULA", "TRUE");

        NewsListActivity activity = Robolectric.buildActivity(NewsListActivity.class,
                new Intent(app, NewsListActivity.class)).setup().get();
        ListAdapter adapter = null;
        // Waits for exactly 2 rows, up to 100 × 50 ms = 5 s; on a different count the loop runs
        // out and the title assertion shows what was listed.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            adapter = activity.newsPvListView.listView.getAdapter();
            if (adapter != null && adapter.getCount() == 2) {
                break;
            }
            Thread.sleep(50);
        }
        assertNotNull(adapter);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((RSSTextView.RssItem) adapter.getItem(i)).getTitle());
        }
        // The order checks newest first as well as the filtering.
        assertEquals(Arrays.asList("Harbor Lights #3 is out", "Spring sale"), titles);
    }
}
