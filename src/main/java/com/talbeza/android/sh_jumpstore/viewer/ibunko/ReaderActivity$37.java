/*
 * Runnable that tells the activity the viewer has started, passing the seconds since preview start
 * as reported by the captured analytics action.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;

public class ReaderActivity$37 implements Runnable {
    public final ReaderActivity activity;
    public final AdjustAnalyticsAction action;

    public ReaderActivity$37(ReaderActivity activity, AdjustAnalyticsAction adjustAnalyticsAction) {
        this.activity = activity;
        this.action = adjustAnalyticsAction;
    }

    @Override
    public void run() {
        // The elapsed seconds are read when the runnable runs, not when it is built.
        this.activity.logViewerStart(this.action.getSecondsSincePreviewStart());
    }
}
