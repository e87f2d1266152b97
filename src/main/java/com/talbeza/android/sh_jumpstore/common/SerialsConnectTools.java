/*
 * Parses a UTF-8 or platform-charset JSON byte array describing subscription serials into
 * SerialsGetItemInfo records and returns the reported total page count. parseSerials walks the
 * top-level object with a streaming JsonReader, keeps "total_pages", skips every key it does not
 * handle, and reads the "serials" array in batches of up to 20 elements as generic maps.
 * parseSerialItems validates each map and calls parseContentsListItem2 for its latest_content and
 * first_content sub-objects. parseContentsListItem2 builds an MGOnlineContentsListItem from them,
 * using the coverRenderer, databaseManager and purchaseContentsManager that the constructor
 * stores. Entries missing a required field are dropped with a warning. A parse exception resets
 * the page count to 0, but batches already appended to the caller's list stay there.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.content.Context;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.util.CoverRenderer;
import com.talbeza.android.sh_jumpstore.util.SearchUtils;
import com.talbeza.android.util.DateUtils;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/** 定期購読コンテンツ一覧情報の解析 */
public class SerialsConnectTools {
    /** コンテンツ一覧情報1件分を格納するデータ構造 */
    public static class SerialsGetItemInfo {
        public final int                         serialId;                     //!< シリアルID
        public final String                      name;                         //!< 定期購読コンテンツ名称
        public final String                      nameAbbreviation;
        /**
         * Holds latestContent's contentsId, not a display name.
         */
        public final String                      contentName;
        public final MGOnlineContentsListItem    latestContent;                //!< 最新分情報
        /**
         * Subtitle of latestContent, read once at construction.
         */
        public final String                      latestDescription;
        /**
         * Only mutable field; starts false and is left for callers to toggle.
         */
        public       boolean                     selected;                     //!< 選択フラグ
        
        /**
         * latestContent must be non-null because its fields and getters are read directly.
         * parseSerialItems guarantees this by skipping entries whose latest_content fails to
         * parse.
         */
        public SerialsGetItemInfo(int serialId,
                                  String name, String nameAbbreviation, String namePronunciation,
                                  MGOnlineContentsListItem latestContent, MGOnlineContentsListItem firstContent) {
            // 以下パラメータ
            this.selected           = false;                                    // default 未選択
            this.serialId           = serialId;
            this.name               = name;
            this.nameAbbreviation   = nameAbbreviation;
            
            // パラメータ設定は、latestContentの方から取得
            this.contentName        = latestContent.contentsId;
            latestContent.getCoverUrl();
            latestContent.getFileSize();
            this.latestDescription  = latestContent.getSubtitle();
            latestContent.getAuthorName();
            latestContent.getContentsType();
            
            // 最新分の情報
            this.latestContent      = latestContent;
            
        }
    }
    
    /** コンストラクタ */
    public SerialsConnectTools(Context context, MGPurchaseContentsManager purchaseContentsManager, MGDatabaseManager databaseManager,
                               MGFileManager fileManager, MGTaskManager taskManager) {
        this.purchaseContentsManager = purchaseContentsManager;
        this.databaseManager = databaseManager;
        // One CoverRenderer is created per instance and handed to every MGOnlineContentsListItem
        // that parseContentsListItem2 builds.
        coverRenderer = new CoverRenderer(context, fileManager, taskManager, purchaseContentsManager);
    }

    /**
     * 定期購読コンテンツ一覧情報をJSONから変換<br>
     * @param json              [in]JSON指定
     * @param serialsList       [out]定期購読一覧情報
     * @return                  トータルページ数（エラーの場合は0）
     */
    public int parseSerials(byte[] json, List<SerialsGetItemInfo> serialsList) {
        // A null input or output list returns 0 and leaves the output list untouched.
        if ((json == null) || (serialsList == null)) {
            Log.e("PUBLIS", "SerialsConnectTools::parseSerialsJson() param error");
            return 0;
        }
        
        // Stays 0 when the JSON has no "total_pages" key, so 0 means both "error" and "no page
        // count".
        int     jsonTotalPage   = 0;        // json中のトータルページ数
        JsonReader jr           = null;
        
        try {
            // No charset is given, so bytes are decoded with the platform default charset, which
            // is UTF-8 on Android.
            jr = new JsonReader(new InputStreamReader(new ByteArrayInputStream(json)));
            // If the root is not an object, beginObject throws IllegalStateException, which the
            // handler below turns into a 0 result.
            jr.beginObject();        // {で始まっていなかったらエラーにする
            try {
                while(jr.hasNext()) {
                    String key = jr.nextName();
                    // エントリ数{ "total_entries": XX } は読み飛ばす
                    if (key.equals("total_entries")) {
                        jr.skipValue();
                    } else
                    // ページ数{ "total_pages": XX } を保存（複数要求用）
                    if (key.equals("total_pages")) {
                        jsonTotalPage = jr.nextInt();
                    } else
                    // マガジン一覧（{"serials": [{...},{...},...]）
                    if (key.equals("serials")) {
                        // The same formatter is passed to every parseContentsListItem2 call to
                        // parse the deliver start and stop dates.
                        SimpleDateFormat sdf = DateUtils.isoFormat;
                        jr.beginArray();
                        try {
                            // 効率化のため一時保存用バッファを用意
                            final int JSON_BUFFER_SIZE = 20;   // 一回の変換で何個までのマガジン情報を変換するか
                            // Reused for every batch and cleared before each one, so only the
                            // current batch's valid items are copied into serialsList.
                            ArrayList<SerialsGetItemInfo> serialItems = new ArrayList<>();
                            List<Object> jsonBuffer = new ArrayList<>();
                            
                            // 貯めこんで数個分を一度にjsonからオブジェクトに変換、を繰り返す
                            while (jr.hasNext()) {
                                // バッファ貯める
                                jsonBuffer.clear();
                                // Each pass reads at most JSON_BUFFER_SIZE elements. For example,
                                // 45 serials are converted as batches of 20, 20 and 5, and the
                                // outer loop ends once hasNext is false.
                                for (int i = 0; i < JSON_BUFFER_SIZE; ++i) {
                                    if (jr.hasNext()) {
                                        // Reads one array element as Map<String, Object>. With
                                        // this generic type, Gson yields Double for JSON numbers,
                                        // List for arrays and Map for objects, which is why the
                                        // parsers below cast numbers through Double.
                                        jsonBuffer.add(gson.fromJson(jr, mapType));
                                    } else {
                                        break;
                                    }
                                }
                                
                                // 貯まったバッファを変換
                                serialItems.clear();
                                // Invalid entries are dropped inside parseSerialItems, so a batch
                                // can add fewer items than it read.
                                parseSerialItems(jsonBuffer, sdf, serialItems);
                                serialsList.addAll(serialItems);
                            }
                        } finally {
                            // Consumes the closing bracket so the outer loop can continue with the
                            // next key of the root object.
                            jr.endArray();
                        }
                    } else {
                        // Unknown keys are skipped, so extra fields in the response do not stop
                        // parsing.
                        jr.skipValue();
                    }
                }
            } finally {
                jr.endObject();
            }
        } catch(JsonSyntaxException e) {
            // On any caught parse error the method returns 0. serialsList may already hold the
            // batches added before the failure.
            jsonTotalPage = 0;
            Log.e("PUBLIS", "SerialsConnectTools::parseSerialsJson() JsonSyntaxException parse error");
            e.printStackTrace();
        } catch(JsonIOException e) {
            jsonTotalPage = 0;
            Log.e("PUBLIS", "SerialsConnectTools::parseSerialsJson() JsonIOException parse error");
            e.printStackTrace();
        } catch(IllegalStateException e) {
            jsonTotalPage = 0;
            Log.e("PUBLIS", "SerialsConnectTools::parseSerialsJson() IllegalStateException parse error");
            e.printStackTrace();
        } catch(IOException e) {
            jsonTotalPage = 0;
            Log.e("PUBLIS", "SerialsConnectTools::parseSerialsJson() IOException parse error");
            e.printStackTrace();
        } catch(ClassCastException e) {
            // Reached when a value has an unexpected JSON type, for example a string "id" cast to
            // Double. This aborts the whole parse rather than skipping only that entry.
            jsonTotalPage = 0;
            Log.e("PUBLIS", "SerialsConnectTools::parseSerialsJson() ClassCastException parse error");
            e.printStackTrace();
        } finally {
            // Runs on both success and error paths. A failure to close is only logged and does not
            // change the return value.
            if (jr != null) {
                try {
                    jr.close();
                } catch (IOException e) {
                    Log.e("PUBLIS", "SerialsConnectTools::parseSerialsJson() reader close error");
                    e.printStackTrace();
                }
            }
        }
        return jsonTotalPage;
    }
    
    /**
     * Shared by every parseSerials call on this instance to turn array elements into maps.
     */
    public final Gson gson = new Gson();
    /**
     * The anonymous TypeToken subclass keeps the generic Map<String, Object> type at runtime so
     * fromJson knows the target type.
     */
    public final Type mapType = new TypeToken<Map<String, Object>>(){}.getType();
    
    /** 定期購読コンテンツ一覧に含まれる「個別」コンテンツ情報をjsonから変換 */
    public final void parseSerialItems(List<Object> jsonBuffer, SimpleDateFormat sdf, ArrayList<SerialsGetItemInfo> serialItems) {
        // Each element is expected to be a Map. Required fields are checked in order: id,
        // non-empty name, name_abbreviation, name_pronunciation, then parsable latest_content and
        // first_content. The first failing check logs its warning and drops that entry with
        // continue.
        for (Object entry : jsonBuffer) {
            // コンテンツ1つ分 {...}を取得
            Map<String, Object> data = (Map<String, Object>)entry;
            
            // "id"
            int serialId;
            if (data.containsKey("id")) {
                // Gson delivers JSON numbers as Double, and intValue truncates, so 12.0 becomes
                // 12.
                serialId = ((Double)data.get("id")).intValue();
            } else {
                Log.w("PUBLIS", "SerialsConnectTools::parseSerialGetItemInfo() id not found");
                continue;
            }
            
            // "name"
            String name;
            if (data.containsKey("name")) {
                name = (String)data.get("name");
                // The null test covers a key that is present with a JSON null value.
                if ((name == null) || (name.length() == 0)) {
                    Log.w("PUBLIS", "SerialsConnectTools::parseSerialGetItemInfo() serialName length is 0");
                    continue;
                }
            } else {
                Log.w("PUBLIS", "SerialsConnectTools::parseSerialGetItemInfo() name not found");
                continue;
            }
            
            // "name_abbreviation"
            String nameAbbreviation;
            if (data.containsKey("name_abbreviation")) {
                nameAbbreviation = (String)data.get("name_abbreviation");
                if ((nameAbbreviation == null) || (nameAbbreviation.length() == 0)) {
                    Log.w("PUBLIS", "SerialsConnectTools::parseSerialGetItemInfo() serialNameAbbreviation length is 0");
                    continue;
                }
            } else {
                Log.w("PUBLIS", "SerialsConnectTools::parseSerialGetItemInfo() name_abbreviation not found");
                continue;
            }
            
            // "name_pronunciation"
            String namePronunciation;
            if (data.containsKey("name_pronunciation")) {
                namePronunciation = (String)data.get("name_pronunciation");
                if ((namePronunciation == null) || (namePronunciation.length() == 0)) {
                    Log.w("PUBLIS", "SerialsConnectTools::parseSerialGetItemInfo() serialNamePronunciation length is 0");
                    continue;
                }
            } else {
                Log.w("PUBLIS", "SerialsConnectTools::parseSerialGetItemInfo() name_pronunciation not found");
                continue;
            }
            
            // "latest_content" 最新の配信作品
            MGOnlineContentsListItem latestContentsItem;
            if (data.containsKey("latest_content")) {
                // The serial's own name, abbreviation and pronunciation are passed down so the
                // content item carries the serial titles.
                latestContentsItem = parseContentsListItem2((Map<String, Object>)data.get("latest_content"), sdf, name, nameAbbreviation, namePronunciation);
                if (latestContentsItem == null) {
                    Log.w("PUBLIS", "SerialsConnectTools::parseSerialGetItemInfo() fail to parse latest_content");
                    continue;
                }
            } else {
                Log.w("PUBLIS", "SerialsConnectTools::parseSerialGetItemInfo() latest_content not found");
                continue;
            }
            
            // "first_content" 最初に配信された作品
            MGOnlineContentsListItem firstContentsItem;
            if (data.containsKey("first_content")) {
                // A serial is dropped when first_content is missing or fails to parse, even if
                // latest_content parsed.
                firstContentsItem = parseContentsListItem2((Map<String, Object>)data.get("first_content"), sdf, name, nameAbbreviation, namePronunciation);
                if (firstContentsItem == null) {
                    Log.w("PUBLIS", "SerialsConnectTools::parseSerialGetItemInfo() fail to parse first_content");
                    continue;
                }
            } else {
                Log.w("PUBLIS", "SerialsConnectTools::parseSerialGetItemInfo() first_content not found");
                continue;
            }
            
            // Only entries that passed every check above reach this point.
            SerialsGetItemInfo serialsGetItemInfo = new SerialsGetItemInfo(serialId, name, nameAbbreviation, namePronunciation, latestContentsItem, firstContentsItem);
            
            // 返却用リストに追加
            serialItems.add(serialsGetItemInfo);
        }
    }
    
    /**
     * 定期購読一覧の各コンテンツ情報をJsonから変換<br>
     * @param data  コンテンツ1つ分のjsonObjectをMapに変換したもの
     * @param sdf   日付変換用フォーマット変換情報
     * @return      一覧情報（解析失敗時はnull）
     */
    public final MGOnlineContentsListItem parseContentsListItem2(Map<String, Object> data, SimpleDateFormat sdf, String name, String nameAbbreviation, String namePronunciation) {
        // コンテンツID {"content_id" : ..., ... }
        String  contentsId              = null;
        // {"serial_volume" : ..., ... }
        int     serialVolume            = 0;
        // 著者名 { "authors" : [{ "name" : ..., "name_kana" : ...}, ...], ...}
        String  authorName              = null;
        // Stays null when "authors" is absent or the array is empty.
        String  authorNameYomi          = null;
        // カバーファイル情報 {"cover_url" : ..., ...}
        String  coverFileName           = null;
        // Despite its name, this is filled from cover_timestamp as milliseconds. It stays 0 when
        // that key is absent.
        long    coverFileSize           = 0;
        // タグ情報 {"tags" : { "category" : ...}}
        ArrayList<MGOnlineContentsListItem.TagGroup> tagGroups = new ArrayList<>();
        // リリース日 {"deliver_start_date" : ..., ... }
        Date    releaseDate             = null;
        // 最終リリース日 {"deliver_stop_date" : ..., ... }
        Date    releaseLimitDate        = null;
        
        // コンテンツノード取得
        Map<String, Object> contents = data;
        // Returns null for a JSON null sub-object such as "latest_content": null, and the calling
        // serial is then skipped.
        if (contents == null) {
            Log.w("PUBLIS", "SerialsConnectTools::parseContentsListItem() node is null");
            return null;
        }
        
        // コンテンツID {"content_id" : ..., ... }
        if (data.containsKey("content_id")) {
            // content_id is required and must be non-empty; otherwise the item is rejected.
            contentsId = (String)data.get("content_id");
            if (contentsId.length() == 0) {
                Log.w("PUBLIS", "SerialsConnectTools::parseContentsListItem() contents id lenght is 0");
                return null;
            }
        } else {
            Log.w("PUBLIS", "SerialsConnectTools::parseContentsListItem() content_id not found");
            return null;
        }
        
        // {"serial_volume" : ..., ... }
        if (data.containsKey("serial_volume")) {
            // Optional: it is truncated to int when present and left at 0 when absent.
            serialVolume = ((Double)data.get("serial_volume")).intValue();
        } else {
            serialVolume = 0;
        }
        
        // 著者名 { "authors" : [{ "name" : ..., ...}, ...], ...}
        if (data.containsKey("authors")) {
            StringBuffer    author      = new StringBuffer();
            StringBuffer    authorYomi  = new StringBuffer();
            // A JSON null "authors" value rejects the whole item. An empty array is accepted and
            // leaves both author fields null.
            List<Map<String,String>> authorList = (List<Map<String,String>>)data.get("authors");
            if (authorList == null) {
                Log.w("PUBLIS", "SerialsConnectTools::parseContentsListItem() authors is null");
                return null;
            }
            // A null element in the authors array rejects the whole item, not just that author.
            for (Map<String,String> authorData: authorList) {
                if(authorData == null){
                    return null;
                }
                
                // A missing name or name_kana becomes an empty string, so each author still adds
                // exactly one separator and the two joined strings stay aligned per author.
                String oneAuthorName, nameKana;
                if (authorData.containsKey("name")) {
                    oneAuthorName = authorData.get("name");
                } else {
                    oneAuthorName = "";
                }
                if (authorData.containsKey("name_kana")) {
                    nameKana = authorData.get("name_kana");
                } else {
                    nameKana = "";
                }
                
                // For authors [{name:"A"},{name:"B"}], author grows to "A/B/", and the trailing
                // slash is removed below to give "A/B".
                author.append(oneAuthorName);
                author.append("/"); // 著者名の区切り文字として使用
                authorYomi.append(SearchUtils.toLowerHiragana(nameKana));
                authorYomi.append("/"); // 読み仮名の区切り文字として使用
            }
            // Drops the trailing separator added by the last loop pass. The length check covers an
            // empty authors array.
            if (author.length() > 0) {
                author.deleteCharAt(author.length() - 1);
                authorName = author.toString();
            }
            if (authorYomi.length() > 0) {
                authorYomi.deleteCharAt(authorYomi.length() - 1);
                authorNameYomi = authorYomi.toString();
            }
        }
        
        // カバー画像ファイル名情報取得 {"cover_url" : ..., ...}
        if (data.containsKey("cover_url")) {
            // cover_url is required and must be non-empty.
            coverFileName = (String)data.get("cover_url");
            if (coverFileName.length() == 0) {
                Log.w("PUBLIS", "SerialsConnectTools::parseContentsListItem() coverFileName lenght is 0");
                return null;
            }
        } else {
            Log.w("PUBLIS", "SerialsConnectTools::parseContentsListItem() cover_url not found");
            return null;
        }
        
        // カバー画像タイムスタンプ {"cover_timestamp": ..., ...}
        if (data.containsKey("cover_timestamp")) {
            // Converted by DateUtils.parseToMillis into a long and stored in coverFileSize.
            coverFileSize = DateUtils.parseToMillis((String)data.get("cover_timestamp"));
        }
        
        // タグ情報{"tags" : {"category" : ...}}
        if (data.containsKey("tags")) {
            // Holds a map of tag-group keys to their tag data.
            Map<String,Object> tags = (Map<String,Object>)data.get("tags");
            
            /**
             * カテゴリ情報をSLIM_CONFIG.TagGroupTypeに合わせて変換。<br>
             * 認識できない種別のカテゴリは無視される。
             */
            // タグ種別ごとキーを取得
            List<String> tagsTypes = new ArrayList<>(tags.keySet());
            // Output order follows SLIM_CONFIG.tagGroupTypes, not JSON key order. Each type is
            // matched against the JSON keys ignoring case, the first matching key wins, and keys
            // that match no type are ignored.
            for (SLIM_CONFIG.TagGroupType type: SLIM_CONFIG.tagGroupTypes) {
                String typeStr = type.toString();
                
                // キーに指定のカテゴリ種別が存在するならタグ一覧作成
                String findType = null;
                for (String tagType : tagsTypes) {
                    if (typeStr.equalsIgnoreCase(tagType)) {
                        findType = tagType;
                        break;
                    }
                }
                
                if (findType != null) {
                    ArrayList<MGOnlineContentsListItem.TagGroupInfo> link = new ArrayList<>();
                    Map<String, Object> tagNames = (Map<String, Object>)tags.get(findType);
                    try {
                        // fillTagGroups fills link from the matched group's data. A JSONException
                        // is only logged, and the group is still added with whatever link holds.
                        purchaseContentsManager.fillTagGroups(tagNames, link);
                    } catch (JSONException e) {
                        Log.e("PUBLIS", "SerialsConnectTools::parseContentsListItem() JSONException");
                        e.printStackTrace();
                    }
                    tagGroups.add(new MGOnlineContentsListItem.TagGroup(type, link));
                }
            }
        }
        
        // {"sort_code" : ..., ...}
        int sortCode = 0;
        if (data.containsKey("sort_code")) {
            // Optional and truncated to int. It defaults to 0.
            sortCode = ((Double)data.get("sort_code")).intValue();
        }
        
        // 出版開始日 {"deliver_start_date" : ..., ...}
        if (contents.containsKey("deliver_start_date")) {
            // contents is the same map as data. An unparsable date is only logged and leaves
            // releaseDate null.
            String deliverStartDate = (String)contents.get("deliver_start_date");
            try {
                releaseDate = sdf.parse(deliverStartDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        
        // 出版終了日{"deliver_stop_date" : ..., ...}
        if (contents.containsKey("deliver_stop_date")) {
            // Same handling as the start date: a parse failure leaves releaseLimitDate null.
            String deliverStopDate = (String)contents.get("deliver_stop_date");
            try {
                releaseLimitDate = sdf.parse(deliverStopDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        
        // The positional arguments must match MGOnlineContentsListItem's constructor order. name
        // and namePronunciation appear twice, once as the content title and once as the serial
        // title. The locks are always the MGContentsManager contents locks.
        MGOnlineContentsListItem returnVal = new MGOnlineContentsListItem(
                contentsId,
                name,
                namePronunciation,
                coverFileName,
                coverFileSize,
                null,
                null,
                null,
                0,
                null,
                null,
                null,
                null,
                authorName,
                authorNameYomi,
                null,
                null,
                sortCode,
                releaseDate,
                releaseLimitDate,
                null,
                null,
                null,
                tagGroups,
                false,
                false,
                null,
                false,
                0,
                0,
                coverRenderer,
                databaseManager,
                null,
                null,
                false,
                false,
                null,
                null,
                name,
                namePronunciation,
                nameAbbreviation,
                serialVolume,
                false,
                null,
                false,
                MGContentsManager.contentsReadLock,
                MGContentsManager.contentsWriteLock);
        
        // Never null here; every reject path returned null earlier.
        return returnVal;
    }
    
    /**
     * Used only for fillTagGroups while converting tag data.
     */
    public final MGPurchaseContentsManager purchaseContentsManager;
    /**
     * Set once by the constructor and passed into each created MGOnlineContentsListItem.
     */
    public final MGDatabaseManager databaseManager;
    /**
     * Set once by the constructor and shared by every item this instance creates.
     */
    public final CoverRenderer coverRenderer;
}
