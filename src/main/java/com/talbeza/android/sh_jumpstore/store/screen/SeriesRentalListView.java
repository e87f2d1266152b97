/*
 * Shows a three-column grid of series rental works loaded page by page from the network, with an
 * optional banner above it. onReload starts a coin (medal) fetch and the first page of works, and
 * the first page also requests portal-screen banner data; whichever of those two first-page
 * results arrives second calls refreshView, which builds the banner and fills the adapter, or
 * waits for the coin info through pendingRefresh. Scrolling to the bottom calls loadNextPage,
 * which appends one further page at a time, tracked by loadedPage and requestedPage. Touch and
 * scroll listeners report scroll start and end to the pager listener and send titlebar messages
 * through handler. While resumed, the view registers in StoreUtils so medal recovery refreshes its
 * icons.
 */
package com.talbeza.android.sh_jumpstore.store.screen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.WorksInfo;
import com.talbeza.android.sh_jumpstore.common.connect.PortalScreenConnect;
import com.talbeza.android.sh_jumpstore.common.connect.WorksInfoConnect;
import com.talbeza.android.sh_jumpstore.pagerview.PagerView;
import com.talbeza.android.sh_jumpstore.store.SeriesRentalRecyclerAdapter;
import com.talbeza.android.sh_jumpstore.store.StoreConfig;
import com.talbeza.android.sh_jumpstore.store.StoreScreenBaseView;
import com.talbeza.android.sh_jumpstore.store.StoreUtils;
import com.talbeza.android.sh_jumpstore.store.StoreViewBuilder;
import com.talbeza.android.sh_jumpstore.store.topscreen.BannerList;
import com.talbeza.android.sh_jumpstore.store.topscreen.PortalScreenInfo;
import com.talbeza.android.sh_jumpstore.store.topscreen.ScrollSampleImages;
import com.talbeza.android.sh_jumpstore.widget.CustomProgressBarLayout;
import com.talbeza.android.util.DateUtils;
import com.talbeza.android.util.ScreenUtils;

import java.util.List;

/**
 * シリーズレンタル作品の一覧画面
 */
public class SeriesRentalListView extends StoreScreenBaseView {

	/**
	 * Creates this screen for StoreViewBuilder: it sets the managers, inflates the layout,
	 * attaches the scroll and touch listeners, and builds the adapter. The screen starts by
	 * showing the no-item message until a load result replaces it.
	 */
	public static final StoreViewBuilder.ViewBuilder VIEW_BUILDER = new StoreViewBuilder.ViewBuilder() {

		@Override
		public StoreConfig.StoreScreenType getScreenType() {
			return StoreConfig.StoreScreenType.SERIES_RENTAL_LISTVIEW;
		}

		@Override
		public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo i) {

			SeriesRentalListView view = new SeriesRentalListView(i.getContext());
			// The managers must be set before any load, because onReload and refreshView read
			// coinManager.
			view.setManager(i.getDownloadManager(), i.getFileManager(), i.getDatabaseManager(), i.getPurchaseContentsManager(), i.getDownloadServiceManager(), i.getTaskManager(),
						i.getNetworkConnection(), i.getAccountManager(), i.getSyncManager(), i.getCoinManager());
			view.setChildContainer(i.getContainer());

			LayoutInflater inflater = (LayoutInflater) i.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.series_rental_list_view, null);

			view.addView(layout);

			// エラー画像を設定.
			view.errorView = layout.findViewById(R.id.error_view);
			// 一覧・バナー・プログレスの各ビューを設定.
			view.scrollView = (NestedScrollView) layout.findViewById(R.id.series_rental_scroll);
			// The scroll listener drives paging and titlebar direction, and the touch listener
			// detects when a scroll has finished.
			view.scrollView.setOnScrollChangeListener(view.onScrollListenner);
			view.scrollView.setOnTouchListener(view.touchListenner);
			view.containerLayout = (FrameLayout) layout.findViewById(R.id.series_rental_banner);
			view.progressLayout = (CustomProgressBarLayout) layout.findViewById(R.id.progressBar);
			view.adapter = new SeriesRentalRecyclerAdapter(3, i.getContext());
			view.adapter.sortType = SortType.NEW_ARRIVAL;
			RecyclerView list = (RecyclerView) layout.findViewById(R.id.series_rental_list);
			// Lays out three items per row.
			list.setLayoutManager(new GridLayoutManager(i.getContext(), 3));
			list.setAdapter(view.adapter);
			view.showErrorView(R.string.no_item_found, R.drawable.search_chopper);

			return view;
		}

	};

	public enum SortType {
		NONE,
		LAST_READ_DATE,
		TITLE,
		NEW_ARRIVAL;
	}

	/**作品の取得状況*/
	private enum GetDataStatus {
		/**
		 * 何らからのデータを取得できた
		 */
		SUCCESS_HAS_DATA,
		/**
		 *  一応通信はできたがデータがからだった場合
		 */
		SUCCESS_NO_DATA,
		/********
		 * 作品一覧を表示させるためのエラー
		 */
		ERROR;

	}

	/**
	 * Paging counters: loadNextPage proceeds only when the last requested page has been loaded,
	 * so only one next page is requested at a time.
	 */
	public int loadedPage = 1;
	/**
	 * requestedPage runs ahead of loadedPage while a page is in flight. For example, loadedPage 2
	 * and requestedPage 3 means page 3 is still loading.
	 */
	public int requestedPage = 1;
	/**
	 * Makes the offline toast in loadNextPage appear once per offline stretch. It is reset as soon
	 * as a check finds the network online.
	 */
	public boolean loadErrorShown = false;

	// 作品なしを表示するビュー
	public View errorView = null;
	//スクロールを監視するレイアウト
	public NestedScrollView scrollView = null;
	// 作品一覧を保持するAdapter
	public SeriesRentalRecyclerAdapter adapter = null;
	// プログレスバーとかだす用のレイアウト
	public CustomProgressBarLayout progressLayout = null;
	//作品リストの取得結果
	public List<WorksInfo.WorkData> worksList;
	//バナー情報
	public BannerList.ScrollSampleImagesBanner banner;
	/**
	 * コイン情報を取得中かどうか
	 */
	public boolean worksPending;
	/**
	 * worksPendingなときにrefreshViewを呼び出したかどうか
	 */
	public boolean pendingRefresh;
	/**
	 * バナーを配置するレイアウト
	 */
	public FrameLayout containerLayout;

	/**
	 * ポータル画面の取得状況
	 */
	public GetDataStatus portalStatus;
	/**
	 * 作品リストの取得状況
	 */
	public GetDataStatus worksStatus;

	/**
	 * The views, adapter and listeners are assigned by VIEW_BUILDER after construction, so they
	 * are still null here.
	 */
	public SeriesRentalListView(Context context) {
		super(context);

		long now = System.currentTimeMillis();
		SortType sortType = SortType.NEW_ARRIVAL;
	}

	/**
	 * Gives the static nested listeners access to the coinManager field of a given view.
	 */
	public static CoinManager getCoinManager(SeriesRentalListView view) {
		return view.coinManager;
	}

	/**
	 * 画面が表示された際に実行されます。
	 *
	 * @param storeScreenId
	 */
	@Override
	public void onPageShown() {
		pageSelected = true;
		// Every time the page is shown, the list reloads from the first page.
		onReload();
		AnalyticsConfig.getGaParameter("mateba_top_page");
	}

	/**
	 * worksPending is set before the coin request so that a refreshView arriving first defers
	 * instead of showing an error. Both page counters go back to 1 so paging restarts cleanly.
	 */
	@Override
	public void onReload() {
		// コイン情報 (メダル) と作品リストの1ページ目を取得する
		worksPending = true;
		CoinInfoListener coinListener = new CoinInfoListener();
		coinListener.view = this;
		coinManager.getCoinInfo(coinListener);
		loadedPage = 1;
		requestedPage = 1;
		loadPage(1);
	}

	/**
	 * 画面が一時停止する際に実行されます。
	 */
	@Override
	public void onPause() {
		// 表示していない間はレンタル通知アイコンの更新を受けない
		if (StoreUtils.rentalIconListener == rentalIconListener) {
			// Clears the registration only if it is still this view's listener, so a listener
			// registered later by another screen stays in place.
			StoreUtils.rentalIconListener = null;
		}
	}

	/**
	 * 画面が再度実行される際に実行されます。
	 */
	@Override
	public void onResume() {
		// 表示中はメダル回復時のレンタル通知アイコンの更新をこの一覧で受ける
		rentalIconListener.view = this;
		// Pointing the listener at this view before registering it ensures callbacks reach the
		// current instance.
		StoreUtils.rentalIconListener = rentalIconListener;
	}

	/** メダル回復時にこの一覧のアイコンを更新するリスナ */
	public final RentalIconUpdateListener rentalIconListener = new RentalIconUpdateListener();

	/**
	 * プログレスを表示して一覧をソートする
	 * ソート完了後にプログレスを消す
	 */
	public final void rebuildSortState() {
		// Returns quietly if called before VIEW_BUILDER has assigned the views. Every load outcome
		// ends here, which is how the progress shown by loadNextPage gets hidden again.
		if(progressLayout == null) return;
		SeriesRentalRecyclerAdapter.OnContentItemsSortListener listener = new SeriesRentalRecyclerAdapter.OnContentItemsSortListener() {
			@Override
			public void onSorted() {
				progressLayout.fadeOut();
			}
		};
		// The progress fades in before sorting, and the listener fades it out once the adapter
		// reports the sort is done.
		progressLayout.fadeIn();
		adapter.sortItems(listener);
	}

	/**
	 * 作品リストの取得
	 * @param page 1以上の値
	 */
	public void loadPage(final int page) {
		// コネクションの状態を最初にチェック
		if(MGConnectionManager.isNetworkOffline()){
			// When offline, the first page shows the connection error, while later pages only hide
			// the progress.
			if(page == 1){
				showErrorView(R.string.connect_error_msg,R.drawable.search_korosensei);
			}
			rebuildSortState();
			return;
		}
		// Clears earlier results so the first-page callbacks build the view only after both fresh
		// results are in.
		worksStatus = null;
		worksList = null;
		portalStatus = null;
		banner = null;
		//作品リストの取得
		WorksInfoConnect.instance.getWorkDataList(false, page, 200, new WorksInfoConnect.GetWorkDataListListener(){
			@Override
			public void onSuccess(int resultCode, List<WorksInfo.WorkData> results) {
				// The first page is stored and joined with the banner result, while later pages
				// are appended straight away.
				if(page == 1){
					worksList = results;
					worksStatus = GetDataStatus.SUCCESS_HAS_DATA;
					//すでにバナー情報が取得できていればビューの構築を行う
					if (portalStatus != null) {
						refreshView();
					}
				}else{
					//リストを更新する処理
					loadedPage = page;
					// Now loadedPage equals requestedPage, which allows the next bottom scroll to
					// request another page.
					updateWorkList(page, results);
					//ソート処理
					rebuildSortState();
				}
			}
			@Override
			public void onFailure(WorksInfoConnect.WorksInfoConnectResult result, int c) {
				// 結果の序数が0または3の場合は作品なしとして扱う
				if(result.ordinal() == 0 || result.ordinal() == 3){
					// On the first page an empty result leads refreshView to show the no-item
					// message. On a later page neither counter changes; for example, loaded 2 and
					// requested 3 makes loadNextPage return early until onReload resets both to 1.
					if(page == 1){
						worksStatus = GetDataStatus.SUCCESS_NO_DATA;
						//すでにバナー情報が取得できていればビューの構築を行う
						if (portalStatus != null) {
							refreshView();
						}
					}else{
						//エラーメッセージ
						rebuildSortState();
						Toast.makeText(SeriesRentalListView.this.context, R.string.no_item_found, Toast.LENGTH_SHORT).show();
					}
				}else{
					if(page == 1){
						// A first-page failure makes refreshView show the connection error, even
						// if the banner loaded.
						worksStatus = GetDataStatus.ERROR;
						//すでにバナー情報が取得できていればビューの構築を行う
						if (portalStatus != null) {
							refreshView();
						}
					}else{
						//エラーメッセージ
						rebuildSortState();
						Toast.makeText(SeriesRentalListView.this.context, R.string.connect_error_msg, Toast.LENGTH_SHORT).show();
						// Rolls requestedPage back to equal loadedPage, for example requested 3
						// back to 2, so the next bottom scroll retries the same page.
						requestedPage = page - 1;
					}
				}

            }
		});

		// Banner data is fetched only with the first page.
		if (page == 1){
			//バナー情報の取得
			PortalScreenConnect portalConnect = new PortalScreenConnect();
			portalConnect.getPortalScreen(context, new PortalScreenConnect.GetPortalScreenListener() {
				@Override
				public void onSuccess(int c, PortalScreenInfo info) {
					// The result is applied on the main looper because it updates shared fields
					// and may rebuild views.
					handler.post(new Runnable() {
						@Override
						public void run() {
							SparseArray<BannerList.ScrollSampleImagesBanner> sampleBanners = info.getSampleBanners();
							// Only the banner stored at key 0 is used. A missing entry gives null,
							// which hasBannerElements counts as no data.
							banner = sampleBanners.get(0);
							//バナー要素があるかどうか
							if(SeriesRentalListView.this.hasBannerElements(banner)){
								portalStatus = GetDataStatus.SUCCESS_HAS_DATA;
							}else{
								portalStatus= GetDataStatus.SUCCESS_NO_DATA;
							}
							//すでに作品一覧が取得できていればビューの構築を行う
							if (worksStatus != null){
								refreshView();
							}
						}
					});

				}
				@Override
				public void onFailure(int c) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// A banner failure also causes refreshView to show the connection
							// error instead of the list.
							portalStatus= GetDataStatus.ERROR;
							//すでに作品一覧が取得できていればビューの構築を行う
							if (worksStatus != null){
								refreshView();
							}

						}
					});
                }
            });
		}
		return;
	}

	/**
	 *エラービューを表示する
	 * @param errorText　エラー文章
	 * @param imageId エラー画像(-1の場合は設定しない)
	 */
	public final void showErrorView(int errorText, int imageId){
		// Returns when errorView is null, which is the case before VIEW_BUILDER sets it.
		if(errorView == null) return;
		errorView.setVisibility(View.VISIBLE);
		TextView textView = (TextView) errorView.findViewById(R.id.error_text);
		textView.setText(errorText);
		// With -1 the current image and its visibility are left as they were.
		if(imageId == -1) return;
		ImageView imageView = (ImageView) errorView.findViewById(R.id.error_image);
		imageView.setImageResource(imageId);
		imageView.setVisibility(View.VISIBLE);
	}

	/**
	 * バナーと作品一覧の取得結果から画面を構築する
	 */
	public void refreshView() {
		// An error in either source replaces the whole screen with the connection error message.
		if (portalStatus == GetDataStatus.ERROR || worksStatus == GetDataStatus.ERROR) {
			showErrorView(R.string.connect_error_msg,R.drawable.search_korosensei);
			rebuildSortState();
			return;
		}

		DateUtils.currentTokyoDate();

		if(worksStatus == GetDataStatus.SUCCESS_NO_DATA){
			//取得した情報に作品がなかった場合
			showErrorView(R.string.no_item_found, R.drawable.search_chopper);
			rebuildSortState();
			return;
		}
		//コインマネージャーからコイン情報を取得
		CoinInfo coinInfo = coinManager.getCachedCoinInfo();

		// Medal data is needed to fill the adapter. While the coin fetch is still running, the
		// refresh is deferred and CoinInfoListener replays it. Otherwise the fetch has already
		// finished without data, so the connection error is shown.
		if(coinInfo == null){
			if(worksPending){
				//コイン情報の取得を待って作品リストを再び組み立てる.
				this.pendingRefresh = true;
				return;
			} else {
				//ステータス取得エラー時の画面を表示.
				showErrorView(R.string.connect_error_msg, R.drawable.search_korosensei);
				rebuildSortState();
				return;
			}
		}

		BannerList.ScrollSampleImagesBanner info = this.banner;

		//一度バナー部分をクリア
		containerLayout.removeAllViews();

		if(info != null){
			//バナー情報がある場合はエラービューを隠す
			if(errorView != null) errorView.setVisibility(View.GONE);

			//バナービューを構築
			ScrollSampleImages storeView = new ScrollSampleImages().create2(this.context, R.layout.series_rental_scroll_sample_images, StoreConfig.StoreScreenType.SERIES_RENTAL_LISTVIEW);
			// Landscape uses heightRatio and portrait uses widthRatio. Values strictly between 0
			// and 1 are raised to 1: 0.5 becomes 1, while 0 and 1.5 are kept.
			float scaleHeight = ScreenUtils.isLandscape(getContext()) ? info.heightRatio : info.widthRatio;
			if (0 < scaleHeight && scaleHeight < 1)
				scaleHeight = 1;
			storeView.bind(info.title, info.elements, scaleHeight, info.headline, info.subtitle, info.moreUrl);
			containerLayout.addView(storeView.getRoot());
		}

		//作品一覧のビューも更新する。
		updateWorkList(1, worksList);
		//ソート処理
		rebuildSortState();

	}

	/**
	 * 表示させる作品のリストを入れる
	 * @param page 1以上の値　初めの処理だけ１
	 * @param result 取得した作品のリスト
	 */
	public final void updateWorkList(final int page, List<WorksInfo.WorkData> result) {
		// 1ページ目の場合は一覧をクリアする.
		if(page == 1) {
			// The list is cleared and the order buttons hidden first, so stale items disappear
			// even when the new result is empty or coin info is missing.
			findViewById(R.id.order_button_layout).setVisibility(View.GONE);
			//一覧ビューを構築
			adapter.clearItems();
		}

		// 表示作品のリストが空の場合、何も表示しないで終わる.
		if(result == null || result.isEmpty()) return;

		// Without cached coin info nothing is added, so on the first page the list stays empty.
		CoinInfo info = this.coinManager.getCachedCoinInfo();

		// コイン情報が取得できていない場合は何もしない.
		if (info == null) {
			return;
		}

		// 何らかの作品表示を行う場合は「該当する作品が」の文言を非表示に.
		if (errorView != null) errorView.setVisibility(View.GONE);

		if(page == 1){
			findViewById(R.id.order_button_layout).setVisibility(View.VISIBLE);
			// The first page replaces all items with their medal data and the scroll returns to
			// the top. Later pages are appended below the existing items.
			adapter.replaceItems(result, info.getWorkMedals());
			// 先頭へスクロール
			scrollView.scrollTo(0, 0);
		}else{
			//既に表示済みの作品に追加
			adapter.appendItems(result, info.getWorkMedals());
		}

	}

	/**
	 * バナーデータがあるか確認
	 * @param info
	 * @return
	 */
	public final boolean hasBannerElements(BannerList.ScrollSampleImagesBanner info) {
		// Returns true only for a non-null banner whose element list has at least one entry.
		if(info != null && info.elements != null && !info.elements.isEmpty()){
			return true;
		}else{
			return false;
		}
	}

	/*********************************************************************
	 * スクロールで次のページの作品リストを所得
	 *********************************************************************/
	public void loadNextPage() {
		// Skips the call while an earlier page is still loading, so only one page request is
		// outstanding.
		if(this.loadedPage < this.requestedPage) return;
		//オフラインの場合
		if(MGConnectionManager.isNetworkOffline()){
			//エラーは一度だけ表示する
			if(!this.loadErrorShown){
				this.loadErrorShown = true;
				Toast.makeText(SeriesRentalListView.this.getContext(),
						SeriesRentalListView.this.getContext().getString(R.string.connect_error_msg),
						Toast.LENGTH_LONG).show();
			}
			return;
		}else{
			this.loadErrorShown = false;
		}
		progressLayout.fadeIn();
		// The pre-increment makes requestedPage the page now being loaded. loadedPage catches up
		// in onSuccess, or requestedPage is rolled back on error.
		loadPage(++this.requestedPage);
	}

	/**
	 * スクロール方向の変化を通知する
	 * @param scrollingUp 上方向へスクロールした場合true
	 */
	public void setHandlerActive(boolean scrollingUp) {
		// Sends a message only when the direction changes: what 0 for scrolling up and
		// Integer.MIN_VALUE for scrolling down. Repeated events in the same direction send
		// nothing.
		if (scrollingUp != this.titlebarVisible) {
			this.titlebarVisible = scrollingUp;
			Message message = Message.obtain();
			if (scrollingUp) {
				message.what = 0;
			} else {
				message.what = Integer.MIN_VALUE;
			}
			Handler handler = this.handler;
			if (handler != null) {
				handler.sendMessage(message);
			}
		}
	}

	/**
	 * メインスレッドで処理を行うためのHandler
	 */
	public Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * スクロール中かどうか
	 */
	public boolean scrolling = false;

	/**
	 * タッチが離されてスクロールの終了を待っているかどうか
	 */
	public boolean touchActive = false;

	/**
	 * スクロールイベントで最後に取得したイベント発生時刻
	 */
	public long lastScrollTime = System.currentTimeMillis();

	/**
	 * Runs 200 ms after a touch ends and keeps re-posting itself until no scroll event has arrived
	 * for over 200 ms. It then calls onScrollEnd once and clears touchActive.
	 */
	public final Runnable scrollIdleRunnable = new Runnable() {

		@Override
		public void run() {
			// 終了待ちでない場合は処理しない
			if (!touchActive)
				return;

			// 最後にスクロールイベントを受けてから200ミリ秒経過しているか
			if (System.currentTimeMillis() - lastScrollTime > 200) {
				PagerView.PagerScrollListener listener = getScrollListener();
				if (listener != null)
					listener.onScrollEnd();
				touchActive = false;
			} else {
				// The scroll is still moving, so it checks again after another 200 ms.
				SeriesRentalListView.this.postDelayed(this, 200);
			}
		}

	};

	/*********************************************************
	 * タッチ操作からスクロールの開始・終了を判定する処理
	 **********************************************************/
	private View.OnTouchListener touchListenner = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Lifting or cancelling the touch starts the wait for the scroll to settle.
				// Returning false lets NestedScrollView handle the event itself.
				touchActive = true;
				// 200ミリ秒後にスクロール中か否か判定
				SeriesRentalListView.this.postDelayed(scrollIdleRunnable, 200);
				return false;
			case MotionEvent.ACTION_MOVE:
				// Marks a new gesture so the next scroll change calls onScrollStart, and cancels
				// any pending wait for the scroll end.
				scrolling = true;
				touchActive = false;
				return false;
			case MotionEvent.ACTION_SCROLL:
				scrolling = true;
				touchActive = false;
				return false;
			}
			return false;
		}
	};

	// スクロールリスナ
	private NestedScrollView.OnScrollChangeListener onScrollListenner = new NestedScrollView.OnScrollChangeListener() {
		@Override
		public void onScrollChange(NestedScrollView scrollView, int x,int y,
								   int oldx, int oldy) {

			// Scrolling down reports false and scrolling up reports true to setHandlerActive. A
			// change with no vertical movement reports nothing.
			if ( y > oldy ) {
				// 下方向へのスクロール
				SeriesRentalListView.this.setHandlerActive(false);
			}
			if ( y < oldy ) {
				// 上方向へのスクロール
				SeriesRentalListView.this.setHandlerActive(true);
			}

			// 最下部まできたらページのロードを行う.
			if(y == scrollView.getChildAt(0).getMeasuredHeight() - scrollView.getMeasuredHeight()){
				// Runs only when y is exactly the largest offset, the child height minus the
				// viewport height. For example, a 3000 px child in a 1000 px viewport triggers at
				// y 2000.
				loadNextPage();
			}

			// Each scroll event pushes back the idle check in scrollIdleRunnable.
			lastScrollTime = System.currentTimeMillis();

			PagerView.PagerScrollListener listener = getScrollListener();
			// Resetting scrolling means onScrollStart fires once per gesture rather than on every
			// scroll event.
			if (scrolling && listener != null) {
				scrolling = false;
				listener.onScrollStart();
			}
		}
	};

	/**
	 * Registered in StoreUtils while the view is resumed. It reapplies the cached medal info to
	 * the adapter and redraws every item.
	 */
	public static class RentalIconUpdateListener implements StoreUtils.RentalNotityIconListener{
		/** このSeriesRentalListViewの親view. */
		public SeriesRentalListView view;

		@Override
		public void onRentalIconUpdate() {
			if(view.adapter == null) return;
			CoinInfo coinInfo = SeriesRentalListView.getCoinManager(view).getCachedCoinInfo();
			// コイン情報が取得できていない場合は何もしない.
			if (coinInfo == null) {
				return;
			}
			view.adapter.applyMedalInfo(coinInfo.getWorkMedals());
			view.adapter.notifyDataSetChanged();

		}

	}

	/**
	 * Receives the coin fetch started by onReload.
	 */
	public static class CoinInfoListener implements CoinManager.GetCoinInfoListener {
		/** このSeriesRentalListViewの親view. */
		public SeriesRentalListView view;

		@Override
		public void onCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo coinInfo) {
			// Cleared whatever the response is, so a replayed refreshView that still finds no
			// cached coin info shows the error instead of waiting again.
			view.worksPending = false;
			long nextCheckTime = System.currentTimeMillis() + 10 * 60 * 1000;
			// Replays the refreshView that was deferred while coin info was pending.
			if(view.pendingRefresh){
				view.pendingRefresh = false;
				this.view.refreshView();
			}
		}
	}
}
