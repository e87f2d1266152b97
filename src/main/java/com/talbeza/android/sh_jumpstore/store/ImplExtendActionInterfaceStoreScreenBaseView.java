/*
 * Turns custom store URI actions into screen changes and app launches for the store screen it was
 * built with. It takes that screen and the shared managers in its constructor and copies them into
 * every BuildViewInfo it makes. Actions that stay inside the store fill in a BuildViewInfo and
 * pass it, with a screen type, to the listener set through setListener; if no listener is set,
 * those requests are dropped. Other actions start activities directly, open a coin-manager wall,
 * or hand the URI to the extension-scheme helper. The boolean results tell the caller whether the
 * action was taken here, and the rules differ per method.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talbeza.android.sh_jumpstore.EnqueteActivity;
import com.talbeza.android.sh_jumpstore.ExtendUriAction;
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
import com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_jumpstore.news.NewsPvListView;
import com.talbeza.android.sh_jumpstore.store.screen.ContentListLoadingParams;
import com.talbeza.android.sh_jumpstore.store.screen.ServerContentListLoader;
import com.talbeza.android.sh_jumpstore.store.screen.StoreProductListView;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;

/** ExtendActionInterfaceの機能を担うクラス(独自拡張機能)
 * */
public class ImplExtendActionInterfaceStoreScreenBaseView implements ExtendUriAction.ExtendActionInterface
{
    /** StoreListViewに行うリクエストのタイプ(＝画面の遷移) */
    public interface ExtendActionStoreScreenBaseViewListener
    {
        /** 画面遷移要求.
         * 必要な引数設定は、呼び出し側で行っておく
         */
        boolean onScreenRequested(StoreConfig.StoreScreenType screenType, StoreViewBuilder.BuildViewInfo buildViewInfo);
    }

    /**
     * Screen that owns this handler; it supplies the Context for every build info and Intent, and
     * it is set as parent screen for the series and author searches.
     */
    public final StoreScreenBaseView storeScreen;

    /**
     * Managers kept only to be copied into each BuildViewInfo or StoreProductListViewBuildInfo, in
     * the order their constructors expect.
     */
    public final MGFileManager             fileManager;
    public final MGPurchaseContentsManager purchaseContentsManager;
    public final MGDatabaseManager         databaseManager;
    public final MGDownloadManager         downloadManager;
    public final MGDownloadServiceManager  downloadServiceManager;
    public final MGTaskManager             taskManager;
    public final NetworkConnection         networkConnection;
    public final MGAccountManager          accountManager;
    public final SyncManager               syncManager;
    public final CoinManager               coinManager;
    /**
     * Receives every in-store screen request; while it is null, methods that rely on it do
     * nothing, though some of them still return true.
     */
    public ExtendActionStoreScreenBaseViewListener listener = null;

    // コンストラクタ
    public ImplExtendActionInterfaceStoreScreenBaseView(
            StoreScreenBaseView storeScreen,
            MGFileManager fileManager,
            MGPurchaseContentsManager purchaseContentsManager,
            MGDatabaseManager databaseManager,
            MGDownloadManager downloadManager,
            MGDownloadServiceManager downloadServiceManager,
            MGTaskManager taskManager,
            NetworkConnection networkConnection,
            MGAccountManager accountManager,
            SyncManager syncManager,
            CoinManager coinManager)
    {
        this.storeScreen = storeScreen;
        this.fileManager             = fileManager;
        this.purchaseContentsManager = purchaseContentsManager;
        this.databaseManager         = databaseManager;
        this.downloadManager         = downloadManager;
        this.downloadServiceManager  = downloadServiceManager;
        this.taskManager             = taskManager;
        this.networkConnection       = networkConnection;
        this.accountManager          = accountManager;
        this.syncManager             = syncManager;
        this.coinManager             = coinManager;
    }

    /** ViewBuilder用.  BuildViewInfoを生成する */
    public final StoreViewBuilder.BuildViewInfo createBuildViewInfo()
    {
        // Each call returns a new BuildViewInfo, so setters used by one action never leak into
        // another.
        return new StoreViewBuilder.BuildViewInfo(
                storeScreen.getContext(),
                downloadManager,
                fileManager,
                databaseManager,
                purchaseContentsManager,
                downloadServiceManager,
                taskManager,
                networkConnection,
                accountManager,
                syncManager,
                coinManager
        );
    }
    /** URIActionで反応するaction（独自拡張action）*/
    @Override
    public void openContentsDetail(String contentId)
    {
        // Builds the same BuildViewInfo as createBuildViewInfo, inline; the content id goes in as
        // secondary text, which is where the detail screen reads it from.
        // openDetailScreenBySubscriptionId also ends here.
        StoreViewBuilder.BuildViewInfo buildInfo = new StoreViewBuilder.BuildViewInfo(
                storeScreen.getContext(),
                downloadManager,
                fileManager,
                databaseManager,
                purchaseContentsManager,
                downloadServiceManager,
                taskManager,
                networkConnection,
                accountManager,
                syncManager,
                coinManager
        );
        buildInfo.setSecondaryText(contentId);
        if (listener != null)
            listener.onScreenRequested(StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, buildInfo);
    }
    /** URIActionで反応するaction（独自拡張action）*/
    @Override
    public void openNotifiedSequelContentsScreen(String seriesId, String title)
    {
        StoreViewBuilder.BuildViewInfo buildInfo = createBuildViewInfo();
        // The list is built from sequel-notification data keyed by the series id and sorted with
        // the title-search comparator.
        buildInfo.setListCreateType(StoreContentsArrayListCreater.ListCreateType.NOTIFIED_SEQUEL_CONTENTS);
        buildInfo.setKeyword(seriesId);
        buildInfo.setPageTitle(title);
        buildInfo.setSortComparator(StoreUtils.getSearchComparator(SearchView.SearchType.TITLE));
        if (listener != null)
            listener.onScreenRequested(StoreConfig.StoreScreenType.CONTENTS_LIST_VIEW_WITH_TITLE, buildInfo);
    }
    /** URIActionで反応するaction（独自拡張action）*/
    @Override
    public boolean openAnyWallScreen(String uriLink)
    {
        // A null link, a link with no query, or a non-Activity context all give false, so the
        // caller can treat the action as unhandled.
        if(uriLink == null)
            return false;
        Context context = storeScreen.getContext();
        String queryAnyWall = Uri.parse(uriLink).getQuery();
        if (queryAnyWall != null) {
            if (queryAnyWall.indexOf("target_php") != -1 && context instanceof Activity) {
                coinManager.showAnyRewardWall((Activity) context, queryAnyWall);
                return true;
            }
        }
        return false;
    }
    /** URIActionで反応するaction（独自拡張action）*/
    @Override
    public boolean openSerialScreen(String wording)
    {
        // Returns true even when no listener is set, so the caller treats the series search as
        // opened either way.
        StoreViewBuilder.BuildViewInfo buildInfo = new StoreViewBuilder.BuildViewInfo(
                storeScreen.getContext(),
                downloadManager,
                fileManager,
                databaseManager,
                purchaseContentsManager,
                downloadServiceManager,
                taskManager,
                networkConnection,
                accountManager,
                syncManager,
            coinManager
        );
        buildInfo.setWording(wording);
        buildInfo.setParentScreen(storeScreen);
        if (listener != null)
            listener.onScreenRequested(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW_WITH_TABS, buildInfo);
        // The result does not depend on the listener being present.
        return true;
    }
    /** URIActionで反応するaction（独自拡張action）*/
    @Override
    public boolean openAuthorScreen(String wording)
    {
        // Works like openSerialScreen but opens the author search; it also always returns true.
        StoreViewBuilder.BuildViewInfo buildInfo = createBuildViewInfo();
        buildInfo.setWording(wording);
        buildInfo.setParentScreen(storeScreen);
        if (listener != null) {
            listener.onScreenRequested(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_AUTHORS_LIST_VIEW_WITH_TABS, buildInfo);
        }
        return true;
    }
    /** URIActionで反応するaction（独自拡張action）*/
    @Override
    public boolean openWallScreen(String uriLink)
    {
        // Only the decoded query parameter "s" equal to "ca" opens the reward wall; e.g. "?s=ca"
        // gives true, while "?s=CA" or a missing parameter gives false.
        if(uriLink == null)
            return false;

        Context context = storeScreen.getContext();
        String query = Uri.parse(uriLink).getQueryParameter("s");
        if ("ca".equals(query) && context instanceof Activity) {
            coinManager.showRewardWall((Activity)context);
            return true;
        } else {
            return false;
        }
    }
    /** URIActionで反応するaction（独自拡張action）*/
    @Override
    public boolean openRewardDetailScreen(String uriLink){
        // Both parameters may be null when absent from the link and are passed on unchecked; only
        // a non-Activity context makes this return false.
        if(uriLink == null)
            return false;
        Context context = storeScreen.getContext();
        String ad = Uri.parse(uriLink).getQueryParameter("ad");
        String lp_id = Uri.parse(uriLink).getQueryParameter("lp_id");
        if (context instanceof Activity) {
            coinManager.showRewardDetail((Activity) context, ad, lp_id);
            return true;
        }
        return false;
    }
    /** URIActionで反応するaction（独自拡張action）*/
    @Override
    public boolean openEnqueteScreen(String uriLink){
        // A missing "id" parameter still starts EnqueteActivity, with a null enqueteId extra.
        if(uriLink == null)
            return false;
        String id = Uri.parse(uriLink).getQueryParameter("id");
        Context context = storeScreen.getContext();
        Intent intent = new Intent(context, EnqueteActivity.class);
        intent.putExtra("isDelayLoadUri", true);
        intent.putExtra("enqueteId", id);
        // startActivity is not wrapped in a try here, so an ActivityNotFoundException would reach
        // the caller.
        context.startActivity(intent);
        return true;
    }
    /** URIActionで反応するaction（独自拡張action）*/
    @Override
    public boolean openFreeWaitScreen(String uriLink) {
        // The three free-content actions share one path: the whole link is relaunched through the
        // main activity as an extension scheme, and the result is always true.
        startExtensionScheme(uriLink);
        return true;
    }
    @Override
    public boolean openFreeNewArrivalsScreen(String uriLink) {
        startExtensionScheme(uriLink);
        return true;
    }
    @Override
    public boolean openFreeContentsScreen(String uriLink) {
        startExtensionScheme(uriLink);
        return true;
    }
    /**
     * URIActionで指定されたURIを
     * 拡張スキームとして起動
     */
    public final void startExtensionScheme(String uriLink){
        // Uses the screen's context field directly rather than getContext(); the intent and its
        // flags come from ExtensionSchemeUtils.
        Intent intent = ExtensionSchemeUtils.createMainIntentWithFlag(this.storeScreen.context,
                uriLink);
        this.storeScreen.context.startActivity(intent);
    }

    /** URIActionで反応するaction（独自拡張スキーム）*/
    @Override
    public boolean openExternalApp(String uriLink) {
        // The "android_package" parameter is required; without it the link is reported as
        // unhandled.
        if (uriLink == null) {
            return false;
        }

        Uri uri = Uri.parse(uriLink);
        String packageName = uri.getQueryParameter("android_package");
        if (packageName == null) {
            return false;
        }

        // The scheme is optional and may be null; ExternalAppUtils decides whether to open the app
        // or the market page.
        String androidScheme = uri.getQueryParameter("android_scheme");

        ExternalAppUtils.openAppOrMarket(this.storeScreen.getContext(), packageName, androidScheme);
        return true;
    }

    /** サブスクリプションIDに対応する最新コンテンツの詳細画面を開く */
    @Override
    public void openDetailScreenBySubscriptionId(String subscriptionId) {
        // The latest content id arrives through the callback; a null id is ignored, and any other
        // id goes through openContentsDetail and so through the same listener.
        StoreUtils.requestLatestSubContent(subscriptionId, purchaseContentsManager, new StoreUtils.RequestCheckLatestSubContentsListener() {
            @Override
            public void onLatestContentId(String contentId) {
                if (contentId == null) {
                    return;
                }

                openContentsDetail(contentId);
            }
        });
    }

    /** URIActionで反応するaction（独自拡張action）*/
    @Override
    public void openStoreSearchSeriesScreen(String uriTag) {
        Context context = storeScreen.getContext();
        // Unlike most actions, this one opens a separate activity carrying the raw tag, not a
        // child screen through the listener.
        Intent intent = new Intent(context, SearchSeriesListActivity.class);
        intent.putExtra("uri_tag", uriTag);
        context.startActivity(intent);
    }

    @Override
    public boolean openSeries(String tab, String seriesId, String sort)
    {
        // Both series entry points share startSeriesActivity and differ only in the flag that
        // picks the target activity.
        return startSeriesActivity(tab, seriesId, sort, false);
    }

    @Override
    public boolean openSeriesRental(String tab, String seriesId, String sort)
    {
        return startSeriesActivity(tab, seriesId, sort, true);
    }

    /**
     * The flag chooses SeriesRentalActivity when true and SeriesActivity when false; a null
     * seriesId is rejected before any Intent is built.
     */
    public boolean startSeriesActivity(String tab, String seriesId, String sort, boolean isStart)
    {
        if (seriesId == null)
        {
            return false;
        }

        Context context = storeScreen.getContext();
        Intent intent;
        if (isStart)
        {
            intent = new Intent(context, SeriesRentalActivity.class);
        }
        else
        {
            intent = new Intent(context, SeriesActivity.class);
        }
        intent.putExtra("KEY_WORK_ID_TOKEN", seriesId);

        // The sort extra is added only when given, so the activity sees a missing key, not a null
        // value.
        if (sort != null)
        {
            intent.putExtra("KEY_SORT", sort);
        }
        // SeriesActivityへ遷移
        try
        {
            context.startActivity(intent);
            return true;
        }
        catch (ActivityNotFoundException e)
        {
            e.printStackTrace();
            // A missing activity is logged and reported as unhandled instead of crashing the
            // caller.
            return false;
        }
    }

    @Override
    public boolean openNewsPvList()
    {
        StoreViewBuilder.BuildViewInfo buildInfo = createBuildViewInfo();
        buildInfo.setNewsPvListType(NewsPvListView.NewsPvListType.NEWS_LIST);
        if (listener != null)
        {
            // Here the result is whatever the listener returns, and false when there is no
            // listener.
            return listener.onScreenRequested(StoreConfig.StoreScreenType.NEWS_PV_LIST_VIEW, buildInfo);
        }
        return false;
    }

    /** URIActionで反応するaction（独自拡張action）*/
    @Override
    public void openTagGroupScreen(String tagGroup, String tagValue, String wording)
    {
        SLIM_CONFIG.TagGroupType type;
        try {
            // An unknown tag group throws inside fromString; the action is then dropped after the
            // stack trace is printed.
            type = SLIM_CONFIG.TagGroupType.fromString(tagGroup);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        ServerContentListLoader.SortOrder[] defaultSortOrder = StoreConfig.tagSortOrders;
        // Only the STORE_FRONT group with tag value "New" (any case) uses defaultSortOrders; e.g.
        // ("STORE_FRONT", "new") takes the default orders, while any other group or value keeps
        // tagSortOrders.
        if (type.equals(SLIM_CONFIG.TagGroupType.STORE_FRONT)) {
            if (tagValue.equalsIgnoreCase("New")) {
                defaultSortOrder = StoreConfig.defaultSortOrders;
            }
        }
        // The loading parameters carry the group, the tag value, the chosen sort orders and the
        // fixed value 50, and they are embedded in the product-list build info.
        ContentListLoadingParams clParams = new ContentListLoadingParams(type, tagValue, null, null,
                defaultSortOrder, 50);

        StoreProductListView.StoreProductListViewBuildInfo buildInfo = new StoreProductListView.StoreProductListViewBuildInfo(
                storeScreen.getContext(),
                downloadManager,
                fileManager,
                databaseManager,
                purchaseContentsManager,
                downloadServiceManager,
                taskManager,
                networkConnection,
                accountManager,
                syncManager,
                coinManager,
                clParams
        );
        buildInfo.setListCreateType(StoreContentsArrayListCreater.ListCreateType.TAGGROUP);
        buildInfo.setTagGroupType(type);
        buildInfo.setPageTitle(wording);
        if (listener != null)
            listener.onScreenRequested(StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW, buildInfo);
    }
    /** URIActionで反応するaction（独自拡張action）*/
    @Override
    public void openExtendedSearchResultScreen(String uriLink, String dateText)
    {
        // The whole link goes in as the data object and the date text as page title, for the
        // extended search result screen to read.
        StoreViewBuilder.BuildViewInfo buildInfo = createBuildViewInfo();
        buildInfo.setDataObject((Object) uriLink);
        buildInfo.setPageTitle(dateText);
        if (listener != null)
            listener.onScreenRequested(StoreConfig.StoreScreenType.STORE_SERVER_EXNTENDED_SEARCH_RESULT_VIEW, buildInfo);
    }

    /** URIActionで反応するaction（独自拡張action）*/
    @Override
    public boolean openBinaryUpdateScreen()
    {
        // Returns false without acting, so this handler does not take the binary-update action.
        return false;
    }
    /** URIActionで反応するaction（独自拡張action）*/
    @Override
    public boolean openRightsInfoScreen()
    {
        // Also returns false without acting.
        return false;
    }
    /** URIActionで反応するaction（独自拡張action）おすすめ一覧画面 */
    @Override
    public void openRecommendListScreen(String title, String karteListId, String sectionName, String pageSource)
    {
        // No ContentListLoadingParams are given; the recommend list is identified by the list id,
        // section name and page source set below.
        StoreProductListView.StoreProductListViewBuildInfo buildInfo = new StoreProductListView.StoreProductListViewBuildInfo(
                this.storeScreen.getContext(),
                downloadManager,
                fileManager,
                databaseManager,
                purchaseContentsManager,
                downloadServiceManager,
                taskManager,
                networkConnection,
                accountManager,
                syncManager,
                coinManager,
                null);
        buildInfo.setListCreateType(StoreContentsArrayListCreater.ListCreateType.RECOMMEND);
        buildInfo.setPageTitle(title);
        buildInfo.setKarteListId(karteListId);
        buildInfo.setSectionName(sectionName);
        buildInfo.setPageSource(pageSource);
        if (listener != null)
            listener.onScreenRequested(StoreConfig.StoreScreenType.STORE_RECOMMEND_LIST_VIEW, buildInfo);
    }

    /** 検索トップ画面の表示を要求する */
    @Override
    public boolean openSearchTop()
    {
        // Unlike openSerialScreen, this returns true only when a listener was there to receive the
        // request.
        StoreViewBuilder.BuildViewInfo buildViewInfo = createBuildViewInfo();
        if (listener != null) {
            listener.onScreenRequested(StoreConfig.StoreScreenType.NEW_STORE_SEARCH_TOP_VIEW, buildViewInfo);
            return true;
        }
        return false;
    }

    // 画面遷移要求のリスナを設定する
    public void setListener(ExtendActionStoreScreenBaseViewListener listener) {
        // Replaces any earlier listener; passing null makes later screen requests a no-op.
        this.listener = listener;
    }

}
