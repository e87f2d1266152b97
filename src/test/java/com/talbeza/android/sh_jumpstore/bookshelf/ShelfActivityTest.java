package com.talbeza.android.sh_jumpstore.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.gson.Gson;
import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.ContentsInfo;
import com.talbeza.android.sh_jumpstore.common.ContentsListStatus;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import storeserver.StoreServer;

/**
 * The bookshelf as the main screen opens it (ShelfActivity, no extras): it lists the contents on
 * the main shelf, re-sorts them by the sort menu's choice, switches between grid and list,
 * filters by the search text, and deletes a selected book with its files and its row.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfActivityTest {

    private StoreServer server;
    private PBApplication app;

    @Before
    public void setUp() throws Exception {
        server = StoreServer.start(0);
        System.setProperty("store.server.url", server.baseUrl());
        app = (PBApplication) RuntimeEnvironment.getApplication();
        app.setReady();
        // The user holds three first episodes: the contents list is brought from the store.
        MGPurchaseContentsManager manager = app.getPurchaseContentsManager();
        waitUntilIdle(manager);
        for (String id : Arrays.asList("c101", "c301", "c201")) {
            server.giveRight(app.getDid(), id);
        }
        assertTrue(manager.updateContentsList(new MGPurchaseContentsManager.GetConnectionReply() {
            @Override
            public void onResponse(MGConnectionManager.MGResponse response, boolean lessThan30) {
            }
        }, false));
        waitUntilIdle(manager);
        // The test's own purchase state for them; the app puts purchased contents on the main shelf.
        for (String id : Arrays.asList("c101", "c201", "c301")) {
            MGContentsManager.findItem(id).setPurchasedSafe(true);
            MGContentsManager.findItem(id).setContentsStatus(ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED);
        }
        final CountDownLatch added = new CountDownLatch(1);
        ShelfUtils.addPurchasedToBookshelves(manager, app.getDatabaseManager(), new ShelfUtils.AddToBookshelvesResultListener() {
            @Override
            public void onResult(ShelfUtils.Result result) {
                added.countDown();
            }
        });
        assertTrue(added.await(20, TimeUnit.SECONDS));
        assertEquals(3, BookshelfDB.getInstance().getMainShelf().queryAllBooks().size());
        // The user has switched to the main shelf (all books).
        ShelfUtils.setCurrentShelfId(BookshelfDB.getInstance().getMainShelfIndex());
    }

    @After
    public void tearDown() {
        System.clearProperty("store.server.url");
        MGConnectionManager.clearConnectionState();
        server.stop();
    }

    private static void waitUntilIdle(MGPurchaseContentsManager manager) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (!manager.isUpdatingContents() && manager.updateExecutor == null && i > 10) {
                break;
            }
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        ShadowLooper.idleMainLooper();
    }

    private static List<String> shown(ShelfActivity activity) {
        Bookshelf shelf = ShelfActivity.accessCurrentShelf(activity);
        return new ArrayList<String>(shelf.queryBooks(ShelfActivity.accessSearchText(activity).length() > 0));
    }

    private static List<String> names(ShelfActivity activity) {
        List<String> names = new ArrayList<String>();
        for (String id : shown(activity)) {
            names.add(MGContentsManager.findItem(id).getTitle());
        }
        return names;
    }

    @Test
    public void shelfListsSortsSwitchesSearchesAndDeletes() throws Exception {
        // c201 was read last, c301 before it, c101 never.
        app.getDatabaseManager().updateLastOpenedDate("c301", new Date(1000000L));
        app.getDatabaseManager().updateLastOpenedDate("c201", new Date(2000000L));

        ShelfActivity activity = Robolectric.buildActivity(ShelfActivity.class,
                new Intent(app, ShelfActivity.class)).setup().get();
        settle();
        assertEquals(3, shown(activity).size());

        // The sort menu's "last read" item: the most recently read first, the unread last.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.shelf_sort));
        MenuView sortMenu = ShelfActivity.accessSortMenuView(activity);
        int index = sortMenu.indexOfSortType(Bookshelf.SortType.LAST_OPEN_DATE);
        sortMenu.listView.performItemClick(null, index, index);
        settle();
        assertEquals(Arrays.asList("c201", "c301", "c101"), shown(activity));
        assertEquals(Bookshelf.SortType.LAST_OPEN_DATE,
                ShelfActivity.accessBookshelfDb(activity).getShelfAt(ShelfUtils.getCurrentShelfId()).getSortType());

        // Grid to list and back.
        assertEquals(View.VISIBLE, ShelfActivity.accessGridView(activity).getVisibility());
        activity.findViewById(R.id.shelf_toolbar_btn_listview).performClick();
        settle();
        assertEquals(View.VISIBLE, ShelfActivity.accessListView(activity).getVisibility());
        assertEquals(View.GONE, ShelfActivity.accessGridView(activity).getVisibility());

        // Search by title.
        ShelfActivity.accessListSearchEdit(activity).setText("Iron");
        settle();
        assertEquals(Arrays.asList("Iron Garden #1"), names(activity));
        ShelfActivity.accessListSearchEdit(activity).setText("");
        settle();
        assertEquals(3, shown(activity).size());

        // Delete c101, downloaded: its files and its contents row go.
        ContentsInfo info = new Gson().fromJson("{\"contentId\":\"c101\"}", ContentsInfo.class);
        app.getDatabaseManager().addContentsInfoList(new ArrayList<ContentsInfo>(Arrays.asList(info)));
        File file = MGFileManager.resolveFile("c101/c101.txt", true);
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        new DeleteBooksAction(activity).onAction();
        ShelfActivity.accessCurrentShelf(activity).setBookChecked("c101", true);
        activity.findViewById(R.id.top_btn_shelf_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && app.getDatabaseManager().getContentsInfo("c101") != null; i++) {
            settle();
        }
        settle();
        assertEquals(null, app.getDatabaseManager().getContentsInfo("c101"));
        assertFalse(file.exists());
    }
}
