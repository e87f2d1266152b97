/*
 * After the delayed evaluation check finishes, rebuilds the related-content buttons. runOnUiThread
 * runs the setup at once when already on the UI thread and posts it otherwise.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;

public class ReaderActivity$49 implements MGPurchaseContentsManager.CheckDelayEvaluationFinishedListener {
    public final ReaderActivity activity;

    public ReaderActivity$49(ReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDelayEvaluationFinished() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ReaderActivity.setupRelatedContentButtons(ReaderActivity$49.this.activity);
            }
        });
    }
}
