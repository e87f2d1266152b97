/*
 * Handles extended-scheme actions coming from a web view by turning each one into a screen
 * request, a URL to open, or a direct activity launch. The managers given to the constructor are
 * bundled into build-info objects through createBuildViewInfo or StoreProductListViewBuildInfo.
 * These objects are then handed to the listener together with a screen type. Methods that go
 * through the listener do nothing when no listener is set. Intent launches and coin-manager calls
 * act on the activity directly, so they work without one. setListener must therefore be called
 * before actions arrive for the listener-based ones to take effect.
 */
package com.talbeza.android.sh_jumpstore;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.external_app.ExternalAppUtils;
import com.talbeza.android.sh_jumpstore.news.NewsPvListView;
import com.talbeza.android.sh_jumpstore.store.SearchSeriesListActivity;
import com.talbeza.android.sh_jumpstore.store.SearchView;
import com.talbeza.android.sh_jumpstore.store.SeriesActivity;
import com.talbeza.android.sh_jumpstore.store.SeriesRentalActivity;
import com.talbeza.android.sh_jumpstore.store.StoreConfig;
import com.talbeza.android.sh_jumpstore.store.StoreContentsArrayListCreater;
import com.talbeza.android.sh_jumpstore.store.StoreUtils;
import com.talbeza.android.sh_jumpstore.store.StoreViewBuilder;
import com.talbeza.android.sh_jumpstore.store.screen.ContentListLoadingParams;
import com.talbeza.android.sh_jumpstore.store.screen.ServerContentListLoader;
import com.talbeza.android.sh_jumpstore.store.screen.StoreProductListView;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;

/**
 * ExtendActionInterface(拡張スキーム関連)
 */
public class ImplExtendActionInterfaceWebView implements ExtendUriAction.ExtendActionInterface {

    /**
     * Implemented by the host that actually builds screens and handles URLs; this class only
     * describes what should be opened.
     */
    public interface ExtendActionWebViewListener {

        /**
         * 新しい画面を開く要求が発生
         *
         * @param screenType 画面の種類
         * @param buildInfo  画面生成に使用する情報
         */
        void onScreenRequested(StoreConfig.StoreScreenType screenType, StoreViewBuilder.BuildViewInfo buildInfo);

        /**
         * 指定された URL を開く
         *
         * @param url 開く URL
         */
        void onUrlOpened(String url);
    }

    /**
     * The same manager instances are passed into every build-info object, so each opened screen
     * shares them with the host.
     */
    public final CustomActivity activity;
    public final MGFileManager fileManager;
    public final MGPurchaseContentsManager purchaseContentsManager;
    public final MGDatabaseManager databaseManager;
    public final MGDownloadManager downloadManager;
    public final MGDownloadServiceManager downloadServiceManager;
    public final MGTaskManager taskManager;
    public final NetworkConnection networkConnection;
    public final MGAccountManager accountManager;
    public final SyncManager syncManager;
    public final CoinManager coinManager;

    /**
     * Null until setListener is called. Every listener call below checks for null first, and a
     * missing listener turns those actions into no-ops.
     */
    public ExtendActionWebViewListener listener = null;

    /**
     * コンストラクタ
     */
    public ImplExtendActionInterfaceWebView(final CustomActivity activity, final MGFileManager fileManager,
                                            final MGPurchaseContentsManager purchaseContentsManager,
                                            final MGDatabaseManager databaseManager, final MGDownloadManager downloadManager,
                                            final MGDownloadServiceManager downloadServiceManager,
                                            MGTaskManager taskManager, NetworkConnection networkConnection, final MGAccountManager accountManager,
                                            SyncManager syncManager, CoinManager coinManager) {
        this.activity = activity;
        this.fileManager = fileManager;
        this.purchaseContentsManager = purchaseContentsManager;
        this.databaseManager = databaseManager;
        this.downloadManager = downloadManager;
        this.downloadServiceManager = downloadServiceManager;
        this.taskManager = taskManager;
        this.networkConnection = networkConnection;
        this.accountManager = accountManager;
        this.syncManager = syncManager;
        this.coinManager = coinManager;
    }

    /**
     * Replaces any earlier listener; passing null turns listener-based actions back into no-ops.
     */
    public void setListener(ExtendActionWebViewListener listener) {
        this.listener = listener;
    }

    /**
     * ストアを開く
     *
     * @return 常に true
     */
    @Override
    public boolean openStoreTop() {
        if (listener != null) {
            // The store is reached by handing the host a fixed scheme URL rather than a screen
            // type.
            listener.onUrlOpened("com-access-store://");
        }
        return true;
    }

    /**
     * 続刊コンテンツ一覧画面へ遷移
     *
     * @param subTitle     サブタイトル
     * @param pageSubtitle 画面タイトル
     */
    @Override
    public void openSequelContentsListScreen(String subTitle, String pageSubtitle) {
        // The first argument is stored as the page subtitle and the second as the page title;
        // entries are sorted with the title comparator.
        StoreViewBuilder.BuildViewInfo info = createBuildViewInfo();
        info.setListCreateType(StoreContentsArrayListCreater.ListCreateType.NOTIFIED_SEQUEL_CONTENTS);
        info.setPageSubtitle(subTitle);
        info.setPageTitle(pageSubtitle);
        info.setSortComparator(StoreUtils.getSearchComparator(SearchView.SearchType.TITLE));
        if (listener != null) {
            listener.onScreenRequested(StoreConfig.StoreScreenType.CONTENTS_LIST_VIEW_WITH_TITLE, info);
        }
    }

    /**
     * コンテンツ詳細画面へ遷移
     *
     * @param workIdToken コンテンツ情報
     */
    @Override
    public void openContentsDetail(final String workIdToken) {
        StoreViewBuilder.BuildViewInfo info = createBuildViewInfo();
        // The work token is carried in the info's secondary text field.
        info.setSecondaryText(workIdToken);
        if (listener != null) {
            listener.onScreenRequested(StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, info);
        }
    }

    /**
     * サーバー側拡張検索画面へ遷移
     *
     * @param query       検索条件
     * @param headerTitle 画面タイトル
     */
    @Override
    public void openServerExtendedSearchScreen(String query, String headerTitle) {
        StoreViewBuilder.BuildViewInfo info = createBuildViewInfo();
        // The query string is passed untouched as the data object.
        info.setDataObject(query);
        info.setPageTitle(headerTitle);
        if (listener != null) {
            listener.onScreenRequested(StoreConfig.StoreScreenType.STORE_SERVER_EXNTENDED_SEARCH_RESULT_VIEW, info);
        }
    }

    /**
     * シリーズ画面(購入版)へ遷移
     *
     * @param workIdToken シリーズID
     * @param sortKey     並び順
     * @return workIdToken が null の場合 false
     */
    @Override
    public boolean openSeries(String url, String workIdToken, String sortKey) {
        return startSeriesScreen(url, workIdToken, sortKey, false);
    }

    /**
     * おすすめ一覧画面へ遷移
     *
     * @param wording      画面タイトル
     * @param karteListId  リストID
     * @param category     セクション名
     * @param kind         遷移元
     */
    @Override
    public void openRecommendListScreen(String wording, String karteListId, String category, String kind) {
        // Uses the product-list build info with null loading parameters, unlike
        // openTagProductListScreen, which supplies them.
        StoreProductListView.StoreProductListViewBuildInfo buildInfo =
                new StoreProductListView.StoreProductListViewBuildInfo(this.activity, this.downloadManager,
                        this.fileManager, this.databaseManager, this.purchaseContentsManager,
                        this.downloadServiceManager, this.taskManager, this.networkConnection,
                        this.accountManager, this.syncManager, this.coinManager, null);
        buildInfo.setListCreateType(StoreContentsArrayListCreater.ListCreateType.RECOMMEND);
        buildInfo.setPageTitle(wording);
        buildInfo.setKarteListId(karteListId);
        buildInfo.setSectionName(category);
        buildInfo.setPageSource(kind);
        if (listener != null) {
            listener.onScreenRequested(StoreConfig.StoreScreenType.STORE_RECOMMEND_LIST_VIEW, buildInfo);
        }
    }

    /**
     * シリーズ画面(レンタル)へ遷移
     *
     * @param workIdToken シリーズID
     * @param sortKey     並び順
     * @return workIdToken が null の場合 false
     */
    @Override
    public boolean openSeriesRental(String url, String workIdToken, String sortKey) {
        // Same path as openSeries, but launches the rental activity.
        return startSeriesScreen(url, workIdToken, sortKey, true);
    }

    /**
     * ストア検索トップ画面へ遷移
     *
     * @return リスナーが設定されている場合 true
     */
    @Override
    public boolean openSearchTop() {
        StoreViewBuilder.BuildViewInfo info = createBuildViewInfo();
        if (listener != null) {
            listener.onScreenRequested(StoreConfig.StoreScreenType.NEW_STORE_SEARCH_TOP_VIEW, info);
            // The return value tells the caller whether a listener actually received the request.
            return true;
        }
        return false;
    }

    /**
     * お知らせ・ピックアップ一覧画面へ遷移
     *
     * @return 常に true
     */
    @Override
    public boolean openNewsPvList() {
        StoreViewBuilder.BuildViewInfo info = createBuildViewInfo();
        // Marks the list as the news list before the screen is requested.
        info.setNewsPvListType(NewsPvListView.NewsPvListType.NEWS_LIST);
        if (listener != null) {
            listener.onScreenRequested(StoreConfig.StoreScreenType.NEWS_PV_LIST_VIEW, info);
        }
        return true;
    }

    /**
     * 著者一覧画面へ遷移
     */
    @Override
    public boolean openAuthorScreen(String url) {
        // The URL is forwarded unchanged; the next four methods do the same and likewise return
        // true even without a listener.
        if (listener != null) {
            listener.onUrlOpened(url);
        }
        return true;
    }

    /**
     * 無料コンテンツ一覧画面へ遷移
     */
    @Override
    public boolean openFreeContentsScreen(String url) {
        if (listener != null) {
            listener.onUrlOpened(url);
        }
        return true;
    }

    /**
     * 無料新着画面へ遷移
     */
    @Override
    public boolean openFreeNewArrivalsScreen(String url) {
        if (listener != null) {
            listener.onUrlOpened(url);
        }
        return true;
    }

    /**
     * 待てば無料画面へ遷移
     */
    @Override
    public boolean openFreeWaitScreen(String url) {
        if (listener != null) {
            listener.onUrlOpened(url);
        }
        return true;
    }

    /**
     * 連載作品一覧画面へ遷移
     */
    @Override
    public boolean openSerialScreen(String url) {
        if (listener != null) {
            listener.onUrlOpened(url);
        }
        return true;
    }

    /**
     * 本棚を開く
     *
     * @return 常に true
     */
    @Override
    public boolean openBookshelf() {
        if (listener != null) {
            listener.onUrlOpened("com-access-bookshelf://");
        }
        return true;
    }

    /**
     * URLより検索シリーズ情報へ遷移
     */
    @Override
    public void openStoreSearchSeriesScreen(String uriTag) {
        // Launched directly as an Intent, so this works with no listener set; the tag travels in
        // the "uri_tag" extra.
        Intent intent = new Intent(this.activity, SearchSeriesListActivity.class);
        intent.putExtra("uri_tag", uriTag);
        this.activity.startActivity(intent);
    }

    /**
     * タグの商品リストを表示する画面へ遷移
     *
     * @param tagKind     タググループ種別
     * @param keyword     タグ
     * @param headerTitle 画面タイトル
     */
    @Override
    public void openTagProductListScreen(String tagKind, final String keyword, String headerTitle) {
        SLIM_CONFIG.TagGroupType tagGroupType;

        // An unrecognised tag kind makes fromString throw, and the method returns without opening
        // anything.
        try {
            tagGroupType = SLIM_CONFIG.TagGroupType.fromString(tagKind);
        } catch (Exception e) {
            e.printStackTrace();
            // 取得したタググループタイプが不明
            return;
        }
        ServerContentListLoader.SortOrder[] defaultSortOrders = StoreConfig.tagSortOrders;

        // Example: a kind resolving to STORE_FRONT with keyword "new" or "NEW" uses
        // defaultSortOrders; any other combination keeps tagSortOrders. keyword is only
        // dereferenced in the STORE_FRONT case, but there it must be non-null.
        if (tagGroupType.equals(SLIM_CONFIG.TagGroupType.STORE_FRONT) && keyword.equalsIgnoreCase("New")) {
            defaultSortOrders = StoreConfig.defaultSortOrders;
        }
        StoreViewBuilder.BuildViewInfo buildInfo =
                new StoreProductListView.StoreProductListViewBuildInfo(this.activity, this.downloadManager,
                        this.fileManager, this.databaseManager, this.purchaseContentsManager,
                        this.downloadServiceManager, this.taskManager, this.networkConnection,
                        this.accountManager, this.syncManager, this.coinManager,
                        new ContentListLoadingParams(tagGroupType, keyword,
                                null, null, defaultSortOrders, 50));
        buildInfo.setListCreateType(StoreContentsArrayListCreater.ListCreateType.TAGGROUP);
        // The tag group and keyword are stored both in the loading parameters and as data and
        // extra fields of the build info.
        buildInfo.setDataObject(tagGroupType);
        buildInfo.setExtraData(keyword);
        buildInfo.setPageTitle(headerTitle);
        if (listener != null) {
            listener.onScreenRequested(StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW, buildInfo);
        }
    }

    /**
     * 報酬リストを表示する
     */
    @Override
    public boolean openWallScreen(String url) {
        if (url == null) {
            return false;
        }
        CustomActivity currentActivity = this.activity;
        // Only s=ca opens the wall. For example "...?s=ca" calls showRewardWall and returns true,
        // while "?s=x" or no s returns false.
        String s = Uri.parse(url).getQueryParameter("s");

        if ("ca".equals(s) && (currentActivity instanceof Activity)) {
            coinManager.showRewardWall(currentActivity);

            return true;
        }

        return false;
    }

    /**
     * target_php 指定の報酬リストを表示する
     */
    @Override
    public boolean openAnyWallScreen(String url) {
        if (url == null) {
            return false;
        }

        Uri uri = Uri.parse(url);
        String query = uri.getQuery();
        CustomActivity currentActivity = this.activity;

        // パラメータ内に target_php が存在している場合のみリワードを開く.
        if (query != null && query.indexOf("target_php") != -1 && (currentActivity instanceof Activity)) {
            coinManager.showAnyRewardWall(currentActivity, query);

            return true;
        }

        return false;
    }

    /**
     * アンケート画面へ遷移
     */
    @Override
    public boolean openEnqueteScreen(String url) {
        if (url == null) {
            return false;
        }

        Uri uri = Uri.parse(url);
        // A missing id parameter gives null, and the activity is still launched with that null id.
        String id = uri.getQueryParameter("id");

        Intent intent = new Intent(this.activity, EnqueteActivity.class);
        intent.putExtra("isDelayLoadUri", true);
        intent.putExtra("enqueteId", id);

        this.activity.startActivity(intent);

        return true;
    }

    /**
     * 報酬リスト作品詳細画面へ飛ぶ
     */
    @Override
    public boolean openRewardDetailScreen(String url) {
        if (url == null) {
            return false;
        }

        CustomActivity currentActivity = this.activity;
        // Either parameter may be null if absent; both are passed on as they are.
        String adid = Uri.parse(url).getQueryParameter("ad");
        String lpid = Uri.parse(url).getQueryParameter("lp_id");

        if (currentActivity instanceof Activity) {
            coinManager.showRewardDetail(currentActivity, adid, lpid);

            return true;
        }

        return false;
    }

    /**
     *外部アプリを起動する
     */
    @Override
    public boolean openExternalApp(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String packageName = uri.getQueryParameter("android_package");
        String scheme = uri.getQueryParameter("android_scheme");

        // The package is required and the scheme is optional, so a null scheme still reaches
        // openAppOrMarket.
        if (packageName == null) {
            return false;
        }

        ExternalAppUtils.openAppOrMarket(this.activity, packageName, scheme);

        return true;
    }

    /**
     * 定期購読の最新コンテンツ詳細画面へ遷移
     *
     * @param subId 定期購読コンテンツのID
     */
    @Override
    public void openDetailScreenBySubscriptionId(String subId) {
        // The detail screen is requested from inside the callback, using the id it delivers, so
        // nothing opens until the latest content id is known.
        StoreUtils.requestLatestSubContent(subId, this.purchaseContentsManager, new StoreUtils.RequestCheckLatestSubContentsListener() {
            @Override
            public void onLatestContentId(String id) {
                if (id == null) {
                    // id取得に失敗した場合は何もしない
                    return;
                }
                openContentsDetail(id);
            }
        });
    }

    /**
     * Builds a fresh info object on each call, so settings applied by one action never leak into
     * another.
     */
    public final StoreViewBuilder.BuildViewInfo createBuildViewInfo() {
        return new StoreViewBuilder.BuildViewInfo(activity, downloadManager, fileManager, databaseManager, purchaseContentsManager,
                downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
    }

    /**
     * シリーズ画面へ遷移
     *
     * @param workIdToken シリーズID
     * @param sortKey     並び順
     * @param isRental    true:レンタル版 false:購入版
     * @return 遷移した場合 true、workIdToken が null の場合 false
     */
    public boolean startSeriesScreen(String url, String workIdToken, String sortKey, boolean isRental) {
        // A null token returns false before any Intent is created.
        if (workIdToken == null)
            return false;

        Intent intent;
        if (isRental) {
            intent = new Intent(this.activity, SeriesRentalActivity.class);
        } else {
            intent = new Intent(this.activity, SeriesActivity.class);
        }

        // The token always goes in KEY_WORK_ID_TOKEN; KEY_SORT is added only when a sort key was
        // given, so the target activity must cope with it being absent.
        intent.putExtra("KEY_WORK_ID_TOKEN", workIdToken);

        if (sortKey != null) {
            intent.putExtra("KEY_SORT", sortKey);
        }
        // The series screen is launched directly, not through the listener; url is not used in
        // this method.
        this.activity.startActivity(intent);

        return true;
    }
}
