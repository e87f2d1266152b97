/*
 * Adds EPUB-specific behavior to the shared bookmark dialog, whose bookmark list, database manager
 * and next bookmark id are static fields of BookMarkDialog. showBookMarkDialog passes its
 * arguments to BookMarkDialog.setup and stores the fragment as the EPUB interface, so it must run
 * before addBookMarkMemo. Adding a memo asks that interface for the current location as a URI,
 * builds a bookmark from it and opens the memo editor. searchBookMarks refills the shared list in
 * place from the database.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;

import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.util.BookInfoUtils;
import com.talbeza.android.sh_jumpstore.viewer.common.BookMarkDialog;
import com.talbeza.android.sh_jumpstore.viewer.common.BookMarkListItem;
import com.talbeza.bookreader.ResultCallback;

import java.util.ArrayList;

public class EpubBookMarkDialog extends BookMarkDialog {
    /**
     * Static, so it holds the fragment given to the last showBookMarkDialog call for every dialog
     * instance.
     */
    private static EpubBookMarkDialogInterface bookMarkInterface;

    public interface EpubBookMarkDialogInterface extends BookMarkDialog.BookMarkDialogInterface {
        BookMarkListItem createBookMark(String uriString);

        void requestUri(ResultCallback<Uri> resultCallback);
    }

    public static void showBookMarkDialog(String contentsUri, BookInfoUtils.FileMode currentFileMode, BookInfoUtils.Category category, ArrayList<BookMarkListItem> bookMarks, EpubBookMarkDialogInterface fragment, MGPurchaseContentsManager mgPurchaseContentsManager, MGDatabaseManager mgDatabaseManager, SyncManager syncManager){
        BookMarkDialog.setup(contentsUri, currentFileMode, category, bookMarks, fragment, mgPurchaseContentsManager, mgDatabaseManager, syncManager);

        bookMarkInterface = fragment;
    }

    public static ArrayList<BookMarkListItem> getBookMarkList() { return bookMarks; }

    public static void setBookMarkList(ArrayList<BookMarkListItem> list) {
        bookMarks = list;
    }

    @Override
    public void addBookMarkMemo(){
        // The URI arrives through a callback, so the bookmark is created only when the interface
        // delivers it.
        bookMarkInterface.requestUri(new ResultCallback<Uri>() {
            @Override
            public void accept(@Nullable Uri uri) {
                // requestUri may deliver a null URI, so it is checked before the bookmark is
                // created.
                if (uri == null) {
                    Log.e("PUBLIS", "BookMarkDialog#addBookMarkMemo uri is null");
                    return;
                }
                BookMarkListItem bookMark = bookMarkInterface.createBookMark(uri.toString());
                if (bookMark == null) {
                    Log.e("PUBLIS", "BookMarkDialog#addBookMarkMemo bookmark is null");
                    return;
                }

                // The new bookmark takes the shared next id; a null URI or a null bookmark returns
                // earlier without opening the editor.
                showEditMemo(bookMark, nextBookMarkId, true);
            }
        });
    }

    /**
     * The list is cleared and then filled in place, so any holder of the same list object sees
     * only the matching bookmarks.
     */
    public static void searchBookMarks(String inputText){
        bookMarks.clear();
        databaseManager.selectBookMarks(bookMarks, inputText);
    }
}
