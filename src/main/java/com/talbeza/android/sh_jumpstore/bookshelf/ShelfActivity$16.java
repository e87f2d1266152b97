package com.talbeza.android.sh_jumpstore.bookshelf;

public class ShelfActivity$16 implements BookshelfEditView.OnEditListener
{
    public final ShelfActivity activity;
    
    public ShelfActivity$16(final ShelfActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public boolean onShelfEdited(final Bookshelf bookshelf, final boolean isNew) {
        // Sync is switched back on before the shelf list is refreshed and shown again.
        ShelfActivity.setSyncEnabledFor(this.activity, true);
        ShelfActivity.getShelfListView(this.activity).updateShelf(bookshelf, isNew);
        ShelfActivity.hideKeyboardFor(this.activity, ShelfActivity.getEditView(this.activity));
        ShelfActivity.showShelfListOf(this.activity);
        // Edit mode 4 is passed to the list view after it is shown.
        ShelfActivity.getShelfListView(this.activity).setEditMode(4);
        return true;
    }
}
