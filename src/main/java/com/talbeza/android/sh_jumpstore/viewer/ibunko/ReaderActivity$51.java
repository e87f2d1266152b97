/*
 * Click handler that mirrors ReaderActivity$50. Right-to-left requests the previous content, and
 * left-to-right requests the next one, both keyed by the current item's content id.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import android.view.View;

public class ReaderActivity$51 implements View.OnClickListener {
    public final ReaderActivity activity;

    public ReaderActivity$51(ReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (this.activity.isRightToLeft()) {
            ReaderActivity.requestPreviousContents(this.activity, ReaderActivity.getContentsItem(this.activity).getContentsId());
        } else {
            ReaderActivity.requestNextContents(this.activity, ReaderActivity.getContentsItem(this.activity).getContentsId());
        }
    }
}
