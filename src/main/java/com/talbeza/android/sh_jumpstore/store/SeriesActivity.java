/*
 * Shows one work's detail screen: a header with the cover, title, author, an expandable
 * description and action buttons, above an episode list filled page by page from WorksInfoConnect.
 * The launching intent supplies the work id and an optional sort hint. loadWorkInfo either waits
 * for the network observer while offline or calls requestWorkInfo, whose success fills the header,
 * footer banner and seriesItem and then calls loadEpisodePage for page 1. Later pages come through
 * the ProgressListView load-more listener installed on page 1, and pendingAddListener holds the
 * list's callback until notifyAddListItemResult reports the result. Every network callback
 * compares its captured work id with the current workId, so results for a replaced work are
 * dropped.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.talbeza.android.sh_jumpstore.BrowserStarter;
import com.talbeza.android.sh_jumpstore.ExtendUriAction;
import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.UriAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.animation.HeightResizeAnimation;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.ContentsInfo;
import com.talbeza.android.sh_jumpstore.common.LastReadContentInfo;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.common.WorksInfo;
import com.talbeza.android.sh_jumpstore.common.connect.WorksInfoConnect;
import com.talbeza.android.sh_jumpstore.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_jumpstore.store.model.EpisodeItem;
import com.talbeza.android.sh_jumpstore.store.model.SeriesItem;
import com.talbeza.android.sh_jumpstore.store.view.StoreSimpleWebView;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.util.ShareUtils;
import com.talbeza.android.sh_jumpstore.widget.ProgressListView;
import com.talbeza.android.util.ScreenUtils;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as SeriesCommon's callback target and the adapter's click listener. Most state sits in
 * public fields so that the static helpers below, which take the activity as a parameter, can read
 * and update it from network callbacks.
 */
public class SeriesActivity extends CustomActivity
implements
	SeriesCommon.SeriesCommonInterface,
	SeriesBaseAdapter.OnItemClickListener {

	/**
	 * The managers are fetched from the PBApplication object in onCreate and are not created here.
	 * That is why onPause and onResume only pause and resume them.
	 */
	public MGDownloadServiceManager	downloadServiceManager;
	public MGDownloadManager		downloadManager;
	public MGFileManager			fileManager;
	public MGAccountManager			accountManager;
	public CoinManager				coinManager;
	public SyncManager				syncManager;
	public MGDatabaseManager		databaseManager;
	public MGPurchaseContentsManager	purchaseContentsManager;
	public ImplExtendActionInterfaceForActivity actionInterface;
	public SeriesExtendUriAction		extendUriAction;

	/**
	 * pageIndex is the last page loaded successfully, and lastPage is the total page count read
	 * from the first episode of the latest response. canLoadMore compares the two: after page 2 of
	 * a reported 5, 2 < 5 lets another page load.
	 */
	public int		pageIndex		= 1;
	public int		lastPage		= 0;

	/**
	 * workId is replaced in onNewIntent. Callbacks compare their own captured copy against it to
	 * discard stale results. sortOrder is a one-shot hint that applySortOrder consumes and then
	 * nulls.
	 */
	public String	workId = null;
	public String	sortOrder = null;
	/**
	 * Stays null until requestWorkInfo succeeds. The event senders and the display event in
	 * onResume skip their work while it is null.
	 */
	public WorksInfo.WorkData workData = null;
	// trueなら新しい順、falseなら古い順
	public boolean descending = true;

	/**
	 * Its observer is registered in onCreate and removed in onDestroy.
	 */
	public NetworkConnection		networkConnection = null;

	/**
	 * Container for the banner web view. It stays GONE until work info provides a non-empty banner
	 * URL.
	 */
	public View			footer;
	public StoreSimpleWebView footerView;
	public TextView		titleView;
	public ProgressListView seriesListView;
	public View			progressBar;
	public SeriesBaseAdapter	adapter;
	public HeaderViewHolder	headerViewHolder;
	/**
	 * Set to null in onDestroy so that late callbacks hit their seriesCommon == null guard and
	 * return.
	 */
	public SeriesCommon				seriesCommon;
	/**
	 * Null until work info loads. The charge-event callbacks set up in onCreate are skipped while
	 * it is null.
	 */
	public SeriesItem			seriesItem;
	// trueの間はオフラインのため、ネットワーク接続時に作品情報を取得し直す
	public boolean				infoLoaded = true;
	/**
	 * Holds the list's callback from loadMore until the page result is reported. When it is null,
	 * notifyAddListItemResult does nothing, which covers page-1 loads started outside the
	 * load-more path.
	 */
	public ProgressListView.NotifyAddListItemResultListener	pendingAddListener = null;
	// 画面表示中に作品画面操作イベントを送っていなければtrue（pause時の送信判定用）
	public boolean				resumed;

	/**
	 * Non-null while startFromBeginning waits for its request. While it is showing, repeated taps
	 * are rejected.
	 */
	public Dialog					progressDialog;

	/**
	 * Ignores every notification that is not a network-connection notification. The cast assumes
	 * the Observable always passes an ObserverNotificationInfo. On a connect event it refetches
	 * only while infoLoaded is true. requestWorkInfo sets that flag to false before sending, so
	 * further connect events do not issue duplicate requests.
	 */
	public Observer networkObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			ObserverNotificationInfo info = (ObserverNotificationInfo) data;
			if (info.observerType
				!= ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
				return;
			}

			if (infoLoaded
					&& info.networkConnectionInfo.notifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED) {
				// インターネット接続状態に変わったとき
				requestWorkInfo(SeriesActivity.this);
			}
		}
	};

	/**
	 * A missing intent or missing work id finishes the activity at once. The header is bound with
	 * an empty placeholder so the buttons are wired before any data arrives.
	 * ActivitySettingUtils.setUpActivity is paired with tearDownActivity in onPause when the
	 * activity is finishing.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_series);

		PBApplication app = (PBApplication)this.getApplication();
		databaseManager = app.getDatabaseManager();
		downloadServiceManager = app.getDownloadServiceManager();
		downloadManager = app.getDownloadManager();
		purchaseContentsManager = app.getPurchaseContentsManager();
		fileManager = app.getFileManager();
		accountManager = app.getAccountManager();
		coinManager = app.getCoinManager();
		networkConnection = app.getNetworkConnection();
		syncManager = app.getSyncManager();
		// Registered before the intent checks, so the observer is in place even on the
		// early-finish paths. onDestroy removes it.
		networkConnection.addObserver(networkObserver);

		Intent intent = this.getIntent();
		if (intent == null) {
			finish();
			return;
		}

		workId = intent.getStringExtra("KEY_WORK_ID_TOKEN");
		if (workId == null) {
			finish();
			return;
		}

		// May be null, in which case the work's default order from the server decides the
		// direction.
		sortOrder = intent.getStringExtra("KEY_SORT");

		// The two callbacks send a charge event with "cancel" or "ok", passing the author string
		// as the pos argument.
		seriesCommon = new SeriesCommon(this, databaseManager, purchaseContentsManager, syncManager, downloadServiceManager, downloadManager, fileManager, coinManager, workId);
		seriesCommon.setOnCheckClickListener(new SeriesCommon.OnCheckClickListener() {
			@Override
			public void onCancel2() {
				if(seriesItem!=null) sendChargeEvent(workId, seriesItem.author, "cancel");
			}

			@Override
			public void onConfirm() {
				if(seriesItem!=null) sendChargeEvent(workId, seriesItem.author, "ok");
			}
		});

		// WebViewでのUriActionの実行時のイベント用リスナーにActivity固有の動作を追加
		actionInterface =  new ImplExtendActionInterfaceForActivity(this, this.purchaseContentsManager, this.coinManager);
		// This extension is added to UriAction in onStart and removed in onStop, so store-tag URLs
		// reach this activity only while it is started.
		extendUriAction = new SeriesExtendUriAction(this);
		extendUriAction.setManagers(purchaseContentsManager, databaseManager, downloadManager, downloadServiceManager, fileManager, accountManager, syncManager, coinManager);
		extendUriAction.setExtendActionInterface(actionInterface);

		// The title view is the activity layout's android.R.id.title. It is cleared on a new
		// intent and set from work info.
		titleView = (TextView) findViewById(android.R.id.title);
		footer = findViewById(R.id.footer);
		footer.setVisibility(View.GONE);
		footerView = (StoreSimpleWebView) findViewById(R.id.footer_view);
		progressBar = findViewById(R.id.progress_bar);

		// ヘッダをリストビューに張り付ける
		View header = LayoutInflater.from(this).inflate(R.layout.list_item_series_header, null);
		headerViewHolder = new HeaderViewHolder(header);
		headerViewHolder.beginningButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startFromBeginning();
			}
		});
		headerViewHolder.continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns without action when no last-read record exists. onResume also dims and
				// disables this button in that case.
				LastReadContentInfo lastReadInfo = getLastReadInfo();
				if (lastReadInfo == null) {
					return;
				}
				seriesCommon.resumeLastRead(lastReadInfo);

				sendWorkDetailEvent(workData, "next", lastReadInfo.getContentsId());
			}
		});
		// Flips the direction, clears the list and reloads page 1. The reload is required because
		// the load-more listener captures the direction of its page-1 call, so later pages follow
		// the new order only after page 1 reinstalls that listener.
		headerViewHolder.sortOrderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SeriesActivity.this.descending = !descending;
				adapter.removeEpisodes();
				loadEpisodePage(SeriesActivity.this, workId, 1, descending);
			}
		});
		// 「すべてのエピソード」ボタンは最初のページの読み込みまで消しておく
		headerViewHolder.allEpisodeButton.setVisibility(View.GONE);
		adapter = new SeriesBaseAdapter(this, this, seriesCommon);
		seriesListView = (ProgressListView) findViewById(R.id.series_list);
		seriesListView.setErrorMessageForFailToAddItem(getString(R.string.connect_error_msg));
		seriesListView.addHeaderView(header);
		seriesListView.setAdapter(adapter);
		// The list's own footer spinner is turned off. loadEpisodePage shows and hides the
		// separate progressBar view instead.
		seriesListView.setUseFooterProgressBar(false);
		// The placeholder SeriesItem has an empty description, so the expand arrow and container
		// start hidden until real data is bound.
		bindHeader(new SeriesItem("", "", "", "", "", ""), null, null, null);

		// Banner
		footerView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// 移動イベントはここで消費する
					return true;
				} else {
					return false;
				}
			}
		});
		// A wide viewport together with overview mode scales the banner page to the web view's
		// width.
		footerView.getSettings().setUseWideViewPort(true);
		footerView.getSettings().setLoadWithOverviewMode(true);
		footerView.setDefaultHeight(this.getResources().getDimensionPixelSize(R.dimen.list_footer_banner_height));
		footerView.setLayoutForDefaultHeight();

		// Runs after the list, adapter and header exist, because its callbacks write into all of
		// them.
		loadWorkInfo();

		ActivitySettingUtils.setUpActivity(this);
	}

	/**
	 * Clearing seriesCommon after super.onDestroy turns later network callbacks and setBusy calls
	 * into no-ops.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		networkConnection.deleteObserver(networkObserver);
		seriesCommon = null;
	}

	/**
	 * Only the first back press (repeat count 0) is handled: it finishes the activity and sends a
	 * "return" event. Because that event clears resumed, the following onPause does not also send
	 * "pause". Key repeats and other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			sendWorkDetailEvent(workData, "return", "");
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Reuses this activity for another work. Swapping workId first makes in-flight callbacks for
	 * the old id fail their id check. The title, episodes and banner are then cleared, and work
	 * info is loaded again for the new id.
	 */
	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);

		workId = newIntent.getStringExtra("KEY_WORK_ID_TOKEN");
		sortOrder = newIntent.getStringExtra("KEY_SORT");
		titleView.setText("");
		adapter.removeEpisodes();
		// フッターのバナーをいったんブランクに戻す
		footerView.loadUrl2("about:blank");
		footer.setVisibility(View.GONE);
		loadWorkInfo();
	}

	/**
	 * Pauses the shared managers and the connection on every pause. A "pause" event is sent only
	 * while resumed is true, meaning no other action event has been sent since the last onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();

		purchaseContentsManager.pause();
		networkConnection.suspendConnection();
		syncManager.pauseSync();

		if (isFinishing()) {
			ActivitySettingUtils.tearDownActivity(this);
		}

		if(resumed) {
			// 画面終了時もしくは別画面へ遷移時（Adjust連携送信）
			sendWorkDetailEvent(workData, "pause", "");
		}
	}

	/**
	 * Runs on every return to the screen. It clears the current contents in the purchase manager,
	 * reloads read-episode marks from the database so the list reflects reading done elsewhere,
	 * and sets the continue button's state (alpha 0.38 when disabled).
	 */
	@Override
	public void onResume() {
		super.onResume();
		purchaseContentsManager.setCurrentContentsInfo((ContentsInfo)null);
		purchaseContentsManager.resume();
		networkConnection.resumeConnection();
		syncManager.resumeSync();

		// Clears any busy state left by an earlier purchase or viewer flow.
		seriesCommon.setLoading(false);

		if (databaseManager != null) {
			ArrayList<String> readEpisodes = databaseManager.getReadEpisodeIds();
			adapter.setReadEpisodeIds(readEpisodes);
			adapter.notifyDataSetChanged();
		}

		// 続きから読む情報がなければ「続きから」ボタンを無効にする
		if (getLastReadInfo() != null) {
			headerViewHolder.continueButton.setClickable(true);
			headerViewHolder.continueButton.setAlpha(1.0f);
		} else {
			headerViewHolder.continueButton.setClickable(false);
			headerViewHolder.continueButton.setAlpha(0.38f);
		}

		// Marks the screen as shown with no action event sent yet. sendWorkDetailEvent clears this
		// for any action other than "pause".
		resumed = true;

		((AdjustAnalyticsAction)AdjustAnalyticsConfig.adjustAction).startPurchaseTimer();

		// On first creation workData is still null here. In that case requestWorkInfo sends the
		// display event itself when it succeeds. Genres are joined with "/", so ["A","B"] becomes
		// "A/B".
		if(workData!=null) {
			StringBuilder genres = new StringBuilder();
			for (String genre : workData.getGenres()) {
				if (genres.length() != 0) {
					genres.append("/");
				}
				genres.append(genre);
			}
			// 画面表示（Adjust連携送信）
			sendDisplayEvent(workData.getWorkIdToken(), genres.toString());
		}
	}

	/**
	 * Adds the URI extension so store-tag links are routed to this activity while it is visible.
	 */
	@Override
	public void onStart() {
		super.onStart();

		purchaseContentsManager.resume();
		networkConnection.registerConnectivityReceiver();

		UriAction.addExtension(extendUriAction);
	}

	@Override
	public void onStop() {
		// Removed before super.onStop so that a stopped activity no longer receives URI actions.
		UriAction.uriActionExtensions.remove(extendUriAction);

		super.onStop();
	}

	/**
	 * Sends an action event for the current work. Like every non-"pause" action, it stops the next
	 * onPause from sending "pause".
	 */
	public void trackCurrentWorkAction(String label, String permalink){
		sendWorkDetailEvent(workData, label, permalink);
	}

	/**
	 * Guarded because SeriesCommon may call back after onDestroy has nulled seriesCommon.
	 */
	@Override
	public void setBusy(boolean value) {
		if (seriesCommon == null){
			return;
		}
		seriesCommon.setLoading(value);
	}

	@Override
	public void onRentalFinished() {
		// no-op
	}

	@Override
	public boolean onEpisodeClick(String episodeId, String episodeBookId) {
		return false;
	}

	/**
	 * Shows the spinner first. When offline, it leaves infoLoaded true so the network observer's
	 * connect notification triggers requestWorkInfo later, and the spinner stays visible
	 * meanwhile.
	 */
	public final void loadWorkInfo() {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}

		// オフラインの場合はネットワーク接続時に読み込む
		if (MGConnectionManager.isNetworkOffline()) {
			infoLoaded = true;
		} else {
			requestWorkInfo(this);
		}
	}

	/**
	 * Static so that the anonymous listener holds only the activity parameter. On success the
	 * steps run in order: clear error views, reset purchases, set the direction, store workData,
	 * request page 1, then fill the header and banner. workData must be stored before page 1
	 * arrives because the page-1 handler compares episode counts against it.
	 */
	public static void requestWorkInfo(final SeriesActivity activity) {
		// Cleared before the request so that the network observer does not request again. Neither
		// callback sets it back to true.
		activity.infoLoaded = false;

		final String workId = activity.workId;
		WorksInfoConnect.instance.getWorkData(workId, new WorksInfoConnect.GetWorkDataShowListListener() {

			@Override
			public void onSuccess(int suPubId, WorksInfo.WorkData workData) {
				// Drops the result when the activity is finishing, has been destroyed, or has
				// switched to another work through onNewIntent.
				if (activity.isFinishing() || activity.seriesCommon == null || activity.workId == null || !activity.workId.equals(workId)) {
					return;
				}
				activity.hideProgressBar();
				// A null work shows the no-item message instead of any header data.
				if (workData == null) {
					updateAdapterRange(activity, R.string.no_item_found, -1);
					return;
				}

				resetAdapter(activity);
				activity.purchaseContentsManager.reset();

				// Must run before loadEpisodePage, which reads activity.descending to pick the
				// order of page 1.
				applySortOrder(activity, workData.isAscendingOrder());
				activity.workData = workData;

				loadEpisodePage(activity, workId, 1, activity.descending);

				String title = workData.getTitle();

				StringBuilder genreBuilder = new StringBuilder();
				for (String genre : workData.getGenres()) {
					if (genreBuilder.length() != 0) {
						genreBuilder.append("/");
					}
					genreBuilder.append(genre);
				}

				activity.sendDisplayEvent(workId, genreBuilder.toString());

				SeriesItem item = new SeriesItem(workData.getWorkIdToken(), workData.getCoverUrl(),
						title, workData.getAuthorNames(), genreBuilder.toString(), workData.getDescription());
				activity.seriesItem = item;
				activity.titleView.setText(activity.seriesItem.title);
				activity.bindHeader(activity.seriesItem, workData.getSummary(), workData.getCoverUrl(), workData.getShareText());

				// The banner is shown only for a non-null, non-empty URL. Otherwise the footer is
				// hidden again.
				String footerBanner = workData.getFooterBannerUrl();
				if (footerBanner != null && !footerBanner.isEmpty()) {
					activity.showFooterBanner(workData.getFooterBannerUrl());
				} else {
					activity.footer.setVisibility(View.GONE);
				}

				activity.logEvent("ppv_detail", activity.seriesItem.title);
			}

			@Override
			public void onFailure(WorksInfoConnect.WorksInfoConnectResult wicResult, int cancelReason) {
				if (activity.isFinishing() || activity.seriesCommon == null || activity.workId == null || !activity.workId.equals(workId)) {
					return;
				}
				activity.hideProgressBar();
				// Result ordinals 0 and 3 show the no-item message. Every other ordinal shows the
				// connection error message.
				int ordinal = wicResult.ordinal();
				if (ordinal != 0 && ordinal != 3) {
					updateAdapterRange(activity, R.string.connect_error_msg, -1);
				} else {
					updateAdapterRange(activity, R.string.no_item_found, -1);
				}
			}
		});
	}

	/**
	 * Null-safe because layouts without a progress_bar view leave the field null.
	 */
	public final void showProgressBar() {
		if (progressBar == null) {
			return;
		}
		progressBar.setVisibility(View.VISIBLE);
	}

	void hideProgressBar() {
		if (progressBar == null) {
			return;
		}
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Does nothing while the adapter does not exist. Every caller in this activity passes -1 as
	 * the range.
	 */
	public static void updateAdapterRange(SeriesActivity activity, int stringId, int range) {
		if (activity.adapter != null) {
			activity.adapter.setErrorViewFromResource(stringId, range);
		}
	}

	/**
	 * Removes any error view left by an earlier failed or empty load.
	 */
	public static void resetAdapter(SeriesActivity activity) {
		if (activity.adapter != null) {
			activity.adapter.removeErrorView();
		}
	}

	/**
	 * Loads one page of episodes for workId. On page 1 it also decides whether the all-episodes
	 * button is shown and installs the load-more listener. Footer spacing is removed on each
	 * success and re-added only when the loaded page reaches lastPage. For example, with a
	 * reported total of 3 pages, pages 1 and 2 leave no spacing and page 3 adds it, while
	 * canLoadMore (3 < 3) turns false.
	 */
	public static void loadEpisodePage(final SeriesActivity activity, final String workId, final int page, final boolean descending) {
		activity.showProgressBar();
		WorksInfoConnect.instance.getWorksEpisodeList(descending, workId, page, 50, true, new WorksInfoConnect.GetWorksEpisodeListListener() {
			@Override
			public void onSuccess(int suPubId, List<WorksInfo.EpisodeData> episodeDataList) {
				if (activity.isFinishing() || activity.seriesCommon == null || activity.workId == null || !activity.workId.equals(workId)) {
					return;
				}

				activity.adapter.removeFooterSpacing();

				activity.hideProgressBar();
				// An empty first page shows the no-item message. An empty later page only reports
				// failure to the pending list callback, so the episodes already loaded stay in
				// place.
				if (episodeDataList == null || episodeDataList.size() == 0) {
					if (page == 1) {
						updateAdapterRange(activity, R.string.no_item_found, -1);
					}
					notifyAddListItemResult(activity, false);
				} else {
					resetAdapter(activity);
					notifyAddListItemResult(activity, true);

					// Updated only on a non-empty success, so a failed page is requested again on
					// the next load-more.
					activity.pageIndex = page;

					activity.seriesCommon.updateEpisodeNumbers(episodeDataList);

					// The total page count comes from the first element, which the surrounding
					// check guarantees exists.
					WorksInfo.EpisodeData data = episodeDataList.get(0);

					activity.lastPage = data.getTotalPages();

					activity.appendEpisodes(episodeDataList);

					if (page == 1) {
						// The button appears when the first episode's count is lower than the
						// work's count, for example 30 < 42. Equal counts, or a null workData,
						// hide it.
						if (activity.workData != null && data.getEpisodeCount() < activity.workData.getEpisodeCount()) {
							activity.headerViewHolder.allEpisodeButton.setVisibility(View.VISIBLE);
						} else {
							activity.headerViewHolder.allEpisodeButton.setVisibility(View.GONE);
						}

						ProgressListView.AddListItemListener listItemListener = new ProgressListView.AddListItemListener() {
							@Override
							public boolean canLoadMore() {
								return activity.pageIndex < activity.lastPage;
							}

							// Stores the list callback first, then requests the next page only
							// while the list has items and the captured work id still matches the
							// current one. The direction captured from this page-1 call is reused
							// for every later page.
							@Override
							public void loadMore(ProgressListView.NotifyAddListItemResultListener listener) {
								activity.pendingAddListener = listener;
								if (activity.adapter.getCount() > 0 && workId.equals(activity.workId)) {
									loadEpisodePage(activity, workId, activity.pageIndex + 1, descending);
								}
							}
						};
						activity.seriesListView.setAddListItemListener(listItemListener);
					}

					if (activity.lastPage <= page) {
						activity.adapter.addFooterSpacing();
					}
				}
			}

			// Shows a toast, then reports failure to any pending list callback. pageIndex is left
			// unchanged, so a retry asks for the same page again.
			@Override
			public void onFailure(int errorCode) {
				if (activity.isFinishing() || activity.seriesCommon == null || activity.workId == null || !activity.workId.equals(workId)) {
					return;
				}

				Toast.makeText(activity.getApplicationContext(), R.string.connect_error_msg, Toast.LENGTH_SHORT).show();

				activity.hideProgressBar();
				notifyAddListItemResult(activity, false);
			}
		});
	}

	/**
	 * Converts each EpisodeData into an EpisodeItem in response order. Adapter insertion order is
	 * the display order, so descending pages append newest first.
	 */
	public final void appendEpisodes(List<WorksInfo.EpisodeData> episodeDataList) {
		for (WorksInfo.EpisodeData data : episodeDataList) {
			EpisodeItem item = new EpisodeItem(
					data.getContentsId(),
					data.getTitle(),
					data.getThumbnailUrl() == null ? data.getThumbnailUrl() : data.getThumbnailUrl(),
					data.getDisplayName(),
					data.getReleaseDate(),
					data.getCoinPrice(),
					data.getStatus(),
					data.getBadgeType(),
					data.getRentalPeriod(),
					data.getVolumeNumber(),
					data.getLinkUrl()
			);
			adapter.addEpisode(item);
		}
	}

	/**
	 * "asc" or "up" selects ascending and "desc" or "down" selects descending. Any other value,
	 * including null, follows the work's own default: isAscendingOrder true gives descending
	 * false. Nulling the hint afterwards makes it apply only to the first load after each intent.
	 */
	public static void applySortOrder(SeriesActivity activity, boolean defaultAscending) {
		if (activity.sortOrder != null && (activity.sortOrder.equals("asc") || activity.sortOrder.equals("up"))) {
			activity.descending = false;
		} else if (activity.sortOrder != null && (activity.sortOrder.equals("desc") || activity.sortOrder.equals("down"))) {
			activity.descending = true;
		} else {
			activity.descending = !defaultAscending;
		}

		activity.sortOrder = null;
	}

	/**
	 * Reports the result at most once per stored callback and clears it, so a later page-1 load
	 * cannot notify an old request.
	 */
	public static void notifyAddListItemResult(SeriesActivity activity, boolean succeed) {
		ProgressListView.NotifyAddListItemResultListener listener = activity.pendingAddListener;
		if (listener != null) {
			listener.onAddResult(succeed);
			activity.pendingAddListener = null;
		}
	}

	/**
	 * Looks up every header subview once, in the constructor, so binding and click handlers reuse
	 * the same final references.
	 */
	static class HeaderViewHolder {
		public final ImageView coverImage;
		public final ImageView overlayBanner;
		public final TextView headlineView;
		public final TextView titleView;
		public final TextView authorView;
		public final TextView descriptionView;
		public final View titleContainer;
		public final View expandArrow;
		public final ViewGroup expandContainer;
		public final View beginningButton;
		public final View continueButton;
		public final View sortOrderButton;
		public final View shareButton;
		public final View allEpisodeButton;

		public HeaderViewHolder(View root) {
			coverImage = (ImageView)root.findViewById(R.id.top_cover);
			overlayBanner = (ImageView)root.findViewById(R.id.top_overlay_banner);
			headlineView = (TextView)root.findViewById(R.id.detail_header_headline);
			titleView = (TextView)root.findViewById(R.id.detail_header_title);
			authorView = (TextView)root.findViewById(R.id.detail_header_author);
			descriptionView = (TextView)root.findViewById(R.id.detail_header_description);
			titleContainer = root.findViewById(R.id.detail_header_title_container);
			expandArrow = root.findViewById(R.id.detail_header_expand_arrow);
			expandContainer = (ViewGroup)root.findViewById(R.id.detail_header_expand_container);
			beginningButton = root.findViewById(R.id.series_detail_header_beginning_button);
			continueButton = root.findViewById(R.id.series_detail_header_continue_button);
			sortOrderButton = root.findViewById(R.id.series_detail_header_sort_order_button);
			shareButton = root.findViewById(R.id.series_detail_header_share_button);
			allEpisodeButton = root.findViewById(R.id.all_episode_button);
		}
	}

	/**
	 * Called twice per work: first with the placeholder from onCreate, then with real data from
	 * requestWorkInfo. With a description present, the expand container is reset to WRAP_CONTENT
	 * so the next layout pass measures its full height. That height is needed for the open and
	 * close animations before the container is collapsed to 0.
	 */
	public final void bindHeader(final SeriesItem item, String description, String url, final String shareText) {
		// カテゴリラベルは常に消す
		headerViewHolder.headlineView.setVisibility(View.GONE);
		headerViewHolder.titleView.setText(item.title);
		headerViewHolder.authorView.setText(item.author);
		headerViewHolder.descriptionView.setText(item.description);

		final String itemDescription = item.description;
		if (itemDescription == null || itemDescription.length() == 0) {
			headerViewHolder.expandArrow.setVisibility(View.GONE);
			headerViewHolder.expandContainer.setVisibility(View.GONE);
			headerViewHolder.titleContainer.setOnClickListener(null);
		} else {
			headerViewHolder.expandArrow.setVisibility(View.VISIBLE);
			headerViewHolder.expandContainer.setVisibility(View.VISIBLE);
			// Clears any running animation and an earlier collapse to height 0, either of which
			// would make the next measurement wrong.
			headerViewHolder.expandContainer.clearAnimation();
			headerViewHolder.expandContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			headerViewHolder.expandContainer.requestLayout();
			headerViewHolder.expandContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						final int expandHeight = headerViewHolder.expandContainer.getHeight();
						// Both animations are built from the height measured in this pass and run
						// for 400 ms with a decelerating interpolator.
						final Animation openExpandAnimation = new HeightResizeAnimation(headerViewHolder.expandContainer, expandHeight, 0);
						openExpandAnimation.setInterpolator(AnimationUtils.loadInterpolator(getApplicationContext(), android.R.interpolator.decelerate_quint));
						openExpandAnimation.setDuration(400);
						final Animation closeExpandAnimation = new HeightResizeAnimation(headerViewHolder.expandContainer, - expandHeight, expandHeight);
						closeExpandAnimation.setInterpolator(AnimationUtils.loadInterpolator(getApplicationContext(), android.R.interpolator.decelerate_quint));
						closeExpandAnimation.setDuration(400);

						headerViewHolder.titleContainer.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Ignores clicks while an animation is in progress, that is, while
								// the height is neither 0 nor full. For example, with a full
								// height of 300, a current height of 150 returns early.
								if (headerViewHolder.expandContainer.getHeight() != 0 && headerViewHolder.expandContainer.getHeight() != expandHeight) {
									return;
								}
								headerViewHolder.expandContainer.clearAnimation();
								// Any height other than the full height can only be 0 here, so the
								// click opens the container. At full height it closes instead.
								if (headerViewHolder.expandContainer.getHeight() != expandHeight) {
									headerViewHolder.expandContainer.startAnimation(openExpandAnimation);
									headerViewHolder.expandArrow.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.arrow_expand_rotate));
								} else {
									headerViewHolder.expandContainer.startAnimation(closeExpandAnimation);
									headerViewHolder.expandArrow.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.arrow_collapse_rotate));
								}
							}
						});

						// 閉じた状態（高さ0）から始め、このリスナーは一度だけ実行する
						headerViewHolder.expandContainer.getLayoutParams().height = 0;
						headerViewHolder.expandContainer.requestLayout();
						// Removing a listener from an observer that is no longer alive throws
						// IllegalStateException, so the removal is skipped in that case.
						if (headerViewHolder.expandContainer.getViewTreeObserver().isAlive()) {
							headerViewHolder.expandContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					}
				});
		}
		seriesCommon.loadThumbnail(this, headerViewHolder.coverImage, item.coverImageUrl);

		// The overlay banner is always hidden and made unclickable on every bind.
		headerViewHolder.overlayBanner.setVisibility(View.GONE);
		headerViewHolder.overlayBanner.setOnClickListener(null);

		// Builds the message from shareText when it is non-empty, otherwise from the start string,
		// the title and the end string. It then appends an ideographic space and the store URL
		// when that URL is non-empty. The cover is attached only when Glide has set a
		// GlideBitmapDrawable; otherwise a null image is passed.
		headerViewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String permalink = getString(R.string.share_app_store_url);
					StringBuilder messageBuilder = new StringBuilder();
					if (shareText != null && !shareText.isEmpty()) {
						messageBuilder.append(shareText);
					} else {
						final String messageStart = getString(R.string.share_msg_start);
						final String messageEnd = getString(R.string.share_msg_end);
						messageBuilder.append(messageStart);
						messageBuilder.append(item.title);
						messageBuilder.append(messageEnd);
					}
					if (permalink != null && !permalink.isEmpty()) {
						messageBuilder.append("\u3000");
						messageBuilder.append(permalink);
					}

					Drawable drawable = headerViewHolder.coverImage.getDrawable();
					Bitmap coverImageBitmap = null;
					if (drawable != null && drawable instanceof GlideBitmapDrawable) {
						coverImageBitmap = ((GlideBitmapDrawable)drawable).getBitmap();
					}

					// シェアボタン押下時（Adjust連携送信）
					sendShareEventFor(SeriesActivity.this, workData, "share", "");
					showShareDialog(messageBuilder.toString(), permalink, coverImageBitmap);
				}
			});

		// すべてのエピソードを開くための処理
		headerViewHolder.allEpisodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SeriesActivity.this, SeriesListActivity.class);
				intent.putExtra("title", item.title);
				intent.putExtra("KEY_WORK_ID_TOKEN", workId);
				v.getContext().startActivity(intent);

				// 全てのエピソードを表示を押下（Adjust連携送信）
				sendWorkDetailEvent(workData, "all_stories", "");
			}
		});

	}

	/**
	 * Title padding scales with scaledDensity: at 2.0 it is 48 px horizontal and 32 px vertical.
	 * Items 0, 1 and 2 share text with image, the URL alone, or text alone, and send the event
	 * labels "twitter", "facebook" and "line". Any other index does nothing.
	 */
	public final void showShareDialog(final String shareText, final String shareUrl, final Bitmap image) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		TextView titleTextView = new TextView(this);
		titleTextView.setText(getString(R.string.series_share_dialog_title_text));
		titleTextView.setTextColor(ContextCompat.getColor(this, R.color.dark_text_color_primary));
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
		int horizontalPadding = (int) (getResources().getDisplayMetrics().scaledDensity * 24.0f);
		int verticalPadding = (int) (getResources().getDisplayMetrics().scaledDensity * 16.0f);
		titleTextView.setPadding(horizontalPadding, verticalPadding, 0, verticalPadding);
		builder.setCustomTitle(titleTextView);
		final SeriesActivity context = this;
		builder.setItems(R.array.default_share_sns, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					ShareUtils.shareImageToTwitter((Context) context, shareText, image);
					sendShareEventFor(SeriesActivity.this, workData, "sns", "twitter");
				} else if (which == 1) {
					ShareUtils.shareViaFacebook((Context) context, shareUrl);
					sendShareEventFor(SeriesActivity.this, workData, "sns", "facebook");
				} else if (which == 2) {
					ShareUtils.shareViaLine((Context) context, shareText);
					sendShareEventFor(SeriesActivity.this, workData, "sns", "line");
				}
			}
		});
		AlertDialog dialog = builder.show();
		// The divider is looked up by resource name. If the theme has no such view, the lookup
		// yields null and recoloring is skipped.
		View titleDivider = dialog.findViewById(dialog.getContext().getResources()
				.getIdentifier("android:id/titleDivider", null, null));
		if (titleDivider != null) {
			titleDivider.setBackgroundColor(ContextCompat.getColor(this, R.color.listview_divider));
		}
		MGDialogManager.attachBackKeyListener(dialog);
		MGDialogManager.registerDialogContext(dialog, this);
	}

	/**
	 * Rejects the tap while an earlier request's dialog is still showing. On success it takes the
	 * first returned episode. If that episode has a link, it opens the link externally and records
	 * it as last read, bypassing purchase. Otherwise it checks rights and starts a purchase. An
	 * empty result or a failure shows the no-content error.
	 */
	public void startFromBeginning() {
		if (progressDialog != null && progressDialog.isShowing()) {
			Log.e("PUBLIS", "SeriesActivity::startViewerFromBeginning() progress dialog is showing.");
			return;
		}
		progressDialog = MGDialogManager.createMessageProgressDialog(this, "", false, null);
		progressDialog.show();
		seriesCommon.requestEpisodeList(false, 1, 1, new WorksInfoConnect.GetWorksEpisodeListListener() {
			@Override
			public void onSuccess(int episodeCount, List<WorksInfo.EpisodeData> episodeDataList) {
				// Unlike the list loaders, this guard does not compare work ids.
				if (isFinishing() || seriesCommon == null) {
					return;
				}

				dismissProgressDialog();

				if (episodeDataList != null && episodeDataList.size() > 0) {
					seriesCommon.updateEpisodeNumbers(episodeDataList);

					WorksInfo.EpisodeData rawData = episodeDataList.get(0);

					// 初めから読むボタンタップ（Adjust連携送信）
					sendWorkDetailEvent(workData, "episode1", rawData.getContentsId());

					if (rawData.getLinkUrl() != null && rawData.getLinkUrl().length() != 0) {
						// http and https links open in a browser. Any other scheme goes to
						// ExtensionSchemeUtils.
						if (rawData.getLinkUrl().startsWith("http://") || rawData.getLinkUrl().startsWith("https://")) {
							BrowserStarter.openBrowser(SeriesActivity.this, rawData.getLinkUrl(), BrowserStarter.BrowserType.DEFAULT, null);
						} else {
							ExtensionSchemeUtils.handleUri(SeriesActivity.this, rawData.getLinkUrl());
						}
						// Saving the last-read episode here is what lets onResume enable the
						// continue button later.
						databaseManager.saveLastReadEpisode(rawData.getContentsId(), seriesCommon.getSeriesId());
						return;
					}

					seriesCommon.verifyPpvRights();
					seriesCommon.startPurchase(null, rawData);
				} else {
					seriesCommon.showNoContentInfoError();
				}
			}

			@Override
			public void onFailure(int errorCode) {
				if (isFinishing() || seriesCommon == null) {
					return;
				}

				dismissProgressDialog();
				seriesCommon.showNoContentInfoError();
			}
		});
	}

	/**
	 * Setting the field to null lets the next startFromBeginning pass its showing check.
	 */
	public void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Returns null when the database manager or work id is missing. Both the continue button and
	 * onResume treat null as having nothing to continue.
	 */
	public final LastReadContentInfo getLastReadInfo() {
		if (databaseManager == null || workId == null) {
			return null;
		}

		return databaseManager.getLastReadContentInfo(workId, 0);
	}

	/**
	 * Scales a 320:50 banner to the screen width. For example, a width of 1080 gives 1080 / 320 *
	 * 50 = 168.75, which truncates to 168 px. The casts assume the footer sits in a FrameLayout
	 * and the web view in a LinearLayout.
	 */
	public final void showFooterBanner(String url) {
		// 320x50のバナーを画面幅に合わせて拡大する
		int bannerHeight = (int) (ScreenUtils.getScreenWidth(this) / 320.0f * 50.0f);
		FrameLayout.LayoutParams footerParams = (FrameLayout.LayoutParams) footer.getLayoutParams();
		footerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		footerParams.height = bannerHeight;
		footer.setLayoutParams(footerParams);
		footerView.setWebViewLayoutToMatchParent();
		LinearLayout.LayoutParams footerViewParams = (LinearLayout.LayoutParams) footerView.getLayoutParams();
		footerViewParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		footerViewParams.height = bannerHeight;
		footerView.setLayoutParams(footerViewParams);
		footerView.loadUrl2(url);
		footer.setVisibility(View.VISIBLE);
		footer.invalidate();
	}

	public final void logEvent(String category, String action) {
		AnalyticsConfig.analyticsAction.sendEvent(category, action, null);
	}

	// イベント「作品画面表示」（Adjust連携送信）
	public final void sendDisplayEvent(String workId, String genres){
		// Callback parameter 3 carries the work id and parameter 4 the slash-joined genres. No
		// elapsed time or action label is attached.
		AdjustEventParameter adjustEventParameter = new AdjustEventParameter();
		adjustEventParameter.setCallbackParam3(workId);
		adjustEventParameter.setCallbackParam4(genres);
		AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("work_detail_display", adjustEventParameter);
	}

	// イベント「作品画面各操作」（Adjust連携送信）
	public final void sendWorkDetailEvent(WorksInfo.WorkData workData, String action, String identifyArgument){
		// Sends nothing while workData is null, for example when back is pressed before work info
		// arrives. Parameter 3 is the activity's workId field, parameter 5 the seconds since the
		// purchase timer started, and parameters 6 and 7 the action and its argument.
		if(workData!=null) {
			StringBuilder genres = new StringBuilder();
			for (String genre : workData.getGenres()) {
				if (genres.length() != 0) {
					genres.append("/");
				}
				genres.append(genre);
			}
			AdjustEventParameter adjustEventParameter = new AdjustEventParameter();
			adjustEventParameter.setCallbackParam3(workId);
			adjustEventParameter.setCallbackParam4(genres.toString());
			adjustEventParameter.setCallbackParam5(((AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction).getSecondsSincePurchaseStart());
			adjustEventParameter.setCallbackParam6(action);
			adjustEventParameter.setCallbackParam7(identifyArgument);
			AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("work_detail_action", adjustEventParameter);
			// pause以外の操作を送信したら、以後のpause時には送信しない
			if(!"pause".equals(action)) resumed =false;
		}
	}

	// イベント「作品画面シェア」（Adjust連携送信）
	public static void sendShareEventFor(SeriesActivity activity, WorksInfo.WorkData workData, String action, String identifyArgument){
		if(activity.workData!=null) {
			StringBuilder genres = new StringBuilder();
			for (String genre : workData.getGenres()) {
				if (genres.length() != 0) {
					genres.append("/");
				}
				genres.append(genre);
			}
			AdjustEventParameter adjustEventParameter = new AdjustEventParameter();
			adjustEventParameter.setCallbackParam3(workData.getWorkIdToken());
			adjustEventParameter.setCallbackParam4(genres.toString());
			adjustEventParameter.setCallbackParam5(((AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction).getSecondsSincePurchaseStart());
			adjustEventParameter.setCallbackParam6(action);
			adjustEventParameter.setCallbackParam7(identifyArgument);
			AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("work_detail_action_share", adjustEventParameter);
		}
	}

	// イベント「作品画面チャージ」（Adjust連携送信）
	public final void sendChargeEvent(String workId, String pos, String action){
		// Performs no workData check. The only callers in this activity first require seriesItem
		// to be non-null.
		AdjustEventParameter adjustEventParameter = new AdjustEventParameter();
		adjustEventParameter.setCallbackParam3(workId);
		adjustEventParameter.setCallbackParam4(pos);
		adjustEventParameter.setCallbackParam5(((AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction).getSecondsSincePurchaseStart());
		adjustEventParameter.setCallbackParam6(action);
		AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("work_detail_action_charge", adjustEventParameter);
	}

	// ストアタグのURLをActivity固有のインタフェースに渡す
	private class SeriesExtendUriAction extends ExtendUriAction {

		public SeriesExtendUriAction(Context context) {
			super(context);
		}

		/**
		 * Forwards the permalink, category and image to the action interface when one is set. It
		 * returns true whether or not an interface exists.
		 */
		@Override
		public boolean openStoreTag(String url, final String permalink, final String category, final String image) {
			ExtendUriAction.ExtendActionInterface actionInterface = this.actionInterface;
			if (actionInterface != null) {
				actionInterface.openTagGroupScreen(permalink, category, image);
			}
			return true;
		}

	}
}
