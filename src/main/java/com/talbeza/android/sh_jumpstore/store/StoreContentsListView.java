/*
 * Shows a store list of contents, titles or authors, and opens a detail or series screen when a
 * row is selected. createView builds the view, calls setManager to register the contents observer
 * and the update listener, then calls applyListParams, which sets the title, stores the list
 * parameters and starts createStoreArrayList. The list creator reports back through
 * contentsListCreatedListener, which posts to handler and binds the ids inside
 * purchaseContentsManager.runOnContentsList. Later observer and listener callbacks either rebuild
 * the list or only refresh the adapter. The shared detached flag makes every callback stop once
 * onDetachedFromWindow has released the views and managers.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;
import android.database.DataSetObservable;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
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
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.news.NewsPvListView;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.widget.BackGroundDecoratedFrameLayout;
import com.talbeza.android.util.ImageViewUtil;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

// コンテンツ一覧、タイトル一覧、著者一覧を表示する画面。
public class StoreContentsListView extends StoreScreenBaseUseDownloadView {
	// 画面上部のタイトルを表示するかどうか
	public boolean titleVisible = true;

	/**
	 * Used by the constructor to inflate the store_screen layout.
	 */
	public LayoutInflater layoutInflater;
	/**
	 * Inflated layout holding every child view below; it is added to this view at the end of the
	 * constructor.
	 */
	public ViewGroup rootView;
	// 一覧のインデックス文字
	public TextView indexTextView;
	/**
	 * Shown or hidden only through setTitleVisible.
	 */
	public BackGroundDecoratedFrameLayout titleBackground;
	public TextView titleView;
	public ProgressBar progressBar;
	/**
	 * Container that listView and indexTextView are removed from and re-added to each time a list
	 * is bound.
	 */
	public FrameLayout listBackground;
	public StoreListView listView;

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the view, so
	 * posted adapter and list work runs on that thread.
	 */
	public final Handler handler = new Handler();
	/**
	 * Notified after each non-empty list is bound to the adapter.
	 */
	public final DataSetObservable dataSetObservable = new DataSetObservable();

	/**
	 * Receives each finished list from listCreater. The detached check and stopThread run on the
	 * calling thread, while the view work is posted to handler.
	 */
	public final StoreContentsArrayListCreater.ContentsListCreatedListener contentsListCreatedListener =
	new StoreContentsArrayListCreater.ContentsListCreatedListener() {
		@Override
		public void onContentsListCreated(final StoreContentsArrayListCreater.ListCreateType type, Object keyword,
				  final List<StoreListViewAdapter.ContentIdWithIndex> contentIds) {
			if (detached) {
				return;
			}
			if (listCreater == null) {
				return;
			}
			// The creator thread is stopped as soon as a result arrives, so one createContentsList
			// request delivers one list.
			listCreater.stopThread();
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Checked again because the view can be detached between the post and the run.
					if (detached) {
						return;
					}
					MGContentsManager.ContentsListOperationRunner runner = new MGContentsManager.ContentsListOperationRunner() {
						@Override
						public int run(List<MGOnlineContentsListItem> contentsList) {
							// Ids are stored before the listView check, so hasPendingAction and
							// shouldObserveDownloads see the newest ids even after a detach; -1 is
							// returned once listView has been released.
							StoreContentsListView.this.contentIds = contentIds;
							if(listView == null){
								return -1;
							}
							// Both views are taken out first because addView throws
							// IllegalStateException for a child that still has a parent. Re-adding
							// them afterwards also puts indexTextView above listView, and only
							// when there are rows.
							ViewGroup listParent = (ViewGroup) listView.getParent();
							if (listParent != null) {
								listParent.removeView(listView);
								listParent.removeView(indexTextView);
							}
							if (contentIds.isEmpty()) {
								// While contents are still updating, an empty result leaves the
								// list as it is instead of showing the no-items message that may
								// soon be wrong.
								if (!purchaseContentsManager.isUpdatingContents()){
									showEmptyMessageOf(StoreContentsListView.this);
								}
							} else {
								listView.setDividerHeight(context.getResources().getDimensionPixelSize(R.dimen.default_listview_divider_height));
								listView.setEnabled(true);
								indexTextView.bringToFront();
								indexTextView.getBackground().setAlpha(context.getResources().getInteger(R.integer.product_list_index_string_alpha));
								// The first non-empty result fixes the row layout and the
								// selection listener. TITLE and AUTHOR lists use product_listitem,
								// open a SeriesAuthorListView and get the scroll listener that
								// drives the index label. Other lists use store_listitem and open
								// a ContentsDetailView.
								if (adapter == null) {
									StoreListViewAdapter.OnListSelectedListener listener;
									if (type == StoreContentsArrayListCreater.ListCreateType.TITLE ||
											type == StoreContentsArrayListCreater.ListCreateType.AUTHOR) {
										adapter = new StoreListViewAdapter(context, R.layout.product_listitem, contentIds, fileManager, purchaseContentsManager, syncManager);
										listener = seriesSelectedListener;
									} else {
										adapter = new StoreListViewAdapter(context, R.layout.store_listitem, contentIds, fileManager, purchaseContentsManager, syncManager);
										listener = itemSelectedListener;
									}
									listView.setAdapter(adapter);
									if (type == StoreContentsArrayListCreater.ListCreateType.TITLE ||
											type == StoreContentsArrayListCreater.ListCreateType.AUTHOR) {
										listView.setStoreListViewOnScrollListener(scrollListener);
									}
									adapter.setListSelectedListener(listener);
									adapter.setLookInsideButtonListener(storeCommon.lookInsideButtonListener);
									adapter.setPriceButtonListener(storeCommon.priceButtonListener);
								} else {
									// Later results reuse the adapter and only swap its ids;
									// setAdapter is called again so listView shows this adapter
									// even if another adapter was set on it in the meantime.
									listView.setAdapter(adapter);
									adapter.replaceContentIds(contentIds);
								}
								registerDownloadObserver();
								dataSetObservable.notifyChanged();
							}
							listBackground.addView(listView);
							// 空のときはindexTextViewを追加しない。
							if (! contentIds.isEmpty()) {
								listBackground.addView(indexTextView);
							}
							// 更新中でなければプログレスを非表示にする。
							if (! purchaseContentsManager.isUpdatingContents() || MGConnectionManager.isNetworkOffline() ) {
								setProgressVisibility(StoreContentsListView.this, View.GONE);
							}
							return 0;
						}
					};
					purchaseContentsManager.runOnContentsList(runner);
				}
			});
		}
	};

	/**
	 * Keeps the index label in step with the first visible row. setText is called only when the
	 * label differs, so scrolling within one index group does not reset the text on every frame.
	 */
	public final StoreListView.StoreListOnScrollListener scrollListener = new StoreListView.StoreListOnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				     int visibleItemCount, int totalItemCount) {
			// Without an adapter there are no labels to read.
			if (adapter == null) return;
			String labelStr = adapter.getContentIdWithIndex(firstVisibleItem).getLabel();
			if (indexTextView.getText() == null || ! labelStr.equals(indexTextView.getText())){
				indexTextView.setText(labelStr);
			}
		}
	};


	/**
	 * Row taps in plain content lists open the contents detail screen for the tapped item.
	 */
	public final StoreListViewAdapter.OnListSelectedListener itemSelectedListener = new StoreListViewAdapter.OnListSelectedListener() {
		@Override
		public void onItemSelected(MGOnlineContentsListItem contentsItem) {
			final ContentsDetailView newView =
					(ContentsDetailView)createSubView(StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, contentsItem, null);
			detailView = newView;
			// Cover state is cleared only when addChild() reports that the sub view was added.
			// The new view is kept in detailView even when it was not pushed.
			boolean viewAdded = addChild(newView);
			if (viewAdded) {
				clearCoverState();
			}
		}
	};

	/**
	 * Row taps in title and author lists open a series list built from the tapped item. As with
	 * detail views, the adapter is stopped only when addChild reports the view was added.
	 */
	public final StoreListViewAdapter.OnListSelectedListener seriesSelectedListener = new StoreListViewAdapter.OnListSelectedListener() {
		@Override
		public void onItemSelected(MGOnlineContentsListItem contentsItem) {
			final SeriesAuthorListView newView =
					(SeriesAuthorListView)createSubView(StoreConfig.StoreScreenType.SERIES_AUTHOR_CONTENTS_LIST_VIEW, (Object) contentsItem, null);
			seriesAuthorView = newView;
			boolean viewAdded = addChild(newView);
			if (viewAdded) {
				clearCoverState();
			}
		}
	};

	/**
	 * Both sub views are kept so that pauseContent can pause them and onDetachedFromWindow can
	 * release their images.
	 */
	public SeriesAuthorListView seriesAuthorView;
	public ContentsDetailView detailView;
	// リストの作成を行うクラス
	public StoreContentsArrayListCreater listCreater;
	/**
	 * Created on the first non-empty list and reused for every later list.
	 */
	public StoreListViewAdapter adapter;

	// リストアダプターに保持させるコンテンツIDと画面で使うラベルを組にしたListオブジェクト
	public List<StoreListViewAdapter.ContentIdWithIndex> contentIds;

	/**
	 * Registered with storeCommon in setManager and cleared on detach. Structural changes rebuild
	 * the list, content updates only refresh the adapter, and status or refresh events switch
	 * download observing off or on.
	 */
	public final StoreCommon.NotifyUpdateListListener notifyUpdateListener = new StoreCommon.NotifyUpdateListListener() {

		@Override
		public boolean shouldSkipUpdate() {
			// Returns true after detach, which tells the caller to skip updates for this view.
			return detached;
		}

		@Override
		public void onListChanged() {
			createStoreArrayList();
			return;
		}

		@Override
		public void onUpdateComplete() {
			notifyAdapterChanged();
			return;
		}

		@Override
		public void onItemUpdated(MGLightContentsListItem itemInfoAndPreviewInfo) {
			return;
		}

		@Override
		public void onContentsStatusChanged(String contentsId) {
			unregisterDownloadObserverIfInactive();
		}

		@Override
		public void onRefreshRequested() {
			registerDownloadObserver();
			return;
		}

		@Override
		public void onContentsUpdated(String contentsId) {
			notifyAdapterChanged();
			return;
		}
	};

	/**
	 * Registered on purchaseContentsManager in setManager and removed on detach. Only
	 * contents-list-received notifications are handled.
	 */
	public final Observer contentsListObserver = new Observer() {
		@Override
		public void update(Observable observable, Object observerInfoObj) {
			if (detached) {
				return;
			}
			// The cast assumes every notification from this observable carries an
			// ObserverNotificationInfo; any other type throws ClassCastException.
			ObserverNotificationInfo observerInfo = (ObserverNotificationInfo)observerInfoObj;
			if (observerInfo.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
				return;
			}
			// Intermediate pages are skipped; the list is rebuilt only on a refresh or on the last
			// page. When requestType is 3 and rows are already shown, only the adapter is
			// refreshed and no rebuild happens.
			if (observerInfo.contentsListReceivedInfo.refreshed || !observerInfo.contentsListReceivedInfo.hasMore) {
				if (observerInfo.contentsListReceivedInfo.requestType == 3
						&& contentIds != null && !contentIds.isEmpty()) {
					notifyAdapterChanged();
				} else {
					createStoreArrayList();
				}
			}

			// コンテンツ一覧の取得を開始したときはプログレス表示 & 取得が終了したときはプログレスを非表示にする。
			if (titleVisible) {
				// With titleVisible, the last page hides the spinner, and a page served from cache
				// while more pages are pending shows it.
				if (!observerInfo.contentsListReceivedInfo.hasMore) {
					setProgressVisibility(StoreContentsListView.this, View.GONE);
				} else if (observerInfo.contentsListReceivedInfo.fromCache) {
					setProgressVisibility(StoreContentsListView.this, View.VISIBLE);
				}
			}
		}
	};

	// コンテンツリストの出し分け等の指定
	public StoreContentsArrayListCreater.ListCreateType listCreateType;
	/**
	 * Along with the fields around it, set by applyListParams and read again on every
	 * createStoreArrayList, so each rebuild repeats the same query.
	 */
	public String keyword;
	public SLIM_CONFIG.TagGroupType tagGroupType;
	public String tagValue;
	public Comparator<MGOnlineContentsListItem> sortComparator; 

	// コンストラクタ
	public StoreContentsListView(Context context, StoreConfig.StoreScreenType type){
		super(context);
		layoutInflater =
			(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent so that its own root is added to this view by addView below.
		rootView = (ViewGroup)layoutInflater.inflate(R.layout.store_screen, null);

		indexTextView = (TextView)rootView.findViewById(R.id.product_list_index_text);

		// タイトル一覧と著者一覧ではインデックス文字を表示する
		if (type == StoreConfig.StoreScreenType.TITLE_LIST_VIEW ||
				type == StoreConfig.StoreScreenType.AUTHOR_LIST_VIEW ) {
			// Other screen types keep whatever visibility the layout declares for the index text.
			indexTextView.setVisibility(View.VISIBLE);
		}

		titleBackground = (BackGroundDecoratedFrameLayout)rootView.findViewById(R.id.store_screen_title_background);
		titleView = (TextView)rootView.findViewById(R.id.store_screen_title);
		progressBar = (ProgressBar)rootView.findViewById(R.id.store_screen_progress_bar);
		listBackground = (FrameLayout)rootView.findViewById(R.id.product_list_background);
		listView = (StoreListView)rootView.findViewById(R.id.product_list_list_view);
		// Fast scrolling pairs with the index label for long title and author lists.
		listView.setFastScrollEnabled(true);
		addView(rootView);
	}

	/**
	 * Releases the list and passes the pause on to any open sub view.
	 */
	@Override
	public void pauseContent() {
		if (listView != null) {
			listView.release();
		}
		if (detailView != null) {
			detailView.onPause();
		}
		if (seriesAuthorView != null) {
			seriesAuthorView.pauseContent();
		}
	}

	@Override
	public void performPendingAction() {
		// Starts downloads that are waiting, then posts an adapter refresh so the rows show their
		// new download state.
		StoreUtils.startWaitingDownloads(null, purchaseContentsManager);
		notifyAdapterChanged();
	}

	@Override
	public boolean hasPendingAction() {
		// Computed from contentIds, which holds the last list delivered by
		// contentsListCreatedListener.
		return StoreUtils.isAnyContentDownloadWaiting(contentIds);
	}

	@Override
	public boolean shouldObserveDownloads() {
		return StoreUtils.isAnyContentDownloading(contentIds);
	}

	// Viewを作成するビルダー
	public static final StoreViewBuilder.ViewBuilder CONTENTS_LIST_VIEW_BUILDER =
	// コンテンツリスト表示(画面上部のタイトルなし)
	new StoreViewBuilder.ViewBuilder() {
		@Override
		public StoreConfig.StoreScreenType getScreenType() {
			return StoreConfig.StoreScreenType.CONTENTS_LIST_VIEW;
		}

		@Override
		public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
			StoreContentsListView newView = createView(buildViewInfo, StoreConfig.StoreScreenType.CONTENTS_LIST_VIEW);
			setTitleVisible(newView, false);
			return newView;
		}
	};
	public static final StoreViewBuilder.ViewBuilder CONTENTS_LIST_WITH_TITLE_BUILDER =
	// コンテンツリスト表示(画面上部のタイトル 表示)
	new StoreViewBuilder.ViewBuilder() {
		@Override
		public StoreConfig.StoreScreenType getScreenType() {
			return StoreConfig.StoreScreenType.CONTENTS_LIST_VIEW_WITH_TITLE;
		}

		@Override
		public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
			return createView(buildViewInfo, StoreConfig.StoreScreenType.CONTENTS_LIST_VIEW_WITH_TITLE);
		}
	};

	public static final StoreViewBuilder.ViewBuilder TITLE_LIST_VIEW_BUILDER =
	// タイトル一覧
	new StoreViewBuilder.ViewBuilder() {
		@Override
		public StoreConfig.StoreScreenType getScreenType() {
			return StoreConfig.StoreScreenType.TITLE_LIST_VIEW;
		}

		@Override
		public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
			// タイトルバー部分を非表示に
			StoreContentsListView newView = createView(buildViewInfo, StoreConfig.StoreScreenType.TITLE_LIST_VIEW);
			setTitleVisible(newView, false);
			return newView;

		}
	};

	public static final StoreViewBuilder.ViewBuilder AUTHOR_LIST_VIEW_BUILDER =
	// 著者一覧
	new StoreViewBuilder.ViewBuilder() {
		@Override
		public StoreConfig.StoreScreenType getScreenType() {
			return StoreConfig.StoreScreenType.AUTHOR_LIST_VIEW;
		}

		@Override
		public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
			// タイトルバー部分を非表示に
			StoreContentsListView newView = createView(buildViewInfo, StoreConfig.StoreScreenType.AUTHOR_LIST_VIEW);
			setTitleVisible(newView, false);
			return newView;

		}
	};

	@Override
	public void onAttachedToWindow() {
		// Cleared before super so a view that is attached again accepts callbacks.
		detached = false;
		super.onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow() {
		// Set first, so runnables already posted to handler and late observer calls return without
		// touching the views released below.
		detached = true;
		if (storeCommon != null) {
			storeCommon.setListener((StoreCommon.NotifyUpdateListListener)null);
			storeCommon = null;
		}

		if (listCreater != null) {
			// Stops any list build in progress so its listener cannot fire for a view that is
			// going away.
			listCreater.stopThread();
			listCreater = null;
		}

		if (detailView != null) {
			ImageViewUtil.releaseImageViews(detailView);
			detailView = null;
		}

		if (seriesAuthorView != null) {
			ImageViewUtil.releaseImageViews(seriesAuthorView);
			seriesAuthorView = null;
		}

		if (purchaseContentsManager != null) {
			// Without this removal, the manager would keep a reference to this view through the
			// observer after it leaves the window.
			purchaseContentsManager.deleteObserver(contentsListObserver);
		}
		if (listView != null){
			listView.release();
			// listView is set to null, and run() checks for this and stops with -1 instead of
			// touching a released list.
			listView = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void onWindowVisibilityChanged(int visibility){
		super.onWindowVisibilityChanged(visibility);
		// Showing the window restarts the adapter and refreshes its rows; hiding it stops the
		// adapter through clearCoverState. setVisibility below uses the same rule.
		if(visibility == View.VISIBLE){
			if (adapter != null) adapter.start();
			notifyAdapterChanged();
		} else {
			clearCoverState();
		}
	}

	/**
	 * Must run before applyListParams, because createStoreArrayList uses the listCreater made
	 * here; createView keeps that order. storeCommon is used directly after super.setManager, so
	 * super must have set it.
	 */
	@Override
	public void setManager(MGDownloadManager downloadManager,
					MGFileManager fileManager,
					MGDatabaseManager databaseManager,
					MGPurchaseContentsManager purchaseContentsManager,
					MGDownloadServiceManager downloadSerivceManager,
					MGTaskManager taskManager,
					NetworkConnection networkConnection,
					MGAccountManager accountManager,
					SyncManager syncManager,
					CoinManager coinManager) {
		super.setManager(downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadSerivceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
		// Registers for contents-list notifications; the matching deleteObserver is in
		// onDetachedFromWindow.
		this.purchaseContentsManager.addObserver(contentsListObserver);
		listCreater = new StoreContentsArrayListCreater(this.purchaseContentsManager,context);
		storeCommon.setListener(notifyUpdateListener);
	}
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			if (adapter != null) adapter.start();
			notifyAdapterChanged();
		} else {
			clearCoverState();
		}
	}

	// 表示状態に応じてサブビューとリストを更新します。
	@Override
	public void refreshCurrent(){
		// When visible, an open detail view is told the update finished and a series view
		// refreshes fully. When not visible, the list adapter is restarted and a series view
		// refreshes only if it is itself visible.
		if (isVisibleToUser()) {
			if (detailView != null) {
				detailView.onUpdateComplete();
			}
			if (seriesAuthorView != null) {
				seriesAuthorView.refreshCurrent();
			}
		} else {
			if (listView != null) {
				listView.startAdapter();
			}
			if (detailView != null) {
				detailView.onUpdateComplete();
			}
			if (seriesAuthorView != null) {
				seriesAuthorView.refreshIfVisible();
			}
		}
	}

	/**
	 * This view does nothing on this call; its list refreshes through the observer and the update
	 * listener.
	 */
	@Override
	public void refreshIfVisible() {
	}

	// 一覧の表示条件を設定し、リストを作成する
	public final void applyListParams(StoreContentsArrayListCreater.ListCreateType type,
					String keyword,
					String tagGroupName,
					String tag,
					String title,
					String title2,
					Comparator<MGOnlineContentsListItem> sortComparator) {

		// Maps store-front tags to toolbar title strings. The tag is upper-cased before matching,
		// so a tag of "free" matches "FREE" and sets store_toolbar_free.
		List<Pair<String, Integer>> getToolBar = Arrays.asList(Pair.create("NEW",
			R.string.store_toolbar_new),
			Pair.create("FEATURED",
				R.string.store_toolbar_recommend),
			Pair.create("FREE",
				R.string.store_toolbar_free),
			Pair.create("POPULAR",
				R.string.store_toolbar_popular));
		// Maps each content type to its title string; the matching entry is found from the parsed
		// tag.
		List<Pair<MGOnlineContentsListItem.ContentsType, Integer>> getContentsType
			= Arrays.asList(Pair.create(MGOnlineContentsListItem.ContentsType.bunko, R.string.content_type_title_bunko),
			Pair.create(MGOnlineContentsListItem.ContentsType.comic, R.string.content_type_title_comic),
			Pair.create(MGOnlineContentsListItem.ContentsType.magazine, R.string.content_type_title_magazine),
			Pair.create(MGOnlineContentsListItem.ContentsType.novel, R.string.content_type_title_novel),
			Pair.create(MGOnlineContentsListItem.ContentsType.sound, R.string.content_type_title_sound),
			Pair.create(MGOnlineContentsListItem.ContentsType.video, R.string.content_type_title_video),
			Pair.create(MGOnlineContentsListItem.ContentsType.wallpaper, R.string.content_type_title_wallpaper));

		if (titleVisible) {
			if (title != null) {
				titleView.setText(title);
			} else if (type != StoreContentsArrayListCreater.ListCreateType.SEARCH) {
				// 検索結果ではタイトルをセットしない
				SLIM_CONFIG.TagGroupType titleTagGroupType = SLIM_CONFIG.TagGroupType.fromString(tagGroupName);
				if (titleTagGroupType == SLIM_CONFIG.TagGroupType.STORE_FRONT) {
					// 新作、おすすめ、無料、ランキング
					for (Pair<String, Integer> pair : getToolBar) {
						String list = pair.first;
						int resourceId = pair.second;
						// With no match the loop ends and the title text stays as it was.
						if (list.equals(tag.toUpperCase())) {
							titleView.setText(context.getString(resourceId));
							break;
						}
					}
				} else if (titleTagGroupType == SLIM_CONFIG.TagGroupType.CONTENT_TYPE) {
					// コンテンツタイプ
					MGOnlineContentsListItem.ContentsType list = MGOnlineContentsListItem.parseContentsType(tag);
					for (Pair<MGOnlineContentsListItem.ContentsType, Integer> pair : getContentsType) {
						MGOnlineContentsListItem.ContentsType contentsType = pair.first;
						int resourceId = pair.second;
						if (contentsType == list) {
							titleView.setText(context.getString(resourceId));
							break;
						}
					}
				} else if (titleTagGroupType == SLIM_CONFIG.TagGroupType.SEARCH_LIST_ITEMS) {
					// 検索結果一覧 タイトルをセットする
					String displayMode = String.valueOf(-1);
					Integer year = -1;
					StringTokenizer st_displayMode = new StringTokenizer(tag,"\u2503");

					if (st_displayMode.hasMoreTokens()) {
						displayMode = st_displayMode.nextToken();
					}
					if(st_displayMode.hasMoreTokens()){
						String inputDate = st_displayMode.nextToken();
						try {
							year = Integer.valueOf(inputDate);
						} catch (NumberFormatException e) {
						}
					}
					if (st_displayMode.hasMoreTokens()) {
						String yearmonths = st_displayMode.nextToken();
						StringTokenizer st_year_month = new StringTokenizer(yearmonths,"_");
						if(st_year_month.hasMoreTokens()){
							st_year_month.nextToken();
						}
						if(st_year_month.hasMoreTokens()){
							st_year_month.nextToken();
						}
					}

					if (!displayMode.equals(String.valueOf(-1))) {
						titleView.setText(displayMode);
					}

				}
			}

		}

		// Null when no tag group name is given, so lists built without a tag group store a null
		// tagGroupType.
		SLIM_CONFIG.TagGroupType tagGroupType = tagGroupName != null ?
		SLIM_CONFIG.TagGroupType.fromString(tagGroupName) : null;

		this.listCreateType = type;
		this.keyword = keyword;
		this.tagGroupType = tagGroupType;
		this.tagValue = tag;
		this.sortComparator = sortComparator;
		// The list is rebuilt at once with the new parameters; its result comes back through
		// contentsListCreatedListener.
		createStoreArrayList();
	}

	/**
	 * Does nothing when the progress bar is null.
	 */
	public static void setProgressVisibility(StoreContentsListView view, int visibility) {
		if (view.progressBar != null) {
			view.progressBar.setVisibility(visibility);
		}
	}

	// 一覧が空のときのメッセージを表示する
	public static void showEmptyMessageOf(StoreContentsListView view) {
		int messageId;
		if (view.listCreateType == StoreContentsArrayListCreater.ListCreateType.TAGGROUP) {
			messageId = R.string.no_item_found;
			if (!view.networkConnection.checkNetworkConnection()) {
				messageId = R.string.CONTENTS_DOWNLOAD_ERROR;
			}
		} else {
			messageId = R.string.search_result_none;
		}
		Context context = view.context;
		StoreUtils.setSingleItemAdapter(context, view.listView, context.getString(messageId));
	}


	/**
	 * Builds a sub screen sharing this view's managers. The meaning of o1 and o2 depends on
	 * screenType; a wrong argument type throws ClassCastException at the matching cast.
	 */
	public final StoreScreenBaseView createSubView(StoreConfig.StoreScreenType screenType, Object o1, Object o2){
		StoreViewBuilder.BuildViewInfo buildViewInfo = new StoreViewBuilder.BuildViewInfo(
			context,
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
		if (screenType == StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW) {
			// 作品詳細画面
			buildViewInfo.setSecondaryText(((MGOnlineContentsListItem)o1).contentsId);

		} else if (screenType == StoreConfig.StoreScreenType.SERIES_AUTHOR_CONTENTS_LIST_VIEW) {
			// 作品一覧
			buildViewInfo.setContentsItem((MGOnlineContentsListItem) o1);
			buildViewInfo.setListType(SeriesAuthorListView.ListType.SERIES_LIST);

		} else {
			// Any other screen type takes o1 as a keyword string and o2 as a news list type.
			buildViewInfo.setKeyword((String) o1);
			buildViewInfo.setNewsPvListType((NewsPvListView.NewsPvListType)o2);
		}
		return StoreViewBuilder.instance.buildView(screenType, buildViewInfo);
	}

	/**
	 * Builds the view, wires the managers, applies the list parameters (which starts the first
	 * list build) and then sets the child container that sub screens are added to.
	 */
	public static StoreContentsListView createView(StoreViewBuilder.BuildViewInfo buildViewInfo,
													StoreConfig.StoreScreenType screenType){
		StoreContentsListView newView =
			new StoreContentsListView(buildViewInfo.getContext(), screenType);
		newView.setManager(buildViewInfo.getDownloadManager(),
				buildViewInfo.getFileManager(),
				buildViewInfo.getDatabaseManager(),
				buildViewInfo.getPurchaseContentsManager(),
				buildViewInfo.getDownloadServiceManager(),
				buildViewInfo.getTaskManager(),
				buildViewInfo.getNetworkConnection(),
				buildViewInfo.getAccountManager(),
				buildViewInfo.getSyncManager(),
				buildViewInfo.getCoinManager());
		StoreContentsArrayListCreater.ListCreateType listCreateType =
			buildViewInfo.getListCreateType();
		// 一覧の種類(列挙子の順番)によって渡すパラメータを変える
		switch(listCreateType.ordinal()){
		case 2:
		case 5:
		case 6:
			newView.applyListParams(listCreateType,
					null,
					buildViewInfo.getKeyword().toString(),
					buildViewInfo.getSecondaryText().toString(),
					buildViewInfo.getPageTitle(),
					null,
					buildViewInfo.getSortComparator());
			break;
		case 7:
			newView.applyListParams(listCreateType,
					(String)buildViewInfo.getKeyword(),
					null,
					null,
					buildViewInfo.getPageTitle(),
					buildViewInfo.pageSubtitle,
					buildViewInfo.getSortComparator());
			break;
		case 8:
			newView.applyListParams(listCreateType,
					null,
					null,
					null,
					buildViewInfo.getPageTitle(),
					null,
					buildViewInfo.getSortComparator());
			break;
		default:
			newView.applyListParams(listCreateType,
					(String)buildViewInfo.getKeyword(),
					null,
					null,
					buildViewInfo.getPageTitle(),
					null,
					buildViewInfo.getSortComparator());
		}

		newView.setChildContainer(buildViewInfo.getContainer());
		return newView;
	}

	/**
	 * Also records the flag, which decides whether applyListParams sets a title and whether the
	 * list code shows the progress bar.
	 */
	public static void setTitleVisible(StoreContentsListView view, boolean titleVisible) {
		view.titleVisible = titleVisible;
		if (titleVisible == true) {
			view.titleBackground.setVisibility(View.VISIBLE);
		} else {
			view.titleBackground.setVisibility(View.GONE);
		}
	}

	// リストの作成
	public final void createStoreArrayList(){
		// The spinner is shown only when the title area is visible, because the progress bar is
		// part of that title area's logic here.
		if (titleVisible && progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		// NOTIFIED_SEQUEL_CONTENTS lists are never built here; only an error is logged, so no
		// result reaches contentsListCreatedListener.
		if (listCreateType != StoreContentsArrayListCreater.ListCreateType.NOTIFIED_SEQUEL_CONTENTS) {
			listCreater.createContentsList(listCreateType, keyword, tagGroupType, tagValue,
					null,
					sortComparator,
					contentsListCreatedListener,null);
		} else {
			Log.e("PUBLIS", "StoreContentsListView:createStoreArrayList() NOTIFIED_SEQUEL_CONTENTS is not supported.");
		}
	}

	// アダプターの更新をUIスレッドに投げる
	public final void notifyAdapterChanged() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Stops the adapter; onWindowVisibilityChanged and setVisibility start it again when the view
	 * is shown.
	 */
	public final void clearCoverState() {
		if (adapter != null) {
			adapter.stop();
		}
	}

}
