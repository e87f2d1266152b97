/*
 * Menu action that sets the current shelf's sort type to GENRE, saves the shelf to the bookshelf
 * database and returns true.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

public class ShelfActivity$12 implements MenuData.OnActionListener
{
    public final ShelfActivity activity;
    
    public ShelfActivity$12(final ShelfActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public boolean onAction() {
        ShelfActivity.accessCurrentShelf(this.activity).setSortType(Bookshelf.SortType.GENRE);
        // The save comes after setSortType, so the stored shelf holds GENRE.
        ShelfActivity.accessBookshelfDb(this.activity).saveShelf(ShelfActivity.accessCurrentShelf(this.activity));
        return true;
    }
}
