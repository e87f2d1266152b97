/*
 * Shows the store screen that lists newly delivered titles, built either through viewBuilder or
 * from a StoreFragmentInfo. createFragmentInfo packages the NEWLY_TITLES list type with customized
 * error texts. The fragment info turns these into a StoreNewlyTitlesListViewBuildInfo, and
 * buildStoreScreen checks the type, lays out the view, copies the error info in applyViewInfo and
 * starts loading. createLoader hands out a ServerNewlyContentsListLoader only while the view holds
 * no items. appendItems shows the loaded items, or shows title search matches instead when the
 * search finds any. Connect and no-item errors use the customized message and icon when they are
 * present.
 */
package com.talbeza.android.sh_jumpstore.store.screen;

import android.content.Context;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGLightContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.store.ContentsListBaseView;
import com.talbeza.android.sh_jumpstore.store.SearchConfig;
import com.talbeza.android.sh_jumpstore.store.SearchIndexContentsItem;
import com.talbeza.android.sh_jumpstore.store.StoreConfig;
import com.talbeza.android.sh_jumpstore.store.StoreContentsArrayListCreater;
import com.talbeza.android.sh_jumpstore.store.StoreFragmentInfo;
import com.talbeza.android.sh_jumpstore.store.StoreScreenBaseView;
import com.talbeza.android.sh_jumpstore.store.StoreViewBuilder;
import com.talbeza.android.sh_jumpstore.store.TagSearchItem;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.util.SearchUtils;

import java.util.LinkedList;
import java.util.List;

public class StoreNewlyTitlesListView extends ContentsListBaseView {

    public StoreNewlyTitlesListView(Context context) {
        super(context);
    }

    /**
     * Only the context is taken here. The rest of buildInfo is applied later by applyViewInfo,
     * which buildStoreScreen calls after initLayout.
     */
    public StoreNewlyTitlesListView(StoreViewBuilder.BuildViewInfo buildInfo) {
        super(buildInfo.getContext());
    }

    /**
     * Builder for STORE_NEWLY_TITLES_LIST_VIEW. buildView returns null when the build info's list
     * type is not NEWLY_TITLES.
     */
    public static final StoreViewBuilder.ViewBuilder viewBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            return buildStoreScreen(buildViewInfo, StoreConfig.StoreScreenType.STORE_NEWLY_TITLES_LIST_VIEW);
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_NEWLY_TITLES_LIST_VIEW;
        }
    };

    public CustomizeProductListViewInfo productListViewInfo;

    /**
     * Holds the message and icon resources for the two error screens. Each new instance starts
     * with connect_error_for_newly_titles paired with saiki, and no_newly_titles_found paired with
     * hyo.
     */
    public static class CustomizeProductListViewInfo {
        /**
         * Not static, so each error info belongs to the enclosing CustomizeProductListViewInfo
         * that created it.
         */
        class CustomizeProductListErrorInfo {
            public int messageId;
            public int iconId;

            public CustomizeProductListErrorInfo(int messageId, int iconId) {
                this.messageId = messageId;
                this.iconId = iconId;
            }

            public int getIconId() {
                return iconId;
            }

            public int getMessageId() {
                return messageId;
            }
        }

        public CustomizeProductListErrorInfo connectErrorInfo = new CustomizeProductListErrorInfo(R.string.connect_error_for_newly_titles, R.drawable.saiki);
        public CustomizeProductListErrorInfo noItemErrorInfo = new CustomizeProductListErrorInfo(R.string.no_newly_titles_found, R.drawable.hyo);

        public CustomizeProductListErrorInfo getConnectErrorInfo() {
            return connectErrorInfo;
        }

        public CustomizeProductListErrorInfo getNoItemErrorInfo() {
            return noItemErrorInfo;
        }
    }

    public static boolean isAcceptableType(StoreContentsArrayListCreater.ListCreateType type) {
        if(type == null) {
            Log.e("PUBLIS", "StoreNewlyTitlesListView::isAcceptableType() ListCreateType is null.");
            return false;
        }
        // Comparing ordinals of the same enum gives the same answer as comparing the constants
        // themselves.
        return type.ordinal() == StoreContentsArrayListCreater.ListCreateType.NEWLY_TITLES.ordinal();
    }

    @Override
    public void applyViewInfo(StoreViewBuilder.BuildViewInfo buildInfo) {
        listCreateType = buildInfo.getListCreateType();

        // An unacceptable type is only logged, and setup continues with it.
        if(!isAcceptableType(listCreateType)) {
            Log.e("PUBLIS", "StoreNewlyTitlesListView::initStoreScreen() ListCreateType is invalid. : " + listCreateType);
        }

        // The cast requires a StoreNewlyTitlesListViewBuildInfo, which is what the fragment info
        // in this class creates; any other BuildViewInfo throws ClassCastException here.
        StoreNewlyTitlesListViewBuildInfo stoNewlyListInfo = (StoreNewlyTitlesListViewBuildInfo)buildInfo;
        this.productListViewInfo = stoNewlyListInfo.getProductListViewInfo();

        super.applyViewInfo(buildInfo);
    }

    public static StoreScreenBaseView buildStoreScreen(StoreViewBuilder.BuildViewInfo buildInfo, StoreConfig.StoreScreenType screenType) {
        // Rejecting here makes the builder return null instead of building a view with the wrong
        // list type.
        if(!isAcceptableType(buildInfo.getListCreateType())) {
            Log.e("PUBLIS", "StoreNewlyTitlesListView::buildStoreScreen() unacceptable create type");
            return null;
        }

        StoreNewlyTitlesListView view = new StoreNewlyTitlesListView(buildInfo);
        // Order matters: the layout exists before view info and the item layout are applied, and
        // loading starts last, after applyViewInfo has set listCreateType, which createLoader
        // reads.
        view.initLayout();
        view.applyViewInfo(buildInfo);
        view.refreshItem(R.layout.store_product_list_item_with_delivery_start_date);
        view.loadContents(view.defaultLoadingListener);

        return view;
    }

    public static StoreFragmentInfo createFragmentInfo(StoreConfig.StoreScreenType screenType) {

        StoreContentsArrayListCreater.ListCreateType listCreateType = StoreContentsArrayListCreater.ListCreateType.NEWLY_TITLES;
        CustomizeProductListViewInfo customizeInfo = new CustomizeProductListViewInfo();
        ContentListLoadingParams loadingParams = new ContentListLoadingParams(null, null, null, null, null, null, 0);
        // The fragment info carries the loading params and customize info, so that
        // createBuildViewInfo can hand them to the build info.
        return new StoreNewlyTitlesListViewFragmentInfo_V2(screenType, listCreateType, loadingParams, customizeInfo);
    }

    @Override
    public ServerContentListLoader createLoader(int requestId) {

        // A missing or wrong list type yields no loader, with only a log entry.
        StoreContentsArrayListCreater.ListCreateType loaderType = listCreateType;
        if(loaderType == null) {
            Log.e("PUBLIS", "StoreNewlyTitlesListView::createServerContentListLoader() ListCreateType is not set");
            return null;
        }

        if(!isAcceptableType(listCreateType)) {
            Log.e("PUBLIS", "StoreNewlyTitlesListView::createServerContentListLoader() ListCreateType is invalid. : " + listCreateType);
            return null;
        }

        ServerContentListLoader loader = null;
        // A loader is made only while no items are held, so once the list is filled, later calls
        // return null.
        if(listItems.isEmpty()) {
            loader = new ServerNewlyContentsListLoader(context, purchaseContentsManager, this);
        }

        return loader;
    }

    @Override
    public void showConnectError() {
        // Without customized info, the generic message is shown with -1 passed as the icon id.
        if(this.productListViewInfo == null) {
            // viewInfo情報無し
            showErrorView(R.string.connect_error_msg, -1);
        } else {
            CustomizeProductListViewInfo.CustomizeProductListErrorInfo errorInfo = this.productListViewInfo.getConnectErrorInfo();
            showErrorView(errorInfo.getMessageId(), errorInfo.getIconId());
        }
    }

    @Override
    public void showNoItemFound() {
        // Same fallback as showConnectError, using the generic product-list no-item message.
        if(this.productListViewInfo == null) {
            // viewInfo情報無し
            showErrorView(R.string.no_item_found_product_list, -1);
        } else {
            CustomizeProductListViewInfo.CustomizeProductListErrorInfo errorInfo = this.productListViewInfo.getNoItemErrorInfo();
            showErrorView(errorInfo.getMessageId(), errorInfo.getIconId());
        }
    }

    @Override
    public void onSelectReady() {
        // Both the ready and the error callback only hide the progress bar.
        progressBarLayout.fadeOut();
    }

    @Override
    public void onSelectError(int requestId) {
        progressBarLayout.fadeOut();
    }

    @Override
    public void appendItems(List<MGLightContentsListItem> items) {
        // ListCreateType によっては全件を対象にTITLE検索を行い、hit件数がゼロの場合だけ全件表示とする（hit件数が1以上の場合はhitしたものだけ表示）
        StoreContentsArrayListCreater.ListCreateType listCreateType = this.listCreateType;
        // The null check adds nothing to the equality test. Any other list type shows the items
        // unchanged.
        final boolean isListCreateTypeNewlyTitles =  listCreateType != null &&
                listCreateType == StoreContentsArrayListCreater.ListCreateType.NEWLY_TITLES;
        if(!isListCreateTypeNewlyTitles) {
            setItems(items);
            return;
        }

        // 検索条件の取得
        final SearchConfig.SearchType searchType = SearchConfig.SearchType.TITLE;
        // A fresh TagSearchItem is passed as the condition for the TITLE search.
        TagSearchItem dummyTSItem = new TagSearchItem();

        // 検索
        LinkedList<SearchIndexContentsItem> searchResults = new LinkedList<SearchIndexContentsItem>();
        // The search walks this.listItems, the items the view already holds, not the items
        // argument. Matches collect in searchResults.
        for(MGOnlineContentsListItem item : this.listItems) {
            SearchUtils.addMatchedItems(searchType, dummyTSItem, item,0, searchResults, null);
        }

        // With no match, the passed items become the list. Any match replaces the list with the
        // search results; for example, three hits show only those three entries.
        if(searchResults.size() == 0) {
            setItems(items);
        } else {
            setSearchIndexItems(searchResults);
        }
    }

    public static class StoreNewlyTitlesListViewFragmentInfo_V2 extends StoreFragmentInfo {
        public final ContentListLoadingParams loadingParams;
        public final CustomizeProductListViewInfo customizeInfo;

        public StoreNewlyTitlesListViewFragmentInfo_V2(StoreConfig.StoreScreenType screenType,
                StoreContentsArrayListCreater.ListCreateType listCreateType, ContentListLoadingParams loadingParams,
                CustomizeProductListViewInfo customizeInfo) {
            // The base receives only the screen type and list type, with its six other arguments
            // null; the loading params and customize info are kept in this subclass.
            super(screenType, listCreateType, null, null, null, null, null, null);
            this.loadingParams = loadingParams;
            this.customizeInfo = customizeInfo;
        }

        @Override
        public StoreViewBuilder.BuildViewInfo createBuildViewInfo(Context context, MGDownloadManager downloadManager,
                MGFileManager fileManager, MGDatabaseManager databaseManager,
                MGPurchaseContentsManager purchaseContentsManager, MGDownloadServiceManager downloadServiceManager,
                MGTaskManager taskManager, NetworkConnection networkConnection, MGAccountManager accountManager,
                SyncManager syncManager, CoinManager coinManager) {
            // The customize info stored here is what applyViewInfo reads back after its cast.
            StoreNewlyTitlesListViewBuildInfo buildInfo = new StoreNewlyTitlesListViewBuildInfo(context,
                    downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager,
                    taskManager, networkConnection, accountManager, syncManager, coinManager, getLoadingParams(),
                    getCustomizeInfo());
            // applyTo runs after construction so the base fields are filled before the
            // build info is returned.
            applyTo(buildInfo);
            return buildInfo;
        }

        public CustomizeProductListViewInfo getCustomizeInfo() {
            return customizeInfo;
        }

        public ContentListLoadingParams getLoadingParams() {
            return loadingParams;
        }
    }

    /**
     * BuildViewInfo subtype that adds the customized error info; applyViewInfo requires build info
     * of this type.
     */
    public static class StoreNewlyTitlesListViewBuildInfo extends StoreViewBuilder.BuildViewInfo {
        public final CustomizeProductListViewInfo productListViewInfo;

        public StoreNewlyTitlesListViewBuildInfo(Context context, MGDownloadManager downloadManager,
                MGFileManager fileManager, MGDatabaseManager databaseManager,
                MGPurchaseContentsManager purchaseContentsManager, MGDownloadServiceManager downloadServiceManager,
                MGTaskManager taskManager, NetworkConnection networkConnection, MGAccountManager accountManager,
                SyncManager syncManager, CoinManager coinManager, ContentListLoadingParams loadingParams,
                CustomizeProductListViewInfo productListViewInfo) {
            super(context, downloadManager, fileManager, databaseManager, purchaseContentsManager,
                    downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
            // May be null, in which case the error screens fall back to the generic messages.
            this.productListViewInfo = productListViewInfo;
        }

        public CustomizeProductListViewInfo getProductListViewInfo() {
            return productListViewInfo;
        }
    }
}
