/*
 * Subclass of ShelfActivity$9 that passes its ShelfActivity straight to the inherited constructor.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

/**
 * 最後に読んだ順に並べ替えるメニュー項目の処理。
 */
public class SortByReadAction extends ShelfActivity$9 {
    public SortByReadAction(final ShelfActivity activity) {
        super(activity);
    }
}
