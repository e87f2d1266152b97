package com.talbeza.android.sh_jumpstore.store;

import app.common.util.log.LogHelper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.common.AuthorsConnectTools;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.common.connect.AuthorsConnect;
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;
import com.talbeza.android.sh_jumpstore.util.SearchUtils;
import com.talbeza.android.sh_jumpstore.widget.ProgressListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * List of authors in one kana row, loaded from the server 50 at a time. Results pile up in
 * fetchedItems and are rebuilt into sorted rows each time a page arrives.
 */
public class StoreSearchIndexAuthorListView
  extends BaseSearchProgressView
  implements AuthorsConnect.GetAuthorsListener
{
  public StoreSearchAuthorsListViewWithTabs parentTabs;
  public JapaneeAlphabel contentSortType;
  /**
   * The order sets the pager page order and the tab order; index i here is tab i.
   */
  public static JapaneeAlphabel[] sectionAlphabets = { JapaneeAlphabel.a_gyou, JapaneeAlphabel.ka_gyou, JapaneeAlphabel.sa_gyou, JapaneeAlphabel.ta_gyou, JapaneeAlphabel.na_gyou, JapaneeAlphabel.ha_gyou, JapaneeAlphabel.ma_gyou, JapaneeAlphabel.ya_gyou, JapaneeAlphabel.ra_gyou, JapaneeAlphabel.wa_gyou };
  public static final StoreViewBuilder.ViewBuilder builder = new StoreViewBuilder.ViewBuilder()
  {
    @Override
    public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo paramAnonymousBuildViewInfo)
    {
      StoreSearchIndexAuthorListView localStoreSearchIndexAuthorListView = new StoreSearchIndexAuthorListView(paramAnonymousBuildViewInfo.getContext());
      localStoreSearchIndexAuthorListView.setManager(paramAnonymousBuildViewInfo.getDownloadManager(), paramAnonymousBuildViewInfo.getFileManager(), paramAnonymousBuildViewInfo.getDatabaseManager(), paramAnonymousBuildViewInfo.getPurchaseContentsManager(), paramAnonymousBuildViewInfo.getDownloadServiceManager(), paramAnonymousBuildViewInfo.getTaskManager(), paramAnonymousBuildViewInfo.getNetworkConnection(), paramAnonymousBuildViewInfo.getAccountManager(), paramAnonymousBuildViewInfo.getSyncManager(), paramAnonymousBuildViewInfo.getCoinManager());
      // The adapter is built over contentsItems, which is the list the adapter's items are based
      // on.
      localStoreSearchIndexAuthorListView.listAdapter = new StoreSearchAuthorsListAdapter(localStoreSearchIndexAuthorListView.context, localStoreSearchIndexAuthorListView.contentsItems);
      localStoreSearchIndexAuthorListView.setListAdapter(localStoreSearchIndexAuthorListView.listAdapter);
      localStoreSearchIndexAuthorListView.setItemClickListener(localStoreSearchIndexAuthorListView.itemClickListener);
      return localStoreSearchIndexAuthorListView;
    }
    
    @Override
    public StoreConfig.StoreScreenType getScreenType()
    {
      return StoreConfig.StoreScreenType.STORE_SERVER_INDEX_SEARCH_AUTHORS_LIST_VIEW;
    }
  };
  public StoreSearchAuthorsListAdapter listAdapter = null;
  public final List<AuthorsConnectTools.AuthorsGetItemInfo> fetchedItems = new LinkedList<>();
  public final List<SearchIndexContentsItem> contentsItems = new ArrayList<>();
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  public AuthorsConnect connect = null;
  /**
   * Set only when a search ends without data and the list is still empty; selectPage uses it to
   * search again.
   */
  public boolean emptyResult = false;
  public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
  {
    @Override
    public void onItemClick(AdapterView<?> paramAnonymousAdapterView, View paramAnonymousView, int paramAnonymousInt, long paramAnonymousLong)
    {
      // Clicks at or past the item count are logged and ignored.
      if (paramAnonymousInt >= listAdapter.getCount())
      {
        LogHelper.logWithValue("StoreSearchIndexAuthorsListViewonItemClick() out of position:", paramAnonymousInt, "PUBLIS");
        return;
      }
      SearchIndexContentsItem localItem = (SearchIndexContentsItem)listAdapter.getItem(paramAnonymousInt);
      AdjustAnalyticsAction localAdjustAction = (AdjustAnalyticsAction)AdjustAnalyticsConfig.adjustAction;
      AdjustEventParameter localAdjustEventParameter = new AdjustEventParameter();
      localAdjustEventParameter.setCallbackParam3(localItem.getSortCode());
      localAdjustAction.trackAdjustEvent("list_search_action_writer", localAdjustEventParameter);
      KarteConfig.action.trackEvent(context, "list_search_action_writer", localItem.getSortCode());
      // Items whose flag is set are still tracked by analytics but do not open.
      if (localItem.isFlag()) {
        return;
      }
      openItem(localItem);
    }
  };
  
  public StoreSearchIndexAuthorListView(Context paramContext)
  {
    super(paramContext);
    LayoutInflater localInflater = (LayoutInflater)this.context.getSystemService("layout_inflater");
    RelativeLayout localLayout = (RelativeLayout)localInflater.inflate(R.layout.store_search_index_serials_listview, null);
    addView(localLayout);
    FrameLayout localListLayout = (FrameLayout)localLayout.findViewById(R.id.baseProgressListLayout);
    View localView = inflateView(paramContext, R.layout.search_progress_list);
    localListLayout.addView(localView);
  }
  
  public boolean isEmptyResult()
  {
    return this.emptyResult;
  }
  
  /**
   * Clears the empty flag and the list before starting again.
   */
  /** 読み込んだ一覧と件数を捨てて最初から読み込めるようにする */
  public final void resetList()
  {
    this.totalItemCount = 0;
    this.loadedItemCount = 0;
    this.canAddListItem = true;
    this.fetchedItems.clear();
    this.contentsItems.clear();
    if (this.listAdapter != null) {
      this.listAdapter.notifyDataSetChanged();
    }
    hideErrorView();
  }

  public void reload()
  {
    this.emptyResult = false;
    resetList();
    startSearch(this.contentSortType.toString());
  }
  
  @Override
  public void onSuccess(int paramInt1, final List<AuthorsConnectTools.AuthorsGetItemInfo> paramList, final int paramInt2)
  {
    LinkedList<SearchIndexContentsItem> resultList = null;
    if (paramList != null)
    {
      // Every page is added to fetchedItems and the whole list is rebuilt, so results stay sorted
      // across pages.
      this.fetchedItems.addAll(paramList);
      SearchConfig.SearchType localSearchType = SearchConfig.SearchType.AUTHOR;
      resultList = SearchUtils.buildAuthorResults(localSearchType, null, this.fetchedItems, SearchConfig.comparatorFor(localSearchType), true);
    }
    final LinkedList<SearchIndexContentsItem> localLinkedList = resultList;
    this.mainHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        // Clearing connect on the main thread lets the next startSearch run. It is cleared even
        // when the view is detached.
        connect = null;
        if (detached) {
          return;
        }
        hideProgress2();
        if (paramList == null)
        {
          notifyAddItemResult(false);
          if (listAdapter.getCount() == 0)
          {
            emptyResult = true;
            showErrorMessage(R.string.search_result_get_error, R.drawable.search_korosensei);
          }
          return;
        }
        // totalItemCount counts pages fetched, and the next request starts at totalItemCount + 1.
        totalItemCount += 1;
        loadedItemCount = paramInt2;
        notifyAddItemResult(true);
        contentsItems.clear();
        listAdapter.addItems(localLinkedList);
        // An empty success shows "no results" but leaves emptyResult false, so selecting the page
        // again does not search again.
        if (listAdapter.getCount() == 0) {
          showErrorMessage(R.string.search_result_none, R.drawable.search_chopper);
        }
      }
    });
  }
  
  public final void startSearch(String paramString)
  {
    // Only one request runs at a time; a call made while one is pending is dropped.
    if (this.connect != null) {
      return;
    }
    showProgress2();
    LinkedHashMap<String, String> localParams = new LinkedHashMap<>();
    Pair localAttribute = SLIM_CONFIG.searchableTagGroup;
    if (localAttribute != null)
    {
      Object localFirst = localAttribute.first;
      String localKey;
      if (localFirst == null) {
        localKey = null;
      } else {
        localKey = ((SLIM_CONFIG.TagGroupType)localFirst).getDisplayName();
      }
      String localValue = (String)localAttribute.second;
      // The attribute filter is added only when both key and value are present.
      if ((localKey != null) && (localValue != null)) {
        localParams.put(localKey, localValue);
      }
    }
    this.connect = AuthorsConnect.getInstance();
    // Asks for 50 items starting at totalItemCount + 1, for the row given by paramString.
    this.connect.getAuthorsList2(this.context, SLIM_CONFIG.productCode, "3.5.5", localParams, this.totalItemCount + 1, 50, paramString, this);
  }
  
  @Override
  public void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
    // The adapter is dropped on detach. Callbacks that arrive afterwards call listAdapter, so they
    // rely on detached being set first.
    if (this.listAdapter != null) {
      this.listAdapter = null;
    }
  }
  
  public void setContenSortType(JapaneeAlphabel paramJapaneeAlphabel)
  {
    this.contentSortType = paramJapaneeAlphabel;
  }
  
  public void setParent(StoreSearchAuthorsListViewWithTabs paramStoreSearchAuthorsListViewWithTabs)
  {
    this.parentTabs = paramStoreSearchAuthorsListViewWithTabs;
  }
  
  public final void openItem(SearchIndexContentsItem paramSearchIndexContentsItem)
  {
    StoreViewBuilder.BuildViewInfo localBuildViewInfo = new StoreSearchSeriesListView.StoreSearchSeriesListViewBuildInfo(this.context, this.downloadManager, this.fileManager, this.databaseManager, this.purchaseContentsManager, this.downloadServiceManager, this.taskManager, this.networkConnection, this.accountManager, this.syncManager, this.coinManager, SearchConfig.seriesViewBuildInfo);
    localBuildViewInfo.setExtraData(Arrays.asList(new String[] { paramSearchIndexContentsItem.getSortCode() }));
    localBuildViewInfo.setPageTitle(paramSearchIndexContentsItem.getSortCode());
    StoreScreenBaseView localSeriesView = StoreViewBuilder.instance.buildView(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW, localBuildViewInfo);
    this.parentTabs.addChild(localSeriesView);
  }
  
  @Override
  public void loadMore(ProgressListView.NotifyAddListItemResultListener paramNotifyAddListItemResultListener)
  {
    // Attaching the notify listener starts the first search.
    this.addItemResultListener = paramNotifyAddListItemResultListener;
    startSearch(this.contentSortType.toString());
  }
  
  @Override
  public void onError(int paramInt)
  {
    String str = null;
    // Error code -24 shows the maintenance message when it is not empty. Other codes show the
    // generic error.
    if (paramInt == -24) {
      str = getMaintenanceMessage();
    }
    final String message = str;
    this.mainHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        connect = null;
        if (detached) {
          return;
        }
        hideProgress2();
        notifyAddItemResult(false);
        // When earlier pages loaded, a failure leaves them shown and sets no error state.
        if (listAdapter.getCount() != 0) {
          return;
        }
        emptyResult = true;
        if ((message != null) && (!message.equals(""))) {
          showErrorText(message, R.drawable.search_korosensei);
        } else {
          showErrorMessage(R.string.search_result_get_error, R.drawable.search_korosensei);
        }
      }
    });
  }
  
  public enum JapaneeAlphabel
  {
    a_gyou,
    ka_gyou,
    sa_gyou,
    ta_gyou,
    na_gyou,
    ha_gyou,
    ma_gyou,
    ya_gyou,
    ra_gyou,
    wa_gyou;

    JapaneeAlphabel() {}
  }
}
