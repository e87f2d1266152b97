/*
 * Drives the store's content detail screen. It looks up one content item by id in
 * MGContentsManager and, when the item is not cached, fetches it from the server. It then fills a
 * ContentsDetail holder of views with the cover, texts, price and look-inside buttons, banners and
 * several horizontal rows of related items. Server callbacks, cover and subscription observers and
 * preview loads route view updates through DetailHandler, and most of them first check the
 * destroyed flag under lock so nothing runs after release. Related items and list buttons open
 * another store screen one nest level deeper as a child, and the related rows are filled only
 * while the nest level is below 10. Display and action analytics events alternate through
 * adjustDisplayPending. A URI action extension stays registered only while a detail banner is
 * visible.
 */
package com.talbeza.android.sh_jumpstore.store;

import app.common.util.log.LogHelper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talbeza.android.sh_jumpstore.ExtendUriAction;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.UriAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsUtils;
import com.talbeza.android.sh_jumpstore.bookshelf.ShelfUtils;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.ContentsListStatus;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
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
import com.talbeza.android.sh_jumpstore.common.SerialsConnectTools;
import com.talbeza.android.sh_jumpstore.common.connect.SerialsConnect;
import com.talbeza.android.sh_jumpstore.facebook_analytics.FacebookAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;
import com.talbeza.android.sh_jumpstore.main.MainActivity;
import com.talbeza.android.sh_jumpstore.main.ToMainActivityAndOtherTranslatorActivity;
import com.talbeza.android.sh_jumpstore.store.screen.BaseContentListLoader;
import com.talbeza.android.sh_jumpstore.store.screen.ContentListLoadingParams;
import com.talbeza.android.sh_jumpstore.store.screen.ServerContentListLoader;
import com.talbeza.android.sh_jumpstore.store.screen.ServerContentsTagListLoader;
import com.talbeza.android.sh_jumpstore.store.screen.StoreProductListView;
import com.talbeza.android.sh_jumpstore.store.screen.SubContentsListView;
import com.talbeza.android.sh_jumpstore.store.view.StoreSimpleWebView;
import com.talbeza.android.sh_jumpstore.store.view.SubRecommendAreaView;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.util.CoverRenderer;
import com.talbeza.android.sh_jumpstore.util.CoverUtils;
import com.talbeza.android.sh_jumpstore.util.StringUtils;
import com.talbeza.android.sh_jumpstore.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_jumpstore.widget.PreviewView;
import com.talbeza.android.util.ImageViewUtil;
import com.talbeza.android.util.ProgressBarUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
*  ストアタブ用、コンテンツ詳細画面
*/
public class ContentsDetailView extends StoreScreenBaseUseDownloadView implements StoreCommon.NotifyUpdateListListener {

	/**
	 * Message ids for DetailHandler: CHANGE_ALPHA makes it run ContentsDetail.updateStatus, and
	 * LOAD_BITMAP makes it add a freshly loaded preview image. removeAllMessages also clears
	 * messages whose what is 0.
	 */
	private final static int MESSAGE_ID_CHANGE_ALPHA = 0x01;
	private final static int MESSAGE_ID_LOAD_BITMAP  = 0x02;

	/**
	 * Factory that StoreViewBuilder uses for CONTENTS_DETAIL_VIEW. The root of
	 * R.layout.detail_view must be a ContentsDetailView or the cast throws. Managers and nestLevel
	 * are set before loadContent because loading uses purchaseContentsManager and the related rows
	 * read nestLevel.
	 */
	public static final StoreViewBuilder.ViewBuilder contentsDetailViewBuilder = new StoreViewBuilder.ViewBuilder() {
		@Override public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo info) {
			ContentsDetailView cdv = (ContentsDetailView)((LayoutInflater)info.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.detail_view, null);
			cdv.setManager(info.getDownloadManager(), info.getFileManager(), info.getDatabaseManager(), info.getPurchaseContentsManager(), info.getDownloadServiceManager(), info.getTaskManager(), info.getNetworkConnection(), info.getAccountManager(), info.getSyncManager(), info.getCoinManager());
			// A missing nest count means a top-level detail at level 0.
			cdv.nestLevel = info.getNestCount() != null ? info.getNestCount().intValue() : 0;
			// The secondary text carries the id of the content to show.
			cdv.loadContent(info.getSecondaryText());
			return cdv;
		}
		@Override public StoreConfig.StoreScreenType getScreenType() {
			return StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW;
		}
	};

	/**
	 * Set by loadContent and cleared to null on detach. It is volatile because listeners and
	 * server callbacks read it, and they may run off the UI thread.
	 */
	public volatile String contentId;
	public LinearLayout detailLayout;
	public View alphaView;
	/**
	 * Holder of this screen's widgets, created in loadContent and nulled on detach. Most lifecycle
	 * methods return at once while it is null.
	 */
	public ContentsDetail detail;
	public ImplExtendActionInterfaceStoreScreenBaseView extendActionView;

	public int viewWidth = 0;			//対象のViewの幅
	public int viewHeight = 0;			//対象のViewの縦幅

	/**
	 * The screen opened on top of this one: a series, author or sub-contents list, or the
	 * container of a nested detail. Pause, stop and resume go to it first.
	 */
	public StoreScreenBaseView subView = null;

	/**
	 * A Handler made without a Looper binds to the thread that constructs this view, so every
	 * message and post below runs on that thread.
	 */
	public final DetailHandler handler = new DetailHandler();
	public PreviewRenderer previewRenderer = null;
	public View separatorView = null;
	public PreviewView previewView = null;
	public SubContentsCoverGalleryView subContentsGallery = null;
	public SubRecommendAreaView recommendAreaView = null;
	public View allSeriesContainer = null;
	public RecyclerView allSeriesRecycler = null;
	public ContentsListItemRecyclerAdapter allSeriesAdapter = null;
	public ServerContentsTagListLoader allSeriesLoader = null;
	/**
	 * Depth of nested detail screens. Each child screen built from here gets nestLevel + 1. The
	 * related rows and the recommend area are loaded only while this value is below 10, so a chain
	 * of nested details stops showing them at its tenth level.
	 */
	public int nestLevel = 0;
	/**
	 * Next page of the same-series row to request, starting at 1 and advanced after each load that
	 * adds items.
	 */
	public int allSeriesPage = 1;
	public int allSeriesTotal = 0;
	/**
	 * Cleared by the next successful load. While it is set, the scroll listener requests no more
	 * pages and the error toast is not repeated.
	 */
	public boolean allSeriesError = false; //連続エラーしたか
	/**
	 * Set by release under lock. Callbacks check it and do nothing once the view is torn down.
	 */
	public boolean destroyed = false;
	public final Object lock = new Object(); //destroyedの排他ロック用の同期オブジェクト
	/**
	 * Starts true so the first display event is sent. sendDisplayEvent clears it and
	 * sendActionEvent sets it again, so the events alternate: display, action, display.
	 */
	public boolean adjustDisplayPending = true;

	public boolean uriActionRegistered = false; //URI操作の登録状態

	/**
	 * Set when this screen, on becoming visible, consumes the shared pending OTHER event. It is
	 * exposed through isSendEventOther.
	 */
	public boolean sendEventOther = false;

	/**
	 * Non-null only while an other-series request is in flight. loadOtherSeriesContents returns at
	 * once in that state, and both of its callbacks reset it.
	 */
	public SerialsConnect serialsConnect = null;
	/**
	 * Series count reported by the last successful other-series response. Scroll paging stops once
	 * the adapter holds this many items.
	 */
	public int otherSeriesTotal = 0;
	public int otherSeriesPage = 1;
	public boolean otherSeriesError = false;
	public View otherSeriesContainer = null;
	public RecyclerView otherSeriesRecycler = null;
	public ContentsListItemRecyclerAdapter otherSeriesAdapter = null;

	/**
	 * Total reported by the last same-magazine response. The scroll listener compares it with
	 * sameMagazinePage, the same way the same-series row compares its own pair.
	 */
	public int sameMagazineTotal = 0;
	public int sameMagazinePage = 1;
	public boolean sameMagazineError = false;
	public View sameMagazineContainer = null;
	public RecyclerView sameMagazineRecycler = null;
	public ContentsListItemRecyclerAdapter sameMagazineAdapter = null;
	public ServerContentsTagListLoader sameMagazineLoader = null;
	/**
	 * Heading of the same-magazine row. It is filled with the magazine name once items arrive.
	 */
	public TextView sameMagazineTitle = null;

	public View checkedContentsContainer;
	public RecyclerView checkedContentsRecycler;
	public ContentsListItemRecyclerAdapter checkedContentsAdapter = null;

	/**
	 * Makes the back-key tracking in dispatchKeyEvent send once per press rather than once per
	 * event.
	 */
	public boolean keyHandled = false;
	/**
	 * True from the start of a server request in loadContentsDetail until its callback. It stops
	 * onResume and setVisibility from starting a second request for the same item.
	 */
	public boolean loadingDetail = false;

	//Destroy済みのViewでは使用しないリスナーなのでregister / unregisterを行う
	public final PreviewRenderer.PreviewLoadedListener previewLoadedListener = new PreviewRenderer.PreviewLoadedListener() {
		@Override
		public void onImageReady(String previewName, ImageView prevImg) {
			// Checked under lock so that a preview finishing after release is dropped. Previews
			// whose names do not contain this contentId belong to other content and are ignored.
			synchronized (lock) {
				if (!destroyed && previewName.contains(contentId)) {
					handler.postPreviewLoaded(previewName, prevImg);
				}
			}
		}
	};
	public final AdjustAnalyticsAction.OnViewerStartListener viewerStartListener = new AdjustAnalyticsAction.OnViewerStartListener() {
		@Override
		public void onViewerStart(String startedContentId) {
			// Only a viewer started for the content shown here counts as a VIEWER action.
			if(contentId != null && startedContentId != null && contentId.equals(startedContentId)) {
				// コンテンツ詳細から閲覧開始
				sendActionEvent(AdjustAnalyticsAction.ActionType.VIEWER);
			}
		}
	};

	public final ImplExtendActionInterfaceStoreScreenBaseView.ExtendActionStoreScreenBaseViewListener extendActionListener = new ImplExtendActionInterfaceStoreScreenBaseView.ExtendActionStoreScreenBaseViewListener() {
		@Override
		public boolean onScreenRequested(StoreConfig.StoreScreenType toScreenType, StoreViewBuilder.BuildViewInfo buildViewInfo) {
			// Builds the requested screen and pushes it as a child. Once the child is added, this
			// view's URI extension is removed so URI actions stop routing through it. The method
			// returns true whether or not the child was added.
			StoreScreenBaseView view = StoreViewBuilder.instance.buildView(toScreenType, buildViewInfo);
			if (ContentsDetailView.this.addChildView(view, true, null, false)) {
				releaseUriAction();
			}
			return true;
		}
	};

	/**
	 * 購入コイン数ダイアログ表示のコールバック
	 */
	public final AdjustAnalyticsAction.OnCoinPurchaseStartListener coinPurchaseListener = new AdjustAnalyticsAction.OnCoinPurchaseStartListener() {
		@Override
		public void onCoinPurchaseStart() {
			// Reports an OTHER action only while a content id is set.
			if(contentId != null) {
				sendActionEvent(AdjustAnalyticsAction.ActionType.OTHER);
			}
		}
	};

	/**
	 * Created during field initialization, which runs after the base constructor has set context.
	 */
	public final ExtendUriAction uriAction = new ExtendUriAction(context);

	public ContentsDetailView(Context context) {
		super(context);
		// The inner layout must be attached before loadContent or ContentsDetail look up widgets
		// with findViewById.
		inflateLayout();
	}

	public ContentsDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateLayout();
	}

	/**
	 * Adds R.layout.inside_detail_view as this view's child. It also clears the shared pending
	 * OTHER flag, so a pending event raised before this screen existed is not sent by
	 * onWindowVisibilityChanged.
	 */
	public final void inflateLayout() {
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout detailView = (RelativeLayout)layoutInflater.inflate(R.layout.inside_detail_view, null);
		addView(detailView);
		AnalyticsUtils.pendingOtherEvent = false;
	}

	/**
	 * ストアトップを開く
	 */
	public final void startStoreTop() {
		// Opens the store top through the translator activity with a fixed store URI and no
		// transition animation. The return-to-top, search and see-more buttons all use it.
		Intent intent = ToMainActivityAndOtherTranslatorActivity.createIntent(context, "com-example-store://");
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		context.startActivity(intent);
	}

	@Override
	public void onPause() {
		// Before a detail exists there is no sub screen, event or image to handle.
		if(detail == null){
			return;
		}
		// サブ画面を優先してpause
		if (subView != null) {
			subView.onPause();
		}
		// This reaches the tracker only if a display event was sent since the last action;
		// sendActionEvent enforces that pairing.
		sendActionEvent(AdjustAnalyticsAction.ActionType.PAUSE);
		releaseDetailImages();
		releaseUriAction();
	}

	/**
	 * 終了処理をおこなう
	 */
	public final void release() {
		// destroyed is set first, under lock, so any callback that checks it stops before the
		// views below are cleared.
		synchronized (lock) {
			destroyed = true;
		}
		//メッセージの破棄
		handler.removeAllMessages();

		//プレビューのリスナーの登録解除
		if (previewRenderer != null) {
			previewRenderer.setLoadedListener((PreviewRenderer.PreviewLoadedListener)null);
		}
		// The content's preview listener is removed only while that content is still previewing.
		MGOnlineContentsListItem content = MGContentsManager.findItem(contentId);
		if (content != null && content.isPreviewing()) {
			content.setPreviewListener((MGOnlineContentsListItem.PreviewLoadingListener)null);
		}
		if (detail != null){
			detail.releasePreview();
			if (detail.dummyCoverShown || detail.coverImage != null) {
				detail.coverImage.setImageDrawable(null);
				detail.dummyCoverShown = false;
			}
		}

		//画像を解放
		ImageViewUtil.releaseImageViews(this);
		if (subView != null) {
			// サブ画面を解放
			ImageViewUtil.releaseImageViews(subView);
		}
	}

	public String getContentId() {
		return contentId;
	}

	public boolean isSendEventOther() {
		return sendEventOther;
	}

	/**
	 * Turns off allSeriesButtonAllowed for this ContentsDetail, so later calls to
	 * setAllSeriesVisibility with VISIBLE do nothing. It then hides the button and the row.
	 */
	public void hideAllSeriesButton() {
		if (detail != null) {
			detail.allSeriesButtonAllowed = false;
			detail.setAllSeriesVisibility(View.GONE);
		}
	}

	@Override
	public void onStop() {
		if (detail == null) {
			return;
		}
		if (subView != null) {
			subView.onStop();
		}
	}

	@Override
	public void onResume() {
		if(detail == null){
			return;
		}
		// If the item vanished from MGContentsManager while paused and no request is running, the
		// layout goes back to the loading cover and the item is fetched again.
		MGOnlineContentsListItem content = MGContentsManager.findItem(contentId);
		if(content == null && !loadingDetail) {
			//ディテールが初期化されてない場合反映させる
			initDetail(detailLayout, detail);
			loadContentsDetail(contentId, detail);
		}

		// With a child on top, only the child is resumed. Otherwise this screen registers its URI
		// action again, rebinds its preview listener and cover, and sends a display event if one
		// is pending.
		if(canPopChild()) {
			// サブ画面を優先してresume
			if(subView != null) {
				subView.onResume();
			}
		} else {
			registerUriAction();
			restoreDetail();
			sendDisplayEvent(content);
		}
	}

	@Override
	public void onListChanged() {
		// Refreshes the cached item's status from purchase data. The view update itself is queued
		// through the handler, not done here.
		synchronized (lock) {
			if (destroyed) {
				return;
			}
		}
		MGOnlineContentsListItem content = MGContentsManager.findItem(contentId);
		if(content == null){
			return;
		}
		StoreUtils.refreshContentStatus(content, purchaseContentsManager);
		requestUpdateDetail();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (!hasFocus) {
			return;
		}

		MGOnlineContentsListItem content = MGContentsManager.findItem(contentId);
		if(content != null) {
			// Page tracking id: a fixed prefix followed by title, an underscore and product id,
			// for example the prefix plus "Title_123". It is sent each time the window regains
			// focus.
			String genre = LogHelper.newBuilder("\u30b3\u30f3\u30c6\u30f3\u30c4\u8a73\u7d30\u753b\u9762_").append(content.getTitle()).append("_")
					.append(content.getPid()).toString();
			String karteId = content.getArtist();
			KarteConfig.action.track(context, "content_detail", genre, karteId);
		}
	}

	@Override
	public void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == View.VISIBLE) {
			// AnalyticsUtils.pendingOtherEvent is a shared static flag. The first detail that
			// becomes visible with a content id consumes it, marks sendEventOther and reports one
			// OTHER action.
			if (AnalyticsUtils.pendingOtherEvent && !TextUtils.isEmpty(contentId)) {
				sendEventOther = true;
				AnalyticsUtils.pendingOtherEvent = false;
				sendActionEvent(AdjustAnalyticsAction.ActionType.OTHER);
			}

			// 画面切り替え時に表示状態を更新する
			if (detail != null) {
				detail.updateStatus();
			}
		}
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;

		// Preview items are sized to 80% of the view: 1080 by 1920 gives 864 by 1536. The
		// orientation and start position set here make PreviewImageAdapter.add append images and
		// keep the current selection. The new size only affects items built by later getView
		// calls.
		if (this.detail != null && viewWidth != 0 && viewHeight != 0) {
			// プレビューのギャラリーのサイズを画面サイズに合わせる
			ContentsDetail.PreviewImageAdapter adapter = detail.previewAdapter;
			adapter.setItemLayoutParams(new Gallery.LayoutParams( (int)( viewWidth * 0.8 ), (int)( viewHeight * 0.8 ) ));
			adapter.setOrientation( OrientationType.ORIENTATION_LEFT_TO_RIGHT );
			adapter.setStartPosition( StartPositionType.START_POSITION_LEFT_END );
		}
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Becoming visible mirrors onResume. The status is refreshed, and the item is refetched if
		// it is gone, returning before any display event. Otherwise a pending display event is
		// sent when no child is on top, and the images and URI action are restored. Hiding frees
		// the images and drops the URI extension.
		if (visibility == View.VISIBLE) {
			if (detail != null) {
				detail.updateStatus();
			}
			MGOnlineContentsListItem content = MGContentsManager.findItem(contentId);
			if (content == null && !loadingDetail) {
				//レイアウトの状態を復元
				initDetail(detailLayout, detail);
				//ストアからコンテンツを読み込み
				loadContentsDetail(contentId, detail);
				return;
			}
			if(!canPopChild()) {
				sendDisplayEvent(content);
			}
			restoreDetail();
			registerUriAction();
		} else {
			releaseDetailImages();
			releaseUriAction();
		}
	}

	public void setSendEventOther(boolean sendEventOther) {
		this.sendEventOther = sendEventOther;
	}

	@Override
	public void onDetachedFromWindow() {
		// Skipped entirely once release has run.
		synchronized (lock) {
			if (destroyed) {
				return;
			}
		}
		// Unhooks this view from StoreCommon and cancels its queued work, so no list update
		// reaches a view being torn down.
		StoreCommon common = this.storeCommon;
		if (common != null) {
			common.setListener((StoreCommon.NotifyUpdateListListener) null);
			this.storeCommon.handler.cancelAll();
			this.storeCommon = null;
		}
		if (detail != null) {
			purchaseContentsManager.deleteObserver(detail.subscriptionObserver);
		}

		// The shared current item is cleared only if it still points at this content.
		MGOnlineContentsListItem notifyTarget = StoreUtils.getCurrentItem();
		if(notifyTarget != null && notifyTarget.contentsId.equals(contentId)) {
			StoreUtils.setCurrentItem(null);
		}
		// release runs while detail is still set, because it reads detail. The cover observer is
		// removed using the item looked up while contentId is still set; contentId is cleared only
		// afterwards.
		release();
		MGOnlineContentsListItem content = MGContentsManager.findItem(contentId);
		if (detail != null && content != null) {
			detail.deleteCoverRendererObserver(content);
			detail = null;
		}
		contentId = null;
		releaseUriAction();

		super.onDetachedFromWindow();
	}

	/**
	 * 表示するコンテンツをセットする。
	 * @param id 表示するコンテンツのID
	 */
	public void loadContent(String id) {
		synchronized (lock) {
			// Ignored for a null id, after release, or when the same id already has a detail. A
			// different id replaces the ContentsDetail holder.
			if (id == null || destroyed || (detail != null && id.equals(contentId))) {
				return;
			}
			contentId = id;

			MGOnlineContentsListItem content = MGContentsManager.findItem(id);

			detailLayout = (LinearLayout)findViewById(R.id.detail_linear_layout);
			alphaView = findViewById(R.id.detail_alpha_view);
			// The overlay consumes every touch. While showDetail shows it for items locked by
			// required contents, nothing under it can be tapped.
			alphaView.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});

			this.detail = new ContentsDetail();
			// A cached item is shown at once unless it is a bulk-buying item without sub contents.
			// Otherwise the loading cover is shown and the item is requested from the server.
			if (content != null && !content.isBulkBuyingWithoutSubContents()) {
				showDetail(content, detailLayout, detail);
				String genre = "\u30b3\u30f3\u30c6\u30f3\u30c4\u8a73\u7d30\u753b\u9762_" + content.getTitle() + "_" + content.getPid();
				String karteId = content.getArtist();
				KarteConfig.action.track(context, "content_detail", genre, karteId);
			} else {
				//レイアウトの状態を復元
				initDetail(detailLayout, detail);
				//ストアからコンテンツを読み込み
				loadContentsDetail(id, detail);
			}
		}
	}

	//アクション登録 / 解除のタイミングにActionLayoutの表示制御を行う
	public final void registerUriAction() {
		// Does nothing when already registered, before a detail exists, or while neither detail
		// banner is visible.
		if(uriActionRegistered) {
			return;
		}
		if (this.detail == null) {
			return;
		}
		if (!detail.isBannerShown()) {
			return;
		}
		// The ExtendUriAction gets its managers and extension interface once, on first
		// registration; later registrations reuse them.
		if (extendActionView == null) {
			this.extendActionView = new ImplExtendActionInterfaceStoreScreenBaseView(this, fileManager, purchaseContentsManager, databaseManager, downloadManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
			extendActionView.setListener(extendActionListener);
			uriAction.setManagers( purchaseContentsManager, databaseManager, downloadManager, downloadServiceManager, fileManager, accountManager, syncManager, coinManager );
			uriAction.setExtendActionInterface( extendActionView );
		}
		// Adds to the process-wide extension list kept by UriAction. releaseUriAction removes it
		// from that same list, and the flag keeps it from being added twice.
		UriAction.addExtension( uriAction );
		uriActionRegistered = true;
	}

	public final void releaseUriAction() {
		if(!uriActionRegistered) {
			return;
		}
		UriAction.uriActionExtensions.remove( uriAction );
		uriActionRegistered = false;
	}

	@Override
	public void onUpdateComplete() {
		synchronized (lock) {
			if (destroyed) {
				return;
			}
		}
		MGOnlineContentsListItem content = MGContentsManager.findItem(contentId);
		if (content != null && !content.isBulkBuyingWithoutSubContents()) {
			// A hidden screen is not redrawn here; showDetail runs only while this view is
			// visible.
			if (getVisibility() != View.VISIBLE) {
				return;
			}
			showDetail(content, detailLayout, detail);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back-key tracking. Each ACTION_DOWN clears keyHandled and sends one event carrying its
		// action. The following ACTION_UP finds the flag set, sends nothing and clears it. The key
		// always goes on to super; an item that is not cached skips the tracking.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if(event.getAction() == KeyEvent.ACTION_DOWN) {
				keyHandled = false;
			}
			if (!keyHandled) {
				MGOnlineContentsListItem content = MGContentsManager.findItem(contentId);
				if (content == null) {
					return super.dispatchKeyEvent(event);
				}
				String genre = LogHelper.newBuilder("\u30b3\u30f3\u30c6\u30f3\u30c4\u8a73\u7d30\u753b\u9762_").append(content.getTitle())
						.append("_").append(content.getPid()).toString();
				String karteId = content.getArtist();
				KarteConfig.action.sendKeyEvent(context, "content_detail", genre, karteId, true, event.getAction());
				//押下中は１度だけ送信する
				keyHandled = true;
			}
			if(event.getAction() == KeyEvent.ACTION_UP) {
				keyHandled = false;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Puts the layout into its loading state. setupButtons wires nothing while the item is not
	 * cached, the self-loading cover is shown, and the all-series and sub-contents buttons are
	 * greyed until showDetail sets them.
	 */
	public final void initDetail(LinearLayout layout, ContentsDetail detail) {
		synchronized (lock) {
			if (destroyed) {
				return;
			}
		}
		detail.setupButtons(layout);
		detail.coverImage.setImageBitmap(CoverUtils.getSelfLoadingCover(context));

		// ボタンの表示を初期化する
		detail.disableAllSeriesButton();
		detail.disableSubContentsListButton();
	}

	public final void loadContentsDetail(final String detailContentId, final ContentsDetail detail) {
		// Set before the request so that overlapping onResume or setVisibility calls do not start
		// another one. The callback clears it once it gets past the destroyed check.
		loadingDetail = true;
		detail.progressLayout.fadeIn();
		purchaseContentsManager.requestContentsList(detailContentId, new MGTaskManager.GetContentsListConnectionListener() {
			@Override
			public void onContentsList(int result, String resultMsg) {
				synchronized (lock) {
					if (destroyed) {
						return;
					}
				}

				// Past the destroyed check, the spinner is hidden on every outcome.
				detail.setProgressVisibility(View.GONE);

				loadingDetail = false;

				// The item is looked up again by the requested id. On success it is shown in the
				// current holder, which may be newer than the one passed in. Both error dialogs
				// close this screen through requestClose, which releases it.
				MGOnlineContentsListItem content = MGContentsManager.findItem(detailContentId);
				if (result == 0 && content != null) {
					showDetail(content, detailLayout, ContentsDetailView.this.detail);
					String genre = "\u30b3\u30f3\u30c6\u30f3\u30c4\u8a73\u7d30\u753b\u9762_" + content.getTitle() + "_" + content.getPid();
					String karteId = content.getArtist();
					KarteConfig.action.track(context, "content_detail", genre, karteId);
					return;
				}
				/*
				 * -17 (version up) and -24 (maintenance) have their own shared dialogs in
				 * MGDialogManager.showErrorDialog; any other failure shows the list error.
				 */
				if (result == -17 || result == -24) {
					MGDialogManager.showErrorDialog(getContext(), result, () -> requestClose());
				} else {
					MGDialogManager.showSingleButtonDialog(getContext(), null,
							getContext().getString(R.string.error_msg_receiving_contents_list),
							getContext().getString(R.string.browse_ok), () -> requestClose());
				}
			}
		}, false);
	}

	public void sendDisplayEvent(MGOnlineContentsListItem content) {
		// Sends one display event per cycle. The tracker's listeners are reset and replaced with
		// this screen's, so the next viewer start or coin purchase for this content is reported as
		// an action. Afterwards adjustDisplayPending is cleared.
		if (content != null && adjustDisplayPending) {
			AdjustAnalyticsAction adjust = (AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction;
			//古いリスナーを解除してから登録する
			adjust.resetListeners();
			adjust.setViewerStartListener(viewerStartListener);
			adjust.setCoinPurchaseStartListener(coinPurchaseListener);
			String purchaseState = content.isSampleOnly() ? "0" : "1";
			// Price field: "bulk_buying" for items with a parent, the issue value while on sale,
			// and the volume otherwise. purchaseState is "0" for sample-only items, and rental
			// state is "1" when download is allowed.
			String contentType = content.hasParentId() ? "bulk_buying" : content.isOnSale() ? content.getIssueSafe() : content.getVolume();
			String rentalStatus = content.allowsDownload() ? "1" : "0";
			AdjustEventParameter param = new AdjustEventParameter();
			param.setContentId(content.contentsId);
			param.setContentType(content.getContentsType().toString());
			param.setPrice(contentType);
			param.setAuthor(content.getSubtitle());
			param.setPurchaseState(purchaseState);
			param.setRentalState(rentalStatus);
			adjust.trackAdjustEvent("contents_detail_display", param);

			Bundle parameters = new Bundle();
			parameters.putString("fb_content_type", "product");
			parameters.putString("fb_content_id", content.contentsId);
			FacebookAnalyticsConfig.action.logEvent("fb_mobile_content_view", parameters);
			adjustDisplayPending = false;
		}
	}

	public final void sendAuthorEvent(MGOnlineContentsListItem item) {
		// Analytics event for a tap on the author area, with product id, title and author.
		AnalyticsConfig.analyticsAction.sendEvent("detail", "author", item.getPid(), item.getTitle(), item.getSubtitle(), null);
	}

	public final void sendLookInsideEvent(MGOnlineContentsListItem item) {
		int ordinal = item.getButtonStatus().ordinal();
		// Maps the button-status ordinal to an action: 1 gives lookinside, 5 gives read, and every
		// other ordinal, 3 included, gives null, so nothing is sent.
		String action = ordinal != 1 ? ordinal != 3 && ordinal == 5 ? "read" : null : "lookinside";
		if (action != null) {
			AnalyticsConfig.analyticsAction.sendEvent("detail", action, item.contentsId, item.getTitle(), null, null);
		}
	}

	public final void sendPriceButtonPushEventIfNecessary(MGOnlineContentsListItem item) {
		// Ordinal 2 sends purchase when volume is not "0" and the item is not purchased, with the
		// issue value parsed as price: "300" gives 300, and text that is not a number gives a null
		// price. Otherwise ordinal 2 sends download with no price. Ordinal 5 sends read, and every
		// other ordinal sends nothing.
		int ordinal = item.getButtonStatus().ordinal();
		Long price = null;
		String action;
		switch (ordinal) {
			case 2:
				if (!item.getVolume().equals("0") && !item.isPurchased()) {
					try {
						price = Long.parseLong(item.getIssueSafe());
					} catch (NumberFormatException e) {
						Log.e("PUBLIS",
								"ContentsDetailView:sendPriceButtonPushEventIfNecessary DOWNLOAD NumberFormatException");
					}
					action = "purchase";
					break;
				}
				action = "download";
				price = null;
				break;
			case 5:
				action = "read";
				price = null;
				break;
			default:
				action = null;
				price = null;
				break;
		}
		if (action != null) {
			AnalyticsConfig.analyticsAction.sendEvent("detail", action, item.contentsId, item.getTitle(), null, price);
		}
	}

	public final void sendBulkPurchaseListEvent(MGOnlineContentsListItem item) {
		AnalyticsConfig.analyticsAction.sendEvent("detail", "bulk_purchase_list", null, item.getArtist(), null, null);
	}

	public final void sendSeriesListEvent(MGOnlineContentsListItem item) {
		AnalyticsConfig.analyticsAction.sendEvent("detail", "series_list", null, item.getArtist(), null, null);
	}

	public final void sendSubContentsListEvent(MGOnlineContentsListItem item) {
		AnalyticsConfig.analyticsAction.sendEvent("detail", "sub_contents_list", item.contentsId, item.getTitle(), null, null);
	}

	@Override
	public void showProgress() {
		if (detail != null) {
			detail.setProgressVisibility(View.VISIBLE);
		}
	}

	/**
	 * チェックした作品の履歴に残す対象かを返す（販売期間中の単体作品のみ）
	 */
	public static boolean isCheckedContentsTarget(MGOnlineContentsListItem item) {
		// Child items and items with a REQUIRED_CONTENTS tag are not recorded in the history.
		if (item == null) {
			return false;
		}
		if (item.hasParentId()) {
			return false;
		}
		if (item.getFirstTagText(SLIM_CONFIG.TagGroupType.REQUIRED_CONTENTS) != null) {
			return false;
		}
		// The range is inclusive: now equal to releaseDate or to expireDate still counts. An item
		// missing either date is excluded.
		if (item.releaseDate != null && item.expireDate != null) {
			Date now = new Date();
			if (!now.before(item.releaseDate) && !now.after(item.expireDate)) {
				return true;
			}
		}
		return false;
	}

	public final void setupRecommendArea(MGOnlineContentsListItem item) {
		// When the area is missing or the nest level is 10 or more, its visibility is left
		// unchanged. Recommendations need a series name and load into a two-column grid; without
		// one the area is hidden.
		if (recommendAreaView != null && nestLevel < 10) {
			if (item.getArtist() != null) {
				recommendAreaView.setManager(databaseManager, taskManager, purchaseContentsManager, networkConnection, fileManager);
				recommendAreaView.setupGrid(2, false);
				recommendAreaView.loadRecommend(item);
			} else {
				recommendAreaView.setVisibility(View.GONE);
			}
		}
	}

	public final void showSeriesAuthorListView(MGOnlineContentsListItem item, SeriesAuthorListView.ListType type) {
		// Ordinal 2 of the list type opens the series list for the series name from getArtist.
		// Ordinal 3 opens the author list built from the slash-separated subtitle. Every other
		// type is logged and ignored.
		int ordinal = type.ordinal();
		if (ordinal != 2) {
			if (ordinal != 3) {
				LogHelper.logError("ContentsDetailView:showSeriesAuthorListView() non-supported ListType : ", type, "PUBLIS");
				return;
			}
			if (item.getSubtitle() == null) {
				Log.e("PUBLIS",
						LogHelper.newBuilder("ContentsDetailView:showSeriesAuthorListView() content list has no author. id = ")
						.append(item.contentsId).toString());
				return;
			}
			// "A/B" gives two authors. A subtitle made only of slashes splits to an empty array
			// and falls through to the error log below.
			String[] authors = item.getSubtitle().split("/");
			if (authors != null && authors.length >= 1) {
				List<String> authorList = Arrays.asList(authors);
				StoreViewBuilder.BuildViewInfo info = new StoreSearchSeriesListView.StoreSearchSeriesListViewBuildInfo(this.context,
						downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
				info.setListCreateType(StoreContentsArrayListCreater.ListCreateType.AUTHOR);
				info.setListType(type);
				info.setExtraData(authorList);
				info.setPageTitle(this.context.getString(R.string.authors_list));
				// The child screen is one nest level deeper.
				Integer nest = this.nestLevel;
				info.setNestCount(nest != null ? Integer.valueOf(nest.intValue() + 1) : null);
				subView = StoreViewBuilder.instance.buildView(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW, info);
				// This screen's images are freed only when the child was actually added.
				if (addChild(subView)) {
					subView.setVisibility(View.VISIBLE);
					releaseDetailImages();
				}
				return;
			}
			Log.e("PUBLIS",
					LogHelper.newBuilder("ContentsDetailView:showSeriesAuthorListView() content list has no author. id = ")
					.append(item.contentsId).toString());
			return;
		}
		String seriesName = item.getArtist();
		if (seriesName == null) {
			Log.e("PUBLIS",
					LogHelper.newBuilder("ContentsDetailView:showSeriesAuthorListView() content list has no series name. id = ")
					.append(item.contentsId).toString());
			return;
		}
		// Series list for the series name, 50 items per page, in the default sort order.
		StoreViewBuilder.BuildViewInfo info = new StoreProductListView.StoreProductListViewBuildInfo(this.context, downloadManager, fileManager, databaseManager, purchaseContentsManager,
				downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager, new ContentListLoadingParams(null, null, null, seriesName, StoreConfig.defaultSortOrders, 50));
		info.setListCreateType(StoreContentsArrayListCreater.ListCreateType.SERIES);
		info.setListType(type);
		info.setPageTitle(this.context.getString(R.string.series_list));
		Integer nest = this.nestLevel;
		info.setNestCount(nest != null ? Integer.valueOf(nest.intValue() + 1) : null);
		subView = StoreViewBuilder.instance.buildView(StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW, info);
		if (addChild(subView)) {
			subView.setVisibility(View.VISIBLE);
			releaseDetailImages();
		}
	}

	/**
	 * 別のコンテンツの詳細画面をサブ画面として開く
	 */
	public final void openContentsDetail(String detailContentId) {
		// Builds a nested detail one level deeper. It wraps that detail in an anonymous container
		// that forwards pause, stop and resume to it.
		StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(getContext(), downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager,
				syncManager, coinManager);
		info.setSecondaryText(detailContentId);
		Integer nest = nestLevel;
		info.setNestCount(nest != null ? Integer.valueOf(nest.intValue() + 1) : null);
		final ContentsDetailView detailView = (ContentsDetailView) StoreViewBuilder.instance.buildView(StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW,
				info);
		StoreScreenBaseView container = new StoreScreenBaseView(context) {
			@Override
			public void onPause() {
				detailView.onPause();
			}

			@Override
			public boolean handleBackPress() {
				// Back goes first to the container's own children. Once the container is empty,
				// the press passes to this screen and the recommend covers, cancelled when the
				// nested detail opened, are loaded again.
				boolean result = super.handleBackPress();
				if (getChildCount() == 0) {
					result = ContentsDetailView.this.handleBackPress();
					recommendAreaView.refreshCoverImages();
				}
				return result;
			}

			@Override
			public void onStop() {
				detailView.onStop();
			}

			@Override
			public void onResume() {
				detailView.onResume();
			}
		};
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		container.setLayoutParams(params);
		detailView.setLayoutParams(params);
		// The detail goes into the container before the container is added here. subView then
		// refers to the container, not the nested detail.
		container.addChildView(detailView, true, null, false);
		if (addChild(container)) {
			container.setVisibility(View.VISIBLE);
			detailView.bringToFront();
			detailView.setVisibility(View.VISIBLE);
			subView = container;
			// Recommend-area cover loading is cancelled while the nested detail is in front.
			recommendAreaView.cancelCoverImages();
		}
	}

	public final void setupSameMagazine(MGOnlineContentsListItem item) {
		// Loads the row only below nest 10 and with a series name, and hides it otherwise.
		// loadSameMagazineContents still returns without changes when the item has no magazine
		// tag.
		if (sameMagazineContainer == null) {
			return;
		}
		if (nestLevel < 10 && item.getArtist() != null) {
			loadSameMagazineContents();
			return;
		}
		sameMagazineContainer.setVisibility(View.GONE);
	}

	public final void setupOtherSeries(MGOnlineContentsListItem item) {
		// Same gate as the same-magazine row: below nest 10 with a series name, or the row is
		// hidden.
		if (otherSeriesContainer == null) {
			return;
		}
		if (nestLevel < 10 && item.getArtist() != null) {
			loadOtherSeriesContents();
			return;
		}
		otherSeriesContainer.setVisibility(View.GONE);
	}

	public final void setupCheckedContents(MGOnlineContentsListItem item) {
		// Rebuilds the history row from the stored list, without the content shown here and
		// without entries that are no longer eligible.
		if (checkedContentsContainer == null) {
			return;
		}
		if (nestLevel < 10 && item.getArtist() != null) {
			if (checkedContentsAdapter != null) {
				List<MGLightContentsListItem> list = databaseManager.getCheckedContents();
				Iterator<MGLightContentsListItem> iterator = list.iterator();
				while (iterator.hasNext()) {
					MGOnlineContentsListItem checkedItem = iterator.next();
					// 表示中のコンテンツと対象外のコンテンツを除く
					if (!checkedItem.getPid().equals(contentId) && isCheckedContentsTarget(checkedItem)) {
						continue;
					}
					iterator.remove();
				}
				// The row hides only when the filtered list and the adapter are both empty.
				// Otherwise the adapter's items are replaced by the filtered list.
				if (list.size() == 0 && checkedContentsAdapter.getContentItemCount() == 0) {
					checkedContentsContainer.setVisibility(View.GONE);
				} else {
					checkedContentsContainer.setVisibility(View.VISIBLE);
					checkedContentsAdapter.clearContentItems();
					checkedContentsAdapter.addContentItems(list);
				}
			}
			return;
		}
		checkedContentsContainer.setVisibility(View.GONE);
	}

	public final void showDetail(MGOnlineContentsListItem item, LinearLayout layout, ContentsDetail detail) {
		synchronized (lock) {
			if (destroyed) {
				return;
			}
		}
		// The history keeps at most 12 entries, newest first. An existing entry for this product
		// is removed, and if 12 remain the last is dropped. For example, 12 entries without this
		// product become 11 and then 12 again when the new one goes to index 0; an empty list
		// becomes 1.
		if (isCheckedContentsTarget(item)) {
			// チェックした作品の履歴の先頭に追加する
			MGLightContentsListItem lightItem = this.purchaseContentsManager.createLightItem(item.getPid(), item.getTitle(), item.getTitleKana(), item.getSubtitle(), item.getAuthorName(), item.priority, item.releaseDate,
					item.expireDate, item.purchaseType, item.getCoverUrl(), item.getFileSize(), item.getVolume(), item.getTypeCode(), item.getIssueSafe(), item.getThumbnail(), item.getNumber(), item.hasHistory,
					item.isPurchased(), item.sortOrder, new ArrayList<MGOnlineContentsListItem.TagGroup>(Arrays.asList(item.tagGroups)),
					new ArrayList<String>(Arrays.asList(item.getTags())), item.getArtist(), item.getPublisher(), item.getSeries(), item.getCategory(),
					item.hasPreview(), item.getContentVersion(), item.getBannerUrl(), item.allowsDownload());
			List<MGLightContentsListItem> list = databaseManager.getCheckedContents();
			if (list.size() > 0) {
				Iterator<MGLightContentsListItem> iterator = list.iterator();
				while (iterator.hasNext()) {
					if (iterator.next().getPid().equals(item.getPid())) {
						iterator.remove();
						break;
					}
				}
				if (list.size() >= 12) {
					list.remove(11);
				}
			}
			list.add(0, lightItem);
			databaseManager.setCheckedContents(list);
			// A MainActivity context refreshes its history at once. Any other context only sets
			// MainActivity.checkedContentsChanged.
			Context context = this.context;
			if (context instanceof MainActivity) {
				((MainActivity) context).updateCheckedContents();
			} else {
				MainActivity.checkedContentsChanged = true;
			}
		}
		// The display event is sent before the views are built, so sendActionEvent accepts actions
		// from the buttons set up below.
		sendDisplayEvent(item);
		detail.progressLayout.fadeOut();
		detail.setupButtons(layout);
		boolean listenersEnabled;
		// Locked items get the touch-consuming overlay and no click targets. Their buttons then
		// only send analytics, since the ContentsDetail listeners stay null or keep earlier
		// values.
		if (StoreConfig.isLockedByRequiredContents(item)) {
			alphaView.bringToFront();
			alphaView.setVisibility(View.VISIBLE);
			listenersEnabled = false;
		} else {
			alphaView.setVisibility(View.GONE);
			listenersEnabled = true;
		}
		detail.titleText.setText(item.getTitle());
		detail.authorText.setText(item.getSubtitle());
		String description = item.getDescription();
		TextView descriptionText = detail.descriptionText;
		if (descriptionText != null) {
			if (description == null) {
				descriptionText.setText("");
			} else {
				descriptionText.setText(description);
			}
		}
		// The description starts folded. The global layout listener decides after layout whether
		// the more button is needed.
		if (detail.descriptionMoreButton != null) {
			detail.setDescriptionFolded(true);
			detailLayout.getViewTreeObserver().addOnGlobalLayoutListener(detail.descriptionLayoutListener);
		}
		detail.setCover(item);
		// Cover progress shows for downloading, queued and notify-waiting states of both full and
		// look-inside downloads. In every other state the can-open-viewer label is hidden as well.
		if (item.checkWith(new MGOnlineContentsListItem.ContentsStatusCheckable() {
			@Override
			public boolean check(MGOnlineContentsListItem item) {
				ContentsListStatus.ContentsStatus status = item.getContentsStatus();
				return status == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING
						|| status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING
						|| status == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOAD_QUEUING
						|| status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING
						|| status == ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING
						|| status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING;
			}
		})) {
			detail.setDownloadProgress(true, item.getDownloadProgress());
		} else {
			detail.setDownloadProgress(false, item.getDownloadProgress());
			detail.setCanOpenViewerVisible(false);
		}
		StoreUtils.setCategoryIcon(detail.categoryIcon, item);
		detail.priceButton.setVisibility(View.VISIBLE);
		// Auto-renewable items pass subscriptionObserver so the price button can be rebuilt when
		// subscription info arrives; other items pass none.
		if (item.isAutoRenewable()) {
			MGOnlineContentsListItem.AutoRenewable renewable = StoreUtils.getAutoRenewable(item);
			StoreUtils.setupPriceButton(context, detail.priceButton, detail.subscriptionPriceProgress, item, StoreUtils.ScreenType.SCREEN_TYPE_DETAIL, renewable,
					purchaseContentsManager, detail.subscriptionObserver);
		} else {
			StoreUtils.setupPriceButton(context, detail.priceButton, detail.subscriptionPriceProgress, item, StoreUtils.ScreenType.SCREEN_TYPE_DETAIL,
					MGOnlineContentsListItem.AutoRenewable.NONE, purchaseContentsManager, null);
		}
		detail.freePreviewButton.setVisibility(View.VISIBLE);
		StoreUtils.setupLookInsideButton(context, detail.freePreviewButton, item, StoreUtils.ScreenType.SCREEN_TYPE_DETAIL);
		// Price and look-inside clicks go to StoreCommon's shared listeners. The series, author
		// and sub-contents listeners open child screens.
		if (listenersEnabled) {
			StoreCommon common = this.storeCommon;
			detail.priceButtonListener = common.priceButtonListener;
			detail.lookInsideListener = common.lookInsideButtonListener;
			detail.seriesListListener = new OnSeriesListButtonClickListener() {
				@Override
				public void onClick(MGOnlineContentsListItem item) {
					showListView(item, SeriesAuthorListView.ListType.SERIES_LIST_DISABLE_NEXT_LIST_BUTTON);
				}
			};
			detail.authorsListListener = new OnAuthorsListButtonClickListener() {
				@Override
				public void onClick(MGOnlineContentsListItem item) {
					showSeriesAuthorListView(item, SeriesAuthorListView.ListType.AUTHOR_LIST_DISABLE_NEXT_LIST_BUTTON);
				}
			};
			detail.subContentsListListener = new OnSubContentsListButtonClickListener() {
				@Override
				public void onClick(MGOnlineContentsListItem item) {
					showListView(item, SeriesAuthorListView.ListType.SUBCONTENTS_LIST);
				}
			};
		} else {
			detail.disableAllSeriesButton();
			detail.disableSubContentsListButton();
		}
		// Three layouts. Bulk-buying items show the sub-contents button and cover gallery and hide
		// the series row and look-inside button. Auto-renewable items hide all of those and set up
		// no related rows. Every other item gets the same-series row unless it needs other
		// contents first.
		if (item.getContentsType() == MGOnlineContentsListItem.ContentsType.bulk_buying) {
			detail.setSubContentsVisibility(View.VISIBLE);
			detail.setAllSeriesVisibility(View.GONE);
			detail.freePreviewButton.setVisibility(View.GONE);
			if (subContentsGallery != null) {
				String productId = item.getPid();
				// The sub-contents cache is read under the shared read lock, which the finally
				// block releases even if get throws.
				MGContentsManager.contentsReadLock.lock();
				MGOnlineContentsListItem.V2StyleSubContents[] subContents;
				try {
					subContents = MGContentsManager.v2SubContentsCache.get(productId);
				} finally {
					MGContentsManager.contentsReadLock.unlock();
				}
				if (subContents != null) {
					subContentsGallery.setManager(databaseManager, taskManager, this.purchaseContentsManager, networkConnection, fileManager);
					subContentsGallery.setSubContents(subContents);
					subContentsGallery.setVisibility(View.VISIBLE);
				}
			}
			setupOtherSeries(item);
			setupRecommendArea(item);
			setupSameMagazine(item);
			setupCheckedContents(item);
		} else if (item.isAutoRenewable()) {
			detail.setSubContentsVisibility(View.GONE);
			detail.setAllSeriesVisibility(View.GONE);
			detail.freePreviewButton.setVisibility(View.GONE);
		} else {
			detail.setSubContentsVisibility(View.GONE);
			if (allSeriesContainer != null) {
				// The same-series row needs nest below 10 and a series name. An item with a
				// REQUIRED_CONTENTS tag hides both the row and the bulk-buying button.
				if (nestLevel < 10 && item.getArtist() != null) {
					if (item.getFirstTagText(SLIM_CONFIG.TagGroupType.REQUIRED_CONTENTS) != null) {
						allSeriesContainer.setVisibility(View.GONE);
						this.detail.bulkBuyingButton.setVisibility(View.GONE);
					} else {
						loadAllSeriesContents();
					}
				} else {
					allSeriesContainer.setVisibility(View.GONE);
				}
			}
			setupOtherSeries(item);
			setupRecommendArea(item);
			setupSameMagazine(item);
			setupCheckedContents(item);
		}
		String magazineName = item.getFirstTagText(SLIM_CONFIG.TagGroupType.MAGAZINE);
		// A magazine tag of "-" is shown as the localized etc text, and no tag hides the label.
		if (magazineName != null && magazineName.equals("-")) {
			magazineName = this.context.getString(R.string.etc);
		}
		if (magazineName != null) {
			detail.magazineText.setText(magazineName);
			detail.magazineText.setVisibility(View.VISIBLE);
		} else {
			detail.magazineText.setVisibility(View.GONE);
		}
		// Registered at this point because setupButtons has just shown any banners, and
		// registerUriAction requires one of them to be visible.
		registerUriAction();
		layout.setVisibility(View.VISIBLE);
		AnalyticsConfig.analyticsAction.sendScreenView("detail", item.getTitle(), null);
	}

	public final void showListView(MGOnlineContentsListItem item, SeriesAuthorListView.ListType type) {
		// Bulk-buying items open their sub-contents list, 50 per page. Every other item goes to
		// the series or author list according to the list type.
		if (item.getContentsType() == MGOnlineContentsListItem.ContentsType.bulk_buying) {
			StoreViewBuilder.BuildViewInfo info = SubContentsListView.newBuildViewInfo(context, downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager, item.getPid(), 50);
			info.setListCreateType(StoreContentsArrayListCreater.ListCreateType.SUB_CONTENTS);
			info.setListType(type);
			Integer nest = this.nestLevel;
			info.setNestCount(nest != null ? Integer.valueOf(nest.intValue() + 1) : null);
			subView = StoreViewBuilder.instance.buildView(StoreConfig.StoreScreenType.SUBCONTENTS_LIST_VIEW, info);
			if (addChild(subView)) {
				subView.setVisibility(View.VISIBLE);
				releaseDetailImages();
			}
		} else {
			showSeriesAuthorListView(item, type);
		}
	}

	public final void sendActionEvent(String relatedContentId, String relatedAuthor, String relatedSeries, String magazine, String writer, AdjustAnalyticsAction.ActionType type) {
		MGOnlineContentsListItem item = MGContentsManager.findItem(contentId);
		// Sent only when the item is cached, a type is given and a display event came first.
		// Afterwards adjustDisplayPending is set again, so the next resume or visibility change
		// sends a new display event.
		if (item != null && type != null && !adjustDisplayPending) {
			AdjustAnalyticsAction adjust = (AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction;
			// The viewer and coin listeners are removed so each can trigger at most one action per
			// display.
			adjust.setViewerStartListener((AdjustAnalyticsAction.OnViewerStartListener) null);
			adjust.setCoinPurchaseStartListener((AdjustAnalyticsAction.OnCoinPurchaseStartListener) null);
			// Related content, author and series are kept only for ANOTHER_VOLUME and RECOMMEND.
			// Magazine is kept only for SAME_MAGAZINE and writer only for SAME_WRITER. Every other
			// case sends empty strings.
			if (!AdjustAnalyticsAction.ActionType.ANOTHER_VOLUME.equals(type)
					&& !AdjustAnalyticsAction.ActionType.RECOMMEND.equals(type)) {
				relatedContentId = "";
				relatedAuthor = "";
				relatedSeries = "";
			}
			String magazineValue = !AdjustAnalyticsAction.ActionType.SAME_MAGAZINE.equals(type) ? "" : magazine;
			String writerValue = !AdjustAnalyticsAction.ActionType.SAME_WRITER.equals(type) ? "" : writer;
			String actionValue = type.getLabel();
			String price = item.hasParentId() ? "bulk_buying" : item.isOnSale() ? item.getIssueSafe() : item.getVolume();
			String rentalState = item.allowsDownload() ? "1" : "0";
			String purchaseState = item.isSampleOnly() ? "0" : "1";
			adjust.trackAdjustEvent("contents_detail_action",
					new AdjustEventParameter().setContentId(item.contentsId).setContentType(item.getContentsType().name()).setPrice(price).setAuthor(item.getSubtitle())
					.setPurchaseState(purchaseState).setRentalState(rentalState).setSessionId(adjust.getSessionId())
					.setActionType(actionValue).setRelatedContentId(relatedContentId).setRelatedAuthor(relatedAuthor)
					.setRelatedSeries(relatedSeries).setMagazine(magazineValue).setWriter(writerValue));
			adjustDisplayPending = true;
		}
	}

	public final void showPreview(ContentsDetail detail) {
		// Makes the preview gallery visible. addPreviewImage posts this after the adapter has
		// changed.
		previewView.setVisibility(View.VISIBLE);
	}

	public void sendActionEvent(AdjustAnalyticsAction.ActionType type) {
		// An action with no related values; all related fields end up as empty strings.
		sendActionEvent(null, null, null, null, null, type);
	}

	@Override
	public void onItemUpdated(MGLightContentsListItem item) {}

	@Override
	public void setManager(MGDownloadManager downloadManager, MGFileManager fileManager,
			MGDatabaseManager databaseManager, MGPurchaseContentsManager contentsManager,
			MGDownloadServiceManager downloadServiceManager, MGTaskManager taskManager,
			NetworkConnection networkConnection, MGAccountManager accountManager, SyncManager syncManager,
			CoinManager coinManager) {
		// This screen is registered as StoreCommon's list listener after the base managers are
		// set.
		super.setManager(downloadManager, fileManager, databaseManager, contentsManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
		storeCommon.setListener((StoreCommon.NotifyUpdateListListener) this);
	}

	/**
	 * 表示中のコンテンツがダウンロード待ちなら、そのダウンロードを始める。
	 */
	@Override
	public void performPendingAction() {
		// Starts any waiting downloads for the cached item, then queues a status refresh even when
		// the item is not cached.
		MGOnlineContentsListItem content = MGContentsManager.findItem(contentId);
		if (content != null) {
			StoreUtils.startWaitingDownloads(content, purchaseContentsManager);
		}
		requestUpdateDetail();
	}

	@Override
	public boolean hasPendingAction() {
		synchronized (lock) {
			if (destroyed) {
				return false;
			}
		}
		MGOnlineContentsListItem content = MGContentsManager.findItem(contentId);
		// True only while the item is in DOWNLOAD_WAITING, the state performPendingAction starts.
		return content != null && content.getContentsStatus() == ContentsListStatus.ContentsStatus.DOWNLOAD_WAITING;
	}

	@Override
	public boolean shouldObserveDownloads() {
		synchronized (lock) {
			if (destroyed) {
				return false;
			}
		}
		MGOnlineContentsListItem content = MGContentsManager.findItem(contentId);
		// After release this is always false, so the download observer stops watching.
		return content != null && StoreUtils.isContentsBusy(content);
	}

	@Override
	public void onRefreshRequested() {
		requestUpdateDetail();
	}

	@Override
	public void onContentsUpdated(String contentId) {
		requestUpdateDetail();
	}

	@Override
	public void onContentsStatusChanged(String contentId) {
		requestUpdateDetail();
	}

	@Override
	public void onError(int errorCode) {
		if (detail != null) {
			detail.setProgressVisibility(View.GONE);
		}
	}

	@Override
	public boolean shouldSkipUpdate() {
		// Reads destroyed without taking the lock.
		return destroyed;
	}

	@Override
	public void requestClose() {
		// Only releases the view. Listeners and observers are removed when it detaches.
		release();
	}

	public final void loadAllSeriesContents() {
		// 読み込み中は何もしない
		ServerContentListLoader loader = allSeriesLoader;
		if (loader != null) {
			if (loader.getLoadStatus() != AsyncTask.Status.FINISHED) {
				return;
			}
			allSeriesLoader.cancelLoad();
		}

		Pair expectedTag = SLIM_CONFIG.searchableTagGroup;
		SLIM_CONFIG.TagGroupType groupType;
		String tagName;
		if (expectedTag != null) {
			groupType = (SLIM_CONFIG.TagGroupType) expectedTag.first;
			tagName = (String) expectedTag.second;
		} else {
			groupType = null;
			tagName = null;
		}

		final MGOnlineContentsListItem contentItem = MGContentsManager.findItem(contentId);
		allSeriesLoader = new ServerContentsTagListLoader(context, purchaseContentsManager, new BaseContentListLoader.OnLoadContentListListener() {
			@Override
			public void onContentListLoaded(BaseContentListLoader.ContentList contentList) {

				// No adapter or detail means the screen was torn down, so the result is dropped.
				if(allSeriesAdapter == null || detail == null) {
					return;
				}
				allSeriesAdapter.setLoadingMore(false);

				// A null list means the load failed. The toast shows only on the first of
				// consecutive failures, and allSeriesError stops scroll paging until the next
				// success.
				if(contentList == null){
					Log.e("PUBLIS", "ContentsDetailView:loadAllSeriesContents() ContentList is null.");
					if(!allSeriesError) {
						Toast.makeText(ContentsDetailView.this.getContext(), R.string.connect_error_msg, Toast.LENGTH_SHORT).show();
						allSeriesError = true;
					}
					allSeriesContainer.setVisibility(View.GONE);
					return;
				}
				allSeriesError = false;

				ServerContentListLoader.ItemBaseContentList serverContentsList = (ServerContentListLoader.ItemBaseContentList)contentList;
				// allSeriesTotal receives the server's total page count for the series. The scroll
				// listener stops paging once allSeriesPage is past it.
				allSeriesTotal = serverContentsList.getTotalCount();

				List<MGLightContentsListItem> contents = serverContentsList.getItems();

				// 表示中のコンテンツを除外する
				if (contents != null && contents.size() != 0) {
					for(MGLightContentsListItem tmpContent : contents) {
						if (contentItem.getPid().equals(tmpContent.getPid())) {
							contents.remove(tmpContent);
							break;
						}
					}
				}

				// The row and bulk-buying button are hidden only when this page and every earlier
				// page gave nothing.
				if (contents.size() == 0 && allSeriesAdapter.getContentItemCount() == 0) {
					allSeriesContainer.setVisibility(View.GONE);
					detail.bulkBuyingButton.setVisibility(View.GONE);
					return;
				}
				allSeriesContainer.setVisibility(View.VISIBLE);
				detail.bulkBuyingButton.setVisibility(View.VISIBLE);
				allSeriesAdapter.addContentItems(contents);
				// After page 1 succeeds, allSeriesPage becomes 2, and the scroll listener asks for
				// page 2 while allSeriesTotal is at least 2.
				allSeriesPage++;
			}
		}, null, null, groupType, tagName, null, contentItem.getArtist(), StoreConfig.defaultSortOrders, allSeriesPage, 50);
		allSeriesLoader.startLoad(false);
	}

	/**
	 * 同じ作者の他シリーズをサーバーから取ってくる
	 */
	public final void loadOtherSeriesContents() {
		// An other-series request is still in flight.
		if(serialsConnect != null){
			return ;
		}

		// The filter holds at most one entry, mapping the searchable tag group's display name to
		// its tag, and only when both are set.
		LinkedHashMap<String, String> filter = new LinkedHashMap<>();
		Pair expectedTag = SLIM_CONFIG.searchableTagGroup;
		if (expectedTag != null) {
			Object first = expectedTag.first;
			String groupName;
			if (first == null) {
				groupName = null;
			} else {
				groupName = ((SLIM_CONFIG.TagGroupType) first).getDisplayName();
			}
			String tagName = (String) expectedTag.second;

			if (groupName != null && tagName != null) {
				filter.put(groupName, tagName);
			}
		}

		final MGOnlineContentsListItem contentItem = MGContentsManager.findItem(contentId);
		if(contentItem.getSubtitle() == null) {
			Log.e("PUBLIS",
					LogHelper.newBuilder("ContentsDetailView:loadOtherSeriesContents() content list has no author. id = ").append(contentItem.contentsId)
					.toString());
			return ;
		}

		// Authors are split on "/" as in showSeriesAuthorListView, so a subtitle made only of
		// slashes reaches the error log at the end.
		String[] tmpAuthor = contentItem.getSubtitle().split("/");
		if(tmpAuthor != null && tmpAuthor.length >= 1) {
			List<String> authorArray = Arrays.asList(tmpAuthor);

			// Bound to the calling thread. Both callbacks post their view changes through it.
			final Handler mainHandler = new Handler();
			serialsConnect = SerialsConnect.getInstance();
			serialsConnect.getSerialsListWithIds(SLIM_CONFIG.productCode
					, filter
					, authorArray
					, otherSeriesPage
					, 50
					, new SerialsConnect.GetSerialsListener() {
				@Override
				public void onSuccess(int total, final List<SerialsConnectTools.SerialsGetItemInfo> response, int seriesCount) {
					// Clears the in-flight marker first, then advances the page and records the
					// series count before any filtering.
					SerialsConnectTools.SerialsGetItemInfo remove = null;
					serialsConnect = null;

					if (otherSeriesAdapter == null){
						return ;
					}

					otherSeriesError = false;
					otherSeriesTotal = seriesCount;
					otherSeriesPage++;

					// 優先表示する単語を含むシリーズに印をつけ、表示中のシリーズは除く
					String[] preferredWords = context.getResources().getStringArray(R.array.preferred_word_series_name);
					// A series matching both the shown item's series name and publisher
					// abbreviation is removed after the loop; if several match, only the last is
					// removed. Every other series whose name contains a preferred word is marked
					// selected.
					for(SerialsConnectTools.SerialsGetItemInfo obj : response) {
						if(contentItem.getArtist().equals(obj.name)
								&& contentItem.getPublisher().equals(obj.nameAbbreviation)) {
							remove = obj;
							continue;
						}
						for(String word : preferredWords) {
							if(obj.name.contains(word)) {
								obj.selected = true;
								break;
							}
						}
					}

					if(remove != null) {
						response.remove(remove);
					}

					if(response.size() == 0 && otherSeriesAdapter.getContentItemCount() == 0) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								otherSeriesContainer.setVisibility(View.GONE);
							}
						});
						return ;
					}

					// 優先表示するシリーズを先頭に、その他は販売開始日の新しい順に並べる
					Collections.sort(response, new Comparator<SerialsConnectTools.SerialsGetItemInfo>() {
						@Override
						public int compare(SerialsConnectTools.SerialsGetItemInfo lhs, SerialsConnectTools.SerialsGetItemInfo rhs) {
							// Selected series sort first. Among equals, the later release date of
							// latestContent comes first, and missing dates go last.
							if(lhs.selected && !rhs.selected) {
								return -1;
							}
							if(!lhs.selected && rhs.selected) {
								return 1;
							}
							Date lhsDate = lhs.latestContent.releaseDate;
							Date rhsDate = rhs.latestContent.releaseDate;
							if(lhsDate == null && rhsDate == null) {
								return 0;
							}
							if(lhsDate == null) {
								return 1;
							}
							if(rhsDate == null) {
								return -1;
							}
							return lhsDate.compareTo(rhsDate) * -1;
						}
					});

					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							otherSeriesAdapter.setLoadingMore(false);
							otherSeriesContainer.setVisibility(View.VISIBLE);
							otherSeriesAdapter.addSerialsItems(response);
						}
					});
				}

				@Override
				public void onFailure(int resultCode) {
					Log.e("PUBLIS", "ContentsDetailView:loadOtherSeriesContents() receive error.");
					serialsConnect = null;

					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if(!otherSeriesError) {
								Toast.makeText(ContentsDetailView.this.getContext(), R.string.connect_error_msg, Toast.LENGTH_SHORT).show();
							}
							otherSeriesError = true;
							otherSeriesContainer.setVisibility(View.GONE);
						}
					});
				}
			});
			return ;
		}
		Log.e("PUBLIS",
				LogHelper.newBuilder("ContentsDetailView:loadOtherSeriesContents() content list has no author. id = ").append(contentItem.contentsId)
				.toString());
	}

	public final void loadSameMagazineContents() {
		// 読み込み中は何もしない
		ServerContentListLoader loader = sameMagazineLoader;
		if (loader != null) {
			if (loader.getLoadStatus() != AsyncTask.Status.FINISHED) {
				return;
			}
			sameMagazineLoader.cancelLoad();
		}

		Pair expectedTag = SLIM_CONFIG.searchableTagGroup;
		SLIM_CONFIG.TagGroupType groupType;
		String tagName;
		if (expectedTag != null) {
			groupType = (SLIM_CONFIG.TagGroupType) expectedTag.first;
			tagName = (String) expectedTag.second;
		} else {
			groupType = null;
			tagName = null;
		}

		final MGOnlineContentsListItem contentItem = MGContentsManager.findItem(contentId);
		SLIM_CONFIG.TagGroupType magazineType = SLIM_CONFIG.TagGroupType.MAGAZINE;
		final String magazineName = contentItem.getFirstTagText(magazineType);

		if(magazineName == null) {
			return;
		}

		// Runs when the loader delivers; a missing adapter means the screen was torn down.
		BaseContentListLoader.OnLoadContentListListener listener = new BaseContentListLoader.OnLoadContentListListener() {
			@Override
			public void onContentListLoaded(BaseContentListLoader.ContentList contentList) {

				if(sameMagazineAdapter == null) {
					return;
				}
				sameMagazineAdapter.setLoadingMore(false);

				// A null list means the load failed. The toast shows only once per run of
				// failures, and the error flag stops paging.
				if(contentList == null){
					Log.e("PUBLIS", "ContentsDetailView:loadSameMagazineContents() ContentList is null.");
					if(!sameMagazineError) {
						Toast.makeText(ContentsDetailView.this.getContext(), R.string.connect_error_msg, Toast.LENGTH_SHORT).show();
						sameMagazineError = true;
					}
					sameMagazineContainer.setVisibility(View.GONE);
					return;
				}
				sameMagazineError = false;

				ServerContentListLoader.ItemBaseContentList serverContentsList = (ServerContentListLoader.ItemBaseContentList)contentList;
				sameMagazineTotal = serverContentsList.getTotalCount();

				List<MGLightContentsListItem> contents = serverContentsList.getItems();

				// 表示中のシリーズと試し読みのみのコンテンツを除外する
				Iterator<MGLightContentsListItem> iterator = contents.iterator();
				while(iterator.hasNext()) {
					MGOnlineContentsListItem listItem = iterator.next();
					if(contentItem.getArtist().equals(listItem.getArtist())
							&& contentItem.getPublisher().equals(listItem.getPublisher())) {
						iterator.remove();
						continue;
					}
					if(listItem.isSampleOnly()) {
						iterator.remove();
					}
				}

				if (contents.size() == 0 && sameMagazineAdapter.getContentItemCount() == 0) {
					sameMagazineContainer.setVisibility(View.GONE);
					return;
				}
				// The heading names the magazine, with "-" replaced by the localized etc text.
				String mgName = magazineName.equals("-") ? context.getString(R.string.etc) : magazineName;
				sameMagazineTitle.setText(String.format(context.getString(R.string.detail_same_magazine_contents), mgName));
				sameMagazineContainer.setVisibility(View.VISIBLE);
				sameMagazineAdapter.addContentItems(contents);
				sameMagazinePage++;
			}
		};
		// Items are sorted by delivery date and further limited by a fixed STORE_FRONT tag, 50 per
		// page.
		String sortParameter = ServerContentListLoader.joinSortOrders(StoreConfig.deliverDateSortOrders);
		sameMagazineLoader = new ServerContentsTagListLoader(context, purchaseContentsManager, listener, groupType, tagName, magazineType, magazineName, null, null, null, null, sortParameter, sameMagazinePage, 50,
				SLIM_CONFIG.TagGroupType.STORE_FRONT, "Free_SHST01A", null, null, null, null);
		sameMagazineLoader.startLoad(false);
	}

	//DetailHandler経由で表示状態を更新する
	public final void requestUpdateDetail() {
		// A zero delay still queues the message, so updateStatus runs later on the handler's
		// thread. Repeated requests queue repeated updates.
		handler.sendDelayed(MESSAGE_ID_CHANGE_ALPHA, 0L);
	}

	//プレビュー / カバーの表示を復元する
	public final void restoreDetail() {
		// Counterpart of releaseDetailImages. It reattaches the preview listener, reapplies the
		// cover and refreshes the sub-contents gallery.
		synchronized (lock) {
			if (destroyed) {
				return;
			}
		}
		if(previewRenderer != null){
			previewRenderer.setLoadedListener(previewLoadedListener);
		}
		MGOnlineContentsListItem content = MGContentsManager.findItem(contentId);
		if(content != null) {
			if (detail != null) {
				detail.setCover(content);
				if(subContentsGallery != null) {
					subContentsGallery.refresh();
				}
			}
		}
	}

	/**
	 * サムネイルの開放とプレビューのリスナー解除を行う.
	 */
	public final void releaseDetailImages() {
		// Counterpart of restoreDetail. Pause, hiding and opening a child screen all call it.
		if (previewRenderer != null) {
			previewRenderer.setLoadedListener((PreviewRenderer.PreviewLoadedListener)null);
		}

		if (detail != null) {
			detail.releasePreview();
			detail.previewAdapter.notifyDataSetChanged();

			// Clearing dummyCoverShown lets the next setCover register the cover observer again.
			if (detail.dummyCoverShown || detail.coverImage != null) {
				detail.coverImage.setImageDrawable(null);
				detail.dummyCoverShown = false;
			}
		}

		if(subContentsGallery != null) {
			subContentsGallery.clear();
		}
	}

	/**
	 * Handler for this screen's view updates. handleMessage ignores every message after release or
	 * before a detail exists.
	 */
	class DetailHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (!destroyed && detail != null) {
				int what = msg.what;
				if (what != MESSAGE_ID_CHANGE_ALPHA) {
					if (what == MESSAGE_ID_LOAD_BITMAP) {
						PreviewImg prevImg = (PreviewImg)msg.obj;
						ContentsDetail currentDetail = detail;
						String imageName = prevImg.imageName;
						ImageView imageView = prevImg.imageView;
						// A loaded preview is added only if it is the next expected section, which
						// keeps the images in section order.
						if (currentDetail.isNextPreview(imageName)) {
							currentDetail.addPreviewImage(imageName, imageView);
						}
					}
				} else {
					detail.updateStatus();
				}
			}
		}

		public final void sendDelayed(int msgId, long delayMillis) {
			// Obtains a message with only what set and queues it after the delay.
			sendMessageDelayed(obtainMessage(msgId), delayMillis);
		}

		public final void removeMessageIfExists(int msgId) {
			if (hasMessages(msgId)) {
				removeMessages(msgId);
			}
		}

		public final void removeAllMessages() {
			removeMessageIfExists(0);
			removeMessageIfExists(MESSAGE_ID_CHANGE_ALPHA);
			removeMessageIfExists(MESSAGE_ID_LOAD_BITMAP);
		}

		public final void postPreviewLoaded(String imgName, ImageView imgView) {
			// Wraps the name and ImageView so handleMessage can pass them to addPreviewImage.
			sendMessageDelayed(
				Message.obtain(this, MESSAGE_ID_LOAD_BITMAP, new PreviewImg(imgName, imgView)),
				0L
			);
		}

		private class PreviewImg {
			public final String imageName;
			public final ImageView imageView;

			public PreviewImg(String imageName, ImageView imageView) {
				this.imageName = imageName;
				this.imageView = imageView;
			}
		}
	}

	/**
	 * Holder for one detail's widgets, listeners and preview state. Its field initializers call
	 * the outer findViewById, so it must be created after inflateLayout has attached the inner
	 * layout.
	 */
	class ContentsDetail {
		/** この詳細を持つ画面 */
		public final ContentsDetailView outer = ContentsDetailView.this;
		public boolean descriptionFolded;
		/**
		 * Click targets filled by showDetail. Until then a click on the matching button only sends
		 * its analytics event.
		 */
		public StoreCommon.OnPriceButtonClickedListener priceButtonListener = null;
		public OnAuthorsListButtonClickListener authorsListListener = null;
		public OnSeriesListButtonClickListener seriesListListener = null;
		public OnSubContentsListButtonClickListener subContentsListListener = null;
		// 立ち読みボタンのイベント
		public StoreCommon.OnLookInsideButtonClickedListener lookInsideListener = null;
		public PreviewImageRenderer previewImageRenderer = null;
		/**
		 * Set when loadPreview starts a load, and cleared by releasePreview so the preview can
		 * load again later.
		 */
		public boolean previewLoaded = false;
		/**
		 * True while the self-loading placeholder stands in for the cover. setCover registers
		 * nothing again until release or releaseDetailImages clears it.
		 */
		public boolean dummyCoverShown = false;
		/**
		 * Cleared only by hideAllSeriesButton. After that, setAllSeriesVisibility refuses VISIBLE.
		 */
		public boolean allSeriesButtonAllowed = true;

		//カバー画像の読み込みが完了したら表示を更新する
		public final Observer coverObserver = new Observer() {
			// Each notification carries a content id. On the first notification for this content,
			// the observer unregisters itself and posts the bitmap swap to the handler's thread.
			@Override
			public void update(Observable observable, Object data) {
				String updatedId = (String)data;
				synchronized (lock) {
					if (destroyed) {
						return;
					}
				}
				if (updatedId != null && updatedId.equals(contentId)) {
					final MGOnlineContentsListItem content = MGContentsManager.findItem(updatedId);
					if (content == null) {
						return;
					}
					deleteCoverRendererObserver(content);
					handler.post(new Runnable() {
						@Override
						public void run() {
							Bitmap bitmap = content.getCoverBitmap(false);
							coverImage.setImageBitmap(bitmap);
						}
					});
				}
			}
		};

		public final Observer subscriptionObserver = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				// Reacts only to subscription-info updates that list this content. It then
				// unregisters itself and rebuilds the price button without an observer, so it
				// fires once.
				if(data != null && data instanceof ObserverNotificationInfo) {
					ObserverNotificationInfo obj = (ObserverNotificationInfo)data;
					if(obj.observerType == ObserverNotificationInfo.ObserverType.UPDATE_SUBSCRIPTION_INFO_OBSERVER) {
						ObserverNotificationInfo.UpdateSubscriptionInfo info = obj.updateSubscriptionInfo;
						if(info != null) {
							List<String> subWorkIds = info.subscriptionIds;
							if(subWorkIds != null) {
								if(!subWorkIds.contains(contentId)) {
									return;
								}
								purchaseContentsManager.deleteObserver(this);
								MGOnlineContentsListItem content = MGContentsManager.findItem(contentId);
								if(content == null) {
									return;
								}
								MGOnlineContentsListItem.AutoRenewable autoRenew = StoreUtils.getAutoRenewable(content);
								StoreUtils.setupPriceButton(context, priceButton, subscriptionPriceProgress, content, StoreUtils.ScreenType.SCREEN_TYPE_DETAIL,
										autoRenew, purchaseContentsManager, null);
							}
						}
					}
				}
			}
		};

		public final ViewTreeObserver.OnGlobalLayoutListener descriptionLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Runs after every global layout, once the line count is known. When the
				// description is unfolded, the button is always hidden.
				if (descriptionFolded) {
					// 5行を超える場合のみ"もっと見る"を出す
					descriptionMoreButton.setVisibility(descriptionText.getLineCount() > 5 ? View.VISIBLE : View.GONE);
				} else {
					descriptionMoreButton.setVisibility(View.GONE);
				}
			}
		};

		/**
		 * Lets anonymous Runnables pass this holder to showPreview.
		 */
		public final ContentsDetail self = this;
		public final ImageView coverImage = (ImageView)findViewById(R.id.detail_cover_image); //カバー表示
		public final ProgressBar progressBar = (ProgressBar)findViewById(R.id.detail_progree_bar); //カバーの上に重ねるプログレス表示
		public final ImageView categoryIcon = (ImageView)findViewById(R.id.detail_category_icon); // カテゴリーアイコン
		public final TextView titleText = (TextView)findViewById(R.id.detail_title); //コンテンツの名前を表示
		public final Button freePreviewButton = (Button) findViewById(R.id.detail_free_preview_btn);
		public final Button priceButton = (Button)findViewById(R.id.detail_price);
		public final Button aboutSubscriptionButton = (Button)findViewById(R.id.detail_about_subs_btn);
		public final ProgressBar subscriptionPriceProgress = (ProgressBar)findViewById(R.id.detail_subs_price_progressBar);
		public final TextView authorText = (TextView)findViewById(R.id.detail_author);
		public final TextView descriptionText = (TextView)findViewById(R.id.detail_description);//コンテンツ説明
		public final ImageView descriptionMoreButton = (ImageView)findViewById(R.id.detail_description_more); //コンテンツ説明 もっと表示するボタン
		/**
		 * Buttons and containers looked up in the constructor body below, after the field
		 * initializers.
		 */
		public final Button allSeriesButton;
		public final Button bulkBuyingButton;
		public final Button subContentsListButton;
		public final PreviewImageAdapter previewAdapter; //プレビューイメージ用のアダプター
		public final CustomProgressBarLayout progressLayout;
		public final LinearLayout bannerView;
		public final LinearLayout jbsBannerView;
		public final StoreSimpleWebView bannerWebView;
		public final StoreSimpleWebView jbsBannerWebView;
		public final View bannerSpaceTop; //バナー領域上の余白
		public final View bannerSpaceBottom; //バナー領域下の余白
		public final LinearLayout jumpBannerContainer;
		public final View returnToTopButton;
		public final View canOpenViewerBackground;
		public final TextView canOpenViewerText;
		public ImageView searchButton;
		public TextView magazineText;
		public FrameLayout authorTouchArea;

		public ContentsDetail() {
			// Also fills the outer view's shared fields: separator, preview gallery, sub-contents
			// gallery, recommend area and the containers, recyclers and adapters of the related
			// rows.
			separatorView = findViewById(R.id.detail_separator);
			previewView = (PreviewView)findViewById(R.id.detail_preview);
			subContentsGallery = (SubContentsCoverGalleryView)findViewById(R.id.subcontents_gallery);
			this.allSeriesButton = (Button)findViewById(R.id.detail_all_series_btn);
			this.bulkBuyingButton = (Button)findViewById(R.id.detail_selected_bulk_buying_btn);
			this.subContentsListButton = (Button)findViewById(R.id.detail_sub_contents_list_btn);
			this.previewAdapter = new PreviewImageAdapter(context);
			this.progressLayout = (CustomProgressBarLayout)findViewById(R.id.contents_detail_progress_bar);
			this.bannerView = (LinearLayout) findViewById(R.id.detail_banner_view);
			this.jbsBannerView = (LinearLayout) findViewById(R.id.jbs_detail_banner_view);
			this.bannerWebView = (StoreSimpleWebView) findViewById(R.id.detail_webview_banner);
			this.jbsBannerWebView = (StoreSimpleWebView) findViewById(R.id.jbs_detail_webview_banner);
			this.bannerSpaceTop = findViewById(R.id.banner_space_top_view);
			this.bannerSpaceBottom = findViewById(R.id.banner_space_bottom_view);
			this.jumpBannerContainer = (LinearLayout) findViewById(R.id.ll_jbs_jump_banner_container);
			this.returnToTopButton = findViewById(R.id.detail_return_to_top_button);
			returnToTopButton.setVisibility(View.VISIBLE);
			returnToTopButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					startStoreTop();
				}
			});

			// 推薦エリア
			recommendAreaView = (SubRecommendAreaView)findViewById(R.id.recomend_area);
			// A recommended item is reported as a RECOMMEND action with its id, title and series
			// name, if cached, and then opens as a nested detail.
			recommendAreaView.setItemClickListener(new SubRecommendAreaView.RecommendItemClickListener() {
				@Override
				public void onRecommendItemClick(View v, String contentsId, String title) {
					MGOnlineContentsListItem item = MGContentsManager.findItem(contentsId);
					sendActionEvent(contentsId, title, item == null ? null : item.getArtist(), null, null, AdjustAnalyticsAction.ActionType.RECOMMEND);
					openContentsDetail(contentsId);
				}
			});
			recommendAreaView.setSeeMoreClickListener(new SubRecommendAreaView.SeeMoreClickListener() {
				@Override
				public void onSeeMoreClick(String alias, String moreTitle, String pane, String free, String notFree) {
					sendActionEvent(AdjustAnalyticsAction.ActionType.RECOMMEND);
					startStoreTop();
				}
			});

			// 同シリーズ作品
			allSeriesContainer = findViewById(R.id.all_series_container);
			allSeriesContainer.setVisibility(View.GONE);
			allSeriesRecycler = (RecyclerView)findViewById(R.id.detail_all_series_recycler);
			allSeriesRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
			allSeriesRecycler.setHasFixedSize(true);
			// Left padding is 5% of the screen width, so 1080 px gives 54 px. Every related row
			// uses it.
			double scale = (float) getContext().getResources().getDisplayMetrics().widthPixels;
			int padding = (int)(scale * 0.05);
			allSeriesRecycler.setPadding(padding, 0, 0, 0);
			allSeriesAdapter = new ContentsListItemRecyclerAdapter(100, new ContentsListItemRecyclerAdapter.OnContentItemClickListener() {
				@Override
				public void onContentItemClick(View view, MGLightContentsListItem item) {
					// Reported as ANOTHER_VOLUME with the tapped item's id, title and series name
					// before the nested detail opens.
					sendActionEvent(item.contentsId, item.getTitle(), item.getArtist(), null, null, AdjustAnalyticsAction.ActionType.ANOTHER_VOLUME);
					openContentsDetail(item.contentsId);
				}
			}, null);
			allSeriesRecycler.setAdapter(allSeriesAdapter);
			final LinearLayoutManager allSeriesLayoutManager = (LinearLayoutManager) allSeriesRecycler.getLayoutManager();
			allSeriesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);
					// 末尾まで表示されたら続きを読み込む
					if (allSeriesError || allSeriesTotal < allSeriesPage) {
						return;
					}
					// More is loaded only once the last item is visible.
					if (allSeriesLayoutManager.findLastVisibleItemPosition() < allSeriesAdapter.getContentItemCount() - 1) {
						return;
					}
					allSeriesAdapter.setLoadingMore(true);
					loadAllSeriesContents();
				}
			});

			// 購入ボタン上部に表示する「試し読み」の表示設定
			canOpenViewerBackground = findViewById(R.id.can_open_viewer_background);
			canOpenViewerText = (TextView)findViewById(R.id.can_open_viewer_text_view);

			searchButton = (ImageView) findViewById(R.id.detail_search_button);
			searchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startStoreTop();
				}
			});

			// 号数ラベル表示
			magazineText = (TextView) findViewById(R.id.detail_magazine);

			// 同じ作者の他シリーズ
			otherSeriesContainer = findViewById(R.id.other_series_container);
			otherSeriesContainer.setVisibility(View.GONE);
			otherSeriesRecycler = (RecyclerView)findViewById(R.id.detail_other_series_recycler);
			otherSeriesRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
			otherSeriesRecycler.setHasFixedSize(true);
			otherSeriesRecycler.setPadding(padding, 0, 0, 0);
			otherSeriesAdapter = new ContentsListItemRecyclerAdapter(100, null, new ContentsListItemRecyclerAdapter.OnSerialsItemClickListener() {
				@Override
				public void onSerialsItemClick(View view, SerialsConnectTools.SerialsGetItemInfo info) {
					// A series tile is reported as SAME_WRITER with the series name, and opens
					// that series list for its latest content.
					sendActionEvent(null, null, null, null, info.name, AdjustAnalyticsAction.ActionType.SAME_WRITER);
					showSeriesAuthorListView(info.latestContent, SeriesAuthorListView.ListType.SERIES_LIST_DISABLE_NEXT_LIST_BUTTON);
				}
			});
			otherSeriesRecycler.setAdapter(otherSeriesAdapter);
			final LinearLayoutManager otherSeriesLayoutManager = (LinearLayoutManager) otherSeriesRecycler.getLayoutManager();
			otherSeriesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);
					// 末尾まで表示されたら続きを読み込む
					if (otherSeriesError || otherSeriesAdapter.getContentItemCount() >= otherSeriesTotal) {
						return;
					}
					if (otherSeriesLayoutManager.findLastVisibleItemPosition() < otherSeriesAdapter.getContentItemCount() - 1) {
						return;
					}
					otherSeriesAdapter.setLoadingMore(true);
					loadOtherSeriesContents();
				}
			});

			// 同一号数の作品
			sameMagazineContainer = findViewById(R.id.same_magazine_container);
			sameMagazineRecycler = (RecyclerView)findViewById(R.id.detail_same_magazine_recycler);
			sameMagazineRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
			sameMagazineRecycler.setHasFixedSize(true);
			sameMagazineRecycler.setPadding(padding, 0, 0, 0);
			sameMagazineAdapter = new ContentsListItemRecyclerAdapter(100, new ContentsListItemRecyclerAdapter.OnContentItemClickListener() {
				@Override
				public void onContentItemClick(View view, MGLightContentsListItem item) {
					// The tapped item's id goes into the magazine field of the SAME_MAGAZINE
					// action.
					sendActionEvent(null, null, null, item.contentsId, null, AdjustAnalyticsAction.ActionType.SAME_MAGAZINE);
					openContentsDetail(item.contentsId);
				}
			}, null);
			sameMagazineRecycler.setAdapter(sameMagazineAdapter);
			final LinearLayoutManager sameMagazineLayoutManager = (LinearLayoutManager) sameMagazineRecycler.getLayoutManager();
			sameMagazineRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);
					// 末尾まで表示されたら続きを読み込む
					if (sameMagazineError || sameMagazineTotal < sameMagazinePage) {
						return;
					}
					if (sameMagazineLayoutManager.findLastVisibleItemPosition() < sameMagazineAdapter.getContentItemCount() - 1) {
						return;
					}
					sameMagazineAdapter.setLoadingMore(true);
					loadSameMagazineContents();
				}
			});
			sameMagazineTitle = (TextView)findViewById(R.id.same_magazine_section_title);

			// チェックした作品
			authorTouchArea = (FrameLayout) findViewById(R.id.detail_author_touch_area);
			checkedContentsContainer = findViewById(R.id.checked_contents_container);
			checkedContentsRecycler = (RecyclerView)findViewById(R.id.detail_checked_contents_recycler);
			checkedContentsRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
			checkedContentsRecycler.setHasFixedSize(true);
			checkedContentsRecycler.setPadding(padding, 0, 0, 0);
			checkedContentsAdapter = new ContentsListItemRecyclerAdapter(100, new ContentsListItemRecyclerAdapter.OnContentItemClickListener() {
				@Override
				public void onContentItemClick(View view, MGLightContentsListItem item) {
					// Tapping a history item is reported as an OTHER action.
					sendActionEvent(AdjustAnalyticsAction.ActionType.OTHER);
					openContentsDetail(item.contentsId);
				}
			}, null);
			checkedContentsRecycler.setAdapter(checkedContentsAdapter);
		}

		public final void releasePreview() {
			// Only runs after a load started, so the adapter is not cleared twice.
			if (previewLoaded && previewAdapter != null) {
				ImageViewUtil.releaseImageViews(previewView);
				previewAdapter.clear();
				previewLoaded = false;
			}
		}

		public final void deleteCoverRendererObserver(MGOnlineContentsListItem content) {
			if (content == null) {
				return;
			}
			// The observer is removed from the content's cover renderer; a missing renderer is
			// only logged.
			Observable coverLoader = (CoverRenderer) content.getCoverRenderer();
			if (coverLoader == null) {
				Log.e("PUBLIS",
						LogHelper.newBuilder("ContentsDetailView:ContentsDetail#deleteCoverRendererObserver CoverRenderer is null! content id = ")
						.append(content.contentsId).toString());
				return;
			}
			coverLoader.deleteObserver(coverObserver);
		}

		/**
		 * プレビュー画像があればそれを表示する
		 */
		public final void loadPreview(MGOnlineContentsListItem content) {
			// The separator shows only when a preview URL exists. A load starts at most once per
			// release cycle and not while the content is already previewing. The local name is the
			// content id plus "_preview" and the URL's extension: a .json URL always goes through
			// requestPreview, while .jpg and .png are tried locally first and requested only if
			// that fails.
			String defName = content.getPreviewUrl();

			if (separatorView != null) {
				separatorView.setVisibility(defName == null ? View.GONE : View.VISIBLE);
			}
			if (!previewLoaded && previewImageRenderer != null && defName != null && !content.isPreviewing()) {
				previewLoaded = true;
				StringBuilder previewBuilder = new StringBuilder(content.contentsId);
				previewBuilder.append("_preview");
				if (defName.endsWith("json")) {
					previewBuilder.append(".json");
					previewImageRenderer.requestPreview(content);
				} else {
					if(defName.endsWith("jpg")) {
						previewBuilder.append(".jpg");
					} else if(defName.endsWith("png")) {
						previewBuilder.append(".png");
					}
					ImageView prevView = new ImageView(context);
					if (previewImageRenderer.loadPreview(previewBuilder.toString(), prevView)) {
						addPreviewImage(previewBuilder.toString(), prevView);
						previewView.setVisibility(View.VISIBLE);
					} else {
						previewImageRenderer.requestPreview(content);
					}
				}
			}
		}

		/**
		 * Wires every button to the item cached at call time, which each click listener captures.
		 * Nothing is wired after release or while the item is not cached.
		 */
		public final void setupButtons(LinearLayout layout) {
			synchronized (lock) {
				if (destroyed) {
					return;
				}
			}

			final MGOnlineContentsListItem content = MGContentsManager.findItem(contentId);
			if (content == null) {
				return;
			}

			freePreviewButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendLookInsideEvent(content);
					StoreCommon.OnLookInsideButtonClickedListener listener = lookInsideListener;
					if (listener != null) {
						listener.onClick(content, StoreUtils.ScreenType.SCREEN_TYPE_DETAIL);
					}
				}
			});
			priceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendPriceButtonPushEventIfNecessary(content);
					StoreCommon.OnPriceButtonClickedListener listener = priceButtonListener;
					if (listener != null) {
						listener.onClick(content, StoreUtils.ScreenType.SCREEN_TYPE_DETAIL);
					}
				}
			});
			ImageView moreButton = this.descriptionMoreButton;
			if(moreButton != null){
				moreButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						setDescriptionFolded(!descriptionFolded);
						sendActionEvent(AdjustAnalyticsAction.ActionType.OTHER);
					}
				});
			}

			// An item with a parent hides the same-series row. Without a series name the button is
			// greyed to alpha 100 and disabled.
			if(content.hasParentId()) {
				setAllSeriesVisibility(View.GONE);
			} else if(content.getArtist() == null){
				allSeriesButton.setEnabled(false);
				allSeriesButton.getBackground().setAlpha(100);
			}else{
				allSeriesButton.setEnabled(true);
				allSeriesButton.getBackground().setAlpha(255);
			}
			allSeriesButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					sendSeriesListEvent(content);
					OnSeriesListButtonClickListener listener = seriesListListener;
					if(listener != null){
						listener.onClick(content);
					}
				}
			});

			// The bulk-buying button is hidden for free, bulk-buying, auto-renewable, child or
			// available items. Otherwise it is enabled only when the content is on the shelf.
			if(content.isFreeSafe() || content.getContentsType() == MGOnlineContentsListItem.ContentsType.bulk_buying
					|| content.isAutoRenewable() || content.hasParentId() || content.isAvailable()) {
				bulkBuyingButton.setVisibility(View.GONE);
			} else {
				if(ShelfUtils.getShelfItem(content.contentsId) == null){
					bulkBuyingButton.setEnabled(false);
					bulkBuyingButton.getBackground().setAlpha(100);
				} else {
					bulkBuyingButton.setEnabled(true);
					bulkBuyingButton.getBackground().setAlpha(255);
				}
				bulkBuyingButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							sendBulkPurchaseListEvent(content);

							Intent intent = new Intent(context, SelectedBulkBuyingActivity.class);
							intent.putExtra("content_id", content.contentsId);
							context.startActivity(intent);

							sendActionEvent(AdjustAnalyticsAction.ActionType.BULK_PURCHASE);
						}
					});
			}

			// Items with a parent get a greyed, disabled sub-contents button.
			if(content.hasParentId()) {
				subContentsListButton.setEnabled(false);
				subContentsListButton.getBackground().setAlpha(100);
			} else {
				subContentsListButton.setEnabled(true);
				subContentsListButton.getBackground().setAlpha(255);
			}

			if (content.isAutoRenewable()) {
				aboutSubscriptionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.detail_about_subscription_text_size));
				aboutSubscriptionButton.setText(context.getString(R.string.about_subscription_title));
				aboutSubscriptionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendActionEvent(AdjustAnalyticsAction.ActionType.OTHER);
					}
				});
				aboutSubscriptionButton.setVisibility(View.VISIBLE);
			} else {
				aboutSubscriptionButton.setVisibility(View.GONE);
			}

			subContentsListButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					sendSubContentsListEvent(content);
					OnSubContentsListButtonClickListener listener = subContentsListListener;
					if(listener != null){
						listener.onClick(content);
						sendActionEvent(AdjustAnalyticsAction.ActionType.LIST);
					}
				}
			});

			// Each jump-banner tag must read order|url|target, with order 1 to 10 and target 1, 2
			// or 3. For example, "3|<url>|2" joins the candidates for order 3. Malformed entries
			// are skipped.
			MGOnlineContentsListItem.TagGroupInfo[] jumpBannerTagGroupInfos = content.getTagGroupInfos(SLIM_CONFIG.TagGroupType.JBS_JUMP_BANNER);
			// 表示順ごとの表示候補のタグ
			Map<Integer, List<MGOnlineContentsListItem.TagGroupInfo>> showTags = new HashMap<Integer, List<MGOnlineContentsListItem.TagGroupInfo>>();
			TreeMap<Integer, List<MGOnlineContentsListItem.TagGroupInfo>> sortedShowTags;
			if (jumpBannerTagGroupInfos != null && jumpBannerTagGroupInfos.length != 0) {
				for (MGOnlineContentsListItem.TagGroupInfo taginfo: jumpBannerTagGroupInfos) {
					if (TextUtils.isEmpty(taginfo.text)) {
						continue;
					}
					// 「表示順|URL|表示対象」の3要素
					String[] tagRows = taginfo.text.split(Pattern.quote("|"), 0);
					if (tagRows.length != 3) {
						continue;
					}
					int dispOrder;
					int dispTarget;
					try {
						dispOrder = Integer.parseInt(tagRows[0]);
						dispTarget = Integer.parseInt(tagRows[2]);
						if(dispOrder < 1 || dispOrder > 10) {
							continue;
						}
					} catch (NumberFormatException e){
						continue;
					}
					String bannerUrl = tagRows[1];
					// The URL must be an http URL or a path.
					if ((StringUtils.isHttpUrl(bannerUrl) || StringUtils.isPath(bannerUrl))
							&& (dispTarget == 1 || dispTarget == 2 || dispTarget == 3)) {
						List<MGOnlineContentsListItem.TagGroupInfo> newInfoList = showTags.get(dispOrder);
						if (newInfoList == null) {
							newInfoList = new ArrayList<MGOnlineContentsListItem.TagGroupInfo>();
						}
						newInfoList.add(taginfo);
						showTags.put(dispOrder, newInfoList);
					}
				}

				// Orders whose candidates give no URL for the current purchase state are dropped.
				// The TreeMap then orders the rest ascending.
				if(showTags.isEmpty()){
					sortedShowTags = new TreeMap<>();
				} else {
					Iterator<Map.Entry<Integer, List<MGOnlineContentsListItem.TagGroupInfo>>> it = showTags.entrySet().iterator();
					while(it.hasNext()) {
						if(selectBannerUrl(content, it.next().getValue()) == null) {
							it.remove();
						}
					}
					// 表示順の昇順に並べる
					sortedShowTags = new TreeMap<Integer, List<MGOnlineContentsListItem.TagGroupInfo>>(showTags);
				}
			} else {
				sortedShowTags = new TreeMap<>();
			}

			// The container is rebuilt from scratch on every call, one web view per remaining
			// order.
			jumpBannerContainer.removeAllViews();

			for (List<MGOnlineContentsListItem.TagGroupInfo> taginfos : sortedShowTags.values()) {
				final View ll = LayoutInflater.from(context).inflate(R.layout.jbs_jump_banner_webview, null);
				StoreSimpleWebView wb = (StoreSimpleWebView)ll.findViewById(R.id.wb_jbs_jump_banner);
				jumpBannerContainer.addView(ll);
				String url = selectBannerUrl(content, taginfos);
				if (url == null) {
					continue;
				}
				// 置換キーワードがあれば置換する
				if (url.contains("%app_id%")) {
					url = url.replaceFirst("%app_id%", SLIM_CONFIG.productCode);
				}
				if (url.contains("%content_id%")) {
					url = url.replaceFirst("%content_id%", contentId);
				}
				// 読み込み失敗時はバナーを非表示にする
				wb.setWebViewErrorListener(new StoreSimpleWebView.WebViewErrorListener() {
					@Override
					public void onWebViewError() {
						ll.setVisibility(View.GONE);
					}
				});
				WebSettings webSettings = wb.getSettings();
				webSettings.setSupportZoom(false);
				int viewWidth = wb.getWidth();
				float width;
				float widthScale;
				// 端末判定
				if (webSettings.getUserAgentString().contains("Mobile")) {
					width = viewWidth;
					widthScale = 0.221875F;
				} else {
					width = viewWidth;
					widthScale = 0.14791666F;
				}
				wb.setDefaultHeight((int)(width * widthScale));
				wb.setLayoutForDefaultHeight();
				wb.loadUrl2(url);
				wb.setVisibility(View.VISIBLE);
				ll.invalidate();
			}

			// The second banner, found by the same first-tag lookup, goes into the standard banner
			// view.
			MGOnlineContentsListItem.TagGroupInfo jbsTag = content.findTagInfo(SLIM_CONFIG.TagGroupType.JBS_BANNER_URL_IN_DETAILVIEW, "TagNameAtFirst");
			showBanner(jbsTag, jbsBannerView, jbsBannerWebView);

			MGOnlineContentsListItem.TagGroupInfo tag = content.findTagInfo(SLIM_CONFIG.TagGroupType.BANNER_URL_IN_DETAILVIEW, "TagNameAtFirst");
			showBanner(tag, bannerView, bannerWebView);

			// The spacers are shown when any banner is valid; this method never hides them.
			if (isValidBannerTag(jbsTag) || isValidBannerTag(tag) || !sortedShowTags.isEmpty() ) {
				bannerSpaceTop.setVisibility(View.VISIBLE);
				bannerSpaceBottom.setVisibility(View.VISIBLE);
			}

			// 作者一覧への遷移
			authorTouchArea.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The author tap always sends the analytics event and the AUTHOR action, even
					// before showDetail has set a listener.
					sendAuthorEvent(content);
					OnAuthorsListButtonClickListener listener = authorsListListener;
					if(listener != null){
						listener.onClick(content);
					}
					sendActionEvent(AdjustAnalyticsAction.ActionType.AUTHOR);
				}
			});
		}

		/**
		 * ダウンロード状態とボタンの表示を更新する.
		 */
		public final void updateStatus() {
			// Unlike showDetail, cover progress here also covers the progressive download states.
			synchronized (lock) {
				if (destroyed) {
					return;
				}
			}
			MGOnlineContentsListItem content = MGContentsManager.findItem(contentId);
			if (content == null) {
				return;
			}
			if (content.checkWith(new MGOnlineContentsListItem.ContentsStatusCheckable() {
				@Override
				public boolean check(MGOnlineContentsListItem content) {
					ContentsListStatus.ContentsStatus status = content.getContentsStatus();
					return status == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING
							|| status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING
							|| status == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOAD_QUEUING
							|| status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING
							|| status == ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING
							|| status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING
							|| status == ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING
							|| status == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING;
				}
			})) {
				progressBar.setProgress(content.getDownloadProgress());
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.GONE);
			}

			if(content.isAutoRenewable()) {
				MGOnlineContentsListItem.AutoRenewable autoRenew = StoreUtils.getAutoRenewable(content);
				StoreUtils.setupPriceButton(context, priceButton, subscriptionPriceProgress, content, StoreUtils.ScreenType.SCREEN_TYPE_DETAIL, autoRenew, purchaseContentsManager, subscriptionObserver);
			} else {
				StoreUtils.setupPriceButton(context, priceButton, subscriptionPriceProgress, content, StoreUtils.ScreenType.SCREEN_TYPE_DETAIL,
						MGOnlineContentsListItem.AutoRenewable.NONE, purchaseContentsManager, null);
			}
			StoreUtils.setupLookInsideButton(context, freePreviewButton, content, StoreUtils.ScreenType.SCREEN_TYPE_DETAIL);

			// isShown also needs every ancestor visible. The label appears only for downloadable,
			// non-free items whose button already reads READ while progress shows.
			if (progressBar.isShown() && content.allowsDownload()
					&& !content.isFreeSafe()
					&& content.getButtonStatus() == ContentsListStatus.ButtonStatus.READ) {
				setCanOpenViewerVisible(true);
			} else {
				setCanOpenViewerVisible(false);
			}
		}

		public final void setSubContentsVisibility(int visibility) {
			// The separator shares the sub-contents button's visibility, and loadPreview also
			// changes it.
			if (separatorView != null) {
				separatorView.setVisibility(visibility);
			}
			subContentsListButton.setVisibility(visibility);
		}

		public final void disableSubContentsListButton() {
			subContentsListButton.setEnabled(false);
			subContentsListButton.getBackground().setAlpha(100);
		}

		public final void setCanOpenViewerVisible(boolean visible) {
			if(visible) {
				canOpenViewerText.setVisibility(View.VISIBLE);
				canOpenViewerBackground.setVisibility(View.VISIBLE);
			} else {
				canOpenViewerText.setVisibility(View.GONE);
				canOpenViewerBackground.setVisibility(View.GONE);
			}
		}

		/**
		 * 次に追加するプレビュー画像かを返す
		 */
		public final boolean isNextPreview(String prevName) {
			// Returns true when the image name appears in the next section the gallery lacks. With
			// three sections and one image loaded, it checks sections[1]; once every section has
			// an image it returns false.
			synchronized (lock) {
				if (destroyed) {
					return false;
				}
			}
			MGOnlineContentsListItem content = MGContentsManager.findItem(contentId);
			if(content == null) {
				return false;
			}
			String[] prevImages = content.getSections();
			if (prevImages == null) {
				return false;
			}
			int num = previewAdapter.getCount();
			return prevImages.length != 0
					&& prevImages.length > num
					&& prevImages[num].contains(prevName);
		}

		public final void setCover(MGOnlineContentsListItem content) {
			// The cover observer is registered only when no placeholder is showing and a renderer
			// exists. While the cover is loading, the placeholder is shown and dummyCoverShown
			// stops further registrations.
			if (!dummyCoverShown && content.getCoverRenderer() != null) {
				((CoverRenderer) content.getCoverRenderer()).addObserver(coverObserver);
				if (!content.isLoading()) {
					coverImage.setImageBitmap(content.getCoverBitmap(false));
				} else {
					coverImage.setImageBitmap(CoverUtils.getSelfLoadingCover(context));
					dummyCoverShown = true;
				}
			}
		}

		public final void setDownloadProgress(boolean downloading, int progress) {
			// The secondary color is reapplied on each call. Hiding the progress also hides the
			// can-open-viewer label.
			ProgressBarUtil.setSecondaryColor(progressBar,
					getResources().getColor(R.color.download_progress_bar_on_cover_tint));
			if (downloading) {
				progressBar.setProgress(progress);
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.GONE);
				setCanOpenViewerVisible(false);
			}
		}

		//説明文の折りたたみ表示を切り替える
		public final void setDescriptionFolded(boolean folded) {
			this.descriptionFolded = folded;
			// Folded shows the more button and limits the text to 5 lines. Unfolded removes the
			// limit and the ellipsis.
			if(folded){
				descriptionMoreButton.setVisibility(View.VISIBLE);
				descriptionMoreButton.setImageResource(R.drawable.comic_btn_more);
				descriptionText.setMaxLines(5);
			} else {
				descriptionMoreButton.setVisibility(View.GONE);
				descriptionMoreButton.setImageDrawable(null);
				descriptionText.setMaxLines(Integer.MAX_VALUE);
				descriptionText.setEllipsize(null);
			}
		}

		/**
		 * プレビュー画像が読み込まれたことを反映させる
		 */
		public final void addPreviewImage(String prevName, ImageView prevImg) {
			// insert is always true here, so PreviewImageAdapter.add always places the image.
			PrevImg prevImage = new PrevImg(prevName, prevImg, true);
			previewAdapter.add(prevImage);
			previewAdapter.notifyDataSetChanged();
			// Showing the gallery is posted so that it happens after the adapter change.
			handler.post(new Runnable() {
				@Override
				public void run() {
					showPreview(self);
				}
			});
		}

		public final void setProgressVisibility(int visibility) {
			if (visibility == View.VISIBLE) {
				progressLayout.fadeIn();
			} else {
				progressLayout.fadeOut();
			}
		}

		public final void setAllSeriesVisibility(int visibility) {
			// The button itself is always hidden. The row follows the requested visibility, except
			// that VISIBLE is refused after hideAllSeriesButton.
			if (!allSeriesButtonAllowed && visibility == View.VISIBLE) {
				return;
			}
			allSeriesButton.setVisibility(View.GONE);
			allSeriesContainer.setVisibility(visibility);
		}

		public final void disableAllSeriesButton() {
			allSeriesButton.setEnabled(false);
			allSeriesButton.getBackground().setAlpha(100);
		}

		public final boolean isValidBannerTag(MGOnlineContentsListItem.TagGroupInfo bannerTag) {
			// A tag is valid when its text is an http URL or a path; null tags and null text are
			// invalid.
			boolean valid = false;
			if (bannerTag != null) {
				String url = bannerTag.text;
				if (url != null && (StringUtils.isHttpUrl(url) || StringUtils.isPath(url))) {
					valid = true;
				}
			}
			return valid;
		}

		public final void showBanner(MGOnlineContentsListItem.TagGroupInfo bannerTag, View bannerView, StoreSimpleWebView webView) {
			// Invalid tags leave the banner untouched. Otherwise the banner view is shown,
			// placeholders are replaced, a local error page is set and the height is derived as
			// for jump banners.
			if (!isValidBannerTag(bannerTag)) {
				return;
			}
			bannerView.setVisibility(View.VISIBLE);
			String url = bannerTag.text;
			// 置換キーワードがあれば置換する
			if (url.contains("%app_id%")) {
				url = url.replaceFirst("%app_id%", SLIM_CONFIG.productCode);
			}
			if (url.contains("%content_id%")) {
				url = url.replaceFirst("%content_id%", contentId);
			}
			webView.setLocalErrorPageUrl("file:///android_asset/store/detail_banner_android/index.html");
			webView.setUseCustomErrorPage(true);
			WebSettings webSettings = webView.getSettings();
			webSettings.setSupportZoom(false);
			int viewWidth = webView.getWidth();
			float width;
			float widthScale;
			// 端末判定
			if (webSettings.getUserAgentString().contains("Mobile")) {
				width = viewWidth;
				widthScale = 0.221875F;
			} else {
				width = viewWidth;
				widthScale = 0.14791666F;
			}
			webView.setDefaultHeight((int)(width * widthScale));
			webView.setLayoutForDefaultHeight();
			webView.loadUrl2(url);
			webView.setVisibility(View.VISIBLE);
			bannerView.invalidate();
		}

		// タグの一覧から、購入状態に合致するタグのURLを一つ返す
		// 一つも合わない場合はNullを返す
		public final String selectBannerUrl(MGOnlineContentsListItem content, List<MGOnlineContentsListItem.TagGroupInfo> taginfos) {
			String resultUrl = null;

			String bannerUrl1 = null;
			String bannerUrl2 = null;
			String bannerUrl3 = null;

			boolean isGet1 = false;
			boolean isGet2 = false;
			boolean isGet3 = false;

			// Keeps the first URL seen for each target. For example, with candidates for targets 1
			// and 3 on an unpurchased item, the target-3 URL is returned.
			for (MGOnlineContentsListItem.TagGroupInfo tagGroupInfo : taginfos) {
				String[] tags = tagGroupInfo.text.split(Pattern.quote("|"), 0);
				int dispTarget;
				try {
					dispTarget = Integer.parseInt(tags[2]);
				} catch (NumberFormatException e) {
					continue;
				}

				if (!isGet1 && dispTarget == 1) {
					bannerUrl1 = tags[1];
					isGet1 = true;
					continue;
				}
				if (!isGet2 && dispTarget == 2) {
					bannerUrl2 = tags[1];
					isGet2 = true;
					continue;
				}
				if (!isGet3 && dispTarget == 3) {
					bannerUrl3 = tags[1];
					isGet3 = true;
				}
			}

			// 購入済みなら1、未購入なら2、該当がなければ3のURLを返す
			if (isGet1 && content.isPurchased()) {
				resultUrl = bannerUrl1;
			} else if (isGet2 && !content.isPurchased()) {
				resultUrl = bannerUrl2;
			}
			return resultUrl == null && isGet3 ? bannerUrl3 : resultUrl;
		}

		/**
		 * registerUriAction requires this, so the URI extension is active only while a banner
		 * shows.
		 */
		public boolean isBannerShown() {
			return (this.bannerView.getVisibility() == View.VISIBLE) || (this.jbsBannerView.getVisibility() == View.VISIBLE);
		}

		/**
		 * Gallery adapter over the preview images, kept in insertion order.
		 */
		private class PreviewImageAdapter extends BaseAdapter {
			public Gallery.LayoutParams layoutParams = new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT);
			public OrientationType orientation = OrientationType.ORIENTATION_LEFT_TO_RIGHT;
			public StartPositionType startPosition = StartPositionType.START_POSITION_LEFT_END;
			public final Context context;
			public final ArrayList<PrevImg> images;

			public PreviewImageAdapter(Context context) {
				this.context = context;
				this.images = new ArrayList<PrevImg>();
			}

			/**
			 * ギャラリーにプレビュー画像を追加する
			 */
			public final void add(PrevImg prevImg) {
				// Left-to-right appends at the end, and the other orientation inserts at 0.
				// Starting from the right end moves the selection one step, while the left end
				// keeps it.
				int selectedIdx = previewView.getSelectedPosition();
				int num = images.size();
				if (prevImg.insert) {
					int index = orientation != OrientationType.ORIENTATION_LEFT_TO_RIGHT ? 0 : num;
					int selection = startPosition != StartPositionType.START_POSITION_LEFT_END ? selectedIdx + 1 : selectedIdx;
					images.add(index, prevImg);
					previewView.setSelection(selection);
				}
			}

			@Override
			public int getCount() {
				return this.images.size();
			}

			@Override
			public Object getItem(int position) {
				return this.images.get(position);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A position past the list yields a blank ImageView. Each image's view is created
				// lazily and filled from previewImageRenderer.
				if (position >= images.size()) {
					return new ImageView(this.context);
				}
				PrevImg prevImg = images.get(position);
				if (prevImg.imageView == null) {
					prevImg.imageView = new ImageView(context);
				}
				if (previewImageRenderer.loadPreview(prevImg.name, prevImg.imageView)) {
					prevImg.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					prevImg.imageView.setLayoutParams(layoutParams);
				}
				return prevImg.imageView;
			}

			public final void setItemLayoutParams(Gallery.LayoutParams layoutParams) {
				this.layoutParams = layoutParams;
			}

			public final void setOrientation(OrientationType orientationType) {
				this.orientation = orientationType;
			}

			public final void setStartPosition(StartPositionType positionType) {
				this.startPosition = positionType;
			}

			/**
			 * プレビュー画像を解放する
			 */
			public final void clear() {
				images.clear();
			}

			@Override
			public long getItemId(int position) {
				return position;
			}
		}

		/**
		 * A preview image entry. insert decides whether add places it in the list.
		 */
		private class PrevImg {
			public String name;
			public ImageView imageView;
			public boolean insert;

			public PrevImg(String prevName, ImageView prevImage, boolean insert) {
				this.name = prevName;
				this.imageView = prevImage;
				this.insert = insert;
			}
		}
	}

	private enum StartPositionType {
		START_POSITION_RIGHT_END,
		START_POSITION_LEFT_END
	}

	private enum OrientationType {
		ORIENTATION_RIGHT_TO_LEFT,
		ORIENTATION_LEFT_TO_RIGHT
	}

	/**
	 * Click callbacks set by showDetail for the sub-contents, author and series list buttons.
	 */
	interface OnSubContentsListButtonClickListener {
		void onClick(MGOnlineContentsListItem contentsItem);
	}

	interface OnAuthorsListButtonClickListener {
		void onClick(MGOnlineContentsListItem contentsItem);
	}

	interface OnSeriesListButtonClickListener {
		void onClick(MGOnlineContentsListItem contentsItem);
	}

	/**
	 * loadPreview fills an ImageView from an image that is already available and reports whether
	 * it did. requestPreview asks for the content's preview to be fetched.
	 */
	interface PreviewImageRenderer {
		void requestPreview(MGOnlineContentsListItem contentsItem);

		boolean loadPreview(String imgName, ImageView prevImg);
	}
}
