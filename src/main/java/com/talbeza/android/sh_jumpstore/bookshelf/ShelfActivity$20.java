/*
 * Menu action that switches the activity's toolbar to mode 2 and returns true.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

public class ShelfActivity$20 implements MenuData.OnActionListener
{
    public final ShelfActivity activity;
    
    public ShelfActivity$20(final ShelfActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public boolean onAction() {
        ShelfActivity.accessSetToolbarMode(this.activity, 2);
        return true;
    }
}
