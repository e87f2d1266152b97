package com.talbeza.android.sh_jumpstore.bookshelf;

import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.sync.contents.contentsinfo.ContentsInfoSync;

/**
 * Menu action that builds a ContentsInfoSync from the activity's managers and the application's
 * services and calls verifyJsonRoundTrip on it. It then shows a short toast, resets the toolbar to
 * mode 0 and returns true.
 */
public class ShelfActivity$24 implements MenuData.OnActionListener
{
    public final ShelfActivity activity;
    
    public ShelfActivity$24(final ShelfActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public boolean onAction() {
        final PBApplication pbApplication = (PBApplication)this.activity.getApplication();
        final ContentsInfoSync contentsInfoSync = new ContentsInfoSync();
        // Here the network connection is taken from the application, not from the activity
        // accessor that the bookshelf sync test uses.
        contentsInfoSync.init(ShelfActivity.accessFileManager(this.activity), ShelfActivity.accessPurchaseManager(this.activity), ShelfActivity.accessDatabaseManager(this.activity), pbApplication.getAccountManager(), pbApplication.getNetworkConnection(), pbApplication.getDownloadManager(), pbApplication.getDownloadServiceManager(), ShelfActivity.accessSyncManager(this.activity), pbApplication.getDid(), SLIM_CONFIG.productCode, "3.5.5");
        contentsInfoSync.verifyJsonRoundTrip();
        // The toast follows verifyJsonRoundTrip directly, so it appears once that call returns and
        // shows nothing from its result.
        Toast.makeText(this.activity, "\u5b8c\u4e86\u3057\u307e\u3057\u305f", Toast.LENGTH_SHORT).show();
        ShelfActivity.accessSetToolbarMode(this.activity, 0);
        return true;
    }
}
