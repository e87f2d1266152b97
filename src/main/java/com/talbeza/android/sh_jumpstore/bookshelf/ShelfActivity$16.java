/*
 * Edit listener that runs after a shelf is created or edited. It suspends sync, selects that shelf
 * in the shelf list and passes on whether it is new, hides the keyboard from the edit view, shows
 * the shelf list in edit mode 4 and returns true.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

public class ShelfActivity$16 implements BookshelfEditView.OnEditListener
{
    public final ShelfActivity activity;
    
    public ShelfActivity$16(final ShelfActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public boolean onShelfEdited(final Bookshelf bookshelf, final boolean isNew) {
        // Sync stays suspended while the shelf list is refreshed and shown again.
        ShelfActivity.accessSetSyncSuspended(this.activity, true);
        ShelfActivity.accessShelfListView(this.activity).selectShelf(bookshelf, isNew);
        ShelfActivity.accessHideKeyboard(this.activity, ShelfActivity.accessEditView(this.activity));
        ShelfActivity.accessShowShelfList(this.activity);
        ShelfActivity.accessShelfListView(this.activity).setEditMode(4);
        return true;
    }
}
