/*
 * Click handler whose direction depends on the reading layout. Right-to-left requests the next
 * content, and left-to-right requests the previous one, both keyed by the current item's content
 * id.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import android.view.View;

public class ReaderActivity$50 implements View.OnClickListener {
    public final ReaderActivity activity;

    public ReaderActivity$50(ReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // This is the mirror of ReaderActivity$51, so each physical button keeps one direction on
        // screen in both layouts.
        if (this.activity.isRightToLeft()) {
            ReaderActivity.requestNextContents(this.activity, ReaderActivity.getContentsItem(this.activity).getContentsId());
        } else {
            ReaderActivity.requestPreviousContents(this.activity, ReaderActivity.getContentsItem(this.activity).getContentsId());
        }
    }
}
