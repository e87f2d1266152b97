/*
 * Subclass of ShelfActivity$12 that passes its ShelfActivity straight to the inherited
 * constructor.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

/**
 * ジャンル順に並べ替えるメニュー項目の処理。
 */
public class SortByGenreAction extends ShelfActivity$12 {
    public SortByGenreAction(final ShelfActivity activity) {
        super(activity);
    }
}
