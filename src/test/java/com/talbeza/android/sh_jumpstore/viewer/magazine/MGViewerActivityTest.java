package com.talbeza.android.sh_jumpstore.viewer.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.common.ContentsInfo;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGNativeManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerUtil;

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
     * The D-pad's left key turns to the next page (the same page turn as a tap in the left area,
     * which only a resumed viewer takes); the page the viewer is on when it pauses is stored as the
     * resume page (numbered from 1) and read back as that page.
     */
    @Test
    public void pageTurnedByKeyIsSavedAsTheResumePage() {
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

        activity.glView.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        ShadowLooper.idleMainLooper();

        assertEquals(1, MGNativeManager.nativeGetCurrentPage());
        controller.pause();
        assertEquals(2, ViewerUtil.getResumePageData(db, false, "c901").getPageNumber());
        assertEquals(1, activity.glView.getResumePage());
    }
}
