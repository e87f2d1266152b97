/*
 * Subclass of ShelfActivity$20 that passes its ShelfActivity straight to the inherited
 * constructor.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

/**
 * 本棚から本を削除するメニュー項目の処理。
 */
public class DeleteBooksAction extends ShelfActivity$20 {
    public DeleteBooksAction(final ShelfActivity activity) {
        super(activity);
    }
}
