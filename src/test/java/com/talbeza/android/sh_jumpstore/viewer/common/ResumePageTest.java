/*
 * Saves a book resume position and a look-inside position for one content id through ViewerUtil,
 * then reads both back through a second MGDatabaseManager. It checks that each saved field
 * survives and that the two positions stay separate.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import static org.junit.Assert.assertEquals;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A resume page saved the way the viewers save it (ViewerUtil) is read back after a restart, and
 * the look-inside position is kept apart from the book's.
 */
@RunWith(RobolectricTestRunner.class)
public class ResumePageTest {

    @Test
    public void resumePageIsReadBackAfterRestart() {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        MGDatabaseManager databaseManager = app.getDatabaseManager();
        // Nothing is saved yet for c101, so the page number read back is -1.
        assertEquals(-1, ViewerUtil.getResumePageData(databaseManager, false, "c101").getPageNumber());

        ViewerUtil.saveResumePageData(databaseManager, false, "c101", new MGDatabaseManager.ResumePageData(12, 3, 40, 0, null));
        ViewerUtil.saveResumePageData(databaseManager, true, "c101", new MGDatabaseManager.ResumePageData(2, 0, 0, 0, null));

        // A fresh manager on the same application stands for the restart, so the values below must
        // come from what was stored.
        MGDatabaseManager restarted = new MGDatabaseManager(app);
        MGDatabaseManager.ResumePageData page = ViewerUtil.getResumePageData(restarted, false, "c101");
        assertEquals(12, page.getPageNumber());
        assertEquals(3, page.getStartLine());
        assertEquals(40, page.getStartWord());
        // Same id with the look-inside flag set reads 2, not the book's 12.
        assertEquals(2, ViewerUtil.getResumePageData(restarted, true, "c101").getPageNumber());
    }
}
