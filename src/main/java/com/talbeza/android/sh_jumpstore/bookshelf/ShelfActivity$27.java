/*
 * Menu action that switches the stored BOOK_SHELF_SYNC_INTERVAL setting between 300 and 10. It
 * shows the new value in a short toast, resumes CONTENT sync with that value and returns false.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.sync.SyncConfig;

public class ShelfActivity$27 implements MenuData.OnActionListener
{
    public final ShelfActivity activity;
    
    public ShelfActivity$27(final ShelfActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public boolean onAction() {
        final String currentInterval = ShelfActivity.accessDatabaseManager(this.activity).getSettingValue("BOOK_SHELF_SYNC_INTERVAL");
        int n = 300;
        // A missing setting or "300" switches to 10; any other stored value, such as "10" or "60",
        // switches to 300.
        if (currentInterval == null || currentInterval.equals("300")) {
            n = 10;
        }
        ShelfActivity.accessDatabaseManager(this.activity).setSettingValue("BOOK_SHELF_SYNC_INTERVAL", Integer.toString(n));
        final StringBuilder sb = new StringBuilder();
        sb.append(n);
        sb.append("\u79d2\u306b\u5207\u308a\u66ff\u3048\u307e\u3057\u305f");
        Toast.makeText(this.activity, sb.toString(), Toast.LENGTH_SHORT).show();
        // resumeSync gets the same n that was just stored, so the running interval matches the
        // setting.
        ShelfActivity.accessSyncManager(this.activity).resumeSync(SyncConfig.SyncType.CONTENT, n);
        // Clearing the shelf state's flag stops it from refusing sync, as setSyncSuspended(false)
        // does.
        ShelfState.setInitialized(false);
        return false;
    }
}
