/*
 * Confirmation-dialog listener that deletes the current shelf's contents when the user confirms,
 * by running a ContentsDeleteTask on the shelf's book list. A cancel or a false result does
 * nothing.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import com.talbeza.android.sh_jumpstore.common.MGDialogManager;

import java.util.ArrayList;

public class ShelfActivity$28 implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel
{
    public final ShelfActivity activity;
    
    public ShelfActivity$28(final ShelfActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onCancel() {
    }
    
    @Override
    public void onResult(final boolean confirmed) {
        if (!confirmed) {
            return;
        }
        // The book list is read when the dialog is answered, not when it was opened.
        final ArrayList<String> bookList = ShelfActivity.accessCurrentShelf(this.activity).getBookList();
        this.activity.new ContentsDeleteTask(bookList).execute(new Void[] { null });
    }
}
