/*
 * Shows a product list whose content IDs come from a recommendation request instead of a fixed
 * list. buildStoreScreen8 lays the screen out, shows the progress bar and sends the request. On
 * success, the item aliases become the ID list of a page-1 AigentContentListLoader stored in
 * contentListLoader, and loadDefault is posted to the main looper. On failure, the progress bar
 * fades out and a connection error is shown. createLoader then derives a loader for each requested
 * page from the stored one.
 */
package com.talbeza.android.sh_jumpstore.store.screen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.aigent.AigentContentListLoader;
import com.talbeza.android.sh_jumpstore.aigent.AigentRecommendItem;
import com.talbeza.android.sh_jumpstore.aigent.AigentServerConnection;
import com.talbeza.android.sh_jumpstore.store.StoreConfig;
import com.talbeza.android.sh_jumpstore.store.StoreScreenBaseView;
import com.talbeza.android.sh_jumpstore.store.StoreViewBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * レコメンド商品リスト（レコメンドAPIで取得したものを表示）
 */
public class StoreRecommendProductListView extends StoreProductListView {
    /** StoreViewBuilderクラスに登録するのに使用する ViewBuilder */
    public static final  StoreViewBuilder.ViewBuilder recommendViewBuilder = new StoreViewBuilder.ViewBuilder() {
        // The builder delegates to buildStoreScreen8, which returns null for a refused create
        // type.
        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo buildInfo) {
            StoreConfig.StoreScreenType type = StoreConfig.StoreScreenType.STORE_RECOMMEND_LIST_VIEW;
            return buildStoreScreen8(buildInfo);
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_RECOMMEND_LIST_VIEW;
        }
    };

    public AigentContentListLoader contentListLoader;

    /**
     * コンストラクタ。
     * @param context 呼び出し元のコンテキスト
     */
    public StoreRecommendProductListView(Context context) {
        super(context);
    }

    /**
     * コンストラクタ。
     * 画面フレーム情報を渡して初期化を行う。
     * @param buildInfo 商品一覧の生成に必要な情報
     */
    public StoreRecommendProductListView(StoreViewBuilder.BuildViewInfo buildInfo) {
        super(buildInfo);
    }


    @Override
    public ServerContentListLoader createLoader(int displayPageNo) {
        // Each call builds a fresh loader from the stored one, keeping its context, purchase
        // manager, listener and IDs but using the requested page (page 3 gives displayPageNo 3).
        // The stored field is then replaced by that new loader. Before recommendations arrive the
        // field is null, so null is returned.
        AigentContentListLoader current = contentListLoader;
        if (current != null) {
            contentListLoader = new AigentContentListLoader(
                    current.context, current.purchaseContentsManager, current.originalListener, current.contentIds, displayPageNo);
        }
        return contentListLoader;
    }

    public static StoreScreenBaseView buildStoreScreen8(StoreViewBuilder.BuildViewInfo buildInfo) {
        // Refused create types are logged and give null.
        if (!StoreProductListView.isAcceptableType4(buildInfo.getListCreateType())) {
            Log.e("PUBLIS", "StoreRecommendProductListView::buildStoreScreen() unacceptable create type");
            return null;
        }

        final StoreRecommendProductListView result = new StoreRecommendProductListView(buildInfo);

        result.initLayout();     // 画面フレーム作成
        result.applyViewInfo(buildInfo);    // 共通情報設定
        result.progressBarLayout.fadeIn();  // ProgressBarの表示

        // The cast requires buildInfo to be a StoreProductListViewBuildInfo; any other
        // BuildViewInfo throws ClassCastException here, after the layout is already built.
        final StoreProductListViewBuildInfo listViewBuildInfo = (StoreProductListViewBuildInfo) buildInfo;
        // Both callbacks hand their UI work to the main looper through a new Handler, so nothing
        // in them touches views on the thread that delivers the callback.
        AigentServerConnection.requestRecommendationsFull(
                result.context,
                listViewBuildInfo.getTertiaryText(),
                listViewBuildInfo.getKarteListId(),
                listViewBuildInfo.getSectionName(),
                listViewBuildInfo.getPageSource(),
                "100",
                new AigentServerConnection.AigentServerListener() {
                    @Override
                    public void onRecommendationsLoaded(List<AigentRecommendItem> items, String karteListId, String title) {
                        // Aliases become the content IDs in the order the items arrive; an empty
                        // item list gives a loader with no IDs.
                        List<String> ids = new ArrayList<>();
                        for (AigentRecommendItem item : items) {
                            ids.add(item.alias);
                        }
                        // The view itself is the loader's listener and page 1 is the start page.
                        // createLoader copies this loader, listener included, for later pages.
                        result.contentListLoader = new AigentContentListLoader(
                                result.context,
                                result.purchaseContentsManager,
                                result,
                                ids,
                                1);

                        // loadDefault is posted only after contentListLoader has been assigned, so
                        // the first load finds a loader to use.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                result.loadDefault();
                            }
                        });
                    }

                    @Override
                    public void onRequestFailed(String recommendStatus, String message) {
                        // The failure path creates no loader, so contentListLoader stays unset and
                        // createLoader keeps returning null.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // 取得失敗時にProgressBarを非表示にする
                                result.progressBarLayout.fadeOut();
                                // エラー表示
                                result.showConnectError();
                            }
                        });
                    }
                });
        return result;
    }
}
