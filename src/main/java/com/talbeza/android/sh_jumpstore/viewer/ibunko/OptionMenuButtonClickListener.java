package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import android.view.View;

/** The menu button shows or hides the popup option menu. */
public class OptionMenuButtonClickListener implements View.OnClickListener {
    public final ReaderActivity activity;

    public OptionMenuButtonClickListener(ReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // One button both opens and closes the panel, and each tap flips its state.
        activity.toggleCenterPanel();
    }
}
