/*
 * Checks in the background whether newer volumes exist for the content currently being bought, and
 * reports the outcome to a listener. doInBackground builds a form-style query from the item, the
 * manager's contents directory and the screen size, then sends a blocking request with retries. It
 * reads the error code from the JSON body into the response's resultCode and turns the response
 * into a status and an id list. onPostExecute clears the manager's running-task slot and hands
 * that result to the listener.
 */
package com.talbeza.android.sh_jumpstore.common;

import app.common.util.log.LogHelper;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.talbeza.android.util.ScreenUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * バックグラウンドで現在購入中のcontentsIdの最新巻情報を取得してくるクラス
 *
 */
public class CheckLatestSubContentsTask
        extends AsyncTask<Void, Void, MGPurchaseContentsManager.CheckLatestSubContentsResult> {
    /**
     * All four fields must be assigned before execute(): doInBackground dereferences item, manager
     * and context, and onPostExecute calls listener without a null check.
     */
    public MGPurchaseContentsManager.OnCheckLatestSubContentsListener listener;
    public MGOnlineContentsListItem item;
    public Context context;
    public MGPurchaseContentsManager manager;

    @Override
    public MGPurchaseContentsManager.CheckLatestSubContentsResult doInBackground(Void... params) {
        // Lowers the worker thread's priority so this long blocking wait competes less with
        // foreground work.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        String contentsId = item.contentsId;
        String productCode = SLIM_CONFIG.productCode;
        String contentsDir = manager.getContentsDir();
        int sortOrder = item.sortOrder;
        String contentVersion = item.getContentVersion();
        String url = MGConnectionManager.checkLatestSubContentsUrl;
        int width = ScreenUtils.getScreenWidth(context);
        int height = ScreenUtils.getScreenHeight(context);
        StringBuilder builder = new StringBuilder("CID=");
        builder.append(contentsId);
        builder.append("&DID=");
        builder.append(contentsDir);
        builder.append("&W=");
        builder.append(width);
        builder.append("&H=");
        builder.append(height);
        builder.append("&AID=");
        LogHelper.appendAll(builder, productCode, "&AVER=", "3.5.5");
        // CVER and FORMAT are sent only when the item knows its content version; otherwise the
        // query ends after AVER.
        if (contentVersion != null) {
            builder.append("&CVER=");
            builder.append(MGContentsManager.parseVersionNumber(contentVersion));
            builder.append("&FORMAT=");
            builder.append(MGContentsManager.contentFormatName(sortOrder));
        }

        // モールのサーバに最新巻情報を問い合わせて、処理結果を待合せるためにblockingなリクエストを発行
        MGConnectionManager.MGResponse response = MGConnectionManager.sendRequest(url, builder.toString(), true, true, 3,
                1000L);
        List subContents = null;
        if (response != null) {
            // レスポンスボディのJSONからエラーコードを取り出す
            byte[] body = response.body;
            String errorCode;
            if (body != null) {
                Gson gson = new Gson();
                List jsonList;
                // The body is parsed first as a list of maps; if that fails, it is parsed as a
                // single object wrapped in a one-element list, so index 0 works for either shape.
                try {
                    Type type = new MGConnectionManager.MapListTypeToken().getType();
                    jsonList = (List) gson.fromJson(new InputStreamReader(new ByteArrayInputStream(body)), type);
                } catch (JsonSyntaxException e) {
                    try {
                        jsonList = Collections.singletonList(
                                gson.fromJson(new InputStreamReader(new ByteArrayInputStream(body)), Map.class));
                    } catch (JsonSyntaxException e1) {
                        jsonList = null;
                    }
                }
                // A null errorCode means the body could not be read as JSON objects, while an
                // empty string means the body parsed but carried no error entry.
                if (jsonList == null) {
                    Log.e("PUBLIS", "MGConnectionManager:getErrorCode json parse error");
                    errorCode = null;
                } else if (jsonList.size() <= 0) {
                    Log.e("PUBLIS", "MGConnectionManager:getErrorCode json size error");
                    errorCode = null;
                } else {
                    // Only the first JSON object is examined for an "error" map, and its "code"
                    // value is cast to String.
                    Map map = (Map) jsonList.get(0);
                    if (map != null) {
                        Map errorMap = (Map) map.get("error");
                        if (errorMap == null) {
                            errorCode = "";
                        } else {
                            errorCode = (String) errorMap.get("code");
                        }
                    } else {
                        Log.e("PUBLIS", "MGConnectionManager:getErrorCode nothing json object");
                        errorCode = null;
                    }
                }
            } else {
                errorCode = "";
            }
            // Overwrites whatever resultCode the connection layer set, so getResultCode below sees
            // only the code taken from the body.
            response.resultCode = errorCode;
        }
        // No response at all, for example after the retries are used up, maps to status -7 with no
        // ids.
        if(response == null) {
            return new MGPurchaseContentsManager.CheckLatestSubContentsResult(-7, null);
        }
        // HTTP 200 wins over any error code in the body: the result is status 0 with a one-element
        // list holding the item's own contentsId.
        if(response.statusCode == HttpURLConnection.HTTP_OK) {
            return new MGPurchaseContentsManager.CheckLatestSubContentsResult(0,
                    Arrays.asList(new String[]{item.contentsId}));
        }
        // Every mapped code except 5 collapses to -7; only status 5 parses sub-content ids out of
        // the body, so subContents is null for -7.
        int errorStatus = MGConnectionManager.getResultCode(response.resultCode);
        if (errorStatus != 5) {
            errorStatus = -7;
        } else {
            subContents = MGPurchaseContentsManager.parseSubContentIds(response.body);
        }
        return new MGPurchaseContentsManager.CheckLatestSubContentsResult(errorStatus, subContents);
    }

    @Override
    public void onPostExecute(MGPurchaseContentsManager.CheckLatestSubContentsResult result) {
        // 処理中のタスクをクリアする
        MGPurchaseContentsManager.setCheckLatestTask(manager, null);

        // result is never null here, because every path in doInBackground returns a new result
        // object.
        listener.onCheckLatestSubContents(result.errorStatus, result.contentsIds);
    }
}
