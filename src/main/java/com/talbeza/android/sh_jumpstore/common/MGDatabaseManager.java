/*
 * Stores the app's local data in one SQLite database that Helper creates on first open. A
 * key-value settings table holds most screen lists, bookmarks, shelves and rental data as Gson
 * JSON under prefixed keys, beside tables for shelf records, resume pages, downloaded contents,
 * named content values, the online contents list, generic (kind, owner) lists and subscriptions.
 * The shared instance comes from getInstance. Methods marked synchronized serialize on that
 * instance and reach the database through db(). Methods that take a SQLiteDatabase use the
 * caller's handle, such as the one runWriteTransaction passes, and take no lock of their own.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talbeza.android.sh_jumpstore.aigent.AigentRecommendItem;
import com.talbeza.android.sh_jumpstore.bookshelf.Bookshelf;
import com.talbeza.android.sh_jumpstore.news.RSSTextView.RssItem;
import com.talbeza.android.sh_jumpstore.store.model.RentalWorkStatus;
import com.talbeza.android.sh_jumpstore.store.topscreen.SectionItem;
import com.talbeza.android.sh_jumpstore.store.topscreen.StoreItem;
import com.talbeza.android.sh_jumpstore.viewer.common.BookMarkListItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The app's SQLite database ("mgv.db"): settings, the contents list and contents infos, resume
 * pages, shelf records and the lists the screens keep. Values always go in as parameters.
 */
public class MGDatabaseManager implements MGConnectionManager.ContextSource {

    /**
     * File name and schema version handed to SQLiteOpenHelper; opening with no existing file runs
     * Helper.onCreate.
     */
    public static final String DATABASE_NAME = "mgv.db";
    public static final int DATABASE_VERSION = 1;

    /** Runs inside a write transaction; it marks the transaction successful itself. */
    public interface WriteTransactinableRunner {
        /**
         * The returned int is a count or code of the runner's choosing; runWriteTransaction passes
         * it back unchanged.
         */
        int runTransaction(SQLiteDatabase db);
    }

    /** Where reading stopped in a content. */
    public static class ResumePageData {
        /**
         * All four numbers are -1 and pageReference is null when getResumePageData finds no row
         * for the content.
         */
        public final int pageNumber;
        public final int startLine;
        public final int startWord;
        public final int nextImagePageCount;
        public final String pageReference;

        public ResumePageData(int pageNumber, int startLine, int startWord, int nextImagePageCount, String pageReference) {
            this.pageNumber = pageNumber;
            this.startLine = startLine;
            this.startWord = startWord;
            this.nextImagePageCount = nextImagePageCount;
            this.pageReference = pageReference;
        }

        public int getPageNumber() {
            return pageNumber;
        }

        public int getStartLine() {
            return startLine;
        }

        public int getStartWord() {
            return startWord;
        }

        public int getNextImagePageCount() {
            return nextImagePageCount;
        }

        public String getPageReference() {
            return pageReference;
        }
    }

    /** Shelf record of a content: when it was read, whether finished, whether changed since sync. */
    public static class ShelfContentsInfo {
        public final String contentsId;
        /**
         * Built by getShelfContentsInfoList from a millisecond column; a record made by
         * ensureShelfRecord holds 0 there, so it reads as the epoch.
         */
        public final Date date;
        public final boolean finished;
        /**
         * True after saveBookStatus, updateLastOpenedDate or setResumePageData touched the record
         * locally; updateShelfContentsInfoList sets it back to false.
         */
        public final boolean changed;
        public final Date updated;

        public ShelfContentsInfo(String contentsId, Date date, boolean finished, boolean changed, Date updated) {
            this.contentsId = contentsId;
            this.date = date;
            this.finished = finished;
            this.changed = changed;
            this.updated = updated;
        }
    }

    /**
     * SQLiteOpenHelper calls onCreate only when the database file has no schema yet.
     */
    static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // setSettingValue and the JSON list helpers write every value here as text, so all
            // their keys share one namespace.
            db.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)");
            // data holds the Gson JSON of a ContentsInfo; addContentsInfoList sets download_date
            // to the write time in milliseconds.
            db.execSQL("CREATE TABLE contents_info (content_id TEXT PRIMARY KEY, data TEXT, download_date INTEGER,"
                    + " last_access INTEGER)");
            // The composite key lets setContentsValue replace one named value of a content without
            // touching its other values.
            db.execSQL("CREATE TABLE contents_values (content_id TEXT, name TEXT, value TEXT,"
                    + " PRIMARY KEY (content_id, name))");
            // insertOnlineContents fills interest from the item's rank and always writes saved as
            // 1; data is the whole item as JSON.
            db.execSQL("CREATE TABLE online_contents (id TEXT PRIMARY KEY, interest INTEGER, saved INTEGER,"
                    + " data TEXT)");
            db.execSQL("CREATE TABLE resume_pages (content_id TEXT PRIMARY KEY, page INTEGER, start_line INTEGER,"
                    + " start_word INTEGER, next_image INTEGER, reference TEXT, resume_flag INTEGER)");
            // status is written by saveBookStatus and clearContentsStatus, and last_open by
            // updateLastOpenedDate; all times are milliseconds.
            db.execSQL("CREATE TABLE shelf_contents (content_id TEXT PRIMARY KEY, date INTEGER, finished INTEGER,"
                    + " changed INTEGER, updated INTEGER, status INTEGER, last_open INTEGER)");
            // One table holds every ordered list, told apart by kind (shelf, reading, record,
            // read_episode) and owner; position orders items within one list.
            db.execSQL("CREATE TABLE lists (kind TEXT, owner TEXT, item TEXT, position INTEGER)");
            // Serves the kind-and-owner lookups of getListItems and clearList.
            db.execSQL("CREATE INDEX lists_kind_owner ON lists (kind, owner)");
            // Dates are milliseconds or NULL, and locked is 0 or 1.
            db.execSQL("CREATE TABLE purchased_subscriptions (content_id TEXT PRIMARY KEY, original_purchase INTEGER,"
                    + " expires INTEGER, locked INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * The constructor stores itself here, so building a second manager directly replaces the
     * shared instance. volatile lets the unlocked first check in getInstance see a fully built
     * object.
     */
    static volatile MGDatabaseManager instance;

    public final Context context;
    public final SQLiteOpenHelper helper;
    public final Gson gson = new Gson();
    public volatile MGPurchaseContentsManager purchaseContentsManager;

    public MGDatabaseManager(Context context) {
        // Keeps the application context when there is one, so the long-lived shared instance does
        // not hold on to an Activity a screen passed in.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.helper = new Helper(this.context);
        instance = this;
    }

    /**
     * Double-checked creation: the unlocked check skips the lock once the instance exists. The
     * second check inside the lock stops two threads that both saw null from building two
     * managers. The result is read from the field because the constructor stores itself there.
     */
    public static MGDatabaseManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MGDatabaseManager.class) {
                if (instance == null) {
                    new MGDatabaseManager(context);
                }
            }
        }
        return instance;
    }

    @Override
    public Context getContext() {
        return context;
    }

    public void setPurchaseContentsManager(MGPurchaseContentsManager purchaseContentsManager) {
        this.purchaseContentsManager = purchaseContentsManager;
    }

    /**
     * Opening the writable database may throw, for example when the file cannot be created or
     * opened; that is logged and reported as false instead of thrown.
     */
    public boolean isAvailable() {
        try {
            return helper.getWritableDatabase().isOpen();
        } catch (RuntimeException e) {
            Log.e("PUBLIS", "MGDatabaseManager#isAvailable() " + e);
            return false;
        }
    }

    /**
     * SQLiteOpenHelper opens the database on the first call and hands back the same open object
     * afterwards, so calling this for every statement opens nothing new.
     */
    SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    /** Runs work that reads or writes the database off the main thread, one task after another. */
    public final java.util.concurrent.ExecutorService taskExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();

    /**
     * The executor has one thread, so tasks run one at a time in the order they were queued, and a
     * later task sees an earlier task's writes.
     */
    public void executeTask(Runnable task) {
        taskExecutor.execute(task);
    }

    /** Runs the runner in a write transaction and returns what it returns. */
    public int runWriteTransaction(WriteTransactinableRunner runner) {
        // The runner decides the outcome: endTransaction commits only when the runner called
        // setTransactionSuccessful, and rolls back after a thrown exception or a missing call.
        // This method takes no lock, so it is not serialized with the synchronized methods.
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            return runner.runTransaction(db);
        } finally {
            db.endTransaction();
        }
    }

    // ---- settings ----

    public synchronized String getSettingValue(String key) {
        // Returns null for a missing key, which is the same result setSettingValue(key, null)
        // leaves behind.
        Cursor c = db().rawQuery("SELECT value FROM settings WHERE key = ?", new String[]{key});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** A null value removes the key. Returns true when stored. */
    public synchronized boolean setSettingValue(String key, String value) {
        // Deleting reports true even when no row existed, so callers cannot tell a removal from a
        // no-op.
        if (value == null) {
            db().delete("settings", "key = ?", new String[]{key});
            return true;
        }
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("value", value);
        // CONFLICT_REPLACE overwrites an existing key; insertWithOnConflict returns -1 only when
        // the write fails.
        return db().insertWithOnConflict("settings", null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    public Set<String> getStringSet(String key) {
        // A missing or unparseable value gives a new empty HashSet, never null. The set is parsed
        // fresh on each call, so changes to it are kept only through putStringSet.
        Set<String> set = fromJson(getSettingValue(key), new TypeToken<HashSet<String>>() {}.getType());
        return set != null ? set : new HashSet<String>();
    }

    public void putStringSet(String key, Set<String> values) {
        // A null set removes the key; an empty set is stored as "[]" and reads back as empty.
        setSettingValue(key, values == null ? null : gson.toJson(values));
    }

    <T> T fromJson(String json, Type type) {
        // A missing value and a value Gson cannot parse both give null. The parse error is logged
        // instead of thrown, so one broken entry does not throw in the screen that reads it.
        if (json == null) {
            return null;
        }
        try {
            return gson.fromJson(json, type);
        } catch (RuntimeException e) {
            Log.e("PUBLIS", "MGDatabaseManager: broken stored value " + e);
            return null;
        }
    }

    /** Keeps a list under a settings key as JSON. */
    <T> boolean saveList(String key, Collection<T> list) {
        // A null list removes the key. Because the key lives in the shared settings table, it must
        // not match a key some other setting uses.
        return setSettingValue(key, list == null ? null : gson.toJson(list));
    }

    <T> ArrayList<T> loadList(String key, Type type) {
        // Never returns null: a missing or broken value gives an empty list the caller may add to.
        ArrayList<T> list = fromJson(getSettingValue(key), type);
        return list != null ? list : new ArrayList<T>();
    }

    /** Clears what belongs to the account (after a sign-out or account change). */
    public synchronized void clearAccountData() {
        // Removes every shelf record and resume page, plus the read_episode lists of all works.
        // Shelf lists, the SHELVES setting, bookmarks and downloaded contents stay.
        SQLiteDatabase db = db();
        db.delete("shelf_contents", null, null);
        db.delete("resume_pages", null, null);
        db.delete("lists", "kind = ?", new String[]{"read_episode"});
    }

    // ---- lists (kind, owner) → items ----

    synchronized ArrayList<String> getListItems(String kind, String owner) {
        ArrayList<String> items = new ArrayList<String>();
        // ORDER BY position returns items in the order addListItems numbered them; an unknown kind
        // or owner gives an empty list.
        Cursor c = db().rawQuery("SELECT item FROM lists WHERE kind = ? AND owner = ? ORDER BY position",
                new String[]{kind, owner});
        try {
            while (c.moveToNext()) {
                items.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return items;
    }

    synchronized boolean addListItems(String kind, String owner, Collection<String> items) {
        SQLiteDatabase db = db();
        // Numbering starts at the list's current length: with three items at positions 0 to 2, two
        // new items get 3 and 4 and sort after them. The length is read before the transaction
        // begins.
        int position = getListItems(kind, owner).size();
        // The batch runs in one transaction. insert reports a failed row as -1 without throwing,
        // so the other rows still commit and true is returned.
        db.beginTransaction();
        try {
            for (String item : items) {
                ContentValues cv = new ContentValues();
                cv.put("kind", kind);
                cv.put("owner", owner);
                cv.put("item", item);
                cv.put("position", position++);
                db.insert("lists", null, cv);
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    synchronized void removeListItems(String kind, String owner, Collection<String> items) {
        // Each item deletes every matching row, so an item stored twice leaves the list entirely;
        // the positions of the remaining items are not renumbered.
        for (String item : items) {
            db().delete("lists", "kind = ? AND owner = ? AND item = ?", new String[]{kind, owner, item});
        }
    }

    synchronized void clearList(String kind, String owner) {
        // A null owner clears the kind across all owners, as deleteAllShelfBooks uses it.
        if (owner == null) {
            db().delete("lists", "kind = ?", new String[]{kind});
        } else {
            db().delete("lists", "kind = ? AND owner = ?", new String[]{kind, owner});
        }
    }

    synchronized ArrayList<String> getListOwners(String kind) {
        ArrayList<String> owners = new ArrayList<String>();
        // DISTINCT lists each owner once, however many items it has.
        Cursor c = db().rawQuery("SELECT DISTINCT owner FROM lists WHERE kind = ?", new String[]{kind});
        try {
            while (c.moveToNext()) {
                owners.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return owners;
    }

    // ---- shelves ----

    public ArrayList<String> getShelfContents(String shelfId, boolean ordered) {
        // Items come in position order from getListItems.
        return getListItems("shelf", shelfId);
    }

    public ArrayList<String> getShelfContentsIds(String shelfId) {
        return getListItems("shelf", shelfId);
    }

    public boolean addShelfItems(String shelfId, List<String> contentsIds) {
        return addListItems("shelf", shelfId, contentsIds);
    }

    public void removeShelfItems(String shelfId, ArrayList<String> contentsIds) {
        removeListItems("shelf", shelfId, contentsIds);
    }

    public void clearShelfItems(String shelfId) {
        clearList("shelf", shelfId);
    }

    public boolean saveShelfContentsIds(String shelfId, ArrayList<String> contentsIds) {
        // Clearing first makes the stored list exactly contentsIds in their given order. The clear
        // and the add are separate steps, not one transaction.
        clearShelfItems(shelfId);
        return addShelfItems(shelfId, contentsIds);
    }

    public boolean containsBook(String contentsId) {
        // Looks across every shelf: true when any shelf list holds the id.
        Cursor c = db().rawQuery("SELECT 1 FROM lists WHERE kind = ? AND item = ? LIMIT 1",
                new String[]{"shelf", contentsId});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public void deleteShelf(String shelfId) {
        // Book rows are removed first, then the shelf is dropped from the SHELVES JSON by
        // comparing uuid strings; every entry with that uuid is left out.
        clearShelfItems(shelfId);
        ArrayList<Bookshelf> shelves = getShelves(false);
        ArrayList<Bookshelf> kept = new ArrayList<Bookshelf>();
        for (Bookshelf shelf : shelves) {
            if (!shelfId.equals(shelf.getUuidString())) {
                kept.add(shelf);
            }
        }
        saveShelfList(kept);
    }

    public ArrayList<String> getAllShelfIds() {
        ArrayList<String> ids = new ArrayList<String>();
        // The order follows the SHELVES JSON array, that is, the order saveShelfList last wrote.
        for (Bookshelf shelf : getShelves(false)) {
            ids.add(shelf.getUuidString());
        }
        return ids;
    }

    /**
     * Shelves are kept without the BookshelfDB they belong to (it is not data); a loaded shelf is
     * given the app's one BookshelfDB again.
     */
    final Gson shelfGson = new com.google.gson.GsonBuilder().setExclusionStrategies(new com.google.gson.ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(com.google.gson.FieldAttributes f) {
            // Skips by the field's declared type, so any field of type BookshelfDB in Bookshelf or
            // the classes it holds is neither written nor read.
            return f.getDeclaredClass() == com.talbeza.android.sh_jumpstore.bookshelf.BookshelfDB.class;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();

    public ArrayList<Bookshelf> getShelves(boolean withContents) {
        ArrayList<Bookshelf> shelves = null;
        // A broken SHELVES value is logged and treated like a missing one, giving an empty list.
        String json = getSettingValue("SHELVES");
        if (json != null) {
            try {
                shelves = shelfGson.fromJson(json, new TypeToken<ArrayList<Bookshelf>>() {}.getType());
            } catch (RuntimeException e) {
                Log.e("PUBLIS", "MGDatabaseManager: broken shelves " + e);
            }
        }
        if (shelves == null) {
            return new ArrayList<Bookshelf>();
        }
        for (Bookshelf shelf : shelves) {
            // Gson leaves the excluded BookshelfDB field null, so each loaded shelf is pointed at
            // the shared BookshelfDB before it is handed out.
            shelf.database = com.talbeza.android.sh_jumpstore.bookshelf.BookshelfDB.getInstance();
        }
        return shelves;
    }

    public boolean saveShelfList(ArrayList<Bookshelf> shelves) {
        // A null list removes the SHELVES key. shelfGson keeps the BookshelfDB field out of the
        // JSON.
        return setSettingValue("SHELVES", shelves == null ? null : shelfGson.toJson(shelves));
    }

    /** Adds or replaces one shelf, with the books it holds (BookshelfDB#saveShelf clears them first). */
    public boolean saveShelf(Bookshelf shelf) {
        // Book ids are appended to the shelf's list before the shelf entry is written.
        // addListItems does not check for duplicates, so ids already in the list would appear
        // twice unless they were cleared first.
        addShelfItems(shelf.getUuidString(), shelf.getBookNames());
        ArrayList<Bookshelf> shelves = getShelves(false);
        boolean replaced = false;
        // There is no break: every entry with the same uuid is replaced, and a shelf that is not
        // found is appended at the end.
        for (int i = 0; i < shelves.size(); i++) {
            if (shelves.get(i).getUuidString().equals(shelf.getUuidString())) {
                shelves.set(i, shelf);
                replaced = true;
            }
        }
        if (!replaced) {
            shelves.add(shelf);
        }
        return saveShelfList(shelves);
    }

    public void deleteAllShelves() {
        // Removes the whole SHELVES value; the shelves' book lists stay until deleteAllShelfBooks
        // runs.
        setSettingValue("SHELVES", null);
    }

    public void deleteAllShelfBooks() {
        clearList("shelf", null);
    }

    public void deleteAllShelfSettings() {
        // Empties the shelf records table, including read dates, finished flags, statuses and
        // last-open dates.
        db().delete("shelf_contents", null, null);
    }

    public void clearBookshelfCache() {
        setSettingValue("BOOKSHELF_CACHE", null);
    }

    public List<String> getHiddenSeries() {
        // Gives an empty list when nothing was saved.
        return loadList("HIDDEN_SERIES", new TypeToken<ArrayList<String>>() {}.getType());
    }

    public void saveHiddenSeries(List<String> names) {
        saveList("HIDDEN_SERIES", names);
    }

    /** Adds contents with their read dates to the shelf records. */
    public synchronized boolean addBookshelfItems(List<Pair<String, Date>> items) {
        // CONFLICT_IGNORE leaves an existing record untouched, so a content already on record
        // keeps its date; a null date is stored as 0. Always returns true, because ignored and
        // failed inserts are not checked.
        for (Pair<String, Date> item : items) {
            ContentValues cv = new ContentValues();
            cv.put("content_id", item.first);
            cv.put("date", item.second == null ? 0L : item.second.getTime());
            db().insertWithOnConflict("shelf_contents", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        }
        return true;
    }

    public synchronized void saveBookStatus(String contentsId, int status) {
        // Creates the record first when it is missing, because the update below changes only
        // existing rows.
        ensureShelfRecord(contentsId);
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        // finished follows status: status 2 gives finished 1, and status 0 gives 0. changed marks
        // the record for the next sync.
        cv.put("finished", status != 0 ? 1 : 0);
        cv.put("changed", 1);
        db().update("shelf_contents", cv, "content_id = ?", new String[]{contentsId});
    }

    public synchronized boolean isFinishReading(String contentsId) {
        Cursor c = db().rawQuery("SELECT finished FROM shelf_contents WHERE content_id = ?", new String[]{contentsId});
        try {
            // A missing record and a record with finished 0 both read as false.
            return c.moveToFirst() && c.getInt(0) != 0;
        } finally {
            c.close();
        }
    }

    /**
     * Inserts a bare record with date 0, or does nothing when one exists, so the updates that
     * follow always find a row. It takes no lock itself and runs under its callers' lock.
     */
    void ensureShelfRecord(String contentsId) {
        ContentValues cv = new ContentValues();
        cv.put("content_id", contentsId);
        cv.put("date", 0L);
        db().insertWithOnConflict("shelf_contents", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public synchronized void updateLastOpenedDate(String contentsId, Date date) {
        ensureShelfRecord(contentsId);
        ContentValues cv = new ContentValues();
        // The same time goes into last_open and date, so getLastOpenDate and
        // getShelfContentsInfoList agree; date must not be null.
        cv.put("last_open", date.getTime());
        cv.put("date", date.getTime());
        cv.put("changed", 1);
        db().update("shelf_contents", cv, "content_id = ?", new String[]{contentsId});
    }

    public synchronized Date getLastOpenDate(String contentsId) {
        Cursor c = db().rawQuery("SELECT last_open FROM shelf_contents WHERE content_id = ?", new String[]{contentsId});
        try {
            // A missing record and a NULL last_open, as on a record that was never opened, both
            // give null.
            return c.moveToFirst() && !c.isNull(0) ? new Date(c.getLong(0)) : null;
        } finally {
            c.close();
        }
    }

    public synchronized HashMap<String, Date> getLastOpenDates() {
        HashMap<String, Date> map = new HashMap<String, Date>();
        // Only records with a last_open appear; the keys are content ids.
        Cursor c = db().rawQuery("SELECT content_id, last_open FROM shelf_contents WHERE last_open IS NOT NULL", null);
        try {
            while (c.moveToNext()) {
                map.put(c.getString(0), new Date(c.getLong(1)));
            }
        } finally {
            c.close();
        }
        return map;
    }

    public synchronized List<ShelfContentsInfo> getShelfContentsInfoList() {
        List<ShelfContentsInfo> list = new ArrayList<ShelfContentsInfo>();
        Cursor c = db().rawQuery("SELECT content_id, date, finished, changed, updated FROM shelf_contents", null);
        try {
            while (c.moveToNext()) {
                list.add(new ShelfContentsInfo(c.getString(0), new Date(c.getLong(1)), c.getInt(2) != 0,
                        c.getInt(3) != 0, new Date(c.getLong(4))));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Stores synced shelf records; they count as unchanged afterwards. */
    public synchronized boolean updateShelfContentsInfoList(List<ShelfContentsInfo> list) {
        SQLiteDatabase db = db();
        // All records are written in one transaction, so an exception partway through rolls all of
        // them back.
        db.beginTransaction();
        try {
            for (ShelfContentsInfo info : list) {
                ensureShelfRecord(info.contentsId);
                ContentValues cv = new ContentValues();
                cv.put("date", info.date == null ? 0L : info.date.getTime());
                cv.put("finished", info.finished ? 1 : 0);
                // changed 0 marks the record as matching the server, so local edits made before
                // this call are no longer flagged.
                cv.put("changed", 0);
                cv.put("updated", info.updated == null ? 0L : info.updated.getTime());
                db.update("shelf_contents", cv, "content_id = ?", new String[]{info.contentsId});
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    // ---- resume pages ----

    public synchronized ResumePageData getResumePageData(String contentsId) {
        Cursor c = db().rawQuery("SELECT page, start_line, start_word, next_image, reference FROM resume_pages"
                + " WHERE content_id = ?", new String[]{contentsId});
        try {
            if (c.moveToFirst()) {
                return new ResumePageData(c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getString(4));
            }
            // Sentinel for a content with no saved position; getLastReadPage passes its -1 on.
            return new ResumePageData(-1, -1, -1, -1, null);
        } finally {
            c.close();
        }
    }

    public synchronized boolean setResumePageData(String contentsId, ResumePageData data) {
        ContentValues cv = new ContentValues();
        cv.put("content_id", contentsId);
        cv.put("page", data.pageNumber);
        cv.put("start_line", data.startLine);
        cv.put("start_word", data.startWord);
        cv.put("next_image", data.nextImagePageCount);
        cv.put("reference", data.pageReference);
        // CONFLICT_REPLACE deletes the old row before inserting, so a resume_flag stored by
        // saveResumeFlag does not survive this write.
        boolean ok = db().insertWithOnConflict("resume_pages", null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1;
        // A local resume position also marks the content's shelf record as changed, with the
        // current time as its date, so the next sync picks it up. The result reports only the
        // resume row write.
        ensureShelfRecord(contentsId);
        ContentValues changed = new ContentValues();
        changed.put("changed", 1);
        changed.put("date", System.currentTimeMillis());
        db().update("shelf_contents", changed, "content_id = ?", new String[]{contentsId});
        return ok;
    }

    /** Resume pages that came from the server; they do not count as local changes. */
    public synchronized boolean updateResumePageDataList(List<Pair<String, ResumePageData>> list) {
        // Same row write as setResumePageData, but the shelf record is left alone, so server
        // values are not sent back as local changes. Failed rows are not checked, and true is
        // always returned.
        for (Pair<String, ResumePageData> pair : list) {
            ContentValues cv = new ContentValues();
            cv.put("content_id", pair.first);
            cv.put("page", pair.second.pageNumber);
            cv.put("start_line", pair.second.startLine);
            cv.put("start_word", pair.second.startWord);
            cv.put("next_image", pair.second.nextImagePageCount);
            cv.put("reference", pair.second.pageReference);
            db().insertWithOnConflict("resume_pages", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
        return true;
    }

    /** The page reading stopped at, or -1. */
    public int getLastReadPage(String contentsId) {
        return getResumePageData(contentsId).pageNumber;
    }

    public synchronized void resetLastReadPage(MGOnlineContentsListItem item) {
        // Deletes the whole row, resume_flag included; afterwards getResumePageData returns the -1
        // sentinel.
        db().delete("resume_pages", "content_id = ?", new String[]{item.contentsId});
    }

    public synchronized void saveResumeFlag(String contentsId, boolean flag) {
        ContentValues cv = new ContentValues();
        cv.put("resume_flag", flag ? 1 : 0);
        // Updates an existing row. When none exists, a new row with page -1 is made, so the flag
        // can be kept before any position is saved: a content never opened gets (id, page -1, flag
        // 1).
        if (db().update("resume_pages", cv, "content_id = ?", new String[]{contentsId}) == 0) {
            cv.put("content_id", contentsId);
            cv.put("page", -1);
            db().insert("resume_pages", null, cv);
        }
    }

    /** Resume string of an ibunko page: before + page + after. */
    public static String makeResumeStringFromPageNum(int pageNumber, String before, String after) {
        // Example: page 12 with before "p=" and after ";" gives "p=12;"; a null before or after
        // becomes the text "null".
        return before + pageNumber + after;
    }

    public void saveLastReadContentInfo(LastReadContentInfo info) {
        // One entry per work and type, stored as JSON: work "w1" with type 2 is kept under
        // "LAST_READ:w1:2" and replaces the earlier info for that pair.
        setSettingValue("LAST_READ:" + info.workId + ":" + info.type, gson.toJson(info));
    }

    public LastReadContentInfo getLastReadContentInfo(String workId, int type) {
        // Null when nothing was saved or the JSON cannot be read.
        return fromJson(getSettingValue("LAST_READ:" + workId + ":" + type), LastReadContentInfo.class);
    }

    // ---- bookmarks ----

    public ArrayList<BookMarkListItem> getBookmarkList(List<BookMarkListItem> out, String contentsId) {
        // The stored list is returned, and it is also appended to out when out is given; an
        // unknown content gives an empty list.
        ArrayList<BookMarkListItem> list = loadList("BOOKMARKS:" + contentsId,
                new TypeToken<ArrayList<BookMarkListItem>>() {}.getType());
        if (out != null) {
            out.addAll(list);
        }
        return list;
    }

    /**
     * Keeps bookmarks of a content: target 2 deletes the given items from the stored list, any other
     * target (1 the viewer's current list, 0 a pulled list) replaces it. The items' own content id
     * names the list when they carry one (a viewer's bookmark does), else contentsId.
     */
    public synchronized boolean saveBookmarks(int target, String contentsId, List<BookMarkListItem> items) {
        // The first item with a non-empty contentId decides the list, even over the argument;
        // items of several contents would all go to that first item's list.
        for (BookMarkListItem item : items) {
            if (item.contentId != null && item.contentId.length() > 0) {
                contentsId = item.contentId;
                break;
            }
        }
        if (target != 2) {
            // With any target but 2, an empty items list is stored as an empty list, which clears
            // the content's bookmarks.
            return saveList("BOOKMARKS:" + contentsId, items);
        }
        // Each deleted item removes at most one stored bookmark, the first that matches on page,
        // position, timestamp and title; memo is not compared. Example: two identical stored
        // bookmarks and one deleted item leave one bookmark.
        ArrayList<BookMarkListItem> stored = getBookmarkList(null, contentsId);
        for (BookMarkListItem deleted : items) {
            for (Iterator<BookMarkListItem> it = stored.iterator(); it.hasNext(); ) {
                BookMarkListItem item = it.next();
                if (item.page == deleted.page && item.pagePos == deleted.pagePos
                        && Objects.equals(item.timestamp, deleted.timestamp)
                        && Objects.equals(item.title, deleted.title)) {
                    it.remove();
                    break;
                }
            }
        }
        return saveList("BOOKMARKS:" + contentsId, stored);
    }

    /**
     * Keeps the bookmarks pulled from the server: the stored list of each content named in the
     * list is replaced by its items (a pulled item holds its content id as its title).
     */
    public boolean updateBookmarkList(List<BookMarkListItem> items) {
        // LinkedHashMap keeps contents in the order they were first seen. Grouping gathers all of
        // a content's items before its single replace.
        Map<String, List<BookMarkListItem>> byContent = new LinkedHashMap<String, List<BookMarkListItem>>();
        for (BookMarkListItem item : items) {
            List<BookMarkListItem> list = byContent.get(item.title);
            if (list == null) {
                list = new ArrayList<BookMarkListItem>();
                byContent.put(item.title, list);
            }
            list.add(item);
        }
        boolean saved = true;
        for (Map.Entry<String, List<BookMarkListItem>> entry : byContent.entrySet()) {
            // &= keeps going after a failed save, so every content is tried, and the result is
            // true only when all saves succeeded.
            saved &= saveBookmarks(0, entry.getKey(), entry.getValue());
        }
        return saved;
    }

    /** Bookmarks of every content whose title or memo holds the text. */
    public synchronized void selectBookMarks(ArrayList<BookMarkListItem> out, String text) {
        // Matches only keys that start with BOOKMARKS:; BOOKMARK_DATE: and BOOKMARK_SUFFIX_MAX:
        // keys differ at the S and are left out. Each match is parsed through loadList, which runs
        // its own query while this cursor is still open.
        Cursor c = db().rawQuery("SELECT key FROM settings WHERE key LIKE ?", new String[]{"BOOKMARKS:%"});
        try {
            while (c.moveToNext()) {
                for (BookMarkListItem item : this.<BookMarkListItem>loadList(c.getString(0),
                        new TypeToken<ArrayList<BookMarkListItem>>() {}.getType())) {
                    // Plain, case-sensitive substring match: an item matches on its title or its
                    // memo and is added once.
                    if ((item.title != null && item.title.contains(text)) || (item.memo != null && item.memo.contains(text))) {
                        out.add(item);
                    }
                }
            }
        } finally {
            c.close();
        }
    }

    public void updateBookmarkDate(String contentsId) {
        // Stores the current time in milliseconds as decimal text.
        setSettingValue("BOOKMARK_DATE:" + contentsId, String.valueOf(System.currentTimeMillis()));
    }

    public int getBookmarkSuffixMax(String contentsId) {
        String value = getSettingValue("BOOKMARK_SUFFIX_MAX:" + contentsId);
        // 0 when absent; a stored value that is not an integer throws NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value);
    }

    public boolean updateBookmarkSuffixMaxList(List<Pair<String, Integer>> list) {
        // Each pair is written on its own, not in one transaction, and true is returned whatever
        // the writes report.
        for (Pair<String, Integer> pair : list) {
            setSettingValue("BOOKMARK_SUFFIX_MAX:" + pair.first, String.valueOf(pair.second));
        }
        return true;
    }

    public int getNextBookMarkId(String contentsId) {
        String value = getSettingValue("NEXT_BOOKMARK_ID:" + contentsId);
        // Follows the same rules as getBookmarkSuffixMax: 0 when unset, and a non-integer value
        // throws.
        return value == null ? 0 : Integer.parseInt(value);
    }

    public void setNextBookMarkId(String contentsId, int id) {
        setSettingValue("NEXT_BOOKMARK_ID:" + contentsId, String.valueOf(id));
    }

    // ---- reading lists, read episodes, records ----

    public ArrayList<String> getReadingList(String contentsId) {
        // The owner is the content id, and the items are the work ids addReadingList appended, in
        // order.
        return getListItems("reading", contentsId);
    }

    public void addReadingList(String contentsId, String workId) {
        // Appends without checking for duplicates, so the same work may be listed more than once.
        addListItems("reading", contentsId, Collections.singletonList(workId));
    }

    public ArrayList<String> findContentRecords(String contentsId) {
        return getListItems("record", contentsId);
    }

    public void addContentRecord(String contentsId, String workId) {
        addListItems("record", contentsId, Collections.singletonList(workId));
    }

    /** Remembers an episode read in a work. */
    public void saveLastReadEpisode(String episodeId, String workId) {
        // The contains check keeps repeat reads of an episode from adding it again to the work's
        // list.
        ArrayList<String> read = getListItems("read_episode", workId);
        if (!read.contains(episodeId)) {
            addListItems("read_episode", workId, Collections.singletonList(episodeId));
        }
    }

    public ArrayList<String> getReadEpisodes(String workId) {
        return getListItems("read_episode", workId);
    }

    /** Every episode read, of every work. */
    public synchronized ArrayList<String> getReadEpisodeIds() {
        ArrayList<String> ids = new ArrayList<String>();
        // No owner filter and no order: ids of all works come back, and an episode recorded under
        // two works appears twice.
        Cursor c = db().rawQuery("SELECT item FROM lists WHERE kind = ?", new String[]{"read_episode"});
        try {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    // ---- contents infos (downloaded contents) ----

    public synchronized boolean addContentsInfoList(ArrayList<ContentsInfo> list) {
        SQLiteDatabase db = db();
        // One transaction covers the batch. CONFLICT_REPLACE overwrites an existing content and
        // resets its download_date to now, which moves it to the end of getContentsInfoList's
        // order.
        db.beginTransaction();
        try {
            for (ContentsInfo info : list) {
                ContentValues cv = new ContentValues();
                cv.put("content_id", info.contentId);
                cv.put("data", gson.toJson(info));
                cv.put("download_date", System.currentTimeMillis());
                db.insertWithOnConflict("contents_info", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    public synchronized boolean updateContentsInfo(ContentsInfo info) {
        ContentValues cv = new ContentValues();
        cv.put("data", gson.toJson(info));
        // Updates only an existing row and keeps its download_date; false when the content was
        // never added.
        return db().update("contents_info", cv, "content_id = ?", new String[]{info.contentId}) > 0;
    }

    /** The contents info of a downloaded content, or null. */
    public synchronized ContentsInfo getContentsInfo(String contentsId) {
        Cursor c = db().rawQuery("SELECT data FROM contents_info WHERE content_id = ?", new String[]{contentsId});
        try {
            // Null both when there is no row and when the JSON cannot be read.
            return c.moveToFirst() ? fromJson(c.getString(0), ContentsInfo.class) : null;
        } finally {
            c.close();
        }
    }

    /** All contents infos, oldest download first; with an id, only that content's. */
    public synchronized boolean getContentsInfoList(ArrayList<ContentsInfo> out, String contentsId) {
        // Without an id, rows come oldest download first; with an id there is at most one row,
        // since content_id is the key.
        Cursor c = contentsId == null
                ? db().rawQuery("SELECT data FROM contents_info ORDER BY download_date", null)
                : db().rawQuery("SELECT data FROM contents_info WHERE content_id = ?", new String[]{contentsId});
        try {
            while (c.moveToNext()) {
                ContentsInfo info = fromJson(c.getString(0), ContentsInfo.class);
                // Unreadable rows are skipped, so out may gain fewer entries than there are rows;
                // the result is always true.
                if (info != null) {
                    out.add(info);
                }
            }
        } finally {
            c.close();
        }
        return true;
    }

    public synchronized void deleteContentsInfo(String contentsId) {
        db().delete("contents_info", "content_id = ?", new String[]{contentsId});
    }

    public synchronized void deleteDownloadedContents(String contentsId) {
        // Removes the contents info and every named value of the content (KEY, ISSUE,
        // COVER_TIMESTAMP and any others); resume pages and shelf records remain.
        deleteContentsInfo(contentsId);
        db().delete("contents_values", "content_id = ?", new String[]{contentsId});
    }

    public synchronized Date getDownloadDate(String contentsId) {
        Cursor c = db().rawQuery("SELECT download_date FROM contents_info WHERE content_id = ?", new String[]{contentsId});
        try {
            // Null when the content was never added.
            return c.moveToFirst() ? new Date(c.getLong(0)) : null;
        } finally {
            c.close();
        }
    }

    public synchronized Date getLastAccessDate(String contentsId) {
        // Falls back to the download date when the content was never opened; null when neither
        // date exists.
        Date open = getLastOpenDate(contentsId);
        return open != null ? open : getDownloadDate(contentsId);
    }

    /** One named value of a content (e.g. "COVER_URL", "PREVIEW"), or null. */
    public synchronized String getContentsInfo(String contentsId, String name) {
        // Same name as the one-argument getContentsInfo, but this form reads a single named text
        // value from contents_values.
        Cursor c = db().rawQuery("SELECT value FROM contents_values WHERE content_id = ? AND name = ?",
                new String[]{contentsId, name});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public synchronized void setContentsValue(String contentsId, String name, String value) {
        ContentValues cv = new ContentValues();
        cv.put("content_id", contentsId);
        cv.put("name", name);
        cv.put("value", value);
        // Replaces only this name's row for the content; a null value is stored as NULL and reads
        // back as null.
        db().insertWithOnConflict("contents_values", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String getContentsKey(String contentsId) {
        return getContentsInfo(contentsId, "KEY");
    }

    public void updateIssue(String contentsId, String issue) {
        setContentsValue(contentsId, "ISSUE", issue);
    }

    public void saveCoverTimestamp(String contentsId, long timestamp) {
        setContentsValue(contentsId, "COVER_TIMESTAMP", String.valueOf(timestamp));
    }

    public synchronized void getCoverTimestamps(HashMap<String, Long> out) {
        Cursor c = db().rawQuery("SELECT content_id, value FROM contents_values WHERE name = ?",
                new String[]{"COVER_TIMESTAMP"});
        try {
            while (c.moveToNext()) {
                // saveCoverTimestamp stores the values as decimal text; Long.valueOf throws on any
                // value that is not.
                out.put(c.getString(0), Long.valueOf(c.getString(1)));
            }
        } finally {
            c.close();
        }
    }

    /** The downloaded contents, as items of the downloaded list. Returns how many. */
    public synchronized int loadDownloadedContents(Map<String, MGDownloadedContentsListItem> out) {
        int count = 0;
        Cursor c = db().rawQuery("SELECT content_id FROM contents_info", null);
        try {
            while (c.moveToNext()) {
                String id = c.getString(0);
                // The record's flag tells a look-inside download (MGContentsManager#setDownloadedStatus).
                ContentsInfo info = getContentsInfo(id);
                // Each id is looked up again through getContentsInfo to get the parsed info for
                // the list item.
                out.put(id, new MGDownloadedContentsListItem(id, info.lookInside, info.contentVersion));
                count++;
            }
        } finally {
            c.close();
        }
        return count;
    }

    // ---- the contents list (online contents) ----

    public void clearOnlineContents(SQLiteDatabase db) {
        // Uses the caller's handle so it can run inside the caller's transaction; it is not
        // synchronized.
        db.delete("online_contents", null, null);
    }

    public void insertOnlineContents(SQLiteDatabase db, ArrayList<MGOnlineContentsListItemForDBStore> items) {
        for (MGOnlineContentsListItemForDBStore item : items) {
            ContentValues cv = new ContentValues();
            cv.put("id", item.id);
            // saved is always 1. CONFLICT_REPLACE deletes an existing row and inserts a new one,
            // so a replaced item gets a new rowid and moves to the end of loadOnlineContents's
            // order.
            cv.put("interest", item.rank);
            cv.put("saved", 1);
            cv.put("data", gson.toJson(item));
            db.insertWithOnConflict("online_contents", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /** Rows of the interest number that the next list answer will send again. */
    public List<String> getIdsNeedingUpdate(SQLiteDatabase db, int interestNumber) {
        List<String> ids = new ArrayList<String>();
        // The number is bound as text, and SQLite still matches it, because the interest column's
        // INTEGER affinity turns the operand into a number before comparing.
        Cursor c = db.rawQuery("SELECT id FROM online_contents WHERE interest = ?",
                new String[]{String.valueOf(interestNumber)});
        try {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    public void clearContents(SQLiteDatabase db, int interestNumber) {
        // Removes every row whose interest equals the number, compared the same way as in
        // getIdsNeedingUpdate.
        db.delete("online_contents", "interest = ?", new String[]{String.valueOf(interestNumber)});
    }

    /** Keeps only the given ids of the contents list. */
    public void processContentsIds(SQLiteDatabase db, List<String> contentsIds) {
        // Each stored id is looked up in contentsIds with List.contains, a linear scan, so the
        // cost grows with both sizes. Ids in contentsIds that are not stored are ignored, and
        // nothing is added.
        for (String id : getIdsNeedingUpdate(db)) {
            if (!contentsIds.contains(id)) {
                db.delete("online_contents", "id = ?", new String[]{id});
            }
        }
    }

    /**
     * Returns every id in online_contents, unfiltered; processContentsIds checks each one.
     */
    List<String> getIdsNeedingUpdate(SQLiteDatabase db) {
        List<String> ids = new ArrayList<String>();
        Cursor c = db.rawQuery("SELECT id FROM online_contents", null);
        try {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    public synchronized boolean hasTotalItem(String contentsId) {
        // True when the content is in the stored list at all.
        Cursor c = db().rawQuery("SELECT 1 FROM online_contents WHERE id = ?", new String[]{contentsId});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public synchronized boolean hasSavedItem(String contentsId) {
        // insertOnlineContents writes saved as 1 for every row it adds, so for those rows this
        // gives the same answer as hasTotalItem.
        Cursor c = db().rawQuery("SELECT 1 FROM online_contents WHERE id = ? AND saved = 1", new String[]{contentsId});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public synchronized void updateTotalItem(MGOnlineContentsListItemForDBStore item) {
        // Goes through insertOnlineContents with a one-item list, so the row is replaced and gets
        // a new rowid.
        insertOnlineContents(db(), new ArrayList<MGOnlineContentsListItemForDBStore>(Collections.singletonList(item)));
    }

    public synchronized void updateSavedItem(MGOnlineContentsListItemForDBStore item) {
        // Same write as updateTotalItem; both set saved to 1.
        updateTotalItem(item);
    }

    /**
     * Reads up to limit rows of the contents list from offset into out, as items; returns how
     * many were read.
     */
    public synchronized int loadOnlineContents(HashMap<String, MGOnlineContentsListItem> out,
            ReentrantReadWriteLock.ReadLock readLock, ReentrantReadWriteLock.WriteLock writeLock, int offset, int limit) {
        // ORDER BY rowid gives a stable order for paging: offset 100 with limit 50 reads the 101st
        // to the 150th rows.
        Cursor c = db().rawQuery("SELECT data FROM online_contents ORDER BY rowid LIMIT ? OFFSET ?",
                new String[]{String.valueOf(limit), String.valueOf(offset)});
        int count = 0;
        try {
            while (c.moveToNext()) {
                // Rows are counted before parsing, so an unreadable row still advances the
                // caller's offset while adding nothing to out. A later row with the same id
                // overwrites the earlier entry in out.
                count++;
                MGOnlineContentsListItemForDBStore s = fromJson(c.getString(0), MGOnlineContentsListItemForDBStore.class);
                if (s == null) {
                    continue;
                }
                // Each item gets the caller's read and write locks.
                out.put(s.id, toListItem(s, readLock, writeLock));
            }
        } finally {
            c.close();
        }
        return count;
    }

    /** The item a stored row was made from (the reverse of setFromItem). */
    MGOnlineContentsListItem toListItem(MGOnlineContentsListItemForDBStore s,
            ReentrantReadWriteLock.ReadLock readLock, ReentrantReadWriteLock.WriteLock writeLock) {
        // Array fields become new growable ArrayLists, and a null array stays null.
        ArrayList<MGOnlineContentsListItem.TagGroup> tagGroups = s.tagGroups == null ? null
                : new ArrayList<MGOnlineContentsListItem.TagGroup>(java.util.Arrays.asList(s.tagGroups));
        return new MGOnlineContentsListItem(s.id, s.publisher, s.label, s.category, s.timestamp, s.contentId,
                s.coverUrl, s.name, s.volume, s.description, s.seriesName, s.pubDate, s.keyword, s.iconUrl,
                s.imageUrl, s.status, s.brand, s.sortOrder, s.startDate, s.endDate, s.title, s.subtitle, s.author,
                tagGroups, s.isNew, s.hasPreview, s.releaseDate, s.purchased, s.pageCount, s.rank, null, this,
                toList(s.categories), null, s.free, s.hidden, toList(s.authors), toList(s.genres), s.url,
                s.thumbnailUrl, s.detailUrl, s.viewCount, s.finished, s.summary, s.adult, readLock, writeLock);
    }

    static ArrayList<String> toList(String[] array) {
        // Copies into a growable list, since Arrays.asList alone gives a fixed-size view.
        return array == null ? null : new ArrayList<String>(java.util.Arrays.asList(array));
    }

    /** The stored row of a content of the list, or null. */
    MGOnlineContentsListItemForDBStore loadStoredItem(SQLiteDatabase db, String contentsId) {
        // Null both when there is no row and when the JSON cannot be read; callers treat both as
        // not stored.
        Cursor c = db.rawQuery("SELECT data FROM online_contents WHERE id = ?", new String[]{contentsId});
        try {
            return c.moveToFirst() ? fromJson(c.getString(0), MGOnlineContentsListItemForDBStore.class) : null;
        } finally {
            c.close();
        }
    }

    void storeItem(SQLiteDatabase db, MGOnlineContentsListItemForDBStore item) {
        ContentValues cv = new ContentValues();
        cv.put("data", gson.toJson(item));
        // Writes only the data column, so interest and saved keep what insertOnlineContents set
        // and the rowid stays, unlike a replace. A missing row is a silent no-op.
        db.update("online_contents", cv, "id = ?", new String[]{item.id});
    }

    /**
     * Writes the purchase state of a stored content (the fields MGOnlineContentsListItemForDBStore
     * keeps them in, as setFromItem fills them); false when the content is not stored.
     */
    public boolean updateContentsStatus(SQLiteDatabase db, String contentsId, boolean purchased, Date purchasedDate,
            int currency, String price, String coinPrice, String rewardCoin, String ppvPrice, String parentId,
            boolean purchasedExternally, boolean issued) {
        // Reads the whole JSON object, changes it and writes it back, so fields not set below keep
        // their stored values.
        MGOnlineContentsListItemForDBStore item = loadStoredItem(db, contentsId);
        if (item == null) {
            return false;
        }
        item.hasPreview = purchased;
        item.releaseDate = purchasedDate;
        item.volume = currency;
        item.name = price;
        item.description = coinPrice;
        item.seriesName = rewardCoin;
        item.pubDate = ppvPrice;
        item.author = parentId;
        item.hidden = purchasedExternally;
        item.free = issued;
        storeItem(db, item);
        return true;
    }

    /** Writes the pending state (kept as the item's rank) of a stored content. */
    public boolean updatePendingState(SQLiteDatabase db, String contentsId, int state) {
        MGOnlineContentsListItemForDBStore item = loadStoredItem(db, contentsId);
        if (item == null) {
            return false;
        }
        // Only the rank in the JSON changes. The interest column keeps the rank written at
        // insertion, so getIdsNeedingUpdate and clearContents still see the old number.
        item.rank = state;
        storeItem(db, item);
        return true;
    }

    /** Removes contents from the stored list. */
    public void deleteContents(SQLiteDatabase db, List<String> contentsIds) {
        // Ids that are not stored are ignored.
        for (String id : contentsIds) {
            db.delete("online_contents", "id = ?", new String[]{id});
        }
    }

    /** Clears the reading status of every content of the shelf. */
    public synchronized void clearContentsStatus() {
        ContentValues cv = new ContentValues();
        // Sets status to 0 on every record; unlike saveBookStatus, it leaves finished and changed
        // as they were.
        cv.put("status", 0);
        db().update("shelf_contents", cv, null, null);
    }

    // ---- subscriptions ----

    public List<PurchasedSubscriptionInfo> getPurchasedSubscriptions(SQLiteDatabase db) {
        List<PurchasedSubscriptionInfo> list = new ArrayList<PurchasedSubscriptionInfo>();
        // Uses the caller's handle and takes no lock; NULL dates become null fields.
        Cursor c = db.rawQuery("SELECT content_id, original_purchase, expires, locked FROM purchased_subscriptions", null);
        try {
            while (c.moveToNext()) {
                list.add(new PurchasedSubscriptionInfo(c.getString(0), c.isNull(1) ? null : new Date(c.getLong(1)),
                        c.isNull(2) ? null : new Date(c.getLong(2)), c.getInt(3) != 0));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Locks a subscription the server no longer lists; true when it was not locked yet. */
    public boolean lockSubscription(SQLiteDatabase db, String contentsId) {
        ContentValues cv = new ContentValues();
        cv.put("locked", 1);
        // The locked = 0 condition makes a second lock report false, because only a first lock
        // changes a row.
        return db.update("purchased_subscriptions", cv, "content_id = ? AND locked = 0", new String[]{contentsId}) > 0;
    }

    /** Stores the period of a subscription; true when it changed. */
    public boolean updatePurchasedSubscription(SQLiteDatabase db, PurchasedSubscriptionInfo info) {
        // A stored row counts as unchanged only when id and locked match and both dates are
        // non-null and equal, so a stored row with a null date is always rewritten. Example: same
        // id, locked false and same expiry, but a null original purchase date on both sides,
        // rewrites the row and returns true.
        for (PurchasedSubscriptionInfo old : getPurchasedSubscriptions(db)) {
            if (old.contentsId.equals(info.contentsId) && old.locked == info.locked
                    && old.originalPurchaseDate != null && old.originalPurchaseDate.equals(info.originalPurchaseDate)
                    && old.expiresDate != null && old.expiresDate.equals(info.expiresDate)) {
                return false;
            }
        }
        ContentValues cv = new ContentValues();
        cv.put("content_id", info.contentsId);
        cv.put("original_purchase", info.originalPurchaseDate == null ? null : info.originalPurchaseDate.getTime());
        cv.put("expires", info.expiresDate == null ? null : info.expiresDate.getTime());
        cv.put("locked", info.locked ? 1 : 0);
        // CONFLICT_REPLACE creates or overwrites the row; true when the write succeeded.
        return db.insertWithOnConflict("purchased_subscriptions", null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /** Ids of the purchased contents of the stored list. */
    public synchronized ArrayList<String> getPurchasedList() {
        ArrayList<String> ids = new ArrayList<String>();
        // Parses every stored row to read its purchased flag; rows that cannot be parsed are
        // skipped.
        Cursor c = db().rawQuery("SELECT data FROM online_contents", null);
        try {
            while (c.moveToNext()) {
                MGOnlineContentsListItemForDBStore s = fromJson(c.getString(0), MGOnlineContentsListItemForDBStore.class);
                if (s != null && s.purchased) {
                    ids.add(s.id);
                }
            }
        } finally {
            c.close();
        }
        return ids;
    }

    /** Stores one item of the list (e.g. a content opened from the store). */
    public void saveContent(MGOnlineContentsListItem item) {
        // setFromItem returns the store object, which updateTotalItem then writes.
        updateTotalItem(new MGOnlineContentsListItemForDBStore().setFromItem(item));
    }

    // ---- store screens ----

    public ArrayList<MGLightContentsListItem> getCheckedContents() {
        return loadList("CHECKED_CONTENTS", new TypeToken<ArrayList<MGLightContentsListItem>>() {}.getType());
    }

    public void setCheckedContents(List<MGLightContentsListItem> list) {
        saveList("CHECKED_CONTENTS", list);
    }

    public void saveFreeRecommendContents(List<MGLightContentsListItem> items, String day) {
        // The items and their day are stored under separate keys in two writes.
        saveList("FREE_RECOMMEND_CONTENTS", items);
        setSettingValue("APP_DATA_KEY_DATE_OF_RECOMMEND_FREE_CONTENTS", day);
    }

    public ArrayList<String> getTagList() {
        return loadList("TAG_LIST", new TypeToken<ArrayList<String>>() {}.getType());
    }

    public ArrayList<SectionItem> getSectionItems(String key) {
        // Each key gets its own SECTIONS: entry; an unknown key gives an empty list.
        return loadList("SECTIONS:" + key, new TypeToken<ArrayList<SectionItem>>() {}.getType());
    }

    public void saveSectionItems(String key, List<SectionItem> items) {
        saveList("SECTIONS:" + key, items);
    }

    public void saveStoreItems(String key, ArrayList<StoreItem> items) {
        saveList("STORE_ITEMS:" + key, items);
    }

    /** The stored items of one section: those whose sequence is the section's order. */
    public ArrayList<StoreItem> getStoreItems(String key, int sectionOrder) {
        ArrayList<StoreItem> items = new ArrayList<StoreItem>();
        // Filters the whole stored list on each call: only items whose getSequence equals
        // sectionOrder are returned, in stored order.
        for (StoreItem item : this.<StoreItem>loadList("STORE_ITEMS:" + key,
                new TypeToken<ArrayList<StoreItem>>() {}.getType())) {
            if (item.getSequence() == sectionOrder) {
                items.add(item);
            }
        }
        return items;
    }

    public boolean loadRecommendItems(String key, List<AigentRecommendItem> out) {
        ArrayList<AigentRecommendItem> list = loadList("RECOMMEND:" + key,
                new TypeToken<ArrayList<AigentRecommendItem>>() {}.getType());
        // Adds to out and returns true only when something was stored; a missing or broken value
        // adds nothing and returns false.
        out.addAll(list);
        return !list.isEmpty();
    }

    /** Recommendations kept for a category pair. */
    public boolean queryRecommendItems(String key, List<AigentRecommendItem> out, String cat, String xcat) {
        // Builds RECOMMEND:key:cat:xcat: key "ap111" with cat "a" and xcat "b" reads
        // "RECOMMEND:ap111:a:b", the key saveRecommendItems writes for a and b.
        return loadRecommendItems(key + ":" + cat + ":" + xcat, out);
    }

    public void saveRecommendItems(List<AigentRecommendItem> items, String cat, String xcat) {
        saveList("RECOMMEND:ap111:" + cat + ":" + xcat, items);
    }

    public void loadRssItems(ArrayList<RssItem> out) {
        // Appends to out instead of replacing what out already holds.
        out.addAll(this.<RssItem>loadList("RSS_ITEMS", new TypeToken<ArrayList<RssItem>>() {}.getType()));
    }

    public void saveRssItems(ArrayList<RssItem> items) {
        saveList("RSS_ITEMS", items);
    }

    // ---- rental works and rights ----

    public Map<String, RentalWorkStatus> getRentalWorkStatusMap() {
        // All rental statuses live in one JSON map under one key. LinkedHashMap keeps their stored
        // order, and a missing or broken value gives an empty map.
        Map<String, RentalWorkStatus> map = fromJson(getSettingValue("RENTAL_WORK_STATUS"),
                new TypeToken<LinkedHashMap<String, RentalWorkStatus>>() {}.getType());
        return map != null ? map : new LinkedHashMap<String, RentalWorkStatus>();
    }

    public RentalWorkStatus getRentalWorkStatus(String workId) {
        return getRentalWorkStatusMap().get(workId);
    }

    void putRentalWorkStatus(RentalWorkStatus status) {
        Map<String, RentalWorkStatus> map = getRentalWorkStatusMap();
        // Whole-map read, change and write: the status replaces any earlier one with the same
        // workId, and the full map is written back.
        map.put(status.workId, status);
        setSettingValue("RENTAL_WORK_STATUS", gson.toJson(map));
    }

    public void insertRentalWorkStatus(String workId, String contentsId, int rentedVolume, String nextEpisodeId,
            int nextVolume, String publishAt, int episodeCount) {
        // A fresh status with a null label and request code 0, which replaces whatever was stored
        // for the work.
        putRentalWorkStatus(new RentalWorkStatus(workId, contentsId, rentedVolume, nextEpisodeId, nextVolume, null,
                publishAt, episodeCount, 0, null, null, null, 0));
    }

    public void updateRentalWorkStatus(String workId, String contentsId, int rentedVolume, String nextEpisodeId,
            int nextVolume, String publishAt) {
        RentalWorkStatus old = getRentalWorkStatus(workId);
        // The label, episode count and alarm request code carry over from the stored status when
        // there is one; the other values come from the arguments.
        putRentalWorkStatus(new RentalWorkStatus(workId, contentsId, rentedVolume, nextEpisodeId, nextVolume,
                old == null ? null : old.nextEpisodeLabel, publishAt, old == null ? 0 : old.episodeCount,
                old == null ? 0 : old.alarmRequestCode, null, null, null, 0));
    }

    public void setRentedVolume(String workId, int volume) {
        RentalWorkStatus old = getRentalWorkStatus(workId);
        // Does nothing for a work with no stored status.
        if (old != null) {
            putRentalWorkStatus(new RentalWorkStatus(old.workId, old.contentsId, volume, old.nextEpisodeId,
                    old.nextVolume, old.nextEpisodeLabel, old.publishAt, old.episodeCount, old.alarmRequestCode,
                    null, null, null, 0));
        }
    }

    public void setAlarmRequestCode(String workId, int requestCode) {
        RentalWorkStatus old = getRentalWorkStatus(workId);
        if (old != null) {
            // Copies every stored value except the request code; does nothing when the work has no
            // status.
            putRentalWorkStatus(new RentalWorkStatus(old.workId, old.contentsId, old.rentedVolume, old.nextEpisodeId,
                    old.nextVolume, old.nextEpisodeLabel, old.publishAt, old.episodeCount, requestCode,
                    null, null, null, 0));
        }
    }

    /** Remembers the state of a rental work's end screen. */
    public void setRentalWorkState(String workId, int state) {
        // Kept as decimal text under a per-work key, apart from the rental status map.
        setSettingValue("RENTAL_WORK_STATE:" + workId, String.valueOf(state));
    }

    public void setEnqueteAnswered(String enqueteId) {
        // Stores the text "true" under a per-enquete key.
        setSettingValue("ENQUETE_ANSWERED:" + enqueteId, "true");
    }

    public RentalWorkStatus getRentalWork(String workId) {
        return getRentalWorkStatus(workId);
    }

    /**
     * Keeps the rental right of a content, so getPpvRentalRight and getRightId answer for it
     * without the server. The work id is not kept.
     */
    public void saveRentalRight(String contentsId, String workId, int rightId, Date rentalDate, Date expirationDate) {
        // Two entries are written: the right as JSON and its id as text. The dates use
        // PpvRentalRight's own format, so the JSON reads back through it.
        setSettingValue("PPV_RENTAL_RIGHT:" + contentsId, gson.toJson(new PpvRentalRight(rightId, contentsId, null,
                formatRentalDate(rentalDate), formatRentalDate(expirationDate), 0)));
        setSettingValue("PPV_RIGHT_ID:" + contentsId, String.valueOf(rightId));
    }

    /** A date in the form PpvRentalRight reads back; null stays null. */
    static String formatRentalDate(Date date) {
        if (date == null) {
            return null;
        }
        // Formats under a lock on the shared format object, so no two threads use it at once
        // through this method.
        synchronized (PpvRentalRight.dateFormat) {
            return PpvRentalRight.dateFormat.format(date);
        }
    }

    /** Remembers how many episodes of a work are unread (0 once it has been opened). */
    public void updateUnreadCount(String workId, int count) {
        // Decimal text under a per-work key; a later call replaces it.
        setSettingValue("UNREAD_COUNT:" + workId, String.valueOf(count));
    }

    public PpvRentalRight getPpvRentalRight(String contentsId) {
        // Null when no right was saved for the content or its JSON cannot be read.
        return fromJson(getSettingValue("PPV_RENTAL_RIGHT:" + contentsId), PpvRentalRight.class);
    }

    /** The id of the pay-per-view right of a content, or -1. */
    public int getRightId(String contentsId) {
        String value = getSettingValue("PPV_RIGHT_ID:" + contentsId);
        // -1 when absent; a stored value that is not an integer throws NumberFormatException.
        return value == null ? -1 : Integer.parseInt(value);
    }
}
