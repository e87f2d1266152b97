package com.talbeza.android.sh_jumpstore.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;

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
import java.util.function.BooleanSupplier;

import storeserver.StoreServer;

/** The store's list screens, opened as their callers open them, against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreListScreensTest {

    private StoreServer server;
    private String oldBaseUrl;

    @Before
    public void setUp() throws Exception {
        server = StoreServer.start(0);
        oldBaseUrl = MGConnectionManager.baseUrl;
        System.setProperty("store.server.url", server.baseUrl());
        MGConnectionManager.baseUrl = server.baseUrl();
    }

    @After
    public void tearDown() {
        System.clearProperty("store.server.url");
        MGConnectionManager.baseUrl = oldBaseUrl;
        server.stop();
    }

    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    static List<String> titles(ContentsListBaseView view) {
        List<String> names = new ArrayList<>();
        if (view.adapter != null && view.adapter.getItems() != null) {
            for (MGOnlineContentsListItem item : view.adapter.getItems()) {
                names.add(item.getTitle());
            }
        }
        return names;
    }

    /** The shelf's new-titles button starts NewlyTitlesActivity with no extras: it lists the newest contents. */
    @Test
    public void newlyTitlesListsTheServersNewestContents() {
        NewlyTitlesActivity activity = Robolectric.buildActivity(NewlyTitlesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewlyTitlesActivity.class)).setup().get();
        ContentsListBaseView list = (ContentsListBaseView) activity.storeView;
        waitFor(() -> titles(list).contains("Harbor Lights #1"));
        System.out.println("newly: " + titles(list));
        assertTrue(titles(list).contains("Harbor Lights #1"));
    }
}
