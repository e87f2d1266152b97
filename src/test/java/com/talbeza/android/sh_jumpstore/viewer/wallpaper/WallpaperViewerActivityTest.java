package com.talbeza.android.sh_jumpstore.viewer.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.common.ContentsInfo;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * The wallpaper viewer, started with the extras ViewerStarter puts, for a wallpaper set the test
 * writes into the app's storage: it counts the wallpapers it is given, and shows none without a
 * licence (no content is decrypted here).
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperViewerActivityTest {

    @Test
    public void wallpaperViewerCountsTheGivenWallpapersAndDecryptsNone() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        // The app is ready once it has started (MainActivity), as it is when a viewer is opened.
        app.setReady();
        // 3 pages, matching the three files written below.
        ContentsInfo info = new ContentsInfo("1", "c903", "1", 1, false, null, false, null, false, null, null, 0,
                3, 0, "c903", ".jpg", ".txt", ".json", 0, 600, 800, 1200, 1600, new Date());
        ArrayList<ContentsInfo> list = new ArrayList<ContentsInfo>();
        list.add(info);
        app.getDatabaseManager().addContentsInfoList(list);
        for (int i = 1; i <= 3; i++) {
            // The names are <id>/<id>_00<n>_large.enc with n from 1. The two zeros are fixed, so
            // this pattern only holds up to page 9.
            File page = new File(MGFileManager.resolveAbsolutePath("c903/c903_00" + i + "_large.enc", false));
            page.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(page)) {
                // The bytes do not matter: without a licence nothing is decrypted.
                out.write(new byte[]{1, 2, 3});
            }
        }

        Intent intent = new Intent(app, WallpaperViewerActivity.class);
        intent.putExtra("CONTENT_ID", "c903");
        intent.putExtra("START_POS", -1);
        WallpaperViewerActivity activity = Robolectric.buildActivity(WallpaperViewerActivity.class, intent).setup().get();

        // Unlike the comic viewer, a missing licence does not finish the wallpaper viewer.
        assertFalse(activity.isFinishing());
        assertEquals(3, activity.contentsManager.getContentsInfo().pageCount);
        // The first wallpaper, index 0, is not opened without a licence.
        assertNull(activity.wallpaperViewInterface.openWallpaper(0));
    }
}
