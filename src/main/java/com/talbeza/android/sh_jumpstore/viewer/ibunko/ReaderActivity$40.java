/*
 * Runnable that sends a viewer link analytics event with the current content's id and title and
 * the tapped link.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;

public class ReaderActivity$40 implements Runnable {
    public final ReaderActivity activity;
    public final String link;

    public ReaderActivity$40(ReaderActivity activity, String link) {
        this.activity = activity;
        this.link = link;
    }

    @Override
    public void run() {
        // Category "viewer", action "link". Id and title come from the activity's current item at
        // run time, so that item must be non-null then.
        AnalyticsConfig.analyticsAction.sendEvent("viewer", "link", ReaderActivity.getContentsItem(this.activity).contentsId,
                ReaderActivity.getContentsItem(this.activity).getTitle(), this.link, null);
    }
}
