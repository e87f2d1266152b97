package com.talbeza.android.sh_jumpstore.store;

import java.util.List;

/**
 * Posted by removeRecommendRows to apply the trimmed row copy on the main thread.
 */
public class SearchBottomListView$6 implements Runnable {
    public final SearchBottomListView view;
    public final List line;

    public SearchBottomListView$6(SearchBottomListView view, List line) {
        this.view = view;
        this.line = line;
    }

    @Override
    public void run() {
        SearchBottomListView.replaceRows(view, line);
    }
}
