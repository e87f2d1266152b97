/*
 * Subclass of ShelfActivity$13 that hands its ShelfActivity to the inherited constructor.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

/**
 * 自由に並べ替えるメニュー項目の処理。
 */
public class SortFreeAction extends ShelfActivity$13 {
    public SortFreeAction(final ShelfActivity activity) {
        super(activity);
    }
}
