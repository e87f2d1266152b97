/*
 * Menu action that sets the current shelf's sort type to last open date, saves that shelf through
 * the shelf database and returns true.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

public class ShelfActivity$9 implements MenuData.OnActionListener {
    public final ShelfActivity activity;

    public ShelfActivity$9(ShelfActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onAction() {
        ShelfActivity.accessCurrentShelf(activity).setSortType(Bookshelf.SortType.LAST_OPEN_DATE);
        ShelfActivity.accessBookshelfDb(activity).saveShelf(ShelfActivity.accessCurrentShelf(activity));
        return true;
    }
}
