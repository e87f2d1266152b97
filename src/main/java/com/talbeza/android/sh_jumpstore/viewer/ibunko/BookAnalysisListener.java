package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import com.talbeza.bookreader.AnalysisListener;

/**
 * Page analysis of the open book: while it runs the seek bar shows the loading label; when it ends
 * the loading dialog goes, the tap areas are shown once and the seek bar gets the page count.
 */
public class BookAnalysisListener implements AnalysisListener {
    public final ReaderActivity activity;

    public BookAnalysisListener(ReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnalysisStarted(boolean analysisSucceeded) {
        // Posted through the activity's handler so the views are changed on the handler's thread,
        // not on the caller's.
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                activity.updateProgress(activity.getCurrentPageNumber());
            }
        });
    }

    @Override
    public void onAnalysisFinished(boolean analysisSucceeded) {
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs whether or not the analysis succeeded. The tap areas are handled before the
                // page count is set.
                ReaderActivity.showTapAreaIndicatorIfNeeded(activity);
                activity.updateProgress(activity.getCurrentPageNumber());
            }
        });
    }
}
