/*
 * A store list screen that pages through products inside a tab, in one of two modes chosen by the
 * category given at build time. With no category, or an ordinary category, loaders query the
 * content server by tags. A recommendation category first fetches a recommendation list and then
 * pages through the returned content IDs with a dedicated loader. A shared next-update timestamp
 * limits reloads on resume to one every ten minutes, and it survives state save and restore. List
 * scroll callbacks feed a small accumulator that decides whether the title bar should hide, and it
 * posts that decision to a handler as a message.
 */
package com.talbeza.android.sh_jumpstore.store.screen;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.aigent.AigentContentListLoader;
import com.talbeza.android.sh_jumpstore.aigent.AigentRecommendItem;
import com.talbeza.android.sh_jumpstore.aigent.AigentServerConnection;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.common.connect.gson.CategoriesForGson;
import com.talbeza.android.sh_jumpstore.pagerview.PagerView;
import com.talbeza.android.sh_jumpstore.store.ContentsListBaseView;
import com.talbeza.android.sh_jumpstore.store.StoreCommon;
import com.talbeza.android.sh_jumpstore.store.StoreConfig;
import com.talbeza.android.sh_jumpstore.store.StoreContentsArrayListCreater;
import com.talbeza.android.sh_jumpstore.store.StoreListViewAdapter;
import com.talbeza.android.sh_jumpstore.store.StoreScreenBaseView;
import com.talbeza.android.sh_jumpstore.store.StoreUtils;
import com.talbeza.android.sh_jumpstore.store.StoreViewBuilder;
import com.talbeza.android.sh_jumpstore.util.CoverImageCache;
import com.talbeza.android.sh_jumpstore.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_jumpstore.widget.ProgressListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreProductListTabView extends StoreProductListView {
  public CategoriesForGson.Category category = null;
  public AigentContentListLoader aigentLoader;
  public Map<String, AigentRecommendItem> recommendMap;

  /**
   * Starts ten minutes (600000 ms) after construction, so loadIfExpired cancels until then even on
   * a fresh view; load completion and each expired reload push it forward again.
   */
  public long nextUpdateTime = System.currentTimeMillis() + 10 * 60 * 1000;
  private static final String SAVED_STATE_KEY_PARENT = "SAVED_STATE_KEY_PARENT";
  private static final String SAVED_STATE_KEY_NEXT_UPDATE_TIME = "SAVED_STATE_KEY_NEXT_UPDATE_TIME";

  /**
   * Builder registered for the tab screen type; it always takes the category-less path, so views
   * built through it use the loadingParams branch of createLoader.
   */
  public static final StoreViewBuilder.ViewBuilder TAB_VIEW_BUILDER = new StoreViewBuilder.ViewBuilder() {
    @Override
    public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
      return buildStoreScreen(buildViewInfo, StoreConfig.StoreScreenType.PRODUCT_LIST_TAB_VIEW);
    }

    @Override
    public StoreConfig.StoreScreenType getScreenType() {
      return StoreConfig.StoreScreenType.PRODUCT_LIST_TAB_VIEW;
    }
  };

  /**
   * Returns null when the create type is rejected. A recommendation category gets wrapper
   * listeners that log clicks before delegating, and its list is filled only after the
   * recommendation request returns; any other category loads at once with the caller's listener.
   */
  public static StoreProductListTabView createTabView(
      StoreViewBuilder.BuildViewInfo buildViewInfo, CategoriesForGson.Category category, StoreListViewAdapter.OnListSelectedListener cb) {
    StoreContentsArrayListCreater.ListCreateType listCreateType = buildViewInfo.getListCreateType();

    // 引数のチェック
    if (!StoreProductListView.isAcceptableType4(listCreateType)) {
      Log.e("PUBLIS", "StoreProductListTabView::buildStoreScreen()"
          + " unacceptable create type");
      return null;
    }

    // ProductListViewを生成
    StoreProductListTabView theTabView = new StoreProductListTabView(buildViewInfo, category);
    theTabView.initLayout();

    // ViewInfo設定
    theTabView.applyViewInfo(buildViewInfo);

    // リスト項目を生成
    if (category instanceof CategoriesForGson.RecommendCategory) {
      // レコメンド
      theTabView.loadAigentRecommendations();

      theTabView.setOnListSelectedListener(
          new RecommendItemSelectedListener(theTabView, buildViewInfo, cb));
      theTabView.setOnPriceButtonClickedListener(
          new RecommendPriceButtonListener(theTabView, buildViewInfo));
    } else {
      // 通常のList
      theTabView.loadDefault();
      theTabView.setOnListSelectedListener(cb);
    }

    return theTabView;
  }

  /**
   * Same validation and setup as createTabView but with no category, so the view always loads by
   * default and keeps the listeners it already has.
   */
  public static StoreScreenBaseView buildStoreScreen(
      StoreViewBuilder.BuildViewInfo buildViewInfo, StoreConfig.StoreScreenType screenType) {
    StoreContentsArrayListCreater.ListCreateType listCreateType = buildViewInfo.getListCreateType();
    StoreProductListTabView theTabView = null;

    // 引数のチェック
    if (!StoreProductListView.isAcceptableType4(listCreateType)) {
      Log.e("PUBLIS", "StoreProductListTabView::buildStoreScreen()"
          + " unacceptable create type");
      return null;
    }

    // ProductListViewを生成
    theTabView = new StoreProductListTabView(buildViewInfo);
    theTabView.initLayout();

    // ViewInfo設定
    theTabView.applyViewInfo(buildViewInfo);

    // リスト項目を生成
    theTabView.loadDefault();

    return theTabView;
  }

  public StoreProductListTabView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
    super(buildViewInfo);
  }

  public StoreProductListTabView(StoreViewBuilder.BuildViewInfo buildViewInfo, CategoriesForGson.Category category) {
    super(buildViewInfo);
    this.category = category;
  }

  @Override
  public void initLayout() {
    LayoutInflater lInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The inflated tree is attached through addView at the end, so the list, progress bar and
    // error views must be looked up from it first.
    View inflated = lInflater.inflate(R.layout.store_product_list_tab_view, null);
    listView = (ProgressListView) inflated.findViewById(R.id.productList);
    progressBarLayout = (CustomProgressBarLayout) inflated.findViewById(R.id.progressBar);
    listView.setOnScrollListenerForTitlebar(titleBarScrollListener);

    // エラー時表示用ビュー
    errorView = inflated.findViewById(R.id.error_view);

    // 下部ボタンの高さと余白の分だけリストの下にパディングを追加する
    Resources resources = context.getResources();
    int button_height = resources.getDimensionPixelSize(R.dimen.bookshelf_button_height);
    int button_margin_bottom = resources.getDimensionPixelSize(R.dimen.bookshelf_button_margin_bottom);
    // Adds room below the list for the bottom button. For example, a 48 px button with a 16 px
    // bottom margin adds 48 + 16*2 = 80 px to the existing bottom padding.
    listView.setPadding(
        listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(),
        listView.getPaddingBottom() + button_height + button_margin_bottom * 2);

    addView(inflated);
  }

  @Override
  public void onScrollStarted() {
    // The scroll listener receives onScrollStart when scrolling starts, and onScrollEnd when it
    // stops (see onScrollStopped).
    scrolling = true;
    PagerView.PagerScrollListener scrollListener = getScrollListener();
    if (scrollListener != null) {
      scrollListener.onScrollStart();
    }
  }

  @Override
  public void onScrollStopped() {
    // Cleared before the adapter refresh so that rows rebuilt by notifyDataSetChanged see the
    // stopped state.
    scrolling = false;
    // Refreshes rows once scrolling stops, since scrolling is now false.
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
    PagerView.PagerScrollListener scrollListener = getScrollListener();
    if (scrollListener != null) {
      scrollListener.onScrollEnd();
    }
  }

  /**
   * タイトルバーの表示を切り替えるためのListView用OnScrollListener
   */
  public AbsListView.OnScrollListener titleBarScrollListener = new AbsListView.OnScrollListener() {

    // Index of the top visible row seen last; 0 means none has been recorded, so the next change
    // is only stored and does not count as a move.
    int curTopId = 0;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
      // While the title bar flag is false, a scroll-state change sets the tracker to 1, so the
      // next onScroll with a different top row is treated as a move rather than a first recording.
      if (!isTitlebarVisible(StoreProductListTabView.this)) {
        curTopId = 1;
      }
    }

    @Override
    public void onScroll(AbsListView view,
                         int firstVisibleItem, int visibleItemCount, int totalItemCount) {

      if (curTopId != firstVisibleItem) {
        if (curTopId == 0) {
          curTopId = firstVisibleItem;
        } else {
          // A smaller top index means the list moved back toward its start. For example, curTopId
          // 5 and firstVisibleItem 3 give 2 > 0, so MIN_VALUE is passed; accumulateScroll clamps
          // it to -10, which reaches the hide threshold.
          int direction = curTopId - firstVisibleItem > 0 ? Integer.MIN_VALUE : Integer.MAX_VALUE;
          applyScrollDelta(StoreProductListTabView.this, direction);
          curTopId = firstVisibleItem;
        }
      }

      // Holds only when the last row is visible and the list does not fit on screen entirely, that
      // is, at the bottom of a scrollable list.
      if (firstVisibleItem + visibleItemCount == totalItemCount
          && visibleItemCount != totalItemCount) {
        if (isTopBarVisible(StoreProductListTabView.this)) {
          // Places the tracker one row above the current top, so the next callback at the same
          // position gives curTopId - first = -1 and counts as a forward move.
          curTopId = firstVisibleItem - 1;
        }
      }
    }
  };

  @Override
  public ServerContentListLoader createLoader(int offset){
    // 引数のチェック
    StoreContentsArrayListCreater.ListCreateType type = listCreateType;
    // The two branches run the same three checks (type set, type accepted, params valid) and
    // return null on any failure; only the error log prefix differs.
    if(this.category == null) {
      if (type == null) {
        Log.e("PUBLIS", "StoreProductListView::createServerContentListLoader() "
                + "ListCreateType is not set");
        return null;
      }
      if (!StoreProductListView.isAcceptableType4(type)) {
        Log.e("PUBLIS", "StoreProductListView::createServerContentListLoader() "
                + "ListCreateType is invalid. : " + listCreateType);
        return null;
      }
      if (loadingParams == null || !loadingParams.isValid()) {
        Log.e("PUBLIS", "StoreProductListView::createServerContentListLoader() "
                + "ListCreateTarget is invalid");
        return null;
      }

      // ローダを生成
      Pair<SLIM_CONFIG.TagGroupType, String> theTag = SLIM_CONFIG.searchableTagGroup;
      // The searchable tag group is optional, so both of its parts become null when it is not
      // configured.
      return new ServerContentsTagListLoader(context, purchaseContentsManager, this,
              loadingParams.getTagGroupType(), loadingParams.getKeyword(), theTag != null ? theTag.first : null, theTag != null ? theTag.second : null, loadingParams.getTags(),
              loadingParams.getCategory(), loadingParams.getSortOrders(),
              offset, loadingParams.getLimit());
    } else {
      // 引数のチェック
      if (type == null) {
        Log.e("PUBLIS", "StoreProductListTabView::createServerContentListLoader() "
          + "ListCreateType is not set");
        return null;
      }
      if (!StoreProductListView.isAcceptableType4(type)) {
        Log.e("PUBLIS", "StoreProductListTabView::createServerContentListLoader() "
          + "ListCreateType is invalid. : " + listCreateType);
        return null;
      }
      if (loadingParams == null || !loadingParams.isValid()) {
        Log.e("PUBLIS", "StoreProductListTabView::createServerContentListLoader() "
          + "ListCreateTarget is invalid");
        return null;
      }

      // ローダを生成

      if(category instanceof CategoriesForGson.RecommendCategory){
        // Null until recommendations have loaded, in which case null is returned. Otherwise the
        // loader is rebuilt with the same context, manager, listener and ID list but the new
        // offset, and it replaces the stored one.
        if(aigentLoader != null){
          aigentLoader = new AigentContentListLoader(aigentLoader.context, aigentLoader.purchaseContentsManager, aigentLoader.originalListener, aigentLoader.contentIds, offset);
        }
        return aigentLoader;
      }
      // Entries 0 to 2 are read without a size check, so the category must supply at least three
      // tag pairs.
      List<Pair<SLIM_CONFIG.TagGroupType, String>> tagCats = this.category.getTagPairs();

      return new ServerContentsTagListLoader(context, purchaseContentsManager, this,
              tagCats.get(0).first, tagCats.get(0).second, tagCats.get(1).first, tagCats.get(1).second, tagCats.get(2).first, tagCats.get(2).second,
              loadingParams.getTags(), loadingParams.getCategory(), ServerContentListLoader.joinSortOrders(this.category.getSortOrders()),
              offset, loadingParams.getLimit(),
              null, null, null, null,
              this.category.getWithinDaysFromStartDate(), this.category.getWithinDaysBeforeStopDate());
    }
  }

  public void loadAigentRecommendations(){
    progressBarLayout.fadeIn();
    CategoriesForGson.RecommendCategory recommend = (CategoriesForGson.RecommendCategory)category;
    // The "100" argument and the spec, category and excluded-category fields are passed through as
    // given; results arrive on the listener below.
    AigentServerConnection.requestRecommendationsFull(context, null, recommend.mSpecId, recommend.mCat,
            recommend.mXCat, "100", new AigentServerConnection.AigentServerListener() {

              @Override
              public void onRecommendationsLoaded(final List<AigentRecommendItem> list, String specProviderId, String sw) {
                // IDs keep the server's order for paging, and the map keyed by the same alias lets
                // click handlers find the recommendation behind a list row; a repeated alias keeps
                // its last item in the map but appears twice in the ID list.
                final List<String> contentsIds = new ArrayList<>();
                recommendMap = new HashMap<>();
                for(final AigentRecommendItem item : list){
                  contentsIds.add(item.alias);
                  recommendMap.put(item.alias, item);
                }
                // Offset 1 is the starting position the first page uses; createLoader later copies
                // this loader with other offsets.
                aigentLoader = new AigentContentListLoader(getTabContext(StoreProductListTabView.this), getPurchaseManager(StoreProductListTabView.this), StoreProductListTabView.this, contentsIds, 1);

                // Reloading touches views, so it is posted to the main looper whatever thread
                // delivered the callback; loadDefault then reaches createLoader, which now finds
                // aigentLoader set.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                  @Override
                  public void run() {
                    reloadContents(StoreProductListTabView.this);
                  }
                });
              }

              @Override
              public void onRequestFailed(String category, String excludedCategory) {
                // Hides the progress spinner started in loadAigentRecommendations and shows the
                // connection error, both on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                  @Override
                  public void run() {
                    getProgressBarLayout(StoreProductListTabView.this).fadeOut();
                    showConnectError();
                  }
                });
              }
            });
  }

  public AigentRecommendItem getAigentItem(String contentsId) {
    // Returns null for any ID before recommendations have loaded and for IDs the recommendation
    // response did not include.
    return recommendMap == null ? null : recommendMap.get(contentsId);
  }

  @Override
  public void onResume() {
    // The detail view is resumed even when this view is detached; only the expiry reload is
    // skipped.
    if (canPopChild() && detailView != null) {
      detailView.onResume();
    }

    if (detached) {
      return;
    }

    refreshIfExpired();
  }

  public void refreshIfExpired() {
    loadIfExpired(contentsLoadingListener);
  }

  public ContentsListBaseView.ContentsLoadingListener contentsLoadingListener = new ContentsListBaseView.ContentsLoadingListener() {
    @Override
    public void onLoadStart() {}

    @Override
    public void onLoadPrepared() {
      // Empties the list before new results come in, so the reload replaces the rows instead of
      // appending to them.
      clearList();
    }

    @Override
    public void onLoadComplete() {
      // ListViewのscrollしているpositionをtopに設定
      listView.setSelectionFromTop(0, 0);
      nextUpdateTime = System.currentTimeMillis() + 10 * 60 * 1000; // 10分後
    }

    @Override
    public void onLoadCanceled() {

    }

    @Override
    public void onLoadEnd() {
      // カバー画像のキャッシュをクリアする
      CoverImageCache.INSTANCE.clear();
    }
  };

  /**
   * The listener is told onLoadCanceled when the device is offline, when the list is not yet
   * expired, or when a loader is still running (its status is not FINISHED). A null listener is
   * allowed.
   */
  public void loadIfExpired(ContentsListBaseView.ContentsLoadingListener listener) {
    if (MGConnectionManager.isNetworkOffline()) {
      if (listener != null) {
        listener.onLoadCanceled();
      }
      return;
    }

    long currentTime = System.currentTimeMillis();
    // A time equal to nextUpdateTime still counts as fresh; the reload needs a time strictly after
    // it.
    if (currentTime <= nextUpdateTime) {
      if (listener != null) {
        listener.onLoadCanceled();
      }
      return;
    }

    AsyncTask.Status status = getLoaderStatus();
    if (AsyncTask.Status.FINISHED != status) {
      if (listener != null) {
        listener.onLoadCanceled();
      }
      return;
    }

    // 次回更新時間を設定
    nextUpdateTime = System.currentTimeMillis() + 10 * 60 * 1000; // 10分後

    // コンテンツを読み込む
    loadContents(listener);
  }

  /**
   * このViewの状態を保存する
   *
   * 親クラスの状態に加えて、次回更新時間を保存する
   */
  @Override
  public Parcelable onSaveInstanceState() {
    Parcelable superState = super.onSaveInstanceState();

    // superStateとあわせて自分で追加したい情報を保存するためのBundleを作成して、情報を入れる
    Bundle myState = new Bundle(getContext().getClassLoader());
    // The parent's state is nested under its own key, so onRestoreInstanceState can hand exactly
    // that object back to the parent.
    myState.putParcelable(SAVED_STATE_KEY_PARENT, superState);
    myState.putLong(SAVED_STATE_KEY_NEXT_UPDATE_TIME, nextUpdateTime);

    return myState;
  }

  /**
   * このViewの状態を復元する
   *
   * 親クラスの状態と次回更新時間を復元する
   */
  @Override
  public void onRestoreInstanceState(Parcelable state) {
    // Bundleでない場合は親クラスに任せる
    if (!(state instanceof Bundle)) {
      // A state that is not a Bundle was not produced by onSaveInstanceState above, so it goes to
      // the parent unchanged.
      super.onRestoreInstanceState(state);
      return;
    }

    Bundle myState = (Bundle) state;
    Parcelable superState = myState.getParcelable(SAVED_STATE_KEY_PARENT);
    super.onRestoreInstanceState(superState);

    // If the key is absent, the current value is kept as the default instead of resetting to 0,
    // which would make the list expire at once.
    nextUpdateTime = myState.getLong(SAVED_STATE_KEY_NEXT_UPDATE_TIME, nextUpdateTime);
  }

  /** タイトルバー表示判定用のスクロール量 */
  public int s_scrollDelta = 0;
  public final void accumulateScroll(int rawDelta) {
    // Clamps to [-10, 10], so the MIN_VALUE and MAX_VALUE sent by the scroll listener become -10
    // and 10.
    if (rawDelta > 10) rawDelta = 10;
    else if (rawDelta < -10) rawDelta = -10;

    float deltaSigned = Math.signum(rawDelta);
    float accumSigned = Math.signum(s_scrollDelta);
    // Opposite signs restart the sum from this delta. With the accumulator at 0, as it is after
    // every call, the product is 0 and the delta is simply added.
    if (deltaSigned * accumSigned < 0) {
      s_scrollDelta = rawDelta;
    } else {
      s_scrollDelta += rawDelta;
    }

    boolean hide;
    // Because the accumulator is zeroed below on every call, hide is true only when the clamped
    // delta itself is -10 (from a starting value of 0), for example a MIN_VALUE direction.
    if (s_scrollDelta <= -10) {
      hide = true;
    } else {
      hide = false;
    }

    s_scrollDelta = 0;
    // The title bar flag holds the last decision, so a repeat of the same decision sends no
    // message.
    if (hide == titlebarVisible) return;

    titlebarVisible = hide;
    Message msg = Message.obtain();
    if(hide) {
      // Message code 0 carries a hide decision and Integer.MIN_VALUE the opposite; whatever
      // handles handler must use the same codes.
      msg.what = 0;
    } else {
      msg.what = Integer.MIN_VALUE;
    }

    // Copied to a local so that the null check and the send use the same reference.
    final Handler h = handler;
    if (h != null) h.sendMessage(msg);
  }

  @Override
  public void showNoItemFound() {
    if(this.category == null) {
      super.showNoItemFound();
    }else{
      // Category tabs show their own empty-list message and image in place of the parent's.
      showErrorView(R.string.no_item_found_product_list, R.drawable.search_chopper);
    }
  }

  /**
   * Static accessors like this one let the anonymous listeners and callbacks above reach members
   * of the view they belong to.
   */
  public static void applyScrollDelta(StoreProductListTabView theTabView, int direction) {
    theTabView.accumulateScroll(direction);
  }

  public static ProgressListView getProductList (StoreProductListTabView theTabView) {
    return theTabView.listView;
  }

  public static void onLoadStarted (StoreProductListTabView theTabView) {
    theTabView.clearList();
  }

  public static boolean isTitlebarVisible (StoreProductListTabView theTabView) {
    return theTabView.titlebarVisible;
  }

  public static boolean isTopBarVisible (StoreProductListTabView theTabView) {
    // Reads the same flag as isTitlebarVisible.
    return theTabView.titlebarVisible;
  }

  public static CustomProgressBarLayout getProgressBarLayout(StoreProductListTabView theTabView) {
    return theTabView.progressBarLayout;
  }

  public static void reloadContents(StoreProductListTabView theTabView) {
    // Restarts loading through loadDefault, which builds its loader through createLoader.
    theTabView.loadDefault();
  }

  public static Context getTabContext(StoreProductListTabView theTabView) {
    return theTabView.context;
  }

  public static MGPurchaseContentsManager getPurchaseManager(StoreProductListTabView theTabView) {
    return theTabView.purchaseContentsManager;
  }

  public static Map getRecommendMap(StoreProductListTabView theTabView) {
    return theTabView.recommendMap;
  }

  public static Map setRecommendMap(StoreProductListTabView theTabView, Map map) {
    theTabView.recommendMap = map;
    return map;
  }

  public static AigentContentListLoader setAigentLoader(StoreProductListTabView theTabView, AigentContentListLoader loader) {
    theTabView.aigentLoader = loader;
    return loader;
  }

  /**
   * Wraps the caller's selection listener for recommendation tabs, adding a click report for rows
   * that came from the recommendation response.
   */
  public static final class RecommendItemSelectedListener implements StoreListViewAdapter.OnListSelectedListener {
    public final StoreProductListTabView tabView;
    public final StoreViewBuilder.BuildViewInfo info;
    public final StoreListViewAdapter.OnListSelectedListener listener;

    public RecommendItemSelectedListener(StoreProductListTabView view, StoreViewBuilder.BuildViewInfo buildViewInfo, StoreListViewAdapter.OnListSelectedListener cb) {
      tabView = view;
      info = buildViewInfo;
      listener = cb;
    }

    @Override
    public void onItemSelected(MGOnlineContentsListItem item) {
      AigentRecommendItem aigentItem = tabView.getAigentItem(item.contentsId);
      // Rows with no matching recommendation entry, or any row before the map exists, skip the
      // report.
      if (aigentItem != null) {
        // レコメンド クリックログ (タイトル)
        AigentServerConnection.reportClick(
            info.getContext(), aigentItem.itemId, aigentItem.requestId, aigentItem.spec);
      }
      // The caller's listener is always invoked, whether or not a report was sent.
      listener.onItemSelected(item);
    }
  }

  /**
   * Wraps price-button clicks on recommendation tabs so that paid purchases of recommended items
   * are reported before the normal handling runs.
   */
  public static final class RecommendPriceButtonListener implements StoreCommon.OnPriceButtonClickedListener {
    public final StoreProductListTabView tabView;
    public final StoreViewBuilder.BuildViewInfo info;

    public RecommendPriceButtonListener(StoreProductListTabView view, StoreViewBuilder.BuildViewInfo buildViewInfo) {
      tabView = view;
      info = buildViewInfo;
    }

    @Override
    public void onClick(MGOnlineContentsListItem item, StoreUtils.ScreenType screenType) {
      AigentRecommendItem aigentItem = tabView.getAigentItem(item.contentsId);
      // Reports only for a recommended item that is available and not free; free or unavailable
      // items, and items not in the map, go straight to the handler below.
      if (aigentItem != null && item.isAvailable() && !item.isFreeSafe()) {
        // レコメンド クリックログ (購入・ダウンロード)
        AigentServerConnection.reportClick(
            info.getContext(), aigentItem.itemId, aigentItem.requestId, aigentItem.spec);

        // レコメンド POST
        new AigentServerConnection.PurchaseReportTask(
            item.getContentsId(), info.getContext(), "0").execute();
      }
      // Always runs, so the purchase or download flow is never blocked by the reporting above.
      tabView.getPriceButtonClickedListener().onClick(item, screenType);
    }
  }
}
