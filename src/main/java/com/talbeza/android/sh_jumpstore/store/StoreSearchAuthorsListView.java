/*
 * Search screen that lists authors under index headers, fetched in batches through AuthorsConnect.
 * BUILDER creates it, gives it the shared managers, binds an adapter over searchItems and starts
 * the first load. Each successful batch is appended to authors, the whole display list is rebuilt
 * from every author collected so far, and the adapter's contents are replaced on the main thread.
 * loadMore fetches the next batch, and tapping an author opens a series list for that name as a
 * child screen.
 */
package com.talbeza.android.sh_jumpstore.store;

import app.common.util.log.LogHelper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.AuthorsConnectTools;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.common.connect.AuthorsConnect;
import com.talbeza.android.sh_jumpstore.util.SearchUtils;
import com.talbeza.android.sh_jumpstore.widget.ProgressListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class StoreSearchAuthorsListView extends BaseSearchProgressView implements AuthorsConnect.GetAuthorsListener {

    public static final StoreViewBuilder.ViewBuilder BUILDER = new StoreViewBuilder.ViewBuilder() {

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_AUTHORS_LIST_VIEW;
        }

        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            StoreScreenBaseView view = null;
            StoreConfig.StoreScreenType type = getScreenType();

            StoreSearchAuthorsListView combinedView = new StoreSearchAuthorsListView(buildViewInfo.getContext());

            combinedView.setManager(buildViewInfo.getDownloadManager(),
                    buildViewInfo.getFileManager(),
                    buildViewInfo.getDatabaseManager(),
                    buildViewInfo.getPurchaseContentsManager(),
                    buildViewInfo.getDownloadServiceManager(),
                    buildViewInfo.getTaskManager(),
                    buildViewInfo.getNetworkConnection(),
                    buildViewInfo.getAccountManager(),
                    buildViewInfo.getSyncManager(),
                    buildViewInfo.getCoinManager());

            // The adapter wraps searchItems directly, so the adapter and this view share one list.
            combinedView.adapter = new StoreSearchAuthorsListAdapter(combinedView.context, combinedView.searchItems);
            combinedView.setListAdapter(combinedView.adapter);
            combinedView.setItemClickListener(combinedView.itemClickListener);

            // The first request starts at build time, so progress shows as soon as the screen
            // exists.
            combinedView.loadAuthors();

            view = combinedView;
            return view;
        }
    };

    public StoreSearchAuthorsListAdapter adapter = null;

    /**
     * Every author received so far, in arrival order; it is never cleared, so each rebuild covers
     * all loaded batches.
     */
    public final List<AuthorsConnectTools.AuthorsGetItemInfo> authors = new LinkedList<AuthorsConnectTools.AuthorsGetItemInfo>();

    public final List<SearchIndexContentsItem> searchItems = new ArrayList<SearchIndexContentsItem>();

    /**
     * Hides the inherited handler field: base class code such as dispatchScroll still reads the
     * inherited one, so this one only posts request results to the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Non-null while a request is running; loadAuthors returns early in that case, and both result
     * callbacks reset it on the main thread.
     */
    public AuthorsConnect authorsConnect = null;

    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View viewClicked, final int position, final long id) {

            // Positions outside the adapter's range are logged and ignored, and index headers are
            // ignored below.
            if (position >= adapter.getCount()) {
                LogHelper.logWithValue("StoreSearchAuthorsListView::onItemClick() out of position:", position, "PUBLIS");
                return;
            }

            SearchIndexContentsItem item = (SearchIndexContentsItem) adapter.getItem(position);

            if (item.isFlag()) {
                return;
            }

            showSeriesList(item);
        }
    };

    public StoreSearchAuthorsListView(final Context context) {
        super(context);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout progressView = (LinearLayout) inflater.inflate(R.layout.search_progress_view_layout, null);
        TextView searchListTitle = (TextView) progressView.findViewById(R.id.search_list_title);
        searchListTitle.setText(R.string.search_category_author);
        // The progress layout, titled with the author category, is added first, and the list
        // layout is then placed inside it.
        addView(progressView);
        progressView.addView(inflateView(context, R.layout.search_progress_list));
    }

    public final void loadAuthors() {
        if (authorsConnect != null) {
            return;
        }
        showProgress2();
        // At most one filter is sent: the configured tag group's display name mapped to its value,
        // and only when both are non-null.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        Pair<SLIM_CONFIG.TagGroupType, String> searchableAttribute = SLIM_CONFIG.searchableTagGroup;
        if (searchableAttribute != null) {
            String group = (searchableAttribute.first == null) ? null : searchableAttribute.first.getDisplayName();
            String name = searchableAttribute.second;
            if (group != null && name != null) {
                params.put(group, name);
            }
        }

        authorsConnect = AuthorsConnect.getInstance();

        // totalItemCount + 1 is passed, and onSuccess increments totalItemCount once per
        // successful batch. The first call passes 1 and the next passes 2, and a failed batch is
        // requested again with the same number.
        authorsConnect.getAuthorsList2(context,
                                        SLIM_CONFIG.productCode,
                                        "3.5.5",
                                        params,
                                        totalItemCount + 1 ,
                                        100,
                                        null,
                                        this);
    }

    @Override
    public void onSuccess(int status, final List<AuthorsConnectTools.AuthorsGetItemInfo> result, final int allCount) {
    
        final List<SearchIndexContentsItem> items;
        // Nothing before the post touches views; all view changes run in the posted runnable. A
        // null result is handled as a failure.
        if (result == null) {
            items = null;
        } else {
            authors.addAll(result);
        
            // コンテンツリストの整理を行い、表示アイテムのリストを作成する
            SearchConfig.SearchType type = SearchConfig.SearchType.AUTHOR;
            // The display list is built from all accumulated authors, not only this batch, so
            // replaceItems is used below rather than addItems.
            items = SearchUtils.buildAuthorResults(type,
                    null,
                    authors,
                    SearchConfig.comparatorFor(type),
                    false);
        }
    
        handler.post(new Runnable() {
            @Override
            public void run() {
                StoreSearchAuthorsListView.this.authorsConnect = null;
                // This check must stay before any use of adapter: the base onDetachedFromWindow
                // sets detached before this class nulls adapter.
                if (detached) {
                    return;
                }
    
                if (result == null) {
                    hideProgress2();
                    notifyAddItemResult(false);
                    // A failed later batch keeps the rows already shown; the error screen appears
                    // only when the list is empty.
                    if (adapter.getCount() != 0) {
                        return;
                    }
    
                    showErrorMessage(R.string.search_result_get_error, R.drawable.search_korosensei);
                    return;
                }

                hideProgress2();
                totalItemCount++;
                // loadedItemCount takes the count reported with the result, while totalItemCount
                // counts completed batches.
                loadedItemCount = allCount;
                notifyAddItemResult(true);

                adapter.replaceItems(items);

                if (adapter.getCount() == 0) {
                    showErrorMessage(R.string.search_result_none, R.drawable.search_chopper);
                }
            }
        });
    }

    @Override
    public void onError(int status) {
        final String maintenanceMessage;
        // Only status -24 reads the maintenance message; it is read before the post and shown on
        // the main thread.
        if (status == -24) {
            maintenanceMessage = getMaintenanceMessage();
        } else {
            maintenanceMessage = null;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                StoreSearchAuthorsListView.this.authorsConnect = null;
                if (detached) {
                    return;
                }

                hideProgress2();
                notifyAddItemResult(false);
                if (adapter.getCount() != 0) {
                    return;
                }

                // A null or empty maintenance message falls back to the generic fetch error.
                if (maintenanceMessage != null && !maintenanceMessage.equals("")) {
                    showErrorText(maintenanceMessage, R.drawable.search_korosensei);
                } else {
                    showErrorMessage(R.string.search_result_get_error, R.drawable.search_korosensei);
                }
            }
        });
    }

    @Override
    public void onDetachedFromWindow() {
        // The base call runs first, so detached is already true when adapter is dropped, and
        // results posted afterwards return before using it.
        super.onDetachedFromWindow();

        if(adapter != null){
            adapter = null;
        }
    }

    @Override
    public void loadMore(final ProgressListView.NotifyAddListItemResultListener addItemResultListener) {
        // The listener replaces the inherited one. If a request is already running, loadAuthors
        // starts nothing new and that request's callbacks report through notifyAddItemResult.
        this.addItemResultListener = addItemResultListener;
        loadAuthors();
    }

    public final void showSeriesList(final SearchIndexContentsItem item) {

        StoreSearchSeriesListView.StoreSearchSeriesListViewBuildInfo buildViewInfo = new StoreSearchSeriesListView.StoreSearchSeriesListViewBuildInfo(context,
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
                SearchConfig.seriesViewBuildInfo);

        // The author's sort code is both the only extra data and the page title of the series
        // screen.
        buildViewInfo.setExtraData(Arrays.asList(item.getSortCode()));
        buildViewInfo.setPageTitle(item.getSortCode());
        StoreScreenBaseView view = StoreViewBuilder.instance.buildView(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW, buildViewInfo);
        // Added as an animated child. addChild can refuse, for example while another add is
        // running or when this screen is not on top, and its result is not checked here.
        addChild(view);
    }
}
