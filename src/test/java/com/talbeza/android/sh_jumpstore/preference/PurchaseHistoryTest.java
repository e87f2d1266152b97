package com.talbeza.android.sh_jumpstore.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;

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
 * The purchase history, opened from its row on the settings screen: after the contents list is
 * brought from the store, it lists the contents the store says the user bought, and no others.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseHistoryTest {

    private StoreServer server;

    @Before
    public void setUp() throws Exception {
        server = StoreServer.start(0);
        System.setProperty("store.server.url", server.baseUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty("store.server.url");
        MGConnectionManager.clearConnectionState();
        server.stop();
    }

    private static void waitUntilIdle(MGPurchaseContentsManager manager) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (!manager.isUpdatingContents() && manager.updateExecutor == null && i > 10) {
                break;
            }
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void historyListsWhatTheStoreSaysWasBought() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        MGPurchaseContentsManager manager = app.getPurchaseContentsManager();
        waitUntilIdle(manager);
        server.giveRight(app.getDid(), "c102");
        server.giveRight(app.getDid(), "c103");
        assertTrue(manager.updateContentsList(new MGPurchaseContentsManager.GetConnectionReply() {
            @Override
            public void onResponse(MGConnectionManager.MGResponse response, boolean lessThan30) {
            }
        }, false));
        waitUntilIdle(manager);

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                new Intent(app, SettingActivity.class)).setup().get();
        ListView rows = find(settings.viewStack.get(0), ListView.class, null);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (find(row, TextView.class, "Purchase history") != null) {
                rows.performItemClick(row, i, i);
            }
        }
        View top = settings.viewStack.get(settings.viewStack.size() - 1);
        assertTrue(top instanceof PurchaseHistoryView);
        ShadowLooper.idleMainLooper();

        ListView history = find(top, ListView.class, null);
        Adapter adapter = history.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        List<String> listed = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            listed.add(((PurchaseHistoryAdapter.HistoryItem) adapter.getItem(i)).contentsId);
        }
        java.util.Collections.sort(listed);
        assertEquals(java.util.Arrays.asList("c102", "c103"), listed);
    }
}
