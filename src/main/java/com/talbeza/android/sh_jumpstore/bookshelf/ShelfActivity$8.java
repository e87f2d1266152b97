/*
 * Handles a tap on a sort menu entry by marking that position as selected, reloading the shelf,
 * showing the shelf root view and then resuming sync, in that order.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import android.view.View;
import android.widget.AdapterView;

public class ShelfActivity$8 implements AdapterView.OnItemClickListener {
    public final ShelfActivity activity;

    public ShelfActivity$8(ShelfActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ShelfActivity.accessSortMenuView(activity).selectItem(position);
        ShelfActivity.accessReloadShelf(activity, true, false, true);
        // Puts the shelf root view back as the activity content once the reload has run.
        activity.setContentView(ShelfActivity.accessShelfRootView(activity));
        // Sync is resumed only after the new sort has been applied and shown.
        ShelfActivity.accessResumeSync(activity);
    }
}
