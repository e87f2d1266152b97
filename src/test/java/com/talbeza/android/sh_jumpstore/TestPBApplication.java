package com.talbeza.android.sh_jumpstore;

import androidx.core.content.ContextCompat;

import com.talbeza.android.sh_jumpstore.bookshelf.BookshelfDB;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.OnlineContentsItemCache;
import com.talbeza.android.sh_jumpstore.common.SLIM;
import com.talbeza.android.sh_jumpstore.common.StorageManager;
import com.talbeza.android.sh_jumpstore.util.EulaTools;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The application Robolectric starts in place of PBApplication for the tests (it picks a class
 * named "Test" + the manifest's application class). It lays the host's storage out as a device
 * has it: the app's external files directory lies on the external storage, which the storage
 * check (StorageManager) requires. Robolectric keeps the two in unrelated temporary folders.
 * Each test starts a new application in the same process, so the shelf database's process-wide
 * instance and book cache and the EULA's (with the dialog a test left open) are let go here, as a new process
 * would start without them; so are the contents list's process-wide caches, and MGFileManager's
 * storage lists are set again as its class sets them when a new process loads it (the app's first
 * storage update keeps them while the download folder does not exist yet), not left pointing at an
 * earlier test's folders. The viewers' data folder is the app's files directory (the app's own
 * fallback), not a fixed host path shared by all runs.
 */
public class TestPBApplication extends PBApplication {
    @Override
    public void onCreate() {
        // The first external files directory becomes the external storage root, so the files
        // directory lies on it.
        java.io.File filesDir = ContextCompat.getExternalFilesDirs(this, null)[0];
        ShadowEnvironment.setExternalStorageDirectory(filesDir.toPath());
        // Cleared before super.onCreate, so the app's own start builds these again as a fresh
        // process would.
        BookshelfDB.instance = null;
        BookshelfDB.cachedShelfIds = null;
        BookshelfDB.shelfBookInfoCache.clear();
        EulaTools.instance = null;
        // Every part of the contents cache is emptied, so no earlier test's items show in this
        // one.
        OnlineContentsItemCache cache = MGContentsManager.onlineItemCache;
        cache.clearTotalItems();
        cache.clearSavedItems();
        cache.clearTempItems();
        cache.clearPrefetchedItems();
        cache.clearPendingItems();
        cache.evictAllCached();
        MGContentsManager.cachedItemList = null;
        MGContentsManager.v2SubContentsCache.clear();
        // Storage root first, then initPaths, then the lists read from StorageManager, all before
        // the app starts.
        StorageManager.initPaths(this);
        MGFileManager.internalStoragePaths = StorageManager.getOldExternalPaths();
        MGFileManager.externalStoragePaths = StorageManager.getPrimaryPaths();
        SLIM.dataDirectoryPath = getFilesDir() + "/";
        // Last, so the app starts with storage and caches already set as a new process has them.
        super.onCreate();
    }
}
