/*
 * Converts bookshelf sync JSON between the server's map form and BookShelfJsonData.
 * parseShelfJson2 reads the document with Gson into a generic map and maps each shelf's type and
 * sort strings onto ShelfType and Bookshelf.SortType. It drops shelves of unknown type, puts main
 * shelves first and, when isSync is set, also copies the hidden series list. toJson goes the other
 * way and sends full fields only for shelves marked changed. toAdditionalJson serializes just the
 * hidden series list, and the nested data classes hold the result in read-only lists.
 */
package com.talbeza.android.sh_jumpstore.sync.contents.bookshelf;

import android.util.Log;

import com.talbeza.android.sh_jumpstore.bookshelf.Bookshelf;
import com.talbeza.android.sh_jumpstore.bookshelf.BookshelfDB;
import com.talbeza.android.sh_jumpstore.bookshelf.ShelfConfig;
import com.talbeza.android.util.DateUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Both directions share MAP_TYPE, so Gson always reads and writes a plain Map<String, Object>
 * rather than a typed model.
 */
public final class BookShelfJsonTools {
    /** JSONデータを表す型 */
    public static final Type MAP_TYPE = new TypeToken<Map<String, Object>>(){}.getType();

    /**
     * JSONデータをパースしてアプリ内で扱う形に変換する
     * @param data 本棚JSONデータ
     * @param db 本棚のデータベース
     * @param isSync trueの場合は非表示シリーズ一覧も読み込む
     */
    public static BookShelfJsonData parseShelfJson2(byte[] data, List<String> purchasedItemsId,
                                                    BookshelfDB db, boolean isSync) throws ParseException, IOException {
        // A null payload returns null rather than an empty result, so callers must check for it.
        if (data == null) {
            Log.w("PUBLIS", "BookShelfJsonTools:parseShelfJson() data == null");
            return null;
        }

        ByteArrayInputStream in = new ByteArrayInputStream(data);
        Gson gson = new Gson();
        // Parsing into a generic map turns nested objects into maps, arrays into ArrayLists and
        // every number into a Double, and the casts below depend on that.
        Map<String, Object> map = gson.fromJson(new InputStreamReader(in), MAP_TYPE);

        // A timestamp that DateUtils.isoFormat cannot read throws ParseException out of this
        // method and ends the whole parse.
        Date timestamp = DateUtils.isoFormat.parse((String)map.get("timestamp"));
        // Gson's map parsing delivers sync_interval as a Double, so intValue narrows it, e.g.
        // 600.0 becomes 600.
        int syncInterval = ((Double) map.get("sync_interval")).intValue();

        ArrayList<BookShelfJsonData.BookshelfInfo> shelves = new ArrayList<>();

        @SuppressWarnings("unchecked")
        ArrayList<Map<String, Object>> shelvesValue = (ArrayList<Map<String, Object>>)map.get("shelves");
        // Without a shelves array the result has the timestamp and interval but no shelves, and
        // the hidden series list is not read even when isSync is true.
        if (shelvesValue == null) {
            return new BookShelfJsonData(timestamp, syncInterval, shelves);
        }
        for (int i = 0; i < shelvesValue.size(); i++) {
            Map<String, Object> shelfValue = shelvesValue.get(i);
            // Ids are held lowercase in the app, and toJson uppercases them again before sending.
            String shelfId = ((String)shelfValue.get("id")).toLowerCase();
            String shelfName = (String)shelfValue.get("name");
            String shelfDesc = (String)shelfValue.get("description");
            String shelfTypeValue = (String)shelfValue.get("type");
            String shelfSortModeValue = (String)shelfValue.get("sort_mode");
            String shelfSortAscValue = (String)shelfValue.get("sort_ascending");
            BookShelfJsonData.BookshelfInfo.ShelfType shelfType;
            // Each of the four server type strings maps to one ShelfType; any other string leaves
            // shelfType null, and the shelf is dropped below.
            switch (shelfTypeValue) {
                case "main_shelf":
                    shelfType = BookShelfJsonData.BookshelfInfo.ShelfType.MAIN;
                    break;
                case "my_shelf":
                    shelfType = BookShelfJsonData.BookshelfInfo.ShelfType.MY;
                    break;
                case "series_shelf":
                    shelfType = BookShelfJsonData.BookshelfInfo.ShelfType.SERIES;
                    break;
                case "each_work_shelf":
                    shelfType = BookShelfJsonData.BookshelfInfo.ShelfType.EACH_SERIES;
                    break;
                default:
                    shelfType = null;
                    break;
            }
            BookShelfJsonData.BookshelfInfo shelf;
            // 本棚タイプの値が異常な場合はnullを返す(スルー)
            if (shelfType == null) {
                shelf = null;
            } else {
                Bookshelf.SortType shelfSortMode;
                // Only SERIES shelves get the SERIES_SHELF_ sort variants, so writer on a
                // series_shelf gives SERIES_SHELF_AUTHOR but on a my_shelf or each_work_shelf
                // gives AUTHOR. recent_release always gives SERIAL_VOLUME, and an unknown string
                // falls back to the current ShelfConfig.sortType.
                switch (shelfSortModeValue) {
                    case "recent_read":
                        shelfSortMode = shelfType == BookShelfJsonData.BookshelfInfo.ShelfType.SERIES ? Bookshelf.SortType.SERIES_SHELF_LAST_OPEN_DATE : Bookshelf.SortType.LAST_OPEN_DATE;
                        break;
                    case "recent_buy":
                        shelfSortMode = shelfType == BookShelfJsonData.BookshelfInfo.ShelfType.SERIES ? Bookshelf.SortType.SERIES_SHELF_PURCHASED_DATE : Bookshelf.SortType.PURCHASED_DATE;
                        break;
                    case "recent_release":
                        shelfSortMode = Bookshelf.SortType.SERIAL_VOLUME;
                        break;
                    case "series":
                        shelfSortMode = shelfType == BookShelfJsonData.BookshelfInfo.ShelfType.SERIES ? Bookshelf.SortType.SERIES_SHELF_TITLE_HURIGANA : Bookshelf.SortType.SERIES;
                        break;
                    case "writer":
                        shelfSortMode = shelfType == BookShelfJsonData.BookshelfInfo.ShelfType.SERIES ? Bookshelf.SortType.SERIES_SHELF_AUTHOR : Bookshelf.SortType.AUTHOR;
                        break;
                    default:
                        shelfSortMode = ShelfConfig.sortType;
                        break;
                }
                // Only the exact string "0" means descending; "1", any other value or a missing
                // key all give ascending.
                Bookshelf.SortOrder shelfSortAsc = "0".equals(shelfSortAscValue) ? Bookshelf.SortOrder.DESC : Bookshelf.SortOrder.ASC;
                @SuppressWarnings("unchecked")
                ArrayList<String> shelfContentsValue = (ArrayList<String>)shelfValue.get("contents");
                // Contents are copied into a fresh list, and a missing key gives an empty list
                // instead of null, because BookshelfInfo wraps the list with
                // Collections.unmodifiableList.
                ArrayList<String> shelfContents = new ArrayList<>();
                if (shelfContentsValue != null) {
                    for (int j = 0; j < shelfContentsValue.size(); j++) {
                        shelfContents.add(shelfContentsValue.get(j));
                    }
                }
                // Parsed shelves are always marked unchanged; only toJson reads this flag.
                shelf = new BookShelfJsonData.BookshelfInfo(false, shelfId, shelfName, shelfDesc, shelfType,
                        shelfSortMode, shelfContents, shelfSortAsc);
            }

            if (shelf == null) {
                continue;
            }

            // メインブックシェルフは先頭にいれる
            if (shelf.type == BookShelfJsonData.BookshelfInfo.ShelfType.MAIN) {
                shelves.add(0, shelf);
            } else {
                shelves.add(shelf);
            }
        }
        BookShelfJsonData ret = new BookShelfJsonData(timestamp, syncInterval, shelves);
        // With isSync the hidden series list is set to null when the additional block or its list
        // is absent. Without isSync it is never set.
        if (isSync) {
            Map<String, Object> addValue = (Map<String, Object>)map.get("additional");
            List<String> hiddenSeriesList = null;
            if (addValue != null) {
                ArrayList<String> hiddenSeriesListValue = (ArrayList<String>)addValue.get("hidden_series_list");
                if (hiddenSeriesListValue != null) {
                    hiddenSeriesList = new ArrayList<>();
                    for (int i = 0; i < hiddenSeriesListValue.size(); i++) {
                        hiddenSeriesList.add(hiddenSeriesListValue.get(i));
                    }
                }
            }
            ret.setHiddenSeriesList(hiddenSeriesList);
        }
        return ret;
    }

    /**
     * 本棚のJSONデータを、送信時の形式に変換する
     * @param data JSON形式にしたい本棚の情報
     * @return JSON化したデータ
     */
    public static String toJson(BookShelfJsonData data) throws IOException {
        SimpleDateFormat isoFormat = DateUtils.isoFormat;

        Map<String, Object> root = new HashMap<>();
        // Date.equals compares milliseconds, so only a timestamp at time zero (EPOCH) is sent as
        // an empty string. Any other timestamp is formatted with DateUtils.isoFormat.
        root.put("timestamp", data.timestamp.equals(BookShelfJsonData.EPOCH) ? "" : isoFormat.format(data.timestamp));
        // The interval sent is always the constant 600, whatever data.syncInterval holds.
        root.put("sync_interval", 10 * 60);
        ArrayList<Object> bookshelf = new ArrayList<>();
        root.put("shelves", bookshelf);

        List<BookShelfJsonData.BookshelfInfo> shelves = data.shelves;
        for (int i = 0; i < shelves.size(); i++) {
            Map<String, Object> book = new HashMap<>();
            BookShelfJsonData.BookshelfInfo bookshelfInfo = shelves.get(i);
            String id;
            // SERIES, EACH_SERIES and MAIN shelves are sent under a fixed id per type instead of
            // their stored id, so only MY shelves use bookshelfInfo.id.
            switch (bookshelfInfo.type) {
                case SERIES:
                    id = "00000000-0000-0000-0001-000000000000";
                    break;
                case EACH_SERIES:
                    id = "00000000-0000-0000-0002-000000000000";
                    break;
                case MAIN:
                    id = "00000000-0000-0000-0000-000000000000";
                    break;
                default:
                    id = bookshelfInfo.id;
                    break;
            }
            // Ids go out uppercase, the reverse of the lowercasing in parseShelfJson2.
            book.put("id", id.toUpperCase());
            book.put("changed", bookshelfInfo.changed ? 1 : 0);
            // Only changed shelves carry their settings. The main shelf always sends an empty name
            // and description.
            if (bookshelfInfo.changed) {
                if (bookshelfInfo.type == BookShelfJsonData.BookshelfInfo.ShelfType.MAIN) {
                    book.put("name", "");
                    book.put("description", "");
                } else {
                    book.put("name", bookshelfInfo.name);
                    book.put("description", bookshelfInfo.description);
                }
                String shelfType;
                // This is the inverse of the type mapping in parseShelfJson2. The default branch
                // throws if ShelfType gains a value that has no string here.
                switch (bookshelfInfo.type) {
                    case MY:
                        shelfType = "my_shelf";
                        break;
                    case SERIES:
                        shelfType = "series_shelf";
                        break;
                    case EACH_SERIES:
                        shelfType = "each_work_shelf";
                        break;
                    case MAIN:
                        shelfType = "main_shelf";
                        break;
                    default:
                        throw new IllegalStateException("can not found ShelfType type=" + bookshelfInfo.type);
                }
                book.put("type", shelfType);

                book.put("contents", bookshelfInfo.contents);

                String sortType;
                // Plain and SERIES_SHELF_ variants collapse to the same server string, e.g. AUTHOR
                // and SERIES_SHELF_AUTHOR both become writer. Any sort type not listed is sent as
                // recent_read.
                switch (bookshelfInfo.sortMode) {
                    case AUTHOR:
                    case SERIES_SHELF_AUTHOR:
                        sortType = "writer";
                        break;
                    case PURCHASED_DATE:
                    case SERIES_SHELF_PURCHASED_DATE:
                        sortType = "recent_buy";
                        break;
                    case SERIAL_VOLUME:
                        sortType = "recent_release";
                        break;
                    case LAST_OPEN_DATE:
                    case SERIES_SHELF_LAST_OPEN_DATE:
                        sortType = "recent_read";
                        break;
                    case SERIES_SHELF_TITLE_HURIGANA:
                    case SERIES:
                        sortType = "series";
                        break;
                    default:
                        sortType = "recent_read";
                        break;
                }
                book.put("sort_mode", sortType);

                // Written as the strings parseShelfJson2 reads: DESC gives "0", and ASC or null
                // gives "1".
                book.put("sort_ascending", bookshelfInfo.sortOrder == Bookshelf.SortOrder.DESC ? "0" : "1");
            } else {
                // The plain Gson below omits map entries whose values are null, so an unchanged
                // shelf sends only id and changed; sort_ascending is not put at all.
                book.put("name", null);
                book.put("description", null);
                book.put("type", null);
                book.put("contents", null);
                book.put("sort_mode", null);
            }
            // メイン本棚は先頭に追加する
            if (bookshelfInfo.type == BookShelfJsonData.BookshelfInfo.ShelfType.MAIN) {
                bookshelf.add(0, book);
            } else {
                bookshelf.add(book);
            }
        }

        Gson gson = new Gson();
        return gson.toJson(root, MAP_TYPE);
    }

    /**
     * 非表示作品一覧のJSONを取得する
     * @param data JSON形式にしたい本棚の情報
     * @return JSON化したデータ
     */
    public static String toAdditionalJson(BookShelfJsonData data) {
        // Builds {"additional": {"hidden_series_list": ...}}, the same nesting that
        // parseShelfJson2 reads under isSync.
        Map<String, Object> bookshelf = new HashMap<>();
        Map<String, Object> addValue = new HashMap<>();
        bookshelf.put("additional", addValue);
        addValue.put("hidden_series_list", data.getHiddenSeriesList());

        // serializeNulls writes hidden_series_list as an explicit null when no list was set,
        // unlike toJson, which drops null entries.
        Gson gson = new GsonBuilder().serializeNulls().create();
        return gson.toJson(bookshelf, MAP_TYPE);
    }

    /** 本棚JSONデータ構造 */
    public static class BookShelfJsonData {
        /**
         * EPOCH here is the value that toJson sends as an empty string.
         */
        public final Date timestamp;
        public final int syncInterval;
        public final List<BookshelfInfo> shelves;
        public static final Date EPOCH = new Date(0L);
        /** 非表示シリーズ一覧 */
        public List<String> hiddenSeriesList;

        /**
         * 同期データを格納するコンストラクタ
         * @param timestamp 本棚情報の変更日時
         * @param syncInterval 同期間隔
         * @param shelves 本棚情報
         */
        public BookShelfJsonData(Date timestamp, int syncInterval, List<BookshelfInfo> shelves) {
            this.timestamp = timestamp;
            this.syncInterval = syncInterval;
            // unmodifiableList wraps rather than copies, so later changes to the caller's list
            // still show through shelves.
            this.shelves = Collections.unmodifiableList(shelves);
        }

        /**
         * 非表示のシリーズ一覧を設定する
         * @param hiddenSeriesList シリーズ一覧
         */
        public void setHiddenSeriesList(List<String> hiddenSeriesList) {
            // Unlike shelves, the hidden list is stored as given and stays mutable, and it is null
            // until set.
            this.hiddenSeriesList = hiddenSeriesList;
        }

        /**
         * 非表示のシリーズ一覧を取得する
         * @return 非表示の作品一覧
         */
        public List<String> getHiddenSeriesList() {
            return this.hiddenSeriesList;
        }

        /** 個別の本棚情報 */
        public static class BookshelfInfo {
            // 変更されているか
            public final Boolean changed;
            // 本棚ID
            public final String id;
            // 本棚名
            public final String name;
            // 本棚説明
            public final String description;
            // 本棚タイプ
            public final ShelfType type;
            // 本棚ソートモード
            public final Bookshelf.SortType sortMode;
            // 本棚に含まれるコンテンツIDリスト
            public final List<String> contents;
            // 本棚ソートオーダー
            public final Bookshelf.SortOrder sortOrder;

            /**
             * 各本棚の情報を生成する
             * @param changed 変更されているか
             * @param id 本棚ID
             * @param name 本棚名
             * @param description 本棚説明
             * @param type 本棚タイプ
             * @param sortMode 本棚ソートモード
             * @param contents 本棚に含まれるコンテンツIDリスト
             * @param sortOrder 本棚ソートオーダー
             */
            public BookshelfInfo(Boolean changed, String id, String name, String description, ShelfType type, Bookshelf.SortType sortMode, List<String> contents, Bookshelf.SortOrder sortOrder) {
                this.changed = changed;
                this.id = id;
                this.name = name;
                this.description = description;
                this.type = type;
                this.sortMode = sortMode;
                // contents must not be null, because Collections.unmodifiableList rejects null
                // with a NullPointerException.
                this.contents = Collections.unmodifiableList(contents);
                this.sortOrder = sortOrder;
            }

            @Override
            public boolean equals(Object obj) {
                // The changed flag is never compared. SERIES and EACH_SERIES shelves match on id,
                // type, sort mode and sort order alone, and ignore name, description and contents.
                if (!(obj instanceof BookshelfInfo)) {
                    return false;
                }
                BookshelfInfo info = (BookshelfInfo) obj;
                if ((type == ShelfType.SERIES || type == ShelfType.EACH_SERIES)) {
                    if (!(id.equals(info.id) && type == info.type && sortMode == info.sortMode && sortOrder == info.sortOrder)) {
                        return false;
                    }
                } else {
                    // Because && binds tighter than ||, the identity check passes when both
                    // shelves are MAIN or when id, name and description all match. Type, sort mode
                    // and sort order must match in either case.
                    if (!((type == ShelfType.MAIN && info.type == ShelfType.MAIN) || id.equals(info.id) &&
                            name.equals(info.name) && description.equals(info.description)) ||
                            type != info.type || sortMode != info.sortMode || sortOrder != info.sortOrder) {
                        return false;
                    }
                    List<String> a = contents;
                    List<String> b = info.contents;
                    // Contents must match in both size and order, e.g. [a, b] and [b, a] are not
                    // equal.
                    if (a.size() != b.size()) {
                        return false;
                    }
                    for (int i = 0; i < a.size(); i++) {
                        if (!a.get(i).equals(b.get(i))) {
                            return false;
                        }
                    }
                }
                return true;
            }
            /**
             * MAIN is kept first in both directions, while SERIES and EACH_SERIES get fixed ids in
             * toJson and a looser equality check.
             */
            public enum ShelfType{
                MAIN,
                MY,
                SERIES,
                EACH_SERIES
            }
        }
    }
}
