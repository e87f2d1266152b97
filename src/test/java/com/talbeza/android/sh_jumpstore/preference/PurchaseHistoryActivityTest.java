/*
 * Runs the app under Robolectric against a StoreServer started for each test and reached through
 * the "store.server.url" system property. The test waits out the contents manager's startup work,
 * gives the device id two rights, starts MainActivity and accepts the EULA if it shows. It then
 * reconnects and pumps the main looper until the server has seen a request containing "CID=". Next
 * it clicks the drawer's purchase history row, builds the activity from the intent that click
 * started and reads the titles of its list. Network work runs off the main thread, so idle and
 * waitUntilIdle alternate looper idling with real sleeps.
 */
package com.talbeza.android.sh_jumpstore.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import storeserver.StoreServer;

/**
 * Purchase history, opened from the main screen's drawer: after the app's own refresh of the
 * contents list it lists the contents the store says the account bought (the user's contents
 * list the refresh reads), not the others.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseHistoryActivityTest {

    private StoreServer server;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, so rights given in one test are not seen by the next.
        server = StoreServer.start(0);
        System.setProperty("store.server.url", server.baseUrl());
    }

    @After
    public void tearDown() {
        // The property goes first and the connection state is cleared before the server stops, so
        // the next test cannot keep talking to a stopped server's URL or reuse this test's state.
        System.clearProperty("store.server.url");
        MGConnectionManager.clearConnectionState();
        server.stop();
    }

    @Test
    public void theDrawerOpensTheHistoryOfWhatTheStoreSaysWasBoughtAfterTheAppsRefresh() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        MGPurchaseContentsManager manager = app.getPurchaseContentsManager();
        // Lets any update started while the application was created end before the rights exist,
        // so only the later refresh can see them.
        waitUntilIdle(manager);
        server.giveRight(app.getDid(), "c211");
        server.giveRight(app.getDid(), "c111");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Dialog eula = ShadowDialog.getLatestDialog();
        // The EULA may not be showing, for instance when it was accepted earlier; the button is
        // clicked only when the dialog shows and has it.
        if (eula != null && eula.isShowing() && eula.findViewById(R.id.eula_button) != null) {
            eula.findViewById(R.id.eula_button).performClick();
        }
        // The app's own refresh: authenticate, the contents list, the user's contents and their pages.
        app.getNetworkConnection().reconnect();
        // At most 200 rounds of idle, about 250 ms of real sleep each, so about 50 s in all before
        // the test goes on anyway.
        for (int i = 0; i < 200 && !server.requests().toString().contains("CID="); i++) {
            idle();
        }
        waitUntilIdle(manager);
        // Rows are built fresh from the adapter; if none shows the title, entry stays null and the
        // assertNotNull below fails.
        int position = -1;
        View entry = null;
        for (int i = 0; i < main.drawerAdapter.getCount() && entry == null; i++) {
            View row = main.drawerAdapter.getView(i, null, main.drawerListView);
            if (shows(row, main.getString(R.string.main_menu_purchase_history))) {
                position = i;
                entry = row;
            }
        }
        assertNotNull(entry);
        // ListView positions count header views and adapter positions do not: with one header,
        // adapter row 3 is list position 4; the id passed is the adapter position.
        main.drawerListView.performItemClick(entry, position + main.drawerListView.getHeaderViewsCount(), position);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PurchaseHistoryActivity.class.getName(), started.getComponent().getClassName());

        PurchaseHistoryActivity history = Robolectric.buildActivity(PurchaseHistoryActivity.class, started).setup().get();
        idle();
        history.findViewById(R.id.purchase_history_tab).performClick();
        ListView list = history.findViewById(R.id.purchase_history_list);
        assertEquals(View.VISIBLE, history.findViewById(R.id.purchase_history_tabcontent).getVisibility());
        // The two volumes (the episodes they hold are not rows of their own); nothing the account did not buy.
        List<String> titles = titles(list);
        // Sorting makes the check independent of the list's order.
        Collections.sort(titles);
        assertEquals(Arrays.asList("Harbor Lights Vol. 1", "Iron Garden Vol. 1"), titles);
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given one; views that are
     * neither TextView nor ViewGroup never match.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        assertNotNull(adapter);
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // Each row must hold a TextView with this id, or the cast or getText fails.
            titles.add(((TextView) row.findViewById(R.id.purchase_history_item_title)).getText().toString());
        }
        return titles;
    }

    private static void idle() throws InterruptedException {
        // Five rounds, each advancing the main looper clock by 100 ms and sleeping 50 ms of real
        // time so background threads can post their results: 500 ms of looper time, 250 ms real.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    /**
     * Up to 400 rounds of 50 ms, about 20 s, and it returns without failing on timeout.
     */
    private static void waitUntilIdle(MGPurchaseContentsManager manager) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            // The i > 10 guard keeps at least 11 rounds (about 550 ms) before a break, giving an
            // update that has not yet started the time to start.
            if (!manager.isUpdatingContents() && manager.updateExecutor == null && i > 10) {
                break;
            }
            Thread.sleep(50);
        }
        // Runs whatever the last round posted to the main looper.
        ShadowLooper.idleMainLooper();
    }
}
