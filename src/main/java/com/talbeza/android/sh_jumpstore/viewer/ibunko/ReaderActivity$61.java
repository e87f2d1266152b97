/*
 * After the contents list refreshes, and unless the activity is finishing, writes the activity's
 * current item back into the content cache and notifies the activity.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;

public class ReaderActivity$61 implements MGTaskManager.GetContentsListConnectionListener {
    public final ReaderActivity activity;

    public ReaderActivity$61(ReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onContentsList(int responseCode, String response) {
        if (!this.activity.isFinishing()) {
            if (ReaderActivity.getContentsItem(this.activity) != null) {
                MGContentsManager.replaceCachedItem(ReaderActivity.getContentsItem(this.activity));
            }
            // The refresh notification is sent even when there is no current item.
            ReaderActivity.onContentsListRefreshed(this.activity);
        }
    }
}
