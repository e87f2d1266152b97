/*
 * Shows the series of one kana row, fetched from the server through SerialsConnect, and opens a
 * product list when a series is tapped. The static viewBuilder creates and wires the view; the
 * pager adapter then calls setParent and setContenSortType before reload or loadMore start
 * loadSerials. Only one request runs at a time: serialsConnect is set when a request starts and is
 * cleared in the UI-thread runnables posted by onSuccess and onFailure. Each success adds to the
 * accumulated items and replaces the adapter's whole list, and failures or empty results show the
 * configured error views.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG.TagGroupType;
import com.talbeza.android.sh_jumpstore.common.SerialsConnectTools;
import com.talbeza.android.sh_jumpstore.common.SerialsConnectTools.SerialsGetItemInfo;
import com.talbeza.android.sh_jumpstore.common.connect.SerialsConnect;
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;
import com.talbeza.android.sh_jumpstore.store.SearchConfig.SearchType;
import com.talbeza.android.sh_jumpstore.store.StoreConfig.StoreScreenType;
import com.talbeza.android.sh_jumpstore.store.StoreContentsArrayListCreater.ListCreateType;
import com.talbeza.android.sh_jumpstore.store.StoreViewBuilder.BuildViewInfo;
import com.talbeza.android.sh_jumpstore.store.StoreViewBuilder.ViewBuilder;
import com.talbeza.android.sh_jumpstore.store.screen.StoreProductListView;
import com.talbeza.android.sh_jumpstore.util.SearchUtils;
import com.talbeza.android.sh_jumpstore.widget.ProgressListView.NotifyAddListItemResultListener;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * <pre>
 * 検索シリーズリスト表示を担当するクラス
 * </pre>
 */
public class StoreSearchIndexSeriesListView extends BaseSearchProgressView implements SerialsConnect.GetSerialsListener {

	/** 構築情報を保持する */
	public static class StoreSearchSeriesListViewBuildInfo extends StoreViewBuilder.BuildViewInfo {

	    /**
	     * Passes null for every base field. The only state this class adds is customizeInfo, which
	     * buildView reads through getCustomizeInfo and replaces with defaults when it is null.
	     */
	    @SuppressWarnings("unused")
		protected StoreSearchSeriesListViewBuildInfo() {
	        super(null, null, null, null, null, null, null, null, null, null, null);
	    }

	    private CustomizeSearchSeriesListViewBuildInfo customizeInfo;

	    public CustomizeSearchSeriesListViewBuildInfo getCustomizeInfo() {
	        return customizeInfo;
	    }
	}

    /** カスタマイズ可能な項目を保持する */
    public static class CustomizeSearchSeriesListViewBuildInfo {

        /** 一般エラー情報 */
        private final CustomizeSearchSeriesListErrorInfo connectErrorInfo;

        /** 該当なしエラー情報 */
        private final CustomizeSearchSeriesListErrorInfo noItemErrorInfo;

        /** エラー情報のオブジェクト */
        class CustomizeSearchSeriesListErrorInfo {
            /** 表示するエラーメッセージ */
            private int messageId;
            /** エラー時に表示するDrawable */
            private int iconId;

            public CustomizeSearchSeriesListErrorInfo(int msgId, int drawableId) {
                messageId = msgId;
                iconId = drawableId;
            }

            public int getIconId() {
                return iconId;
            }

            public int getMessageId() {
                return messageId;
            }
        }

        /**
         * Fills both error slots with default message and icon resources, so for an instance
         * created here getConnectErrorInfo and getNoItemErrorInfo return non-null values.
         */
        public CustomizeSearchSeriesListViewBuildInfo() {
            // デフォルトのエラーメッセージを設定
            connectErrorInfo = new CustomizeSearchSeriesListErrorInfo(
                                                        R.string.connect_error_msg,
                                                        R.drawable.search_korosensei);
            noItemErrorInfo = new CustomizeSearchSeriesListErrorInfo(
                                                        R.string.no_item_found_product_list,
                                                        R.drawable.search_chopper);
        }

        /**
         * 一般エラーの情報を返す
         * @return 一般エラーの情報
         */
        public CustomizeSearchSeriesListErrorInfo getConnectErrorInfo() {
            return connectErrorInfo;
        }

        /**
         * 該当なしエラーの情報を返す
         * @return 該当なしエラーの情報
         */
        public CustomizeSearchSeriesListErrorInfo getNoItemErrorInfo() {
            return noItemErrorInfo;
        }

        /**
         * エラー情報を引き継いだProductListView用のカスタマイズ情報を作成する
         * @return ProductListView用のカスタマイズ情報
         */
        public StoreProductListView.CustomizeProductListViewInfo createProductListViewInfo() {
            // Copies both message and icon pairs into the product list customization, so a product
            // list opened from this view shows the same error texts and images.
            StoreProductListView.CustomizeProductListViewInfo info = new StoreProductListView.CustomizeProductListViewInfo();
            if (connectErrorInfo != null) {
                info.setConnectError(connectErrorInfo.getMessageId(), connectErrorInfo.getIconId());
            }
            if (noItemErrorInfo != null) {
                info.setNoItemError(noItemErrorInfo.getMessageId(), noItemErrorInfo.getIconId());
            }
            return info;
        }
    }

    /** ViewBuilderの作成 */
    public final static ViewBuilder viewBuilder = new ViewBuilder() {

        @Override
        public StoreScreenBaseView buildView(BuildViewInfo info) {
            StoreSearchIndexSeriesListView view = new StoreSearchIndexSeriesListView(info.getContext(), info);

            // 各マネージャを設定する
            view.setManager(info.getDownloadManager(),
                            info.getFileManager(),
                            info.getDatabaseManager(),
                            info.getPurchaseContentsManager(),
                            info.getDownloadServiceManager(),
                            info.getTaskManager(),
                            info.getNetworkConnection(),
                            info.getAccountManager(),
                            info.getSyncManager(),
                            info.getCoinManager());

            // カスタマイズ情報を設定する
            if (!(info instanceof StoreSearchIndexSeriesListView.StoreSearchSeriesListViewBuildInfo)) {
                // A plain BuildViewInfo carries no customization, so the defaults are used. A
                // StoreSearchSeriesListViewBuildInfo supplies its own customization, and the
                // defaults apply again when it holds none. Either way customizeInfo ends up
                // non-null, which the error paths in onSuccess and onFailure depend on.
                view.customizeInfo = new StoreSearchIndexSeriesListView.CustomizeSearchSeriesListViewBuildInfo();
            } else {
                StoreSearchSeriesListViewBuildInfo customizeInfo = null;
                customizeInfo = (StoreSearchSeriesListViewBuildInfo)info;
                view.customizeInfo = customizeInfo.getCustomizeInfo();
                if (view.customizeInfo == null) {
                    view.customizeInfo = new StoreSearchIndexSeriesListView.CustomizeSearchSeriesListViewBuildInfo();
                }
            }

            view.listCreateType = info.getListCreateType();
            // The adapter gets coverScrollListener, which it passes on to each CoverImageView it
            // binds. setListAdapter and setItemClickListener then connect the adapter and the tap
            // handler to the list.
            view.adapter = new StoreSearchSeriesListAdapter(view.context);
            view.adapter.setListViewScrollListener(view.coverScrollListener);
            view.setListAdapter(view.adapter);
            view.setItemClickListener(view.itemClickListener);

            // 選択されたキーワードを取得する
            Object extraData = info.getExtraData();
            // Only a List in the extra data is taken as keywords. When keywords are present,
            // loadSerials requests series by them instead of by the kana row. The unchecked cast
            // does not check the element types.
            if (extraData != null && extraData instanceof List<?>) {
                view.keywords = (List<String>)extraData;
            }
            return view;
        }

        @Override
        public StoreScreenType getScreenType() {
            return StoreScreenType.STORE_SERVER_INDEX_SEARCH_SERIES_LIST_VIEW;
        }
    };

    /** 日本語アルファベット。 */
    public static enum JapaneeAlphabel {
        /**
         * One constant per kana row. reload and loadMore send the enum name as the word order; for
         * example, ka_gyou sends the string "ka_gyou".
         */
        a_gyou, ka_gyou, sa_gyou, ta_gyou, na_gyou,
        ha_gyou, ma_gyou, ya_gyou, ra_gyou, wa_gyou,
    };

    /** 日本語アルファベットの一覧を表す配列。 */
    public static JapaneeAlphabel kanaRows[] = {
        JapaneeAlphabel.a_gyou, JapaneeAlphabel.ka_gyou, JapaneeAlphabel.sa_gyou, JapaneeAlphabel.ta_gyou,
        JapaneeAlphabel.na_gyou, JapaneeAlphabel.ha_gyou, JapaneeAlphabel.ma_gyou, JapaneeAlphabel.ya_gyou,
        JapaneeAlphabel.ra_gyou, JapaneeAlphabel.wa_gyou
    };

    /** 親画面(Tabs) */
    private StoreSearchSeriesListViewWithTabs parentTabs;

    /** タブに対する文字指定値 */
    private JapaneeAlphabel contentSortType;

    /** 検索種別に対する詳細なカスタマイズ情報を保持する */
    private CustomizeSearchSeriesListViewBuildInfo customizeInfo;

    /** Adapterの保持用 */
    private StoreSearchSeriesListAdapter adapter = null;

    /** サーバーからのデータ取得結果をUIスレッドで回収するためのハンドラ */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** サーバー通信オブジェクト */
    private SerialsConnect serialsConnect = null;

    /** 選択されたキーワードを保持するリスト */
    private List<String> keywords = null;

    /** 取得済みのリスト */
    private final List<SerialsGetItemInfo> items = new LinkedList<SerialsConnectTools.SerialsGetItemInfo>();

    /** 呼び出し元画面の種類 */
    private ListCreateType listCreateType = ListCreateType.NONE;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param buildInfo 構築情報
     */
    public StoreSearchIndexSeriesListView(Context context, BuildViewInfo buildInfo) {
        // Inflates the search index list layout, adds it as a child, and places the progress list
        // layout inside its baseProgressListLayout frame.
        super(context);
        RelativeLayout contentView = (RelativeLayout)((LayoutInflater)this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.store_search_index_serials_listview,
                null);
        addView(contentView);
        FrameLayout parent = (FrameLayout)contentView.findViewById(R.id.baseProgressListLayout);
        parent.addView(inflateView(context, R.layout.search_progress_list));
    }

    /** エラーを表示しているかの判断用フラグ */
    private boolean errorShown = false;

    /**
     * エラー表示中か否かの判断用
     * @return エラー表示中は true
     */
    public boolean isErrorShown() {
        // Set only when the connection error is shown on an empty list; the pager adapter checks
        // it on page selection to decide whether to reload.
        return errorShown;
    }

    /**
     * Viewのリロード
     */
    public void reload() {
        // 表示済みフラグをリセット
        errorShown = false;
        // エラーメッセージのhide
        hideErrorView();
        // 検索情報でリスト更新
        loadSerials(contentSortType.toString());
    }

    /**
     * アイテムクリックのリスナ
     */
    private final AdapterView.OnItemClickListener itemClickListener =
                                            new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // 現在選択されているポジションのコンテンツ設定
            if (position >= getAdapter().getCount()) {
                Log.e("PUBLIS", "StoreSearchIndexSeriesListViewonItemClick() out of position:" + position);
                return;
            }

            // getItemAt checks both bounds, so getItem returns null for a negative position and
            // this null check also catches positions below zero.
            SearchIndexContentsItem item = (SearchIndexContentsItem) getAdapter().getItem(position);
            if (item == null) {
                Log.e("PUBLIS", "StoreSearchIndexSeriesListViewonItemClick() selected no item.");
                return;
            }

            // TITLE のときのみ取得
            if (item.getSearchType() == SearchType.TITLE) {
                // Adjustにタイトル検索のイベントを通知
                AdjustAnalyticsAction adjustAction = (AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction;
                // Analytics runs only for TITLE items. The tapped item's sort code goes to Adjust
                // as the third callback parameter, and to KARTE with the same event name.
                AdjustEventParameter adjustEventParameter = new AdjustEventParameter();
                adjustEventParameter.setCallbackParam3(item.getSortCode());
                adjustAction.trackAdjustEvent("list_search_action_work", adjustEventParameter);

                // KARTEにタイトル検索のイベントを通知
                KarteConfig.action.trackEvent(context, "list_search_action_work", item.getSortCode());
            }

            // The tag holds the server record the row was built from; rows without one are logged
            // and ignored.
            Object tag = item.getTag();
            if (tag != null && tag instanceof SerialsGetItemInfo) {
                openSerial((SerialsGetItemInfo)tag);
            } else {
                Log.e("PUBLIS", "StoreSearchIndexSeriesListViewonItemClick() selected invalid item.");
            }
        }
    };

    /**
     * ProductListViewを作ってスタックに追加
     * @param info 選択されたアイテム
     */
    private void showProductList(final SerialsGetItemInfo info) {
        // Builds a progressive product list for the series name with the configured sort orders,
        // the count 50 and this view's error customization. It then gives the list every manager
        // this view holds.
        BuildViewInfo createSerialIdInfo = StoreProductListView.createSerialIdInfo(
                                                                        StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW,
                                                                        info.name,
                                                                        StoreConfig.serialSortOrders,
                                                                        50,
                                                                        customizeInfo.createProductListViewInfo())
        .createBuildViewInfo(context, downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager,
                taskManager, networkConnection, accountManager, syncManager, coinManager);
        createSerialIdInfo.setPageTitle(info.name);
        // AUTHOR以外の場合はSERIAL_IDとして生成
        if (listCreateType != ListCreateType.AUTHOR) {
            // This overwrites the field, so after the first tap a view that was not AUTHOR stays
            // SERIAL_ID for its lifetime, while an AUTHOR view keeps AUTHOR.
            listCreateType = ListCreateType.SERIAL_ID;
        }
        createSerialIdInfo.setListCreateType(listCreateType);
        // setParent must have been called before any tap, because the new list is pushed as a
        // child of parentTabs.
        parentTabs.addChild(StoreViewBuilder.instance.buildView(
                StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW, createSerialIdInfo));
    }

    /**
     * 文字指定でシリーズを取ってくる
     * @param wordOrder リクエストする文字指定
     */
    private void loadSerials(String wordOrder) {
        // serialsConnect also serves as the in-flight flag and is cleared only in the posted
        // callbacks, so reload and loadMore calls made during a request are dropped rather than
        // queued.
        if (serialsConnect != null) {
            // すでに通信中の場合は処理を行わない
            return;
        }
        showProgress2();

        // The filter map gets at most one entry, the tag group's display name mapped to the tag
        // string. It stays empty unless the configured pair and both of its parts are non-null.
        LinkedHashMap<String, String> searchableAttributeFilteredMap = new LinkedHashMap<String, String>();
        // SearchableAttributeを設定
        Pair<TagGroupType, String> searchableAttribute = SLIM_CONFIG.searchableTagGroup;
        if(searchableAttribute != null){
            TagGroupType tagGroupType = searchableAttribute.first;
            String tagGroupTypeString = null;
            if(tagGroupType != null){
                tagGroupTypeString = tagGroupType.getDisplayName();
            }
            String tagString = searchableAttribute.second;
            if(tagGroupTypeString != null && tagString != null){
                searchableAttributeFilteredMap.put(tagGroupTypeString, tagString);
            }
        }

        // totalItemCount grows by one per successful response, so the start value sent is 1 on the
        // first request, 2 after one success, and so on; 50 is passed as the count each time.
        serialsConnect = SerialsConnect.getInstance();
        if (keywords != null) {
            // keywordsが設定されている場合はそれを指定してリクエスト
            serialsConnect.getSerialsListWithIds(SLIM_CONFIG.productCode, searchableAttributeFilteredMap, keywords, totalItemCount + 1, 50, this);
        } else {
            serialsConnect.getSerialsListWithSort(SLIM_CONFIG.productCode, searchableAttributeFilteredMap, wordOrder, totalItemCount + 1, 50, this);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After detach getAdapter() returns null, so a callback posted later that is not stopped
        // by detached would throw.
        if (adapter != null) {
            adapter = null;
        }
    }

    /**
     * 親のタブをセットする
     * @param parent 親のタブ
     */
    public void setParent(StoreSearchSeriesListViewWithTabs parent) {
        parentTabs = parent;
    }

    /**
     * コンテンツソートタイプをセットする
     * @param sortType コンテンツソートタイプ
     */
    public void setContenSortType(JapaneeAlphabel sortType) {
        // Must be called before reload or loadMore, which both call toString on this value.
        contentSortType = sortType;
    }

    @Override
    public void loadMore(NotifyAddListItemResultListener listener) {
        addItemResultListener = listener;
        // Listenerがセットされてから通信を行う
        loadSerials(contentSortType.toString());
    }

    /**
     * SerialsGetItemInfoを元にProductListを開く
     * @param info SerialsGetItemInfo登録の取得情報
     */
    private void openSerial(SerialsGetItemInfo info) {
        showProductList(info);
    }

    @Override
    public void onSuccess(final int resultCode, final List<SerialsGetItemInfo> results, final int recordsListed) {
        // 取得データの表示用オブジェクトに変換
        List<SearchIndexContentsItem> searchResults = null;
        // items keeps every page received so far, so each response sorts the whole accumulated
        // list by title again and the adapter receives the full list, not just the new page. This
        // part runs on the thread that delivered the callback; only the UI work is posted.
        if (results != null) {
            items.addAll(results);
            searchResults = SearchUtils.buildSerialsResults(SearchType.TITLE, null, items,
                                                    SearchConfig.comparatorFor(SearchType.TITLE), true);
        }
        final List<SearchIndexContentsItem> searchResultsFinal = searchResults;
        // UIスレッドで回収する
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 通信終了としてnullをセットする
                serialsConnect = null;
                // 画面が破棄済みの場合は何もしない
                if (detached) {
                    return;
                }

                hideProgress2();
                // A null result list is treated as a failure: the listener is notified with false,
                // and the connection error is shown only when the list is still empty.
                if (results == null) {
                    notifyAddItemResult(false);
                    if (getAdapter().getCount() == 0) {
                        errorShown = true;
                        CustomizeSearchSeriesListViewBuildInfo.CustomizeSearchSeriesListErrorInfo connectError;
                        connectError = customizeInfo.getConnectErrorInfo();
                        showErrorMessage(connectError.getMessageId(), connectError.getIconId());
                    }
                    return;
                }

                // trueを渡して追加データがあるものとして処理
                totalItemCount++;
                // loadedItemCount takes the server's recordsListed value as is, while
                // totalItemCount counts successful responses and sets the next request's start
                // value.
                loadedItemCount = recordsListed;
                notifyAddItemResult(true);

                // adapterにデータをセットする
                getAdapter().setItems(searchResultsFinal);

                // サーバーからデータは取れたのにアダプタは0件という事態が発生した場合、Errorビューを表示する
                if (getAdapter().getCount() == 0) {
                    // 該当なしエラーを表示
                    CustomizeSearchSeriesListViewBuildInfo.CustomizeSearchSeriesListErrorInfo noItemError = null;
                    // errorShown is not set on this path, so selectPage does not reload a page
                    // that shows the no-item message.
                    noItemError =  customizeInfo.getNoItemErrorInfo();
                    showErrorMessage(noItemError.getMessageId(), noItemError.getIconId());
                }
            }
        });
    }

    @Override
    public void onFailure(final int errorCode) {
        String errorMessage = null;
        // Only error code -24 gets the maintenance text; every other code uses the resource
        // message.
        if (errorCode == -24) {
            // エラーコード-24の場合はメンテナンスメッセージを取得する
            errorMessage = getMaintenanceMessage();
        }
        final String messageString = errorMessage;
        // UIスレッドで回収する
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 通信終了としてnullをセットする
                serialsConnect = null;
                // 画面が破棄済みの場合は何もしない
                if (detached) {
                    return;
                }
                hideProgress2();
                notifyAddItemResult(false);
                // After a failed load, existing rows stay visible with no error view; the error
                // only appears when the list is empty.
                if (getAdapter().getCount() != 0) {
                    // 既に表示中のアイテムがある場合は何もしない
                    return;
                }

                errorShown = true;
                // 接続エラーメッセージの表示
                CustomizeSearchSeriesListViewBuildInfo.CustomizeSearchSeriesListErrorInfo connectErrorInfo = null;
                connectErrorInfo = customizeInfo.getConnectErrorInfo();
                // A non-empty maintenance text is shown as text with the connection error icon;
                // otherwise the connection error resource message is shown.
                if (messageString != null && !messageString.equals("")) {
                    // 文字列表示
                    showErrorText(messageString, connectErrorInfo.getIconId());
                } else {
                    // 接続エラー表示
                    showErrorMessage(connectErrorInfo.getMessageId(), connectErrorInfo.getIconId());
                }
            }
        });
    }

    /**
     * adapterを取得する
     * @return adapter
     */
    private StoreSearchSeriesListAdapter getAdapter() {
        // Returns null after onDetachedFromWindow, which is why the posted runnables check
        // detached before using it.
        return adapter;
    }
}
