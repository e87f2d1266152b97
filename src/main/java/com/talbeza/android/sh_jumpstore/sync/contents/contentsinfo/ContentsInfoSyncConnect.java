/*
 * Builds and sends the bookmark-info sync requests to the store server. pullBookmarks puts every
 * parameter into the query string of PULL_PATH, and pushBookmarks builds a separate parameter
 * string for PUSH_PATH. Both hand the work to MGConnectionManager.sendRequest. Both return a
 * locally built MGResponse without any network call when the device ID is empty (result code
 * "100") or URL encoding fails (result code "L08").
 */
package com.talbeza.android.sh_jumpstore.sync.contents.contentsinfo;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.SLIM;
import com.talbeza.android.sh_jumpstore.util.StringUtils;

import java.io.UnsupportedEncodingException;

/**
 * ブックマーク情報をサーバと同期するためのクラス。<br>
 */
public class ContentsInfoSyncConnect {

    /**
     * Both URLs are resolved once, at class load, by SLIM.buildStoreUrl from relative paths.
     */
    public static final String PUSH_PATH = SLIM.buildStoreUrl("account_bookmark_info/push");
    public static final String PULL_PATH = SLIM.buildStoreUrl("account_bookmark_info/pull");

    /**
     * サーバからブックマーク情報を取得する。<br>
     * @param did デバイスID
     * @param aid アカウントID
     * @param aver Account Version
     */
    public MGConnectionManager.MGResponse pullBookmarks(final String did, final String aid, final String aver, String lastSync, final String psver) {
        // A null did throws NullPointerException here, while an empty one returns a "100" response
        // and skips the request.
        if (did.length() == 0) {
            // デバイスIDが無い場合
            MGConnectionManager.MGResponse response = new MGConnectionManager.MGResponse();
            response.resultCode = "100";
            return response;
        }
        final MGConnectionManager.MGResponse response;
        StringBuilder params;
        try {
            params = new StringBuilder(PULL_PATH);
            params.append("?DID=");
            params.append(did);
            params.append("&AID=");
            params.append(aid);
            params.append("&AVER=");
            params.append(aver);
            // Only LAST_SYNC is URL-encoded; DID, AID and AVER are appended as given, and
            // LAST_SYNC is left out entirely when null.
            if (lastSync != null) {
                params.append("&LAST_SYNC=");
                params.append(StringUtils.encodeUrl(lastSync));
            }
            // The finished URL with its query string goes as the first argument, and psver goes as
            // the second.
            response = MGConnectionManager.sendRequest(params.toString(), psver, true, false, -1, -1);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            MGConnectionManager.MGResponse ret = new MGConnectionManager.MGResponse();
            ret.resultCode = "L08";
            return ret;
        }
        return response;
    }

    /**
     * サーバにブックマーク情報をアップロードする。<br>
     * @param did デバイスID
     * @param aid アカウントID
     * @param aver Account Version
     * @param json ブックマーク情報を含むJSON文字列
     * @param is_first_sync 初回同期時のみtrue
     */
    public MGConnectionManager.MGResponse pushBookmarks(final String did, final String aid, final String aver, final String json, final boolean is_first_sync) {
        // Same empty-device-ID guard as pullBookmarks: an empty did returns "100" without sending,
        // and a null did throws NullPointerException.
        if (did.length() == 0) {
            // デバイスIDが無い場合
            MGConnectionManager.MGResponse response = new MGConnectionManager.MGResponse();
            response.resultCode = "100";
            return response;
        }
        final MGConnectionManager.MGResponse response;
        StringBuilder params;
        try {
            params = new StringBuilder();
            params.append("DID=");
            params.append(did);
            params.append("&AID=");
            params.append(aid);
            params.append("&AVER=");
            params.append(aver);
            // PVER is always "1", and first_sync appears only on a first sync, e.g.
            // "DID=d&AID=a&AVER=3&PVER=1&first_sync=true&json=<encoded>".
            params.append("&PVER=");
            params.append("1");
            if (is_first_sync) {
                params.append("&first_sync=");
                params.append("true");
            }
            params.append("&json=");
            params.append(StringUtils.encodeUrl(json));
            // Unlike pull, the path and the parameter string are passed as separate arguments, and
            // only the JSON is encoded.
            response = MGConnectionManager.sendRequest(PUSH_PATH, params.toString(), true, false, 0, 5000L);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            MGConnectionManager.MGResponse ret = new MGConnectionManager.MGResponse();
            ret.resultCode = "L08";
            return ret;
        }
        return response;
    }
}
