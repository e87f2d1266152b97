/*
 * Observer of download-all sync notifications that removes itself when it is done. On SYNC_START
 * it stays registered, unless the result is RESULT_NG_ALREADY_STARTED; then it shows the cancel
 * message and removes itself. Any other state removes it at once.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.sync.SyncConfig;
import com.talbeza.android.sh_jumpstore.sync.SyncNotifyData;

import java.util.Observable;
import java.util.Observer;

public class ShelfActivity$32 implements Observer
{
    public final ShelfActivity activity;
    
    public ShelfActivity$32(final ShelfActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void update(final Observable observable, final Object data) {
        // The cast expects every notification passed to this observer to be a SyncNotifyData.
        final SyncNotifyData syncNotifyData = (SyncNotifyData)data;
        final SyncNotifyData.State state = syncNotifyData.state;
        if (state == SyncNotifyData.State.SYNC_START) {
            if (syncNotifyData.result == SyncNotifyData.Result.RESULT_NG_ALREADY_STARTED) {
                Toast.makeText(this.activity, R.string.shelf_msg_batch_download_cancel, Toast.LENGTH_SHORT).show();
                ShelfActivity.accessSyncManager(this.activity).removeSyncObserver(this, SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL);
            }
            // Any other SYNC_START result keeps the observer registered, so a later state can
            // remove it.
            return;
        }
        ShelfActivity.accessSyncManager(this.activity).removeSyncObserver(this, SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL);
    }
}
