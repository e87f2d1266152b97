/*
 * Opens SettingActivity with Robolectric and works its preference rows the way a user would. The
 * list helper takes the ListView under the last view in the activity's viewStack, row finds a row
 * by its visible text and tags it with its adapter position, and click reads that tag to click the
 * row. The tests check results through PublisPreferenceManager, the settings file read by
 * Config.loadFromFile, and the activities and services started by intent. In the download-target
 * test, getExternalFilesDirs on ContextImpl is replaced by a shadow that reports two storages.
 */
package com.talbeza.android.sh_jumpstore.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.talbeza.android.sh_jumpstore.common.StorageConfig;
import com.talbeza.android.sh_jumpstore.util.ContentsFileDeleteAllIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The settings screen as the main menu opens it (SettingActivity, built from R.xml.preference):
 * a notification switch is stored and read back; "Initialize settings" saves the initial values;
 * its download-target row opens the screen where another storage is chosen; its delete-all row
 * removes the downloaded content files.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * The last entry of viewStack is the view on top; its first ListView in depth-first order is
     * returned, or null when it has none.
     */
    public static ListView list(SettingActivity activity) {
        return findList(activity.viewStack.get(activity.viewStack.size() - 1));
    }

    /**
     * Depth-first, so the first ListView in child order wins; null when the tree has none.
     */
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
    public static View click(ListView list, String title) {
        // The tag holds the adapter index that row stored, and it is used both as list position
        // and as id; this matches the list only when it has no header views.
        View row = row(list, title);
        int i = (Integer) row.getTag(R.id.pref_title);
        list.performItemClick(row, i, i);
        return row;
    }

    /** The row view that shows the title (its position under the tag R.id.pref_title). */
    private static View row(ListView list, String title) {
        // Each row is built fresh with a null convertView; the first row showing the title wins
        // and gets its index tagged. Without a match an AssertionError names the missing title.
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
            // contentEquals compares characters, so styled (Spanned) text still matches a plain
            // String.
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
        // A new activity on each call, taken through setup to the resumed state.
        return Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup().get();
    }

    @Test
    public void aSwitchIsStoredAndReadBack() {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        SettingActivity activity = open(app);
        Object before = PublisPreferenceManager.getInstance().getPreferenceValue(R.string.setting_key_gcm);
        CheckBox box = (CheckBox) click(list(activity), "New title notifications").findViewById(R.id.preference_checkbox);
        Object after = PublisPreferenceManager.getInstance().getPreferenceValue(R.string.setting_key_gcm);
        // The click must toggle the stored value, whatever it was before.
        assertNotEquals(before, after);
        // The value is stored as an Integer, 1 for checked and 0 for not, so a checked box must
        // give 1.
        assertEquals(box.isChecked() ? 1 : 0, after);
        // Stored: the saved settings file holds it, and the screen opened again shows it.
        assertEquals(after, Config.loadFromFile().getInteger("gcm", -1));
        SettingActivity again = open(app);
        // row, not click, so reading the second screen does not toggle the switch again.
        CheckBox shown = (CheckBox) row(list(again), "New title notifications").findViewById(R.id.preference_checkbox);
        assertEquals(box.isChecked(), shown.isChecked());
    }

    @Test
    public void initializingTheSettingsIsSavedForTheNextStart() {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        SettingActivity activity = open(app);
        Object initial = PublisPreferenceManager.getInstance().defaultValues.get(R.string.setting_key_gcm);
        // Toggles only when the current value is the initial one, so afterwards the value differs
        // from the initial one whatever state earlier tests left behind.
        if (initial.equals(PublisPreferenceManager.getInstance().getPreferenceValue(R.string.setting_key_gcm))) {
            click(list(activity), "New title notifications");
        }
        // Precondition: the saved file holds a value other than the initial one, so the reset
        // below has something to change.
        assertNotEquals(initial, Config.loadFromFile().getInteger("gcm", -1));

        click(list(activity), "Initialize settings");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the dialog's positive button posted to the main looper before the file is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The next start reads the saved settings file: it holds the initial value.
        assertEquals(initial, Config.loadFromFile().getInteger("gcm", -1));
    }

    @Test
    public void deleteAllRemovesTheContentFiles() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        app.setReady();
        SettingActivity activity = open(app);
        // A downloaded content's file, on the storage the screens found on resuming.
        File file = MGFileManager.resolveFile("c101/c101.txt", true);
        // mkdirs returns false when the directory already exists, so isDirectory accepts a
        // directory left behind.
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        click(list(activity), "Delete all downloaded contents");
        // The row does not delete anything itself; it starts ContentsFileDeleteAllActivity, which
        // the test then builds from the captured intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContentsFileDeleteAllActivity.class.getName(), intent.getComponent().getClassName());

        ContentsFileDeleteAllActivity deleting = Robolectric.buildActivity(ContentsFileDeleteAllActivity.class, intent).setup().get();
        Intent service = shadowOf(deleting).getNextStartedService();
        // The activity may start other services as well; intents are skipped until one names the
        // delete service, and service is null if none does.
        while (service != null && !ContentsFileDeleteAllIntentService.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(deleting).getNextStartedService();
        }
        // Robolectric does not run started services by itself; handleIntent runs the delete on
        // this thread, so the files are gone when it returns.
        Robolectric.buildIntentService(ContentsFileDeleteAllIntentService.class, service).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse(file.exists());
        // The content's own folder, c101, must be removed as well as its file.
        assertFalse(file.getParentFile().exists());
        // The delete screen finishes itself once the work is done, which the one second of idling
        // above allows for.
        assertTrue(deleting.isFinishing());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = SettingActivityTest.ShadowContextWithSdCard.class)
    public void theDownloadTargetCanBeChanged() {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        app.setReady();
        SettingActivity activity = open(app);
        click(list(activity), app.getString(R.string.setting_download_target));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingDownloadTargetActivity.class.getName(), intent.getComponent().getClassName());

        SettingDownloadTargetActivity target = Robolectric.buildActivity(SettingDownloadTargetActivity.class, intent).setup().get();
        // The storages are checked, then listed, two seconds after the screen shows.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        ListView list = target.listView;
        String current = MGFileManager.getStorageRoot();
        int other = -1;
        // Item 0 is skipped and items with a null path are ignored; the last item whose path
        // differs from the current root wins. Example: with paths [x, current, sd], other is 2.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            String path = ((SettingDownloadTargetActivity.DownloadTargetItem) list.getAdapter().getItem(i)).getPath();
            if (path != null && !path.equals(current)) {
                other = i;
            }
        }
        // Holds only when the shadow below supplies the second storage.
        assertTrue("a second storage to choose", other > 0);
        String chosen = ((SettingDownloadTargetActivity.DownloadTargetItem) list.getAdapter().getItem(other)).getPath();
        // Position and id are both the adapter index.
        list.performItemClick(list.getAdapter().getView(other, null, list), other, other);
        // Choosing a row both stores the path as the download-target preference and switches the
        // storage root at once.
        assertEquals(chosen, PublisPreferenceManager.getInstance().getPreferenceValue(R.string.setting_key_download_target));
        assertEquals(chosen, MGFileManager.getStorageRoot());
        assertTrue(target.isFinishing());
    }

    /** A device with a second (removable) storage: the platform lists its app folder after the first. */
    @Implements(className = "android.app.ContextImpl")
    public static class ShadowContextWithSdCard extends ShadowContextImpl {
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // The same "sdcard2" folder under Robolectric's temp directory on every call, created
            // if it is missing.
            File sdCard = RuntimeEnvironment.getTempDirectory().createIfNotExists("sdcard2").toFile();
            // The data directory path and "/files" are appended to the card's path, and mkdirs
            // makes sure the folder exists before it is listed.
            File second = new File(sdCard.getPath() + StorageConfig.dataDirectory + "/files");
            second.mkdirs();
            // The default app folder first and the second storage after it, in the order the tests
            // expect.
            return new File[] {getExternalFilesDir(type), second};
        }
    }
}
