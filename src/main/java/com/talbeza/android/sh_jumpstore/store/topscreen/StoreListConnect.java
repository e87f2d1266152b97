/*
 * Fetches the store top-page JSON on a low-priority worker thread, turns it into screen rows and
 * banner groups, and saves the result. loadStoreList first checks connectivity and sends the
 * request. On a result code of 0 it hands the body to parseStoreJson, which fills this object's
 * sectionItems and storeItems lists and returns a PortalScreenInfo. Those lists go to
 * MGDatabaseManager, and the banners go to private files: top banners, scroll sample images, grid
 * banners and one numbered file per scroll banner. The saved counts let the next run delete stale
 * files first, and the listener hears the outcome from the worker thread, except in the offline
 * case.
 */
package com.talbeza.android.sh_jumpstore.store.topscreen;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class StoreListConnect {

    // Json2 全件をItemとして持つArrayList
    public ArrayList<StoreItem> storeItems = new ArrayList<>();

    /**
     * Sections that yield a screen row, in the order parseStoreJson accepts them, each stamped
     * with its sequence number through setOrder; top_banners sections and rejected grid sections
     * are never added.
     */
    public ArrayList<SectionItem> sectionItems = new ArrayList<>();

    /**
     * ストア一覧のJsonをHttpサーバから取得し、解析結果を保存する
     *
     * @param listener non-null: 処理結果を受け取る <br>
     *                 null: 受け取らない
     */
    public void loadStoreList(final Context context, final MGDatabaseManager dbMgr, final GetStoreLisListener listener) {
        // When offline, the listener gets -12 at once on the calling thread, and no thread or
        // request is started.
        if (MGConnectionManager.isNetworkOffline()) {
            Log.w("PUBLIS", "StoreListConnect::getStoreList() failed to get store list by offline");
            if (listener != null) {
                listener.onError(-12);
            }
            return;
        }

        // All network, parsing and file work runs on this thread, so the error and success
        // callbacks below arrive off the main thread; a caller that updates views from them has to
        // switch threads itself.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The query combines the product code with
                // include_other_than_scroll_contents=true; the flag and the -1 values are passed
                // straight to sendRequest.
                String url = MGConnectionManager.baseUrl + "/" + SLIM_CONFIG.storeTopKey + "?AID=";
                url = url + SLIM_CONFIG.productCode + "&include_other_than_scroll_contents=true";
                boolean ifModifiedSinceFlag = true;
                int timeout = -1;

                MGConnectionManager.MGResponse response = MGConnectionManager.sendRequest(url, null, true, ifModifiedSinceFlag, -1, timeout);

                // A null response is replaced by an empty one, so the result-code mapping below
                // runs on it instead of failing on null.
                if (response == null) {
                    response = new MGConnectionManager.MGResponse();
                }

                // ステータスコードへの変換
                int statusCode = MGConnectionManager.getResultCode(response.statusCode);

                // Only a mapped code of 0 continues; any other code goes to the listener, and
                // nothing is parsed or saved, so previously saved data stays as it was.
                if (statusCode != 0) {
                    Log.w("PUBLIS", "StoreListConnect::getStoreList() failed to get store list code = " + statusCode);
                    if (listener != null) {
                        listener.onError(statusCode);
                    }
                    return;
                }
                StoreListConnect connect = StoreListConnect.this;
                // Parsing appends to this instance's lists, which the next two calls save under
                // the store top key.
                PortalScreenInfo info = connect.parseStoreJson(context, response.body);
                dbMgr.saveSectionItems(SLIM_CONFIG.storeTopKey, sectionItems);
                dbMgr.saveStoreItems(SLIM_CONFIG.storeTopKey, storeItems);
                // トップバナーの情報を永続化データに保存する
                context.deleteFile("file_top_banners");
                // The top banners are wrapped as one ScrollBanner with an empty speed and order 0
                // and serialized as a single object; a write failure is only logged, and the
                // remaining steps still run.
                BannerList.ScrollBanner topBanner = new BannerList.ScrollBanner(info.getBanners(), "", 0);
                try {
                    FileOutputStream stream = context.openFileOutput("file_top_banners", 0);
                    ObjectOutputStream objectStream = new ObjectOutputStream(stream);
                    objectStream.writeObject(topBanner);
                    objectStream.close();
                } catch (Exception e) {
                    Log.e("PUBLIS", "TopUtils:saveScrollBannerData() save failed.", e);
                }

                // スクロールコンテンツイメージの情報を永続化データに保存する
                int contentImagesCount = 0;
                // The previously stored sample-image count tells deleteScrollSampleImages how many
                // old files to clear; a missing setting counts as zero.
                String count = dbMgr.getSettingValue("key_store_top_xml_data_count");
                if (count != null) {
                    contentImagesCount = Integer.parseInt(count);
                }
                TopUtils.deleteScrollSampleImages(context, contentImagesCount, SLIM_CONFIG.storeTopKey);

                // saveScrollBannerData returns how many entries it wrote, and that number is
                // stored for later runs.
                int bannerCount = TopUtils.saveScrollBannerData(context, info.getSampleBanners(), SLIM_CONFIG.storeTopKey);
                dbMgr.setSettingValue("content_images_count",
                        String.valueOf(bannerCount));


                // Gridバナーの情報を永続化データに保存する
                String key = SLIM_CONFIG.storeTopKey;
                // key was just set to storeTopKey, so the search-bottom file is deleted only when
                // both config keys hold the same value.
                if (SLIM_CONFIG.searchBottomKey.equals(key)) {
                    context.deleteFile("file_search_bottom_grid_banners");
                } else {
                    context.deleteFile("file_top_grid_banners");
                }
                bannerCount = TopUtils.saveGridBannersData(context, info.getGridBanners(), SLIM_CONFIG.storeTopKey);
                dbMgr.setSettingValue("grid_banners_count",
                        String.valueOf(bannerCount));

                // スクロールバナーの情報をスクロールバナー単位で永続化データに保存する
                // 既存のスクロールバナー用ファイルを削除
                count = dbMgr.getSettingValue("scroll_banners_count");
                int scrollBannersCount = 0;
                if (count != null) {
                    scrollBannersCount = Integer.parseInt(count);
                }
                // Old files are numbered from 1, like the write loop below; a stored count of 3
                // removes _1, _2 and _3.
                for (int i = 1; i <= scrollBannersCount; i++) {
                    context.deleteFile("file_top_scroll_banners_" + i);
                }
                SparseArray<BannerList.ScrollBanner> scrollBannerSparseArray = info.getScrollBanners();
                scrollBannersCount = 0;
                try {
                    // SparseArray iterates in ascending key order, which is section sequence
                    // order, so _1 holds the earliest scroll_banners section; keys can have gaps,
                    // but file numbers run without gaps.
                    for (int i = 0; i < scrollBannerSparseArray.size(); i++) {
                        scrollBannersCount++;
                        FileOutputStream stream = context.openFileOutput("file_top_scroll_banners_" + scrollBannersCount, 0);
                        ObjectOutputStream objectStream = new ObjectOutputStream(stream);
                        objectStream.writeObject(scrollBannerSparseArray.get(scrollBannerSparseArray.keyAt(i)));
                        objectStream.close();
                    }
                } catch (Exception e) {
                    Log.e("PUBLIS", "TopUtils:saveScrollBannersData() save failed.", e);
                }
                // Saved even after a failed write, so the next run knows how many numbered files
                // to delete.
                dbMgr.setSettingValue("scroll_banners_count",
                        String.valueOf(scrollBannersCount)
                );

                // Success passes the mapped code, which is 0 here, together with the parsed info.
                if (listener != null) {
                    listener.onSuccess(statusCode, info);
                }
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Deserializes the body into Response and walks its sections in order, building display rows
     * and banner maps keyed by a running section sequence. Null input or an empty section list
     * returns an empty PortalScreenInfo with no rows set. Accepted sections and content items are
     * also appended to this object's sectionItems and storeItems.
     */
    public PortalScreenInfo parseStoreJson(Context context, byte[] byteData) {
        PortalScreenInfo portalScreenInfo = new PortalScreenInfo();

        if (byteData == null) {
            Log.e("PUBLIS", "StoreListConnect::parseStoreJson() param error");
            return portalScreenInfo;
        }

        // InputStreamReader without a charset uses the platform default, which is UTF-8 on
        // Android.
        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(byteData)));
        // A plain Gson instance does not require @Expose, so Response.sections is filled by its
        // field name.
        Gson gson = new Gson();
        // JsonからJsonObject配下へ対応する構造体（シリアライズ用）
        Response response = gson.fromJson(reader, Response.class);

        // sectionsの配下にcontentsがあるのでgetSections()で持ってくる。
        ArrayList<SectionItem> sectionItems2 = response.getSections();

        if (sectionItems2 == null || sectionItems2.isEmpty()) {
            // jsonからsectionが取得できない場合は空のまま抜ける。
            return portalScreenInfo;
        } else {
            /** 画面描画用*/
            ArrayList<RowItem> rowItems = new ArrayList<>();
            // parseIndex numbers store items across all contents sections, giving each item a
            // position that is global to the page.
            int parseIndex = 0;
            // セクションの通し番号（全タイプ共通）
            int sectionSeq = 0;

            // バナー種別ごとの情報はPortalScreenInfoに持たせる
            SparseArray<BannerList.ScrollSampleImagesBanner> contentImages = new SparseArray<>();
            SparseArray<BannerList.GridBannerElement> gridBanners = new SparseArray<>();
            SparseArray<BannerList.ScrollBanner> scrollBanners = new SparseArray<>();

            int size = sectionItems2.size();
            for(int i = 0; i < size; i++) {
                SectionItem si = sectionItems2.get(i);
                String sectionType = si.getSectionType();
                // Sections without a type are skipped and do not advance sectionSeq.
                if (sectionType == null || sectionType.length() == 0) {
                    continue;
                }
                switch(sectionType) {
                    // top_banners gets no row and uses no sequence number; a later non-empty
                    // top_banners section replaces an earlier one.
                    case "top_banners":
                        // banners タイプの場合
                        ArrayList<BannerList.BannerElement> buners = si.getBanners();
                        if (buners != null && !buners.isEmpty()) {
                            portalScreenInfo.setBanners(buners);
                        }
                        break;
                    // Both type names produce one row and one sample-image entry keyed by the
                    // section's sequence.
                    case "scroll_content_images":
                    case "scroll_content_images_alias":
                        //banners 設定
                        contentImages.put(sectionSeq, new BannerList.ScrollSampleImagesBanner(si.getContentImages(), si.getTitle(), sectionSeq, si.getSlicePhoneSize(),
                                si.getSliceTabletSize(), si.getBgcolor(), si.getTextColor(), si.getBandBgcolor()));
                        si.setOrder(sectionSeq);
                        sectionItems.add(si);
                        //RowItem に設定
                        RowItem rowitem01 = new RowItem();
                        rowitem01.setSection(si);
                        rowItems.add(rowitem01);
                        sectionSeq++;

                        break;
                    case "grid_banners":
                        //  medium のみ対応
                        boolean result = "grid_banners".equals(si.getSectionType()) && !TextUtils.isEmpty(si.getBannerWidthSize()) && "medium".equals(si.getBannerWidthSize()) && si.getBanners() != null && si.getBanners().size() > 0;
                        if (!result) {
                            // medium が一つもない時は次にいかないようにする
                            continue;
                        }
                        gridBanners.put(sectionSeq, new BannerList.GridBannerElement(si.getBanners(), si.getBannerWidthSize(), sectionSeq));
                        si.setOrder(sectionSeq);
                        sectionItems.add(si);

                        //RowItem に設定
                        RowItem rowitem02 = new RowItem();
                        rowitem02.setSection(si);
                        rowItems.add(rowitem02);
                        sectionSeq++;
                        break;
                    case "scroll_banners":
                        // Each scroll_banners section gets one row and one map entry keyed by its
                        // sequence; loadStoreList writes these entries as numbered files.
                        scrollBanners.put(sectionSeq, new BannerList.ScrollBanner(si.getBanners(), si.getAutoScrollSpeed(), sectionSeq));
                        si.setOrder(sectionSeq);
                        sectionItems.add(si);

                        //RowItem に設定
                        RowItem rowitem03 = new RowItem();
                        rowitem03.setSection(si);
                        rowItems.add(rowitem03);
                        sectionSeq++;
                        break;
                    case "recommend":
                    case "scroll_v2_contents":
                    case "scroll_contents":
                        // 「contents」タイプの処理
                        RowItem rowItem = new RowItem();
                        //RowItemにセクション情報を設定
                        int scroll_small = 0;
                        // setItemCount receives 1 only for the section whose sequence is 1, the
                        // second row-producing section, and 0 for all others.
                        if (sectionSeq == 1) {
                            scroll_small = 1;
                        }
                        si.setOrder(sectionSeq);
                        si.setItemCount(scroll_small);
                        if (si.getContents() != null) {
                            // The span count is the full contents size, even though at most nine
                            // items become rows below.
                            si.setSpanCount(si.getContents().size());
                        }
                        rowItem.setSection(si);
                        rowItems.add(rowItem);
                        sectionItems.add(si);
                        //以下Contents情報
                        List<StoreItem> dataInfoListChild = si.getContents();
                        // ストアアイテムの情報がはいっているので
                        if (dataInfoListChild != null) {
                            int size2 = dataInfoListChild.size();
                            int count = size2;
                            // Items past the ninth get no position, are not added to storeItems
                            // and appear in no row.
                            if (size2 > 9) {
                                // 9つまでしか対象ではない
                                count = 9;
                            } else {
                                count = size2;
                            }

                            //RowItemの生成
                            RowItem rowStoreItem = null;
                            // Items are grouped three per RowItem: with 7 items, j=0..2 fill the
                            // first row, j=3..5 the second and j=6 the third.
                            for (int j = 0; j < count; j++) {
                                StoreItem storeItem = dataInfoListChild.get(j);
                                storeItem.setPosition(parseIndex);
                                parseIndex++;

                                storeItem.setSequence(sectionSeq); // SequenceのセクションのIndexを持つ
                                storeItems.add(storeItem);
                                // RowItemクラス作成
                                if (rowStoreItem == null || rowStoreItem.getItemCount() == 3) {
                                    rowStoreItem = new RowItem();
                                }

                                // Only the first three items, which make up the first row, are
                                // marked selected.
                                if (j < 3) {
                                    // 表示されるべきアイテムには選択されている状態（表示するようにする）
                                    storeItem.setSelected(true);
                                } else {
                                    // それ以外はデフォルトにする()
                                    storeItem.setSelected(false);
                                }

                                // storeSetCount is the number of item rows, count/3 rounded up: 7
                                // gives 3, 9 gives 3 and 2 gives 1; every item in the section gets
                                // this same value as its index.
                                int storeSetCount = (count / 3); // 3個単位の行数
                                int remain = (count % 3);
                                if (remain > 0) {
                                    storeSetCount++;
                                }

                                storeItem.setSequence(sectionSeq); // SequenceのセクションのIndexを持つ
                                storeItem.setIndex(storeSetCount);
                                int preRemain = (storeSetCount - 1);
                                // Items in the final row get priority 1: with a count of 7,
                                // preRemain is 2, so only j=6 qualifies; with 9, j=6..8 qualify.
                                boolean isRemain = (j >= (preRemain * 3)) ? true : false;

                                storeItem.setPriority(isRemain ? 1 : 0); // 最終行のアイテムかどうか

                                rowStoreItem.addItem(storeItem, context);

                                // A row is appended when it is full or at the last item, so a
                                // trailing partial row is still drawn; the section's background
                                // colour goes with it.
                                if ((rowStoreItem.getItemCount() == 3) || (j == (count - 1))) {
                                    // 描画させる以来
                                    rowStoreItem.setLabel(si.getBgcolor()); // 背景ラベル(そのセクションの背景色持たせる)
                                    rowItems.add(rowStoreItem);
                                }
                            }
                        }
                        // Contents sections advance sectionSeq even when their contents are null.
                        sectionSeq++;
                        break;
                }
            }

            // これらの情報はPortalScreenInfoに持たせる
            portalScreenInfo.setRows(rowItems);
            // The three maps use the same keys as the sections' order values, so a banner entry
            // can be matched to its row.
            portalScreenInfo.setSampleBanners(contentImages);
            portalScreenInfo.setGridBanners(gridBanners);
            portalScreenInfo.setScrollBanners(scrollBanners);
        }

        return portalScreenInfo;
    }

    /**
     * Gson target for the top-level JSON; only sections is read.
     */
    class Response {
        @Expose
        public ArrayList<SectionItem> sections;
        public ArrayList<SectionItem> getSections() {
            return sections;
        }
    }
    /**
     * Used by loadStoreList: onError receives -12 when offline or the nonzero mapped code, and
     * onSuccess receives 0 with the parsed info.
     */
    public interface GetStoreLisListener {
        void onError(int errorCode);
        void onSuccess(int statusCode, PortalScreenInfo portalScreenInfo);
    }
}
