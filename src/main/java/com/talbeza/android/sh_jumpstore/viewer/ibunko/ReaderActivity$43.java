/*
 * When an entry is chosen in the index dialog, opens it as a bookmark in the reader. It then
 * records an "open" thumbnail event for the current content with an empty extra value.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import com.talbeza.android.sh_jumpstore.viewer.common.BookMarkListItem;
import com.talbeza.android.sh_jumpstore.viewer.common.IndexDialog;

public class ReaderActivity$43 implements IndexDialog.OnDoneIndexAdoptionListener {
    public final ReaderActivity activity;

    public ReaderActivity$43(ReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onIndexAdopted(BookMarkListItem item) {
        ReaderActivity.callOpenBookmark(this.activity, item);
        this.activity.sendAdjustThumbnailEvent(ReaderActivity.getContentsItem(this.activity), "open", "");
    }
}
