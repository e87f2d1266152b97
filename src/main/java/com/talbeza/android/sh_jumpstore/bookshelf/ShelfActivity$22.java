/*
 * Menu action that calls ShelfUtils.addWithProgressDialog for the current shelf, passing the
 * shelf's UUID string, then sets toolbar mode 0 and returns true.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

public class ShelfActivity$22 implements MenuData.OnActionListener
{
    public final ShelfActivity activity;
    
    public ShelfActivity$22(final ShelfActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public boolean onAction() {
        ShelfUtils.addWithProgressDialog(this.activity, ShelfActivity.accessCurrentShelf(this.activity).getUuidString());
        ShelfActivity.accessSetToolbarMode(this.activity, 0);
        return true;
    }
}
