/*
 * Base view for store search results. It wires a ProgressListView, a full-screen progress bar and
 * an error view taken from one inflated layout, and drives paged loading. inflateView must run
 * first; until then the progress, adapter, click and error methods only log or return early. The
 * list calls canLoadMore and loadMore. loadMore only stores the listener, and notifyAddItemResult
 * later reports the outcome and sets canAddListItem. totalItemCount and loadedItemCount decide
 * paging and whether progress shows full-screen or in the list footer, and a scroll listener
 * tracks isScrolling for cover images.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.store.view.CoverImageView;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_jumpstore.widget.ProgressListView;

/**
 * ストア共通の処理を記述した基底View<br>
 * プログレスとリスト表示機能と追加読み込み実装を追加しています。
 */
public class BaseSearchProgressView extends StoreScreenBaseView implements ProgressListView.AddListItemListener {

	/**
	 * Listener for the pending loadMore request. It is cleared after one notification, so each
	 * request gets at most one result.
	 */
	public ProgressListView.NotifyAddListItemResultListener addItemResultListener = null;

	/**
	 * A total of zero is treated as having no list yet: progress is shown full-screen, and
	 * canLoadMore returns true when online.
	 */
	public int totalItemCount = 0;
	public int loadedItemCount = 0;
	/**
	 * Set false by a failed add result and set true again when the user starts a touch scroll.
	 */
	public boolean canAddListItem = true;

	/** プログレスバー */
	public CustomProgressBarLayout progressBar = null;
	/** リストレイアウト */
	public ProgressListView listView = null;
	/**
	 * エラーを表示するレイアウト
	 */
	public View errorView = null;
	public boolean isScrolling = false;

	/** スクロール中を判別するリスナー */
	public final CoverImageView.ListViewScrollListener coverScrollListener = new CoverImageView.ListViewScrollListener() {

		@Override
		public boolean isScrolling() {
			return isScrolling;
		}
	};

	public BaseSearchProgressView(Context context) {
		super(context);
	}

	/**
	 * <p>サーバーへ接続できない場合に表示するメッセージです。</p>
	 * @return 表示するメッセージ
	 */
	public String getMaintenanceMessage() {
		// A message from the server takes precedence; otherwise the built-in maintenance string is
		// used.
		String maintenanceMessageFromServer = MGConnectionManager.getMaintenanceMessage();
		if (maintenanceMessageFromServer != null) {
			return maintenanceMessageFromServer;
		}
		return context.getString(R.string.MGV_DLG_MSG_UNDERMAINTENANCE);
	}

	/**
	 * 表示中のListViewを返します。
	 * 注意：ヘッダー、フッターを含んでいるViewです。
	 * 
	 * @return 表示中のListView
	 */
	public ProgressListView getListView() {
		return listView;
	}

	public void hideErrorView() {
		if (errorView == null) {
			return;
		}
		// Once detached, the view is no longer changed.
		if (detached) {
			return;
		}
		errorView.setVisibility(View.GONE);
	}
	
	/**
	 * プログレスバーを非表示にします。
	 */
	public void hideProgress2() {
		if (detached) {
			Log.w("PUBLIS", "BaseSearchProgressView::hideProgress() already detached view.");
			return;
		}
		if (progressBar == null) {
			Log.e("PUBLIS", "BaseSearchProgressView::hideProgress() ProgressBar is null.");
			return;
		}
		// カスタムプログレスバーを非表示にして、フェードアウトします。
		final boolean hasList = (totalItemCount != 0);
		if (!hasList) {
			listView.setVisibility(View.VISIBLE);
		}
		progressBar.fadeOut();
	}
	
	/**
	 * プログレスバーを表示します。
	 */
	public void showProgress2() {
		if (detached) {
			Log.w("PUBLIS", "BaseSearchProgressView::showProgress() already detached view.");
			return;
		}
		if (progressBar == null) {
			Log.e("PUBLIS", "BaseSearchProgressView::showProgress() ProgressBar is null.");
			return;
		}
		final boolean hasList = (totalItemCount != 0);
		// With items already shown, progress moves to the list footer and the list stays visible.
		// Otherwise the list turns INVISIBLE, keeping its layout space, while the bar fades in.
		if (hasList) {
			listView.setUseFooterProgressBar(true);
		} else {
			// カスタムプログレスバーを表示して、フェードインします。
			listView.setVisibility(View.INVISIBLE);
			progressBar.fadeIn();
		}
	}
	
	/**
	 * ListViewにアダプターをセットします。
	 * 
	 * @param adapter リストに表示するアダプタ
	 */
	public void setListAdapter(BaseAdapter adapter) {
		if (listView == null) {
			return;
		}
		listView.setAdapter(adapter);
	}

	/**
	 * リストアイテムのクリックリスナーを設定します。
	 * @param cl クリックリスナー
	 */
	public void setItemClickListener(AdapterView.OnItemClickListener cl) {
		if (listView == null) {
			return;
		}
		listView.setOnItemClickListener(cl);
	}
	
	/**
	 * 指定のIDの文字列をエラーメッセージとして表示します。
	 * @param resID エラーメッセージに指定する文字列のリソースID
	 * @param imageId エラー画像に指定する画像リソースID
	 */
	public void showErrorMessage(int resID, int imageId) {
		showErrorText(context.getString(resID), imageId);
	}

	/**
	 * 指定の文字列をエラーメッセージとして表示します。
	 * @param text エラーメッセージ
	 * @param imageId エラー画像に指定する画像リソースID
	 */
	public void showErrorText(String text, int imageId) {
		if (errorView == null) {
			return;
		}
		errorView.setVisibility(View.VISIBLE);
		
		TextView tv = (TextView)errorView.findViewById(R.id.error_text);
		tv.setText(text);
		
		// -1 means no image; the image view is then left as it was.
		if (imageId == -1) {
			return;
		}
		ImageView iv = (ImageView)errorView.findViewById(R.id.error_image);
		iv.setImageResource(imageId);
		iv.setVisibility(View.VISIBLE);
	}
	
	/**
	 * リストの追加処理に関する結果を通知します。
	 * @param result 追加処理の結果
	 */
	public void notifyAddItemResult(boolean result) {
		// With no pending request the call is ignored, so canAddListItem also stays unchanged.
		if (addItemResultListener == null) {
			return;
		}
		canAddListItem = result;
		addItemResultListener.onAddResult(result);
		addItemResultListener = null;
	}

	@Override
	public boolean canLoadMore() {
		// Offline is checked first, so no further items load offline even when canAddListItem is
		// true.
		if (MGConnectionManager.isNetworkOffline()){
			Log.w("PUBLIS", "BaseSearchProgressView::isNecessaryToAddListItem() return false for offline.");
			return false; // オフライン時は追加しない
		}
		if (canAddListItem == false) {
			return false;
		}
		// 現在取得済みの件数と全体の件数をチェックして、次の追加処理が必要であるかを判定します。
		return (totalItemCount == 0 || (loadedItemCount > totalItemCount));
	}

	@Override
	public void loadMore(ProgressListView.NotifyAddListItemResultListener listener) {
		// Only records the listener; the caller is told the outcome when notifyAddItemResult runs.
		addItemResultListener = listener;
	}
	
	/**
	 * Empty lifecycle hooks that subclasses may override; the hosting activity forwards its
	 * callbacks here.
	 */
	@Override
	public void onPause() {
	}
	
	@Override
	public void onResume() {
	}
	
	@Override
	public void onRestart() {
	}
	
	/**
	 * スクロールリスナー
	 */
	public final AbsListView.OnScrollListener listScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// 何もしません。
		}

		@Override
		public void onScrollStateChanged(AbsListView view,
				int scrollState) {
			// 画面を通して、スクロールが開始された場合は、スクロール中に変更します。
			if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// Only a touch scroll sets the flags. A fling keeps the previous values and
				// returns without refreshing rows.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					isScrolling = true;
					canAddListItem = true;
				}
				return;
			}
			// When scrolling stops, notifyDataSetChanged rebinds every row; adapters that are not
			// a BaseAdapter are left alone.
			isScrolling = false;
			// スクロール中でない場合、リストの全セルをリロードします。
			ProgressListView list = getListViewFrom(BaseSearchProgressView.this);
			ListAdapter adapter = list.adapter;
			if (adapter == null) {
				return;
			}
			if (adapter instanceof BaseAdapter) {
				((BaseAdapter)adapter).notifyDataSetChanged();
			}
		}
	};

	/**
	 * 対象 BaseSearchProgressView の ListViewを返します。
	 * @param baseSearchProgressView 対象の BaseSearchProgressView
	 * @return 対象の ListView
	 */
	public static ProgressListView getListViewFrom(BaseSearchProgressView baseSearchProgressView) {
		return baseSearchProgressView.listView;
	}

	/**
	 * 対象BaseSearchProgressView のスクロール状態を変更します。
	 * 
	 * @param baseSearchProgressView
	 *            対象のBaseSearchProgressView
	 * @param scrolling
	 *            Trueでスクロール中
	 * @return 新しいスクロール状態
	 */
	public static boolean setScrolling(BaseSearchProgressView baseSearchProgressView,
			boolean scrolling) {

		// Always returns the value just stored.
		baseSearchProgressView.isScrolling = scrolling;

		return baseSearchProgressView.isScrolling;
	}

	/**
	 * 対象 BaseSearchProgressView のスクロール状態を読み込みます。
	 * 
	 * @param baseSearchProgressView
	 *            対象の BaseSearchProgressView
	 * @return スクロール中であれば true
	 */
	public static boolean isScrolling(BaseSearchProgressView baseSearchProgressView) {
		return baseSearchProgressView.isScrolling;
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
		// Adds nothing beyond the base class's handling of the managers.
		super.setManager(downloadManager, fileManager, databaseManager,
				purchaseContentsManager, downloadServiceManager, taskManager,
				networkConnection, accountManager, syncManager, coinManager);

	}

	/**
	 * 検索専用表示レイアウトリソースを参照して、ルートViewに返します。<br>
	 * <br>
	 * 検索結果表示に必要なレイアウトリソースを設定します。<br>
	 * <ul>
	 * <li>プログレスバー</li>
	 * <li>リストビュー</li>
	 * <li>エラーメッセージビュー</li>
	 * </ul>
	 * @param context このViewが表示されるActivityのContext
	 * @param layout_id レイアウトリソースID
	 * @return 設定済みのレイアウトのルートViewを返します。
	 */
	public View inflateView(Context context, int layout_id) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the caller must add the returned root to a container
		// itself.
		final View topView = inflater.inflate(layout_id, null);
		listView = (ProgressListView)topView.findViewById(R.id.search_list);
		listView.setUseFooterProgressBar(false);	// 初期はFooterにプログレスバーは設定しない
		listView.setOnScrollListener(listScrollListener);		// スクロールのリスナーを登録
		listView.setAddListItemListener(this);		// リストの追加リスナー
		// 追加処理実行時にエラーが発生した際のエラーメッセージを設定
		listView.setErrorMessageForFailToAddItem(context.getString(R.string.search_result_get_error));
		progressBar = (CustomProgressBarLayout)topView.findViewById(R.id.search_progress_bar);
		errorView = topView.findViewById(R.id.search_error_view);
		return topView;
	}

}
