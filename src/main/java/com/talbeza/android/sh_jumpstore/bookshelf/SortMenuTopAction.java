/*
 * Subclass of ShelfActivity$8 that passes its ShelfActivity straight to the inherited constructor.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

/**
 * 並べ替えメニューで項目が選ばれたときの処理。
 */
public class SortMenuTopAction extends ShelfActivity$8 {
    public SortMenuTopAction(final ShelfActivity activity) {
        super(activity);
    }
}
