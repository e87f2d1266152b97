/*
 * Shows a server-loaded list of works for one of six list kinds and swaps in custom error messages
 * when asked. A static factory method packs tag, serial or search parameters into a fragment info,
 * which later yields a build info holding the loading parameters and optional error customisation.
 * buildStoreScreen4 then creates the view, lays it out, copies in that build info and starts
 * loading, and createLoader turns the stored parameters into a tag list loader. Incoming items are
 * either shown as they are or, for tag searches, reranked locally. The view also reports screen
 * views and back-key presses for the list to KARTE, keyed by the page title.
 */
package com.talbeza.android.sh_jumpstore.store.screen;

import android.content.Context;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGLightContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG.TagGroupType;
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;
import com.talbeza.android.sh_jumpstore.store.ContentsListBaseView;
import com.talbeza.android.sh_jumpstore.store.SearchConfig;
import com.talbeza.android.sh_jumpstore.store.SearchConfig.SearchType;
import com.talbeza.android.sh_jumpstore.store.SearchIndexContentsItem;
import com.talbeza.android.sh_jumpstore.store.StoreConfig.StoreScreenType;
import com.talbeza.android.sh_jumpstore.store.StoreContentsArrayListCreater.ListCreateType;
import com.talbeza.android.sh_jumpstore.store.StoreFragmentInfo;
import com.talbeza.android.sh_jumpstore.store.StoreScreenBaseView;
import com.talbeza.android.sh_jumpstore.store.StoreViewBuilder;
import com.talbeza.android.sh_jumpstore.store.StoreViewBuilder.BuildViewInfo;
import com.talbeza.android.sh_jumpstore.store.StoreViewBuilder.ViewBuilder;
import com.talbeza.android.sh_jumpstore.store.TagSearchItem;
import com.talbeza.android.sh_jumpstore.store.screen.ServerContentListLoader.SortOrder;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.util.SearchUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * 作品一覧を表示するスクリーン
 */
public class StoreProductListView extends ContentsListBaseView {

    /**
     * Registered builder for PROGRESSIVE_PRODUCT_LIST_VIEW; building goes through
     * buildStoreScreen4, so an unacceptable ListCreateType gives a null view.
     */
    public static final ViewBuilder productListBuilder = new ViewBuilder() {
        @Override
        public StoreScreenType getScreenType() {
            return StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW;
        }

        @Override
        public StoreScreenBaseView buildView(BuildViewInfo buildInfo) {
            return buildStoreScreen4(buildInfo, StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW);
        }
    };

	/**
	 * Null means the default no-item and connection error messages are used, with no icon (-1).
	 */
	public CustomizeProductListViewInfo customizeInfo;

	/**
	 * Set by applyViewInfo from the build info; createLoader refuses to build a loader while it is
	 * null or invalid.
	 */
	public ContentListLoadingParams loadingParams;

    // KARTE用
    public String contentListId;
    /**
     * Set while a back-key event has been reported, so that one press is tracked once rather than
     * once per event.
     */
    public boolean karteSent = false;  // KARTEにデータ送り済みか

    /**
     * Leaves listCreateType, loadingParams and customizeInfo unset until applyViewInfo runs.
     */
    public StoreProductListView(Context context) {
        super(context);
    }

    /**
     * Returns null in three cases, each logged: no list type, a type outside isAcceptableType4, or
     * missing or invalid loading params. Otherwise every list kind gets the same tag list loader,
     * fed from the loading params and starting at startPage.
     */
    @Override
    public ServerContentListLoader createLoader(int startPage) {
        if (listCreateType == null) {
            Log.e("PUBLIS",
                    "StoreProductListView::createServerContentListLoader() ListCreateType is not set");
            return null;
        }

        if (!isAcceptableType4(listCreateType)) {
            Log.e("PUBLIS",
                    "StoreProductListView::createServerContentListLoader() ListCreateType is invalid. : "
                            + listCreateType);
            return null;
        }

        if (loadingParams == null || !loadingParams.isValid()) {
            Log.e("PUBLIS",
                    "StoreProductListView::createServerContentListLoader() ListCreateTarget is invalid");
            return null;
        }

        // A globally configured tag group and value pair; when it is absent both are passed to the
        // loader as null.
        Pair<TagGroupType, String> searchableAttribute = SLIM_CONFIG.searchableTagGroup;
        TagGroupType searchableTagGroup = null;
        String searchableTagValue = null;
        if (searchableAttribute != null) {
            searchableTagGroup = searchableAttribute.first;
            searchableTagValue = searchableAttribute.second;
        }
        return new ServerContentsTagListLoader(context, purchaseContentsManager,
                this, loadingParams.getTagGroupType(), loadingParams.getKeyword(),
                searchableTagGroup,
                searchableTagValue, loadingParams.getTags(), loadingParams.getCategory(), loadingParams.getSortOrders(), startPage, loadingParams.getLimit());
    }

    @Override
    public void onSelectReady() {
        progressBarLayout.fadeOut();
    }

    @Override
    public void onSelectError(int errType) {
        progressBarLayout.fadeOut();
    }

	/**
	 * With customizeInfo set, its no-item message and icon are shown; otherwise the default
	 * message with icon -1.
	 */
	@Override
	public void showNoItemFound() {
		if (customizeInfo != null) {
			CustomizeProductListViewInfo.CustomizeProductListErrorInfo errInfo = customizeInfo.getNoItemError();
			showErrorView(errInfo.getMessageId(), errInfo.getIconId());
		} else {
			showErrorView(R.string.no_item_found_product_list, -1);
		}
	}

	/**
	 * Same pattern as showNoItemFound, using the connection error entry.
	 */
	@Override
	public void showConnectError() {
		if (customizeInfo != null) {
			CustomizeProductListViewInfo.CustomizeProductListErrorInfo errInfo = customizeInfo.getConnectError();
			showErrorView(errInfo.getMessageId(), errInfo.getIconId());
		} else {
			showErrorView(R.string.connect_error_msg, -1);
		}
	}

    /**
     * このクラスでのcreateLoaderで使用されるパターンの有無を確認する
     *
     * @param type 種別
     * @return true: 存在 false: 無し
     */
    public static boolean isAcceptableType4(ListCreateType type) {
        if (type == null) {
            Log.e("PUBLIS", "StoreProductListView::isAcceptableType() ListCreateType is null.");
            return false;
        }
        switch (type) {
            case TAGGROUP:
            case SERIES:
            case AUTHOR:
            case TAG_SEARCH_ITEM:
            case SERIAL_ID:
            case RECOMMEND:
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Only the context is taken from info here; the rest is copied later by applyViewInfo.
     */
    public StoreProductListView(BuildViewInfo info) {
        super(info.getContext());
    }

    @Override
    public void applyViewInfo(StoreViewBuilder.BuildViewInfo info) {
        listCreateType = info.getListCreateType();
        if (!isAcceptableType4(listCreateType)) {
            Log.e("PUBLIS", "StoreProductListView::initStoreScreen() ListCreateType is invalid. : " + listCreateType);
        }

        // Assumes the build info came from StoreProductListViewFragmentInfo_V2; any other
        // BuildViewInfo subclass makes this cast throw ClassCastException.
        StoreProductListViewBuildInfo productBuildInfo = (StoreProductListViewBuildInfo) info;
        loadingParams = productBuildInfo.getLoadingParams();
        // For every type but RECOMMEND, null or invalid params end the method early, leaving
        // contentListId and customizeInfo unset and skipping super.applyViewInfo. A RECOMMEND list
        // goes on even with null params.
        if (loadingParams == null || !loadingParams.isValid()) {
            if (listCreateType != ListCreateType.RECOMMEND) {
                Log.e("PUBLIS", "StoreProductListView::initStoreScreen() loading parameters are invalid.");
                return;
            }
        }

        // タイトルが設定されている場合は、コンテンツリストIDとして保持
        contentListId = info.getPageTitle();

        // With a page title "Ranking", the view is tracked as "content_list" with id
        // "コンテンツリスト_Ranking"; onWindowFocusChanged and dispatchKeyEvent build the same id.
        if (contentListId != null) {
            String itemId = "コンテンツリスト_" + contentListId;
            KarteConfig.action.trackView(context, "content_list", itemId);
        }

        customizeInfo = productBuildInfo.getCustomizeInfo();

        super.applyViewInfo(info);
    }

    /**
     * 作品一覧のスクリーンを生成する
     */
    public static StoreScreenBaseView buildStoreScreen4(StoreViewBuilder.BuildViewInfo buildInfo, StoreScreenType type) {
        StoreProductListView view = null;

        if(!isAcceptableType4(buildInfo.getListCreateType())) {
            Log.e("PUBLIS", "StoreProductListView::buildStoreScreen() unacceptable create type");
        } else {

            view = new StoreProductListView(buildInfo);
            view.initLayout();
            view.applyViewInfo(buildInfo);
            view.loadContents(view.defaultLoadingListener);
        }

        return view;
    }

    /**
     * タググループ指定の作品一覧用
     */
    public static StoreFragmentInfo createTagGroupInfo(StoreScreenType storeScreenType,
                                                TagGroupType tagGroupType, String tag, SortOrder[] order, int limit) {

        ListCreateType type = ListCreateType.TAGGROUP;
        ContentListLoadingParams param = new ContentListLoadingParams(tagGroupType, tag, null, null, null, order, limit);
        return new StoreProductListViewFragmentInfo_V2(storeScreenType, type, param, null);
    }

    /**
     * シリアルID指定の作品一覧用
     */
    public static StoreFragmentInfo createSerialIdInfo(StoreScreenType storeScreenType,
                           String serialId, SortOrder[] order, int limit, CustomizeProductListViewInfo customizeInfo) {
        ListCreateType type = ListCreateType.SERIAL_ID;
        ContentListLoadingParams param = new ContentListLoadingParams(null, null, null, serialId, null, order, limit);
        return new StoreProductListViewFragmentInfo_V2(storeScreenType, type, param, customizeInfo);
    }

    /**
     * タグ検索一覧表示用
     */
    public static StoreFragmentInfo createTagSearchInfo(StoreScreenType storeScreenType, TagSearchItem tagSearchItem, SortOrder[] order, int limit, CustomizeProductListViewInfo customizeInfo) {
        ListCreateType type = ListCreateType.TAG_SEARCH_ITEM;

        ContentListLoadingParams param = new ContentListLoadingParams(TagGroupType.SEARCH_LIST_ITEMS,
                tagSearchItem.getRaw(), null, null, tagSearchItem, order, limit);
        return new StoreProductListViewFragmentInfo_V2(storeScreenType, type, param, customizeInfo);
    }

    /**
     * 作品一覧画面用のFragmentInfo
     */
    public static class StoreProductListViewFragmentInfo_V2 extends StoreFragmentInfo {
        public final ContentListLoadingParams loadingParams;
		public final CustomizeProductListViewInfo customizeInfo;

		public StoreProductListViewFragmentInfo_V2(StoreScreenType screenType,
												   ListCreateType type, ContentListLoadingParams param, CustomizeProductListViewInfo customizeInfo) {
			super(screenType, type, null, null, null, null, null, null);

			this.loadingParams = param;
			this.customizeInfo = customizeInfo;
		}

        @Override
        public BuildViewInfo createBuildViewInfo(Context context, MGDownloadManager downloadManager,
                                                 MGFileManager fileManager, MGDatabaseManager databaseManager, MGPurchaseContentsManager purchaseContentsManager,
                                                 MGDownloadServiceManager downloadServiceManager, MGTaskManager taskManager,
                                                 NetworkConnection networkConnection, MGAccountManager accountManager, SyncManager syncManager,
                                                 CoinManager coinManager) {

			BuildViewInfo buildInfo = new StoreProductListViewBuildInfo(context,
					downloadManager, fileManager, databaseManager, purchaseContentsManager,
					downloadServiceManager, taskManager, networkConnection, accountManager,
					syncManager, coinManager, getLoadingParams(), getCustomizeInfo());

			// 共通の情報をBuildViewInfoに設定する
			applyTo(buildInfo);

			return buildInfo;
        }

		public CustomizeProductListViewInfo getCustomizeInfo() {
			return customizeInfo;
		}

		public ContentListLoadingParams getLoadingParams() {
			return loadingParams;
        }
    }

	/**
	 * Holds the context and managers every store screen needs, plus this screen's loading params
	 * and error customisation; the section, KARTE list id and page source are filled in afterwards
	 * through setters.
	 */
	public static class StoreProductListViewBuildInfo extends StoreViewBuilder.BuildViewInfo {
		public final ContentListLoadingParams loadingParams;
		public final CustomizeProductListViewInfo customizeInfo;

        public String sectionName;
        public String karteListId;
        public String pageSource;

		/**
		 * This form always leaves customizeInfo null, so the screen falls back to its default
		 * error messages.
		 */
		public StoreProductListViewBuildInfo(Context context,
                                             MGDownloadManager downloadManager,
                                             MGFileManager fileManager, MGDatabaseManager databaseManager,
                                             MGPurchaseContentsManager purchaseContentsManager,
                                             MGDownloadServiceManager downloadServiceManager, MGTaskManager taskManager,
                                             NetworkConnection networkConnection, MGAccountManager accountManager,
                                             SyncManager syncManager, CoinManager coinManager, ContentListLoadingParams loadingParams) {
            super(context, downloadManager, fileManager, databaseManager, purchaseContentsManager,
                    downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
			this.loadingParams = loadingParams;
			this.customizeInfo = null;
		}

		public String getSectionName() {
            return sectionName;
        }

        /** The tag group the list was opened for (the loading params hold it too). */
        public TagGroupType tagGroupType;

        public void setTagGroupType(TagGroupType tagGroupType) {
            this.tagGroupType = tagGroupType;
        }

		public StoreProductListViewBuildInfo(Context context,
                                             MGDownloadManager downloadManager,
                                             MGFileManager fileManager, MGDatabaseManager databaseManager,
                                             MGPurchaseContentsManager purchaseContentsManager,
                                             MGDownloadServiceManager downloadServiceManager, MGTaskManager taskManager,
                                             NetworkConnection networkConnection, MGAccountManager accountManager,
                                             SyncManager syncManager, CoinManager coinManager,
                                             ContentListLoadingParams loadingParams, CustomizeProductListViewInfo customizeInfo) {
            super(context, downloadManager, fileManager, databaseManager, purchaseContentsManager,
                    downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
			this.loadingParams = loadingParams;
			this.customizeInfo = customizeInfo;
		}

		public CustomizeProductListViewInfo getCustomizeInfo() {
			return customizeInfo;
		}

		public ContentListLoadingParams getLoadingParams() {
			return loadingParams;
		}

		public String getKarteListId() { return karteListId; }
        public String getPageSource() { return pageSource; }
        public void setSectionName(String name) { sectionName = name; }
		public void setKarteListId(String id) { karteListId = id; }
        public void setPageSource(String source) { pageSource = source; }

    }

	/**
     * エラー表示のメッセージとアイコンをカスタマイズするための情報
     */
    public static class CustomizeProductListViewInfo {
		public CustomizeProductListErrorInfo connectError;
        public CustomizeProductListErrorInfo noItemError;

		/**
		 * An inner class, not a static one, so each entry is tied to an outer
		 * CustomizeProductListViewInfo instance.
		 */
		class CustomizeProductListErrorInfo {
			public int messageId;
			public int iconId;

			public CustomizeProductListErrorInfo(int messageId, int iconId) {
				this.messageId = messageId;
				this.iconId = iconId;
			}

			public int getMessageId() {
				return messageId;
			}

			public void setMessageId(int messageId) {
				this.messageId = messageId;
			}

			public int getIconId() {
				return iconId;
			}

			public void setIconId(int iconId) {
				this.iconId = iconId;
			}
		}

        public CustomizeProductListViewInfo() {
            connectError = new CustomizeProductListErrorInfo(R.string.connect_error_msg, -1);
            noItemError = new CustomizeProductListErrorInfo(R.string.no_item_found_product_list, -1);
        }

		public CustomizeProductListErrorInfo getConnectError() {
			return connectError;
		}

		public CustomizeProductListErrorInfo getNoItemError() {
			return noItemError;
		}

		/**
		 * Updates the existing entry in place, so every reference returned earlier by
		 * getConnectError sees the new values.
		 */
		public void setConnectError(int messageId, int iconId) {
			this.connectError.setMessageId(messageId);
			this.connectError.setIconId(iconId);
		}

		/**
		 * Updates the no-item entry in place, as setConnectError does for the connection entry.
		 */
		public void setNoItemError(int messageId, int iconId) {
			this.noItemError.setMessageId(messageId);
			this.noItemError.setIconId(iconId);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (!hasWindowFocus) return;
        if (contentListId == null) return;
        String itemId = "コンテンツリスト_" + contentListId;
        KarteConfig.action.trackView(context, "content_list", itemId);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(event);
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN) karteSent = false;
        if (!karteSent) {
            // With no list id there is nothing to report and the flag is left as it is.
            if (contentListId == null) {
                return super.dispatchKeyEvent(event);
            }
            String itemId = "コンテンツリスト_" + contentListId;
            KarteConfig.action.trackKeyEvent(context, "content_list", itemId, true, event.getAction());
            karteSent = true;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) karteSent = false;
        return super.dispatchKeyEvent(event);
    }

	@Override
	public void appendItems(List<MGLightContentsListItem> newItems) {
		boolean isSearchByTags = false;
        if (listCreateType != null) {
            if (listCreateType == ListCreateType.TAG_SEARCH_ITEM) {
                Object extra = loadingParams.getExtra();
                if (extra != null && extra instanceof TagSearchItem) {
                    isSearchByTags = true;
                }
            }
        }
        if (isSearchByTags == false) {
            setItems(newItems);
			return;
        }


		Object extra = loadingParams.getExtra();
		LinkedList<SearchIndexContentsItem> searchResults = null;
		if (extra == null || !(extra instanceof TagSearchItem)) {
			Log.e("PUBLIS",
					"StoreProductListView::createSearchIndexList() tag is not set");
		} else {
			TagSearchItem tagSearchItem = (TagSearchItem) extra;
			// A TagSearchItem with tag group "01" reranks by sort code and tag rank; any other
			// group matches by title with the comparator SearchConfig gives for that type. Both
			// search the listItems field, not newItems.
			if (tagSearchItem.getTagGroup().equals("01")) {
				searchResults = SearchUtils.buildLightResults(
						SearchType.SEARCH_LIST_ITEMS_BY_SORTCODE, tagSearchItem, listItems,
						SearchIndexContentsItem.sortByTagRank);
			} else {
				SearchType type = SearchType.SEARCH_LIST_ITEMS_BY_TITLE;
				searchResults = SearchUtils.buildLightResults(type, tagSearchItem, listItems, SearchConfig.comparatorFor(type));
			}
		}
		// Null or empty search results fall back to showing newItems unchanged.
		if (searchResults == null || searchResults.size() == 0) {
			// 検索結果が得られない場合はサーバーから取得した一覧をそのまま使う
			setItems(newItems);
			return;
		}
		// Non-empty search results replace the plain item list with the ranked search index items.
		setSearchIndexItems(searchResults);
	}
}
