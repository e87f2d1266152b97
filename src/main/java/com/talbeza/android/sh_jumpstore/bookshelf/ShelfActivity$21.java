/*
 * Menu action that switches between grid and list display and then puts the toolbar back in mode
 * 0.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

public class ShelfActivity$21 implements MenuData.OnActionListener
{
    public final ShelfActivity activity;
    
    public ShelfActivity$21(final ShelfActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public boolean onAction() {
        // The scroll position is set to 0, with the slide layout's dummy count as the second
        // value, before the toggle runs.
        ShelfActivity.accessSetScrollPosition(this.activity, 0, ShelfActivity.accessSlideLayout(this.activity).getDummyCount());
        ShelfActivity.accessToggleGridList(this.activity);
        ShelfActivity.accessSetToolbarMode(this.activity, 0);
        return true;
    }
}
