/*
 * Subclass of ShelfActivity$19 that passes its ShelfActivity straight to the inherited
 * constructor.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

/**
 * 本棚に本を追加するメニュー項目の処理。
 */
public class AddBooksAction extends ShelfActivity$19 {
    public AddBooksAction(final ShelfActivity activity) {
        super(activity);
    }
}
