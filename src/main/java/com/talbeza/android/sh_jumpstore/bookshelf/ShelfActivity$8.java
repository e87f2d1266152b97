package com.talbeza.android.sh_jumpstore.bookshelf;

import android.view.View;
import android.widget.AdapterView;

public class ShelfActivity$8 implements AdapterView.OnItemClickListener {
    public final ShelfActivity activity;

    public ShelfActivity$8(ShelfActivity shelfactivity) {
        activity = shelfactivity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
        ShelfActivity.accessSortMenuView(activity).selectItem(i);
        // The shelf is reloaded before the root view is set again, so that view shows the newly
        // chosen sort.
        ShelfActivity.accessReloadShelf(activity, true, false, true);
        activity.setContentView(ShelfActivity.accessShelfRootView(activity));
        // Sync is resumed only after the new sort has been applied and shown.
        ShelfActivity.accessResumeSync(activity);
    }
}
