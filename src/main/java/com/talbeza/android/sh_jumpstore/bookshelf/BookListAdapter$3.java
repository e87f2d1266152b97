package com.talbeza.android.sh_jumpstore.bookshelf;

import android.view.View;

/**
 * Check-box handler: adds the book only in a selection mode where ShelfUtils allows it, then
 * redraws.
 */
public class BookListAdapter$3 implements View.OnClickListener {
    public String itemKey;
    public BookListAdapter adapter;

    @Override
    public void onClick(View v) {
        if (adapter.isSelectionMode() && ShelfUtils.canDownloadForShelf(itemKey, adapter.getSelectionMode())) {
            this.adapter.getBookshelf().addBook(itemKey);
            adapter.notifyDataSetChanged();
        }
    }
}
