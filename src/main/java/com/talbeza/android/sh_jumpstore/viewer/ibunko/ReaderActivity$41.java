/*
 * Takes the result of checking whether a link can be opened, and either opens it at once, opens it
 * after a finish-warning confirmation, or ignores it.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils;

public class ReaderActivity$41 implements ExtensionSchemeUtils.CheckUriActionListener {
    public final ReaderActivity activity;
    public final String link;

    public ReaderActivity$41(ReaderActivity activity, String link) {
        this.activity = activity;
        this.link = link;
    }

    @Override
    public void onUriActionChecked(boolean bActivityFound, boolean bConfirmRequired) {
        // If no activity can handle the link, nothing happens and no dialog is shown.
        if (bActivityFound) {
            if (!bConfirmRequired) {
                ReaderActivity.accessHandleLink(this.activity, this.link);
            } else {
                // The nested listener reads activity and link back through this object.
                ReaderActivity.callShowFinishWarningDialog(this.activity, new ReaderActivity$41$1(this));
            }
        }
    }
}
