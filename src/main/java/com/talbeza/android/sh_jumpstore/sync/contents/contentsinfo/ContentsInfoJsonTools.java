/*
 * Converts sync payloads between ContentsInfoJsonData and JSON through Gson, using a generic
 * string-keyed map as the intermediate shape. toJson flattens the data into nested maps keyed by
 * contents id, writing booleans as 1 or 0, the format type in lower case and dates through
 * DateUtils.isoFormat. parseContentsInfo reads JSON into the same map shape and parses the
 * top-level timestamp. It then hands the contents map to convertMapToContentsInfoList, which calls
 * convertMapToBookmarkList for each entry. Every parsed entry is marked unchanged, and a JSON
 * syntax, I/O or date-parse failure makes the whole parse return null.
 */
package com.talbeza.android.sh_jumpstore.sync.contents.contentsinfo;

import android.util.Log;

import com.talbeza.android.util.DateUtils;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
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
 * ContentsInfoJsonTools
 *
 * ContentsInfoJsonData をJSONからパースしたり、JSONに変換するためのユーティリティ静的クラスです。
 *
 * parseContentsInfoBytes: json に変換された ContentsInfoJsonData のデータを ContentsInfoJsonData にパースする
 * toJson: ContentsInfoJsonData を json に変換する
 *
 */
public class ContentsInfoJsonTools {

    /**
     * Shared Gson target type for both directions. Reading through it makes Gson produce maps,
     * lists, strings and Double numbers, which is why numeric fields are later cast to Double.
     */
    public static final Type mapType = new TypeToken<Map<String,Object>>(){}.getType();

    /**
     * convertMapToContentsInfoList
     *
     * JSONをパースした結果のHashMapをから、ContentsInfo型のListに変換するためのメソッド
     * jsonからContentsInfoJsonDataにパースするときに使用します。
     *
     * @param map : JSONから返ってきた結果
     */
    public static void convertMapToContentsInfoList(List<ContentsInfoJsonData.ContentsInfo> list, Map<String,Object> map) throws ParseException {
        SimpleDateFormat dateFormat = DateUtils.isoFormat;
        // Each key is a contents id and each value is expected to be an object. An entry of the
        // wrong shape is logged and skipped by the ClassCastException handler. A date string that
        // fails to parse throws ParseException out of the method and ends the whole conversion.
        for (String contentsId : map.keySet()) {
            try {
                @SuppressWarnings("unchecked")
                Map<String,Object> contentsInfo = (Map<String,Object>)map.get(contentsId);
                Date date = dateFormat.parse((String)contentsInfo.get("date"));
                String position = (String)contentsInfo.get("position");
                // JSON numbers arrive as Double, so 1.0 becomes true and 0.0 becomes false.
                boolean finished = ((Double)contentsInfo.get("finished")).intValue() != 0;
                ContentsInfoJsonData.ContentsInfo.FormatType type =
                    ContentsInfoJsonData.ContentsInfo.FormatType.fromString((String)contentsInfo.get("type"));
                if (type == ContentsInfoJsonData.ContentsInfo.FormatType.UNKOWN) {
                    // 未対応のフォーマットが既に存在するとき、無視します
                    continue;
                }
                List<Map<String,Object>> bookmarks = (List<Map<String,Object>>)contentsInfo.get("bookmarks");
                List<ContentsInfoJsonData.ContentsInfo.BookmarkInfo> bookmarkList = new ArrayList<>();
                convertMapToBookmarkList(bookmarkList, bookmarks);

                // Read as Double and truncated to int, so 7.0 gives 7.
                int bookmarkSuffixMax = ((Double)contentsInfo.get("bookmark_suffix_max")).intValue();
                // Entries built from received JSON always carry changed set to false.
                ContentsInfoJsonData.ContentsInfo newContentsParam =
                    new ContentsInfoJsonData.ContentsInfo(
                        contentsId,
                        false,
                        position,
                        date,
                        type,
                        finished,
                        bookmarkSuffixMax,
                        bookmarkList);
                list.add(newContentsParam);
            }
            catch (ClassCastException e) {
                e.printStackTrace();
                Log.e("PUBLIS", "ContentsInfoJsonTools:convertMapToContentsInfoList fail to cast class.");
            }
        }
    }

    /**
     * Appends one BookmarkInfo per usable bookmark map. A missing name stays null, while a missing
     * label, position or date skips that bookmark. An unparseable date throws ParseException to
     * the caller, so a single bad bookmark makes parseContentsInfo return null.
     */
    public static void convertMapToBookmarkList(List<ContentsInfoJsonData.ContentsInfo.BookmarkInfo> list, List<Map<String,Object>> bookmarks) throws ParseException {
        SimpleDateFormat dateFormat = DateUtils.isoFormat;
        for (Map<String,Object> bookmark : bookmarks) {
            String label = (String)bookmark.get("label");
            String position = (String)bookmark.get("position");
            String name = (String)bookmark.get("name");
            String dateString = (String)bookmark.get("date");

            if (label == null || position == null ||  dateString == null) {
                continue;
            }

            Date date = dateFormat.parse(dateString);
            list.add(new ContentsInfoJsonData.ContentsInfo.BookmarkInfo(position, label, date, name));
        }
    }

    /**
     * toJson
     *
     * ContentsInfoJsonData から JSON を生成する。
     *
     * @param data : ContentsInfoJsonDataを受け取ってJSONに変換します
     */
    public static String toJson(ContentsInfoJsonData data) {
        // The result has two top-level keys, timestamp and contents. Key order inside the JSON
        // follows HashMap iteration and is not fixed.
        SimpleDateFormat dateFormat = DateUtils.isoFormat;
        Map<String,Object> paramsDataDict = new HashMap<>();
        // Compared by reference, so only the epochDate constant itself becomes an empty string.
        // Any other Date, including a separate zero Date, is formatted.
        paramsDataDict.put("timestamp", (data.timestamp == ContentsInfoJsonData.epochDate) ? "" : dateFormat.format(data.timestamp));

        Map<String,Object> contentsMap = new HashMap<>();
        for (ContentsInfoJsonData.ContentsInfo info : data.contents) {
            Map<String,Object> contentsInfoMap = new HashMap<>();
            // Unchanged entries carry only the changed flag, so an id "abc" is written as
            // {"abc":{"changed":0}}.
            contentsInfoMap.put("changed", info.changed ? 1 : 0);
            if (!info.changed) {
                // 変更されていない情報は、最小限の情報に絞る
                contentsMap.put(info.contentsId, contentsInfoMap);
                continue;
            }
            contentsInfoMap.put("date", dateFormat.format(info.date));
            contentsInfoMap.put("position", info.position);
            // The type goes out in lower case, such as "epub", which fromString accepts back
            // because it ignores case.
            contentsInfoMap.put("type", info.type.toString());
            contentsInfoMap.put("finished", info.finished ? 1 : 0);
            contentsInfoMap.put("bookmark_suffix_max", info.bookmarkSuffixMax);

            List<Map<String,Object>> bookmarkList = new ArrayList<>();
            for (ContentsInfoJsonData.ContentsInfo.BookmarkInfo bookmark : info.bookmarks) {
                Map<String,Object> bookmarkDict = new HashMap<>();
                bookmarkDict.put("position", bookmark.position);
                bookmarkDict.put("label", bookmark.label);
                bookmarkDict.put("date", dateFormat.format(bookmark.date));
                bookmarkDict.put("name", bookmark.name);
                bookmarkList.add(bookmarkDict);
            }
            contentsInfoMap.put("bookmarks", bookmarkList);
            contentsMap.put(info.contentsId, contentsInfoMap);
        }
        paramsDataDict.put("contents", contentsMap);
        // Serialised through the map type, so nested maps and lists are written as JSON objects
        // and arrays.
        return new Gson().toJson(paramsDataDict, mapType);
    }

    /**
     * parseContentsInfoBytes
     *
     * 指定された JSON で記述されたデータをパースして ContentsInfoJsonData型 に変換して返します。
     *
     * @param bytes 変換する json データ
     */
    public static ContentsInfoJsonData parseContentsInfoBytes(byte[] bytes) {
        return parseContentsInfo(new ByteArrayInputStream(bytes));
    }

    public static ContentsInfoJsonData parseContentsInfo(InputStream stream) {
        try {
            SimpleDateFormat dateFormat = DateUtils.isoFormat;
            // InputStreamReader without a charset decodes with the platform default encoding.
            Map<String,Object> parsedDataMap = (Map<String,Object>)new Gson().fromJson(new InputStreamReader(stream), mapType);
            // A timestamp string not in isoFormat throws ParseException, and the method returns
            // null before any contents are read.
            Date timestamp = dateFormat.parse((String)parsedDataMap.get("timestamp"));
            Map<String,Object> contents = (Map<String,Object>)parsedDataMap.get("contents");
            List<ContentsInfoJsonData.ContentsInfo> contentsInfoList = new ArrayList<>();
            convertMapToContentsInfoList(contentsInfoList, contents);
            return new ContentsInfoJsonData(timestamp, contentsInfoList);
        }
        catch (JsonSyntaxException e) {
            Log.e("PUBLIS", "JsonSyntaxException in parseContentsInfo");
            e.printStackTrace();
        }
        catch (JsonIOException e) {
            Log.e("PUBLIS", "JsonIOException in parseContentsInfo");
            e.printStackTrace();
        }
        catch (ParseException e) {
            Log.e("PUBLIS", "ParseException in parseContentsInfo");
            e.printStackTrace();
        }
        // Reached only after one of the caught failures, so callers must handle null.
        return null;
    }

    /**
     * ContentsInfoJsonData データクラス
     *
     * - timestamp: 最後の同期時刻
     * - contents: リストで ContentsInfo を持つ。
     */
    public static class ContentsInfoJsonData {
        /**
         * Sentinel zero time. toJson checks identity with this exact instance to decide whether to
         * send an empty timestamp.
         */
        public static final Date epochDate = new Date(0);

        public final Date timestamp;
        public final List<ContentsInfo> contents;

        public ContentsInfoJsonData(Date timestamp, List<ContentsInfo> contentsInfoList) {
            this.timestamp = timestamp;
            // Stored as an unmodifiable view, so the list cannot be changed through this object,
            // though later changes to the passed list still show through.
            this.contents = Collections.unmodifiableList(contentsInfoList);
        }

        /**
         * One content's sync record. For unchanged records the generator leaves position empty,
         * finished false, suffix max 0 and bookmarks empty.
         */
        public static class ContentsInfo {
            public final String contentsId;
            public final boolean changed;
            public final String position;
            public final Date date;
            public final FormatType type;
            public final boolean finished;
            public final int bookmarkSuffixMax;
            public final List<BookmarkInfo> bookmarks;

            public ContentsInfo(
                    String contentsId, boolean changed, String position, Date date, FormatType type, boolean finished, int bookmarkSuffixMax,
                    List<BookmarkInfo> bookmarkList) {
                this.contentsId = contentsId;
                this.changed = changed;
                this.position = position;
                this.date = date;
                this.type = type;
                this.finished = finished;
                this.bookmarkSuffixMax = bookmarkSuffixMax;
                this.bookmarks = Collections.unmodifiableList(bookmarkList);
            }

            /**
             * BookmarkInfo
             *
             * @param position : ポジション( フォーマットは type に依存します )
             * @param label : "1" 番号などのラベル
             * @param date : 変更された日時
             * @param name : ブックマークのユーザ命名
             */
            static public class BookmarkInfo {
                public final String position;  // ブックマークでジャンプの位置情報
                public final String label;  // ユーザが見る用の短い表示
                public final Date date;
                public final String name;  // ユーザが命名したブックマーク名
                public BookmarkInfo(String position, String label, Date date, String name) {
                    this.position = position;
                    this.label = label;
                    this.date = date;
                    this.name = name;
                }
            }

            public enum FormatType {
                NOVEL,  // 小説フォーマット
                MAGAZINE,  // マガジンフォーマット
                EPUB,  // ePub フォーマット
                XMDF,  // XMDF フォーマット
                PDF,   // PDF フォーマット
                UNKOWN;  // 上記以外のフォーマット
                /**
                 * fromString
                 *
                 * 与えられた文字列から FormatType を逆引きする
                 *
                 * @param string : Printableな文字列 ("Novel", "Magazine", "Epub", "Xmdf", "PDF" の5種類)
                 */
                public static FormatType fromString(String string){
                    // Matching ignores case, so "Novel", "novel" and "NOVEL" all give NOVEL, and
                    // any other text gives UNKOWN. A null argument throws NullPointerException at
                    // this first comparison.
                    if (string.equalsIgnoreCase(NOVEL.toString())) {
                        return NOVEL;
                    }
                    if (string.equalsIgnoreCase(MAGAZINE.toString())) {
                        return MAGAZINE;
                    }
                    if (string.equalsIgnoreCase(EPUB.toString())) {
                        return EPUB;
                    }
                    if (string.equalsIgnoreCase(XMDF.toString())) {
                        return XMDF;
                    }
                    if (string.equalsIgnoreCase(PDF.toString())) {
                        return PDF;
                    }
                    return FormatType.UNKOWN;
                }
                @Override
                public String toString() {
                    // Lower-cases the constant name, so XMDF prints as "xmdf". This is the text
                    // toJson writes for type and the text fromString compares against.
                    return super.toString().toLowerCase();
                }
            };
        }
    }
}
