package com.talbeza.android.sh_jumpstore.viewer.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.common.ContentsInfo;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerUtil;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The comic viewer, started with the extras ViewerStarter puts, for a ten-page content the test
 * writes into the database.
 */
@RunWith(RobolectricTestRunner.class)
public class MGViewerActivityTest {

    /**
     * The page the viewer is on is stored as the resume page (numbered from 1) and read back as
     * that page when the content opens again.
     */
    @Test
    public void currentPageIsSavedAsTheResumePageAndReadBack() {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        MGDatabaseManager db = app.getDatabaseManager();
        ContentsInfo info = new ContentsInfo("1", "c901", "1", 1, false, null, false, null, false, null, null, 0,
                10, 0, "c901", ".jpg", ".txt", ".json", 0, 600, 800, 1200, 1600, new Date());
        ArrayList<ContentsInfo> list = new ArrayList<ContentsInfo>();
        list.add(info);
        db.addContentsInfoList(list);

        Intent intent = new Intent(app, MGViewerActivity.class);
        intent.putExtra("CONTENT_ID", "c901");
        intent.putExtra("CONTENT_TITLE", "Harbor Lights 1");
        intent.putExtra("isLookInside", false);
        intent.putExtra("IsStreaming", false);
        intent.putExtra("START_POS", -1);
        intent.putExtra("IS_PPV_CONTENT", false);
        intent.putExtra("IS_PPV_RENTAL_CONTENT", false);
        intent.putExtra("IS_RENTAL_WORK_CONTENT", false);
        MGViewerActivity activity = Robolectric.buildActivity(MGViewerActivity.class, intent).create().get();
        assertFalse(activity.isFinishing());
        app.getPurchaseContentsManager().setCurrentContentsInfo(info);

        activity.glView.saveCurrentPage(4);

        assertEquals(5, ViewerUtil.getResumePageData(db, false, "c901").getPageNumber());
        assertEquals(4, activity.glView.getResumePage());
    }
}
