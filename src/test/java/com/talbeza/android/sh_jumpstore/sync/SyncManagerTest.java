/*
 * Runs the app's sync manager against a local store server, with Robolectric's main looper
 * standing in for the app's clock. Each test first goes through signedInWith: it creates the store
 * user, registers this device, grants the rights, signs in and waits for the contents update and
 * the syncs that signing in starts. It then moves the looper clock forward and sleeps briefly so
 * the background sync threads can make progress. It polls for a bounded number of rounds before it
 * asserts. Contents-sync notifications are recorded through an observer, and tearDown stops the
 * sync worker so that no sync thread outlives its test.
 */
package com.talbeza.android.sh_jumpstore.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.bookshelf.BookshelfDB;
import com.talbeza.android.sh_jumpstore.bookshelf.ShelfActivity;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.preference.SettingActivity;
import com.talbeza.android.sh_jumpstore.sync.contents.contentsinfo.ContentsInfoJsonTools;
import com.talbeza.android.sh_jumpstore.sync.contents.contentsinfo.ContentsInfoSyncConnect;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import storeserver.StoreServer;

/**
 * The syncs the app runs by itself for a signed-in store user (devices registered to one user on
 * the store stand-in): the launch sync after its delay, with the shelf then listing what the
 * account holds without a tap; the contents sync when a screen resumes; the shelf's Sync button
 * once the shelf's own contents sync has ended; a read position saved on this device reaching the
 * server, and the other device's one this device's resume page, by the interval sync.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {

    /**
     * The form posts encode this same address as reader%40example.com, so the account the app
     * signs in to must equal this value.
     */
    private static final String USER = "reader@example.com";

    private StoreServer server;
    private ActivityController<ShelfActivity> shelf;

    @Before
    public void setUp() throws Exception {
        // A new server is started for every test, and its base URL reaches the app through the
        // system property that tearDown clears again.
        server = StoreServer.start(0);
        System.setProperty("store.server.url", server.baseUrl());
    }

    @After
    public void tearDown() throws InterruptedException {
        // Only the Sync-button test opens the shelf, so the other tests leave this null.
        if (shelf != null) {
            shelf.pause().stop().destroy();
        }
        // The app's syncs end with the test (their threads would write into the next test's shelf).
        SyncManager syncManager = ((PBApplication) RuntimeEnvironment.getApplication()).getSyncManager();
        // The worker stops taking new sync tasks, and the test waits up to 30 seconds for the
        // running ones before the server goes away.
        syncManager.worker.shutdown();
        syncManager.worker.awaitTermination(30, TimeUnit.SECONDS);
        Thread.sleep(200);
        System.clearProperty("store.server.url");
        // Connection state the app recorded during this test is cleared, so the next test starts
        // without it.
        MGConnectionManager.clearConnectionState();
        server.stop();
    }

    @Test
    public void theShelfListsWhatTheAccountHoldsOnceTheLaunchSyncHasRun() throws Exception {
        PBApplication app = signedInWith("c111", "c211");
        List<SyncNotifyData.State> contentsSyncs = contentsSyncs(app);

        // No tap: the launch sync's delay passes (with the interval syncs in it).
        int delay = SyncConfig.getSyncTarget(SyncConfig.SyncType.CONTENT).getLaunchSyncDelay();
        // The launch delay is counted in seconds and passed one minute at a time, so interval
        // syncs that fall due inside it run in order. For example, a delay of 180 gives three
        // rounds. Integer division drops any remainder under 60 seconds, and the polling loop
        // below covers it one second at a time.
        for (int i = 0; i < delay / 60; i++) {
            ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
            // A short real-time pause lets the sync threads started in each minute do their work.
            Thread.sleep(20);
        }
        // Polling goes on for up to 200 rounds, and stops once a contents sync has ended and both
        // granted ids are on the main shelf.
        for (int i = 0; i < 200 && !(contentsSyncs.contains(SyncNotifyData.State.SYNC_END)
                && mainShelf().containsAll(Arrays.asList("c111", "c211"))); i++) {
            idle();
        }
        // The recorded states are the failure message, which shows how far the sync got.
        assertTrue(contentsSyncs.toString(), contentsSyncs.contains(SyncNotifyData.State.SYNC_END));
        assertTrue(mainShelf().toString(), mainShelf().containsAll(Arrays.asList("c111", "c211")));
    }

    @Test
    public void theShelfsSyncButtonSyncsForASignedInUser() throws Exception {
        PBApplication app = signedInWith("c111");
        // On Wi-Fi the shelf starts a contents sync as it opens.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are the detailed state, the Wi-Fi type, subtype 0, available, and
        // connected.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // setup() takes the shelf through create, start and resume. Keeping the controller lets
        // tearDown take it down again.
        shelf = Robolectric.buildActivity(ShelfActivity.class, new Intent(app, ShelfActivity.class)).setup();
        SyncManager syncManager = app.getSyncManager();
        // A manual sync is taken once five minutes have passed since the last one.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        // This waits out the contents sync the shelf started as it opened, so that the click meets
        // no sync already in progress.
        for (int i = 0; i < 200 && syncManager.isSyncing(SyncConfig.SyncType.CONTENT); i++) {
            idle();
        }

        shelf.get().syncButton.performClick();
        // The click can lead to both a contents sync and a main-shelf sync, so the loop waits
        // until neither is running.
        for (int i = 0; i < 200 && (syncManager.isSyncing(SyncConfig.SyncType.CONTENT)
                || syncManager.isSyncing(SyncConfig.SyncType.MAIN_SHELF)); i++) {
            idle();
        }
        // One more idle lets the result toast posted on the main looper appear.
        idle();
        String toast = ShadowToast.getTextOfLatestToast();
        // Either message passes, because whether the server has anything new for the account is
        // not fixed here.
        assertTrue(toast, toast.equals(app.getString(R.string.shelf_sync_msg_success))
                || toast.equals(app.getString(R.string.shelf_sync_msg_noupdate)));
    }

    @Test
    public void aSignedInUsersContentsSyncRunsWhenAScreenResumes() throws Exception {
        PBApplication app = signedInWith();
        List<SyncNotifyData.State> contentsSyncs = contentsSyncs(app);

        // Building the activity through setup() resumes it, and that resume is what starts the
        // sync. The activity is then torn down again.
        Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup().pause().stop().destroy();
        for (int i = 0; i < 200 && !contentsSyncs.contains(SyncNotifyData.State.SYNC_END); i++) {
            idle();
        }
        // Exactly one start followed by one end is expected. A second sync, or a missing end,
        // would change the list.
        assertEquals(Arrays.asList(SyncNotifyData.State.SYNC_START, SyncNotifyData.State.SYNC_END), contentsSyncs);
    }

    @Test
    public void aReadPositionSavedOnOneDeviceReachesTheOther() throws Exception {
        PBApplication app = signedInWith("c111", "c211");
        // A second device id is registered to the same user and PIN, so the server treats both
        // devices as that user's.
        post("/accounts/register", "EMAIL=reader%40example.com&PIN=1234&ACCOUNT_ID=other-device");
        // This device stops on page 14 of c111, as its viewers save it.
        MGDatabaseManager databaseManager = app.getDatabaseManager();
        // The first three values here, 14, 3 and 40, are what the server is expected to hold for
        // c111 afterwards.
        ViewerUtil.saveResumePageData(databaseManager, false, "c111", new MGDatabaseManager.ResumePageData(14, 3, 40, 0, null));
        // The user's other device stopped on page 7 of c211 and pushed it (the app's push, with that device's id).
        ContentsInfoJsonTools.ContentsInfoJsonData other = new ContentsInfoJsonTools.ContentsInfoJsonData(
                ContentsInfoJsonTools.ContentsInfoJsonData.epochDate,
                Collections.singletonList(new ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo(
                        "c211", true, "7", new Date(),
                        ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.FormatType.MAGAZINE, false, 0,
                        new ArrayList<ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.BookmarkInfo>())));
        new ContentsInfoSyncConnect().pushBookmarks("other-device", SLIM_CONFIG.productCode, "3.5.5",
                ContentsInfoJsonTools.toJson(other), false);

        // The interval sync.
        ShadowLooper.idleMainLooper(SyncConfig.getSyncTarget(SyncConfig.SyncType.CONTENT).getIntervalSyncPeriod(), TimeUnit.MILLISECONDS);
        // Polling stops once c211's stored resume page has become the 7 that the other device
        // pushed.
        for (int i = 0; i < 200 && ViewerUtil.getResumePageData(databaseManager, false, "c211").getPageNumber() != 7; i++) {
            idle();
        }
        // The other device's view of c111 holds this device's position, with the three values
        // joined by commas.
        assertEquals("14,3,40", server.readPosition("other-device", "c111"));
        assertEquals(7, ViewerUtil.getResumePageData(databaseManager, false, "c211").getPageNumber());
    }

    @Test
    public void aBookmarkMadeOnTheOtherDeviceReachesThisOneWithoutAReadPosition() throws Exception {
        PBApplication app = signedInWith("c211");
        // The same second device is registered as in the read-position test.
        post("/accounts/register", "EMAIL=reader%40example.com&PIN=1234&ACCOUNT_ID=other-device");
        MGDatabaseManager databaseManager = app.getDatabaseManager();
        // The user's other device bookmarked page 9 of c211 and pushed it with no read position.
        ContentsInfoJsonTools.ContentsInfoJsonData other = new ContentsInfoJsonTools.ContentsInfoJsonData(
                ContentsInfoJsonTools.ContentsInfoJsonData.epochDate,
                Collections.singletonList(new ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo(
                        "c211", true, null, new Date(),
                        ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.FormatType.MAGAZINE, false, 1,
                        Collections.singletonList(new ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.BookmarkInfo(
                                "9", "0", new Date(), "Page 9")))));
        new ContentsInfoSyncConnect().pushBookmarks("other-device", SLIM_CONFIG.productCode, "3.5.5",
                ContentsInfoJsonTools.toJson(other), false);

        // The interval sync.
        ShadowLooper.idleMainLooper(SyncConfig.getSyncTarget(SyncConfig.SyncType.CONTENT).getIntervalSyncPeriod(), TimeUnit.MILLISECONDS);
        // getBookmarkList is given null here and returns a list that this loop polls until it is
        // non-empty.
        for (int i = 0; i < 200 && databaseManager.getBookmarkList(null, "c211").isEmpty(); i++) {
            idle();
        }
        // Exactly one bookmark is expected, so the pushed bookmark must arrive once and not be
        // duplicated.
        assertEquals(1, databaseManager.getBookmarkList(null, "c211").size());
    }

    /**
     * The app's device registered to a store user (the account screen's register request) that
     * holds the given contents, the app signed in as that user, and the contents list updated.
     */
    private PBApplication signedInWith(String... rights) throws Exception {
        // All tests use the same application object, which provides the account, purchase,
        // database and sync managers.
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        post("/accounts/create", "EMAIL=reader%40example.com&PIN=1234");
        // The device id is URL-encoded because it goes into a form value.
        post("/accounts/register", "EMAIL=reader%40example.com&PIN=1234&ACCOUNT_ID="
                + URLEncoder.encode(app.getDid(), "UTF-8"));
        for (String right : rights) {
            // Rights are granted to this device's id.
            server.giveRight(app.getDid(), right);
        }
        // The listener ignores the result. Sign-in is confirmed by polling getAccount below.
        app.getAccountManager().enqueueAuth(USER, "1234", new MGAccountManager.AccountManagerAuthListener() {
            @Override
            public boolean onError(int errorCode, String errorMessage) {
                return false;
            }

            @Override
            public void onResult(boolean succeeded, int authResult, String responseJson) {
            }
        });
        MGPurchaseContentsManager manager = app.getPurchaseContentsManager();
        // The loop runs for up to 400 rounds of 25 ms, until an account is set and no contents
        // update is running.
        for (int i = 0; i < 400 && (app.getAccountManager().getAccount() == null || manager.isUpdatingContents()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertEquals(USER, app.getAccountManager().getAccount());
        // updateContentsList must accept the request, or the test fails here.
        assertTrue(manager.updateContentsList(new MGPurchaseContentsManager.GetConnectionReply() {
            @Override
            public void onResponse(MGConnectionManager.MGResponse response, boolean lessThan30) {
            }
        }, false));
        // The update and the syncs that signing in starts after it end.
        SyncManager syncManager = app.getSyncManager();
        // The first 20 rounds always run, so syncs started after the update have time to begin
        // before the isSyncing checks can read false. After that the loop also waits for the
        // update executor to clear.
        for (int i = 0; i < 400 && (i < 20 || manager.isUpdatingContents() || manager.updateExecutor != null
                || syncManager.isSyncing(SyncConfig.SyncType.CONTENT)
                || syncManager.isSyncing(SyncConfig.SyncType.MAIN_SHELF)); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        return app;
    }

    /** The starts and ends of the contents syncs from now on. */
    private static List<SyncNotifyData.State> contentsSyncs(PBApplication app) {
        final List<SyncNotifyData.State> states = new ArrayList<>();
        app.getSyncManager().addSyncObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                // Each notification carries a SyncNotifyData, and only its state is kept. Only
                // syncs that notify after this observer is added are recorded.
                states.add(((SyncNotifyData) data).state);
            }
        }, SyncConfig.SyncType.CONTENT);
        return states;
    }

    private static List<String> mainShelf() {
        BookshelfDB db = BookshelfDB.getInstance();
        // The ids are copied and sorted so that failure messages list them in a stable order.
        List<String> ids = new ArrayList<>(db.getShelfBookIds(db.getMainShelf()));
        Collections.sort(ids);
        return ids;
    }

    /** A second of the main looper's clock, and some time for the sync threads. */
    private static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Thread.sleep(50);
    }

    private void post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Any server reply other than 200 fails the test at the setup step that caused it.
        assertEquals(200, c.getResponseCode());
        // The response stream is closed before disconnecting, so the connection is released.
        c.getInputStream().close();
        c.disconnect();
    }
}
