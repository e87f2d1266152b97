/*
 * Menu action that sets the current shelf's sort type to PURCHASED_DATE, saves the shelf to the
 * bookshelf database and returns true.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

public class ShelfActivity$10 implements MenuData.OnActionListener
{
    public final ShelfActivity activity;
    
    public ShelfActivity$10(final ShelfActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public boolean onAction() {
        ShelfActivity.accessCurrentShelf(this.activity).setSortType(Bookshelf.SortType.PURCHASED_DATE);
        // The sort type is set before the save, so the saved shelf carries the new sort type.
        ShelfActivity.accessBookshelfDb(this.activity).saveShelf(ShelfActivity.accessCurrentShelf(this.activity));
        return true;
    }
}
