package com.talbeza.android.sh_jumpstore.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.viewer.common.BookMarkListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Bookmarks saved the way BookMarkDialog saves them when it pauses (the current list as target 1,
 * copies of the deleted ones as target 2) are read back by content id as the viewer reads them;
 * the deleted ones are gone, also when the last one is deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkSaveTest {

    @Test
    public void deletedBookmarksLeaveTheStoredList() {
        // The application's database keeps its data across the three pauses; each pause writes
        // over what the previous one stored.
        MGDatabaseManager db = ((PBApplication) RuntimeEnvironment.getApplication()).getDatabaseManager();
        BookMarkListItem first = bookmark("c101", 3, 1000L);
        BookMarkListItem second = bookmark("c101", 7, 2000L);

        // With nothing deleted, both bookmarks of c101 are stored.
        pause(db, new ArrayList<>(Arrays.asList(first, second)), new ArrayList<BookMarkListItem>());
        assertEquals(2, db.getBookmarkList(null, "c101").size());

        // The deleted bookmark is passed as a copy, and only the page-7 bookmark remains.
        pause(db, new ArrayList<>(Arrays.asList(second)), new ArrayList<>(Arrays.asList(new BookMarkListItem(first))));
        ArrayList<BookMarkListItem> stored = db.getBookmarkList(null, "c101");
        assertEquals(1, stored.size());
        assertEquals(7, stored.get(0).getPage());

        // An empty current list together with the last deletion leaves no bookmarks at all.
        pause(db, new ArrayList<BookMarkListItem>(), new ArrayList<>(Arrays.asList(new BookMarkListItem(second))));
        assertTrue(db.getBookmarkList(null, "c101").isEmpty());
    }

    /** What BookMarkDialog#onPause writes. */
    private static void pause(MGDatabaseManager db, ArrayList<BookMarkListItem> current, ArrayList<BookMarkListItem> deleted) {
        // The current list is written before the deleted ones, in that order.
        MGContentsManager.saveBookmarksType1(db, current);
        MGContentsManager.saveBookmarksType2(db, deleted);
    }

    /** A bookmark as the comic viewer makes it (MGViewerActivity#createBookMarkItem). */
    private static BookMarkListItem bookmark(String contentId, int page, long timestamp) {
        BookMarkListItem item = new BookMarkListItem();
        item.setContentId(contentId);
        item.setPage(page);
        // The page position is one less than the page: page 3 gives 2.
        item.setPagePos(page - 1);
        item.setTitle("Page " + page);
        item.setTimestamp(timestamp);
        return item;
    }
}
