/*
 * Shows a paged list of store contents and keeps it in step with downloads, purchases and saved
 * state, while subclasses supply the loader for each page through createLoader. Setup runs
 * initLayout first, then applyViewInfo, which installs the managers and calls setupList to build
 * the adapter and wire up the list. A page load starts in loadPage or loadMore, the loader then
 * calls back onLoadStarted, onContentListLoaded and onLoadFinished, and finishLoading reports the
 * outcome once to the loading listener and once to the list's footer listener. The loader field
 * doubles as an in-flight marker, and listItems mirrors what the adapter holds so that status
 * checks, state saving and item updates can walk it. Row redraws triggered by StoreCommon
 * callbacks are posted to mainHandler and skipped once the view is detached.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.ContentsListStatus;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGLightContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.store.screen.BaseContentListLoader;
import com.talbeza.android.sh_jumpstore.store.screen.ServerContentListLoader;
import com.talbeza.android.sh_jumpstore.store.view.CoverImageView;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_jumpstore.widget.ProgressListView;
import com.talbeza.android.util.ImageViewUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * As a loader listener it receives page results, and as a ProgressListView.AddListItemListener it
 * answers canLoadMore and loadMore when the list asks for the next page.
 */
public abstract class ContentsListBaseView extends StoreScreenBaseUseDownloadView implements BaseContentListLoader.OnLoadContentListListener, ProgressListView.AddListItemListener, ServerContentListLoader.ServerRequestListener
{
    // *************************************************************************
    // ***** Type definitions **************************************************
    // *************************************************************************

    public interface ContentsLoadingListener
    {
        void onLoadCanceled(); // ロードを行わなかった場合、またはロードに失敗した場合に呼ばれる。
        void onLoadPrepared(); // 新しい要素がListViewに追加される前に呼ばれる。
        /**
         * Reached through onLoadStarted when the loader begins, and onLoadEnd is reached the same
         * way through onLoadFinished, so both depend on the loader calling those hooks.
         */
        void onLoadStart();
        void onLoadComplete(); // 新しい要素がListViewに追加された後に呼ばれる。
        void onLoadEnd();
    }

    // *************************************************************************
    // ***** Instance variables ************************************************
    // *************************************************************************

    protected final List<MGLightContentsListItem> listItems = new ArrayList<MGLightContentsListItem>();;

    protected ProgressListView listView = null;
    protected View errorView = null;
    protected CustomProgressBarLayout progressBarLayout = null;

    protected ContentsListAdapter adapter = null;
    private TextView titleText = null;
    protected ContentsDetailView detailView = null;

    /**
     * Last page position received from the server; 0 means no page has loaded yet, which
     * canLoadMore treats as more to load.
     */
    protected int currentPage = 0;
    /** 詳細画面へ渡すページ番号 */
    protected Integer pageNumber = null;
    /**
     * Compared against currentPage in canLoadMore, taken from the result's total count in
     * onContentListLoaded and brought back from saved state on restore.
     */
    protected int totalPages = 0;

    /**
     * Bound to the main looper, so posted redraws run on the UI thread regardless of which thread
     * posts them.
     */
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Non-null while a page load is in flight, so loadMore refuses to start a second one;
     * onContentListLoaded and onDetachedFromWindow set it back to null.
     */
    private ServerContentListLoader loader = null;

    /**
     * Listener used by loadDefault, both for a fresh view and when restoring saved state fails.
     */
    protected ContentsLoadingListener defaultLoadingListener = null;
    /**
     * Listener of the load in progress; finishLoading clears it, so its callbacks fire for one
     * load only.
     */
    private ContentsLoadingListener loadingListener = null;
    /**
     * Footer callback from ProgressListView, answered once by finishLoading and then dropped.
     */
    private ProgressListView.NotifyAddListItemResultListener addListItemResultListener = null;

    /**
     * When true, loadContents and loadPage start nothing and only call onLoadCanceled; it is set
     * from the view info and cleared at the start of onRestoreInstanceState.
     */
    private boolean reloadFlag = false;
    protected StoreContentsArrayListCreater.ListCreateType listCreateType;

    // ***** (2) 各StoreCommonのListener取得と設定 ***** //

    /** リストの再描画が必要になった場合に呼ばれるリスナー */
    private final StoreCommon.NotifyUpdateListListener notifyUpdateListListener = new StoreCommon.NotifyUpdateListListener() {
        @Override
        public void onContentsUpdated(String contentsId) {
            Integer i = adapter.getPosition(contentsId);
            // 指定されたコンテンツのリスト上の位置をまず検索し、それでも見つからなかった場合は、現在表示中のコンテンツをリストの前方から検索してその位置を記録する
            if (i == null) {
                // Example: an uncached id that matches listItems index 2 caches 2 with the adapter
                // and redraws row 2, while an id that matches nothing leaves the list untouched.
                for(int position = 0; position  < listItems.size(); position++) {
                    if (listItems.get(position).getContentsId().equals(contentsId)) {
                        adapter.putPosition(contentsId, position);
                        notifyItemChanged(position);
                        return;
                    }
                }
            } else {
                notifyItemChanged(i);
            }
        }
        @Override
        public void onListChanged() {
            // 全項目の更新を行う。
            for (int i=0; i<listItems.size(); i++)
                notifyItemChanged(i);
        }
        @Override
        public void onUpdateComplete() {
            // 特に何もしない
        }
        @Override
        public boolean shouldSkipUpdate() {
            // Once the view is detached, StoreCommon is told to skip list updates for it.
            return detached;
        }
        @Override
        public void onRefreshRequested() {
            // A refresh request registers the download observer again, while a status change hands
            // the choice of dropping it to unregisterDownloadObserverIfInactive.
            registerDownloadObserver();
        }
        @Override
        public void onContentsStatusChanged(String contentsId) {
            unregisterDownloadObserverIfInactive();
        }
        @Override
        public void onItemUpdated(MGLightContentsListItem updatedItem) {
            // Delegates to the static updateItem, which copies the issue value into the matching
            // listItems entry and refreshes the adapter.
            updateItem(ContentsListBaseView.this, updatedItem);
        }
    };

    private final StoreListViewAdapter.OnListSelectedListener listSelectedListener = new StoreListViewAdapter.OnListSelectedListener() {
        @Override
        public void onItemSelected(MGOnlineContentsListItem contentsItem)
        {
            // コンテンツの詳細画面を作成、セット
            detailView = (ContentsDetailView) createScreenView(StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, contentsItem, null );

            if ( listCreateType == StoreContentsArrayListCreater.ListCreateType.SUB_CONTENTS ) {
                detailView.hideAllSeriesButton();
            }

            // The detail view is made visible only when addChild accepts it; otherwise it stays
            // built but unshown, still held in detailView.
            if (addChild(detailView)) {
                detailView.setVisibility(VISIBLE);
            }
        }
    };

    private final StoreCommon.OnPriceButtonClickedListener priceButtonClickedListener = new StoreCommon.OnPriceButtonClickedListener() {
        @Override
        public void onClick(MGOnlineContentsListItem contentsItem, StoreUtils.ScreenType screenType) {
            // 独自のボタン操作が定義されていたら実行する
            if (null != storeCommon && null != storeCommon.priceButtonListener) {
                // The analytics event is sent only when a custom price listener exists, and it is
                // sent before that listener runs.
                sendPriceButtonPushEventIfNecessary(contentsItem);
                storeCommon.priceButtonListener.onClick(contentsItem, screenType);
            }
        }
    };

    private final StoreCommon.OnLookInsideButtonClickedListener lookInsideButtonClickedListener = new StoreCommon.OnLookInsideButtonClickedListener() {
        @Override
        public void onClick(MGOnlineContentsListItem contentsItem, StoreUtils.ScreenType screenType) {
            // 独自のボタン操作が定義されていたら実行する
            if (null != storeCommon && null != storeCommon.lookInsideButtonListener) {
                // As with the price button, the event goes out only when a custom look-inside
                // listener is set, and ahead of it.
                sendLookInsideButtonPushEventIfNecessary(contentsItem);
                storeCommon.lookInsideButtonListener.onClick(contentsItem, screenType);
            }
        }
    };

    protected boolean scrolling = false;
    /**
     * Handed to the adapter in setupList so its rows can ask whether the list is currently moving.
     */
    protected final CoverImageView.ListViewScrollListener scrollListener = new CoverImageView.ListViewScrollListener() {
            @Override
            public boolean isScrolling() {
                return scrolling;
            }
        };

    // ListViewに設定するOnScrollListener.
    private final AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener()
    {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            // Touch scrolling sets the flag and idle clears it, while fling leaves it unchanged,
            // so a touch followed by a fling counts as scrolling until the list comes to rest.
            switch (scrollState) {
                case SCROLL_STATE_IDLE :
                    onScrollStopped();
                    break;
                case SCROLL_STATE_TOUCH_SCROLL :
                    onScrollStarted();
                    break;
                case SCROLL_STATE_FLING :
                    break;
            }
        }
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // 処理は特に行わなくて良い
        }
    };

    // *************************************************************************
    // ***** Instance methods **************************************************
    // *************************************************************************

    public ContentsListBaseView(Context context)
    {
        super(context);
    }

    public ContentsListBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void performPendingAction()
    {
        // Each item's latest copy is taken from MGContentsManager when one exists, falling back to
        // the listed item, so waiting downloads are started from current status.
        for(MGLightContentsListItem contentsItem : this.listItems)
        {
            // 最新のステータスを得るためにコンテンツマネージャーから取り直す
            MGOnlineContentsListItem item = MGContentsManager.findItem(contentsItem.contentsId);
            if (item == null)
                item = contentsItem;

            StoreUtils.startWaitingDownloads(item, this.purchaseContentsManager);
        }

        // リストを再描画する
        this.mainHandler.post(new Runnable() {
            @Override
            public void run()
            {
                // The view may have been detached before the posted task runs, so it checks again
                // before touching the adapter.
                if (detached)
                    return;
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public boolean hasPendingAction()
    {
        for(MGLightContentsListItem contentsItem : this.listItems)
        {
            // 最新のステータスを得るためにコンテンツマネージャーから取り直す
            MGOnlineContentsListItem item = MGContentsManager.findItem(contentsItem.contentsId);
            if (item == null)
                item = contentsItem;
            // Returns true as soon as one item is waiting to download; an empty list yields false.
            if (item.getContentsStatusSafe() == ContentsListStatus.ContentsStatus.DOWNLOAD_WAITING)
                return true;
        }
        return false;
    }

    @Override
    public boolean shouldObserveDownloads() {
        for(MGLightContentsListItem contentsItem : this.listItems)
        {
            // 最新のステータスを得るためにコンテンツマネージャーから取り直す
            MGOnlineContentsListItem item = MGContentsManager.findItem(contentsItem.contentsId);

            if (item == null)
                item = contentsItem;
            // Uses the same latest-copy lookup, and one busy item is enough to keep download
            // observation on.
            if (StoreUtils.isContentsBusy(item))
                return true;
        }
        return false;
    }

    protected void setupList()
    {
        // The adapter must exist before the listeners below are attached; setupList also relies on
        // initLayout having inflated listView and on setManager having supplied the managers that
        // createAdapter passes in.
        setAdapter(createAdapter());
        this.adapter.setListSelectedListener(this.listSelectedListener);
        this.adapter.setPriceButtonListener(this.priceButtonClickedListener);
        this.adapter.setLookInsideButtonListener(this.lookInsideButtonClickedListener);
        this.adapter.setScrollListener(this.scrollListener);

        this.listView.setErrorMessageForFailToAddItem(this.context.getString(R.string.connect_error_msg));

        this.listView.setAdapter(this.adapter);
        this.listView.setAddListItemListener(this);
        this.listView.setOnScrollListener(this.onScrollListener);
        this.listView.setUseFooterProgressBar(false);
    }

    /**
     * Clears both the mirror list and the adapter so the two stay the same length.
     */
    protected void clearList() {
        this.listItems.clear();
        this.adapter.clear();
    }

    // 各継承クラスが任意のadapterを作れるようにする
    protected ContentsListAdapter createAdapter() {
        // Uses syncManager and purchaseContentsManager, so it must run after setManager.
        return new ContentsListAdapter(this.context, this.syncManager, this.purchaseContentsManager);
    }

    // *************************************************************************
    // ***** Accessors *********************************************************
    // *************************************************************************

    public AsyncTask.Status getLoaderStatus()
    {
        // With no loader the status reads FINISHED, so callers see idle before the first load and
        // after each load completes or is cancelled.
        return (this.loader == null) ? AsyncTask.Status.FINISHED : this.loader.getLoadStatus();
    }

    public StoreListViewAdapter.OnListSelectedListener getListSelectedListener()
    {
        return listSelectedListener;
    }

    public StoreCommon.OnPriceButtonClickedListener getPriceButtonClickedListener()
    {
        return priceButtonClickedListener;
    }

	public void initLayout()
	{
        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and added below, so the layout's root becomes this view's
        // child.
        View view = inflater.inflate(R.layout.store_product_list_view, null);

        this.listView = (ProgressListView)view.findViewById(R.id.productList);
        this.titleText = (TextView)view.findViewById(R.id.titleText);
        this.progressBarLayout = (CustomProgressBarLayout) view.findViewById(R.id.progressBar);
        this.errorView = view.findViewById(R.id.error_view);

        this.addView(view);
	}

    protected void loadDefault()
    {
        // Always starts from page 1 through loadContents, unless reloadFlag suppresses the load.
        loadContents(this.defaultLoadingListener);
    }

    @Override
    public void onLoadStarted() {
        if (this.loadingListener != null)
            this.loadingListener.onLoadStart();
    }

    @Override
    public void onLoadFinished() {
        if (this.loadingListener != null)
            this.loadingListener.onLoadEnd();
    }

    protected void onScrollStarted() {
        this.scrolling = true;
    }

    protected void onScrollStopped() {
        // After the flag clears, the whole list is redrawn once so rows drawn during the scroll
        // are refreshed.
        this.scrolling = false;
        // ListViewがスクロール停止したタイミングで全体に再描画を行う。
        if (this.adapter != null)
            this.adapter.notifyDataSetChanged();
    }

    protected void showConnectError()
    {
        // Passing -1 tells showErrorView to leave the image alone.
        showErrorView(R.string.connect_error_msg, -1);
    }

    protected void showNoItemFound()
    {
        showErrorView(R.string.no_item_found_product_list, -1);
    }

    public void refreshItem(int position)
    {
        this.adapter.setLayoutResId(position);
    }

    // *************************************************************************
    // ***** StoreScreenBaseView のメソッドのオーバライド ****************
    // *************************************************************************

    @Override
    public void onDetachedFromWindow()
    {
        // Teardown runs in this order: unhook from StoreCommon so no more update callbacks arrive,
        // release the detail view's images, cancel any running load, then destroy the adapter.
        super.onDetachedFromWindow();

        // StoreCommonのリスナー設定を解除する
        if (null != this.storeCommon) {
            this.storeCommon.setListener((StoreCommon.NotifyUpdateListListener) null);
            this.storeCommon = null;
        }

        if(this.detailView != null) {
            ImageViewUtil.releaseImageViews(this.detailView);
            this.detailView = null;
        }

        if(this.loader != null)
        {
            this.loader.cancelLoad();
            this.loader = null;
        }

        if (this.adapter != null)
        {
            this.adapter.destroy();
            this.adapter = null;
        }
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state)
    {
        // Cleared first so that the loadDefault calls below are not suppressed by a flag carried
        // over from the view info.
        this.reloadFlag = false;

        if (state == null || !(state instanceof ProductListSavedState))
        {
            Log.e("PUBLIS", "ContentsListBaseView:onRestoreInstanceState state is invalid instance");
            super.onRestoreInstanceState(state);

            loadDefault();
            return;
        }

        ProductListSavedState savedState = (ProductListSavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        int countWasStored = savedState.itemCount;
        byte[] dataWasStored = savedState.listData;
        // The stored bytes and count are turned back into items; a null or empty result means
        // nothing was recovered.
        List<MGLightContentsListItem> itemsWasStored = this.purchaseContentsManager.deserializeLightItems(dataWasStored, countWasStored);
        boolean hasStoredItemSuccessfully = false;
        if( itemsWasStored != null && !itemsWasStored.isEmpty() ){
            hasStoredItemSuccessfully = true;
        }
        if( hasStoredItemSuccessfully )
        {
            this.currentPage = savedState.currentPage;
            this.totalPages = savedState.totalPages;
            listItems.addAll(itemsWasStored);
            // Restored items go into both listItems and the adapter, and the scroll position and
            // download observer come back without any network load.
            this.adapter.addItems(itemsWasStored);

            this.listView.setSelectionFromTop(savedState.firstVisiblePosition, savedState.firstVisibleOffset);

            registerDownloadObserver();
        }
        else
        {
            // 復元失敗なのでデータロードからやり直し
            Log.e("PUBLIS", "ContentsListBaseView:onRestoreInstanceState fail to restore content list");
            // Starts a fresh load from page 1 with the default listener.
            loadDefault();
        }
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        Parcelable superState = super.onSaveInstanceState();

        int firstVisiblePosition = this.listView.getFirstVisiblePosition();
        int offset = 0;
        // The pixel offset of the top row lets restore return to the same spot rather than just
        // the same item; with no children it stays 0.
        if(this.listView.getChildCount() > 0)
        {
            offset = this.listView.getChildAt(0).getTop();
        }
        // The item count is saved beside the bytes because deserializeLightItems needs both.
        byte[] listToStore = this.purchaseContentsManager.serializeLightItems(this.listItems);
        return new ProductListSavedState(superState, this.currentPage, this.totalPages, firstVisiblePosition, offset, this.listItems.size(), listToStore);

    }

    @Override
    public void setManager(MGDownloadManager downloadManager, MGFileManager fileManager, MGDatabaseManager databaseManager, MGPurchaseContentsManager purchaseContentsManager, MGDownloadServiceManager downloadServiceManager, MGTaskManager taskManager, NetworkConnection networkConnection, MGAccountManager accountManager, SyncManager syncManager, CoinManager coinManager) {

        // storeCommon is dereferenced right after the superclass call, so it must be non-null by
        // then; the listener set here is removed again in onDetachedFromWindow.
        super.setManager(downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);

        // StoreCommonのリスナーを設定
        this.storeCommon.setListener(this.notifyUpdateListListener);
    }

    public void setOnListSelectedListener(StoreListViewAdapter.OnListSelectedListener l)
    {
        // Replaces the listener attached in setupList, so the adapter must already exist.
        adapter.setListSelectedListener(l);
    }

    public void setOnPriceButtonClickedListener(StoreCommon.OnPriceButtonClickedListener l)
    {
        adapter.setPriceButtonListener(l);
    }

    @Override
    public void onResume()
    {
        // The detail view is resumed only while attached, whereas pause and stop are forwarded
        // regardless.
        if(!detached)
        {
            if(this.detailView != null) {
                this.detailView.onResume();
            }
        }
    }

    @Override
    public void onPause()
    {
        if ( null != this.detailView ) {
            this.detailView.onPause();
        }
    }

    @Override
    public void onStop()
    {
        if ( null != this.detailView ) {
            this.detailView.onStop();
        }
    }


    // *************************************************************************
    // ***** ProgressListView.AddListItemListener のメソッドの実装 ****
    // *************************************************************************

    @Override
    public boolean canLoadMore() {
        // Example: before any load currentPage is 0, so the result is true; after page 2 of 5 it
        // is true; after page 5 of 5 it is false.
        return this.currentPage == 0 || this.totalPages > this.currentPage;
    }

    @Override
    public void loadMore(ProgressListView.NotifyAddListItemResultListener listener) {
        // Stored even when a load is already running, so the in-flight load's finishLoading
        // answers this request.
        this.addListItemResultListener = listener;

        if (this.loader != null)
            return;

        // Asks for the page one past the last received; a null loader means the subclass has
        // nothing to load, and no request starts.
        this.loader = createLoader(this.currentPage + 1);
        if (this.loader == null)
            return;

        this.loader.startLoad(true);

        this.progressBarLayout.fadeIn();
    }


    // *************************************************************************
    // ***** BaseContentListLoader.OnLoadContentListListener のメソッドの実装 ****
    // *************************************************************************

    @Override
    public void onContentListLoaded(BaseContentListLoader.ContentList result)
    {
        // A detached view ignores late results.
        if (this.detached)
            return;

        this.progressBarLayout.fadeOut();

        // Cleared before anything else so that a following loadMore can start the next page.
        this.loader = null;

        // A missing result or a missing item list counts as failure; the connect error appears
        // only when nothing is listed yet, so a failed later page keeps the existing rows.
        if ( ( null == result ) ) {
            this.finishLoading(false);

            if (this.listItems.isEmpty()) {
                this.showConnectError();
            }

            return;
        }

        ServerContentListLoader.ItemBaseContentList wrappedResult = (ServerContentListLoader.ItemBaseContentList)result;
        List<MGLightContentsListItem> items = wrappedResult.getItems();
        if (items == null) {
            this.finishLoading(false);

            if (this.listItems.isEmpty()) {
                this.showConnectError();
            }

            return;
        }

        // 一覧に表示すべきコンテンツだけ抽出
        Date date = new Date();
        // Removes entries from the loaded list in place, keeping only marked items that are not
        // hidden and whose release date is not after now; an item released tomorrow is dropped,
        // while one released yesterday stays if marked and visible.
        for (Iterator<MGLightContentsListItem> itr = items.iterator(); itr.hasNext(); ) {
            MGOnlineContentsListItem item = itr.next();
            if (StoreUtils.isMarked(item) && !item.isHidden() && item.releaseDate.compareTo(date) <= 0) {
            } else {
                itr.remove();
            }
        }

        if (this.loadingListener != null)
            this.loadingListener.onLoadPrepared();

        // The page counters come from the result even when filtering left no items.
        this.totalPages = wrappedResult.getTotalCount();
        this.currentPage = wrappedResult.getPosition();

        // The filtered items go into listItems and, through appendItems, into the adapter;
        // subclasses can override appendItems or setItems to change how rows are added.
        this.listItems.addAll(items);
        this.appendItems(items);

        if (this.loadingListener != null)
            this.loadingListener.onLoadComplete();

        // An empty list after this page shows the no-item message; otherwise any earlier error
        // view is hidden.
        if (this.listItems.isEmpty()) {
            this.showNoItemFound();
        }
        else if (this.errorView != null) {
            this.errorView.setVisibility(View.GONE);
        }

        // 非同期ハンドラールーチン終了を通知
        finishLoading(true);
    }

    /**
     * Runs once per load: a failure fires onLoadCanceled, then the loading listener is dropped,
     * and a waiting list footer, if any, learns the outcome.
     */
    protected final void finishLoading(boolean succeeded) {
        if (!succeeded) {
            if (this.loadingListener != null)
                this.loadingListener.onLoadCanceled();
        }
        this.loadingListener = null;

        if (this.addListItemResultListener == null)
            return;
        this.addListItemResultListener.onAddResult(succeeded);
        this.addListItemResultListener = null;
    }

    protected void appendItems(List<MGLightContentsListItem> items) {
        this.setItems(items);
    }

    protected void setItems(List<MGLightContentsListItem> items) {
        this.adapter.addItems(items);
    }

    public void setSearchIndexItems(List<SearchIndexContentsItem> items) {
        this.adapter.setItems(items);
    }

    protected void setAdapter(ContentsListAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * The message is always set, but the image is only changed and shown when an id other than -1
     * is given.
     */
    protected void showErrorView(int messageResId, int imageResId) {
        if (this.errorView == null)
            return;

        this.errorView.setVisibility(View.VISIBLE);
        ((TextView) this.errorView.findViewById(R.id.error_text)).setText(messageResId);

        // -1 の場合は画像を表示しない
        if (imageResId == -1)
            return;

        ImageView imageView = (ImageView) this.errorView.findViewById(R.id.error_image);
        imageView.setImageResource(imageResId);
        imageView.setVisibility(View.VISIBLE);
    }

    public final void sendPriceButtonPushEventIfNecessary(MGOnlineContentsListItem item) {
        Long value = null;
        String action;
        // ボタン状態の序数で送信するイベントを決める
        switch (item.getButtonStatus().ordinal()) {
            case 2:
                if (!item.getIssueSafe().equals("0") && !item.isPurchased()) {
                    try {
                        value = Long.parseLong(item.getIssueSafe());
                    } catch (NumberFormatException e) {
                        Log.e("PUBLIS", "sendPriceButtonPushEventIfNecessary DOWNLOAD NumberFormatException");
                    }
                    action = "purchase";
                    break;
                }
                action = "download";
                value = null;
                break;
            case 5:
                action = "read";
                value = null;
                break;
            default:
                action = null;
                value = null;
                break;
        }
        if (action != null) {
            AnalyticsConfig.analyticsAction.sendEvent("list", action, item.contentsId, item.getTitle(), null, value);
        }
    }

    public final void sendLookInsideButtonPushEventIfNecessary(MGOnlineContentsListItem item) {
        String action;
        // ボタン状態の序数で送信するイベントを決める
        switch (item.getLookInsideButtonStatus().ordinal()) {
            case 1:
                action = "lookinside";
                break;
            case 5:
                action = "read";
                break;
            default:
                action = null;
                break;
        }
        if (action != null) {
            AnalyticsConfig.analyticsAction.sendEvent("list", action, item.contentsId, item.getTitle(), null, null);
        }
    }

    /**
     * Builds a view info carrying every manager; for the detail view it adds the page number (0
     * when pageNumber is null) and the contents id from param1, which must then be an
     * MGOnlineContentsListItem.
     */
    protected final StoreScreenBaseView createScreenView(StoreConfig.StoreScreenType screenType, Object param1, Object param2) {
        StoreViewBuilder.BuildViewInfo viewInfo = new StoreViewBuilder.BuildViewInfo(context, downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
        switch (screenType)
        {
            case CONTENTS_DETAIL_VIEW:
                // ページ番号を設定
                viewInfo.setPageNumber(this.pageNumber != null ? this.pageNumber : 0);
                viewInfo.setSecondaryText(((MGOnlineContentsListItem) param1).contentsId);
                break;
        }

        // インスタンスを生成して返却
        return StoreViewBuilder.instance.buildView(screenType, viewInfo);
    }

    public void applyViewInfo(StoreViewBuilder.BuildViewInfo viewInfo)
    {
        // ページ番号を設定
        this.pageNumber = viewInfo.getPageNumber();
        this.reloadFlag = viewInfo.isReloadFlag();

        // タイトル名を設定
        String titleRaw = viewInfo.getPageTitle();
        // A null title is shown as an empty string, and titleText is only touched if initLayout
        // found it.
        String title = (null != titleRaw) ? titleRaw : "";
        if ( null != this.titleText ) {
            this.titleText.setText(title);
        }
        // 親コンテナを設定
        setChildContainer(viewInfo.getContainer());

        // 各種Managerを設定
        setManager(viewInfo.getDownloadManager(), viewInfo.getFileManager(), viewInfo.getDatabaseManager(), viewInfo.getPurchaseContentsManager(), viewInfo.getDownloadServiceManager(), viewInfo.getTaskManager(),
                viewInfo.getNetworkConnection(), viewInfo.getAccountManager(), viewInfo.getSyncManager(), viewInfo.getCoinManager());

        // Runs last because createAdapter needs the managers set just above.
        setupList();
    }

    protected void loadContents(ContentsLoadingListener listener) {
        if( this.reloadFlag )
        {
            if ( null != listener ) {
                listener.onLoadCanceled();
            }
            return;
        }

        // The progress bar fades in only if it is not already visible.
        loadPage(1,listener);
        if(this.progressBarLayout.getVisibility() == INVISIBLE || this.progressBarLayout.getVisibility() == GONE)
        {
            this.progressBarLayout.fadeIn();
        }
    }

    protected void loadPage(int page, ContentsLoadingListener listener) {
        if( this.reloadFlag ){
            if ( null != listener ) {
                listener.onLoadCanceled();
            }
            return;
        }
        // The listener is stored before the loader starts so that onLoadStarted can reach it; if
        // createLoader returns null, nothing starts.
        this.loadingListener = listener;
        this.loader = createLoader(page);
        if ( null == this.loader ) {
            return;
        }
        this.loader.setRequestListener(this);
        this.loader.startLoad(true);
    }

    /**
     * Subclasses return the loader for the given 1-based page, or null to skip loading.
     */
    abstract protected ServerContentListLoader createLoader(int page);

    /** 指定位置の項目のビューだけを再描画する */
    protected void notifyItemChanged(final int position)
    {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run()
            {
                if (detached)
                    return;

                if (adapter != null)
                {
                    // The child index is the position minus the first visible position, and
                    // getView with that child rebinds the row in place; for example, position 12
                    // with row 10 first visible uses child 2.
                    View view = listView.getChildAt(position - listView.getFirstVisiblePosition());
                    adapter.getView(position, view, listView);
                }
            }
        });
    }

    /** 同じコンテンツIDの項目を更新し、adapterにも反映する */
    protected static void updateItem(ContentsListBaseView view, MGLightContentsListItem item)
    {
        // Only the first listItems entry with the same id receives the issue value, and the
        // adapter is updated even when none matched.
        for (MGLightContentsListItem i : view.listItems) {
            if (!i.contentsId.equals(item.contentsId))
                continue;

            i.setIssueSafe(item.getIssueSafe());
            break;
        }

        view.adapter.updateItem(item);
    }

    /**
     * Parcelable state holding the page counters, the scroll position and the serialized items.
     */
    private static class ProductListSavedState extends BaseSavedState
    {
        public final int currentPage;
        public final int totalPages;
        public final int firstVisiblePosition;
        public final int firstVisibleOffset;
        public final int itemCount;
        public final byte[] listData;
        public final int dataLength;

        public ProductListSavedState(Parcelable state, int page, int totalPage, int position, int offset, final int itemCount, byte[] data)
        {
            super(state);
            this.currentPage = page;
            this.totalPages = totalPage;
            this.firstVisiblePosition = position;
            this.firstVisibleOffset = offset;
            this.itemCount = itemCount;
            // dataLength is recorded so the reader knows whether bytes follow.
            this.dataLength = (data == null) ? 0 : data.length;
            this.listData = data;
        }

        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            // Fields are written in exactly the order the Parcel constructor reads them, so
            // changing one side requires the same change on the other.
            out.writeInt(this.currentPage);
            out.writeInt(this.totalPages);
            out.writeInt(this.firstVisiblePosition);
            out.writeInt(this.firstVisibleOffset);
            out.writeInt(this.itemCount);
            out.writeInt(this.dataLength);
            // Bytes are written only for a positive length, matching the reader, which reads them
            // only when dataLength is above 0 and otherwise leaves listData null.
            if (this.dataLength > 0 && this.listData != null)
                out.writeByteArray(listData);
        }

        private ProductListSavedState(Parcel in)
        {
            super(in);
            this.currentPage = in.readInt();
            this.totalPages = in.readInt();
            this.firstVisiblePosition = in.readInt();
            this.firstVisibleOffset = in.readInt();
            this.itemCount = in.readInt();
            this.dataLength = in.readInt();
            if (this.dataLength > 0)
            {
                this.listData = new byte[this.dataLength];
                in.readByteArray(listData);
            }
            else
            {
                this.listData = null;
            }
        }

        /**
         * The Parcelable contract needs this creator to rebuild saved state through the private
         * Parcel constructor.
         */
        public static final Parcelable.Creator<ProductListSavedState> CREATOR =
                new Parcelable.Creator<ProductListSavedState>()
                {
                    public ProductListSavedState createFromParcel(Parcel in)
                    {
                        return new ProductListSavedState(in);
                    }

                    public ProductListSavedState[] newArray(int size)
                    {
                        return new ProductListSavedState[size];
                    }
                };
    }
}
