/*
 * Keeps the list of bookshelves and each shelf's book IDs in the database behind one process-wide
 * read/write lock, and caches per-book details taken from the contents list. Setup order matters:
 * the five-argument constructor stores the database, purchase, network and resource handles in
 * static fields, and loadPresetResources reads the preset arrays. Only after that can getInstance
 * build the singleton and, when the database holds no shelves, create the preset shelves. Reads
 * take the read lock, while changes take the write lock and notify registered DataSetObservers.
 * arrangeEachSeriesShelves regroups the main shelf's books into one shelf per artist value and
 * lists one representative book per group on the series shelf.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.bookshelf.Bookshelf.ShelfType;
import com.talbeza.android.sh_jumpstore.bookshelf.Bookshelf.SortOrder;
import com.talbeza.android.sh_jumpstore.bookshelf.Bookshelf.SortType;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager.ContentsListOperationRunner;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem.ContentsType;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.util.BookInfoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 本棚に関するDB処理を提供する。
 *
 */
public class BookshelfDB {

    // インスタンスキャッシュ
    public static BookshelfDB instance;

    /**
     * Snapshots filled only by refreshCache while it holds the write lock; they stay null until
     * refreshCache first runs, and getLastOpenDate checks for that null.
     */
    public static volatile List<String> cachedShelfIds;
    public static volatile List<String> cachedHiddenSeries;
    public static volatile Map<String, Date> cachedLastOpenDates;


    /**
     * The three preset arrays are parallel and share one index: createPresetShelves reads titles,
     * descriptions and type ordinals at the same position, so all three must have at least as many
     * entries as presetShelfTitles.
     */
    public static String[] presetShelfTitles;      // プリセットの本棚のタイトル
    public static String[] presetShelfDescs;       // プリセットの本棚の説明文
    public static int[] presetShelfTypes;          // プリセットの本棚の種類
    /**
     * Shared by every instance and by the static helpers; the no-argument constructor used by
     * getInstance leaves it untouched, so the five-argument constructor must have set it first.
     */
    public static volatile MGDatabaseManager databaseManager;
    /**
     * Set by the five-argument constructor and cleared by getInstance once presets are created,
     * after which loadPresetResources cannot read from it until a constructor sets it again.
     */
    public static Resources resources;
    public static PresetShelfBuilder presetShelfBuilder;
    public static volatile MGPurchaseContentsManager purchaseContentsManager;
    public static volatile NetworkConnection networkConnection;
    /**
     * Latest last-open date per each-series shelf, keyed by shelf name and rebuilt from scratch by
     * updateSeriesDates; getLocalLatestDate looks entries up by the key from getBookKey.
     */
    public static final Map<String, Date> localLatestDates = new HashMap<String, Date>();
    /**
     * Same layout as localLatestDates, but filled by updateSeriesDatesFromContents from contents
     * available dates; read through getLatestDate.
     */
    public static final Map<String, Date> latestDates = new HashMap<String, Date>();
    /**
     * One entry per content ID, created on first lookup by getShelfBookInfo; this class adds
     * entries but never removes them.
     */
    public static final Map<String, ShelfBookInfo> shelfBookInfoCache = new ConcurrentHashMap<String, ShelfBookInfo>();  // 棚本に関するキャッシュ情報
    /**
     * Reentrant, so a thread holding the write lock may also take the read lock or retake the
     * write lock, as saveShelves and saveShelf do through loadShelves and saveShelves. A thread
     * holding only the read lock cannot move up to the write lock.
     */
    public static final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    public static final ReentrantReadWriteLock.ReadLock readLock = rwLock.readLock();
    public static final ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();

    /**
     * Notified after shelf lists or shelf contents are written, so views backed by this data can
     * reload.
     */
    public final DataSetObservable observers = new DataSetObservable();

    /**
     * 初回の起動時に初期化する。
     */
    public static synchronized BookshelfDB getInstance() {
        // Synchronized, so concurrent first calls build only one instance; later calls return it
        // without touching the database.
        if (instance != null) {
            // 初期済みの場合はインスタンスを返す
            return instance;
        }

        // The instance is published before the shelves are loaded, because createPresetShelves
        // reads the static instance field.
        instance = new BookshelfDB();

        // The database handle must already be set by the five-argument constructor, and on an
        // empty database the preset arrays must already be loaded, or this path fails.
        ArrayList<Bookshelf> shelves = instance.loadShelvesFromDb();
        if (shelves == null || shelves.isEmpty()) {
            // プリセット本棚の作成を行う
            createPresetShelves();
            // Cleared only on the path that created presets; if the database already held shelves,
            // resources keeps its value.
            resources = null;
        }

        return instance;
    }

    /**
     * プリセットの本棚を作成する。
     */
    public static void createPresetShelves() {
        // Precondition: instance and the preset arrays are set. For example, with three titles and
        // type ordinals that include the series type once, three shelves are built and only the
        // series one gets title-reading sort in ascending order.
        ArrayList<Bookshelf> shelves = new ArrayList<Bookshelf>();
        for (int index = 0; index < presetShelfTitles.length; index++) {

            // 本棚の表示順
            SortType shelfSort = ShelfConfig.sortType;
            // Every preset except the series shelf takes its sort type and order from the current
            // ShelfConfig values.
            SortOrder order = ShelfConfig.sortOrder;

            if (ShelfType.fromOrdinal(presetShelfTypes[index]) == Bookshelf.ShelfType.SERIES_SHELF) {
                // シリーズ本棚は特別扱い
                shelfSort = SortType.SERIES_SHELF_TITLE_HURIGANA;
                order = SortOrder.ASC;
            }

            // The null first argument and the shared instance are passed through to Bookshelf
            // unchanged.
            shelves.add(new Bookshelf(null,
                    presetShelfTitles[index],
                    presetShelfDescs[index],
                    shelfSort,
                    ShelfType.fromOrdinal(presetShelfTypes[index]),
                    instance,
                    order));
        }

        // データベースに保存する
        instance.saveShelves(shelves);
        // Called after saveShelves, which deletes any stored shelf missing from this list; this
        // call then clears the book entries of each new preset shelf but deletes no shelf rows.
        instance.removeShelves(shelves);

        // 追加のプリセット処理があれば行う
        if (!shelves.isEmpty() && presetShelfBuilder != null) {
            // Runs only when at least one preset exists, and receives the same list that was just
            // saved.
            presetShelfBuilder.buildPresetShelves(shelves);
        }
    }

    /**
     * コンストラクタ
     */
    public BookshelfDB() {
    }

    /**
     * DBにアクセスして、並べ替えた本棚の一覧を返す。null でないことが保証される。
     */
    public ArrayList<Bookshelf> getSortedShelves() {
        // Stored order comes from getShelves(false); the result is passed through sortShelves,
        // which drops shelves whose type ordinal is not 1 to 4.
        ArrayList<Bookshelf> shelves = loadShelvesFromDb();
        if (shelves == null) {
            shelves = new ArrayList<Bookshelf>();
        }
        // An empty or null database result yields an empty list, so callers may iterate without a
        // null check.
        return ShelfUtils.sortShelves(shelves);
    }

    /**
     * シリーズごとの本棚の数を返す。
     */
    public int getEachSeriesShelfCount() {
        // Loads and sorts the full shelf list on each call, so it costs a database read each time.
        int count = 0;
        for (Bookshelf shelf : getSortedShelves()) {
            if (shelf.getShelfType() == ShelfType.EACH_SERIES_SHELF) {
                count++;
            }
        }
        return count;
    }

    /**
     * 最初のシリーズごとの本棚のインデックスを返す。存在しない場合は本棚の数を返す。
     */
    public int getFirstEachSeriesShelfIndex() {
        // The loop stops right after reading the first each-series shelf, without counting it.
        // With types [all, series, each-series, each-series], next() returns two non-matching
        // shelves (index becomes 2), then the match ends the loop and 2 is returned; with no match
        // the count equals the list size.
        Iterator<Bookshelf> iterator = getSortedShelves().iterator();
        int index = 0;
        while (iterator.hasNext() && iterator.next().getShelfType() != ShelfType.EACH_SERIES_SHELF) {
            index++;
        }
        return index;
    }

    /**
     * データベースから本棚のリストを読み込み、並べ替えて返す。
     * @return データベースに保存された本棚のリスト
     */
    public ArrayList<Bookshelf> loadShelves() {
        // Differs from loadShelvesFromDb only in passing true to getShelves and in always
        // returning a sorted, non-null list.
        ArrayList<Bookshelf> shelves;
        readLock.lock();
        try {
            shelves = databaseManager.getShelves(true);
        } finally {
            readLock.unlock();
        }
        if (shelves == null) {
            shelves = new ArrayList<Bookshelf>();
        }
        return ShelfUtils.sortShelves(shelves);
    }

    /**
     * データベースに保存されている本棚の UUID の一覧を返す。
     *
     * @return すべての本棚の UUID の一覧
     */
    public ArrayList<String> getAllShelfIds() {
        // Returns whatever the database manager gives, without the empty-list fallback used by
        // loadShelves.
        readLock.lock();
        try {
            return databaseManager.getAllShelfIds();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * メイン本棚を返す。
     * @return メイン本棚
     */
    public Bookshelf getMainShelf() {
        // Searches the unsorted list from loadShelvesFromDb and returns the first shelf of type
        // ALL_SHELF.
        ArrayList <Bookshelf> shelves = loadShelvesFromDb();
        for (Bookshelf shelf : shelves) {
            if (shelf.getShelfType() == ShelfType.ALL_SHELF) {
                return shelf;
            }
        }
        // Throws instead of returning null, so callers can rely on a non-null main shelf or must
        // catch the exception.
        throw new IllegalStateException("BookshelfDB: Main shelf dose not exist!!");
    }

    /**
     * メイン本棚の並べ替え後のインデックスを返す。
     */
    public int getMainShelfIndex() {
        // The index is taken from the same sorted order that getShelfAt uses, so getShelfAt of
        // this index returns the main shelf.
        ArrayList<Bookshelf> shelves = getSortedShelves();
        for (int index = 0; index < shelves.size(); index++) {
            Bookshelf shelf = shelves.get(index);
            if (shelf.getShelfType() == ShelfType.ALL_SHELF){
                // メイン本棚のインデックスを返す
                return index;
            }
        }
        throw new IllegalStateException("BookshelfDB: Main shelf dose not exist!!");
    }

    /**
     * シリーズ本棚を返す。存在しない場合は IllegalStateException を投げる。
     * @return シリーズ本棚
     */
    public Bookshelf getSeriesShelf() {
        // Returns the first SERIES_SHELF found in stored order; getSeriesShelfNames and
        // arrangeEachSeriesShelves depend on it and fail with this exception when none exists.
        ArrayList <Bookshelf> shelves = loadShelvesFromDb();
        for (Bookshelf shelf : shelves) {
            if (shelf.getShelfType() == ShelfType.SERIES_SHELF) {
                return shelf;
            }
        }
        throw new IllegalStateException("BookshelfDB: Series shelf dose not exist!!");
    }

    /**
     * Position of the series shelf within the sorted list from getSortedShelves, consistent with
     * getShelfAt; throws IllegalStateException when no shelf has the series type.
     */
    public int getSeriesShelfIndex() {
        ArrayList<Bookshelf> shelves = getSortedShelves();
        for (int index = 0; index < shelves.size(); index++) {
            Bookshelf shelf = shelves.get(index);
            if (shelf.getShelfType() == ShelfType.SERIES_SHELF) {
                // シリーズ本棚のインデックスを返す
                return index;
            }
        }
        throw new IllegalStateException("BookshelfDB: Series shelf dose not exist!!");
    }

    /**
     * この本棚DBに所属する本棚をすべて削除し、初期化する。
     */
    public void resetShelves() {
        // Deleting shelves, shelf books and shelf settings, then recreating presets, all happens
        // under one write-lock hold so no reader sees a half-reset database; the preset arrays and
        // instance must already be set.
        writeLock.lock();
        try {
            databaseManager.deleteAllShelves();
            databaseManager.deleteAllShelfBooks();
            databaseManager.deleteAllShelfSettings();
            createPresetShelves();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Writes only static fields, so constructing a second instance replaces the handles used by
     * every existing instance and by the static helpers.
     */
    public BookshelfDB(Context context, MGDatabaseManager databaseManager, MGPurchaseContentsManager purchaseContentsManager, NetworkConnection networkConnection, PresetShelfBuilder builder) {
        resources = context.getResources();
        BookshelfDB.databaseManager = databaseManager;
        BookshelfDB.purchaseContentsManager = purchaseContentsManager;
        BookshelfDB.networkConnection = networkConnection;
        presetShelfBuilder = builder;
    }

    // データベースから本棚情報を読み込む
    public final ArrayList<Bookshelf> loadShelvesFromDb() {
        // Can return null or an empty list when nothing is stored; getInstance treats both as a
        // fresh database.
        readLock.lock();
        try {
            return databaseManager.getShelves(false);
        } finally {
            readLock.unlock();
        }
    }

    // リソースから定数を読み込む
    public void loadPresetResources() {
        // Needs resources to be non-null, so it has to run before getInstance creates presets and
        // clears that field.
        presetShelfTitles = resources.getStringArray(R.array.preset_shelf_title);
        presetShelfDescs = resources.getStringArray(R.array.preset_shelf_desc);
        presetShelfTypes = resources.getIntArray(R.array.preset_shelf_type);
    }

    // シリーズ本棚（シリーズごとの本棚）の最新更新日を更新する(前回オープンを基準とする)
    public final void updateSeriesDates() {
        // クリア
        localLatestDates.clear();

        // Takes no lock of its own; refreshCache calls it while holding the write lock.
        for (Bookshelf eachSeriesShelf : getEachSeriesShelves()) {
            String shelfId = eachSeriesShelf.getUuidString();

            // その棚に属する本の ID リストを取得
            List<String> bookIds = databaseManager.getShelfContents(shelfId, true);

            // Epoch start means a shelf whose books were never opened still gets an entry, with
            // Date(0).
            Date latestDateSeries = new Date(0); // 初期値は 1970-1-1

            // それぞれの本の最新更新日を更新する
            for (String item : bookIds) {
                // Dates come straight from the database, not from the cachedLastOpenDates
                // snapshot; null dates are skipped.
                Date contentDate = databaseManager.getLastOpenDate(item);

                if ((contentDate != null) && contentDate.after(latestDateSeries)) {
                    latestDateSeries = contentDate;
                }
            }

            // Keyed by shelf name, so two each-series shelves with the same name leave only the
            // later one's date.
            localLatestDates.put(eachSeriesShelf.getName(), latestDateSeries);
        }
    }

    // シリーズ本棚（シリーズごとの本棚）の最新更新日を更新する(コンテンツの更新日を基準とする)
    public final void updateSeriesDatesFromContents() {
        // クリア
        latestDates.clear();

        for (Bookshelf eachSeriesShelf : getEachSeriesShelves()) {
            String shelfId = eachSeriesShelf.getUuidString();

            // その棚に属する本の ID リストを取得
            List<String> bookIds = databaseManager.getShelfContents(shelfId, true);

            // Same epoch start as updateSeriesDates, so empty shelves still get an entry.
            Date latestDateSeries = new Date(0); // 初期値は 1970-1-1

            // それぞれの本の最新更新日を更新する
            for (String item : bookIds) {
                // Goes through the per-book cache, so each book's available date is fetched from
                // the contents list only once.
                Date contentDate = fetchLatestUpdateDate(item);

                if ((contentDate != null) && contentDate.after(latestDateSeries)) {
                    latestDateSeries = contentDate;
                }
            }

            latestDates.put(eachSeriesShelf.getName(), latestDateSeries);
        }
    }

    public static ShelfBookInfo getShelfBookInfo(String contentsId) {
        ShelfBookInfo info;
        // containsKey and get are separate calls, so a check followed by a fresh entry is what
        // callers get on a first lookup.
        if (shelfBookInfoCache.containsKey(contentsId)) {
            info = shelfBookInfoCache.get(contentsId);
        } else {
            // 未キャッシュ: ハッシュマップのエントリーを作成
            info = new ShelfBookInfo();
            // A new entry starts with null for object fields and -1 for numeric ones; later
            // getters use those values to tell whether a slot still needs computing.
            info.setContentId(contentsId);
            info.setSeriesName(null);
            info.setSubtitle(null);
            info.setCategory(null);
            info.setDownloadDate(null);
            info.setPurchasedDate(null);
            info.setLastOpenDate(null);
            info.setNote(null);
            info.setProgress(-1);
            info.setRating(-1);
            info.setVolume(null);
            info.setSortIndex(-1);
            info.setAuthor(null);
            info.setTitle(null);
            info.setStatus(-1);
            shelfBookInfoCache.put(contentsId, info);
        }
        return info;
    }

    /**
     * 本の最終閲覧日を返す。キャッシュがあればキャッシュから、なければDBから取得する。
     */
    public static Date getLastOpenDate(String contentsId) {
        // If the snapshot exists, a missing ID yields null with no database fallback; the database
        // is queried only while no snapshot has been loaded.
        Date res;
        readLock.lock();
        try {
            if (cachedLastOpenDates != null) {
                res = cachedLastOpenDates.get(contentsId);
            } else {
                Log.w("PUBLIS", "BookshelfDB: getLastOpenDate: last open date cache is null.");
                res = databaseManager.getLastOpenDate(contentsId);
            }
        } finally {
            readLock.unlock();
        }
        return res;
    }

    /**
     * 最新更新日の集計に用いる本のキーを返す。算出結果はキャッシュする。
     */
    public static String getBookKey(String contentsId) {
        // The key is stored in the entry's author slot and computed once per content ID. A null
        // key is recomputed on every call.
        ShelfBookInfo shelfBookInfo = getShelfBookInfo(contentsId);
        String res = shelfBookInfo.getAuthor();
        if (res == null) {
            // キー用キャッシュに登録
            res = ShelfUtils.getItemSubtitle(contentsId);
            shelfBookInfo.setAuthor(res);
        }
        return res;
    }

    /**
     * 最新更新日（前回オープンを基準とする）を取得する
     */
    public static Date getLocalLatestDate(String contentsId) {

        // キーを取得
        String bookKey = getBookKey(contentsId);

        // キーの作品の最新日を返す
        if (localLatestDates.containsKey(bookKey)) {
            // Matches only when the book's key equals the name of an each-series shelf seen by the
            // last updateSeriesDates run.
            return localLatestDates.get(bookKey);
        }

        // Books without a matching shelf get epoch, so they come before any dated book in an
        // ascending date order.
        return new Date(0);
    }

    /**
     * 最新更新日(実際の更新日を基準とする)を取得する
     */
    public static Date getLatestDate(String contentsId) {

        // キーを取得
        String bookKey = getBookKey(contentsId);

        // キーの作品の最新日を返す
        if (latestDates.containsKey(bookKey)) {
            // Filled by updateSeriesDatesFromContents; falls back to Date(0) as getLocalLatestDate
            // does.
            return latestDates.get(bookKey);
        }

        return new Date(0);
    }

    /**
     * 本の設定値を登録する
     * @param bookId
     * @param status
     */
    public void saveShelfSetting(String bookId, int status) {
        writeLock.lock();
        try {
            // Writes the database only; cached ShelfBookInfo entries are left as they are.
            databaseManager.saveBookStatus(bookId, status);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * bookIdで示される本がデータベースに登録されているかを調べる。
     * @param bookId 本のID
     * @return 登録されていれば true, そうでなければ false
     */
    public boolean isInDatabase(String bookId) {
        readLock.lock();
        try {
            return databaseManager.containsBook(bookId);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * ダウンロード日時を返す。
     */
    public static Date getDownloadDate(String bookId) {
        // The download date read from the database is cached in the entry's last-open-date slot,
        // so later calls return it without a query; a null date is queried again next time.
        ShelfBookInfo shelfBookInfo = getShelfBookInfo(bookId);
        Date date = shelfBookInfo.getLastOpenDate();
        if (date == null) {
            // キャッシュになければDBから取得
            readLock.lock();
            try {
                date = databaseManager.getDownloadDate(bookId);
            } finally {
                readLock.unlock();
            }
            shelfBookInfo.setLastOpenDate(date);
        }
        return date;
    }

    /**
     * 本の更新日を返す。
     */
    public static Date fetchLatestUpdateDate(String bookId) {
        ShelfBookInfo shelfBookInfo = getShelfBookInfo(bookId);
        // The contents-list available date is cached in the entry's purchased-date slot; nothing
        // is cached when no contents item is found.
        Date date = shelfBookInfo.getPurchasedDate();
        if (date == null) {
            // キャッシュになければコンテンツ情報から取得する
            MGOnlineContentsListItem item
                = MGContentsManager.findItem(bookId);
            if (item != null) {
                date = item.getAvailableDate();
                shelfBookInfo.setPurchasedDate(date);
            }
        }
        return date;
    }

    /**
     * 本のカテゴリを返す。コンテンツ情報がなければ null を返す。
     */
    public static BookInfoUtils.Category getBookCategory(String bookId) {
        // キャッシュから取得
        ShelfBookInfo shelfBookInfo = getShelfBookInfo(bookId);
        // Category is computed once per book and cached; a book with no contents item returns null
        // and is looked up again next call.
        BookInfoUtils.Category category = shelfBookInfo.getCategory();
        if (category == null) {
            // キャッシュに未記録なので、算出しキャッシュさせる
            MGOnlineContentsListItem item = MGContentsManager
                    .findItem(bookId);
            if (item != null) {
                // Mapping by type ordinal: 0, 5 and 7 give COMMIC, 1 gives WALLPAPER, and every
                // other ordinal, listed or not, gives NOVEL.
                switch (item.getContentsType().ordinal()) {
                case 0:
                case 5:
                case 7:
                    category = BookInfoUtils.Category.COMMIC;
                    break;

                case 1:
                    category = BookInfoUtils.Category.WALLPAPER;
                    break;

                case 4:
                case 6:
                default:
                    category = BookInfoUtils.Category.NOVEL;
                    break;
                }
                shelfBookInfo.setCategory(category);
            }
        }
        return category;
    }

    /**
     * bookIdに該当するコンテンツ情報を返す。
     */
    public static MGOnlineContentsListItem getContentsItem(String bookId) {
        // Thin pass-through to the contents manager with no caching.
        return MGContentsManager.findItem(bookId);
    }

    /**
     * 指定の棚の本の ID リストを、本棚の種類に応じて絞り込んで返す。
     * @param shelf 対象の本棚
     * @param checkStatus DB から取得する際の条件
     * @return 本の ID のリスト
     */
    public ArrayList<String> getFilteredShelfItems(final Bookshelf shelf, final boolean checkStatus) {
        // Filled inside the callback; the list is returned after runOnContentsList finishes.
        final ArrayList<String> books = new ArrayList<String>();
        ContentsListOperationRunner runner = new ContentsListOperationRunner() {
            @Override
            public int run(List<MGOnlineContentsListItem> itemList) {
                // Write lock rather than read lock, because filterByShelf may call setShelfItems,
                // which needs the write lock; a thread holding only the read lock could not take
                // it.
                writeLock.lock();
                try {
                    ArrayList<String> bookList = databaseManager.getShelfContents(shelf.getUuidString(), checkStatus);
                    books.addAll(filterByShelf(shelf, bookList));
                } finally {
                    writeLock.unlock();
                }
                return 0;
            }
        };
        purchaseContentsManager.runOnContentsList(runner);
        return books;
    }

    /**
     * 本のリストから非表示の本を取り除いて返す。取り除いた本があれば本棚の登録内容も更新する。
     * @param shelf 指定の本棚
     * @param allBooks 本のリスト
     * @return 絞り込んだ本のリスト
     */
    public final ArrayList<String> filterByShelf(Bookshelf shelf, List<String> allBooks) {
        // Copying into a set drops duplicate IDs and loses the stored order, so every result of
        // this method is in hash order.
        final Set<String> books = new HashSet<String>(allBooks);
        // Hidden books are filtered only while contents are not updating, the network is online
        // and the contents list is loaded; otherwise the deduplicated list comes back unfiltered.
        if (!purchaseContentsManager.isUpdatingContents() && !MGConnectionManager.isNetworkOffline()
                && purchaseContentsManager.isContentsListLoaded()) {
            ContentsListOperationRunner runner = new ContentsListOperationRunner() {
                @Override
                public int run(List<MGOnlineContentsListItem> itemList) {
                    Iterator<String> iterator = books.iterator();
                    int removed = 0;
                    while (iterator.hasNext()) {
                        // isHiddenItem treats a missing contents item as hidden, so IDs unknown to
                        // the contents list are removed as well.
                        MGOnlineContentsListItem item = MGContentsManager.findItem(iterator.next());
                        if (isHiddenItem(item)) {
                            iterator.remove();
                            // A flag rather than a count: any removal sets it to 1.
                            removed = 1;
                        }
                    }
                    return removed;
                }
            };
            // A zero result skips rewriting the shelf, so the database is changed only when the
            // callback reported a removal.
            if (purchaseContentsManager.runOnContentsList(runner) == 0) {
                return new ArrayList<String>(books);
            }
            // 取り除いた本がある場合は登録内容を置き換える
            ArrayList<String> filtered = new ArrayList<String>(books);
            // Passing an ArrayList selects the ArrayList overload of setShelfItems, which replaces
            // the stored list and notifies observers.
            setShelfItems(shelf, filtered);
            return filtered;
        }
        return new ArrayList<String>(books);
    }

    /**
     * 本棚に登録されている本のうち、非表示のものを除いた contentsID のリストを返す。
     * @param dbShelf ID が得られる本棚
     * @param shouldContainHides DB から取得する際の条件
     * @return 本の contentsID のリスト
     */
    public ArrayList<String> getShelfItems(final Bookshelf dbShelf, final boolean shouldContainHides) {
        // A set, so duplicate IDs collapse and the returned list has no fixed order.
        final Set<String> ids = new HashSet<String>();
        ContentsListOperationRunner runner = new ContentsListOperationRunner() {

            @Override
            public int run(List<MGOnlineContentsListItem> itemList) {
                // Holds only the read lock, because unlike filterByShelf it never writes back the
                // filtered result.
                readLock.lock();
                try {
                    // 本棚の本の contentsID リストを取得する
                    ArrayList<String> mayHidden = databaseManager.getShelfContents(dbShelf.getUuidString(), shouldContainHides);
                    ids.addAll(mayHidden);
                    // 非表示の本を除去する
                    Iterator<String> copy = ids.iterator();
                    while(copy.hasNext()) {
                        String id = copy.next();
                        MGOnlineContentsListItem item = MGContentsManager.findItem(id);
                        // Hidden books include those with no contents item, so the result keeps
                        // only IDs that resolve to visible items.
                        if(isHiddenItem(item)) {
                            copy.remove();
                        }
                    }
                } finally {
                    readLock.unlock();
                }
                return 0;
            }
        };
        purchaseContentsManager.runOnContentsList(runner);
        return new ArrayList<String>(ids);
    }

    /**
     * コンテンツ一覧のうち、無料で読める本の contentsID のリストを返す。
     * @return 無料の本の contentsID のリスト
     */
    public List<String> getAllFreeBookIds() {
        final List<String> ids = new ArrayList<String>();
        ContentsListOperationRunner runner = new ContentsListOperationRunner() {
            @Override
            public int run(List<MGOnlineContentsListItem> itemList) {
                // Iterates the list handed to the callback; null items are skipped.
                for (MGOnlineContentsListItem item : itemList) {
                    if (item != null && item.isFreeSafe()) {
                        ids.add(item.getContentsId());
                    }
                }
                return 0;
            }
        };
        purchaseContentsManager.runOnContentsList(runner);
        return ids;
    }

    /**
     * 本棚に非表示の本が含まれているかを返す。
     */
    public boolean hasHiddenItem(Bookshelf shelf) {
        // Reads stored IDs through getShelfContentsIds and returns true on the first hidden one
        // found.
        for (String bookId : getShelfBookIds(shelf)) {
            if (isHiddenItem(MGContentsManager.findItem(bookId))) {
                return true;
            }
        }
        return false;
    }

    public final boolean isHiddenItem(MGOnlineContentsListItem item){
        // A book counts as visible only when all four hold: free-safe, not bulk_buying, not
        // auto-renewable, and no preview. A null item or any failed test makes it hidden.
        boolean completedBuying = false;
        if (item != null) {
            completedBuying = item.isFreeSafe()
                    && item.getContentsType() != ContentsType.bulk_buying
                    && !item.isAutoRenewable()
                    && !item.hasPreview();
        }
        return !completedBuying;
    }

    public final ArrayList<String> getShelfBookIds(Bookshelf dbShelf) {
        readLock.lock();
        try {
            // Reads the stored IDs through getShelfContentsIds, the method that hasHiddenItem,
            // getSeriesShelfNames and arrangeEachSeriesShelves also use.
            return databaseManager.getShelfContentsIds(dbShelf.getUuidString());
        } finally {
            readLock.unlock();
        }
    }

    /**
     * 指定された本棚に対して、指定された本ID のリストを登録する。既存の登録リストは上書きされる。
     * @param dbShelf 本ID のリストの登録を行う本棚
     * @param bookIds 登録を行う本ID のリスト
     */
    public void setShelfItems(Bookshelf dbShelf, List<String> bookIds) {
        writeLock.lock();
        try {
            // Clear then add under one lock hold, so readers never see the shelf half-replaced.
            databaseManager.clearShelfItems(dbShelf.getUuidString());
            databaseManager.addShelfItems(dbShelf.getUuidString(), bookIds);
        } finally {
            writeLock.unlock();
        }
        // Notifies after releasing the lock, except when the caller already holds the write lock,
        // as in filterByShelf.
        observers.notifyChanged();
    }

    /**
     * @param shelf 本ID のリストの登録を行う本棚
     * @param bookIds 登録を行う本ID のリスト
     */
    public void setShelfItems(Bookshelf shelf, ArrayList<String> bookIds) {
        // Java picks this overload over the List one whenever the argument's static type is
        // ArrayList, as in filterByShelf and arrangeEachSeriesShelves.
        writeLock.lock();
        try {
            databaseManager.clearShelfItems(shelf.getUuidString());
            databaseManager.addShelfItems(shelf.getUuidString(), bookIds);
        } finally {
            writeLock.unlock();
        }
        observers.notifyChanged();
    }

    /**
     * 非表示のシリーズのリストを保存する。
     * @param hiddenSeries 非表示シリーズ名を表す文字列のリスト
     * @param keyNeeded アプリケーションデータを更新する必要がある場合は true, 不要な場合は false
     */
    public void saveHiddenSeries(List<String> hiddenSeries,
                                 boolean keyNeeded) {
        // The list and the changed flag are written under one lock hold; with keyNeeded false only
        // the list is written.
        writeLock.lock();
        try {
            databaseManager.saveHiddenSeries(hiddenSeries);
            if (keyNeeded) {
                // 非表示シリーズが変更されたことを記録する
                databaseManager.setSettingValue(
                    "APP_DATA_KEY_BOOK_SHELF_HIDDEN_SERIES_CHANGED", "true");
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * dbにアクセスして、本棚情報を保存する。
     * 渡されたリストに含まれない本棚はDBから削除する。
     *
     * @param shelves 保存する本棚のリスト
     * @return 保存に成功すれば true
     */
    public boolean saveShelves(ArrayList<Bookshelf> shelves) {
        // Stays false if saveShelfList throws, so the finally block still releases the lock before
        // the exception propagates.
        boolean isShelvesSaved = false;
        writeLock.lock();
        try {
            // sortShelves keeps only shelves with type ordinals 1 to 4, so a shelf of any other
            // type is neither saved nor matched below, and its stored row is deleted.
            ArrayList<Bookshelf> sortedShelves = sortShelves(shelves);
            // 削除
            ArrayList<Bookshelf> itemContained = loadShelves();
            for (Bookshelf each : itemContained) {
                boolean found = false;
                for (Bookshelf sortedShelf : sortedShelves) {
                    // Matching is by UUID string: every stored shelf whose UUID is absent from the
                    // new list is deleted before the list is written.
                    if (sortedShelf.getUuidString().equals(each.getUuidString())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    databaseManager.deleteShelf(each.getUuidString());
                }
            }
            // 追加・更新
            isShelvesSaved = databaseManager.saveShelfList(sortedShelves);
        } finally {
            writeLock.unlock();
        }
        // Notifies once per call, after releasing this method's hold on the lock.
        observers.notifyChanged();
        return isShelvesSaved;
    }

    /**
     * 個別の本棚を保存する。
     * @param shelf
     * @return 保存に成功すれば true
     */
    public boolean saveShelf(Bookshelf shelf) {
        // Holding the write lock for the whole method keeps the item update, the shelf save and
        // the full-list resave together.
        boolean isSaved = false;
        writeLock.lock();
        try {
            // Only the books the shelf holds in memory are replaced; books it does not list (not
            // yet in the contents list) stay registered.
            databaseManager.removeShelfItems(shelf.getUuidString(), shelf.getBookNames());
            // The full list is resaved only when the single-shelf save succeeds.
            isSaved = databaseManager.saveShelf(shelf);
            if (isSaved) {
                // 本棚全体を並べ替えて保存し直す
                saveShelves(sortShelves(loadShelves()));
            }
        } finally {
            writeLock.unlock();
        }
        // Because saveShelves also notifies, a successful save notifies observers twice, the first
        // time while this method still holds the lock.
        observers.notifyChanged();
        return isSaved;
    }

    /**
     * Clears each shelf's book entries but keeps the shelf rows.
     */
    public void removeShelves(ArrayList<Bookshelf> shelves) {
        writeLock.lock();
        try {
            for (Bookshelf each : shelves) {
                databaseManager.clearShelfItems(each.getUuidString());
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 指定のインデックスの本棚を返す。
     * @param position 並べ替え後の位置
     */
    public Bookshelf getShelfAt(int position) {
        // Out-of-range positions, such as -1 or the list size, return null rather than throwing.
        readLock.lock();
        try {
            ArrayList<Bookshelf> shelves = getSortedShelves();
            if (position < shelves.size() && position >= 0) {
                return shelves.get(position);
            } else {
                return null;
            }
        } finally {
            readLock.unlock();
        }
    }

    /**
     * 本棚リスト shelves から、shelf で指定された本棚を除いてDBに保存する。
     * 保存に成功すれば true, 失敗すれば false を返す。
     *
     * @param shelves 本棚リスト
     * @param shelf 除きたい本棚
     * @return 保存に成功すれば true, 失敗すれば false
     */
    public boolean removeShelf(ArrayList<Bookshelf> shelves, Bookshelf shelf) {
        // Changes the caller's list in place: shelf is removed by equals before the rest is saved.
        boolean isDeleted = false;
        writeLock.lock();
        try {
            shelves.remove(shelf);
            // Its books are cleared explicitly, since saveShelves deletes the shelf row but is not
            // shown clearing that shelf's items.
            databaseManager.clearShelfItems(shelf.getUuidString());
            // saveShelves deletes the removed shelf's row because its UUID no longer appears in
            // the list.
            isDeleted = saveShelves(shelves);
        } finally {
            writeLock.unlock();
        }
        observers.notifyChanged();
        return isDeleted;
    }

    /**
     * 本棚リストを種類ごとに並べ替えて返す。
     */
    public static ArrayList<Bookshelf> sortShelves(ArrayList<Bookshelf> shelves) {
        // Buckets by type ordinal: ordinal 1 first, then ordinal 3, then every ordinal 2 in input
        // order, then every ordinal 4 in input order. Any other ordinal is dropped, and if several
        // shelves have ordinal 1 or 3 only the last one is kept.
        Bookshelf seriesShelf = null;
        Bookshelf allShelf = null;
        ArrayList<Bookshelf> independentShelves = new ArrayList<Bookshelf>();
        ArrayList<Bookshelf> seriesSubShelves = new ArrayList<Bookshelf>();
        for (Bookshelf shelf : shelves) {
            switch (shelf.getShelfType().ordinal()) {
            case 1:
                allShelf = shelf;
                break;
            case 2:
                independentShelves.add(shelf);
                break;
            case 3:
                seriesShelf = shelf;
                break;
            case 4:
                // 各シリーズの本棚
                seriesSubShelves.add(shelf);
                break;
            default:
                break;
            }
        }
        ArrayList<Bookshelf> result = new ArrayList<Bookshelf>();
        if (allShelf != null) {
            // メイン本棚
            result.add(allShelf);
        }
        if (seriesShelf != null) {
            // シリーズ本棚
            result.add(seriesShelf);
        }
        result.addAll(independentShelves);
        // 各シリーズの本棚は最後尾にする
        result.addAll(seriesSubShelves);
        return result;
    }

    /**
     * Callback run once after the preset shelves have been saved.
     */
    public interface PresetShelfBuilder {
        /**
         * プリセット本棚の追加処理を行う。
         */
        public void buildPresetShelves(ArrayList<Bookshelf> shelves);
    }

    // 同一シリーズにおける表示順を決定する Comparator
    public final Comparator<String> contentsOrderComparator = new Comparator<String>() {

            // Items with no contents entry sort last. Between two known items, the higher
            // getCategory value comes first: categories 3 and 1 give 1 - 3 = -2, so the category-3
            // item is ordered before.
            @Override
            public int compare(String lObject, String rObject) {
                MGOnlineContentsListItem lItem = MGContentsManager
                        .findItem(lObject);
                MGOnlineContentsListItem rItem = MGContentsManager
                        .findItem(rObject);
                if (lItem == null && rItem == null) {
                    return 0;
                }
                if (lItem == null) {
                    // rItem != null
                    return 1;
                }
                if (rItem == null) {
                    // lItem != null
                    return -1;
                }
                //降順にする
                return rItem.getCategory() - lItem.getCategory();
            }
    };
    /**
     * シリーズごとの本棚のみを返す。
     * @return シリーズごとの本棚のリスト
     */
    public List<Bookshelf> getEachSeriesShelves() {
        // Filters a freshly sorted list in place, so the returned list keeps the sorted order of
        // the each-series shelves.
        ArrayList<Bookshelf> shelves = getSortedShelves();
        for (Iterator<Bookshelf> it = shelves.iterator(); it.hasNext();) {
            Bookshelf shelf = it.next();
            if (shelf.getShelfType() != ShelfType.EACH_SERIES_SHELF) {
                it.remove();
            }
        }
        return shelves;
    }

    /**
     * シリーズ本棚の登録内容を返す。
     */
    public List<String> getSeriesShelfNames() {
        // Returns stored IDs of the series shelf and throws IllegalStateException through
        // getSeriesShelf when none exists.
        readLock.lock();
        try {
            return databaseManager.getShelfContentsIds(getSeriesShelf().getUuidString());
        } finally {
            readLock.unlock();
        }
    }

    /**
     * 現在のデータベースの内容をキャッシュする。
     */
    public void refreshCache() {
        // All three snapshots and both date maps are replaced under one write-lock hold.
        writeLock.lock();
        try {
            cachedShelfIds = databaseManager.getAllShelfIds();
            cachedHiddenSeries = databaseManager.getHiddenSeries();
            cachedLastOpenDates = databaseManager.getLastOpenDates();

            // Series date maps are rebuilt only while the series shelf type is current; otherwise
            // they keep their previous contents.
            if (ShelfState.currentShelfType == ShelfType.SERIES_SHELF) {
                updateSeriesDates();
                updateSeriesDatesFromContents();
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * シリーズ本棚の本アイテムをシリーズごとの本棚に整理する。
     */
    public void arrangeEachSeriesShelves() {
        // Old shelf rows are read only to reuse each-series shelves by name, so their UUIDs carry
        // over.
        ArrayList<Bookshelf> allShelves = loadShelves();
        // メイン本棚の本
        ArrayList<String> itemList = getShelfItems(getMainShelf(), true);
        HashMap<String, Bookshelf> oldSeriesShelves = new HashMap<String, Bookshelf>();
        // 既存のシリーズごとの本棚を名前で引けるようにする
        for (Bookshelf each : allShelves) {
            if (each.getShelfType() == ShelfType.EACH_SERIES_SHELF) {
                // Shelves are keyed by name, so when two stored each-series shelves share a name,
                // only the later one is reused.
                oldSeriesShelves.put(each.getName(), each);
            }
        }
        // シリーズ名を持つ本を集める
        final HashMap<String, String> publishers = new HashMap<String, String>();
        ArrayList<MGOnlineContentsListItem> seriesItems = new ArrayList<MGOnlineContentsListItem>();
        for (String each : itemList) {
            MGOnlineContentsListItem item = MGContentsManager.findItem(each);
            if (item != null && item.getArtist() != null) {
                // One publisher per artist value, the last one seen winning; books without an
                // artist value or contents item are left out of every group.
                publishers.put(item.getArtist(), item.getPublisher());
                seriesItems.add(item);
            }
        }
        ArrayList<String> createItemsOrder = new ArrayList<String>();
        ArrayList<Bookshelf> eachSeriesShelves = new ArrayList<Bookshelf>();
        // ソート
        SortedMap<String, EachSeriesShelfInfo> seriesShelf = new TreeMap<String, EachSeriesShelfInfo>(
                new Comparator<String>() {
                    @Override
                    public int compare(String seriesName1, String seriesName2) {
                        // Groups are ordered by publisher, with null as the empty string, then by
                        // artist. Artist B with publisher P1 comes before artist A with publisher
                        // P2, because P1 is less than P2.
                        String a = publishers.get(seriesName1);
                        if (a == null) {
                            a = "";
                        }
                        String b = publishers.get(seriesName2);
                        if (b == null) {
                            b = "";
                        }
                        int sa = a.compareTo(b);
                        if (sa == 0) {
                            return seriesName1.compareTo(seriesName2);
                        }
                        return sa;
                    }
                });
        for (MGOnlineContentsListItem each : seriesItems) {
            String seriesName = each.getArtist();
            EachSeriesShelfInfo info = seriesShelf.get(seriesName);
            if (info == null) {
                // 新規本棚
                Bookshelf shelf = oldSeriesShelves.get(seriesName);
                // Reuses the stored shelf with this name or creates a new one; either way each
                // artist value maps to exactly one shelf.
                info = new EachSeriesShelfInfo(seriesName, shelf);
                seriesShelf.put(seriesName, info);
            }
            info.addBookId(each.getContentsId());
        }
        for (EachSeriesShelfInfo each : seriesShelf.values()) {
            ArrayList<String> bookIds = each.getBookIds();
            String shelfItemId = null;
            if (bookIds != null && !bookIds.isEmpty()) {
                // Sorting with contentsOrderComparator makes the highest-category book the group's
                // representative.
                Collections.sort(bookIds, contentsOrderComparator);
                shelfItemId = bookIds.get(0);
            }
            if (shelfItemId == null) {
                // A group whose first ID after sorting is null is skipped: it gets no
                // representative and its shelf is not kept.
                continue;
            }
            createItemsOrder.add(shelfItemId);
            Bookshelf eShelf = each.getShelf();

            // 各棚のアップデート
            writeLock.lock();
            try {
                // The shelf is updated by difference, so unchanged books keep their stored
                // entries; only missing ones are added and stale ones removed.
                ArrayList<String> shelfBookIds = getShelfBookIds(eShelf);
                // 棚から外す本
                ArrayList<String> removedIds = new ArrayList<String>();
                for (String shelfBookId : shelfBookIds) {
                    if (!bookIds.contains(shelfBookId)) {
                        removedIds.add(shelfBookId);
                    }
                }
                // 棚に追加する本
                ArrayList<String> addedIds = new ArrayList<String>();
                for (String bookId : bookIds) {
                    if (!shelfBookIds.contains(bookId)) {
                        addedIds.add(bookId);
                    }
                }
                databaseManager.removeShelfItems(eShelf.getUuidString(), removedIds);
                databaseManager.addShelfItems(eShelf.getUuidString(), addedIds);
            } finally {
                writeLock.unlock();
            }

            eachSeriesShelves.add(eShelf);
        }


        // シリーズごとの本棚を入れ替えて保存する（これにより不要な本棚が削除されます。）
        boolean isShelvesSaved = false;
        writeLock.lock();
        try {
            // Non-each-series shelves keep their sorted order and the rebuilt each-series shelves
            // follow in publisher/artist order. Old each-series shelves left out of the list are
            // deleted by saveShelves.
            ArrayList<Bookshelf> shelves = getSortedShelves();
            ArrayList<Bookshelf> orderedShelves = new ArrayList<Bookshelf>();
            for (Bookshelf each : shelves) {
                if (each.getShelfType() != ShelfType.EACH_SERIES_SHELF) {
                    orderedShelves.add(each);
                }
            }
            orderedShelves.addAll(eachSeriesShelves);
            isShelvesSaved = saveShelves(orderedShelves);
        } finally {
            writeLock.unlock();
        }
        if (!isShelvesSaved) {
            // On a failed save the series shelf is emptied rather than pointing at shelves that
            // may not exist.
            createItemsOrder.clear();
        }

        // シリーズ本棚に各シリーズの代表の本を登録する
        setShelfItems(getSeriesShelf(), createItemsOrder);

        // 非表示シリーズを保存し直す
        saveHiddenSeries(databaseManager.getHiddenSeries(), false);
    }

    /**
     * シリーズごとの本棚とそれに属する本の一覧を保持する。
     */
    private class EachSeriesShelfInfo {
        /**
         * Holds the shelf for one artist value and the IDs of the main-shelf books grouped under
         * it; arrangeEachSeriesShelves sorts bookIds in place.
         */
        public Bookshelf shelf = null;
        public final ArrayList<String> bookIds = new ArrayList<String>();

        public EachSeriesShelfInfo(String seriesName, Bookshelf bookshelf) {

            // 該当のオブジェクトがあれば nullでないはず（＝既存）
            shelf = bookshelf;

            // 既存の本棚がなければ新規作成する
            if (shelf == null) {
                // New each-series shelves use the artist value as name, serial-volume sort in
                // descending order and the singleton; getInstance is synchronized.
                shelf = new Bookshelf(null,
                        seriesName,
                        "Series",
                        SortType.SERIAL_VOLUME,
                        ShelfType.EACH_SERIES_SHELF,
                        getInstance(),
                        SortOrder.DESC);
            }
        }

        public void addBookId(String bookId) {
            bookIds.add(bookId);
        }

        public ArrayList<String> getBookIds() {
            return bookIds;
        }

        public Bookshelf getShelf() {
            return shelf;
        }
    }

    /**
     * オブザーバーを追加する
     */
    public void registerObserver(DataSetObserver observer) {
        // Observers are notified by setShelfItems, saveShelves, saveShelf and removeShelf.
        observers.registerObserver(observer);
    }

    /**
     * オブザーバーを削除する
     */
    public void unregisterObserver(DataSetObserver observer) {
        // Callers should unregister observers they registered, since DataSetObservable keeps
        // strong references to them.
        observers.unregisterObserver(observer);
    }
}
