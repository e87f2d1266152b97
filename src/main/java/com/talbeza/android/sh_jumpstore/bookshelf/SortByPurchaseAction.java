/*
 * Subclass of ShelfActivity$10 that passes its ShelfActivity straight to the inherited
 * constructor.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

/**
 * 購入日順に並べ替えるメニュー項目の処理。
 */
public class SortByPurchaseAction extends ShelfActivity$10 {
    public SortByPurchaseAction(final ShelfActivity activity) {
        super(activity);
    }
}
