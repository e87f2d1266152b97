package com.talbeza.android.sh_jumpstore.bookshelf;

import android.view.View;

/**
 * Download-button handler: does nothing in selection mode or when no click listener is set.
 */
public class BookListAdapter$4 implements View.OnClickListener {
    public String itemKey;
    public BookListAdapter adapter;

    @Override
    public void onClick(View v) {
        if (adapter.isSelectionMode()) {
            return;
        }
        if ( adapter.getClickListener() != null){
            adapter.getClickListener().onReadButtonClick(itemKey);
        }
    }
}
