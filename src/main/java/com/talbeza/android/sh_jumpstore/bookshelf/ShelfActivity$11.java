/*
 * Menu action that sets the current shelf's sort type to SERIES, saves the shelf to the bookshelf
 * database and returns true.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

public class ShelfActivity$11 implements MenuData.OnActionListener
{
    public final ShelfActivity activity;
    
    public ShelfActivity$11(final ShelfActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public boolean onAction() {
        ShelfActivity.accessCurrentShelf(this.activity).setSortType(Bookshelf.SortType.SERIES);
        // The save comes after setSortType, so the stored shelf holds SERIES.
        ShelfActivity.accessBookshelfDb(this.activity).saveShelf(ShelfActivity.accessCurrentShelf(this.activity));
        return true;
    }
}
