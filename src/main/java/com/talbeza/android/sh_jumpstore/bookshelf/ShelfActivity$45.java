/*
 * Listener that resets the activity's shelf view state each time the hidden series are reported as
 * updated.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

public class ShelfActivity$45 implements ShelfActivity.UpdateHiddenSeriesListener
{
    public final ShelfActivity activity;
    
    public ShelfActivity$45(final ShelfActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onHiddenSeriesUpdated() {
        ShelfActivity.resetShelfViewState(this.activity);
    }
}
