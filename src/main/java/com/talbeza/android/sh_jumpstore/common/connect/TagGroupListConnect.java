/*
 * Requests one page of tags for a tag group on a low-priority background thread and streams the
 * JSON reply into a list of tag names. getTagGroupList2 sends the request, turns a null response
 * into onFailure(-4) and a non-zero mapped code into onFailure with that code, and otherwise hands
 * the body to parseTagGroupJson2. The parser walks the top-level object with a JsonReader, keeps
 * total_pages as its return value, and reads the tags array in batches of up to 20 objects through
 * the shared Gson instance and Map type.
 */
package com.talbeza.android.sh_jumpstore.common.connect;

import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * タググループ取得API通信
 */
public class TagGroupListConnect {

    /** Itemコンテナ */
    public static class TagGetItemInfo {
        public final String tagName;
        /**
         * Built by parseTagGroupJson2 only after a tag's name and content_count checks pass.
         */
        public TagGetItemInfo(String tagName, int contentCount) {
            super();
            this.tagName = tagName;
        }
    }
    /** ★コールバック情報格納用 */
    public interface GetTagGroupListener {
        /**
         * Called on the worker thread with code 0; totalEntries is the parser's return value, the
         * total_pages field, or 0 when parsing failed.
         */
        void onSuccess(int code, List<TagGetItemInfo> tagInfos, int totalEntries);
        void onFailure(int code);
    }

    /** JSONパーサーのインスタンス */
    public final Gson gson = new Gson();
    /** タググループ・タグ名一覧リスト情報格納時のMap型参照 */
    public final Type mapType = new TypeToken<Map<String, Object>>() {}.getType();

    /**
     * タググループ・タグ名一覧リスト情報取得(1リクエスト)
     *
     * @param baseUrl コネクション先
     * @param tagGroup 指定タググループ
     * @param listener コールバック情報格納用
     */
    public void getTagGroupList2(final String baseUrl, final String tagGroup, final String filterApiKey, final String sort,
                                 final int page, final int perPage, final GetTagGroupListener listener) {
        Thread th = new Thread(new Runnable() {
            public void run() {
                MGConnectionManager.MGResponse res = MGConnectionManager.getTagGroupList(baseUrl, tagGroup, filterApiKey, sort, page, perPage);
                if (res == null) {
                    Log.e("PUBLIS", "TagGroupListConnect::getTagGroupList() failed to get taggroup error");
                    if (listener != null) listener.onFailure(-4);
                    return ;

                } else {
                    int code = MGConnectionManager.getResultCode(res.resultCode);
                    if (code != 0) {
                        Log.w("PUBLIS", "TagGroupListConnect::getTagGroupList() failed to get taggroup code=" + code);
                        if (listener != null) listener.onFailure(code);
                        return;
                    }
                }

                ArrayList<TagGetItemInfo> itemInfos = new ArrayList<TagGetItemInfo>();
                // A parse failure does not turn into onFailure here: onSuccess still runs with
                // whatever items were collected and a total of 0.
                int totalEntries = parseTagGroupJson2(res.body, itemInfos);
                if (listener != null)
                    listener.onSuccess(0, itemInfos, totalEntries);  // 依頼元コールバック
            }
        });
        th.setPriority(Thread.MIN_PRIORITY);
        th.start();
    }

    /**
     * タググループ一覧のJSONをストリームでパースしてリストに格納する
     *
     * @param bytes  取得したJSON文字列のバイト配列
     * @param tagItems 取得したitemをリストに格納する
     * @return total_pagesの値(失敗時は0)
     */
    public final int parseTagGroupJson2(byte[] bytes, List<TagGetItemInfo> tagItems) {
        if (bytes == null || tagItems == null) {
            Log.e("PUBLIS", "TagGroupListConnect::parseTagGroupJson() param error");
            return 0;
        }

        // Stays 0 when the reply has no total_pages key.
        int entryCount = 0;
        JsonReader rd = null;
        try {
            // InputStreamReader is created without a charset, so the bytes are decoded with the
            // platform default.
            rd = new JsonReader( new InputStreamReader(new ByteArrayInputStream(bytes)) );
            rd.beginObject();
            try {
                while (rd.hasNext()) {
                    String key = rd.nextName();
                    if (key.equals("total_entries")) {
                        rd.skipValue();
                    } else if (key.equals("total_pages")) {
                        entryCount = rd.nextInt();
                    } else if (key.equals("tags")) {
                        rd.beginArray();
                        try {
                            ArrayList<Map<String, Object>> tagBatch = null;
                            ArrayList<TagGetItemInfo> tagItemArrays = new ArrayList<>();
                            while (rd.hasNext()) {
                                tagBatch = new ArrayList<Map<String, Object>>();
                                int i = 0;
                                // Reads at most 20 tag objects per batch, each into a Map; 45 tags
                                // are read as batches of 20, 20 and 5.
                                while (i < 20 && rd.hasNext()) {
                                    tagBatch.add(gson.fromJson(rd, mapType));
                                    i++;
                                }

                                // Cleared per batch, so each batch adds only its own filtered tags
                                // to tagItems, which is appended to and never cleared.
                                tagItemArrays.clear();
                                for (Map<String, Object> subscription : tagBatch) {
                                    String _name = null;
                                    int _count = 0;

                                    if (subscription.get("name") != null) {
                                        // A name that is not a JSON string raises
                                        // ClassCastException, which is caught below and makes the
                                        // whole parse return 0.
                                        _name = (String)subscription.get("name");
                                        if (_name.length() == 0) {
                                            Log.w("PUBLIS",  "TagGroupListConnect::parseTagGroupJson() tagName lenght is 0");
                                            continue;
                                        }
                                    } else {
                                        Log.w("PUBLIS",  "TagGroupListConnect::parseTagGroupJson() tagName not found");
                                        continue;
                                    }

                                    if (subscription.get("content_count") != null) {
                                        // Gson stores JSON numbers in an Object map as Double, so
                                        // 3 arrives as 3.0 and becomes 3; a tag whose count
                                        // truncates to 0 is skipped.
                                        double count = ((Double)subscription.get("content_count"));        // JSONは数値をdoubleとして格納
                                        _count = (int)count;
                                        if (_count == 0) {
                                            Log.w("PUBLIS",  "TagGroupListConnect::parseTagGroupJson() contentCount is 0");
                                            continue;
                                        }
                                    } else {
                                        Log.w("PUBLIS",  "TagGroupListConnect::parseTagGroupJson() contentCount not found");
                                        continue;
                                    }

                                    tagItemArrays.add(new TagGetItemInfo(_name, _count));
                                }
                                tagItems.addAll(tagItemArrays);
                            }
                        } finally {
                            rd.endArray();
                        }
                    } else {
                        // Unknown top-level keys are skipped, so extra fields in the reply do not
                        // break parsing.
                        rd.skipValue();
                    }
                }
            } finally {
                rd.endObject();
            }
            // Only a fully read object returns total_pages; any exception caught below falls
            // through to return 0, while tags from earlier batches stay in tagItems.
            return entryCount;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (JsonIOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        } finally {
            // The reader is closed on both the success and the error paths.
            if (rd != null) {
                try {
                    rd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }
}
