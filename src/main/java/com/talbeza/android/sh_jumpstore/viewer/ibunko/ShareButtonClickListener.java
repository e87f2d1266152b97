package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import android.view.View;

/** The share button of the free preview opens the share dialog. */
public class ShareButtonClickListener implements View.OnClickListener {
    public final ReaderActivity activity;

    public ShareButtonClickListener(ReaderActivity activity) {
        this.activity = activity;
    }

    /**
     * The clicked view is not used, so every view with this listener opens the same dialog.
     */
    @Override
    public void onClick(View view) {
        activity.showShareDialog();
    }
}
