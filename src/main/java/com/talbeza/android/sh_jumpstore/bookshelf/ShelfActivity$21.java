package com.talbeza.android.sh_jumpstore.bookshelf;

public class ShelfActivity$21 implements MenuData.OnActionListener
{
    public final ShelfActivity activity;
    
    public ShelfActivity$21(final ShelfActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public boolean onAction() {
        // The current slide position is stored before the grid/list toggle, so it is not lost when
        // the view changes.
        ShelfActivity.setScrollPositionFor(this.activity, 0, ShelfActivity.getSlideLayout(this.activity).getCurrentPosition());
        ShelfActivity.toggleGridListOf(this.activity);
        ShelfActivity.setToolbarModeFor(this.activity, 0);
        return true;
    }
}
