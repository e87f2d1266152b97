/*
 * Click listener that calls ReaderActivity.initializeViewer with the activity it was built with.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import android.view.View;

public class ReaderActivity$33 implements View.OnClickListener {
    public final ReaderActivity activity;

    public ReaderActivity$33(ReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ReaderActivity.initializeViewer(this.activity);
    }
}
