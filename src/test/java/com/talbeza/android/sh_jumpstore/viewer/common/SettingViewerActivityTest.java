/*
 * Opens the comic viewer on content c902, written into the database, then opens the settings
 * screen as a dialog on the comic page with the viewer as the current activity. The test clicks
 * the first row's checkbox and closes the settings. It then checks that the viewer's spread mode
 * flipped and that the double-spread preference was stored as an Integer matching the new state.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.ContentsInfo;
import com.talbeza.android.sh_jumpstore.preference.PublisPreferenceManager;
import com.talbeza.android.sh_jumpstore.viewer.magazine.MGViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Date;

/**
 * The comic viewer's settings (R.xml.setting_comic_top), opened with the extras the comic viewer
 * puts: the double-spread box ticked there is saved and read by the viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingViewerActivityTest {

    /**
     * Depth-first search of the view tree. It returns the view itself if it is a ListView, else
     * the first ListView found among its children in index order, or null if there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void doubleSpreadTickedInTheSettingsIsReadByTheComicViewer() {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        // The app is ready once it has started (MainActivity), as it is when a viewer is opened.
        app.setReady();
        ContentsInfo info = new ContentsInfo("1", "c902", "1", 1, false, null, false, null, false, null, null, 0,
                10, 0, "c902", ".jpg", ".txt", ".json", 0, 600, 800, 1200, 1600, new Date());
        ArrayList<ContentsInfo> list = new ArrayList<ContentsInfo>();
        list.add(info);
        app.getDatabaseManager().addContentsInfoList(list);
        Intent viewerIntent = new Intent(app, MGViewerActivity.class);
        viewerIntent.putExtra("CONTENT_ID", "c902");
        viewerIntent.putExtra("START_POS", -1);
        // The viewer is only created, not started or resumed, because it is needed just to read
        // and take the spread setting.
        MGViewerActivity viewer = Robolectric.buildActivity(MGViewerActivity.class, viewerIntent).create().get();
        // Records the state before the click, whichever the default is, so the test holds either
        // way.
        boolean singleBefore = viewer.isSingleSpread(viewer);

        Intent intent = new Intent(viewer, SettingViewerActivity.class);
        intent.putExtra("data", R.xml.setting_comic_top);
        intent.putExtra("asDialog", true);
        intent.putExtra("SHOW_SOUND_SETTINGS", false);
        // Set before the settings activity is built, so that activity has this viewer at hand.
        SettingViewerActivity.currentActivity = viewer;
        ActivityController<SettingViewerActivity> controller =
                Robolectric.buildActivity(SettingViewerActivity.class, intent).setup();
        ListView settings = findList(controller.get().getWindow().getDecorView());
        assertNotNull(settings);
        // The first row of the page is the double-spread box.
        View row = settings.getAdapter().getView(0, null, settings);
        CheckBox box = row.findViewById(R.id.preference_checkbox);
        // Ticked means double spread, so the box shows the inverse of single spread.
        assertEquals(!singleBefore, box.isChecked());
        box.performClick();
        // Closing the settings and idling the main looper lets any work posted on close run before
        // the checks below.
        controller.pause().stop().destroy();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(!singleBefore, viewer.isSingleSpread(viewer));
        // Worked case: if single spread was true before, the box starts unticked and the click
        // ticks it. The viewer is then no longer single and the stored value is 1, while the
        // opposite start stores 0.
        assertEquals(singleBefore ? 1 : 0,
                ((Integer) PublisPreferenceManager.getInstance().getPreferenceValue(R.string.setting_key_doublespread)).intValue());
    }
}
