package com.talbeza.android.sh_jumpstore.viewer.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.coin.CoinPurchaseActivity;
import com.talbeza.android.sh_jumpstore.common.ContentsInfo;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGNativeManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.viewer.common.EndFunction;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerUtil;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.ReaderActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import storeserver.StoreServer;

/**
 * The comic viewer, started with the extras ViewerStarter puts, for a ten-page content the test
 * writes into the database (no licence file: the licence step refuses it, as every licence here).
 */
@RunWith(RobolectricTestRunner.class)
public class MGViewerActivityTest {

    private StoreServer server;
    private PBApplication app;
    private MGDatabaseManager db;

    @Before
    public void setUp() throws Exception {
        // The store server is started before the property is set, because the property takes the
        // URL the running server reports.
        server = StoreServer.start(0);
        System.setProperty("store.server.url", server.baseUrl());
        app = (PBApplication) RuntimeEnvironment.getApplication();
        db = app.getDatabaseManager();
        ArrayList<ContentsInfo> list = new ArrayList<ContentsInfo>();
        // c901 serves the licence, page and video tests; c101 serves the pay-per-view test. c102
        // is not written here: it comes from the store through fetchContentsByIds.
        for (String id : new String[] {"c901", "c101"}) {
            // The 10 is the page count, the same field the wallpaper test checks as pageCount.
            list.add(new ContentsInfo("1", id, "1", 1, false, null, false, null, false, null, null, 0,
                    10, 0, id, ".jpg", ".txt", ".json", 0, 600, 800, 1200, 1600, new Date()));
        }
        db.addContentsInfoList(list);
    }

    @After
    public void tearDown() {
        System.clearProperty("store.server.url");
        // Connection state is held in MGConnectionManager itself, so it is cleared here or it
        // would carry over into the next test, which runs against a new server.
        MGConnectionManager.clearConnectionState();
        server.stop();
    }

    /**
     * This only builds the controller, and the caller picks how far the lifecycle goes. setup()
     * reaches the licence refusal, which finishes the viewer; create().start() stops short of it.
     */
    private ActivityController<MGViewerActivity> viewer(String contentId, boolean ppv) {
        Intent intent = new Intent(app, MGViewerActivity.class);
        intent.putExtra("CONTENT_ID", contentId);
        intent.putExtra("CONTENT_TITLE", "Harbor Lights 1");
        intent.putExtra("isLookInside", false);
        intent.putExtra("IsStreaming", false);
        intent.putExtra("START_POS", -1);
        intent.putExtra("IS_PPV_CONTENT", ppv);
        intent.putExtra("IS_PPV_RENTAL_CONTENT", false);
        intent.putExtra("IS_RENTAL_WORK_CONTENT", false);
        return Robolectric.buildActivity(MGViewerActivity.class, intent);
    }

    /**
     * A started viewer with what onResume and initContent do once the licence step has passed
     * (here it refuses every licence).
     */
    private MGViewerActivity opened(ActivityController<MGViewerActivity> controller, String contentId) {
        MGViewerActivity activity = controller.get();
        MGPurchaseContentsManager manager = app.getPurchaseContentsManager();
        manager.selectContents(contentId);
        activity.pageManager.setContentsInfo(manager.getContentsInfo());
        activity.pageManager.setLookInsideInfo(false, manager.getLookInsideType());
        // This fails here, not in a later page check, if the contents could not be set.
        assertTrue(activity.glView.setContents());
        return activity;
    }

    /** Runs the main looper until the condition holds, while other threads answer (5 s at most). */
    private static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // 100 rounds of 50 ms make the 5 s limit. The main looper is idled each round so work
        // posted to it from other threads runs.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // This is checked once more so a condition that became true during the last sleep still
        // passes.
        return condition.call();
    }

    /** Without a licence the content stays closed: the viewer ends and keeps no page. */
    @Test
    public void contentWithoutLicenceIsNotOpened() {
        MGViewerActivity activity = viewer("c901", false).setup().get();

        assertTrue(activity.isFinishing());
        assertFalse(activity.glView.contentsLoaded);
        // -1 means no resume page is stored for c901.
        assertEquals(-1, ViewerUtil.getResumePageData(db, false, "c901").getPageNumber());
    }

    /**
     * The D-pad's left key turns to the next page (the same page turn as a tap in the left area,
     * which only a resumed viewer takes); the page the viewer is on when it pauses is stored as the
     * resume page (numbered from 1) and read back as that page.
     */
    @Test
    public void pageTurnedByKeyIsSavedAsTheResumePage() {
        // This stops before onResume so the licence refusal does not finish the viewer; only the
        // view is resumed, below.
        ActivityController<MGViewerActivity> controller = viewer("c901", false).create().start();
        MGViewerActivity activity = opened(controller, "c901");
        activity.glView.onResume();
        // The GL thread draws no frame under Robolectric: the first frame is drawn here.
        GLSurfaceView.Renderer renderer = activity.glView.renderer;
        renderer.onDrawFrame(null);
        ShadowLooper.idleMainLooper();
        // The native page index starts at 0.
        assertEquals(0, MGNativeManager.nativeGetCurrentPage());

        activity.glView.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        ShadowLooper.idleMainLooper();

        assertEquals(1, MGNativeManager.nativeGetCurrentPage());
        controller.pause();
        // The stored resume page is numbered from 1, so native page 1 is stored as 2.
        assertEquals(2, ViewerUtil.getResumePageData(db, false, "c901").getPageNumber());
        // Read back, it is numbered from 0 again: stored 2 gives 1.
        assertEquals(1, activity.glView.getResumePage());
    }

    /**
     * The end screen of a pay-per-view episode (built by the viewer at its last page) offers the
     * next episode, paid and not held. With no coins, "read the next episode" meets the store's
     * coin shortage and the coin-shortage dialog opens, leading to the coin purchase; with the
     * coins, the same tap buys the read right and the episode is downloaded and opened.
     */
    @Test
    public void paidNextEpisodeFromTheEndScreenAsksForCoinsThenIsBoughtAndOpened() throws Exception {
        app.setReady();
        // The screen the viewer was opened from, which coin updates report through (as MainActivity
        // registers itself with the coin manager).
        app.getCoinManager().addActivity(Robolectric.buildActivity(Activity.class).setup().get());
        // The fetch must return 0 so that c102 is known when the end screen offers it.
        assertEquals(0, app.getPurchaseContentsManager().fetchContentsByIds(Arrays.asList("c101", "c102"), null));
        final MGViewerActivity activity = opened(viewer("c101", true).create().start(), "c101");
        EndFunction.EndFunctionDlgInfo info = new EndFunction.EndFunctionDlgInfo();
        info.nextContentId = "c102";
        // The end screen goes through the view's handler as at the last page; idling runs the
        // posted dialog build.
        activity.glView.handler.showEndFunction(info, new EndFunction.EnqueteDlgInfo());
        ShadowLooper.idleMainLooper();
        View read = activity.glView.endFunction.dialog.findViewById(R.id.end_function_read);

        // The store's answer comes on the request's own thread; the dialog is shown on the main one.
        read.performClick();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.purchase_coin_button) != null));
        ShadowDialog.getLatestDialog().findViewById(R.id.purchase_coin_button).performClick();
        assertEquals(CoinPurchaseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The coin shortage left no read right behind.
        assertEquals(Collections.emptyList(), server.ppvRights(app.getDid()));

        // 30 coins is the whole price: after the purchase 0 must be left.
        server.giveCoins(app.getDid(), 30);
        read.performClick();
        // This waits for the start, since the download and the start come after the store's answer
        // on another thread.
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("c102", next.getStringExtra("CONTENT_ID"));
        assertEquals(Collections.singletonList("c102"), server.ppvRights(app.getDid()));
        assertEquals(0, server.coins(app.getDid()));
    }

    /** A page's inline video opens its player over the page at the item's place and size. */
    @Test
    public void inlineVideoOpensAtItsPlace() {
        MGViewerActivity activity = opened(viewer("c901", false).create().start(), "c901");
        String movie = server.baseUrl() + "/movie.mp4";
        activity.glView.handler.requestInlineVideo(40, 60, 320, 180, true, false, movie);
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MGInlineVideoActivity.class.getName(), intent.getComponent().getClassName());

        // Robolectric only records a started activity, so the captured intent is started here by
        // hand.
        MGInlineVideoActivity video = Robolectric.buildActivity(MGInlineVideoActivity.class, intent).setup().get();
        AbsoluteLayout.LayoutParams place = (AbsoluteLayout.LayoutParams) video.videoBase.getLayoutParams();
        // The four numbers given to requestInlineVideo are x, y, width and height in that order.
        assertEquals(Arrays.asList(40, 60, 320, 180), Arrays.asList(place.x, place.y, place.width, place.height));
        assertEquals(movie, shadowOf(video.videoView).getVideoURIString());
    }
}
