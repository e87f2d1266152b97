/*
 * Builds the pull and push requests for account bookshelf data and passes them to
 * MGConnectionManager.sendRequest. fetchShelfInfo puts its parameters in the pull URL's query
 * string. pushShelfInfo builds them into a separate data string, URL-encoding the shelf JSON and
 * the optional additional JSON. Both return result code "100" without any request when the device
 * id is empty, return "L08" when URL encoding fails, and send data_ver=2.
 */
package com.talbeza.android.sh_jumpstore.sync.contents.bookshelf;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.SLIM;
import com.talbeza.android.sh_jumpstore.util.StringUtils;

import java.io.UnsupportedEncodingException;

public class BookShelfSyncConnect {

    /**
     * Both endpoints are resolved once through SLIM.buildStoreUrl when the class loads.
     */
    public static final String ACCOUNT_SHELF_PUSH_PATH = SLIM.buildStoreUrl("account_shelf_info/push");
    public static final String ACCOUNT_SHELF_PULL_PATH = SLIM.buildStoreUrl("account_shelf_info/pull");

    /**
     * ShelfInfo Json  取得処理
     * @param deviceId デバイスID
     * @param accountId アカウントID
     * @param contentVer an application version
     * @param lastsync 最終同期日時
     * @param cookie Cookie
     * @param includeAdditional trueのとき、追加JSONも受け取る
     * @return MGResponse
     */
    public MGConnectionManager.MGResponse fetchShelfInfo(String deviceId, String accountId, String contentVer, String lastsync, String cookie, boolean includeAdditional) {
        if (deviceId.length() == 0) {
            MGConnectionManager.MGResponse response = new MGConnectionManager.MGResponse();
            response.resultCode = "100";
            return response;
        }
        String url;
        try {
            StringBuilder path = new StringBuilder(ACCOUNT_SHELF_PULL_PATH);
            // Only lastsync is URL-encoded, so the device id, account id and version are appended
            // as given and must already be safe in a query string.
            path.append("?DID=");
            path.append(deviceId);
            path.append("&AID=");
            path.append(accountId);
            path.append("&AVER=");
            path.append(contentVer);
            if (lastsync != null) {
                path.append("&LAST_SYNC=");
                path.append(StringUtils.encodeUrl(lastsync));
            }
            // RECEIVE_ADDITIONAL_JSON is left out entirely when not requested, rather than being
            // sent as 0.
            if (includeAdditional) {
                path.append("&RECEIVE_ADDITIONAL_JSON=1");
            }
            path.append("&data_ver=");
            path.append("2");
            url = path.toString();
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
            MGConnectionManager.MGResponse response = new MGConnectionManager.MGResponse();
            response.resultCode = "L08";
            return response;
        }
        return MGConnectionManager.sendRequest(url, cookie, true, false, -1, -1);
    }

    /**
     * ShelfInfo Json（とか）をサーバに送信(Push)する。
     * @param deviceId デバイスID
     * @param accountId アカウントID
     * @param contentVer an application version
     * @param json ShelfInfo Json
     * @param phoneListJson 追加JSON. nullも可能。
     * @param isFirstAlignment true: 初回同期 false: 初回以外
     * @return MGResponse
     */
    public MGConnectionManager.MGResponse pushShelfInfo(String deviceId, String accountId, String contentVer, String json, String phoneListJson, boolean isFirstAlignment) {
        if (deviceId.length() == 0) {
            MGConnectionManager.MGResponse response = new MGConnectionManager.MGResponse();
            response.resultCode = "100";
            return response;
        }
        String data;
        try {
            StringBuilder sData = new StringBuilder();
            sData.append("DID=");
            sData.append(deviceId);
            sData.append("&AID=");
            sData.append(accountId);
            sData.append("&AVER=");
            sData.append(contentVer);
            // PVER is fixed at 1 and is separate from data_ver, which is fixed at 2.
            sData.append("&PVER=");
            sData.append("1");
            // first_sync appears only on the first alignment; otherwise the parameter is absent.
            if (isFirstAlignment) {
                sData.append("&first_sync=" + "true");
            }
            sData.append("&json=");
            sData.append(StringUtils.encodeUrl(json));
            // The additional JSON is appended only when it is non-null, and it is URL-encoded in
            // the same way as the shelf JSON.
            if(phoneListJson != null) {
                sData.append("&additional_json=");
                sData.append(StringUtils.encodeUrl(phoneListJson));
            }
            sData.append("&data_ver=");
            sData.append("2");

            data = sData.toString();
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
            MGConnectionManager.MGResponse response = new MGConnectionManager.MGResponse();
            response.resultCode = "L08";
            return response;
        }
        // Unlike the pull, the push passes the URL and the built data separately to sendRequest.
        return MGConnectionManager.sendRequest(ACCOUNT_SHELF_PUSH_PATH, data, true, false, 0, 5000L);
    }
}
