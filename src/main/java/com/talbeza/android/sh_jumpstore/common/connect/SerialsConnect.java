package com.talbeza.android.sh_jumpstore.common.connect;

import android.content.Context;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.SerialsConnectTools;
import com.talbeza.android.sh_jumpstore.util.GeneralWebApiParamCreater;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * シリーズ一覧を別スレッドで取得するメソッドの提供
 */
public class SerialsConnect {

    /** シリーズ一覧取得結果のコールバック */
    public interface GetSerialsListener {
        void onSuccess(int code, List<SerialsConnectTools.SerialsGetItemInfo> rentalInfos, int totalEntries);
        void onFailure(int code);
    }


    /**
     * This field is static, so all instances share it. initTools must run before fetchSerials
     * parses a response, because parsing goes through it.
     */
    public static SerialsConnectTools tools;
    /** インスタンス */
    public static SerialsConnect instance;

    public void initTools(Context context, MGPurchaseContentsManager psMgr, MGDatabaseManager dbMgr, MGFileManager fileMgr, MGTaskManager tskMgr) {
        tools = new SerialsConnectTools(context, psMgr, dbMgr, fileMgr, tskMgr);
    }

    /**
     * The instance is created lazily on the first call, and later calls return that same object.
     */
    public static SerialsConnect getInstance() {
        if (instance == null) {
            instance = new SerialsConnect();
        }
        return instance;
    }


    /**
     * filter指定でシリーズ一覧を取得して構造体のリストに登録
     *
     * @param baseUrl シリーズ一覧取得APIのURL
     * @param param  取得コンテンツのFilter情報
     * @param sort filterとして渡す情報
     * @param page 表示対象ページ
     * @param perPage 1ページ毎の表示件数
     * @param listener 処理結果コールバック
     */
    public void getSerialsListWithFilter(final String baseUrl, final LinkedHashMap<String, String> param, final String sort, final int page, final int perPage, final GetSerialsListener listener) {
        // The value named sort is passed in fetchSerials' filter position, not its sort position.
        fetchSerials(baseUrl, param, sort, null, page, perPage, null, listener);
    }

    /**
     * id指定でシリーズ一覧を取得して構造体のリストに登録
     *
     * @param baseUrl シリーズ一覧取得APIのURL
     * @param param  取得コンテンツのFilter情報
     * @param ids idのリスト
     * @param page 表示対象ページ
     * @param perPage 1ページ毎の表示件数
     * @param listener 処理結果コールバック
     */
    public void getSerialsListWithIds(final String baseUrl, final LinkedHashMap<String, String> param, final List<String> ids, final int page, final int perPage, final GetSerialsListener listener) {
        fetchSerials(baseUrl, param, null, ids, page, perPage, null, listener);
    }

    /**
     * シリーズ一覧を取得して構造体のリストに登録
     *
     * @param baseUrl シリーズ一覧取得APIのURL
     * @param param  取得コンテンツのFilter情報
     * @param page 表示対象ページ
     * @param perPage 1ページ毎の表示件数
     * @param listener 処理結果コールバック
     */
    public void getSerialsList2(final String baseUrl, final LinkedHashMap<String, String> param, final int page, final int perPage, final GetSerialsListener listener) {
        fetchSerials(baseUrl, param, null, null, page, perPage, null, listener);
    }

    /**
     * sort指定でシリーズ一覧を取得して構造体のリストに登録
     *
     * @param baseUrl シリーズ一覧取得APIのURL
     * @param param  取得コンテンツのFilter情報
     * @param sort 並び替えFilter情報
     * @param page 表示対象ページ
     * @param perPage 1ページ毎の表示件数
     * @param listener 処理結果コールバック
     */
    public void getSerialsListWithSort(final String baseUrl, final LinkedHashMap<String, String> param, final String sort, final int page, final int perPage, final GetSerialsListener listener) {
        // Here sort is passed in fetchSerials' sort position, and filter and ids are null.
        fetchSerials(baseUrl, param, null, null, page, perPage, sort, listener);
    }

    /**
     * シリーズ一覧を別スレッドで取得して構造体のリストに登録
     *
     * @param baseUrl シリーズ一覧取得APIのURL
     * @param param  取得コンテンツのFilter情報
     * @param filter filter情報
     * @param ids idのリスト
     * @param page 表示対象ページ
     * @param perPage 1ページ毎の表示件数
     * @param sort 並び替えFilter情報
     * @param listener 処理結果コールバック
     */
    public final void fetchSerials(final String baseUrl, final LinkedHashMap<String, String> param, final String filter, final List<String> ids, final int page, final int perPage, final String sort, final GetSerialsListener listener) {
        // Work and callbacks run on a low-priority worker thread. A null listener is allowed, and
        // the result is then discarded.
        Thread th = new Thread(new Runnable() {
            public void run() {
                String content = GeneralWebApiParamCreater.createParams(param);
                MGConnectionManager.MGResponse res = MGConnectionManager.getContentsList(baseUrl, content, filter, sort, ids, page, perPage);

                // ▼異常処理
                if (res == null) {
                    Log.e("PUBLIS", "SerialsConnect::getSerialsList() failed to get serial error");
                    // A null response is reported as -4, which is separate from the server result
                    // codes used below.
                    if (listener != null) listener.onFailure(-4);
                    return ;

                } else {
                    int code = MGConnectionManager.getResultCode(res.resultCode);
                    if (code != 0) {
                        Log.w("PUBLIS", "SerialsConnect::getSerialsList() failed to get serial code=" + code);
                        if (listener != null) listener.onFailure(code);
                        return;
                    }
                }

                ArrayList<SerialsConnectTools.SerialsGetItemInfo> itemInfos = new ArrayList<SerialsConnectTools.SerialsGetItemInfo>();        // 取得結果格納用
                // totalEntries is whatever parseSerials returns. itemInfos is filled by that call.
                int totalEntries = tools.parseSerials(res.body, itemInfos);
                if (listener != null)
                    listener.onSuccess(0, itemInfos, totalEntries);  // 依頼元コールバック
            }
        });
        th.setPriority(Thread.MIN_PRIORITY);
        th.start();
    }

}
