/*
 * Shows one section of the author index as a paged list loaded from the server. startSearch sends
 * at most one request at a time, for the section in contentSortType, with a start offset and a
 * page size of 50. The onSuccess and onError callbacks post their UI work to the main thread,
 * where the in-flight marker is cleared and rows or an error view are shown. reload and loadMore
 * both go through startSearch, after reload has cleared the state. Tapping a row pushes a series
 * list for that author onto the parent tab view.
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

public class StoreSearchIndexAuthorListView
  extends BaseSearchProgressView
  implements AuthorsConnect.GetAuthorsListener
{
  public StoreSearchAuthorsListViewWithTabs parentTabs;
  public JapaneeAlphabel contentSortType;
  /**
   * The order matches the pager positions and index buttons, because createView gives position i
   * the entry sectionAlphabets[i]. Each value's enum name, such as "ka_gyou", is sent as the
   * search order.
   */
  public static JapaneeAlphabel[] sectionAlphabets = { JapaneeAlphabel.a_gyou, JapaneeAlphabel.ka_gyou, JapaneeAlphabel.sa_gyou, JapaneeAlphabel.ta_gyou, JapaneeAlphabel.na_gyou, JapaneeAlphabel.ha_gyou, JapaneeAlphabel.ma_gyou, JapaneeAlphabel.ya_gyou, JapaneeAlphabel.ra_gyou, JapaneeAlphabel.wa_gyou };
  public static final StoreViewBuilder.ViewBuilder builder = new StoreViewBuilder.ViewBuilder()
  {
    @Override
    public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo buildViewInfo)
    {
      StoreSearchIndexAuthorListView view = new StoreSearchIndexAuthorListView(buildViewInfo.getContext());
      view.setManager(buildViewInfo.getDownloadManager(), buildViewInfo.getFileManager(), buildViewInfo.getDatabaseManager(), buildViewInfo.getPurchaseContentsManager(), buildViewInfo.getDownloadServiceManager(), buildViewInfo.getTaskManager(), buildViewInfo.getNetworkConnection(), buildViewInfo.getAccountManager(), buildViewInfo.getSyncManager(), buildViewInfo.getCoinManager());
      // The adapter is built over contentsItems and the click listener is attached before the view
      // is returned, so the list is usable as soon as the tab adapter places it.
      view.listAdapter = new StoreSearchAuthorsListAdapter(view.context, view.contentsItems);
      view.setListAdapter(view.listAdapter);
      view.setItemClickListener(view.itemClickListener);
      return view;
    }
    
    @Override
    public StoreConfig.StoreScreenType getScreenType()
    {
      return StoreConfig.StoreScreenType.STORE_SERVER_INDEX_SEARCH_AUTHORS_LIST_VIEW;
    }
  };
  public StoreSearchAuthorsListAdapter listAdapter = null;
  /**
   * Raw server items gathered across every successful page. Each success rebuilds the displayed
   * results from all of them, not only from the newest batch.
   */
  public final List<AuthorsConnectTools.AuthorsGetItemInfo> fetchedItems = new LinkedList<>();
  public final List<SearchIndexContentsItem> contentsItems = new ArrayList<>();
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Non-null while a request is outstanding. The callbacks reset it on the main thread.
   */
  public AuthorsConnect connect = null;
  /**
   * Set only when a load fails and no rows are shown. The tab adapter uses it to decide whether to
   * reload on selection.
   */
  public boolean emptyResult = false;
  public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
  {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
      // Positions at or past the adapter's count, for example an extra row beyond the items, are
      // logged and ignored.
      if (position >= listAdapter.getCount())
      {
        LogHelper.logWithValue("StoreSearchIndexAuthorsListViewonItemClick() out of position:", position, "PUBLIS");
        return;
      }
      SearchIndexContentsItem item = (SearchIndexContentsItem)listAdapter.getItem(position);
      AdjustAnalyticsAction adjustAction = (AdjustAnalyticsAction)AdjustAnalyticsConfig.adjustAction;
      AdjustEventParameter eventParameter = new AdjustEventParameter();
      // The tap is tracked before the flag check, so flagged items are reported but not opened.
      eventParameter.setCallbackParam3(item.getSortCode());
      adjustAction.trackAdjustEvent("list_search_action_writer", eventParameter);
      KarteConfig.action.trackEvent(context, "list_search_action_writer", item.getSortCode());
      if (item.isFlag()) {
        return;
      }
      openItem(item);
    }
  };
  
  public StoreSearchIndexAuthorListView(Context context)
  {
    super(context);
    LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.store_search_index_serials_listview, null);
    addView(layout);
    FrameLayout listLayout = (FrameLayout)layout.findViewById(R.id.baseProgressListLayout);
    View progressList = inflateView(context, R.layout.search_progress_list);
    listLayout.addView(progressList);
  }
  
  public boolean isEmptyResult()
  {
    return this.emptyResult;
  }
  
  /** 読み込んだ一覧と件数を捨てて最初から読み込めるようにする */
  public final void resetList()
  {
    // With totalItemCount at 0, the next startSearch asks for items starting at 1.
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
    // The flag is cleared first so that a page marked as failed is no longer treated as empty
    // while the new request runs.
    this.emptyResult = false;
    resetList();
    startSearch(this.contentSortType.toString());
  }
  
  @Override
  public void onSuccess(int code, final List<AuthorsConnectTools.AuthorsGetItemInfo> list, final int limited)
  {
    // A null list is treated as a failure in the main-thread block below. A non-null list is
    // merged and sorted before posting, off the UI update.
    LinkedList<SearchIndexContentsItem> resultList = null;
    if (list != null)
    {
      this.fetchedItems.addAll(list);
      SearchConfig.SearchType searchType = SearchConfig.SearchType.AUTHOR;
      // Sorted with the author comparator over every fetched item, so earlier pages stay in order
      // with new ones.
      resultList = SearchUtils.buildAuthorResults(searchType, null, this.fetchedItems, SearchConfig.comparatorFor(searchType), true);
    }
    final LinkedList<SearchIndexContentsItem> results = resultList;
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
        if (list == null)
        {
          notifyAddItemResult(false);
          if (listAdapter.getCount() == 0)
          {
            emptyResult = true;
            showErrorMessage(R.string.search_result_get_error, R.drawable.search_korosensei);
          }
          return;
        }
        // totalItemCount grows by one per successful response, not by the number of items. After
        // the first success it is 1, so the next request starts at 2.
        totalItemCount += 1;
        loadedItemCount = limited;
        notifyAddItemResult(true);
        // The display list is cleared before the full rebuilt results are added, since results
        // already contain every fetched item.
        contentsItems.clear();
        listAdapter.addItems(results);
        // A successful but empty result shows the no-results message and leaves emptyResult false,
        // so selecting this page again does not reload it.
        if (listAdapter.getCount() == 0) {
          showErrorMessage(R.string.search_result_none, R.drawable.search_chopper);
        }
      }
    });
  }
  
  public final void startSearch(String order)
  {
    // A call while a request is in flight is dropped. For loadMore, the listener is still stored,
    // and the pending request's callback notifies it.
    if (this.connect != null) {
      return;
    }
    showProgress2();
    LinkedHashMap<String, String> params = new LinkedHashMap<>();
    Pair attribute = SLIM_CONFIG.searchableTagGroup;
    // Adds the tag-group parameter only when both its display name and its value are non-null.
    // Otherwise the request carries no extra parameters.
    if (attribute != null)
    {
      Object first = attribute.first;
      String key;
      if (first == null) {
        key = null;
      } else {
        key = ((SLIM_CONFIG.TagGroupType)first).getDisplayName();
      }
      String value = (String)attribute.second;
      if ((key != null) && (value != null)) {
        params.put(key, value);
      }
    }
    this.connect = AuthorsConnect.getInstance();
    // Asks for 50 items starting at totalItemCount + 1, for the row given by order.
    this.connect.getAuthorsList2(this.context, SLIM_CONFIG.productCode, "3.5.5", params, this.totalItemCount + 1, 50, order, this);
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
  
  public void setContenSortType(JapaneeAlphabel sortType)
  {
    this.contentSortType = sortType;
  }
  
  public void setParent(StoreSearchAuthorsListViewWithTabs parentTabs)
  {
    this.parentTabs = parentTabs;
  }
  
  public final void openItem(SearchIndexContentsItem item)
  {
    // The new screen is filtered to the tapped author's sort code and titled with it. It is then
    // pushed onto the parent tab view, so setParent must have been called first.
    StoreViewBuilder.BuildViewInfo buildViewInfo = new StoreSearchSeriesListView.StoreSearchSeriesListViewBuildInfo(this.context, this.downloadManager, this.fileManager, this.databaseManager, this.purchaseContentsManager, this.downloadServiceManager, this.taskManager, this.networkConnection, this.accountManager, this.syncManager, this.coinManager, SearchConfig.seriesViewBuildInfo);
    buildViewInfo.setExtraData(Arrays.asList(new String[] { item.getSortCode() }));
    buildViewInfo.setPageTitle(item.getSortCode());
    StoreScreenBaseView seriesView = StoreViewBuilder.instance.buildView(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW, buildViewInfo);
    this.parentTabs.addChild(seriesView);
  }
  
  @Override
  public void loadMore(ProgressListView.NotifyAddListItemResultListener listener)
  {
    // The listener is kept so that notifyAddItemResult in the callbacks can report whether the
    // next page arrived.
    this.addItemResultListener = listener;
    startSearch(this.contentSortType.toString());
  }
  
  @Override
  public void onError(int code)
  {
    String maintenanceMessage = null;
    // Only code -24 fetches a maintenance message, and that lookup happens before posting to the
    // main thread.
    if (code == -24) {
      maintenanceMessage = getMaintenanceMessage();
    }
    final String message = maintenanceMessage;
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
        // When rows are already shown, a failed page leaves them in place and shows no error.
        if (listAdapter.getCount() != 0) {
          return;
        }
        emptyResult = true;
        // A null or empty maintenance text falls back to the generic fetch-error message.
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
