/*
 * Fetches author information in the background and reports it through a callback. A lazily created
 * single instance and a static AuthorsConnectTools parser are shared. initTools must run before
 * getAuthorsList2, because the worker thread parses with tools. Each request runs on its own
 * minimum-priority thread: it calls MGConnectionManager, maps the result code, parses the JSON
 * body into a list and calls onSuccess or onError on that worker thread.
 */
package com.talbeza.android.sh_jumpstore.common.connect;

import android.content.Context;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.AuthorsConnectTools;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.util.GeneralWebApiParamCreater;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 作者情報取得連携クラス
 */
public class AuthorsConnect {
    public static AuthorsConnect instance = null;
    public static AuthorsConnectTools tools;

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static AuthorsConnect getInstance(){
        if (instance != null) {
            return instance;
        }
        instance = new AuthorsConnect();
        return instance;
    }

    public void initTools() {
        tools = new AuthorsConnectTools();
    }

    //!< 作者情報取得コールバック用リスナー
    public static interface GetAuthorsListener {
        /**
         * limited carries the value returned by the parser, not the limit the caller requested.
         */
        void onSuccess(int code, List<AuthorsConnectTools.AuthorsGetItemInfo> list, int limited);
        void onError(int code);
    }


    //!< 作者情報の取得
    public void getAuthorsList2(final Context context, final String baseUrl, final String aid, final LinkedHashMap<String, String> paramList, final int offset, final int limit, final String order, final GetAuthorsListener listener) {
        // Callbacks are invoked on this worker thread, not the caller's thread, so listeners that
        // touch UI must switch threads themselves.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                //get作者情報
                MGConnectionManager.MGResponse response = MGConnectionManager.requestAuthorsList(baseUrl, aid, GeneralWebApiParamCreater.createParams(paramList), offset, limit, order);

                // A missing response is reported as error code -4.
                if (response == null) {
                    Log.e("PUBLIS", "AuthorsConnect::getAuthorsList() failed to get author error");
                    if (listener != null) {
                        listener.onError(-4);
                    }
                    return;
                }
                // Only a mapped code of 0 counts as success; any other value goes to onError
                // unchanged.
                int ret = MGConnectionManager.getResultCode(response.resultCode);
                if (ret != 0) {
                    Log.w("PUBLIS", "AuthorsConnect::getAuthorsList() failed to get author code=" + ret);
                    if (listener != null) {
                        listener.onError(ret);
                    }
                    return;
                }
                //解析処理
                ArrayList<AuthorsConnectTools.AuthorsGetItemInfo> myAuthList = new ArrayList<AuthorsConnectTools.AuthorsGetItemInfo>();
                // The parser fills myAuthList in place and returns the count passed to onSuccess;
                // this local limit hides the method's limit parameter.
                int limit = tools.parseAuthorsJson2(response.body, myAuthList);
                if (listener != null) {
                    listener.onSuccess(ret, myAuthList, limit);
                }

            }
        });
        // The call returns as soon as the thread starts; results arrive only through the listener.
        thread.setPriority(Thread.MIN_PRIORITY);
        //スレッドは作る
        thread.start();
        return;
    }
}
