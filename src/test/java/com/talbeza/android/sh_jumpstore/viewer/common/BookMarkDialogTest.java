/*
 * Drives the comic viewer's bookmark list as an activity. The static setup call first hands it the
 * content id, the file mode and category, the stored bookmarks, a callback that creates the
 * bookmark for the current page, and the app's managers. Then the activity is built with the
 * viewer-mode and current-page extras. The tests click the add button, work the memo editor taken
 * from ShadowDialog, idle the main looper so posted work runs, and check the list adapter, the
 * database and the result intent.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.util.BookInfoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;

/**
 * The comic viewer's bookmark list (set up and started the way MGViewerActivity and its option
 * menu do): a bookmark is added with a memo, listed, kept in the database, and picking it hands
 * the viewer the page to jump to.
 */
@RunWith(RobolectricTestRunner.class)
public class BookMarkDialogTest {

    @Test
    public void bookmarkIsAddedListedSavedAndOpened() {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        // On page 5 the callback makes a bookmark with page 5, page position 4 and the title "Page
        // 4".
        ActivityController<BookMarkDialog> controller = openBookmarks(app, "c904", 5);
        BookMarkDialog dialog = controller.get();
        MGDatabaseManager db = app.getDatabaseManager();

        dialog.findViewById(R.id.bookmark_add_bookmark).performClick();
        // The newest dialog is the memo editor that the add button opened.
        Dialog memo = ShadowDialog.getLatestDialog();
        ((EditText) memo.findViewById(R.id.bookmarkmemo_edittext_memo)).setText("the storm");
        memo.findViewById(R.id.bookmarkmemo_button_save).performClick();
        // Idling runs the work the save posted, and after that the new bookmark is listed.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = dialog.findViewById(R.id.bookmark_bookmark_list);
        assertEquals(1, list.getAdapter().getCount());
        controller.pause();
        // The database holds the memo exactly as it was typed.
        ArrayList<BookMarkListItem> saved = db.getBookmarkList(new ArrayList<BookMarkListItem>(), "c904");
        assertEquals(1, saved.size());
        assertEquals("the storm", saved.get(0).getMemo());
        controller.resume();

        // performItemClick needs a row view, so the adapter builds the one for position 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(dialog.isFinishing());
        Intent result = shadowOf(dialog).getResultIntent();
        // The comic viewer jumps to the "PageNo" it is handed.
        assertEquals(4, result.getIntExtra("PageNo", -1));
    }

    /** In the memo editor Clear empties the memo, and Cancel closes it without adding the bookmark. */
    @Test
    public void cancelledMemoClosesTheEditorAndAddsNoBookmark() {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        BookMarkDialog dialog = openBookmarks(app, "c905", 3).get();

        dialog.findViewById(R.id.bookmark_add_bookmark).performClick();
        Dialog memo = ShadowDialog.getLatestDialog();
        EditText memoText = memo.findViewById(R.id.bookmarkmemo_edittext_memo);
        memo.findViewById(R.id.bookmarkmemo_button_clear).performClick();
        assertEquals("", memoText.getText().toString());
        // Text is set after Clear, so that Cancel is tested with a non-empty memo.
        memoText.setText("not this one");
        memo.findViewById(R.id.bookmarkmemo_button_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(memo.isShowing());
        ListView list = dialog.findViewById(R.id.bookmark_bookmark_list);
        // The list is still empty, so cancelling added nothing.
        assertEquals(0, list.getAdapter().getCount());
    }

    /** Sets the list up and starts it as the comic viewer does on page {@code page} (file page one less). */
    private static ActivityController<BookMarkDialog> openBookmarks(PBApplication app, String contentId, int page) {
        // The app is ready once it has started (MainActivity), as it is when a viewer is opened.
        app.setReady();
        MGDatabaseManager db = app.getDatabaseManager();
        // The stored bookmarks for the content are read and passed in, so the list starts with
        // what the database already holds.
        BookMarkDialog.setup(contentId, BookInfoUtils.FileMode.FILEMODE_MG, BookInfoUtils.Category.COMMIC,
                db.getBookmarkList(new ArrayList<BookMarkListItem>(), contentId),
                new BookMarkDialog.BookMarkDialogInterface() {
                    @Override
                    public BookMarkListItem createBookMark() {
                        // What the comic viewer makes for the page it shows.
                        BookMarkListItem item = new BookMarkListItem();
                        item.setContentId(contentId);
                        item.setPage(page);
                        // The page position is one less than the page, for example page 3 gives
                        // position 2 and the title "Page 2".
                        item.setPagePos(page - 1);
                        item.setTitle("Page " + (page - 1));
                        item.setTimestamp(new Date().getTime());
                        return item;
                    }

                    @Override
                    public boolean isReadyToClose() {
                        // Always returning true lets picking an item finish the dialog at once.
                        return true;
                    }
                }, app.getPurchaseContentsManager(), db, app.getSyncManager());

        Intent intent = new Intent(app, BookMarkDialog.class);
        intent.putExtra("ViewerMode", "normal");
        // The current page is passed as a string.
        intent.putExtra("CurrentPage", String.valueOf(page));
        return Robolectric.buildActivity(BookMarkDialog.class, intent).setup();
    }
}
