/*
 * Shows a list of store contents, either derived from a given content item (its series, its author
 * or its sub contents) or from a search keyword. The static viewBuilder inflates the view, injects
 * the managers and then calls loadContents, which records the request, sets the title and enqueues
 * a list-creation request on contentsCreater. The creator answers through
 * contentsListCreatedListener, which hops onto the UI handler and either shows a "no result" row
 * or builds or refills the StoreListViewAdapter and registers the download observer. Visibility
 * changes, window detach and pauseContent stop or restart the adapter. Tapping a row opens a
 * ContentsDetailView as a child screen.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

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
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;

import java.util.List;

// Shows the contents of a series, of an author or of a parent content.
public class SeriesAuthorListView extends StoreScreenBaseUseDownloadView
                                implements StoreListViewAdapter.OnListSelectedListener,
                                           StoreCommon.NotifyUpdateListListener {
    /**
     * Constructor default is CONTAINED_SEARCH, and item-based loads always pass it; loadContents
     * stores the value so onUpdateComplete can repeat the same request, but the enqueued request
     * itself does not read it.
     */
    public static enum SearchWay {
        CONTAINED_SEARCH,
        MATCHED_SEARCH
    }

    /**
     * Screen factory: setManager must run before loading, because setManager is what creates
     * contentsCreater, which loadContents enqueues into; reversing the two calls would dereference
     * a null creator.
     */
    public static final StoreViewBuilder.ViewBuilder viewBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public
        StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo info) {
            Context context = info.getContext();
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            SeriesAuthorListView view = (SeriesAuthorListView)inflater.inflate(R.layout.series_author_contents_list, null);
            view.setManager(info.getDownloadManager(), info.getFileManager(), info.getDatabaseManager(),
                            info.getPurchaseContentsManager(), info.getDownloadServiceManager(), info.getTaskManager(),
                            info.getNetworkConnection(), info.getAccountManager(), info.getSyncManager(), info.getCoinManager());
            MGOnlineContentsListItem contentsItem = info.getContentsItem();
            if (contentsItem != null) {
                // if contentsItem is set, load series list or author list from this contents.
                loadItemContentsFor(view, contentsItem, info.getListType());
            } else {
                // if contentsItem is not set, load contents list from search result of tag(keyword) or authors
                searchContents(view, info.getTag(), info.getListType(), info.getSearchWay(), null);
            }
            return view;
        }

        @Override
        public
        StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.SERIES_AUTHOR_CONTENTS_LIST_VIEW;
        }
    };

    /**
     * The *_DISABLE_NEXT_LIST_BUTTON variants are treated exactly like their base type by
     * isSeriesList and isAuthorList in this class.
     */
    enum ListType {
        SERIES_LIST,
        AUTHOR_LIST,
        SERIES_LIST_DISABLE_NEXT_LIST_BUTTON,
        AUTHOR_LIST_DISABLE_NEXT_LIST_BUTTON,
        SUBCONTENTS_LIST,
    }
    /**
     * Latest result from the list creator, null until the first callback; the download checks
     * (shouldObserveDownloads, onContentsStatusChanged, hasPendingAction) read it as the current
     * list.
     */
    public List<StoreListViewAdapter.ContentIdWithIndex> contentIds;
    public StoreListViewAdapter adapter;
    public StoreListView listView;
    public String             contentKey;
    // search depth flag ( only used in search for series or authors )
    public SearchWay          searchWay;
    // kind of list currently shown
    public ListType           listType;
    // load contents list for [listTitle].
    public String             listTitle;

    /**
     * Created when the view is constructed, so posts run on that thread's looper; used to move
     * creator callbacks and adapter notifications onto it.
     */
    public final Handler handler = new Handler();
    public StoreContentsArrayListCreater contentsCreater;

    /**
     * Last opened detail child, kept so pauseContent and refreshCurrent can forward to it.
     */
    public ContentsDetailView detailView = null;
    public SeriesAuthorListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        searchWay  = SearchWay.CONTAINED_SEARCH;
    }

    /**
     * Picks the lookup key from the item by list type: series lists use getArtist(), author lists
     * getSubtitle(), sub-content lists contentsId; the item's title becomes the list title passed
     * along.
     */
    public final void loadItemContents(MGOnlineContentsListItem contentsItem, ListType type) {
        String tag = null;
        if (isSeriesList(type)) {
            tag = contentsItem.getArtist();
        } else if (isAuthorList(type)) {
            tag = contentsItem.getSubtitle();
        } else if (isSubContentsList(type)) {
            tag = contentsItem.contentsId;
        }
        // load series list or author list from this contents
        loadContents(tag, type, SearchWay.CONTAINED_SEARCH, contentsItem.getTitle());
    }

    public final boolean isSeriesList(ListType type) {
        return (type == ListType.SERIES_LIST
            ||  type == ListType.SERIES_LIST_DISABLE_NEXT_LIST_BUTTON);
    }

    public final boolean isAuthorList(ListType type) {
        return (type == ListType.AUTHOR_LIST
            ||  type == ListType.AUTHOR_LIST_DISABLE_NEXT_LIST_BUTTON);
    }

    public final boolean isSubContentsList(ListType type) {
        return (type == ListType.SUBCONTENTS_LIST);
    }

    /**
     * Stores all four arguments first so onUpdateComplete can replay the same request later, then
     * sets the header and starts an asynchronous build whose result arrives in
     * contentsListCreatedListener.
     */
    public final void loadContents(String tag, ListType type, SearchWay way, String title) {
        // reset parameter to current search key.
        listType    = type;
        searchWay   = way;
        listTitle   = title;
        contentKey  = tag;

        TextView titleView = (TextView)findViewById(R.id.series_authors_title);
        listView = (StoreListView)findViewById(R.id.series_author_list_view);

        if (isSeriesList(listType)) {
            // series
            titleView.setText(context.getString(R.string.series_list));
        } else if (isAuthorList(type)) {
            // authors
            titleView.setText(context.getString(R.string.authors_list));
        } else if (isSubContentsList(type)) {
            // sub contents
            titleView.setText(context.getString(R.string.sub_contents_list_title));
        }

        // Series keys build a SERIAL tag-group list with bulk buying, sorted by the tag
        // comparator; sub contents build a SUB_CONTENTS list titled by listTitle; any other type,
        // including author lists, goes through the SEARCH request keyed by contentKey.
        if (contentKey != null) {
            if (isSeriesList(listType)) {
                // series
                contentsCreater.enqueueCreateRequest(StoreContentsArrayListCreater.ListCreateType.TAGGROUP_WITH_BULK_BUYING,
                        0, null, SLIM_CONFIG.TagGroupType.SERIAL, contentKey, null, StoreUtils.getSortComparatorForTag(SLIM_CONFIG.TagGroupType.SERIAL, null), contentsListCreatedListener,
                        context.getResources().getString(R.string.several_title));
            } else if (isSubContentsList(type)) {
                // sub contents
                contentsCreater.enqueueCreateRequest(StoreContentsArrayListCreater.ListCreateType.SUB_CONTENTS,
                        0, null, null, contentKey, null, null, contentsListCreatedListener, listTitle);
            } else {
                // search
                contentsCreater.enqueueCreateRequest(StoreContentsArrayListCreater.ListCreateType.SEARCH, 5, contentKey, null, null, null, StoreConfig.defaultComparator, contentsListCreatedListener, contentKey);
            }
        } else {
            // A null key skips the creator entirely and shows a single "no result" row.
            StoreUtils.setSingleItemAdapter(context, listView, context.getString(R.string.search_result_none));
        }

        // display series_author_list_view
        setVisibility(VISIBLE);
    }

    /**
     * Runs on the creator's side: it returns early once the view is detached or the creator was
     * cleared by onDetachedFromWindow, and otherwise stops the creator thread after each delivered
     * result.
     */
    public final StoreContentsArrayListCreater.ContentsListCreatedListener contentsListCreatedListener = new StoreContentsArrayListCreater.ContentsListCreatedListener() {
        @Override
        public void onContentsListCreated(final StoreContentsArrayListCreater.ListCreateType listCreateType, Object extra, final List<StoreListViewAdapter.ContentIdWithIndex> contentIds) {
            if(detached){
                return;
            }
            if(contentsCreater == null){
                return;
            }
            contentsCreater.stopThread();
            // Adapter and list work must happen on the handler's thread; detached is checked again
            // because detach can occur between this post and its execution.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(detached){
                        return;
                    }
                    SeriesAuthorListView.this.contentIds = contentIds;
                    // An empty or null result shows the single "no result" row instead of an
                    // adapter.
                    if(SeriesAuthorListView.this.contentIds == null || SeriesAuthorListView.this.contentIds.isEmpty()){
                        StoreUtils.setSingleItemAdapter(context, listView, context.getString(R.string.search_result_none));
                    }else {
                        if(listView == null){
                            return;
                        }
                        listView.setEnabled(true);
                        listView.setDividerHeight(1);
                        // First result creates the adapter and binds it to the list; later results
                        // (for example after onUpdateComplete) reuse it and only swap its content
                        // ids.
                        if(adapter == null){
                            adapter = new StoreListViewAdapter(context, R.layout.store_listitem,
                                    SeriesAuthorListView.this.contentIds, fileManager, purchaseContentsManager,
                                    syncManager);
                            listView.setAdapter(adapter);
                            // The list's status listener is set first. Without storeCommon the
                            // list-selected listener and download observer are never set.
                            adapter.setStatusListener(listView.statusListener);
                            if(storeCommon == null){
                                return;
                            }
                            adapter.setStatusListener(listView.statusListener);
                            adapter.setListSelectedListener(SeriesAuthorListView.this);
                        }else{
                            // Re-setting the adapter before replaceContentIds rebinds it to the
                            // list, which the "no result" path may have replaced with a
                            // single-item adapter.
                            listView.setAdapter(adapter);
                            adapter.replaceContentIds(SeriesAuthorListView.this.contentIds);
                        }
                        // Reached for every non-empty result; shouldObserveDownloads decides from
                        // contentIds whether observation is needed.
                        registerDownloadObserver();
                    }
                }
            });
        }
    };

    @Override
    public void onContentsUpdated(String contentsId) {
        // Posted through the handler, so this is safe to call from non-UI callbacks.
        notifyListChangedAsync();
    }

    @Override
    public void onItemUpdated(MGLightContentsListItem lightItem) {
    }

    /**
     * Builds the detail screen for the tapped content, keyed by its contentsId, with the series
     * button hidden; the list is paused only when addChild accepts the child.
     */
    @Override
    public void onItemSelected(MGOnlineContentsListItem contentsItem) {
        StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(
                context, downloadManager, fileManager, databaseManager, purchaseContentsManager,
                downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
        info.setSecondaryText(contentsItem.contentsId);
        detailView = (ContentsDetailView)StoreViewBuilder.instance.buildView(StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, info);
        detailView.hideAllSeriesButton();
        if (addChild(detailView)) {
            detailView.setVisibility(View.VISIBLE);
            pauseList();
        }
    }

    @Override
    public void pauseContent() {
        pauseList();
        if (detailView != null) {
            detailView.onPause();
        }
    }

    /**
     * Restarts the adapter before notifying, so items resume updating after a pause.
     */
    public final void refreshList() {
        if (adapter != null) {
            adapter.start();
            adapter.notifyDataSetChanged();
        }
    }

    public final void pauseList() {
        if (adapter != null) {
            adapter.stop();
        }
    }

    public final void notifyListChangedAsync() {
        handler.post(new Runnable() {
            public void run() {
                notifyAdapterChanged(SeriesAuthorListView.this);
            }
        });
    }

    /**
     * Stops the creator and drops it; contentsListCreatedListener checks for the null creator and
     * ignores late results.
     */
    @Override
    public void onDetachedFromWindow() {
        pauseList();
        if (contentsCreater != null) {
            contentsCreater.stopThread();
            contentsCreater = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Window visibility and the view's own setVisibility both drive the same start/stop pair,
        // so either becoming hidden pauses the adapter.
        if (visibility == VISIBLE) {
            refreshList();
        } else {
            pauseList();
        }
    }

    //-----------------------------------------------------------------------------------------
    //  public methods
    //-----------------------------------------------------------------------------------------
    @Override
    public void setManager(MGDownloadManager dManager, MGFileManager fManager,
                           MGDatabaseManager mgDatabaseManager,
                           MGPurchaseContentsManager pManager,
                           MGDownloadServiceManager downloadServiceManager,
                           MGTaskManager taskManager,
                           NetworkConnection networkConnection,
                           MGAccountManager accountManager, SyncManager syncManager, CoinManager coinManager) {
        // storeCommon is used right after the base setManager; this call registers the view for
        // list updates and creates the creator that loadContents needs.
        super.setManager(dManager, fManager, mgDatabaseManager, pManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
        storeCommon.setListener(this);
        contentsCreater = new StoreContentsArrayListCreater(purchaseContentsManager, context);
    }

    // -----------------------------------------------------------------------------------------
    //  While this screen is hidden, stop updating the display.
    // -----------------------------------------------------------------------------------------
    @Override
    public void setVisibility(final int visibility) {
        // loadContents calls this with VISIBLE, which also restarts the adapter after each load
        // request.
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            refreshList();
        } else {
            pauseList();
        }
    }

    @Override
    public void refreshIfVisible() {
        // return immediately if this screen is invisible now
        if (getVisibility() != VISIBLE) return;
        refreshList();
    }

    @Override
    public void refreshCurrent() {
        // When a child screen can be popped, the update goes to detailView, which onItemSelected
        // sets before adding the child.
        if (canPopChild()) {
            detailView.onUpdateComplete();
        } else {
            refreshList();
        }
    }

    /**
     * Static entry points used by viewBuilder; they only forward to the instance methods.
     */
    public static void searchContents(SeriesAuthorListView view, String tag,
                                 ListType type, SearchWay way, String title) {
        view.loadContents(tag, type, way, title);
    }

    public static void loadItemContentsFor(SeriesAuthorListView view,
                                        MGOnlineContentsListItem item,
                                        ListType type) {
        view.loadItemContents(item, type);
    }

    /**
     * Does nothing before the first non-empty result has created the adapter.
     */
    public static void notifyAdapterChanged(SeriesAuthorListView view) {
        if (view.adapter != null) {
            view.adapter.notifyDataSetChanged();
        }
    }
    /** Reloads current content. */
    @Override
    public void onListChanged() {
        notifyListChangedAsync();
    }

    @Override
    public boolean shouldSkipUpdate() {
        return detached;
    }

    @Override
    public void onRefreshRequested() {
        registerDownloadObserver();
    }

    @Override
    public void onUpdateComplete() {
        // Replays the last request with the saved key, type, search way and title.
        loadContents(contentKey, listType, searchWay, listTitle);
    }

    @Override
    public boolean shouldObserveDownloads() {
        // Downloads are observed only while any listed content is downloading; with a null
        // contentIds the result depends on StoreUtils.
        return StoreUtils.isAnyContentDownloading(contentIds);
    }

    @Override
    public void onContentsStatusChanged(String reason) {
        // Once nothing in the list is still downloading, the store observer is removed from
        // purchaseContentsManager.
        unregisterDownloadObserverIfInactive();
        if (!StoreUtils.isAnyContentDownloading(contentIds)) {
            purchaseContentsManager.deleteObserver(storeObserver);
        }
    }

    @Override
    public boolean hasPendingAction() {
        return StoreUtils.isAnyContentDownloadWaiting(contentIds);
    }

    @Override
    public void performPendingAction() {
        // Starts queued downloads through the purchase manager, then refreshes rows asynchronously
        // so their status changes show.
        StoreUtils.startWaitingDownloads(null, purchaseContentsManager);
        notifyListChangedAsync();
    }
}
