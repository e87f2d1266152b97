/*
 * Static helpers for the bookshelf screens, keyed by contents id strings. Field lookups go through
 * MGContentsManager.findItem, state bits and dates come from BookshelfDB, and the current shelf
 * index is persisted in Config. A family of Comparator fields orders ids, and the combined ones
 * chain a primary comparator with a tie-breaker. Adding books runs on a background thread under
 * the ShelfUtils class lock: candidates are filtered, written to the database and the main shelf,
 * then saveBookshelfDb rearranges the per-series shelves. CoverCache and CoverLoadManager hold
 * cover bitmaps and pass load requests from a main-thread queue to a background HandlerThread.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.widget.Toast;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.util.BookInfoUtils;
import com.talbeza.android.sh_jumpstore.viewer.common.BookMarkListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class ShelfUtils {
    /**
     * Outcome reported to AddToBookshelvesResultListener: RESULT_NG when addContentToBookshelves
     * finds no item for the id, RESULT_OK after items were written, and RESULT_OK_NOUPDATE when no
     * candidate qualified.
     */
    public static enum Result {
        RESULT_NG,
        RESULT_OK,
        RESULT_OK_NOUPDATE;
    }

    public ShelfUtils() {
    }

    /**
     * Adds the grid margin, the contents width truncated toward zero, and two pixel dimensions
     * from resources. For example, if the shadow were 4 and the top margin 6, a margin of 8 and
     * width 120.7 would give 8 + 120 + 4 + 6 = 138.
     */
    public static int calcCoverGridWidth(Context context, float contentsWidth, int gridMargin) {
        Resources resources = context.getResources();
        return gridMargin + ((int)contentsWidth + resources.getDimensionPixelSize(R.dimen.cover_shadow_size)) + resources.getDimensionPixelSize(R.dimen.shelf_cover_grid_margin_top);
    }

    /**
     * Returns the item when the main shelf holds it, or null when it is not on the shelf.
     */
    public static MGOnlineContentsListItem getShelfItem(String contentsId) {
        // The shelf's book names are checked first. Even when the id is shelved, the lookup below
        // still returns null if MGContentsManager has no item for it.
        if (!BookshelfDB.getInstance().getMainShelf().queryBookNames().contains(contentsId)) {
            return null;
        }
        return MGContentsManager.findItem(contentsId);
    }

    /**
     * Returns the item's publisher field, or null when the id is unknown or the publisher is
     * unset. orderByItemAuthor sorts on this value, and orderByContentStatus reads the same
     * publisher field directly.
     */
    public static String getItemAuthor(String contentsId) {
        MGOnlineContentsListItem contentsListItem = MGContentsManager.findItem(contentsId);
        String s = null;
        if (contentsListItem != null) {
            s = contentsListItem.getPublisher();
        }
        return s;
    }

    /**
     * Returns the item's author name, or null when the id is unknown; orderByGenre sorts on this
     * value.
     */
    public static String getItemAuthorName(String contentsId) {
        MGOnlineContentsListItem contentsListItem = MGContentsManager.findItem(contentsId);
        String s;
        if (contentsListItem == null) {
            s = null;
        } else {
            s = contentsListItem.getAuthorName();
        }
        return s;
    }

    /**
     * Reads the shelf index saved by setCurrentShelfId, or 0 when none was saved.
     * canDownloadForShelf compares it with a position in ShelfConfig.shelfTypes, so the value is
     * treated as an index into that array.
     */
    public static int getCurrentShelfId() {
        return Config.getInstance().getInteger("CurrentShelfId", Integer.valueOf(0)).intValue();
    }

    /**
     * Persists the value under the same Config key that getCurrentShelfId reads; no range check is
     * done here.
     */
    public static void setCurrentShelfId(int shelfId) {
        Config.getInstance().putInteger("CurrentShelfId", Integer.valueOf(shelfId));
    }

    /**
     * Returns the item's series, or null when MGContentsManager has no item for the id.
     */
    public static String getItemSeries(String contentsId) {
        MGOnlineContentsListItem contentsListItem = MGContentsManager.findItem(contentsId);
        String s;
        if (contentsListItem == null) {
            s = null;
        } else {
            s = contentsListItem.getSeries();
        }
        return s;
    }

    /**
     * When BookshelfDB reports one or more per-series shelves, the answer comes from hasHiddenItem
     * on the series shelf. Otherwise it is whether the main shelf has at least one book name.
     * addToBookshelvesAsync uses this to decide whether a no-change add still triggers
     * saveBookshelfDb.
     */
    public static boolean hasAnyShelfItems() {
        BookshelfDB bookshelfDB = BookshelfDB.getInstance();
        int count = bookshelfDB.getEachSeriesShelfCount();
        boolean hasItems;
        if (count > 0) {
            hasItems = bookshelfDB.hasHiddenItem(bookshelfDB.getSeriesShelf());
        } else {
            hasItems = bookshelfDB.getMainShelf().queryBookNames().size() != 0;
        }

        return hasItems;
    }

    /**
     * Returns the item's artist field as the subtitle, or null when the id is unknown.
     */
    public static String getItemSubtitle(String contentsId) {
        MGOnlineContentsListItem contentsListItem = MGContentsManager.findItem(contentsId);
        String s;
        if (contentsListItem == null) {
            s = null;
        } else {
            s = contentsListItem.getArtist();
        }
        return s;
    }

    // Bit flags: 4 = on the shelf, 2 = finished reading, 1 = has bookmark.
    public static int getBookStateFlags(String contentsId, Bookshelf bookshelf) {
        // Starts at 0 and gains 4, 2 and 1 as each check passes, so the result lies in 0 to 7.
        int i = 0;
        boolean contains = false;
        if (bookshelf.hasBook(contentsId)) {
            i = 0 + 4;
        }
        contains = false;
        // The read lock is held only while the cached collection or the database fallback is
        // consulted. It is released in finally even if the lookup throws.
        BookshelfDB.readLock.lock();
        try {
            // The finished-reading bit comes from BookshelfDB.cachedShelfIds when that collection
            // exists. Otherwise a warning is logged and the database is queried for this id.
            if (BookshelfDB.cachedShelfIds != null) {
                contains = BookshelfDB.cachedShelfIds.contains(contentsId);
            } else {
                Log.w("PUBLIS", "BookshelfDB: isFinishReading: mIsFinishReadingList is null.");
                contains = BookshelfDB.databaseManager.isFinishReading(contentsId);
            }
        } finally {
            BookshelfDB.readLock.unlock();
        }

        if (contains) {
            i += 2;
        }
        contains = false;
        BookshelfDB.readLock.lock();
        try {
            // The bookmark bit uses cachedHiddenSeries when it is present. Without it, the
            // bookmark list for the id is loaded from the database and any entry sets the bit.
            if (BookshelfDB.cachedHiddenSeries != null) {
                contains = BookshelfDB.cachedHiddenSeries.contains(contentsId);
            } else {
                Log.w("PUBLIS", "BookshelfDB: hasBookmark: mHasBookmarkCidList is null.");
                ArrayList<BookMarkListItem> bookmarks = new ArrayList<>();
                BookshelfDB.databaseManager.getBookmarkList(bookmarks, contentsId);
                contains = !bookmarks.isEmpty();
            }
        } finally {
            BookshelfDB.readLock.unlock();
        }

        // Example: a shelved book with a bookmark that is not finished gives 4 + 1 = 5.
        if (contains) {
            i++;
        }

        return i;
    }

    /**
     * Returns one flag value per id, in the same order as contentsIds; each id takes the read lock
     * twice through getBookStateFlags.
     */
    public static ArrayList<Integer> getBookStateFlagsList(ArrayList<String> contentsIds, Bookshelf bookshelf) {
        ArrayList<Integer> flags = new ArrayList<>();
        Iterator<String> it = contentsIds.iterator();
        while (it.hasNext()) {
            flags.add(getBookStateFlags(it.next(),bookshelf));
        }
        return flags;
    }

    /**
     * Starts an AsyncTask that appends every id in the purchase manager's contents list to the
     * stored id list of shelfId, showing a horizontal progress dialog. Returns true once the task
     * is started, or false with a toast when the purchase manager is still updating contents. The
     * work itself finishes later, after this method returns.
     */
    public static boolean addWithProgressDialog(Activity activity, String shelfId) {
        final PBApplication pbApplication = (PBApplication)activity.getApplication();
        final MGPurchaseContentsManager contentsManager = pbApplication.getPurchaseContentsManager();
        boolean updating = contentsManager.isUpdatingContents();
        boolean started = true;
        if(!updating){
            final ProgressDialog progressDialog = new ProgressDialog(activity);
            // Registers the dialog with MGDialogManager against the activity before it is shown.
            MGDialogManager.registerDialogContext(progressDialog, activity);
            new AsyncTask<Void, Integer, Integer>() {
                public void onPreExecute() {
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // The dialog cannot be cancelled; whether back and other keys are consumed is
                    // decided by MGDialogManager.shouldConsumeKey.
                    progressDialog.setCancelable(false);
                    progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                            return MGDialogManager.shouldConsumeKey(i);
                        }
                    });
                    // Placeholder maximum until doInBackground publishes the real contents count.
                    progressDialog.setMax(1);
                    progressDialog.setMessage("loading\u2026");
                    progressDialog.show();
                }

                public Integer doInBackground(Void[] voidArr) {
                    // The whole shelf update happens inside runOnContentsList, so the list is read
                    // only through this callback; the callback's int return value is 0 here.
                    contentsManager.runOnContentsList(new MGContentsManager.ContentsListOperationRunner() {
                        public int run(List<MGOnlineContentsListItem> list) {
                            Integer[] integerArr = new Integer[2];
                            Integer ZERO = Integer.valueOf(0);
                            integerArr[0] = ZERO;
                            integerArr[1] = Integer.valueOf(-1);
                            // The first update is (0, -1): progress 0 with max -1. These differ,
                            // so the save message is not shown yet.
                            publishProgress(integerArr);
                            int contentsSum = list.size();
                            // Sets the real maximum. With an empty list this publishes (0, 0),
                            // which already switches the message to the save text.
                            publishProgress(new Integer[]{ZERO, Integer.valueOf(contentsSum)});
                            MGDatabaseManager mgDatabaseManager = pbApplication.getDatabaseManager();
                            // Existing ids for the shelf are kept and new ones are appended in
                            // list order. The contains check keeps each id at most once, at a cost
                            // linear in the shelf size for each item.
                            ArrayList<String> shelfContentsIds = mgDatabaseManager.getShelfContentsIds(shelfId);
                            int i = 0;
                            for(MGOnlineContentsListItem contentsListItem : list){
                                String contentsId = contentsListItem.getContentsId();
                                if(!shelfContentsIds.contains(contentsId)){
                                    shelfContentsIds.add(contentsId);
                                }
                                i += 1;
                                // Progress is published on every tenth item to limit UI updates.
                                // With 25 items, updates go out at 10 and 20, and the final one
                                // below goes out at 25.
                                if(i % 10 == 0){
                                    publishProgress(new Integer[]{Integer.valueOf(i), Integer.valueOf(contentsSum)});
                                }
                            }
                            // The final update makes progress equal to max, which switches the
                            // message to the database save text before saveShelfContentsIds runs.
                            publishProgress(new Integer[]{Integer.valueOf(i), Integer.valueOf(contentsSum)});
                            mgDatabaseManager.saveShelfContentsIds(shelfId, shelfContentsIds);
                            return 0;
                        }
                    });
                    // After the ids are stored, the per-series shelves are rearranged. This runs
                    // on the background thread before onPostExecute dismisses the dialog.
                    ShelfUtils.saveBookshelfDb();
                    return null;
                }

                // Runs on the UI thread with the (done, total) pairs published above.
                public void onProgressUpdate(Integer[] integerArr) {
                    progressDialog.setProgress(integerArr[0].intValue());
                    progressDialog.setMax(integerArr[1].intValue());
                    // Integer.equals compares values, so boxed counts outside the small-integer
                    // cache still match.
                    if(integerArr[0].equals(integerArr[1])){
                        progressDialog.setMessage("save to database\u2026");
                    }
                }

                public void onPostExecute(Integer num) {
                    progressDialog.dismiss();
                }
            }.execute(new Void[0]);
        }else{
            Toast.makeText(activity, "process cancelled: store is not prepared yet.", Toast.LENGTH_SHORT).show();
            started = false;
        }
        return started;
    }

    /**
     * Picks a colour from the ShelfConfig array for the shelf type, wrapping the index by the
     * array length; with a four-colour array, index 6 uses entry 2. A shelf type outside the four
     * cases returns 0.
     */
    public static int getShelfCoverColor(int index, Bookshelf.ShelfType shelfType) {
        int cover_color=0;
        switch (shelfType) {
            case ALL_SHELF:
                cover_color = ShelfConfig.allShelfCoverColors[index % ShelfConfig.allShelfCoverColors.length];
                break;
            case MY_SHELF:
                cover_color = ShelfConfig.myShelfCoverColors[index % ShelfConfig.myShelfCoverColors.length];
                break;
            case SERIES_SHELF:
                cover_color = ShelfConfig.seriesShelfCoverColors[index % ShelfConfig.seriesShelfCoverColors.length];
                break;
            case EACH_SERIES_SHELF:
                cover_color = ShelfConfig.eachSeriesShelfCoverColors[index % ShelfConfig.eachSeriesShelfCoverColors.length];
                break;
        }
        return cover_color;
    }

    /**
     * Only selection mode 2 is restricted, and only while the current shelf is the position of
     * ALL_SHELF in ShelfConfig.shelfTypes. In that case the result is
     * MGDownloadManager.isBlockedContents; otherwise it is true.
     */
    public static boolean canDownloadForShelf(String contentsId, int selectionMode) {
        boolean flag = true;
        // ShelfConfig.shelfTypes is searched on each call. If ALL_SHELF is absent, indexOf gives
        // -1, and the restriction then applies only if the current shelf id is also -1.
        if (selectionMode == 2 && Arrays.asList(ShelfConfig.shelfTypes).indexOf(Bookshelf.ShelfType.ALL_SHELF) == getCurrentShelfId()) {
            flag = MGDownloadManager.isBlockedContents(contentsId);
        }
        return flag;
    }

    /**
     * Returns the read label by default, including when BookshelfDB has no category for the id.
     * Only the COMMIC category switches to the open label.
     */
    public static int getShelfButtonLabel(String contentId) {
        int label = R.string.shelf_btn_read;
        BookInfoUtils.Category category = BookshelfDB.getBookCategory(contentId);
        if (category == null) {
            return label;
        }
        switch (category) {
            case COMMIC:
                label = R.string.shelf_btn_open;
                break;
            default:
                break;
        }
        return label;
    }

    /**
     * Most recently opened first; titles break ties.
     */
    public static final Comparator<String> orderByDateAndTitle = new Comparator<String>() {
        @Override
        public int compare(String contentsId1, String contentsId2) {

            int i = ShelfUtils.orderByDate.compare(contentsId1, contentsId2);
            if (i == 0) i = ShelfUtils.orderByTitle.compare(contentsId1, contentsId2);
            return i;
        }
    };

    /**
     * Orders ids by last-open date, newest first. Ids without a date sort after all dated ids and
     * compare equal to each other.
     */
    public static final Comparator<String> orderByDate = new Comparator<String>() {
        @Override
        public int compare(String contentsId1, String contentsId2) {
            int i;
            Date date1, date2;
            date1 = BookshelfDB.getLastOpenDate(contentsId1);
            date2 = BookshelfDB.getLastOpenDate(contentsId2);

            if (date1 == null && date2 == null) {
                i = 0;
            } else if (date1 == null) {
                i = 1;
            } else if (date2 == null) {
                i = -1;
            } else {
                // Negating compareTo reverses the natural ascending date order.
                i = date1.compareTo(date2) * -1;
            }

            return i;
        }

    };

    /**
     * Same chaining as orderByDateAndTitle, but the primary key is the latest update date from
     * fetchLatestUpdateDate.
     */
    public static final Comparator<String> orderByAltDateAndTitle = new Comparator<String>() {
        @Override
        public int compare(String contentsId1, String contentsId2) {

            int i = ShelfUtils.orderByAltDate.compare(contentsId1, contentsId2);
            if (i == 0) i = ShelfUtils.orderByTitle.compare(contentsId1, contentsId2);

            return i;
        }
    };

    /**
     * Newest update date first, with undated ids last, following the same null rules as
     * orderByDate.
     */
    public static final Comparator<String> orderByAltDate = new Comparator<String>() {
        @Override
        public int compare(String contentsId1, String contentsId2) {
            int i;
            Date date1, date2;
            date1 = BookshelfDB.fetchLatestUpdateDate(contentsId1);
            date2 = BookshelfDB.fetchLatestUpdateDate(contentsId2);

            if (date1 == null && date2 == null) {
                i = 0;
            } else if (date1 == null) {
                i = 1;
            } else if (date2 == null) {
                i = -1;
            } else {
                i = date1.compareTo(date2) * -1;
            }

            return i;
        }
    };

    /**
     * Looks items up through BookshelfDB.getContentsItem. Unknown ids sort after known ones and
     * two unknown ids compare equal; otherwise MGOnlineContentsListItem.titleComparator decides.
     */
    public static final Comparator<String> orderByTitle = new Comparator<String>() {
        @Override
        public int compare(String contentsId1, String contentsId2) {
            int i;
            MGOnlineContentsListItem contentsListItem, contentsListItem2;
            contentsListItem = BookshelfDB.getContentsItem(contentsId1);
            contentsListItem2 = BookshelfDB.getContentsItem(contentsId2);
            if (contentsListItem == null && contentsListItem2 == null) {
                i = 0;
            } else if (contentsListItem == null) {
                i = 1;
            } else if (contentsListItem2 == null) {
                i = -1;
            } else {
                i = MGOnlineContentsListItem.titleComparator.compare(contentsListItem, contentsListItem2);
            }

            return i;
        }
    };

    /**
     * Orders by publisher ascending, then by category descending, then by title kana ascending.
     * Ids with no item sort last, as do items whose publisher is null when the other item has one.
     */
    public static final Comparator<String> orderByContentStatus = new Comparator<String>() {
        @Override
        public int compare(String contentsId1, String contentsId2) {
            int i;
            MGOnlineContentsListItem contentsListItem, contentsListItem2;
            contentsListItem = MGContentsManager.findItem(contentsId1);
            contentsListItem2 = MGContentsManager.findItem(contentsId2);
            if (contentsListItem == null && contentsListItem2 == null) {
                i = 0;
            } else if (contentsListItem == null) {
                i = 1;
            } else if (contentsListItem2 == null) {
                i = -1;
            } else {
                String kana2;
                String text1 = contentsListItem.getPublisher();
                String text2 = contentsListItem2.getPublisher();

                // Two null publishers become empty strings, so they compare equal and fall through
                // to the category and kana keys.
                if (text1 == null && text2 == null) {
                    text1 = "";
                    text2 = "";
                } else if (text1 == null) {
                    return 1;
                } else  if (text2 == null) {
                    return -1;
                }

                i = text1.compareTo(text2);
                if (i != 0) {
                    return i;
                }

                // Subtracting the first category from the second gives a descending order.
                // Categories 3 and 5 give 5 - 3 = 2, so the first item sorts after the second.
                i = contentsListItem.getCategory();
                i = contentsListItem2.getCategory() - i;
                if (i != 0) {
                    return i;
                }

                // Missing kana are treated as empty strings, which sort before any non-empty kana.
                text1 = contentsListItem.getTitleKana();
                kana2 = contentsListItem2.getTitleKana();
                if (text1 == null) {
                    text1 = "";
                }
                if (kana2 == null) {
                    kana2 = "";
                }

                i = text1.compareTo(kana2);
            }

            return i;
        }
    };

    /**
     * Compares the getItemAuthor value in ascending order. Null, from an unknown id or an unset
     * publisher, becomes an empty string, so such ids sort first.
     */
    public static final Comparator<String> orderByItemAuthor = new Comparator<String>() {
        @Override
        public int compare(String contentsId1, String contentsId2) {
            String author1;
            String author2;

            author1 = ShelfUtils.getItemAuthor(contentsId1);
            if (author1 == null) {
                author1 = "";
            }
            author2 = ShelfUtils.getItemAuthor(contentsId2);
            if (author2 == null) {
                author2 = "";
            }

            return author1.compareTo(author2);
        }
    };

    /**
     * Orders by category descending, using the same subtraction as orderByContentStatus; ids with
     * no item sort last.
     */
    public static final Comparator<String> orderByItemRank = new Comparator<String>() {
        @Override
        public int compare(String contentsId1, String contentsId2) {
            int i;
            MGOnlineContentsListItem contentsListItem, contentsListItem2;
            contentsListItem = MGContentsManager.findItem(contentsId1);
            contentsListItem2 = MGContentsManager.findItem(contentsId2);

            if (contentsListItem == null && contentsListItem2 == null) {
                i = 0;

            } else if (contentsListItem == null) {
                i = 1;
            } else if (contentsListItem2 == null) {
                i = -1;
            } else {
                i = contentsListItem.getCategory();

                i = contentsListItem2.getCategory() - i;
            }

            return i;
        }
    };

    /**
     * The primary key is orderByDateE; ties fall back to orderByItemAuthor.
     */
    public static final Comparator<String> orderByDateEAndAuthor = new Comparator<String>() {
        @Override
        public int compare(String contentsId1, String contentsId2) {
            int i = ShelfUtils.orderByDateE.compare(contentsId1, contentsId2);
            if (i == 0) i = ShelfUtils.orderByItemAuthor.compare(contentsId1, contentsId2);

            return i;
        }
    };


    /**
     * Newest first by BookshelfDB.getLocalLatestDate, with undated ids last and equal among
     * themselves.
     */
    public static final Comparator<String> orderByDateE = new Comparator<String>() {
        @Override
        public int compare(String contentsId1, String contentsId2) {
            int i;
            Date d1, d2;
            d1 = BookshelfDB.getLocalLatestDate(contentsId1);
            d2 = BookshelfDB.getLocalLatestDate(contentsId2);

            if (d1 == null && d2 == null) {
                i = 0;
            } else if (d1 == null) {
                i = 1;
            } else if (d2 == null) {
                i = -1;
            } else {
                i = d1.compareTo(d2) * -1;
            }

            return i;
        }
    };

    /**
     * The primary key is orderByDateF; ties fall back to orderByItemAuthor.
     */
    public static final Comparator<String> orderByDateFAndAuthor = new Comparator<String>() {
        @Override
        public int compare(String contentsId1, String contentsId2) {
            int i = ShelfUtils.orderByDateF.compare(contentsId1, contentsId2);
            if (i == 0) i = ShelfUtils.orderByItemAuthor.compare(contentsId1, contentsId2);

            return i;
        }
    };

    /**
     * Newest first by BookshelfDB.getLatestDate, with undated ids last and equal among themselves.
     */
    public static final Comparator<String> orderByDateF = new Comparator<String>() {
        @Override
        public int compare(String contentsId1, String contentsId2) {
            int i;
            Date date1, date2;
            date1 = BookshelfDB.getLatestDate(contentsId1);
            date2 = BookshelfDB.getLatestDate(contentsId2);

            if (date1 == null && date2 == null) {
                i = 0;
            } else if (date1 == null) {
                i = 1;
            } else if (date2 == null) {
                i = -1;
            } else {
                i = date1.compareTo(date2) * -1;
            }

            return i;
        }
    };

    /**
     * orderByGenre first; titles break ties.
     */
    public static final Comparator<String> orderByGenreAndTitle = new Comparator<String>() {
        @Override
        public int compare(String contentsId1, String contentsId2) {

            int i = ShelfUtils.orderByGenre.compare(contentsId1, contentsId2);
            if (i == 0) i = ShelfUtils.orderByTitle.compare(contentsId1, contentsId2);

            return i;
        }
    };

    /**
     * orderByGenre first; the getItemAuthor value breaks ties.
     */
    public static final Comparator<String> orderByGenreAndAuthor = new Comparator<String>() {
        @Override
        public int compare(String contentsId1, String contentsId2) {

            int i = ShelfUtils.orderByGenre.compare(contentsId1, contentsId2);
            if (i == 0) i = ShelfUtils.orderByItemAuthor.compare(contentsId1, contentsId2);

            return i;
        }
    };

    /**
     * Sorts by the getItemAuthorName string in descending order; null values come last.
     */
    public static final Comparator<String> orderByGenre = new Comparator<String>() {
        @Override
        public int compare(String contentsId1, String contentsId2) {
            int i;
            String authorName1, authorName2;
            authorName1 = ShelfUtils.getItemAuthorName(contentsId1);
            authorName2 = ShelfUtils.getItemAuthorName(contentsId2);

            if (authorName1 == null && authorName2 == null) {
                i = 0;
            } else if (authorName1 == null) {
                i = 1;
            } else if (authorName2 == null) {
                i = -1;
            } else {
                i = authorName1.compareTo(authorName2) * -1;
            }

            return i;
        }
    };

    /**
     * Callback for the add operations. addToBookshelvesAsync calls it on its worker thread, while
     * addContentToBookshelves calls it on the caller's thread when the id is unknown.
     */
    public interface AddToBookshelvesResultListener {
        void onResult(Result result);
    }

    /**
     * Collects ids from the purchase manager's list that are free or match status mask 129, then
     * hands them to addToBookshelvesAsync. The collection runs on the caller's thread. The same
     * test is applied again, with more conditions, in addNewItemsToBookshelf.
     */
    public static void addPurchasedToBookshelves(MGPurchaseContentsManager mgPurchaseContentsManager, final MGDatabaseManager mGDatabaseManager, AddToBookshelvesResultListener addToBookshelvesResultListener) {
        final List<String> contentsIds = new ArrayList<>();
        mgPurchaseContentsManager.runOnContentsList(new MGContentsManager.ContentsListOperationRunner() {
            public int run(List<MGOnlineContentsListItem> list) {
                for (MGOnlineContentsListItem contentsListitem : list) {
                    if (contentsListitem.checkWith(new MGOnlineContentsListItem.ContentsStatusCheckable() {
                        public boolean check(MGOnlineContentsListItem item) {
                            boolean passes = true;
                            // Free items pass outright; paid items pass only with status mask 129.
                            if (!item.isFreeSafe()) {
                                if (!item.matchesStatusMaskSafe(129)) {
                                    passes = false;
                                }
                            }
                            return passes;
                        }
                    })) {
                        contentsIds.add(contentsListitem.contentsId);
                    }
                }
                return 0;
            }
        });
        addToBookshelvesAsync(contentsIds, mGDatabaseManager, addToBookshelvesResultListener);
    }


    /**
     * Runs the add on a new thread and reports the Result to the listener, which may be null.
     */
    public static void addToBookshelvesAsync(final List<String> contentsIds, final MGDatabaseManager mGDatabaseManager, final AddToBookshelvesResultListener addToBookshelvesResultListener) {
        Thread thread;
        thread = new Thread(new Runnable() {
            public void run() {
                Result result = Result.RESULT_NG;
                // Adds made through this method run one at a time under the ShelfUtils class lock.
                // One of them cannot read the main shelf while another is between reading and
                // saving it.
                synchronized (ShelfUtils.class) {
                    // A snapshot of the main shelf's books; addNewItemsToBookshelf keeps these and
                    // appends new ids after them.
                    ArrayList<String> items = BookshelfDB.getInstance().getMainShelf().queryAllBooks();
                    result = ShelfUtils.addNewItemsToBookshelf(contentsIds, mGDatabaseManager, items);
                    // && binds tighter than ||. The shelves are rearranged after a successful
                    // write, or after a no-change run when hasAnyShelfItems is true.
                    if (result == Result.RESULT_OK || result == Result.RESULT_OK_NOUPDATE && ShelfUtils.hasAnyShelfItems()) {
                        ShelfUtils.saveBookshelfDb();
                    }
                }
                // The listener runs on this worker thread after the lock is released, so any view
                // work in it needs to be posted to the UI thread.
                if (addToBookshelvesResultListener != null) {
                    addToBookshelvesResultListener.onResult(result);
                }
            }
        });
        // The lowest priority lets this background write yield to UI work.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Adds one id through addToBookshelvesAsync. An id unknown to MGContentsManager reports
     * RESULT_NG at once on the calling thread and starts no thread.
     */
    public static void addContentToBookshelves(final String contentId, final MGDatabaseManager mgDatabaseManager, final AddToBookshelvesResultListener addToBookshelvesResultListener) {
        if (MGContentsManager.findItem(contentId) == null) {
            if (addToBookshelvesResultListener != null) {
                addToBookshelvesResultListener.onResult(Result.RESULT_NG);
                return;
            }
            return;
        }
        final List<String> contentsIds = new ArrayList<>();
        contentsIds.add(contentId);
        addToBookshelvesAsync(contentsIds, mgDatabaseManager, addToBookshelvesResultListener);
    }

    /**
     * Adds the ids that are free or match status mask 129, are not bulk_buying, are not
     * auto-renewable and are not already in list. Returns RESULT_OK_NOUPDATE when nothing
     * qualifies and RESULT_OK after writing. The database gets (id, date) pairs and the main shelf
     * keeps the books of list and gets the new ids after them, in input order.
     */
    public static Result addNewItemsToBookshelf(List<String> contentsIds, MGDatabaseManager mgDatabaseManager, List<String> list) {
        List<Pair<String,Date>> pairList = new ArrayList();
        // Working copy of the current shelf, so the caller's list is not changed. New ids are
        // appended here, which also skips ids repeated within contentsIds.
        List<String> shelfBookIds = new ArrayList<>(list);
        Date date = null;
        for(String contentsId : contentsIds){
            MGOnlineContentsListItem contentsListitem = MGContentsManager.findItem(contentsId);
            if(contentsListitem != null) {
                if (contentsListitem.isFreeSafe() || contentsListitem.matchesStatusMaskSafe(129)) {
                    // Bulk-buying and auto-renewable items are not shelved, and neither are ids
                    // already present.
                    if (contentsListitem.getContentsType() != MGOnlineContentsListItem.ContentsType.bulk_buying && !shelfBookIds.contains(contentsId) && !contentsListitem.isAutoRenewable()) {
                        Date availableDate = contentsListitem.getAvailableDate();
                        if (availableDate == null) {
                            // One current time is created lazily and shared, so every item in this
                            // call that has no available date gets the same timestamp.
                            if (date == null) {
                                date = new Date();
                            }
                            availableDate = date;
                        }
                        shelfBookIds.add(contentsId);
                        pairList.add(new Pair(contentsId, availableDate));
                    }
                }
            }
        }
        // Nothing qualified, so no database or shelf write happens.
        if(pairList.size() == 0){
            return Result.RESULT_OK_NOUPDATE;
        }

        // The database rows are written before the shelf list is saved; the saved shelf list holds
        // the old and new ids together.
        mgDatabaseManager.addBookshelfItems(pairList);
        Bookshelf bookshelf = BookshelfDB.getInstance().getMainShelf();
        bookshelf.saveBooks(shelfBookIds);
        return Result.RESULT_OK;
    }

    /**
     * Rearranges the per-series shelves in BookshelfDB; it is called after shelf contents change.
     */
    public static void saveBookshelfDb() {
        BookshelfDB.getInstance().arrangeEachSeriesShelves();
    }

    /**
     * Size-limited bitmap map keyed by string. Subclasses decide which entry evictOne drops. put
     * calls evictOne at most once before inserting, so the map stays within maxSize only if
     * evictOne removes an entry.
     */
    public static abstract class CoverCache {
        public final HashMap<String, Bitmap> cache = new HashMap<>();
        /**
         * Default capacity of 10 entries. setMaxSize changes it without trimming entries already
         * held.
         */
        public int maxSize = 10;

        public abstract void evictOne();


        /**
         * Returns the bitmap for key, or null when the key is absent.
         */
        public synchronized Bitmap get(String key) {
            Bitmap bitmap;
            bitmap = cache.get(key);
            if (bitmap != null) {
                return bitmap;
            }

            return null;
        }

        public synchronized void remove(String key) {
            cache.remove(key);
        }

        public synchronized void put(String key, Bitmap bitmap) {
            // Eviction happens only when the map is full and the key is new; replacing an existing
            // key leaves the size unchanged.
            if (cache.size() >= maxSize && !cache.containsKey(key)) {
                evictOne();
            }
            cache.put(key, bitmap);
        }

        public void setMaxSize(int maxSize) {
            this.maxSize = maxSize;
        }

        public synchronized void clear() {
            cache.clear();
        }
    }

    /**
     * Loads covers through a main-thread handler and a background HandlerThread. The main handler
     * takes the head of pendingRequests and forwards it to the worker. The worker runs it and
     * posts back to the main thread to remove it and schedule the next one. Until start creates
     * the worker, valid requests stay queued without running.
     */
    public static abstract class CoverLoadManager {
        /**
         * Capacity of pendingRequests; when the queue is full, enqueue drops the oldest entry. The
         * default is 1, so a new request replaces the pending one.
         */
        public int maxPending = 1;
        public boolean cancelled = false;
        public final ArrayList<CoverLoadRequest> pendingRequests = new ArrayList();
        public final Handler mainHandler;
        public Handler workerHandler = null;

        /**
         * Subclass test applied to a request's width; requests that fail it are dropped without
         * running.
         */
        public abstract boolean isRequestValid(int i);

        protected CoverLoadManager() {
            // Bound to the main looper, so pendingRequests is read and changed here on the main
            // thread.
            mainHandler = new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message message) {
                    switch (message.what) {
                        case 1:
                            if (!cancelled && !pendingRequests.isEmpty()) {
                                final CoverLoadRequest request = pendingRequests.get(0);
                                // An invalid head is removed and the next dispatch is scheduled at
                                // once, so stale requests are skipped without running.
                                if (!isRequestValid(request.getWidth())) {
                                    pendingRequests.remove(0);
                                    scheduleMainMessage();
                                    return;
                                } else {
                                    // The head stays in pendingRequests while the worker runs it.
                                    // It is removed only by the post-back from the worker.
                                    if (workerHandler != null) {
                                        Message msg = workerHandler.obtainMessage(1);
                                        msg.obj = request;
                                        workerHandler.sendMessage(msg);
                                        return;
                                    }
                                    return;
                                }
                            }
                            return;
                        default:
                            Log.w("PUBLIS", "ShelfUtils:CoverLoadManager mMainHandler catch unknown message.");
                            return;
                    }
                }
            };
        }

        /**
         * Marks the manager cancelled, quits the worker's looper, drops queued messages on both
         * handlers and clears the queue. The cancelled flag also stops the worker from running a
         * request it has already received.
         */
        public void cancelAll() {
            cancelled = true;
            if (workerHandler != null) {
                // Quitting the looper ends the HandlerThread. A later start creates a new thread
                // because workerHandler is set to null.
                workerHandler.getLooper().quit();
                workerHandler.removeMessages(1);
                workerHandler.removeMessages(0);
                workerHandler = null;
                mainHandler.removeMessages(1);
                mainHandler.removeMessages(0);
            }
            pendingRequests.clear();
        }

        public void setMaxPending(int max) {
            maxPending = max;
        }

        /**
         * Clears the cancelled flag and creates the worker thread at background priority if none
         * exists. Calling it again while a worker exists reuses that worker.
         */
        public void start() {
            cancelled = false;
            if (workerHandler == null) {
                HandlerThread handlerThread = new HandlerThread("CoverLoadThreadManager", Process.THREAD_PRIORITY_BACKGROUND);
                handlerThread.start();
                workerHandler = new Handler(handlerThread.getLooper()) {
                    public void handleMessage(Message message) {
                        switch (message.what) {
                            case 1:
                                // Runs on the worker thread. The request executes here, then
                                // removal and rescheduling are posted back to the main thread.
                                final CoverLoadRequest request = (CoverLoadRequest) message.obj;
                                if (!cancelled) {
                                    request.execute();
                                    mainHandler.post(new Runnable() {
                                        public void run() {
                                            pendingRequests.remove(request);
                                            if (!cancelled) {
                                                scheduleMainMessage();
                                            }
                                        }
                                    });
                                    return;
                                }
                                return;
                            default:
                                Log.w("PUBLIS", "ShelfUtils:CoverLoadManager mSubThreadHandler catch unknown message.");
                                return;
                        }
                    }
                };
            }
        }

        public void stop() {
            cancelAll();
        }

        /**
         * Sends at most one pending dispatch message. If one is already queued, nothing is added,
         * so a burst of enqueue calls collapses into one dispatch.
         */
        public final void scheduleMainMessage() {
            if (!cancelled && !mainHandler.hasMessages(1)) {
                mainHandler.sendMessageDelayed(mainHandler.obtainMessage(1), 0);
            }
        }

        /**
         * Adds a request unless the manager is cancelled. When the queue is full, invalid entries
         * are purged, and a duplicate of the new request (by equals) makes the call a no-op. If
         * the queue is still full, the oldest entry is dropped. With maxPending 1 and queue [A],
         * enqueuing a different valid B leaves [B].
         */
        public void enqueue(CoverLoadRequest request) {
            if (!cancelled) {
                boolean addedRequest = false;

                // The purge and duplicate check happen only when the queue is full; below
                // capacity, the same request can be queued twice.
                if (pendingRequests.size() == maxPending) {
                    for (Iterator<CoverLoadRequest> iterator = pendingRequests.iterator(); iterator.hasNext();) {
                        CoverLoadRequest req = iterator.next();
                        if (!isRequestValid(req.getWidth())) {
                            iterator.remove();
                        } else if (req.equals(request)) {
                            addedRequest = true;
                        }
                    }
                }

                if (!addedRequest) {
                    if (pendingRequests.size() == maxPending) {
                        // Dropping index 0 may remove a request the worker is already running.
                        // That request still runs, and its later remove call then finds nothing.
                        pendingRequests.remove(0);
                    }
                    pendingRequests.add(request);
                    scheduleMainMessage();
                }
            }
        }
    }

    /**
     * A keyed cover load with a target size. execute runs the given task on the calling thread and
     * then notifies endListener if one is set.
     */
    public static class CoverLoadRequest {
        interface RunnableEndListener {
            void onEnd();
        }

        public final String key;
        public RunnableEndListener endListener = null;
        public final Runnable runnable;
        public final int width;
        public final int height;

        /**
         * The task is wrapped so that notifyEnd runs after it returns normally; an exception from
         * the task skips notifyEnd.
         */
        public CoverLoadRequest(String key, int width, int height, final Runnable task) {
            this.runnable = new Runnable() {
                public void run() {
                    task.run();
                    notifyEnd();
                }
            };

            this.key = key;
            this.width = width;
            this.height = height;
        }

        /**
         * Does nothing while endListener is null, which is its initial value.
         */
        public final synchronized void notifyEnd() {
            if (endListener != null) {
                endListener.onEnd();
            }
        }

        public int getWidth() {
            return width;
        }

        public void execute() {
            runnable.run();
        }

        /**
         * Two requests are equal when width, height and key all match; the task is not compared.
         * enqueue uses this to skip duplicates, and pendingRequests.remove uses it to find the
         * finished request.
         */
        public boolean equals(Object o) {
            boolean equals = false;
            if (!(o instanceof CoverLoadRequest)) {
                return false;
            }
            CoverLoadRequest coverLoadRequest = (CoverLoadRequest) o;
            if (width != coverLoadRequest.getWidth()) {
                return false;
            }
            if (height != coverLoadRequest.height) {
                return false;
            }
            if (key.equals(coverLoadRequest.key)) {
                equals = true;
            }
            return equals;
        }
    }

    /**
     * Orders the shelves as follows: the series and all shelves in the order their types appear in
     * ShelfConfig.shelfTypes, then each MY_SHELF in input order, then each EACH_SERIES_SHELF in
     * input order. Only one series shelf and one all shelf are kept; a later shelf of the same
     * type replaces an earlier one.
     */
    public static ArrayList<Bookshelf> sortShelves(ArrayList<Bookshelf> bookshelfList) {
        HashMap<Bookshelf.ShelfType, Bookshelf> map = new HashMap<>();
        ArrayList<Bookshelf> myShelves = new ArrayList<>();
        ArrayList<Bookshelf> eachSeriesShelves = new ArrayList<>();
        for (Bookshelf bookshelf : bookshelfList) {
            switch (bookshelf.getShelfType()) {
                case MY_SHELF:
                    myShelves.add(bookshelf);
                    break;
                case SERIES_SHELF:
                    map.put(Bookshelf.ShelfType.SERIES_SHELF, bookshelf);
                    break;
                case EACH_SERIES_SHELF:
                    eachSeriesShelves.add(bookshelf);
                    break;
                case ALL_SHELF:
                    map.put(Bookshelf.ShelfType.ALL_SHELF, bookshelf);
                    break;
            }
        }
        ArrayList<Bookshelf> sortedShelves = new ArrayList<>();
        // Types in shelfTypes with no map entry, including MY_SHELF and EACH_SERIES_SHELF, are
        // skipped here.
        for (Bookshelf.ShelfType shelfType : ShelfConfig.shelfTypes) {
            Bookshelf bookshelf = map.get(shelfType);
            if (bookshelf != null) {
                sortedShelves.add(bookshelf);
            }
        }
        sortedShelves.addAll(myShelves);
        sortedShelves.addAll(eachSeriesShelves);
        return sortedShelves;
    }
}
