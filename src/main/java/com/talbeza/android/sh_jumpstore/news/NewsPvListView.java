/*
 * Shows either the news list or the PV list from the shared RSSItemCache, taking article items for
 * NEWS_LIST and the other items for PV_LIST. The static viewBuilder creates the view, sets its
 * managers, container and list type, and binds the current cache items. bindItems registers
 * rssObserver once, so later cache notifications hide the progress bar and rebind, and it starts a
 * feed fetch when needed. A tap on a row goes first to ExtensionSchemeUtils, then opens article
 * and get_coin URLs as a child web view and plays any other type as a video. While the view is
 * visible, a URI action extension is registered with UriAction so web links open here as child
 * screens; it is removed when the view is hidden, when a child is added, on release and on detach.
 */
package com.talbeza.android.sh_jumpstore.news;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.ExtendUriAction;
import com.talbeza.android.sh_jumpstore.IntroVideoActivity;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.UriAction;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_jumpstore.store.ImplExtendActionInterfaceStoreScreenBaseView;
import com.talbeza.android.sh_jumpstore.store.StoreConfig;
import com.talbeza.android.sh_jumpstore.store.StoreScreenBaseView;
import com.talbeza.android.sh_jumpstore.store.StoreUtils;
import com.talbeza.android.sh_jumpstore.store.StoreViewBuilder;
import com.talbeza.android.sh_jumpstore.widget.CustomProgressBarLayout;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * News一覧画面・PV一覧画面のビューです。
 */
public class NewsPvListView extends StoreScreenBaseView {
	/**
	 * NEWS_LIST selects RSSItemCache.getArticleItems and PV_LIST selects getOtherItems, both at
	 * build time and in rssObserver.
	 */
	public enum NewsPvListType {
		NEWS_LIST,
		PV_LIST
	}
	public final LinearLayout rootLayout;
	public final Context context;
	public final TextView titleView;
	public final ListView listView;
	public final CustomProgressBarLayout progressBar;
	public NewsPvListAdapter adapter;
	//RSS用
	//取得データ
	public ArrayList<RSSTextView.RssItem> items = null;
	//Rssの取得先
	public String sourceName = null;
	public NewsPvListType listType;
	/**
	 * True while extendUriAction sits in UriAction's extension list; it stops the extension from
	 * being added or removed twice.
	 */
	public boolean actionRegistered = false;
	public ImplExtendActionInterfaceStoreScreenBaseView extendActionInterface;
	public NewsPvListViewExtendUriAction extendUriAction;
	//項目クリック時に表示する文言のトースト
	public Toast toast = null;
	//拡張アクションを有効にするか
	public boolean active = true;
	//RssItemCache から Observer として使うflag
	public boolean observeRegistered = false;

	/**
	 * On the first call it creates the action interface and URI action and keeps them for reuse;
	 * it does nothing while the view is inactive or already registered.
	 */
	public final void registerExtendAction() {
		if (!active || actionRegistered) return;
		if (this.extendActionInterface == null) {
			//コントロールの初期化
			this.extendActionInterface = new ImplExtendActionInterfaceStoreScreenBaseView(this, fileManager, purchaseContentsManager, databaseManager, downloadManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
			this.extendActionInterface.setListener(extendActionListener);
			this.extendUriAction = new NewsPvListViewExtendUriAction(getContext());
			this.extendUriAction.setManagers(purchaseContentsManager, databaseManager, downloadManager, downloadServiceManager, fileManager, accountManager, syncManager, coinManager);
			this.extendUriAction.setExtendActionInterface(this.extendActionInterface);
		}
		actionRegistered = true;
		UriAction.addExtension(extendUriAction);
	}

	/**
	 * Clears the flag first, then removes the same extendUriAction instance directly from
	 * UriAction.uriActionExtensions.
	 */
	public final void unregisterExtendAction() {
		if (!actionRegistered) return;
		actionRegistered = false;
		UriAction.uriActionExtensions.remove(this.extendUriAction);
	}

	/**
	 * Runs on each cache notification: it hides the progress bar, shows the empty message when the
	 * cache is empty, and otherwise picks items by listType and rebinds them with the stored
	 * sourceName.
	 */
	public final Observer rssObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			progressBar.fadeOut();
			if (RSSItemCache.isRssItemsEmpty()) {
				showEmptyMessage();
				return;
			}
			ArrayList<RSSTextView.RssItem> items;
			if (getListType(NewsPvListView.this) == NewsPvListType.NEWS_LIST) {
				items = RSSItemCache.getArticleItems();
			} else {
				items = RSSItemCache.getOtherItems();
			}
			// bindItems will not add this observer again, because observeRegistered is already
			// true.
			bindItems(items, sourceName);
		}
	};

	public static final StoreViewBuilder.ViewBuilder viewBuilder = new StoreViewBuilder.ViewBuilder() {

		@Override
		public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
			NewsPvListView view = new NewsPvListView(buildViewInfo.getContext());
			// The view is marked active before the managers are set, so a later onResume or
			// setVisibility can register the extension.
			view.setActive(true);
			view.setManager(buildViewInfo.getDownloadManager(), buildViewInfo.getFileManager(), buildViewInfo
					.getDatabaseManager(), buildViewInfo.getPurchaseContentsManager(), buildViewInfo
					.getDownloadServiceManager(), buildViewInfo.getTaskManager(), buildViewInfo.getNetworkConnection(),
					buildViewInfo.getAccountManager(), buildViewInfo.getSyncManager(), buildViewInfo.getCoinManager());
			NewsPvListView.addGroupView(view, buildViewInfo.getContainer());
			// The list type is stored on the view because rssObserver reads it again on every
			// update.
			NewsPvListView.setListType(view, buildViewInfo.getNewsPvListType());
			ArrayList<RSSTextView.RssItem> items;
			if (buildViewInfo.getNewsPvListType() == NewsPvListType.NEWS_LIST) {
				items = RSSItemCache.getArticleItems();
			} else {
				items = RSSItemCache.getOtherItems();
			}

			// The builder's keyword is passed as the feed source, which fetchFeed uses as the user
			// ID.
			view.bindItems(items, buildViewInfo.getKeyword());
			return view;
		}

		@Override
		public StoreConfig.StoreScreenType getScreenType() {
			return StoreConfig.StoreScreenType.NEWS_PV_LIST_VIEW;
		}
	};

	/**
	 * コンストラクタ
	 *
	 * @param context 生成元のコンテキスト
	 */
	public NewsPvListView(Context context) {
		super(context);
		// Fills its FrameLayout parent; the inflated root layout below is its only child.
		this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootLayout = (LinearLayout) inflater.inflate(R.layout.news_pv_list, null);
		//レイアウト上のコントロール取得
		titleView = (TextView) rootLayout.findViewById(R.id.news_pv_list_title);
		listView = (ListView) rootLayout.findViewById(R.id.news_pv_list);
		progressBar = (CustomProgressBarLayout) rootLayout.findViewById(R.id.news_pv_progress_bar);
		addView(rootLayout);
	}



	/**
	 * 表示中であれば拡張アクションを登録し、親クラスの処理を呼び出す
	 */
	@Override
	public void onResume() {
		// The extension is only registered while this view is visible, so a hidden screen does
		// not catch URI actions.
		if (this.getVisibility() == View.VISIBLE) {
			this.registerExtendAction();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Viewのリソースを解放する
	 */
	@Override
	public void releaseResources() {
		// 親クラスのリソースも解放する
		super.releaseResources();
		// Releasing the view also takes its URI extension out of UriAction.
		this.unregisterExtendAction();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// On detach, both the URI extension and the cache observer are removed, and
		// observeRegistered is reset so a later bindItems adds the observer again.
		unregisterExtendAction();
		RSSItemCache.removeObserver(rssObserver);
		observeRegistered = false;
	}

	public final void showEmptyMessage() {
		int msgId;
		// Online with an empty feed shows the "no items" text; offline shows the download-error
		// text.
		if(!MGConnectionManager.isNetworkOffline()) {
			msgId = R.string.no_item_found_in_news_pv_list;
		} else {
			msgId = R.string.CONTENTS_DOWNLOAD_ERROR;
		}
		// Replaces the list's adapter with a single-row adapter that holds only this message.
		StoreUtils.setSingleItemAdapter(context, listView, context.getString(msgId ));
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Keeps the extension in step with visibility; for example, setting GONE removes it.
		if (visibility == View.VISIBLE) {
			registerExtendAction();
		} else {
			unregisterExtendAction();
		}
	}

	/***************************************
	 * 表示するRSSアイテムを設定する
	 * @param items        RSSアイテムの配列
	 * @param source       Rssの取得先
	 ****************************************/
	public void bindItems(final ArrayList<RSSTextView.RssItem> items, String source) {

		// items変数に保持
		this.items = items;
		sourceName = source;
		if (!observeRegistered) {
			observeRegistered = true;
			RSSItemCache.addObserver(rssObserver);
		}
		// When no notification is pending, the feed is fetched even if items are already cached,
		// so each bind refreshes the data.
		if (!RSSItemCache.notifyPending) {
			fetchFeed(source);
		}
		boolean hasItems = true; // itemsがあるか。なければ表示しない。
		// With an empty cache the list is still bound if a parse is running, and rssObserver fills
		// it later. When nothing is parsing, for example when the device is offline and fetchFeed
		// starts nothing, the empty message is shown instead.
		if (RSSItemCache.isRssItemsEmpty()) {
			fetchFeed(source);
			hasItems = RSSItemCache.isParsing();
		}
		// 空で取得中でもないときはメッセージ表示。
		if (!hasItems) {
			showEmptyMessage();
			return;
		}

		//リスト情報の設定
		adapter = new NewsPvListAdapter(context, R.layout.news_pv_listitem, items);
		listView.setAdapter(adapter);
		listView.setEnabled(true);
		listView.setDividerHeight(context.getResources().getDimensionPixelSize(R.dimen.default_listview_divider_height));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// While the view is active, a URL that ExtensionSchemeUtils handles ends the tap
				// here.
				if(isActive(NewsPvListView.this) && ExtensionSchemeUtils.handleUri(getHostContext(NewsPvListView.this),getItems(NewsPvListView.this).get(position).getUrl())) {
					//拡張スキームで処理された場合は何もしない
					return;
				}
				// Only the types "article" and "get_coin" open as web pages; any other type is
				// treated as a video link.
				if (getItems(NewsPvListView.this).get(position).getType().equals("article")
						|| getItems(NewsPvListView.this).get(position).getType().equals("get_coin")) {
					openUrlPage(getItems(NewsPvListView.this).get(position).getUrl());
				} else {
					playVideo(getItems(NewsPvListView.this).get(position));
				}
			}
		});

		listView.requestFocus();
	}

	/**
	 * When offline it does nothing, not even show the progress bar. When online it shows the
	 * progress bar every time but starts loadRss only if no parse is already running.
	 */
	public final void fetchFeed(String userId) {
		if (!MGConnectionManager.isNetworkOffline()) {
			//オフラインでない時のみrss取得処理
			if (!RSSItemCache.isParsing()) {
				RSSItemCache.loadRss(userId, context);
			}
			progressBar.fadeIn();
		}
	}

	/**
	 * The URL is passed as the wording of a STORE_WEBVIEW_WITH_TITLE screen, and adding that
	 * screen as a child also unregisters the URI extension.
	 */
	public final void openUrlPage(String url) {
		StoreViewBuilder.BuildViewInfo buildViewInfo = new StoreViewBuilder.BuildViewInfo(this.context, downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
		buildViewInfo.setWording(url);
		addChild(StoreViewBuilder.instance.buildView(StoreConfig.StoreScreenType.STORE_WEBVIEW_WITH_TITLE, buildViewInfo));
	}

	public final void playVideo(RSSTextView.RssItem item) {

		String videoUrl = item.getUrl();
		String videoCode = null;

		// A URL without "v=" only shows a toast. The toast is created once and then cancelled and
		// given new text on each later failure.
		if (videoUrl.indexOf("v=") == -1) {
			//VideoUrlが不正
			if (toast == null) {
				toast = Toast.makeText(this.context, this.context.getResources().getString(R.string.video_url_failed), Toast.LENGTH_LONG);
			} else {
				toast.cancel();
				toast.setText(this.context.getResources().getString(R.string.video_url_failed));
			}
			toast.show();

		} else {

			//VideoUrlから動画IDを抜き出して渡す
			String[] vParts = videoUrl.split("v=");
			// The code is taken from after the last "v=" and before the first "&", with spaces
			// removed; for example "...?v=ab c&t=5" gives "abc".
			String[] list = vParts[vParts.length - 1].split("&");

			StringBuilder buf = new StringBuilder();
			for (int i = 0; i <list[0].length(); i++) {
				if (list[0].charAt(i) != ' ') {
					buf.append(list[0].charAt(i));
				}
			}
			videoCode = buf.toString();
		}

		if (videoCode != null) {
			Intent intent = new Intent(null, Uri.parse("ytv://" + videoCode), this.context, IntroVideoActivity.class);
			this.context.startActivity(intent);
		}
	}

	public void setTitleResource(int resId) {
		titleView.setText(resId);
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * The builder's container becomes this view's child container, where addChild places the
	 * screens it opens.
	 */
	public static void addGroupView(NewsPvListView view, ViewGroup groupView) {
		view.setChildContainer(groupView);
	}

	/**
	 * These static accessors read fields of the given view; the click listener and rssObserver
	 * call them with NewsPvListView.this.
	 */
	public static boolean isActive(NewsPvListView view) {
		return view.active;
	}

	public static Context getHostContext(NewsPvListView view) {
		return view.context;
	}

	public static ArrayList<RSSTextView.RssItem> getItems(NewsPvListView view) {
		return view.items;
	}

	public static NewsPvListType getListType(NewsPvListView view) {
		return view.listType;
	}

	public static void setListType(NewsPvListView view, NewsPvListType listType) {
		view.listType = listType;
	}

	/**
	 * Routes web-view requests from URI actions to openUrlPage, so they open as child screens of
	 * this view, and reports them as handled.
	 */
	private class NewsPvListViewExtendUriAction extends ExtendUriAction {
		public NewsPvListViewExtendUriAction(Context context) {
			super(context);
		}

		@Override
		public boolean openWebView(String url) {
			//openUrlPage()を呼び出し
			openUrlPage(url);
			return true;
		}
	}

	// extendActionInterfaceの呼び出し応答定義
	public final ImplExtendActionInterfaceStoreScreenBaseView.ExtendActionStoreScreenBaseViewListener extendActionListener = new ImplExtendActionInterfaceStoreScreenBaseView.ExtendActionStoreScreenBaseViewListener() {
		/**
		 * 指定したSTORE系スクリーンの生成要求通知
		 *
		 * @param screenType      生成スクリーンのタイプ
		 * @param buildViewInfo   パラメタ群
		 * @return true 本通知を利用した場合
		 */
		@Override
		public boolean onScreenRequested(StoreConfig.StoreScreenType screenType, StoreViewBuilder.BuildViewInfo buildViewInfo) {
			// A request for this same screen type is accepted but ignored, so no second news list
			// is nested; any other type is built and added as a child.
			if (screenType == StoreConfig.StoreScreenType.NEWS_PV_LIST_VIEW) {
				return true;
			}
			StoreScreenBaseView view = StoreViewBuilder.instance.buildView(screenType, buildViewInfo);
			NewsPvListView.this.addChild(view);
			return true;
		}

	};

	@Override
	public boolean addChild(StoreScreenBaseView baseView, boolean removeFromGroupParent, ViewGroup groupView) {
		boolean result;
		result = addChildView(baseView, removeFromGroupParent, groupView, removeFromGroupParent);
		// A successful add unregisters this screen's extension; it comes back only through
		// setVisibility(VISIBLE) or onResume while visible.
		if (result) unregisterExtendAction();
		return result;
	}

	@Override
	public boolean addChild(StoreScreenBaseView baseView) {
		// By default the child is removed from its group parent, and no group view is given.
		return addChild(baseView, true, null);
	}

}
