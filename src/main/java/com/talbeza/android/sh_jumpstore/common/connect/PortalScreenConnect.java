/*
 * Fetches portal screen data from the server on low-priority background threads and turns section
 * and content records stored in the database into display rows. Both fetch methods build the same
 * URL from the base URL, a configured key, the product code and
 * include_other_than_scroll_contents=true. Each sends the request, maps the result code, parses
 * the body with the inherited parseStoreJson, then reports through GetPortalScreenListener. The
 * search-bottom variant also writes sections, content items, scroll banners and grid banners to
 * the database and image cache before reporting success. buildRowItems reads sections and contents
 * back by key and groups each section's contents into rows of three.
 */
package com.talbeza.android.sh_jumpstore.common.connect;

import android.content.Context;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.store.topscreen.PortalScreenInfo;
import com.talbeza.android.sh_jumpstore.store.topscreen.RowItem;
import com.talbeza.android.sh_jumpstore.store.topscreen.SectionItem;
import com.talbeza.android.sh_jumpstore.store.topscreen.StoreItem;
import com.talbeza.android.sh_jumpstore.store.topscreen.StoreListConnect;
import com.talbeza.android.sh_jumpstore.store.topscreen.TopUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * ポータル画面2 API通信
 */
public class PortalScreenConnect extends StoreListConnect {

    /** コールバック情報格納用 */
    public interface GetPortalScreenListener {
        /**
         * Called on the worker thread with the mapped result code, which is always 0 on this path;
         * a listener that touches views must switch to the UI thread itself.
         */
        void onSuccess(int code, PortalScreenInfo info);
        /**
         * Receives -12 synchronously on the caller's thread when offline; otherwise it receives
         * the mapped code on the worker thread, and that code can be 0 when parsing gave no info
         * or the context was null.
         */
        void onFailure(int code);
    }

    /**
     * ポータル画面2 情報取得(1リクエスト)
     */
    public void getPortalScreen(final Context context, final GetPortalScreenListener listener) {
        // With a null listener the method returns at once and no request is sent.
        if (listener == null) return ;

        if (MGConnectionManager.isNetworkOffline() == true) {
            listener.onFailure(-12);
            return ;
        }
        Thread th = new Thread(new Runnable() {
            public void run() {
                StringBuilder uri = new StringBuilder(MGConnectionManager.baseUrl).append("/");

                String key;
                key = SLIM_CONFIG.dandanTopKey;
                uri.append(key).append("?AID=");
                uri.append(SLIM_CONFIG.productCode);
                uri.append("&include_other_than_scroll_contents=true");
                MGConnectionManager.MGResponse res = MGConnectionManager.sendRequest(uri.toString(), null, true, true, -1, -1);
                // A null response is replaced by an empty MGResponse, so the result-code mapping
                // and body access below run on a default object instead of throwing.
                if (res == null) res = new MGConnectionManager.MGResponse();

                int code = MGConnectionManager.getResultCode(res.resultCode);
                PortalScreenInfo info = null;
                if (code == 0 && context != null) {
                    info = parseStoreJson(context, res.body);
                }

                // Success is decided by info, not by code, so a parse that returns null reports
                // onFailure even with code 0.
                if (info != null) {
                    listener.onSuccess(code, info);
                } else {
                    listener.onFailure(code);
                }
            }
        });
        // Each call starts its own thread, so overlapping calls run concurrently and their
        // callbacks may arrive in any order.
        th.setPriority(Thread.MIN_PRIORITY);
        th.start();
    }

    /**
     * 検索窓の下のポータル画面情報を取得してDBと画像キャッシュに保存する
     * @param context
     * @param dbMgr 保存先のDBマネージャ
     * @param listener
     */
    public void getSearchBottomPortalScreen(final Context context, final MGDatabaseManager dbMgr, final GetPortalScreenListener listener) {
        if (listener == null) return ;

        if (MGConnectionManager.isNetworkOffline() == true) {
            listener.onFailure(-12);
            return ;
        }

        Thread th = new Thread(new Runnable() {
            public void run() {
                StringBuilder uri = new StringBuilder(MGConnectionManager.baseUrl).append("/");

                String key;
                key = SLIM_CONFIG.searchBottomKey;
                uri.append(key).append("?AID=");
                uri.append(SLIM_CONFIG.productCode);
                uri.append("&include_other_than_scroll_contents=true");
                MGConnectionManager.MGResponse res = MGConnectionManager.sendRequest(uri.toString(), null, true, true, -1, -1);
                if (res == null) res = new MGConnectionManager.MGResponse();

                int code = MGConnectionManager.getResultCode(res.resultCode);
                PortalScreenInfo info = null;
                if (code == 0 && context != null) {
                    info = parseStoreJson(context, res.body);
                }

                // All saves finish on this thread before onSuccess is called; when info is null
                // nothing is written, so earlier stored data for the key stays in place.
                if (info != null) {
                    // ▼セクション情報
                    dbMgr.saveSectionItems(SLIM_CONFIG.searchBottomKey, sectionItems);        // セクション(カテゴリ)一覧

                    // ▼画像カタログ情報
                    dbMgr.saveStoreItems(SLIM_CONFIG.searchBottomKey, storeItems);

                    // ▼キャッシュ登録
                    TopUtils.deleteScrollSampleImages(context, 0, SLIM_CONFIG.searchBottomKey);
                    // Old scroll sample images for this key are deleted just before this call, and
                    // the count it returns is stored through setSettingValue.
                    int theCount = TopUtils.saveScrollBannerData(context, info.getSampleBanners(), SLIM_CONFIG.searchBottomKey);  // コンテンツ画像のキャッシュ
                    dbMgr.setSettingValue("search_bottom_content_images_count", String.valueOf(theCount));   // 最新のキャッシュ数をデータベースに保存

                    // 検索窓の下用のグリッドレイアウト画像ファイル
                    if (SLIM_CONFIG.searchBottomKey.equals(SLIM_CONFIG.searchBottomKey)) {
                        // The grid banner file is deleted before saveGridBannersData writes the
                        // new grid banners.
                        context.deleteFile("file_search_bottom_grid_banners");     // 一旦クリア
                    } else {
                        context.deleteFile("file_top_grid_banners");     // 一旦クリア
                    }
                    theCount = TopUtils.saveGridBannersData(context, info.getGridBanners(), SLIM_CONFIG.searchBottomKey);
                    dbMgr.setSettingValue("search_bottom_grid_banners_count", String.valueOf(theCount));

                    listener.onSuccess(code, info);

                } else {
                    Log.w("PUBLIS", "PortalScreenConnect" + "getSearchBottomPortalScreen() failed, code = " + code);
                    listener.onFailure(code);
                }
            }
        });
        th.setPriority(Thread.MIN_PRIORITY);
        th.start();
    }

    /**
     * 指定キーのセクションとコンテンツからRowItemのリストを生成する
     *
     * @param context
     * @param dbMgr セクション・コンテンツ情報を保持するDBマネージャ
     * @param store_key キー
     * @return セクション行とコンテンツ行(1行最大3件)のリスト
     */
    public static List<RowItem> buildRowItems(Context context, MGDatabaseManager dbMgr, String store_key) {
        // A null or empty section list from the database yields an empty list; otherwise each
        // section row is followed by its content rows.
        List<RowItem> rowItems = new ArrayList<RowItem>();

        // ▼Sectionアイテムズ生成
        ArrayList<SectionItem> sectionItems = dbMgr.getSectionItems(store_key);
        if (sectionItems != null) {
            int rowItemsCnt = sectionItems.size();

            // ▼セクションが1以上存在する場合
            if (sectionItems.size() > 0) {
                for (int j = 0; j < rowItemsCnt; j++) {
                    RowItem sectionRowItem = new RowItem();     // セクションRowItem

                    // セクション用情報整理
                    String sectionId = sectionItems.get(j).getSectionType();
                    String title = sectionItems.get(j).getTitle();
                    String tagGroup = sectionItems.get(j).getTagGroup();

                    String tagVal = sectionItems.get(j).getTagName();
                    String layout = sectionItems.get(j).getBgcolor();
                    String memo = sectionItems.get(j).getTextColor();
                    String tagName = sectionItems.get(j).getBandBgcolor();

                    // ▼セクションに属するコンテンツ一覧
                    ArrayList<StoreItem> storeItems = dbMgr.getStoreItems(store_key, sectionItems.get(j).getOrder());

                    // ★セクション用のRowItem生成とリストへの追加
                    sectionRowItem.setSection( new SectionItem(sectionId, title, tagGroup, tagVal, j, (j == 1 ? 1 : 0),
                            storeItems.size(), layout, memo, tagName));

                    rowItems.add(sectionRowItem);

                    // ▼コンテンツ用情報作成(3件ずつ1つのRowItemにまとめる)
                    RowItem storeRowItem = null;
                    // At most 9 items per section are shown, giving at most three rows of three;
                    // for 12 stored items maxItemCnt is 9.
                    int maxCntPerSection = 9;
                    int maxItemCnt = storeItems.size() > maxCntPerSection ? maxCntPerSection : storeItems.size();

                    for (int i = 0; i < maxItemCnt; i++) {
                        String scontent = storeItems.get(i).getContentId();
                        String name = storeItems.get(i).getName();    // コンテンツ名
                        String appCode = storeItems.get(i).getCoverUrl();
                        String publishTime = storeItems.get(i).getCoverTimestamp();
                        int stitle = storeItems.get(i).getPosition();
                        // コンテンツ生成とRowItem追加処理
                        if (storeRowItem == null || storeRowItem.getItemCount() == 3) {
                            storeRowItem = new RowItem();
                        }
                        // The row count is maxItemCnt / 3 rounded up, and the last-row flag goes
                        // to indexes from the start of the last row: for 7 items, 7/3 = 2 plus 1
                        // for the remainder gives 3 rows, and the last row starts at (3 - 1) * 3 =
                        // 6, so only item 6 is flagged while items 0 to 2 get the first-row flag.
                        StoreItem storeItem = new StoreItem(scontent, name, appCode, publishTime,
                                (i >= ((maxItemCnt / 3) + (maxItemCnt % 3 > 0 ? 1 : 0) - 1) * 3 ? 1 : 0),    // 最終行かどうか
                                stitle,
                                ((maxItemCnt / 3) + (maxItemCnt % 3 > 0 ? 1 : 0)),    // 行数
                                i < 3    // 先頭行かどうか
                        );
                        storeRowItem.addItem(storeItem, context);
                        // A row is added when it holds three items or at the last item, so a
                        // partial final row is kept; 7 items give rows of 3, 3 and 1, each labeled
                        // with the section's getBgcolor value.
                        if (storeRowItem.getItemCount() == 3 ||      // 3件そろった時点で追加
                                i == maxItemCnt - 1) {                // セクションの最終要素
                            storeRowItem.setLabel(layout);

                            rowItems.add(storeRowItem);
                        }
                    }
                }
            }
        }
        return rowItems;
    }

}
