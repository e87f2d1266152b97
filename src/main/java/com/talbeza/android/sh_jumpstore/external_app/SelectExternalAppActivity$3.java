package com.talbeza.android.sh_jumpstore.external_app;

import android.content.DialogInterface;

/**
 * Ties the activity lifetime to the chooser dialog.
 */
public class SelectExternalAppActivity$3 implements DialogInterface.OnDismissListener {
    public final SelectExternalAppActivity activity;

    public SelectExternalAppActivity$3(SelectExternalAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
}
