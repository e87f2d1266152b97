/*
 * Menu action that uses the activity's handler to start a CONTENT sync on the application's sync
 * manager 2000 ms later, then resets the toolbar to mode 0.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.sync.SyncConfig;

public class ShelfActivity$25 implements MenuData.OnActionListener
{
    public final ShelfActivity activity;
    
    public ShelfActivity$25(final ShelfActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public boolean onAction() {
        ShelfActivity.accessHandler(this.activity).postDelayed(new Runnable() {
            @Override
            public void run() {
                ((PBApplication)ShelfActivity$25.this.activity.getApplication()).getSyncManager().startSync(SyncConfig.SyncType.CONTENT);
            }
        }, 2000L);
        // The toolbar changes and the method returns true right away, before the delayed sync
        // starts.
        ShelfActivity.accessSetToolbarMode(this.activity, 0);
        return true;
    }
}
