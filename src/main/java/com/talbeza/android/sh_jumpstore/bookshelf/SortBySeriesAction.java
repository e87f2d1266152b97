/*
 * Subclass of ShelfActivity$11 that passes its ShelfActivity straight to the inherited
 * constructor.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

/**
 * シリーズ順に並べ替えるメニュー項目の処理。
 */
public class SortBySeriesAction extends ShelfActivity$11 {
    public SortBySeriesAction(final ShelfActivity activity) {
        super(activity);
    }
}
