package com.talbeza.android.sh_jumpstore.bookshelf;

public class ShelfActivity$13 implements MenuData.OnActionListener
{
    public final ShelfActivity activity;
    
    public ShelfActivity$13(final ShelfActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public boolean onAction() {
        // Books are sorted and the order saved before the sort type is reset to NONE, so the
        // current order becomes the stored manual order.
        ShelfActivity.getCurrentShelf(this.activity).sortBooks();
        ShelfActivity.getCurrentShelf(this.activity).saveCurrentBooks();
        ShelfActivity.getCurrentShelf(this.activity).setSortType(Bookshelf.SortType.NONE);
        ShelfActivity.getBookshelfDb(this.activity).saveShelf(ShelfActivity.getCurrentShelf(this.activity));
        // Zero is View.VISIBLE; only the search box of the visible view is cleared.
        if (ShelfActivity.getGridView(this.activity).getVisibility() == 0) {
            ShelfActivity.getGridSearchEdit(this.activity).setText("");
        }
        else {
            ShelfActivity.getListSearchEdit(this.activity).setText("");
        }
        ShelfActivity.setToolbarModeFor(this.activity, 3);
        return true;
    }
}
