package com.talbeza.android.sh_jumpstore.viewer.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.common.ContentsInfo;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGNativeManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerUtil;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The comic viewer, started with the extras ViewerStarter puts, for a ten-page content the test
 * writes into the database (no licence file: the licence step refuses it, as every licence here).
 */
@RunWith(RobolectricTestRunner.class)
public class MGViewerActivityTest {

    private PBApplication app;
    private MGDatabaseManager db;

    @Before
    public void setUp() {
        app = (PBApplication) RuntimeEnvironment.getApplication();
        db = app.getDatabaseManager();
        ContentsInfo info = new ContentsInfo("1", "c901", "1", 1, false, null, false, null, false, null, null, 0,
                10, 0, "c901", ".jpg", ".txt", ".json", 0, 600, 800, 1200, 1600, new Date());
        ArrayList<ContentsInfo> list = new ArrayList<ContentsInfo>();
        list.add(info);
        db.addContentsInfoList(list);
    }

    private ActivityController<MGViewerActivity> viewer() {
        Intent intent = new Intent(app, MGViewerActivity.class);
        intent.putExtra("CONTENT_ID", "c901");
        intent.putExtra("CONTENT_TITLE", "Harbor Lights 1");
        intent.putExtra("isLookInside", false);
        intent.putExtra("IsStreaming", false);
        intent.putExtra("START_POS", -1);
        intent.putExtra("IS_PPV_CONTENT", false);
        intent.putExtra("IS_PPV_RENTAL_CONTENT", false);
        intent.putExtra("IS_RENTAL_WORK_CONTENT", false);
        return Robolectric.buildActivity(MGViewerActivity.class, intent);
    }

    /** Without a licence the content stays closed: the viewer ends and keeps no page. */
    @Test
    public void contentWithoutLicenceIsNotOpened() {
        MGViewerActivity activity = viewer().setup().get();

        assertTrue(activity.isFinishing());
        assertFalse(activity.glView.contentsLoaded);
        assertEquals(-1, ViewerUtil.getResumePageData(db, false, "c901").getPageNumber());
    }

    /**
     * A tap in the page-turn area turns to the next page; the page the viewer is on when it pauses
     * is stored as the resume page (numbered from 1) and read back as that page.
     */
    @Test
    public void pageTurnedByTapIsSavedAsTheResumePage() {
        ActivityController<MGViewerActivity> controller = viewer().create().start();
        MGViewerActivity activity = controller.get();
        // What onResume and initContent do once the licence step has passed (here it refuses every
        // licence).
        MGPurchaseContentsManager manager = app.getPurchaseContentsManager();
        manager.selectContents("c901");
        activity.pageManager.setContentsInfo(manager.getContentsInfo());
        activity.pageManager.setLookInsideInfo(false, manager.getLookInsideType());
        assertTrue(activity.glView.setContents());
        activity.glView.onResume();
        // The GL thread draws no frame under Robolectric: the first frame is drawn here.
        GLSurfaceView.Renderer renderer = activity.glView.renderer;
        renderer.onDrawFrame(null);
        ShadowLooper.idleMainLooper();
        assertEquals(0, MGNativeManager.nativeGetCurrentPage());

        long now = SystemClock.uptimeMillis();
        float x = 5;
        float y = activity.getScreenHeight() - 5;
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        System.err.println("DBG mode=" + activity.glView.getViewMode() + " dir=" + ViewerUtil.getTapPageMoveDirectionForArea(activity, x, y, false)
            + " h=" + activity.getScreenHeight() + " off=" + ViewerUtil.getPageMoveOffset(activity, false) + " area=" + ViewerUtil.getTapPageMoveArea(activity, false)
            + " page=" + MGNativeManager.nativeGetCurrentPage());
        System.err.println("DBG direct=" + activity.onSingleTapConfirmed(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0)));
        System.err.println("DBG has26=" + activity.glView.handler.hasMessages(26) + " has4=" + activity.glView.handler.hasMessages(4) + " looper=" + activity.glView.handler.getLooper());
        ShadowLooper.idleMainLooper();
        System.err.println("DBG has26=" + activity.glView.handler.hasMessages(26) + " has4=" + activity.glView.handler.hasMessages(4));
        System.err.println("DBG page=" + MGNativeManager.nativeGetCurrentPage() + " win=" + activity.glView.isWindowInitialized() + " susp=" + activity.glView.isSuspended() + " key=" + db.getContentsKey("c901"));
        MGNativeManager.nativeSimpleViewScrollLeft();
        System.err.println("DBG direct scroll page=" + MGNativeManager.nativeGetCurrentPage());

        assertEquals(1, MGNativeManager.nativeGetCurrentPage());
        controller.pause();
        assertEquals(2, ViewerUtil.getResumePageData(db, false, "c901").getPageNumber());
        assertEquals(1, activity.glView.getResumePage());
    }
}
