package com.talbeza.android.sh_jumpstore.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.ContentsInfo;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import storeserver.StoreServer;

/**
 * The bookshelf as the app opens it (the main screen's bookshelf button starts ShelfActivity with
 * no extras): its sync button brings the books the store says the account holds onto the shelf,
 * the sort menu and the display dialog order them, the function menu switches grid and list and
 * deletes a selected book's download, the search field narrows the shelf, and a book's read button
 * tells of the store's refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfActivityTest {

    private StoreServer server;
    private ActivityController<ShelfActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = StoreServer.start(0);
        System.setProperty("store.server.url", server.baseUrl());
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
    }

    @After
    public void tearDown() {
        // The shelf leaves the screen (onPause drops its observers of this app's managers, whose
        // threads may still end work after the test and would post into the next test's looper).
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        System.clearProperty("store.server.url");
        MGConnectionManager.clearConnectionState();
        server.stop();
    }

    /**
     * The account holds the given contents (two volumes and an episode), bought in that order a
     * second apart (the store dates a purchase to the second); the database holds the store's list.
     */
    private ShelfActivity openShelfAfterSync(String... rights) throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        MGPurchaseContentsManager manager = app.getPurchaseContentsManager();
        waitUntilIdle(manager);
        for (String right : rights) {
            Thread.sleep(1100);
            server.giveRight(app.getDid(), right);
        }
        update(manager);

        ShelfActivity shelf = open(app);
        sync(shelf, 2);
        return shelf;
    }

    /**
     * The shelf's sync button (a manual sync is taken once five minutes have passed since the last
     * one), then the shelf's refresh until it shows the given number of books.
     */
    private static void sync(ShelfActivity shelf, int books) throws InterruptedException {
        // The six minutes pass first: the syncs the shelf put off for that time (its content sync
        // resumed 30 s after opening) run and end before the tap, as they would on a device; the
        // sync is refused while they or the contents list update run.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        idle(1);
        for (int i = 0; i < 100 && !shelf.canStartSync(true); i++) {
            idle(1);
        }
        shelf.syncButton.performClick();
        for (int i = 0; i < 200 && shelf.currentShelf.getBookCount() < books; i++) {
            idle(1);
        }
        idle(10);
    }

    /** The contents list update (NetworkConnection's), with the user's contents. */
    private static void update(MGPurchaseContentsManager manager) throws InterruptedException {
        final MGConnectionManager.MGResponse[] answer = new MGConnectionManager.MGResponse[1];
        assertTrue(manager.updateContentsList(new MGPurchaseContentsManager.GetConnectionReply() {
            @Override
            public void onResponse(MGConnectionManager.MGResponse response, boolean lessThan30) {
                answer[0] = response;
            }
        }, false));
        waitUntilIdle(manager);
        assertNotNull(answer[0]);
    }

    /** The bookshelf button's intent (MainActivity): ShelfActivity, no extras. */
    private ShelfActivity open(PBApplication app) throws InterruptedException {
        controller = Robolectric.buildActivity(ShelfActivity.class, new Intent(app, ShelfActivity.class)).setup();
        idle(20);
        return controller.get();
    }

    @Test
    public void syncListsTheHeldVolumesAndTheSortMenuOrdersThem() throws Exception {
        // c111 is bought after c211.
        ShelfActivity shelf = openShelfAfterSync("c211", "c111", "c101");
        // The volumes the account holds; the episode (read by the episode viewer) is not a shelf book.
        assertEquals(Arrays.asList("c111", "c211"), sorted(shelf.currentShelf.getBookNames()));

        PBApplication app = (PBApplication) shelf.getApplication();
        app.getDatabaseManager().updateLastOpenedDate("c211", new Date());
        // The shelf's order (ascending or descending) applies to each sort: descending puts the
        // recently read and the recently bought first, and the series by reading
        // ("harbor lights", "iron garden") last to first.
        boolean descending = shelf.currentShelf.getSortOrder() == Bookshelf.SortOrder.DESC;
        chooseSort(shelf, R.string.shelf_sort_title_read);
        assertEquals(Bookshelf.SortType.LAST_OPEN_DATE, shelf.currentShelf.getSortType());
        assertEquals(descending ? Arrays.asList("c211", "c111") : Arrays.asList("c111", "c211"),
                shelf.currentShelf.getBookNames());

        chooseSort(shelf, R.string.shelf_sort_title_purchase);
        assertEquals(Bookshelf.SortType.PURCHASED_DATE, shelf.currentShelf.getSortType());
        assertEquals(descending ? Arrays.asList("c111", "c211") : Arrays.asList("c211", "c111"),
                shelf.currentShelf.getBookNames());

        chooseSort(shelf, R.string.shelf_sort_title_series);
        assertEquals(Bookshelf.SortType.SERIES, shelf.currentShelf.getSortType());
        assertEquals(descending ? Arrays.asList("c211", "c111") : Arrays.asList("c111", "c211"),
                shelf.currentShelf.getBookNames());
    }

    @Test
    public void aSortChosenInTheDisplayDialogReordersTheShelf() throws Exception {
        ShelfActivity shelf = openShelfAfterSync("c211", "c111", "c101");
        List<String> before = shelf.currentShelf.getBookNames();

        // The grid's display button (in its header, above the books) opens the dialog.
        shelf.gridDisplaySettingsButton.performClick();
        idle(5);
        ShelfDisplaySettingsDialog dialog = shelf.displaySettingsDialog;
        assertTrue(dialog.getDialog().isShowing());
        // Recently bought, in the shelf's order; the choice is taken when the dialog closes.
        dialog.recentBuyView.performClick();
        dialog.getDialog().dismiss();
        idle(20);

        boolean descending = shelf.currentShelf.getSortOrder() == Bookshelf.SortOrder.DESC;
        assertEquals(descending ? Arrays.asList("c111", "c211") : Arrays.asList("c211", "c111"),
                shelf.currentShelf.getBookNames());
        assertFalse(before.equals(shelf.currentShelf.getBookNames()));
    }

    @Test
    public void theAuthorSortChosenOnTheSeriesShelfIsTheSeriesShelfsOwn() throws Exception {
        ShelfActivity shelf = openShelfAfterSync("c211", "c111", "c101");
        for (int i = 0; i < 3 && ShelfState.currentShelfType != Bookshelf.ShelfType.SERIES_SHELF; i++) {
            shelf.onSlideStart(-1f);
            shelf.onSlideEnd(-1f);
            idle(20);
        }
        assertEquals(Bookshelf.ShelfType.SERIES_SHELF, ShelfState.currentShelfType);

        shelf.gridDisplaySettingsButton.performClick();
        idle(5);
        ShelfDisplaySettingsDialog dialog = shelf.displaySettingsDialog;
        dialog.authorView.performClick();
        dialog.getDialog().dismiss();
        idle(20);
        // The series shelf sorts (and syncs as "writer") by its own author sort.
        assertEquals(Bookshelf.SortType.SERIES_SHELF_AUTHOR, shelf.currentShelf.getSortType());
    }

    @Test
    public void readingAHeldBookTheStoreGrantsNoLicenceForShowsTheDownloadError() throws Exception {
        ShelfActivity shelf = openShelfAfterSync("c211", "c111", "c101");
        chooseFunction(shelf, R.string.shelf_func_title_switch_view);
        int position = shelf.currentShelf.getBookNames().indexOf("c111");
        View row = shelf.listAdapter.getView(position, null, shelf.listView);
        row.findViewById(R.id.shelf_read_button).performClick();

        // The store refuses the licence (-43): the download error says so.
        String message = MGDialogManager.formatMessageWithErrorCode(
                shelf.getString(R.string.contents_downloading_error), -43);
        for (int i = 0; i < 100 && !shownDialogSaying(message); i++) {
            idle(1);
        }
        assertTrue(shownDialogSaying(message));
    }

    @Test
    public void switchSearchAndDeleteTheSelectedBooksDownload() throws Exception {
        openShelfAfterSync("c111", "c211", "c101");
        controller.pause().stop().destroy();
        // c111 is downloaded: its file is in storage and its row in the database.
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        File file = MGFileManager.resolveFile("c111/c111.txt", true);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("pages".getBytes("UTF-8"));
        }
        app.getDatabaseManager().addContentsInfoList(new ArrayList<ContentsInfo>(Arrays.asList(new ContentsInfo("1",
                "c111", "1.1.0", 1, null, null, null, null, null, null, null, 0, 1, 0, null, null, null, null, 0, 0, 0,
                0, 0, new Date()))));
        // The app starts again: its contents manager reads the list, the purchases and the downloads back.
        MGContentsManager.onlineItemCache.clearTotalItems();
        MGContentsManager.cachedItemList = null;
        app.getPurchaseContentsManager().saveDownloadedList();
        app.getPurchaseContentsManager().start();
        ShelfActivity shelf = open(app);
        assertEquals(Arrays.asList("c111", "c211"), sorted(shelf.currentShelf.getBookNames()));

        assertEquals(View.VISIBLE, shelf.gridView.getVisibility());
        chooseFunction(shelf, R.string.shelf_func_title_switch_view);
        assertEquals(View.GONE, shelf.gridView.getVisibility());
        assertEquals(View.VISIBLE, shelf.listView.getVisibility());

        shelf.listSearchEdit.setText("iron");
        idle(20);
        assertEquals(1, shelf.currentShelf.getSelectedCount());
        assertEquals("c211", shelf.currentShelf.getBookInfo(0, true).getContentId());
        shelf.listSearchEdit.setText("");
        idle(20);
        assertEquals(2, shelf.currentShelf.getSelectedCount());

        // Slides to the next shelf until the main one, that holds every book, shows.
        for (int i = 0; i < 3 && !shelf.isMainShelf(); i++) {
            shelf.onSlideStart(-1f);
            shelf.onSlideEnd(-1f);
            idle(20);
        }
        assertTrue(shelf.isMainShelf());
        chooseFunction(shelf, R.string.shelf_func_title_delete_books);
        int position = shelf.currentShelf.getBookNames().indexOf("c111");
        View row = shelf.listAdapter.getView(position, null, shelf.listView);
        shelf.onItemClick(shelf.listView, row, position + shelf.listView.getHeaderViewsCount(), position);
        assertEquals(Arrays.asList("c111"), shelf.currentShelf.getBookList());
        shelf.deleteButton.performClick();
        idle(2);
        // The main shelf asks first: deleting there deletes the downloaded book.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && file.exists(); i++) {
            idle(1);
        }
        idle(10);
        assertFalse(file.exists());
        assertNull(app.getDatabaseManager().getContentsInfo("c111"));
        assertTrue(shelf.currentShelf.getBookNames().contains("c211"));
    }

    @Test
    public void theDisplaySheetOpenWhenTheShelfIsRecreatedComesBack() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        ShelfActivity shelf = open(app);
        shelf.gridDisplaySettingsButton.performClick();
        idle(5);
        assertTrue(shelf.displaySettingsDialog.getDialog().isShowing());

        // The screen is rotated: the shelf is made again and its fragments, the sheet among them,
        // come back.
        controller.recreate();
        idle(5);
        ShelfDisplaySettingsDialog sheet = (ShelfDisplaySettingsDialog) controller.get()
                .getSupportFragmentManager().findFragmentByTag("ShelfDisplaySettingsDialog");
        assertNotNull(sheet);
        assertTrue(sheet.getDialog().isShowing());
        sheet.getDialog().dismiss();
        idle(5);
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void aSortChosenBeforeTheContentsListIsReadBackKeepsTheShelfsBooks() throws Exception {
        openShelfAfterSync("c211", "c111", "c101");
        controller.pause().stop().destroy();
        // The app starts again and the shelf opens before its contents manager has read the list
        // back: it shows no books yet.
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        MGContentsManager.onlineItemCache.clearTotalItems();
        MGContentsManager.cachedItemList = null;
        ShelfActivity shelf = open(app);
        assertEquals(0, shelf.currentShelf.getBookCount());
        chooseSort(shelf, R.string.shelf_sort_title_purchase);
        assertEquals(Bookshelf.SortType.PURCHASED_DATE, shelf.currentShelf.getSortType());
        controller.pause().stop().destroy();

        // Once the list is read back the shelf shows its books again.
        app.getPurchaseContentsManager().saveDownloadedList();
        app.getPurchaseContentsManager().start();
        waitUntilIdle(app.getPurchaseContentsManager());
        shelf = open(app);
        assertEquals(Arrays.asList("c111", "c211"), sorted(shelf.currentShelf.getBookNames()));
    }

    private static boolean shownDialogSaying(String text) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            android.widget.TextView message = d.findViewById(android.R.id.message);
            if (d.isShowing() && message != null && text.contentEquals(message.getText())) {
                return true;
            }
        }
        return false;
    }

    private static List<String> sorted(List<String> ids) {
        List<String> copy = new ArrayList<String>(ids);
        java.util.Collections.sort(copy);
        return copy;
    }

    /** The option menu's sort entry, then the sort menu's row with the given title. */
    private static void chooseSort(ShelfActivity shelf, int titleId) throws InterruptedException {
        shelf.onOptionsItemSelected(new RoboMenuItem(R.id.shelf_sort));
        clickMenuRow(ShelfActivity.accessSortMenuView(shelf), shelf.getString(titleId));
    }

    private static void chooseFunction(ShelfActivity shelf, int titleId) throws InterruptedException {
        shelf.onOptionsItemSelected(new RoboMenuItem(R.id.shelf_function));
        clickMenuRow(ShelfActivity.accessFunctionMenuView(shelf), shelf.getString(titleId));
    }

    private static void clickMenuRow(MenuView menu, String title) throws InterruptedException {
        int position = -1;
        for (int i = 0; i < menu.adapter.getCount(); i++) {
            if (title.equals(menu.adapter.items.get(i).title)) {
                position = i;
            }
        }
        assertTrue(title, position >= 0);
        View row = menu.adapter.getView(position, null, menu.listView);
        menu.listView.performItemClick(row, position, position);
        idle(20);
    }

    /** Runs the main looper with its clock for times * 100 ms, letting the shelf's tasks work between. */
    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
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
}
