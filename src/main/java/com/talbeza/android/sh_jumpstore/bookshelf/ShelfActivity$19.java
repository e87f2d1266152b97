/*
 * Menu action that opens the main shelf in toolbar mode 1 only when there is something to show.
 * Otherwise it shows a message through the function menu view. It returns false on every path.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import com.talbeza.android.sh_jumpstore.R;

public class ShelfActivity$19 implements MenuData.OnActionListener
{
    public final ShelfActivity activity;
    
    public ShelfActivity$19(final ShelfActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public boolean onAction() {
        // With two or fewer sorted shelves the no-my-bookshelf message is shown; with three
        // shelves, for example, the main-shelf check runs next.
        if (ShelfActivity.accessBookshelfDb(this.activity).getSortedShelves().size() <= 2) {
            ShelfActivity.accessFunctionMenuView(this.activity).showMessage(R.string.shelf_msg_no_my_bookshelf);
        }
        else {
            final Bookshelf mainShelf = BookshelfDB.getInstance().getMainShelf();
            // If the main shelf's item list is empty, a message is shown and the shelf is not
            // opened.
            if (BookshelfDB.getInstance().getShelfItems(mainShelf, false).size() == 0) {
                ShelfActivity.accessFunctionMenuView(this.activity).showMessage(R.string.shelf_msg_no_item_in_main_bookshelf);
            }
            else {
                ShelfActivity.accessSetToolbarMode(this.activity, 1);
                // The main shelf is opened by its index from the activity's database accessor,
                // while the item check above used the BookshelfDB singleton.
                ShelfActivity.accessShowShelf(this.activity, ShelfActivity.accessBookshelfDb(this.activity).getMainShelfIndex());
                this.activity.setContentView(ShelfActivity.accessShelfRootView(this.activity));
            }
        }
        return false;
    }
}
