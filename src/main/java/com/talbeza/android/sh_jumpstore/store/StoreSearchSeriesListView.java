/*
 * Shows a store list of series fetched from the server in pages of 50, and opens a series' product
 * list when one is tapped. BUILDER creates the view, wires the managers, error-display settings,
 * adapter and click listener, and then calls loadSeries at once. While a request is pending the
 * serialsConnect field is non-null and further loads are ignored; onSuccess and onFailure clear it
 * on the main thread through the handler. Every page received is appended to items, and the
 * adapter is handed the whole list rebuilt from them, not just the new page. loadMore stores the
 * progress list's result listener and calls loadSeries for the next page.
 */
package com.talbeza.android.sh_jumpstore.store;

import app.common.util.log.LogHelper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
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
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.common.SerialsConnectTools;
import com.talbeza.android.sh_jumpstore.common.connect.SerialsConnect;
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;
import com.talbeza.android.sh_jumpstore.store.screen.StoreProductListView;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.util.SearchUtils;
import com.talbeza.android.sh_jumpstore.util.StringUtils;
import com.talbeza.android.sh_jumpstore.widget.ProgressListView;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements GetSerialsListener so that this view itself receives the onSuccess and onFailure
 * results of the requests it starts in loadSeries.
 */
public class StoreSearchSeriesListView extends BaseSearchProgressView implements SerialsConnect.GetSerialsListener {

	// ViewBuilder

	public static final StoreViewBuilder.ViewBuilder BUILDER = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW;
        }

        // Builds the screen and starts its first request; the keywords must be set before
        // loadSeries, because they decide which request is sent.
        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            StoreConfig.StoreScreenType type = StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW;
			StoreSearchSeriesListView view = new StoreSearchSeriesListView(buildViewInfo.getContext(), buildViewInfo);
            view.setManager(buildViewInfo.getDownloadManager(), buildViewInfo.getFileManager(),
				buildViewInfo.getDatabaseManager(), buildViewInfo.getPurchaseContentsManager(), buildViewInfo.getDownloadServiceManager(), buildViewInfo.getTaskManager(), buildViewInfo.getNetworkConnection(), buildViewInfo.getAccountManager(), buildViewInfo.getSyncManager(), buildViewInfo.getCoinManager());
			// Error-display settings come only from a StoreSearchSeriesListViewBuildInfo; any
			// other build info, or one holding null, gets the defaults (connect_error_msg and
			// no_item_found_product_list, both with action -1).
			if (buildViewInfo instanceof StoreSearchSeriesListViewBuildInfo) {
				view.buildInfo = ((StoreSearchSeriesListViewBuildInfo) buildViewInfo).getCustomizeInfo();
				if (view.buildInfo == null) {
					view.buildInfo = new CustomizeSearchSeriesListViewBuildInfo();
				}
			} else {
				view.buildInfo = new CustomizeSearchSeriesListViewBuildInfo();
			}
			// listCreateType and pageNumber are not used here; they are passed on to the series
			// product screen in showSeriesProducts.
			view.listCreateType = buildViewInfo.getListCreateType();
            view.pageNumber = buildViewInfo.getPageNumber();
            view.adapter = new StoreSearchSeriesListAdapter(view.context);
            view.adapter.setListViewScrollListener(view.coverScrollListener);
            view.setListAdapter(view.adapter);
            view.setItemClickListener(view.itemClickListener);
            Object extraData = buildViewInfo.getExtraData();
            if(extraData != null && extraData instanceof List) {
			view.keywords=(List)extraData;
            }
            // Starts loading while the view is built, so the first page is requested before the
            // screen is shown.
            view.loadSeries();
            return view;
        }
    };

	/**
	 * 戻るキーのイベントをK.A.R.T.E.へ送信済みかどうかのフラグ
	 */
	public boolean keyEventLogged = false;

	/**
	 * Set to null when the view is detached from the window.
	 */
	public StoreSearchSeriesListAdapter adapter = null;
	/**
	 * Listener results are posted through this handler, so the adapter, progress and error views
	 * are touched only on the main thread.
	 */
	public final Handler handler=new Handler(Looper.getMainLooper());
	/**
	 * Non-null only while a request is pending; loadSeries returns early in that case, so one page
	 * is fetched at a time.
	 */
	public SerialsConnect serialsConnect = null ;

	/**
	 * Every series received so far, across all pages; the shown code never clears it.
	 */
	public final List<SerialsConnectTools.SerialsGetItemInfo> items=new LinkedList<>();
	/**
	 * When non-null, requests go through getSerialsListWithIds with these keywords; when null,
	 * through getSerialsList2.
	 */
	public List<String> keywords=null;
	/** 詳細画面へ渡すページ番号 */
	public Integer pageNumber = null;
	/**
	 * Only AUTHOR is kept as it is when a series is opened; any other value is replaced by
	 * SERIAL_ID.
	 */
	public StoreContentsArrayListCreater.ListCreateType listCreateType = StoreContentsArrayListCreater.ListCreateType.NONE;

	// エラー表示のカスタマイズ情報
	public CustomizeSearchSeriesListViewBuildInfo buildInfo;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public StoreSearchSeriesListView(Context context, StoreViewBuilder.BuildViewInfo buildViewInfo) {
		super(context);
		// レイアウトファイルを読み込み
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and attached to this view at the addView call below.
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.store_search_series_list_view, null);

        // タイトル
        String title = buildViewInfo.getPageTitle();
		// With no page title, the first keyword, URL-decoded, becomes the title. A null or empty
		// keyword list leaves the title null.
		if(title==null || title.isEmpty()){
			try {
				if(keywords==null){
					Object extraData = buildViewInfo.getExtraData();
					if(extraData != null && extraData instanceof List) {
						keywords=(List)extraData;
					}
				}
				if(keywords != null && !keywords.isEmpty()) {
					title = StringUtils.decodeUrl(keywords.get(0));
				}
			} catch (UnsupportedEncodingException e) {
				// A decode failure leaves the title null or empty, so the header keeps the text
				// from the layout.
				e.printStackTrace();
			}
		}
        if (title != null) {
			((TextView)view.findViewById(R.id.headerTitle)).setText(title);
        }

        this.addView(view);

		// The progress list layout is inflated into the frame that the header layout reserves for
		// it.
		FrameLayout progressListLayout = (FrameLayout) view.findViewById(R.id.baseProgressListLayout);
		View progressList = inflateView(context, R.layout.search_progress_list);
		progressListLayout.addView(progressList);

	}

    /**
     * Sends one page request for up to 50 series, starting at totalItemCount + 1; onSuccess raises
     * totalItemCount by one per response, so successive calls pass consecutive values.
     */
    public final void loadSeries(){
		if(serialsConnect!=null)return;

		// インジケーター表示
		showProgress2();
		LinkedHashMap<String, String> extOption = new LinkedHashMap<>();

		// One extra option, keyed by the tag group's display name, is added only when both the
		// group and its code are set; otherwise extOption is sent empty.
		Pair<SLIM_CONFIG.TagGroupType, String> data = SLIM_CONFIG.searchableTagGroup;
		if (data != null) {
			String tag = data.first == null ? null : data.first.getDisplayName();
			String tagCode = data.second;
			if (tag != null && tagCode != null) {
				extOption.put(tag, tagCode);
			}
		}

		// Assigned before the request is made, so any loadSeries call that arrives before the
		// reply returns at the guard above.
		serialsConnect = SerialsConnect.getInstance();
		if (this.keywords != null) {
			serialsConnect.getSerialsListWithIds(SLIM_CONFIG.productCode, extOption, this.keywords,
					this.totalItemCount + 1, 50, this);
		} else {
			serialsConnect.getSerialsList2(SLIM_CONFIG.productCode, extOption, this.totalItemCount + 1, 50, this);
		}
    }

	/**
	 * シリーズがクリックされた時に呼ばれるリスナー
	 */
	public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions past the adapter's items are logged and ignored.
			if (position >= adapter.getCount()) {
				LogHelper.logWithValue("StoreSearchSeriesListView::onItemClick() out of position:" , position, "PUBLIS");
				return;
			}

			// 選択されたアイテムを取得
			SearchIndexContentsItem selectedItem = (SearchIndexContentsItem) adapter.getItem(position);
			if (selectedItem == null) {
				Log.e("PUBLIS", "StoreSearchSeriesListView::onItemClick() selected no item." );
				return;
			}

			// Only items whose tag is a SerialsGetItemInfo open a series; any other item is logged
			// and ignored.
			Object item = selectedItem.getTag();
			if(item == null || !(item instanceof SerialsConnectTools.SerialsGetItemInfo)) {
				Log.e("PUBLIS", "StoreSearchSeriesListView::onItemClick() selected invalid item." );
				return;
			}

			showSeriesProducts((SerialsConnectTools.SerialsGetItemInfo)item) ;
		}
	};

	/**
	 * Builds a PROGRESSIVE_PRODUCT_LIST_VIEW for the series name, with
	 * StoreConfig.serialSortOrders and 50 items per page, copies this screen's error settings into
	 * it and pushes it as a child screen.
	 */
	public final void showSeriesProducts(SerialsConnectTools.SerialsGetItemInfo item)
	{
		// シリーズ商品一覧画面を表示する。
		StoreViewBuilder.BuildViewInfo buildInfo =
			StoreProductListView.createSerialIdInfo(StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW, item.name,
					StoreConfig.serialSortOrders, 50,
					this.buildInfo.createProductListViewInfo()
			).createBuildViewInfo(context, downloadManager, fileManager, databaseManager, purchaseContentsManager,
					downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);

		buildInfo.setPageTitle(item.name);
        // The page number reaches the product screen as its secondary text, or as null when no
        // number was given.
        buildInfo.setSecondaryText(pageNumber == null ? null : pageNumber.toString());
		// The field itself is overwritten, so after the first series is opened, SERIAL_ID stays
		// set for later taps too.
		if(listCreateType != StoreContentsArrayListCreater.ListCreateType.AUTHOR){
			listCreateType = StoreContentsArrayListCreater.ListCreateType.SERIAL_ID;
		}
		buildInfo.setListCreateType(listCreateType);
		StoreScreenBaseView authorProductsView = StoreViewBuilder.instance.buildView(StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW, buildInfo);
		addChild(authorProductsView);
	}

	@Override
	public void loadMore(ProgressListView.NotifyAddListItemResultListener addItemResultListener) {
		// The listener is stored before loading so the posted result can notify it; if a request
		// is already pending, loadSeries returns and this listener gets that request's result.
		this.addItemResultListener = addItemResultListener;

        loadSeries();
	}

	/**
	 * Builds the display list before posting, then updates the adapter and the paging state on the
	 * main thread.
	 */
	@Override
	public void onSuccess(int resultCode, final List<SerialsConnectTools.SerialsGetItemInfo> list, final int total) {
		// レスポンスを受信した時に、シリーズ一覧表示用のデータを作成します。
		LinkedList<SearchIndexContentsItem> seriesItems = null;
		if (list != null) {
			// The new page is appended and the whole list is rebuilt, sorted by title, so a second
			// page of 50 gives the adapter all 100 items.
			items.addAll(list);
			SearchConfig.SearchType searchType = SearchConfig.SearchType.TITLE;
			seriesItems = SearchUtils.buildSerialsResults(searchType, null, items, SearchConfig.comparatorFor(searchType), false);
		}

		final LinkedList<SearchIndexContentsItem> itemsToSet = seriesItems ;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Cleared before the detached check, so the in-flight mark is always detached.
				serialsConnect = null;
				if (detached) {
					// 画面が既に破棄されている場合は何もしない
					return;
				}

				hideProgress2();
				// A null list is handled like a failure: the progress list is told no items were
				// added.
				if(list==null){
					notifyAddItemResult(false);
					// The connect error is shown only when nothing is listed yet; rows from
					// earlier pages stay on screen.
					if(adapter.getCount()==0) {
						CustomizeSearchSeriesListViewBuildInfo.CustomizeSearchSeriesListErrorInfo errorInfo = buildInfo.getConnectErrorInfo();
						showErrorMessage(errorInfo.getMessageResId(), errorInfo.getActionResId());
					}
					return;
				}
				// Advancing by one moves the next request's start to the next value, while
				// loadedItemCount takes the total reported by the server.
				totalItemCount++;
				loadedItemCount=total;
				notifyAddItemResult(true);
				adapter.setItems(itemsToSet);
				// An empty result after setItems shows the no-item message instead of a blank
				// list.
				if(adapter.getCount()==0){
					CustomizeSearchSeriesListViewBuildInfo.CustomizeSearchSeriesListErrorInfo errorInfo = buildInfo.getNoItemErrorInfo();
					showErrorMessage(errorInfo.getMessageResId(), errorInfo.getActionResId());
				}
			}
		});
	}

	@Override
	public void onFailure(final int errorCode) {
		// Only error code -24 reads the maintenance message; it is read before posting, and every
		// other code leaves it null.
		final String maintenanceMessage = errorCode == -24 ? this.getMaintenanceMessage() : null;
		handler.post(new Runnable() {
			@Override
			public void run() {

				serialsConnect = null;
				if (detached) {
					// 画面が既に破棄されている場合は何もしない
					return;
				}
				hideProgress2();
				notifyAddItemResult(false);
				// With rows already listed, a failure only ends the load; with none, a null or
				// empty maintenance message shows the connect error resource, and any other
				// message is shown as text with the connect error's action.
				if(adapter.getCount()==0) {
					CustomizeSearchSeriesListViewBuildInfo.CustomizeSearchSeriesListErrorInfo errorInfo = buildInfo.getConnectErrorInfo();
					if(maintenanceMessage == null || maintenanceMessage.equals("")) {
						showErrorMessage(errorInfo.getMessageResId(), errorInfo.getActionResId());
						return;
					} else {
						showErrorText(maintenanceMessage, errorInfo.getActionResId());
						return;
					}
				}
			}
		});
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Dropping the adapter here does not stop a pending request; its result is dropped by the
		// detached checks in the posted runnables.
		if(adapter != null){
			adapter = null;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Only gaining focus is tracked; losing it sends nothing.
		if (! hasFocus) {
			return;
		}
		KarteConfig.action.trackView(context, "none", "イベントを送らない");
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 戻るキー押下をK.A.R.T.E.へ送信する。
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Trace for one back press: DOWN resets the flag, is sent and sets it; UP finds it
			// set, is not sent, and resets it, so only DOWN is tracked. An UP with no preceding
			// DOWN is sent. Each event still reaches super.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				keyEventLogged = false;
			}
			if (! keyEventLogged) {
				KarteConfig.action.trackKeyEvent(context, "none", "イベントを送らない", true, event.getAction());
				keyEventLogged = true;
			}
			if (event.getAction() == KeyEvent.ACTION_UP) {
				keyEventLogged = false;
			}
		}
		return super.dispatchKeyEvent(event);
	}


	/**
	 * Holds the message and action resources shown on connect failure and on an empty result, and
	 * passes them on to the series product screen.
	 */
	public static class CustomizeSearchSeriesListViewBuildInfo {

		class CustomizeSearchSeriesListErrorInfo {
			public int messageResId;
			public int actionResId;

			public CustomizeSearchSeriesListErrorInfo(int messageResId, int actionResId) {
				this.messageResId = messageResId;
				this.actionResId = actionResId;
			}

			public int getActionResId() {
				return actionResId;
			}

			public int getMessageResId() {
				return messageResId;
			}

			public void setActionResId(int actionResId) {
				this.actionResId = actionResId;
			}

			public void setMessageResId(int messageResId) {
				this.messageResId = messageResId;
			}
		}

		// 検索に失敗した時の情報のデフォルト値を設定します。
		public CustomizeSearchSeriesListErrorInfo connectErrorInfo = new CustomizeSearchSeriesListErrorInfo(R.string.connect_error_msg, -1);
		public CustomizeSearchSeriesListErrorInfo noItemErrorInfo = new CustomizeSearchSeriesListErrorInfo(R.string.no_item_found_product_list, -1);

		public CustomizeSearchSeriesListErrorInfo getConnectErrorInfo() {
			return connectErrorInfo;
		}

		public CustomizeSearchSeriesListErrorInfo getNoItemErrorInfo() {
			return noItemErrorInfo;
		}

		/**
		 * Replaces the object, unlike setConnectError, which changes the existing one in place and
		 * so also reaches anyone holding a reference to it.
		 */
		public void setErrorDisplay(int messageResId, int actionResId) {
			connectErrorInfo = new CustomizeSearchSeriesListErrorInfo(messageResId, actionResId);
		}

		public void setNoResultDisplay(int messageResId, int actionResId) {
			noItemErrorInfo = new CustomizeSearchSeriesListErrorInfo(messageResId, actionResId);
		}

		/**
		 * Copies the resource ids into a new product-list settings object, so later changes here
		 * do not reach screens already opened.
		 */
		public StoreProductListView.CustomizeProductListViewInfo createProductListViewInfo(){
            StoreProductListView.CustomizeProductListViewInfo buildInfo = new StoreProductListView.CustomizeProductListViewInfo();
            if(connectErrorInfo != null) {
                buildInfo.setConnectError(connectErrorInfo.getMessageResId(), connectErrorInfo.getActionResId());
            }
            if (noItemErrorInfo != null) {
                buildInfo.setNoItemError(noItemErrorInfo.getMessageResId(), noItemErrorInfo.getActionResId());
            }
            return buildInfo;

        }

		/**
		 * 検索に失敗した時のエラー情報を設定します.
		 * @param messageResId エラーメッセージのリソースID
		 * @param actionResId アクションボタンのリソースID
		 */
		public void setConnectError(int messageResId, int actionResId) {
			connectErrorInfo.setMessageResId(messageResId);
			connectErrorInfo.setActionResId(actionResId);
		}

		/**
		 * 検索結果がゼロ件時のエラー情報を設定します.
		 * @param messageResId エラーメッセージのリソースID
		 * @param actionResId アクションボタンのリソースID
		 */
		public void setNoItemError(int messageResId, int actionResId) {
			noItemErrorInfo.setMessageResId(messageResId);
			noItemErrorInfo.setActionResId(actionResId);
		}

	}

	/**
	 * Carries the error-display settings to BUILDER; the first constructor leaves them null, so
	 * BUILDER uses the defaults.
	 */
	public static class StoreSearchSeriesListViewBuildInfo extends StoreViewBuilder.BuildViewInfo {
		public final CustomizeSearchSeriesListViewBuildInfo customizeInfo;

		public StoreSearchSeriesListViewBuildInfo(Context context, MGDownloadManager downloadManager, MGFileManager fileManager, MGDatabaseManager databaseManager, MGPurchaseContentsManager purchaseContentsManager, MGDownloadServiceManager downloadServiceManager, MGTaskManager taskManager, NetworkConnection networkConnection, MGAccountManager accountManager, SyncManager syncManager, CoinManager coinManager) {
			super(context, downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
			customizeInfo = null;
		}

		public StoreSearchSeriesListViewBuildInfo(Context context, MGDownloadManager downloadManager, MGFileManager fileManager, MGDatabaseManager databaseManager, MGPurchaseContentsManager purchaseContentsManager, MGDownloadServiceManager downloadServiceManager, MGTaskManager taskManager, NetworkConnection networkConnection, MGAccountManager accountManager, SyncManager syncManager, CoinManager coinManager, CustomizeSearchSeriesListViewBuildInfo customizeInfo) {
			super(context, downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
			this.customizeInfo = customizeInfo;
		}

		public CustomizeSearchSeriesListViewBuildInfo getCustomizeInfo() {
			return customizeInfo;
		}
	}
}
