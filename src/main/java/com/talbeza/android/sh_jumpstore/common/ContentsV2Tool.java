/*
 * Streams a JSON listing of contents and turns each element of its "contents" array into an
 * MGLightContentsListItem, which it appends to a LightContentsList supplied by the caller along
 * with the totals and a cursor. parseLightContentsJson2 walks the top-level object with a Gson
 * JsonReader. It reads the array in batches of raw maps, checks for cancellation between batches,
 * and hands each batch to parseContents3, which checks fields and builds items. Every item built
 * receives the database manager, the read/write lock pair and the cover renderer held by this
 * instance. parseNewTitleResponse runs the parser on a response body and repackages the cursor and
 * items into a plain map.
 */
package com.talbeza.android.sh_jumpstore.common;

import app.common.util.log.LogHelper;

import android.util.Log;

import com.talbeza.android.sh_jumpstore.util.SearchUtils;
import com.talbeza.android.util.DateUtils;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * Keeps no state between parses beyond its final collaborators, so one instance can serve several
 * responses; each call creates its own working lists and reader.
 */
public class ContentsV2Tool {

    public final MGContentsManager contentsManager;
    public final Gson gson = new Gson();
    /**
     * With this type token, Gson turns each contents element into nested maps in which JSON
     * numbers become Double, booleans Boolean, objects maps and arrays lists; that is why later
     * code casts numbers to Double before calling intValue.
     */
    public final Type mapType = new TypeToken<Map<String, Object>>(){}.getType();
    public final MGDatabaseManager databaseManager;
    /**
     * Parsing never uses the lock pair, databaseManager or coverBitmapRenderer; each is passed
     * unchanged into every MGLightContentsListItem built here, so items share them with this tool.
     */
    public final ReentrantReadWriteLock.ReadLock readLock;
    public final ReentrantReadWriteLock.WriteLock writeLock;
    public final MGOnlineContentsListItem.CoverBitmapRendere coverBitmapRenderer;

    /**
     * Sets how many raw array elements are read before each conversion pass and cancellation
     * check; it is tied to the manager's page limit, so changing PAGE_LIMIT changes batch size
     * too.
     */
    public static final int BATCH_SIZE = MGContentsManager.PAGE_LIMIT;

    public ContentsV2Tool(MGContentsManager contentsManager, MGDatabaseManager databaseManager, ReentrantReadWriteLock.ReadLock readLock,
                           ReentrantReadWriteLock.WriteLock writeLock, MGOnlineContentsListItem.CoverBitmapRendere coverBitmapRenderer) {
        // The constructor only stores the collaborators it is given and checks none of them; the
        // values must be ready before the first parse because every item receives them.
        this.contentsManager = contentsManager;
        this.databaseManager = databaseManager;
        this.readLock = readLock;
        this.writeLock = writeLock;
        this.coverBitmapRenderer = coverBitmapRenderer;
    }

    // JSONを解析して、outLightContentsListにコンテンツを追加する
    public MGContentsManager.GetContentsResult parseLightContentsJson2(byte[] dataSrc, MGTaskManager.Cancellable cancellable,
                                                         MGContentsManager.LightContentsList outLightContentsList) {
        // Missing input returns RESULT_NG without touching the list. Otherwise gcr starts at
        // RESULT_OK and becomes RESULT_CONTENT_EMPTY only when a "contents" array exists but has
        // no elements, or RESULT_NG when a caught error occurs; a body with no "contents" key at
        // all stays RESULT_OK.
        if (dataSrc == null  || outLightContentsList == null) {
            Log.e("PUBLIS", "ContentsV2Tool : parseLightContentsJson() dataSrc = " + dataSrc + ", outLightContentsList = " + outLightContentsList);
            return MGContentsManager.GetContentsResult.RESULT_NG;
        }

        MGContentsManager.GetContentsResult gcr = MGContentsManager.GetContentsResult.RESULT_OK;
        com.google.gson.stream.JsonReader jsonReader = null;
        try {
            // The bytes are decoded by an InputStreamReader with no explicit charset, so the
            // platform default charset applies.
            jsonReader = new com.google.gson.stream.JsonReader(new InputStreamReader(new ByteArrayInputStream(dataSrc)));

            // The body must be a JSON object; an array or scalar at the top makes beginObject
            // throw IllegalStateException, which the catch below turns into RESULT_NG.
            jsonReader.beginObject();
            try {
                // Keys may come in any order; "version" and any unknown key are consumed with
                // skipValue so the reader always lands on the next name.
                while (jsonReader.hasNext()) {
                    String ruleKey = jsonReader.nextName();
                    if (ruleKey.equals("version")) {
                        jsonReader.skipValue();
                    } else if (ruleKey.equals("total_entries")) {
                        outLightContentsList.setTotalEntries(jsonReader.nextInt());
                    } else if (ruleKey.equals("total_pages")) {
                        outLightContentsList.setTotalPages(jsonReader.nextInt());
                    } else if (ruleKey.equals("max_deliver_start_date")) {
                        // The max_deliver_start_date string is stored unchanged as the list's
                        // cursor; parseNewTitleResponse returns it under the same key.
                        outLightContentsList.setCursor(jsonReader.nextString());
                    } else if (ruleKey.equals("contents")) {
                        SimpleDateFormat sdf = DateUtils.isoFormat;
                        final ArrayList<MGLightContentsListItem> batch_lci_list = new ArrayList<>();
                        // The suffix pattern is fetched once per array and reused by every
                        // formatVersion call in parseContents3.
                        Pattern contentVersionSuffixPattern = MGContentsManager.getSuffixPattern();
                        boolean listIsEmpty = true;
                        // BATCH_SIZE件ずつ読み込んで変換する
                        jsonReader.beginArray();
                        try {
                            while (jsonReader.hasNext()) {
                                Map<String, Object> map2obj = null;
                                ArrayList batchList = new ArrayList<>();
                                // Each outer pass reads at most BATCH_SIZE elements. If BATCH_SIZE
                                // were 50, an array of 120 entries would be read as 50, 50 and 20,
                                // each batch converted and appended before the next is read, so
                                // only one batch of raw maps is held at a time.
                                for(int idx = 0; idx < BATCH_SIZE && jsonReader.hasNext(); ++idx ) {
                                    // listIsEmpty turns false as soon as any element is read, even
                                    // if parseContents3 later drops it; an array whose entries all
                                    // fail validation therefore gives RESULT_OK with nothing
                                    // added.
                                    listIsEmpty = false;
                                    // Reading from the shared JsonReader consumes exactly one
                                    // array element, including all of its nested values, and
                                    // leaves the reader on the next element or the array end.
                                    map2obj = gson.fromJson(jsonReader, mapType);
                                    batchList.add(map2obj);
                                }
                                // Asks the VM to collect garbage once a batch of maps has been
                                // read; the VM is free to ignore the request.
                                System.gc();
                                // Cancellation is checked only between batches, after a batch is
                                // read and before it is converted. When RESULT_CANCEL is returned,
                                // items added from earlier batches stay in outLightContentsList.
                                if (cancellable != null && cancellable.isCancelRequested()) {
                                    //キャンセルリクエストが投げられたら処理を中断して即座に戻る
                                    Log.w("PUBLIS", "ContentsV2Tool : parseLightContentsJson cancelled return GetContentsResult.RESULT_CANCEL");
                                    return MGContentsManager.GetContentsResult.RESULT_CANCEL;
                                }
                                // データは無くならないがリストは都度リフレッシュする
                                batch_lci_list.clear();
                                parseContents3(batchList, sdf, contentVersionSuffixPattern, batch_lci_list);
                                outLightContentsList.addItems(batch_lci_list);
                            }
                        } finally {
                            jsonReader.endArray();
                        }
                        if(listIsEmpty) {
                            gcr = MGContentsManager.GetContentsResult.RESULT_CONTENT_EMPTY;
                        }
                    } else {
                        // Unknown keys at the top level are skipped whole, including nested
                        // objects or arrays, so new server fields do not break parsing.
                        jsonReader.skipValue();
                    }
                }
            } finally {
                jsonReader.endObject();
            }
        } catch (JsonSyntaxException exc) {
            exc.printStackTrace();
            Log.e("PUBLIS", "ContentsV2Tool : parseLightContentsJson() JsonSyntaxException");
            gcr = MGContentsManager.GetContentsResult.RESULT_NG;
        } catch (JsonIOException exc) {
            exc.printStackTrace();
            Log.e("PUBLIS", "ContentsV2Tool : parseLightContentsJson() JsonIOException");
            gcr = MGContentsManager.GetContentsResult.RESULT_NG;
        } catch (IllegalStateException iExc) {
            iExc.printStackTrace();
            Log.e("PUBLIS", "ContentsV2Tool : parseLightContentsJson() IllegalStateException");
            gcr = MGContentsManager.GetContentsResult.RESULT_NG;
        } catch (IOException ioExc) {
            ioExc.printStackTrace();
            Log.e("PUBLIS", "ContentsV2Tool : parseLightContentsJson() IOException");
            gcr = MGContentsManager.GetContentsResult.RESULT_NG;
        } catch (ClassCastException ccExc) {
            ccExc.printStackTrace();
            Log.e("PUBLIS", "ContentsV2Tool : parseLightContentsJson() ClassCastException");
            gcr = MGContentsManager.GetContentsResult.RESULT_NG;
        } finally {
            // Closing the reader also closes the wrapped reader and stream; a failure on close is
            // only logged and leaves gcr unchanged.
            try {
                if (jsonReader != null) {
                    jsonReader.close();
                }
            } catch (IOException ioExc) {
                ioExc.printStackTrace();
                Log.w("PUBLIS", "ContentsV2Tool :  parseLightContentsJson() IOException when JsonReaer closes.");
            }
        }
        // Only the result code is returned; the parsed data lives in outLightContentsList, which
        // the caller must read afterwards.
        return gcr;
    }

    // マップのリストからMGLightContentsListItemを作成してbatch_lci_listに追加する
    public final void parseContents3(ArrayList<Object> mapList, SimpleDateFormat sdf, Pattern contentVersionSuffixPattern, ArrayList<MGLightContentsListItem> batch_lci_list) {
        // Each map is converted on its own. A missing or empty required field (content_id, name,
        // cover_url, price, currency) or an unusable version logs a line and uses continue to drop
        // that element, so the output can be shorter than the input. Optional fields fall back to
        // null, 0, -1, false or, for available, true.
        for (Object x : mapList) {
            // A new tag_groups list is made for each element because the list itself is handed to
            // that element's item.
            ArrayList<MGOnlineContentsListItem.TagGroup> tag_groups = new ArrayList<>();
            String contentsId = null;
            Map<String, Object> mapObject = (Map<String, Object>) x;
            if (mapObject.get("content_id") != null) {
                String contentId = (String) mapObject.get("content_id");
                if (contentId.length() == 0) {
                    Log.w("PUBLIS", "ContentsV2Tool : parseLightContentsJson() contents id length is 0");
                    continue;
                } else {
                    contentsId = contentId;
                }
            } else {
                Log.w("PUBLIS", "ContentsV2Tool : parseLightContentsJson() contents id not found");
                continue;
            }

            // These defaults, format code 1 and version "1.0.0", stay in force when the element
            // has sub_contents or has no latest_versions.
            int format = 1;
            String deliver_version = "1.0.0";
            if (mapObject.get("sub_contents") == null) {
                // versionをバージョン文字列に変換する
                if (mapObject.get("latest_versions") != null) {
                    Map<String, Double> versionMap = (Map<String, Double>) mapObject.get("latest_versions");
                    String vformat = null;
                    // The first name in SLIM_CONFIG.contentFormatNames that has an entry in
                    // latest_versions wins, so when several formats are present the order of that
                    // list decides which one is used.
                    for (String formatCheck : SLIM_CONFIG.contentFormatNames) {
                        if (versionMap.get(formatCheck) != null) {
                            vformat = formatCheck;
                            break;
                        }
                    }
                    if (vformat == null) {
                        LogHelper.logWithValue("ContentsV2Tool : parseContents() vformat == null cid=", contentsId, "PUBLIS");
                        continue;
                    }
                    if (versionMap.get(vformat) == null) {
                        LogHelper.logWithValue("ContentsV2Tool : parseContents() version == null cid=", contentsId, "PUBLIS");
                        continue;
                    }
                    // Gson gives version values as Double; intValue truncates, so 10203.0 becomes
                    // 10203 before formatVersion is called with the shared suffix pattern. A null
                    // or empty result drops the element.
                    String versionStr = MGContentsManager.formatVersion(versionMap.get(vformat).intValue(),
                            contentVersionSuffixPattern);
                    if (versionStr == null || versionStr.length() == 0) {
                        LogHelper.logWithValue("ContentsV2Tool : parseContents() content_version == null or length is 0 cid=", contentsId, "PUBLIS");
                        continue;
                    }
                    deliver_version = versionStr;
                    format = MGContentsManager.contentFormatToCode(vformat);
                }
            }
            String content_title = null;
            // The title is required: a missing or empty "name" drops the element even when every
            // other field is valid.
            if (mapObject.get("name") != null) {
                    String contentTitle = (String) mapObject.get("name");
                if (contentTitle.length() == 0) {
                    LogHelper.logWithValue("ContentsV2Tool : parseLightContentsJson() title length is 0 cid=", contentsId, "PUBLIS");
                    continue;
                } else {
                    content_title = contentTitle;
                }
            } else {
                LogHelper.logWithValue("ContentsV2Tool : parseLightContentsJson() title not found cid=", contentsId, "PUBLIS");
                continue;
            }
            String content_title_kana = null;
            // name2 is optional; when it is absent the title reading stays null and the item is
            // still built.
            if (mapObject.get("name2") != null) {
                String iframeUrl = (String) mapObject.get("name2");
                // name2 is passed through toLowerHiragana before it is used as the title reading.
                content_title_kana = SearchUtils.toLowerHiragana(iframeUrl);
            }
            String content_author = null;
            String content_author_kana = null;
            // Each non-null author adds its name and its converted name_kana, each followed by
            // "/", with missing values treated as empty; the last "/" is then removed. Authors A
            // (kana a) and B (kana b) give "A/B/", which becomes "A/B". An empty authors array
            // leaves both strings null.
            if (mapObject.get("authors") != null) {
                StringBuffer authorStrBuf = new StringBuffer();
                StringBuffer kanaStrBuf = new StringBuffer();
                List<Map<String, String>> authorJsonList = (List<Map<String, String>>) mapObject.get("authors");
                if (authorJsonList == null) {
                    LogHelper.logWithValue("ContentsV2Tool : parseLightContentsJson() authors is null cid=", contentsId, "PUBLIS");
                    continue;
                }
                for (Map<String, String> auth : authorJsonList) {
                    if (auth == null) {
                        continue;
                    }
                    String temp = auth.get("name");
                    if (temp == null) {
                        temp = "";
                    }
                    authorStrBuf.append(temp);
                    authorStrBuf.append("/");
                    temp = auth.get("name_kana");
                    if (temp == null) {
                        temp = "";
                    }
                    temp = SearchUtils.toLowerHiragana(temp);
                    kanaStrBuf.append(temp);
                    kanaStrBuf.append("/");
                }
                if (authorStrBuf.length() > 0) {
                    content_author = authorStrBuf.deleteCharAt(authorStrBuf.length() - 1).toString(); // 最後にかならずついてくる"/"がいらんな
                }
                if (kanaStrBuf.length() > 0) {
                    content_author_kana = kanaStrBuf.deleteCharAt(kanaStrBuf.length() - 1).toString();
                }
            }
            String content_cover_url = null;
            // cover_url is required and must be non-empty; there is no other source of a cover for
            // the item.
            if (mapObject.get("cover_url") != null) {
                String coverUrl = (String) mapObject.get("cover_url");
                if (coverUrl.length() == 0) {
                    LogHelper.logWithValue("ContentsV2Tool : parseLightContentsJson() content_cover_url's length is 0 cid=", contentsId, "PUBLIS");
                    continue;
                } else {
                    content_cover_url = coverUrl;
                }
            } else {
                LogHelper.logWithValue("ContentsV2Tool : parseLightContentsJson() content_cover_url's not found cid=", contentsId, "PUBLIS");
                continue;
            }
            long content_cover_timestamp = 0;
            // cover_timestamp is an optional string converted to milliseconds by
            // DateUtils.parseToMillis; when it is absent the timestamp stays 0.
            if (mapObject.get("cover_timestamp") != null) {
                String timestamp = (String) mapObject.get("cover_timestamp");
                content_cover_timestamp = DateUtils.parseToMillis(timestamp);
            }
            String content_price = null;
            // price is required. Its Double value is truncated and turned into text, so 300.0
            // becomes "300".
            if (mapObject.get("price") != null) {
                content_price = Integer.toString(((Double) mapObject.get("price")).intValue());
            } else {
                LogHelper.logWithValue("ContentsV2Tool : parseLightContentsJson() content_price not found cid=", contentsId, "PUBLIS");
                continue;
            }
            String content_currency = null;
            if (mapObject.get("currency") != null) {
                content_currency = (String) mapObject.get("currency");
            } else {
                LogHelper.logWithValue("ContentsV2Tool : parseLightContentsJson() currency not found cid=", contentsId, "PUBLIS");
                continue;
            }
            if (content_currency.length() == 0) {
                LogHelper.logWithValue("ContentsV2Tool : parseLightContentsJson() currency's length is 0 cid=", contentsId, "PUBLIS");
                continue;
            }
            // Any currency other than exactly "JPY" (matched case-sensitively) marks the price as
            // coin with 1; "JPY" gives 0.
            int content_price_is_coin = !content_currency.equals("JPY") ? 1 : 0;

            String content_price_in_coin = null;
            // The optional coin amounts use the same truncation as price and stay null when
            // absent.
            if (mapObject.get("price_in_coin") != null) {
                content_price_in_coin = Integer.toString(((Double) mapObject.get("price_in_coin")).intValue());
            }
            String reward_coin_of_reading = null;
            if (mapObject.get("reward_coin_of_reading") != null) {
                reward_coin_of_reading = Integer.toString(((Double) mapObject.get("reward_coin_of_reading")).intValue());
            }
            String price_in_coin_for_ppv = null;
            if (mapObject.get("price_in_coin_for_ppv") != null) {
                price_in_coin_for_ppv = Integer.toString(((Double) mapObject.get("price_in_coin_for_ppv")).intValue());
            }
            // For each configured tag group type, in SLIM_CONFIG.tagGroupTypes order, the first
            // tag key that equals the type's display name ignoring case selects its nested object.
            // Types with no matching key add nothing, and keys that match no type are ignored.
            if (mapObject.get("tags") != null) {
                Map<String, Object> tagListFromMockup = (Map<String, Object>) mapObject.get("tags");
                List<String> tagRawList = new ArrayList<>(tagListFromMockup.keySet());
                for (SLIM_CONFIG.TagGroupType tg : SLIM_CONFIG.tagGroupTypes) {
                    String tgDisplayName = tg.getDisplayName();
                    String displayNameChecked = null;
                    for (String tr : tagRawList) {
                        // 大文字小文字を区別せずに比較する
                        if (tgDisplayName.equalsIgnoreCase(tr)) {
                            displayNameChecked = tr;
                            break;
                        }
                    }
                    if (displayNameChecked != null) {
                        ArrayList<MGOnlineContentsListItem.TagGroupInfo> conversionTagGroup = new ArrayList<>();
                        Map<String, Object> tgContent = (Map<String, Object>) tagListFromMockup.get(displayNameChecked);
                        // If fillTagGroups throws JSONException, the error is only logged and the
                        // group is still added with whatever entries were filled before the
                        // exception.
                        try {
                            contentsManager.fillTagGroups(tgContent, conversionTagGroup);
                        } catch (JSONException exc) {
                            Log.e("PUBLIS", "ContentsV2Tool : parseContents() JSONException cid=" + contentsId);
                            exc.printStackTrace();
                        }
                        tag_groups.add(new MGOnlineContentsListItem.TagGroup(tg, conversionTagGroup));
                    }
                }
            }
            int content_sort_code = 0;
            // sort_code is optional and is truncated to an int; it defaults to 0.
            if (mapObject.get("sort_code") != null) {
                content_sort_code = ((Double) mapObject.get("sort_code")).intValue();
            }
            Date deliverStart = null;
            // Both delivery dates are parsed with DateUtils.isoFormat. A value that cannot be
            // parsed is logged and left null, and the element is kept rather than dropped.
            if (mapObject.get("deliver_start_date") != null) {
                try {
                    // ParseExceptionはtryでかこう
                        deliverStart = sdf.parse((String) mapObject.get("deliver_start_date"));
                    } catch (ParseException exc) {
                        Log.e("PUBLIS", "ContentsV2Tool : parseContents() ParseException cid=" + contentsId);
                        exc.printStackTrace();
                        deliverStart = null;
                }
            }
            Date deliverStop = null;
            if (mapObject.get("deliver_stop_date") != null) {
                try {
                    deliverStop = sdf.parse((String) mapObject.get("deliver_stop_date"));
                } catch (ParseException exc) {
                    Log.e("PUBLIS", "ContentsV2Tool : parseContents() ParseException cid=" + contentsId);
                    exc.printStackTrace();
                    deliverStop = null;
                }
            }
            String ituneProductType = null;
            if (mapObject.get("itunes_product_type") != null) {
                ituneProductType = (String) mapObject.get("itunes_product_type");
            }
            boolean available = true;
            // available defaults to true when absent; a value that is not a JSON boolean fails the
            // cast and aborts the whole parse.
            if (mapObject.get("available") != null) {
                available = (boolean) mapObject.get("available");
            }
            boolean look_inside = false;
            // look_inside is numeric: it is true only when its integer part is 1, so 1.0 gives
            // true and 2.0 or 0.0 give false.
            if (mapObject.get("look_inside") != null) {
                look_inside = ((Double) mapObject.get("look_inside")).intValue() == 1;
            }
            ArrayList batch_sub_contents = null;
            if (mapObject.get("sub_contents") != null) {
                // sub_contents is passed to the item as the raw list Gson produced, with its
                // elements still as maps.
                batch_sub_contents = (ArrayList) mapObject.get("sub_contents");
            }
            String serial_name = null;
            if (mapObject.get("serial_name") != null) {
                serial_name = (String) mapObject.get("serial_name");
            }
            String serial_name_pronunciation = null;
            if (mapObject.get("serial_name_pronunciation") != null) {
                serial_name_pronunciation = (String) mapObject.get("serial_name_pronunciation");
            }
            String serial_name_abbreviation = null;
            if (mapObject.get("serial_name_abbreviation") != null) {
                serial_name_abbreviation = (String) mapObject.get("serial_name_abbreviation");
            }
            int serial_volume = -1;
            // serial_volume stays -1 when absent, so a real volume of 0 can be told apart from a
            // missing one.
            if (mapObject.get("serial_volume") != null) {
                serial_volume = ((Double) mapObject.get("serial_volume")).intValue();
            }
            boolean is_episode = false;
            if (mapObject.get("is_episode") != null) {
                is_episode = (boolean) mapObject.get("is_episode");
            }
            boolean medal_available = false;
            if (mapObject.get("medal_available") != null) {
                medal_available = (boolean) mapObject.get("medal_available");
            }
            // エピソードでない形式13のものは、epub_jpeg_omf以外の形式のバージョンを使う
            if (is_episode == false && format == 13) {
                if (mapObject.get("latest_versions") != null) {
                    Map<String, Double> versionMap = (Map<String, Double>) mapObject.get("latest_versions");
                    String vformat = null;
                    for (String formatCheck : SLIM_CONFIG.contentFormatNames) {
                        if (formatCheck.equals(SLIM.ContentFormat.epub_jpeg_omf.toString())) {
                            continue;
                        }
                        if (versionMap.get(formatCheck) != null) {
                            vformat = formatCheck;
                            break;
                        }
                    }
                    if (vformat == null) {
                        LogHelper.logWithValue("ContentsV2Tool : parseContents() vformat == null cid=", contentsId, "PUBLIS");
                        continue;
                    }
                    if (versionMap.get(vformat) == null) {
                        LogHelper.logWithValue("ContentsV2Tool : parseContents() version == null cid=", contentsId, "PUBLIS");
                        continue;
                    }
                    String versionStr = MGContentsManager.formatVersion(versionMap.get(vformat).intValue(), contentVersionSuffixPattern);
                    if (versionStr == null || versionStr.length() == 0) {
                        LogHelper.logWithValue("ContentsV2Tool : parseContents() content_vertion == null or lenght is 0 cid=", contentsId, "PUBLIS");
                        continue;
                    }
                    deliver_version = versionStr;
                    format = MGContentsManager.contentFormatToCode(vformat);
                } else {
                    format = 1;
                    deliver_version = "1.0.0";
                }
            }
            // Arguments are positional and must follow the MGLightContentsListItem constructor
            // order exactly; its next-to-last argument is always null here.
            batch_lci_list.add(
                    new MGLightContentsListItem(contentsId, content_title,
                            content_title_kana, content_author,
                            content_author_kana, content_sort_code,
                            deliverStart, deliverStop, ituneProductType,
                            content_cover_url, content_cover_timestamp,
                            content_price, content_price_is_coin,
                            content_price_in_coin, reward_coin_of_reading,
                            price_in_coin_for_ppv, available,
                            look_inside, format,
                            tag_groups, batch_sub_contents,
                            serial_name, serial_name_pronunciation,
                            serial_name_abbreviation, serial_volume,
                            is_episode, coverBitmapRenderer, databaseManager,
                            readLock, writeLock, deliver_version,
                            null, medal_available));
        }
    }

    // 新着タイトルのレスポンスを解析し、結果をマップで返す
    public Map<String, Object> parseNewTitleResponse(MGConnectionManager.MGResponse srcResponse) {
        // A null body gives an empty map without parsing. The parser is called with a null
        // cancellable, so it cannot return RESULT_CANCEL on this path.
        if (srcResponse.body == null) {
            return new HashMap<>();
        }
        MGContentsManager.LightContentsList lcl = new MGContentsManager.LightContentsList();
        MGContentsManager.GetContentsResult gcr = parseLightContentsJson2(srcResponse.body, null, lcl);

        // Only RESULT_OK fills the map, with "max_deliver_start_date" and "contents"; every other
        // result returns it empty, so a caller sees a failure or an empty array only as missing
        // keys. A RESULT_OK whose elements were all dropped still puts "contents" with whatever
        // getItems returns.
        Map<String, Object> updated = new HashMap<>();
        switch (gcr) {
            case RESULT_OK:
                List<MGLightContentsListItem> items = lcl.getItems();
                updated.put("max_deliver_start_date", lcl.getCursor());
                // When items is null the "contents" key is still stored with a null value, so
                // containsKey reports true while get returns null.
                if(items == null) {
                    updated.put("contents", null);
                } else {
                    updated.put("contents", items);
                }
                break;
            case RESULT_NG:
            case RESULT_CONTENT_EMPTY:
            case RESULT_CANCEL:
                break;
            default:
                // The default branch covers any result code not listed above; it logs the code
                // and, like the other non-OK cases, leaves the map empty.
                LogHelper.logWithValue("ContentsV2Tool : parseResponseBodyOfNewTitle unknown GetContentsResult ", gcr, "PUBLIS");
                break;
        }
        return updated;
    }
}
