/*
 * Listener for the display settings dialog that applies each change to the current shelf. General
 * setting changes reset the scroll to 0, 0 and reload the shelf. Sort order and sort type changes
 * are set on the shelf and saved, and view mode changes switch between grid and list.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

public class ShelfActivity$46 implements ShelfDisplaySettingsDialog.SettingsChangedListener
{
    public final ShelfActivity activity;
    
    public ShelfActivity$46(final ShelfActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onSettingsChanged() {
        // The scroll is reset before the reload, so the reloaded shelf starts at position 0, 0.
        ShelfActivity.accessSetScrollPosition(this.activity, 0, 0);
        ShelfActivity.accessReloadShelf(this.activity, true, false, true);
    }
    
    @Override
    public void onSortOrderChanged(final Bookshelf.SortOrder sortOrder) {
        ShelfActivity.accessCurrentShelf(this.activity).setSortOrder(sortOrder);
        ShelfActivity.accessBookshelfDb(this.activity).saveShelf(ShelfActivity.accessCurrentShelf(this.activity));
        // On EACH_SERIES_SHELF the order's index is also saved under SORT_ORDER, in addition to
        // the shelf itself.
        if (ShelfState.currentShelfType == Bookshelf.ShelfType.EACH_SERIES_SHELF) {
            ShelfActivity.accessBookshelfDb(this.activity).saveShelfSetting("SORT_ORDER", Bookshelf.SortOrder.indexOf(sortOrder));
        }
    }
    
    @Override
    public void onSortTypeChanged(final Bookshelf.SortType sortType) {
        ShelfActivity.accessCurrentShelf(this.activity).setSortType(sortType);
        ShelfActivity.accessBookshelfDb(this.activity).saveShelf(ShelfActivity.accessCurrentShelf(this.activity));
        // On EACH_SERIES_SHELF the type's index is also saved under SORT_TYPE, in addition to the
        // shelf itself.
        if (ShelfState.currentShelfType == Bookshelf.ShelfType.EACH_SERIES_SHELF) {
            ShelfActivity.accessBookshelfDb(this.activity).saveShelfSetting("SORT_TYPE", Bookshelf.SortType.indexOf(sortType));
        }
    }
    
    @Override
    public void onViewModeChanged() {
        ShelfActivity.accessToggleGridList(this.activity);
    }
}
