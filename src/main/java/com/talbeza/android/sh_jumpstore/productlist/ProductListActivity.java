/*
 * Shows a sorted product list with one-character heading rows, built off the UI thread from the
 * purchase manager's contents list. loadContents filters and sorts content ids on a background
 * thread, inserts a heading wherever the heading changes, and posts the mixed list to the UI
 * thread for ProductListAdapter to render as heading rows and product rows. Tapping a product
 * builds a detail view, adds it over the list and slides it in; the back key removes it and
 * restarts the list's cover loading. An observer on the purchase manager reloads or redraws the
 * list when contents arrive, and onDestroy unregisters it and releases the adapter and views. The
 * adapter gives a LocalCoverBitmapLoader positions and a capacity, and merges bursts of change
 * notifications into one redraw through the shared handler.
 */
package com.talbeza.android.sh_jumpstore.productlist;

import app.common.util.log.LogHelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.store.ContentsDetailView;
import com.talbeza.android.sh_jumpstore.store.StoreConfig;
import com.talbeza.android.sh_jumpstore.store.StoreListView;
import com.talbeza.android.sh_jumpstore.store.StoreUtils;
import com.talbeza.android.sh_jumpstore.store.StoreViewBuilder;
import com.talbeza.android.sh_jumpstore.util.CoverUtils;
import com.talbeza.android.sh_jumpstore.util.LocalCoverBitmapLoader;
import com.talbeza.android.sh_jumpstore.util.StringUtils;
import com.talbeza.android.sh_jumpstore.util.WeakSaveImageView;
import com.talbeza.android.sh_jumpstore.widget.TextViewMultilineEllipse;
import com.talbeza.android.util.AnimationUtils;
import com.talbeza.android.util.ImageViewUtil;
import com.talbeza.android.util.ViewUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 製品一覧のActivity
 */
public class ProductListActivity extends CustomActivity {
	/** 画面全体 */
	public FrameLayout rootLayout;
	/** 左右方向にスライドさせる製品一覧画面の画面全体 */
	public LinearLayout contentLayout;
	/** 詳細画面 */
	public ContentsDetailView detailView;
	/** 製品リスト */
	public StoreListView listView;
	/** インデックス表示用Text */
	public TextView indexText;
	/** 読み込み中の表示用ProgressBar */
	public ProgressBar progressBar;
	/** 製品リスト用のアダプタ */
	public ProductListAdapter adapter = null;
	/** コンテンツ受信時の通知のオブザーバ */
	public Observer contentsObserver = null;
	/** UIスレッドへの処理投稿用 */
	public final Handler handler = new Handler();

	/** 製品リストアイテムクリック時のListener */
	public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// The adapter exists only after loadContents has posted a non-empty list, so taps made
			// before that are ignored.
			if (adapter == null) {
				return;
			}
			// 詳細画面表示中はタッチ無効
			if (detailView != null) {
				return;
			}
			// タップしたアイテム(cid)の取得
			String cid = (String) adapter.getItem(position);
			// Indexの場合は画面遷移しない
			if (cid == null || isIndexItem(cid)) {
				return;
			}
			// An id that findItem cannot resolve still opens the detail view; only resolved items
			// locked by required contents are blocked.
			MGOnlineContentsListItem onlineContentsListItem =
					MGContentsManager.findItem(cid);
			if (onlineContentsListItem != null && StoreConfig.isLockedByRequiredContents(onlineContentsListItem)) {
				// 無効なアイテムはコンテンツ詳細画面に遷移しない
				return;
			}
			// The detail view is given the app-wide managers from PBApplication, plus the purchase
			// manager from getPurchaseManager.
			StoreViewBuilder.BuildViewInfo buildViewInfo = new StoreViewBuilder.BuildViewInfo(
					ProductListActivity.this, ((PBApplication) getApplication())
							.getDownloadManager(), ((PBApplication) getApplication())
							.getFileManager(), ((PBApplication) getApplication())
							.getDatabaseManager(), getPurchaseManager(),
					((PBApplication) getApplication()).getDownloadServiceManager(),
					((PBApplication) getApplication())
							.getTaskManager(), ((PBApplication) getApplication())
					.getNetworkConnection(), ((PBApplication) getApplication())
					.getAccountManager(), ((PBApplication) getApplication())
					.getSyncManager(), ((PBApplication) getApplication()).getCoinManager());
			// The tapped cid goes in as the secondary text, which is the only item-specific value
			// handed to the builder.
			buildViewInfo.setSecondaryText(cid);
			detailView = (ContentsDetailView) StoreViewBuilder.instance
					.buildView(StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, buildViewInfo);
			// Added to the root FrameLayout, so the detail view is layered over contentLayout
			// instead of replacing it.
			rootLayout.addView(detailView);

			// Animates contentLayout and the detail view together; when the animation ends the
			// list is hidden and its loading stopped.
			AnimationUtils.slideViews(contentLayout, detailView,
					-1, new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// Back can remove the detail view before the animation finishes,
							// because onKeyDown resets the animations and nulls detailView, so the
							// list must then stay visible.
							if (detailView == null) {
								return;
							}
							if (contentLayout != null) {
								contentLayout.setVisibility(View.GONE);
							}
							// Stops cover loading for the hidden list; onKeyDown or onResume
							// starts it again.
							refreshViews();
						}
					});
		}
	};
	/** スクロールを監視するリスナ */
	public final StoreListView.StoreListOnScrollListener scrollListener = new StoreListView.StoreListOnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (adapter == null) {
				return;
			}
			// Indexアイテムでなければ、そのアイテムのインデックス文字列を表示する
			String anchor_tgt_cid = (String) adapter.getItem(firstVisibleItem);
			if (!isIndexItem(anchor_tgt_cid)) {
				MGOnlineContentsListItem onlineContentsListItem =
						MGContentsManager.findItem(anchor_tgt_cid);
				if (onlineContentsListItem != null) {
					anchor_tgt_cid = generateIndexString(onlineContentsListItem);
				} else {
					// A cid with no known item clears the floating label.
					anchor_tgt_cid = "";
				}
			}
			indexText.setText(anchor_tgt_cid);
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The root is inflated with no parent and kept in a field so the detail view can later be
		// added on top of it.
		rootLayout = (FrameLayout) inflater.inflate(R.layout.product_list, null);
		setContentView(rootLayout);

		contentLayout = ((LinearLayout) findViewById(R.id.product_list_linear_layout));
		indexText = (TextView) findViewById(R.id.product_list_index_text);
		// The label's background transparency comes from an integer resource.
		indexText.getBackground().setAlpha(getResources().getInteger(R.integer.product_list_index_string_alpha));
		listView = (StoreListView) findViewById(R.id.product_list_list_view);
		progressBar = (ProgressBar) findViewById(R.id.product_list_progress_widget);

		// One observer is registered per activity instance; onDestroy removes it and sets the
		// field back to null.
		if (contentsObserver == null) {
			contentsObserver = new Observer() {
				@Override
				public void update(Observable observable, Object data) {
					// Each notification is cast to ObserverNotificationInfo; only contents-list
					// notifications with refreshed set are acted on.
					ObserverNotificationInfo oni = (ObserverNotificationInfo) data;
					if (oni.observerType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
						ObserverNotificationInfo.ContentsListReceivedInfo info = oni.contentsListReceivedInfo;
						if (info.refreshed) {
							// requestType 3 with rows already shown only redraws them, requestType
							// 0 rebuilds the whole list, and any other case only hides the spinner
							// once the purchase manager has finished updating.
							if (oni.contentsListReceivedInfo.requestType == 3 && adapter != null && adapter.getCount() != 0) {
								adapter.notifyDataSetChanged();
							} else if (oni.contentsListReceivedInfo.requestType == 0) {
								loadContents();
							} else {
								if (!getPurchaseManager().isUpdatingContents()) {
									progressBar.setVisibility(View.GONE);
								}
							}
						}
					}
				}
			};
			getPurchaseManager().addObserver(contentsObserver);
		}
		// Initial load; later reloads come through the observer.
		loadContents();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unregistering first keeps notifications from reaching the views released below.
		if (contentsObserver != null) {
			getPurchaseManager().deleteObserver(contentsObserver);
			contentsObserver = null;
		}

		if (listView != null) {
			// The list is detached from the listener and the adapter before release, so it holds
			// no reference to this adapter.
			listView.setStoreListViewOnScrollListener(null);
			listView.setAdapter(null);
			listView.release();
			listView = null;
		}

		if (adapter != null) {
			// dispose also cancels the adapter's pending delayed notification on the shared
			// handler.
			adapter.dispose();
			adapter = null;
		}

		if (rootLayout != null) {
			ViewUtil.clearListeners(rootLayout);
			ImageViewUtil.releaseImageViews(rootLayout);
			rootLayout = null;
		}
		indexText = null;
		progressBar = null;
		detailView = null;
		contentLayout = null;
		handler.removeMessages(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here only while a detail view exists; otherwise the default handling
		// runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && detailView != null) {
			if (detailView.isBusy()) {// 通信中_⇒_通信停止
				// While the detail view is busy it handles back itself, and its return value
				// decides whether the key is consumed; the view stays in place.
				return detailView.handleBackPress();
			} else {// 通信していないの
				// Both views' slide animations are reset and cleared; if onAnimationEnd still
				// fires it finds detailView null and leaves the list visible.
				Animation anim = detailView.getAnimation();
				if (anim != null) {
					anim.reset();
					detailView.clearAnimation();
				}

				anim = contentLayout.getAnimation();
				if (anim != null) {
					anim.reset();
					contentLayout.clearAnimation();
				}

				rootLayout.removeView(detailView);
				detailView = null;
				// Undoes the GONE set when the slide ended, then restarts the list and cover
				// loading that refreshViews stopped.
				contentLayout.setVisibility(View.VISIBLE);

				if (listView != null) {
					listView.startAdapter();
				}

				if (adapter != null) {
					adapter.start();
				}
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause(){
		super.onPause();

		// The list and adapter are stopped whether or not a detail view is on top.
		if (detailView != null) {
			detailView.onPause();
		}

		if (listView != null) {
			listView.stopAdapter();
		}
		if (adapter != null) {
			adapter.stop();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// With a detail view on top only that view resumes; the list stays stopped until back
		// removes the detail view.
		if (detailView != null) {
			detailView.onResume();
		} else {
			if (listView != null) {
				listView.startAdapter();
			}
			if (adapter != null) {
				adapter.start();
			}
		}
	}

	/**
	 * 製品リストとアダプタの処理を停止する
	 */
	public final void refreshViews() {
		// Called once the list is hidden behind the detail view; it only stops list and cover
		// work, and onKeyDown starts it again.
		if (listView != null) {
			listView.stopAdapter();
		}
		if (adapter != null) {
			adapter.stop();
		}
	}

	/**
	 * コンテンツリストを読み込む
	 */
	public final void loadContents() {
		// The spinner shows at once and is hidden on the UI thread only when the purchase manager
		// is not updating contents.
		progressBar.setVisibility(View.VISIBLE);
		// Filtering, sorting and heading insertion run on this minimum-priority thread inside the
		// runner passed to runOnContentsList.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				MGContentsManager.ContentsListOperationRunner runner = new MGContentsManager.ContentsListOperationRunner() {
					@Override
					public int run(List<MGOnlineContentsListItem> originalListItems) {
						final ArrayList<String> results;
						// A null or empty source list gives null results, which the UI step
						// handles the same as no matches.
						if (originalListItems == null || originalListItems.isEmpty()) {
							results = null;
						} else {
							// 処理する候補を抜粋する
							results = new ArrayList<String>();
							for (MGOnlineContentsListItem item : originalListItems) {
								// マークされていない、または非表示のアイテムは除外する
								if (!StoreUtils.isMarked(item) || item.isHidden()) {
									continue;
								}
								// Only ids are kept; item details are looked up again through
								// MGContentsManager.findItem wherever they are needed.
								results.add(item.contentsId);
							}
							// Headings are inserted only where the heading differs from the
							// previous row's, so the grouping follows this sort order.
							Collections.sort(results, ProductListConfig.contentOrder);
							//  インデックス情報付きの配列となる
							//  アイテム: cid
							//  インデックス: "あ"
							String lastHeading = null;
							// Example: sorted [c1, c2, c3] with headings A, A, B becomes [A, c1,
							// c2, B, c3]; each insert shifts the current id to i+1, so the extra
							// i++ and the loop's own step land on the next id, and size() is
							// reread as the list grows.
							for (int i = 0; i < results.size(); i++) {
								String currentId = results.get(i);
								MGOnlineContentsListItem item = MGContentsManager.findItem(currentId);
								String heading;
								if (item != null) {
									heading = generateIndexString(item);
								} else {
									heading = "";
								}
								if (lastHeading == null || !heading.equals(lastHeading)) {
									results.add(i, heading);
									lastHeading = heading;
									// 配列に追加したので１インクリメントする
									i++;
								}
							}
						}
						// View work is posted to the UI thread through handler; results is final
						// so the posted Runnable can capture it.
						handler.post(new Runnable() {
							@Override
							public void run() {
								// The posted result can arrive after the activity has begun
								// finishing or has been destroyed, so it is dropped rather than
								// touching released views.
								if (isFinishing() || rootLayout == null) {
									return;
								}
								if (results != null && !results.isEmpty()) {
									indexText.setVisibility(View.VISIBLE);
									indexText.bringToFront();
									// 画面部品が無い場合は用意する
									if (adapter == null) {
										// The adapter is created once and reused; replaceItems
										// swaps its rows and restarts cover loading.
										adapter = new ProductListAdapter(ProductListActivity.this, ((PBApplication) getApplication()).getFileManager());
									}
									listView.setAdapter(adapter);
									adapter.replaceItems(results);
									// Listeners are set on every load, so a reload with rows
									// restores them after the single-message path.
									listView.setOnItemClickListener(itemClickListener);
									listView.setStoreListViewOnScrollListener(scrollListener);

									listView.setEnabled(true);
									listView.setDividerHeight(getResources()
													.getDimensionPixelSize(R.dimen.default_listview_divider_height));
									if (!getPurchaseManager().isUpdatingContents()) {
										progressBar.setVisibility(View.GONE);
									}
								} else {
									indexText.setVisibility(View.GONE);
									if (!getPurchaseManager().isUpdatingContents()) {
										int resId;
										// With no rows and no update in progress the list shows a
										// single message row: a download error when offline,
										// otherwise no items found.
										if (!((PBApplication) getApplication()).getNetworkConnection().checkNetworkConnection()) {
											resId = R.string.CONTENTS_DOWNLOAD_ERROR;
										} else {
											resId = R.string.no_item_found;
										}
										// setSingleItemAdapter is passed the same list view, so it
										// replaces the product adapter until the next non-empty
										// load sets it back.
										StoreUtils.setSingleItemAdapter(ProductListActivity.this, listView, getString(resId));

										progressBar.setVisibility(View.GONE);
									}
								}
							}
						});
						return 0;
					}
				};
				// runOnContentsList calls the runner with the current contents list; the runner
				// itself never touches views.
				getPurchaseManager().runOnContentsList(runner);
			}
		});
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	/**
	 * 購入コンテンツの管理クラスを取得する
	 */
	public final MGPurchaseContentsManager getPurchaseManager() {
		// Each call reads the manager from PBApplication; no reference is cached in the activity.
		return ((PBApplication) getApplication()).getPurchaseContentsManager();
	}

	/**
	 * コンテンツのインデックス文字列を生成する。
	 * @param item コンテンツリストアイテム
	 * @return インデックス文字列
	 */
	public final String generateIndexString(MGOnlineContentsListItem item) {
		// A null item is logged and yields an empty heading.
		if (item == null) {
			Log.w("PUBLIS", "ProductListActivity#generateIndexString end. item == null");
			return "";
		}
		String targetStr = ProductListConfig.getDefaultKey();
		if (item.getTitleKana() != null && item.getTitleKana().length() > 0) {
			// Only the first character of the kana title, or of the title if its kana is missing or empty,
			// decides the heading. An empty title throws here, and the default key assigned above
			// is always overwritten.
			targetStr = item.getTitleKana().substring(0, 1);
		} else {
			targetStr = item.getTitle().substring(0, 1);
		}
		// StringUtils.getKanaIndexChar maps that first character to the heading used both in the
		// list rows and in the floating label.
		return StringUtils.getKanaIndexChar(targetStr);
	}

	/**
	 * Adapterに設定するアイテムがIndexだったらtrue 違ったらfalseを返す。
	 */
	public final boolean isIndexItem(String string) {
		// Heading rows and cids share one list and are told apart only by length: a string of
		// exactly one character is a heading. A null string throws here.
		if (string.length() == 1) {
			return true;
		} else {
			return false;
		}
	}

//　ここからAdapterクラス
	/**
	 * 製品一覧のAdapterクラス
	 * StoreListViewBaseAdapterを継承している
	 */
	class ProductListAdapter extends StoreListView.StoreListViewBaseAdapter {

		/**
		 * The mixed list of cids and heading strings; every access in this class holds the
		 * adapter's monitor.
		 */
		public final ArrayList<String>items = new ArrayList<String>();
		/**
		 *  viewに登録した最大 Position数。
		 */
		public volatile int maxPosition = 0;
		/** カバー画像のLoader */
		public final LocalCoverBitmapLoader coverLoader;
		/**
		 * Holds the cover image views by position; stop clears it.
		 */
		public final WeakSaveImageView weakImageView;
		public final LayoutInflater inflater;
		/** リストの状態を通知するリスナー。リスナーが無いときは null。 */
		public StoreListView.ListViewStatusListener statusListener;
		/** ListViewで現在可視と考えられる要素の個数 */
		public volatile int visibleCount = 10;
		/** Context */
		public final Context context;

		public ProductListAdapter(Context context, MGFileManager fileManager) {
			this.context = context;
			// coverLoaderInterface is set by its field initializer before this constructor body
			// runs, so the loader receives a non-null interface.
			this.coverLoader = new LocalCoverBitmapLoader(fileManager, coverLoaderInterface);
			// Loading starts here, before any rows exist; start restarts it after each stop.
			coverLoader.startLoading();
			weakImageView = new WeakSaveImageView();
			inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		/** CoverLoader用のインターフェース */
		public final LocalCoverBitmapLoader.LocalCoverBitmapLoaderInterface coverLoaderInterface = new LocalCoverBitmapLoader.LocalCoverBitmapLoaderInterface() {

			@Override
			public MGOnlineContentsListItem getItem(int position) {
				// The loader asks by position; heading rows and positions with no item give null,
				// so no cover is loaded for them.
				final String cid = (String) ProductListAdapter.this.getItem(position);
				if (cid == null || isIndexItem(cid)) {
					return null;
				}
				return MGContentsManager.findItem(cid);
			}

			@Override
			public int getCurrentPosition() {
				return computeCurrentPosition();
			}

			@Override
			public int getCapacity() {
				// visibleCountが0の場合はリスト全体を対象にする
				return (visibleCount == 0) ? getCount() : visibleCount;
			}

			@Override
			public void onLoadResult(int position, LocalCoverBitmapLoader.CoverLoadResult loadResult) {
				// タスク終了時は通知しない
				if (loadResult != LocalCoverBitmapLoader.CoverLoadResult.END_TASK) {
					notifyDataSetChanged();
				}
			}
		};

		@Override
		public int getCount() {
			int count;
			synchronized (this) {
				count = items.size();
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			Object object = null;
			synchronized (this) {
				// On an empty list any position gives null; otherwise the position must be within
				// range.
				if (!items.isEmpty()) {
					object = items.get(position);
				}
			}
			return object;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * 遅延させた更新通知を実行するRunnable
		 */
		public final Runnable notifyRunnable = new Runnable() {
			@Override
			public void run() {
				// Runs on the handler after the delay and skips the redraw while there is no
				// status listener or the list is scrolling.
				synchronized (ProductListAdapter.this) {
					if (statusListener == null || statusListener.isScrolling()) {
						return;
					}
				}
				superNotifyDataSetChanged();
			}
		};


		/**
		 * 連続した更新を間引くため、更新の通知を遅延させて実行する。
		 */
		@Override
		public synchronized void notifyDataSetChanged() {
			// Example: three cover results within 400 ms each cancel the pending Runnable, so one
			// real redraw happens 400 ms after the last.
			handler.removeCallbacks(notifyRunnable);
			handler.postDelayed(notifyRunnable, 400L);
		}

		/**
		 * super#notifyDataSetChanged()をアクセスするための内部メソッド
		 */
		private void superNotifyDataSetChanged() {
			// Calls the base notification directly, skipping the delayed override above;
			// notifyRunnable uses this.
			super.notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			final String tgt_cid = (String) getItem(position);
			final boolean isIndexItem = isIndexItem(tgt_cid);
			if (isIndexItem) {
				// A recycled view is reused only if its id matches the layout needed; heading and
				// product rows use different layouts.
				if (view == null || view.getId() != R.id.search_index_text) {
					view = inflater.inflate(R.layout.search_index_text,
							null);
				}
				final TextView indexText = (TextView) view
						.findViewById(R.id.search_index_text);
				indexText.setText(tgt_cid);

				// Disabled so a heading row shows no selectable state.
				view.setEnabled(false);
				view.setBackgroundColor(context.getResources().getColor(
						R.color.search_category_area_background));
				return view;
			}

			// View生成
			if (view == null || view.getId() != R.id.store_list_item) {
				// 新しくビューを生成
				view = inflater.inflate(R.layout.store_listitem, null);
			}

			final TextViewMultilineEllipse titleTextView;
			final TextView authorTextView;
			final TextViewMultilineEllipse descriptionTextView;
			final ImageView coverImageView;
			final ImageView categoryIconImageView;
			final ProgressBar progressBar;
			final Button priceButton;
			final Button lookInsideButton;

			int tmpVisibleCount = 0;
			synchronized (this) {
				if (statusListener != null) {
					tmpVisibleCount = statusListener.getVisibleChildCount();
				}
			}
			// Example: 5 visible children set visibleCount to 15 and limit the loader's queue to
			// 15.
			if (tmpVisibleCount != 0) {
				// 可視件数の3倍をカバー読み込みの対象数とする
				visibleCount = tmpVisibleCount * 3;
				coverLoader.setQueueLimit(visibleCount);
			}

			MGOnlineContentsListItem onlineContentsListItem =
					MGContentsManager.findItem(tgt_cid);
			// With no item for the cid the row is returned without its fields being set.
			if(onlineContentsListItem == null){
				LogHelper.logWithValue("ProductListActivity:getView() skip because can not get MGOnlineContentsListItem cid=", tgt_cid, "PUBLIS");
				return view;
			}

			titleTextView = (TextViewMultilineEllipse) view
					.findViewById(R.id.store_top_title);
			authorTextView = (TextView) view
					.findViewById(R.id.store_contents_author);
			descriptionTextView = (TextViewMultilineEllipse) view
					.findViewById(R.id.store_contents_description);
			coverImageView = (ImageView) view.findViewById(R.id.BookCover);
			// Registers this cover view under its position in weakImageView; stop clears the
			// registrations.
			weakImageView.putView(position, coverImageView);
			categoryIconImageView = (ImageView) view
					.findViewById(R.id.store_top_category_icon);
			progressBar = (ProgressBar) view
					.findViewById(R.id.store_progree_bar);
			priceButton = (Button) view
					.findViewById(R.id.store_price_button);
			lookInsideButton = (Button) view
					.findViewById(R.id.store_lookinside_button);
			// The progress bar and both buttons in the shared item layout are hidden for every
			// product row.
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			if (priceButton != null) {
				priceButton.setVisibility(View.GONE);
			}
			if (lookInsideButton != null) {
				lookInsideButton.setVisibility(View.GONE);
			}

			if (titleTextView != null) {
				titleTextView.setText(onlineContentsListItem.getTitle());
			}
			if (authorTextView != null) {
				authorTextView.setText(onlineContentsListItem.getSubtitle());
			}
			if (descriptionTextView != null) {
				// The description line shows the item's code.
				descriptionTextView.setText(onlineContentsListItem.getCode());
			}

			if (categoryIconImageView != null) {
				StoreUtils.ScreenType screenType = StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST;
				StoreUtils.setCategoryIcon(categoryIconImageView, onlineContentsListItem);
			}

			// カバー画像表示
			if (coverImageView != null) {
				// A cached bitmap is shown at once; otherwise a placeholder is shown and a load
				// requested, and onLoadResult schedules the redraw that picks the bitmap up.
				Bitmap bitmap = coverLoader.getBitmap(position);
				if(bitmap == null) {
					coverLoader.requestCover(position);
					bitmap = CoverUtils.getSelfLoadingCover(context);
					coverImageView.setImageBitmap(bitmap);
				} else {
					coverImageView.setImageBitmap(bitmap);
				}
			}

			View alphaView = view.findViewById(R.id.store_listitem_alpha_view);
			if (alphaView != null) {
				// 無効なアイテムは薄く表示し、選択不可にする
				if (StoreConfig.isLockedByRequiredContents(onlineContentsListItem)) {
					alphaView.setVisibility(View.VISIBLE);
					alphaView.bringToFront();
					view.setEnabled(false);
				} else {
					alphaView.setVisibility(View.GONE);
					view.setEnabled(true);
				}
			}
			view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.default_list_selector));
			// maxPosition only grows while views are built, and stop resets it to 0.
			if (maxPosition < position) {
				maxPosition = position;
			}
			return view;
		}

		/**
		 * 現在の判断対象中央Position を求める。
		 * Adapter 内部で位置計測だけを行い、読み込みの管理は LocalCoverBitmapLoader に任せる
		 */
		public final int computeCurrentPosition() {
			int currentPosition = 0;
			synchronized (this) {
				if (statusListener == null) {
					return 0;
				}
				// Example: first visible position 20 with 6 visible children gives 23, the middle
				// of the screen.
				currentPosition = statusListener.getFirstVisiblePosition() + statusListener.getVisibleChildCount() / 2;
			}
			return currentPosition;
		}

		@Override
		public void stop() {
			// Clears view registrations and resets the loader; start must be called to resume
			// loading.
			weakImageView.clearViews();
			coverLoader.reset();
			maxPosition = 0;
		}

		/** 処理を停止し、保持しているデータを破棄する。これ以降Adapterの利用は不可。 */
		public final void dispose() {
			// After the lock-held clear, getCount returns 0 and getItem returns null for any
			// position.
			stop();
			synchronized (this) {
				statusListener = null;
				items.clear();
			}
			handler.removeCallbacks(notifyRunnable);
		}

		@Override
		public void start() {
			coverLoader.startLoading();
			// Unlike the override, this redraws at once with no 400 ms delay.
			super.notifyDataSetChanged();
		}

		@Override
		public void setStatusListener(StoreListView.ListViewStatusListener listener) {
			synchronized (this) {
				// Set under the lock because notifyRunnable, getView and computeCurrentPosition
				// read it under the same lock.
				statusListener = listener;
			}
		}

		/**指定したアイテムで入れ替え、再読み込みする。 */
		public final void replaceItems(ArrayList<String> newItems) {
			// Items are copied under the lock, then stop and start reset the loader so covers tied
			// to old positions are dropped.
			synchronized (this) {
				items.clear();
				items.addAll(newItems);
			}
			stop();
			start();
		}
	}
}
