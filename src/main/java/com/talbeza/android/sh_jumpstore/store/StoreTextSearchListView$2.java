package com.talbeza.android.sh_jumpstore.store;

public class StoreTextSearchListView$2 implements Runnable {
    public final StoreTextSearchListView owner;

    public StoreTextSearchListView$2(StoreTextSearchListView view) {
        this.owner = view;
    }

    @Override
    public void run() {
        // Reuses the stored searchText, so it must be set before this runs or the search is sent
        // with null.
        StoreTextSearchListView.search(this.owner, StoreTextSearchListView.getSearchText(this.owner));
    }
}
