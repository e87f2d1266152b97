/*
 * Polls every 2 seconds for the activity's current contents item. Once the item exists, the
 * loading dialog is dismissed. After more than three empty checks, the activity is finished.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import android.os.Handler;
import android.util.Log;

    public class ReaderActivity$66 implements Runnable {
        public final ReaderActivity activity;
        public final Handler handler;
        /**
         * count is incremented before the comparison. Runs one to three without an item
         * reschedule, and run four (count 4 > 3) finishes the activity.
         */
        public int count = 0;

        public ReaderActivity$66(ReaderActivity activity, Handler handler) {
            this.activity = activity;
            this.handler = handler;
        }

        @Override
        public void run() {
            if (ReaderActivity.getContentsItem(this.activity) != null) {
                this.activity.dismissLoadingDialog();
            } else if (++this.count > 3) {
                Log.w("PUBLIS", "ReaderActivity:dismissLoadingDialogIfNecessary() mCurrentItem is null.");
                this.activity.finish();
            } else {
                // Reposting this same object keeps count across attempts.
                this.handler.postDelayed(this, 2000L);
            }
        }
    }
