/*
 * Runs the app on Robolectric from the launcher intent to MainActivity against a StoreServer, then
 * checks what the main screen shows and what its drawer, tabs, covers, links and services open.
 * setUp points both the system property and MGConnectionManager.baseUrl at the server before any
 * Activity is built, and tearDown undoes both. Each test first goes through startFromLauncher and
 * then agreeToEula, because the EULA dialog must be the latest dialog when it is answered. Results
 * of background work are awaited by loops that idle the main looper and sleep 50 ms, for up to 100
 * rounds (about five seconds), followed by the assertion that fails on timeout.
 */
package com.talbeza.android.sh_jumpstore.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.RewardActivity;
import com.talbeza.android.sh_jumpstore.UriAction;
import com.talbeza.android.sh_jumpstore.bookshelf.ShelfActivity;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MaintenanceDialog;
import com.talbeza.android.sh_jumpstore.news.NewsListActivity;
import com.talbeza.android.sh_jumpstore.pagerview.PagerFragment;
import com.talbeza.android.sh_jumpstore.promotion.PublisBackgroundNotificationService;
import com.talbeza.android.sh_jumpstore.store.StoreFragment;
import com.talbeza.android.sh_jumpstore.store.screen.StoreTopView;
import com.talbeza.android.sh_jumpstore.store.topscreen.RowItem;
import com.talbeza.android.sh_jumpstore.store.topscreen.StoreItem;
import com.talbeza.android.sh_jumpstore.util.EulaTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;

import storeserver.StoreServer;

/**
 * The program's start from the launcher to the main screen, and what the main screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A new server per test: started in setUp, stopped in tearDown.
     */
    private StoreServer server;
    /**
     * baseUrl is static and outlives the test, so its value is kept here for tearDown to put back;
     * otherwise later tests in the same JVM would still point at a stopped server.
     */
    private String oldBaseUrl;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take a free port; baseUrl() then gives the address actually
        // bound.
        server = StoreServer.start(0);
        oldBaseUrl = MGConnectionManager.baseUrl;
        // The app's server setting: PBApplication's start-up reads it (MGConnectionManager.initialize).
        System.setProperty("store.server.url", server.baseUrl());
        // The static is set as well as the property, so the server is reached whichever of the two
        // the code reads.
        MGConnectionManager.baseUrl = server.baseUrl();
    }

    @After
    public void tearDown() {
        // The property and the static are reset before the server stops, so nothing set up
        // afterwards reads the address of a stopped server.
        System.clearProperty("store.server.url");
        MGConnectionManager.baseUrl = oldBaseUrl;
        server.stop();
    }

    /** Launcher → permission check → main screen, as the manifest and the Activities hand on. */
    private MainActivity startFromLauncher() {
        // Robolectric creates the application class named in the manifest; the check makes sure
        // PBApplication's start-up, which reads the server setting, has run.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof PBApplication);
        // The launch intent comes from the manifest's launcher entry, exactly as the home screen
        // would fire it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(OutSideToMainActivityTranslatorActivity.class.getName(), launch.getComponent().getClassName());
        OutSideToMainActivityTranslatorActivity outside =
                Robolectric.buildActivity(OutSideToMainActivityTranslatorActivity.class, launch).setup().get();
        // getNextStartedActivity pops the intent this Activity started during setup(); each hop is
        // then built from that intent, so its extras carry through: outside translator, then the
        // translator, then MainActivity.
        Intent toMain = shadowOf(outside).getNextStartedActivity();
        assertEquals(ToMainActivityAndOtherTranslatorActivity.class.getName(), toMain.getComponent().getClassName());
        ToMainActivityAndOtherTranslatorActivity translator =
                Robolectric.buildActivity(ToMainActivityAndOtherTranslatorActivity.class, toMain).setup().get();
        Intent main = shadowOf(translator).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // setup() runs create, start and resume, so the screen is in its resumed state.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Runs posted work such as showing the EULA dialog before the Activity is handed back.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Precondition: the EULA dialog is the most recently shown dialog; tapping its button must
     * close it.
     */
    private void agreeToEula(MainActivity activity) {
        Dialog eula = ShadowDialog.getLatestDialog();
        assertNotNull(eula);
        assertTrue(eula.isShowing());
        eula.findViewById(R.id.eula_button).performClick();
        assertFalse(eula.isShowing());
    }

    @Test
    public void launcherLeadsThroughTheEulaToTabsDrawerAndStoreTop() {
        MainActivity activity = startFromLauncher();
        PBApplication app = (PBApplication) activity.getApplication();
        // The before and after checks show that the agreement is stored through the database
        // manager, not only in the dialog.
        assertTrue(EulaTools.shouldShowEula(activity, app.getDatabaseManager()));
        agreeToEula(activity);
        assertFalse(EulaTools.shouldShowEula(activity, app.getDatabaseManager()));

        // The tab order is top, new, free, series rental; page index 0 is the top tab and is
        // current after start.
        assertEquals(Arrays.asList(activity.getString(R.string.store_toolbar_top), activity.getString(R.string.store_toolbar_new),
                activity.getString(R.string.store_toolbar_free), activity.getString(R.string.store_toolbar_series_rental)),
                activity.pagerTabView.tabTitles);
        assertEquals(0, activity.viewPager.getCurrentItem());
        PagerFragment first = activity.pagerAdapter.getFragment(0);
        assertTrue(first instanceof StoreFragment);
        assertTrue(first.getPagerView() instanceof StoreTopView);
        // The store top shows the rows the server's catalogue gives (its first episode among them).
        StoreTopView top = (StoreTopView) first.getPagerView();
        // The catalogue arrives from background work: the sleep gives it time and the idle
        // delivers its result to the view. 100 rounds of 50 ms bound the wait to about five
        // seconds.
        for (int i = 0; i < 100 && !storeTopNames(top).contains("Harbor Lights #1"); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The test method declares no checked exceptions, so an interrupt is rethrown as a
                // test failure.
                throw new AssertionError(e);
            }
        }
        // On timeout the loop simply ends; this assertion is what reports it.
        assertTrue(storeTopNames(top).contains("Harbor Lights #1"));

        // The title bar shows the account's balance from the server (a new account has no coins).
        String noCoins = activity.getString(R.string.main_coin_amount, 0);
        for (int i = 0; i < 100 && !noCoins.equals(activity.coinText.getText().toString()); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertEquals(noCoins, activity.coinText.getText().toString());

        assertTrue(titlesOfDrawer(activity).contains(activity.getString(R.string.main_menu_news)));
        // Opening only starts the slide; the drawer does not count as open until frames are drawn.
        MainActivity.openDrawerMenu(activity);
        // The drawer slides in as frames are drawn (DrawerLayout.computeScroll); draw a second of them.
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms each come to 960 ms of animation time.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
        assertTrue(activity.drawerLayout.isDrawerOpen(activity.drawerListView));
    }

    @Test
    public void drawerEntryTabAndBookshelfButtonOpenWhatTheyName() {
        MainActivity activity = startFromLauncher();
        agreeToEula(activity);

        // The news entry starts NewsListActivity.
        clickDrawer(activity, R.string.main_menu_news);
        assertEquals(NewsListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The free entry does not start an Activity; it moves the pager to page 2.
        clickDrawer(activity, R.string.main_menu_store_free);
        ShadowLooper.idleMainLooper();
        assertEquals(2, activity.viewPager.getCurrentItem());

        // Clicking the tab view with id 1001 must leave the pager on page 1.
        activity.pagerTabView.tabLayout.findViewById(1001).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, activity.viewPager.getCurrentItem());

        // The bookshelf button starts ShelfActivity.
        activity.findViewById(R.id.main_bookshelf_button).performClick();
        assertEquals(ShelfActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingAStoreTopCoverOpensThatContentsDetail() {
        MainActivity activity = startFromLauncher();
        agreeToEula(activity);
        // Same wait as in the first test: the rows must be loaded before their views can hold
        // covers.
        StoreTopView top = (StoreTopView) activity.pagerAdapter.getFragment(0).getPagerView();
        for (int i = 0; i < 100 && !storeTopNames(top).contains("Harbor Lights #1"); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        com.talbeza.android.sh_jumpstore.store.view.CoverImageView cover = null;
        // getView with a null convertView inflates a fresh row for each position; the search stops
        // at the first row that holds a cover with the episode's title.
        for (int i = 0; i < top.adapter.getCount() && cover == null; i++) {
            cover = findCover(top.adapter.getView(i, null, top.listView), "Harbor Lights #1");
        }
        assertNotNull(cover);
        // Tapping the cover opens the detail view in place inside the top view; no Activity is
        // started.
        cover.performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(top.detailView);
        assertEquals("c101", top.detailView.contentId);
    }

    @Test
    public void updateNoticeArrivesOnceAsANotification() throws Exception {
        MainActivity activity = startFromLauncher();
        agreeToEula(activity);
        // The app's start (after the EULA) starts the update notice service.
        Intent start = null;
        // Each getNextStartedService call pops one started service, so others started with the app
        // are skipped until the notice service's intent is found.
        for (Intent i = shadowOf(activity.getApplication()).getNextStartedService(); i != null && start == null;
                i = shadowOf(activity.getApplication()).getNextStartedService()) {
            if (PublisBackgroundNotificationService.class.getName().equals(i.getComponent().getClassName())) {
                start = i;
            }
        }
        assertNotNull(start);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service is run with the intent the app used: flags 0, start id 1.
        Robolectric.buildService(PublisBackgroundNotificationService.class, start).create().startCommand(0, 1);
        Notification n = null;
        // Polls notification id 255 until it is posted or the 100 rounds run out; the assignment
        // inside the condition keeps the last lookup in n.
        for (int i = 0; i < 100 && (n = shadowOf(nm).getNotification(255)) == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertNotNull(n);
        assertEquals("Paper Moon Club #2 is out now.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notice was fetched through a GET on /ads with a query string.
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /ads?")));

        // The user dismisses it; the next start gets the same notice and shows nothing.
        nm.cancel(255);
        // The request count taken here lets the wait below end once the second run has reached the
        // server.
        int requests = server.requests().size();
        Robolectric.buildService(PublisBackgroundNotificationService.class, start).create().startCommand(0, 2);
        for (int i = 0; i < 100 && server.requests().size() == requests; i++) {
            Thread.sleep(50);
        }
        // Ten more rounds give the second run time to post a notification if it were going to, so
        // the null check is not made too early.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The same notice fetched again yields no notification.
        assertNull(shadowOf(nm).getNotification(255));
    }

    @Test
    public void maintenanceShowsTheServersMessage() throws Exception {
        // Set before start, so the authentication done at start already gets the maintenance
        // answer.
        server.setMaintenance("Back at 6 am.");
        MainActivity activity = startFromLauncher();
        agreeToEula(activity);
        // The start's authentication is answered "maintenance": the main screen shows the dialog,
        // which reads the server's notice.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof MaintenanceDialog); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof MaintenanceDialog);
        assertTrue(shown.isShowing());
        // The dialog appears first and fills in its message later, hence a second wait on the text
        // itself.
        TextView message = shown.findViewById(R.id.txt_dialog_message);
        for (int i = 0; i < 100 && !"Back at 6 am.".equals(message.getText().toString()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals("Back at 6 am.", message.getText().toString());
    }

    @Test
    public void rewardWallLinkOpensTheWall() throws Exception {
        MainActivity activity = startFromLauncher();
        agreeToEula(activity);
        // handleUri returns true when it takes the link.
        assertTrue(new UriAction(activity).handleUri("com-access-reward://wall?s=ca"));
        Intent wall = null;
        // Started Activities are popped one per round; any that are not RewardActivity are
        // dropped.
        for (int i = 0; i < 100 && wall == null; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && RewardActivity.class.getName().equals(next.getComponent().getClassName())) {
                wall = next;
            }
            Thread.sleep(50);
        }
        assertNotNull(wall);
        String did = ((PBApplication) activity.getApplication()).getDid();
        // The query is cleared to compare only the wall's address; user_id and dpid are checked
        // one by one.
        assertEquals(server.baseUrl() + "/reward/offerwall", wall.getData().buildUpon().clearQuery().build().toString());
        assertEquals(did, wall.getData().getQueryParameter("user_id"));
        // The advertising ID is kept for the install.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), wall.getData().getQueryParameter("dpid"));
    }

    /**
     * Depth-first search for a cover whose contents title equals name. A cover with another title
     * or no contents gives null, so the search goes on with its siblings; a cover's own children
     * are never searched.
     */
    private static com.talbeza.android.sh_jumpstore.store.view.CoverImageView findCover(View v, String name) {
        if (v instanceof com.talbeza.android.sh_jumpstore.store.view.CoverImageView) {
            com.talbeza.android.sh_jumpstore.store.view.CoverImageView c = (com.talbeza.android.sh_jumpstore.store.view.CoverImageView) v;
            return c.getContents() != null && name.equals(c.getContents().getTitle()) ? c : null;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                com.talbeza.android.sh_jumpstore.store.view.CoverImageView c = findCover(g.getChildAt(i), name);
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * Flattens every row's item names in order; a null row list or null items give nothing, so
     * polling loops can call this before the catalogue has loaded.
     */
    private static java.util.List<String> storeTopNames(StoreTopView top) {
        java.util.List<String> names = new java.util.ArrayList<>();
        if (top.rowList != null) {
            for (RowItem row : top.rowList) {
                if (row.getItems() != null) {
                    for (StoreItem item : row.getItems()) {
                        names.add(item.getName());
                    }
                }
            }
        }
        return names;
    }

    /**
     * Titles come in adapter order, so a title's index is its adapter position.
     */
    private static java.util.List<String> titlesOfDrawer(MainActivity activity) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < activity.drawerAdapter.getCount(); i++) {
            titles.add(activity.drawerAdapter.getItemInfo(i).title);
        }
        return titles;
    }

    /**
     * Fails if the title is absent. performItemClick takes the list position, which is shifted by
     * the header count, and passes the adapter position as the id.
     */
    private static void clickDrawer(MainActivity activity, int titleResId) {
        int position = titlesOfDrawer(activity).indexOf(activity.getString(titleResId));
        assertTrue(position >= 0);
        View row = activity.drawerAdapter.getView(position, null, activity.drawerListView);
        activity.drawerListView.performItemClick(row, position + activity.drawerListView.getHeaderViewsCount(), position);
    }
}
