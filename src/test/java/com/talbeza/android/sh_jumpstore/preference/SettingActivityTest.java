package com.talbeza.android.sh_jumpstore.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.StorageManager;
import com.talbeza.android.sh_jumpstore.common.StorageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The settings screen as the main menu opens it (SettingActivity, built from R.xml.preference):
 * a notification switch is stored and read back.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private static ListView list(SettingActivity activity) {
        return findList(activity.viewStack.get(activity.viewStack.size() - 1));
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the row with the title and answers its view. */
    private static View click(ListView list, String title) {
        View row = row(list, title);
        int i = (Integer) row.getTag(R.id.pref_title);
        list.performItemClick(row, i, i);
        return row;
    }

    /** The row view that shows the title (its position under the tag R.id.pref_title). */
    private static View row(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (showsText(row, title)) {
                row.setTag(R.id.pref_title, i);
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static boolean showsText(View view, String text) {
        if (view instanceof android.widget.TextView) {
            return text.contentEquals(((android.widget.TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static SettingActivity open(PBApplication app) {
        return Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup().get();
    }

    @Test
    public void aSwitchIsStoredAndReadBack() {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        SettingActivity activity = open(app);
        Object before = PublisPreferenceManager.getInstance().getPreferenceValue(R.string.setting_key_gcm);
        CheckBox box = (CheckBox) click(list(activity), "New title notifications").findViewById(R.id.preference_checkbox);
        Object after = PublisPreferenceManager.getInstance().getPreferenceValue(R.string.setting_key_gcm);
        assertNotEquals(before, after);
        assertEquals(box.isChecked() ? 1 : 0, after);
        // Stored: the saved settings file holds it, and the screen opened again shows it.
        assertEquals(after, Config.loadFromFile().getInteger("gcm", -1));
        SettingActivity again = open(app);
        CheckBox shown = (CheckBox) row(list(again), "New title notifications").findViewById(R.id.preference_checkbox);
        assertEquals(box.isChecked(), shown.isChecked());
    }
}
