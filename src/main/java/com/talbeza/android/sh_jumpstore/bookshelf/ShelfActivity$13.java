/*
 * Menu action that keeps the current sorted order as the shelf's own book order. It sorts the
 * books, saves that order, resets the sort type to NONE, saves the shelf, clears the visible
 * search box and sets toolbar mode 3.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import android.view.View;

public class ShelfActivity$13 implements MenuData.OnActionListener
{
    public final ShelfActivity activity;
    
    public ShelfActivity$13(final ShelfActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public boolean onAction() {
        ShelfActivity.accessCurrentShelf(this.activity).sortBooks();
        ShelfActivity.accessCurrentShelf(this.activity).saveCurrentBooks();
        // NONE is set only after sortBooks and saveCurrentBooks, so those two calls still see the
        // shelf's previous sort type.
        ShelfActivity.accessCurrentShelf(this.activity).setSortType(Bookshelf.SortType.NONE);
        ShelfActivity.accessBookshelfDb(this.activity).saveShelf(ShelfActivity.accessCurrentShelf(this.activity));
        // Only the search box of the visible view is cleared.
        if (ShelfActivity.accessGridView(this.activity).getVisibility() == View.VISIBLE) {
            ShelfActivity.accessGridSearchEdit(this.activity).setText("");
        }
        else {
            ShelfActivity.accessListSearchEdit(this.activity).setText("");
        }
        ShelfActivity.accessSetToolbarMode(this.activity, 3);
        return true;
    }
}
