/*
 * Shows one tab of a paged series list, filtered by the kana-row key that the tab index selects,
 * and opens SeriesActivity for a tapped row. onCreate reads the tab arguments and subscribes to
 * network notifications. onCreateView builds the list and then either loads page 1 or, when
 * offline, waits for a connect notification. loadPage requests 50 items at a time through
 * WorksInfoConnect, and its callbacks update page, hasMore and loading and report to the list
 * view's result listener. showError fills the error view only while no page has loaded yet.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.common.connect.WorksInfoConnect;
import com.talbeza.android.sh_jumpstore.store.model.SeriesItem;
import com.talbeza.android.sh_jumpstore.widget.ProgressListView;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SeriesBrowseListFragment extends Fragment
		implements AdapterView.OnItemClickListener,
				ProgressListView.AddListItemListener {

	/**
	 * Acts only on network-connection notifications, and loads the next page on NETWORK_CONNECTED
	 * only while loadEnabled is true.
	 */
	public Observer networkObserver;

	public NetworkConnection networkConnection;
	public int tabIndex;
	public String tabTitle;
	/**
	 * Number of pages loaded successfully, so requests ask for page + 1 (1-origin); 0 means
	 * nothing has loaded yet, which gates the progress bar and the error view.
	 */
	public int page;
	public boolean loading;
	public boolean hasMore;
	public View progressBar;
	public View errorView;
	public TextView errorText;
	public ImageView errorImage;
	public ProgressListView listView;
	public SeriesBrowseAdapter adapter;
	public ProgressListView.NotifyAddListItemResultListener resultListener;
	/**
	 * Lets a connect notification start a load; loadPage clears it and the shown code does not set
	 * it again, so once a request has started, later reconnects do not load on their own.
	 */
	public boolean loadEnabled;

	/**
	 * Indexed by tabIndex, so the "index" argument must be 0 to 9 or loadPage throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final String[] kanaRowKeys = {
			"a_gyou",
			"ka_gyou",
			"sa_gyou",
			"ta_gyou",
			"na_gyou",
			"ha_gyou",
			"ma_gyou",
			"ya_gyou",
			"ra_gyou",
			"wa_gyou"
	};

	enum ErrorType {
		NO_CONTENT,
		NETWORK
	}

	public SeriesBrowseListFragment() {
		page = 0;
		loading = false;
		hasMore = true;
		loadEnabled = true;

		networkObserver = new Observer() {
			@Override
			public void update(final Observable observable, final Object data) {
				// Assumes every notification carries an ObserverNotificationInfo; any other
				// payload fails this cast.
				ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo) data;
				if (notificationInfo.observerType != ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
					return;
				}

				if (loadEnabled) {
					if (notificationInfo.networkConnectionInfo.notifyType
							== ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED) {
						loadPage(page + 1);
					}
				}
			}
		};
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			// A missing "index" reads as 0, which selects the first kana row.
			tabIndex = getArguments().getInt("index");
			tabTitle = getArguments().getString("index_title");
		}

		networkConnection = ((PBApplication) getActivity().getApplication()).getNetworkConnection();
		networkConnection.addObserver(networkObserver);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_series_browse_list, container, false);
		listView = rootView.findViewById(R.id.list_view);
		listView.setOnItemClickListener(this);
		adapter = new SeriesBrowseAdapter(getContext());
		// A view can be recreated while this instance survives; with a fresh empty adapter, the
		// page count and hasMore must restart too.
		page = 0;
		hasMore = true;
		listView.setAdapter(adapter);
		listView.setAddListItemListener(this);
		// The footer progress stays off until the first page succeeds, when onSuccess turns it on.
		listView.setUseFooterProgressBar(false);
		listView.setErrorMessageForFailToAddItem(getString(R.string.search_result_get_error));

		errorView = rootView.findViewById(R.id.store_error_view);
		errorView.setVisibility(View.GONE);
		errorText = rootView.findViewById(R.id.error_text);
		errorImage = rootView.findViewById(R.id.error_image);

		progressBar = rootView.findViewById(R.id.progress_bar);
		// Without a title no request is made and the empty-content message is shown instead.
		if (tabTitle != null) {
			progressBar.setVisibility(View.VISIBLE);
			// オフライン時は接続通知を受けてから読み込む
			if (MGConnectionManager.isNetworkOffline()) {
				loadEnabled = true;
			} else {
				loadPage(page + 1);
			}
		} else {
			showError(ErrorType.NO_CONTENT);
		}

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pairs with the addObserver call in onCreate.
		networkConnection.deleteObserver(networkObserver);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		listView.setAdapter(null);
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position,
			final long id) {
		final SeriesItem item = adapter.getItem(position);
		Intent intent = new Intent(getContext(), SeriesActivity.class);
		intent.putExtra("KEY_WORK_ID_TOKEN", item.workIdToken);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();

		networkConnection.resumeConnection();
	}

	@Override
	public void onStart() {
		super.onStart();

		networkConnection.registerConnectivityReceiver();
	}

	@Override
	public boolean canLoadMore() {
		// Becomes false after a short page or a RESULT_FAILED_NO_WORK_DATA reply.
		return hasMore;
	}

	@Override
	public void loadMore(final ProgressListView.NotifyAddListItemResultListener resultListener) {
		// Kept so the callbacks can report the result; it stays set for all later loads, including
		// those started by the observer.
		this.resultListener = resultListener;
		loadPage(page + 1);
	}

	/**
	 * シリーズ一覧のテキスト表示の1ページ分の情報を取得する。
	 * @param page      取得するページ(1オリジン)
	 */
	public final void loadPage(final int page) {
		// すでに読み込み中の場合は重複リクエストされないようにガードする
		if (loading) {
			return;
		}

		loading = true;
		loadEnabled = false;

		// 最初のページ取得開始時にプログレスバーを表示する
		if (this.page == 0) {
			progressBar.setVisibility(View.VISIBLE);
		}
		// For example, tabIndex 2 requests "sa_gyou" with a page size of 50.
		WorksInfoConnect.instance.searchSeriesList(null, kanaRowKeys[tabIndex],
				page, 50, new WorksInfoConnect.GetSeriesListForSearchListener() {
					@Override
					public void onSuccess(final int totalCount, final List<SeriesItem> itemList) {
						if (getActivity() == null) {
							// 非同期処理中にfinishされた場合は何もしない
							return;
						}

						loading = false;

						progressBar.setVisibility(View.GONE);

						adapter.addItems(itemList);

						// Advances the field, not the parameter: after page 1 succeeds, page is 1
						// and the next loadMore asks for page 2.
						SeriesBrowseListFragment.this.page++;
						// A short page is the last one; a final page of exactly 50 leads to one
						// more request, which ends paging if it returns
						// RESULT_FAILED_NO_WORK_DATA.
						if (itemList.size() < 50) {
							hasMore = false;
						}

						if (resultListener != null) {
							// ListViewにアイテムを追加したことを通知する
							resultListener.onAddResult(true);
						}
						listView.setUseFooterProgressBar(true);
					}

					@Override
					public void onFailure(final WorksInfoConnect.WorksInfoConnectResult result,
							final int totalCount) {
						if (getActivity() == null) {
							// 非同期処理中にfinishされた場合は何もしない
							return;
						}

						loading = false;
						progressBar.setVisibility(View.GONE);
						// Only RESULT_FAILED_NO_WORK_DATA stops paging; the HTTP, offline and
						// other failures all show the network error and leave hasMore unchanged.
						switch (result) {
							case RESULT_FAILED_HTTP_ERROR:
								showError(ErrorType.NETWORK);
								Log.w("PUBLIS", "SeriesBrowseListFragment:requestAddSeriesList connect error.");
								break;
							case RESULT_FAILED_NO_WORK_DATA:
								hasMore = false;
								// Clears the footer failure text so that reaching the end is not
								// shown as a failed load.
								listView.setErrorMessageForFailToAddItem(null);
								showError(ErrorType.NO_CONTENT);
								Log.w("PUBLIS", "SeriesBrowseListFragment:requestAddSeriesList no work error.");
								break;
							case RESULT_FAILED_OFFLINE:
								showError(ErrorType.NETWORK);
								Log.w("PUBLIS", "SeriesBrowseListFragment:requestAddSeriesList offline error.");
								break;
							default:
								showError(ErrorType.NETWORK);
								Log.e("PUBLIS", "SeriesBrowseListFragment:requestAddSeriesList unexpected error.");
								break;
						}
						if (resultListener != null) {
							// ListViewにアイテムの追加をしなかったことを通知する
							resultListener.onAddResult(false);
						}
					}
				});
	}

	public final void showError(final ErrorType errorType) {
		if (getActivity() == null) {
			return;
		}

		progressBar.setVisibility(View.GONE);
		// Once a page has loaded, errors leave the list in place; the list view learns of the
		// failure through onAddResult(false) instead.
		if (page != 0) {
			return;
		}
		switch (errorType) {
			case NO_CONTENT:
				errorImage.setImageResource(-1);
				errorImage.setVisibility(View.GONE);
				errorText.setText(R.string.no_item_found);
				break;
			case NETWORK:
				errorImage.setImageResource(R.drawable.search_korosensei);
				errorImage.setVisibility(View.VISIBLE);
				errorText.setText(R.string.search_result_get_error);
				break;
			default:
				break;
		}
		errorView.setVisibility(View.VISIBLE);
	}
}
