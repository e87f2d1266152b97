package com.talbeza.android.sh_jumpstore;

import androidx.core.content.ContextCompat;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The application Robolectric starts in place of PBApplication for the tests (it picks a class
 * named "Test" + the manifest's application class). It lays the host's storage out as a device
 * has it: the app's external files directory lies on the external storage, which the storage
 * check (StorageManager) requires. Robolectric keeps the two in unrelated temporary folders.
 */
public class TestPBApplication extends PBApplication {
    @Override
    public void onCreate() {
        java.io.File filesDir = ContextCompat.getExternalFilesDirs(this, null)[0];
        ShadowEnvironment.setExternalStorageDirectory(filesDir.toPath());
        super.onCreate();
    }
}
