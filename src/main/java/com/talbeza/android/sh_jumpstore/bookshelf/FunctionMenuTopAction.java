/*
 * Subclass of ShelfActivity$17 that passes its ShelfActivity straight to the inherited
 * constructor.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

/**
 * 機能メニューで項目が選ばれたときの処理。
 */
public class FunctionMenuTopAction extends ShelfActivity$17 {
    public FunctionMenuTopAction(final ShelfActivity activity) {
        super(activity);
    }
}
