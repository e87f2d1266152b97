/*
 * Item-click listener for the function menu that opens the shelf ShelfUtils reports as current and
 * puts the shelf root view back as the content view.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import android.view.View;
import android.widget.AdapterView;

public class ShelfActivity$17 implements AdapterView.OnItemClickListener
{
    public final ShelfActivity activity;
    
    public ShelfActivity$17(final ShelfActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        // When selectItem returns false for the clicked position, the click ends with no change to
        // the view.
        if (!ShelfActivity.accessFunctionMenuView(this.activity).selectItem(position)) {
            return;
        }
        ShelfActivity.accessShowShelf(this.activity, ShelfUtils.getCurrentShelfId());
        this.activity.setContentView(ShelfActivity.accessShelfRootView(this.activity));
    }
}
