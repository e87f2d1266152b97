/*
 * Relays two broadcast actions to the reader activity it was built with: leaving for another app
 * saves the resume page, and a restart request redraws the current page.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Viewer-wide notices: when the user switches to another app the reading position is saved, and
 * when the viewer is shown again the page is drawn again.
 */
public class ViewerStateReceiver extends BroadcastReceiver {
    public static final String ACTION_ONCHANGE_OTHER_APP = "com.talbeza.android.sh_jumpstore.ViewerUtil.ACTION_ONCHANGE_OTHER_APP";
    public static final String ACTION_RESTART_RENDERING = "com.talbeza.android.sh_jumpstore.ViewerUtil.ACTION_RESTART_RENDERING";

    public final ReaderActivity activity;

    public ViewerStateReceiver(ReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored, and a null action matches neither branch because equals is
        // called on the constant.
        String action = intent.getAction();
        if (ACTION_ONCHANGE_OTHER_APP.equals(action)) {
            // The null argument goes to the activity as is; what saveResumePage does with it is
            // decided there.
            activity.saveResumePage(null);
        } else if (ACTION_RESTART_RENDERING.equals(action)) {
            activity.refreshCurrentPage();
        }
    }
}
