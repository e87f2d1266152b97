/*
 * Fetches the maintenance notice from a URL on AsyncTask's thread pool, parses the body as UTF-8
 * JSON with Gson into a MaintenanceInfoForGson, and reports on the UI thread. A parsed notice goes
 * to onInfoLoaded; any other outcome goes to onError with the mapped result code, or -1 for a
 * parse or decoding failure.
 */
package com.talbeza.android.sh_jumpstore.util;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.connect.gson.MaintenanceInfoForGson;

import java.io.UnsupportedEncodingException;

/**
 * メンテナンス告知（タイトルと本文）をサーバーから取得するクラス
 */
public class MaintenanceInfoLoader {

    /**
     * 取得結果を通知するためのInterface
     */
    public interface RequestMaintenanceInfoListener {
        /**
         * 告知を取得した
         * @param maintenanceInfo パース結果
         */
        void onInfoLoaded(MaintenanceInfoForGson maintenanceInfo);

        /**
         * 取得に失敗した
         * @param code 通信のリザルトコード、パースに失敗した場合は -1
         */
        void onError(int code);
    }

    /**
     * 告知のJSONを非同期で取得し、結果をUIスレッドで通知する。
     * @param listener 結果の通知先
     * @param url 告知のURL
     */
    public void loadInfo(final RequestMaintenanceInfoListener listener, final String url) {
        new AsyncTask<Void, Void, MaintenanceInfoForGson>() {
            // Written in doInBackground and read in onPostExecute; AsyncTask runs them in that
            // order, so the code set by the background step is what onError receives.
            private int resultCode = 0;

            @Override
            public MaintenanceInfoForGson doInBackground(Void... params) {
                MGConnectionManager.MGResponse res = MGConnectionManager.sendRequest(url, null, false, true, -1, -1);
                if (res == null) {
                    // An empty response stands in for a null one so a result code can still be
                    // taken from it rather than dereferencing null.
                    res = new MGConnectionManager.MGResponse();
                }
                resultCode = MGConnectionManager.getResultCode(res.resultCode);
                if (resultCode != 0) {
                    Log.w("PUBLIS", "MaintenanceInfoLoader::loadInfo() failed code = " + resultCode);
                    return null;
                }
                try {
                    return new Gson().fromJson(new String(res.body, "UTF-8"), MaintenanceInfoForGson.class);
                } catch (JsonParseException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // Marks a body that did not decode or parse, as distinct from a connection
                    // error code.
                    resultCode = -1;
                    return null;
                }
            }

            @Override
            public void onPostExecute(MaintenanceInfoForGson info) {
                // Gson returns null for an empty body, which also lands here with a result code of
                // 0.
                if (info == null) {
                    listener.onError(resultCode);
                } else {
                    listener.onInfoLoaded(info);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
