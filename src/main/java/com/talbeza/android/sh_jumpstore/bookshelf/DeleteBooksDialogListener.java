/*
 * Subclass of ShelfActivity$28 whose constructor forwards the given ShelfActivity to the
 * superclass unchanged.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

/**
 * メイン本棚の本を削除する確認ダイアログの結果を受け取る。
 */
public class DeleteBooksDialogListener extends ShelfActivity$28 {
    public DeleteBooksDialogListener(final ShelfActivity activity) {
        super(activity);
    }
}
