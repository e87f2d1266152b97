/*
 * Shows the results of a text search: the header shows the page title, or else the search string,
 * and a StoreTextSearchListView is placed inside the inflated layout. VIEW_BUILDER builds the
 * view, hands it the managers and then starts the search, in that order. The list reports a picked
 * item through onItemSelected. That builds a progressive product list for the item's name as a
 * serial ID and pushes it as a child screen.
 */
package com.talbeza.android.sh_jumpstore.store;

import app.common.util.log.LogHelper;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.SerialsConnectTools;
import com.talbeza.android.sh_jumpstore.store.screen.StoreProductListView;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;

public class StoreExtendedSearchResultView extends StoreScreenBaseView implements StoreTextSearchListView.OnTextSearchResultListener {

    public StoreTextSearchListView searchListView;

    /**
     * Factory for this screen. The constructor creates searchListView before setManager runs, so
     * setManager can pass the managers on to the list.
     */
    public static final StoreViewBuilder.ViewBuilder VIEW_BUILDER
            = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            StoreExtendedSearchResultView view = new StoreExtendedSearchResultView(
                    buildViewInfo.getContext(), buildViewInfo);
            view.setManager(
                    buildViewInfo.getDownloadManager(), buildViewInfo.getFileManager(),
                    buildViewInfo.getDatabaseManager(), buildViewInfo.getPurchaseContentsManager(),
                    buildViewInfo.getDownloadServiceManager(), buildViewInfo.getTaskManager(),
                    buildViewInfo.getNetworkConnection(), buildViewInfo.getAccountManager(),
                    buildViewInfo.getSyncManager(), buildViewInfo.getCoinManager());

            // The search starts only after both this view and its list have their managers. If the
            // data object is not a String, nothing is searched.
            view.requestTextSearch(buildViewInfo);
            return view;
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            // The screen type this builder answers to.
            return StoreConfig.StoreScreenType.STORE_SERVER_EXNTENDED_SEARCH_RESULT_VIEW;
        }
    };

    public StoreExtendedSearchResultView(Context context, StoreViewBuilder.BuildViewInfo buildViewInfo) {
        super(context);
        // Uses the base view's context field, not the constructor argument directly.
        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; addView below attaches it to this view.
        RelativeLayout baseLayout = (RelativeLayout)inflater.inflate(
                R.layout.store_search_series_list_view, null);
        TextView headerTitle = (TextView)baseLayout.findViewById(R.id.headerTitle);
        String headerTitleText = buildViewInfo.getPageTitle();
        // An explicit page title wins. Without one, a String data object is used; for example, a
        // null title and data "abc" give the header "abc". Anything else gives an empty header and
        // an error log.
        if (headerTitleText == null) {
            // 通常検索ではここで検索文字列をセット
            Object obj = buildViewInfo.getDataObject();
            if (obj != null && obj instanceof String) {
                headerTitleText = (String)obj;
            } else {
                headerTitleText = "";
                Log.e("PUBLIS", "StoreExtendedSearchResultView::getHeaderTitle() search string is not set");
            }
        }
        headerTitle.setText(headerTitleText);
        addView(baseLayout);

        // Created after the layout is attached, because it goes into the layout's
        // baseProgressListLayout frame. The view listens to it for item picks.
        searchListView = new StoreTextSearchListView(this.context);
        searchListView.setTextSearchResultListener(this);
        FrameLayout baseProgressListLayout = (FrameLayout)baseLayout.findViewById(R.id.baseProgressListLayout);
        baseProgressListLayout.addView(searchListView);
    }

    @Override
    public void setManager(MGDownloadManager downloadManager,
                           MGFileManager fileManager,
                           MGDatabaseManager databaseManager,
                           MGPurchaseContentsManager purchaseContentsManager,
                           MGDownloadServiceManager downloadServiceManager,
                           MGTaskManager taskManager,
                           NetworkConnection networkConnection,
                           MGAccountManager accountManager,
                           SyncManager syncManager,
                           CoinManager coinManager) {
        super.setManager(downloadManager, fileManager, databaseManager, purchaseContentsManager,
                downloadServiceManager, taskManager, networkConnection, accountManager,
                syncManager, coinManager);
        // Forwards the same managers to the list. The null check covers a call made before the
        // list exists.
        if (searchListView != null) {
            searchListView.setManager(downloadManager, fileManager, databaseManager,
                    purchaseContentsManager, downloadServiceManager, taskManager, networkConnection,
                    accountManager, syncManager, coinManager);
        }
    }

    // implementations of StoreTextSearchListView.OnTextSearchResultListener
    @Override
    public void onItemSelected(SerialsConnectTools.SerialsGetItemInfo item) {
        // Once the view is detached, a pick only logs a warning and nothing is pushed.
        if (detached) {
            Log.w("PUBLIS", LogHelper.newBuilder("StoreExtendedSearchResultView::onTextSearchResult() already detached view.").append(item.contentName).toString());
            return;
        }

        final StoreContentsArrayListCreater.ListCreateType listCreateType = StoreContentsArrayListCreater.ListCreateType.SERIAL_ID;
        StoreScreenBaseView nextView = null;
        if (item != null) {
            // The item's name is the serial ID for the next list. The build info uses the store's
            // serial sort orders and the search list settings, and receives this view's managers.
            StoreViewBuilder.BuildViewInfo builfViewInfo = StoreProductListView.createSerialIdInfo(StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW, item.name, StoreConfig.serialSortOrders, 50, SearchConfig.listViewInfo).createBuildViewInfo(context, downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
            // The next screen's header shows the item name.
            builfViewInfo.setPageTitle(item.name);
            builfViewInfo.setListCreateType(listCreateType);
            // buildView may give null, and then no screen is pushed.
            nextView = StoreViewBuilder.instance.buildView(StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW, builfViewInfo);
        }

        if (nextView == null) {
            return;
        }
        // Pushes the product list as a child screen of this view.
        addChild(nextView);
    }

    /**
     * The pause, stop and resume callbacks do nothing here. The list is not stopped or restarted
     * with them.
     */
    @Override
    public void onPause() {
        // no operation
    }

    @Override
    public void onStop() {
        // no operation
    }

    @Override
    public void onResume() {
        // no operation
    }

    /**
     * Needs the data object to be a String. resetAndSearch then clears the list and searches for
     * that text. Any other data logs an error and returns without searching. The header is set
     * separately in the constructor.
     */
    public final void requestTextSearch(StoreViewBuilder.BuildViewInfo buildViewInfo) {
        Object obj = buildViewInfo.getDataObject();
        String searchText;
        if (obj != null && obj instanceof String) {
            // 通常検索
            searchText = (String)obj;
            searchListView.resetAndSearch(searchText);
        } else {
            Log.e("PUBLIS", "StoreExtendedSearchResultView::requestTextSearch() search string is not set");
            return;
        }
    }

}
