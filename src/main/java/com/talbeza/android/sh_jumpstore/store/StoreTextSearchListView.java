/*
 * Shows keyword search results for the store in a paged list, fetches each page from the server
 * and hands a tapped item to a listener. resetAndSearch clears the state and calls runSearch,
 * which records the keyword, builds a tag filter from SLIM_CONFIG and requests 50 items. The
 * shared connection field keeps requests from overlapping. Server callbacks are reposted to the
 * main-thread handler as runnables that clear connection, drop detached or stale results, then
 * either append items and send analytics events or show an error while the list is still empty.
 * loadMore stores the paging listener and posts a runnable that searches again with the current
 * keyword.
 */
package com.talbeza.android.sh_jumpstore.store;

import app.common.util.log.LogHelper;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.common.SerialsConnectTools;
import com.talbeza.android.sh_jumpstore.common.connect.SerialsConnect;
import com.talbeza.android.sh_jumpstore.facebook_analytics.FacebookAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;
import com.talbeza.android.sh_jumpstore.widget.ProgressListView;

import java.util.LinkedHashMap;
import java.util.List;

/*
 * ストア検索画面(テキストサーチ)専用のリスト
 */
public class StoreTextSearchListView extends BaseSearchProgressView{
    // 検索結果の選択通知リスナ
    interface OnTextSearchResultListener{
        // リスト選択時
        void onItemSelected(SerialsConnectTools.SerialsGetItemInfo item);
    }

    // 検索結果リストのアダプタ
    public StoreTextSearchListAdapter adapter;

    /**
     * Non-null while a request is in flight; runSearch refuses to start another until a result or
     * error callback, or resetAndSearch, clears it on the main thread.
     */
    public SerialsConnect connection = null;
    // 現在の検索ワード
    public String searchText;
    /**
     * Bound to the main looper so that server callbacks and the first load touch the list and
     * counters on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * When null, taps are only logged and ignored.
     */
    public OnTextSearchResultListener textSearchResultListener = null;

    public StoreTextSearchListView(Context context) {
        super(context);
        // The layout is inflated and added before the adapter and click listener are attached,
        // since setListAdapter works on the list inside that layout.
        View rootView = inflateView(context, R.layout.search_progress_list);
        addView(rootView);
        adapter = new StoreTextSearchListAdapter(context);
        adapter.setCoverScrollListener(coverScrollListener);
        setListAdapter(adapter);
        setItemClickListener(itemClickListener);
    }

    // 別クラスのコールバックからのアクセス用
    public static OnTextSearchResultListener getTextSearchResultListener(StoreTextSearchListView view) {
        return view.textSearchResultListener;
    }

    public static StoreTextSearchListAdapter getAdapter(StoreTextSearchListView view) {
        return view.adapter;
    }

    public static String getSearchText(StoreTextSearchListView view) {
        return view.searchText;
    }

    public static Handler getHandler(StoreTextSearchListView view) {
        return view.handler;
    }

    @Override
    public void onDetachedFromWindow() {
        // A null searchText makes any pending success runnable fail its keyword check, so late
        // results are never added to the cleared adapter.
        super.onDetachedFromWindow();
        // データクリア
        searchText = null;
        loadedItemCount = totalItemCount = 0;
        adapter.clear();
    }

    public static void search(StoreTextSearchListView view, String keyword) {
        view.runSearch(keyword);
    }

    // リスト選択イベント
    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (textSearchResultListener == null) {
                LogHelper.logWithValue("StoreTextSearchListView::onItemClick() not set listener position:",
                        position, "PUBLIS");
                return;
            }
            // A position with no adapter item behind it is logged and ignored rather than passed
            // to getItem.
            if (position >= adapter.getCount()) {
                LogHelper.logWithValue("StoreTextSearchListView::onItemClick() out of position:",
                        position, "PUBLIS");
                return;
            }
            SerialsConnectTools.SerialsGetItemInfo item = (SerialsConnectTools.SerialsGetItemInfo) adapter.getItem(position);
            textSearchResultListener.onItemSelected(item);
        }
    };

    // データの読み込み指示
    public void resetAndSearch(String keyword) {
        searchText = null;
        // Clearing connection lets runSearch start at once even if an older request is still
        // running; that request's result is later dropped by the keyword check unless it used the
        // same keyword.
        connection = null;
        totalItemCount = loadedItemCount = 0;
        adapter.clear();
        ListView list = getListView();
        // The same adapter is set again after clear so the list shows the emptied data before the
        // new request.
        setListAdapter(adapter);
        list.setEnabled(true);
        list.setDividerHeight(1);

        hideErrorView();
        runSearch(keyword);
    }

    public final void runSearch(String keyword) {
        // At most one request at a time; the call is simply dropped, not queued.
        if (connection != null) {
            // まだアクティブなコネクションあり
            return;
        }
        if (detached) {
            // 画面終了間際に追い込みは出来ない
            return;
        }
        // Set before the request so the result runnable can compare its own keyword with this one.
        searchText = keyword;
        showProgress2();
        // サーバからさらにデータを取得
        LinkedHashMap<String, String> searchAttributes = new LinkedHashMap<>();
        Pair<SLIM_CONFIG.TagGroupType, String> Pair = SLIM_CONFIG.searchableTagGroup;
        // The tag filter is added only when the pair, its tag group and its value are all
        // non-null; otherwise the request goes out with an empty attribute map.
        if (Pair != null) {
            String tag = null;
            if (Pair.first != null)
                tag = Pair.first.getDisplayName();
            String keywordTemp = Pair.second;
            if ((tag != null) && (keywordTemp != null)){
                searchAttributes.put(tag,keywordTemp);
            }
        }
        connection = SerialsConnect.getInstance();
        // The start index is totalItemCount + 1 with a page size of 50; with totalItemCount 0 the
        // first request starts at 1, and each successful page raises totalItemCount by one, so the
        // next request starts at 2.
        connection.getSerialsListWithFilter(SLIM_CONFIG.productCode, searchAttributes, keyword, totalItemCount + 1, 50, new SearchResultListener(this, keyword));
    }

    public static SerialsConnect setConnection(StoreTextSearchListView view, SerialsConnect connection) {
        view.connection = connection;
        return connection;
    }

    public void setTextSearchResultListener(OnTextSearchResultListener listener) {
        textSearchResultListener = listener;
    }

    // 遅延ロード準備完了通知
    @Override
    public void loadMore(ProgressListView.NotifyAddListItemResultListener l) {
        // The listener must be stored before the post, because the result runnables report through
        // notifyAddItemResult later.
        this.addItemResultListener = l;
        // 初回のデータロードはHandler経由で開始する
        handler.post(new FirstLoadRunnable(this));
    }

    public static class FirstLoadRunnable implements Runnable {
        public final StoreTextSearchListView owner;

        public FirstLoadRunnable(StoreTextSearchListView view) {
            this.owner = view;
        }

        @Override
        public void run() {
            // Uses whatever keyword is current when the runnable runs; runSearch ignores the call
            // if a request is active or the view is detached.
            StoreTextSearchListView.search(this.owner, StoreTextSearchListView.getSearchText(this.owner));
        }
    }

    public static class SearchResultListener implements SerialsConnect.GetSerialsListener {
        public final StoreTextSearchListView owner;
        public final String searchWord;

        public SearchResultListener(final StoreTextSearchListView owner, final String searchWord) {
            this.owner = owner;
            this.searchWord = searchWord;
        }

        @Override
        public void onSuccess(final int code, final List<SerialsConnectTools.SerialsGetItemInfo> list, final int totalEntries) {
            // Network callbacks are posted to the main handler; code is ignored and totalEntries becomes
            // the loaded count.
            StoreTextSearchListView.getHandler(this.owner).post(new SearchSuccessRunnable(this, list, totalEntries));
        }

        @Override
        public void onFailure(final int code) {
            // メンテ中だった場合はその旨を通知
            String maintenanceMessage = null;
            // Only failure code -24 reads the owner's maintenance message; any other code passes
            // null, which leads to the generic error.
            if (code == -24) {
                maintenanceMessage = owner.getMaintenanceMessage();
            }
            // The message is read on the callback thread, before posting, and carried into the
            // runnable.
            StoreTextSearchListView.getHandler(owner).post(new SearchFailureRunnable(this, maintenanceMessage));
        }
    }

    public static class SearchSuccessRunnable implements Runnable {
        public final SearchResultListener resultListener;
        /**
         * Raw list; each use casts its entries to SerialsGetItemInfo.
         */
        public final List items;
        public final int loadedCount;

        public SearchSuccessRunnable(final SearchResultListener resultListener, final List items, final int loadedCount) {
            this.resultListener = resultListener;
            this.items = items;
            this.loadedCount = loadedCount;
        }

        @Override
        public void run() {
            // Connection is cleared before any early return, so a dropped or detached result still
            // lets the next search start.
            StoreTextSearchListView.setConnection(this.resultListener.owner, null);
            if (this.resultListener.owner.detached) {
                return;
            }
            // このリクエストを発行したキーワードと現在のキーワードが異なれば無視
            if (StoreTextSearchListView.getSearchText(this.resultListener.owner) == null || !StoreTextSearchListView.getSearchText(this.resultListener.owner).equals(this.resultListener.searchWord)) {
                return;
            }
            // The progress indicator is hidden only for the current keyword; a stale result leaves
            // it to the newer request.
            this.resultListener.owner.hideProgress2();
            // A null list counts as a failed load: the pager is told no items were added, and the
            // error shows only if nothing was loaded before.
            if (this.items == null) {
                this.resultListener.owner.notifyAddItemResult(false);
                // リストが空のままならエラー表示
                if (StoreTextSearchListView.getAdapter(this.resultListener.owner).getCount() == 0) {
                    this.resultListener.owner.showErrorMessage(R.string.search_result_get_error, R.drawable.search_korosensei);
                }
            } else {
                // Success sends one Adjust event and one Karte event with the keyword, then a
                // Facebook search event.
                final AdjustAnalyticsAction adjustAction = (AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction;
                final AdjustEventParameter parametersForEvent = new AdjustEventParameter();
                parametersForEvent.setCallbackParam3(this.resultListener.searchWord);
                adjustAction.trackAdjustEvent("kw_search_action_complete", parametersForEvent);
                final KarteConfig.KarteActionInterface action = KarteConfig.action;
                action.sendNotificationEvent(this.resultListener.owner.context, "kw_search_action_complete", this.resultListener.searchWord);
                final Bundle parameters = new Bundle();
                parameters.putString("fb_content_type", "product");
                final StringBuilder sb = new StringBuilder();
                if (items != null) {
                    // Joins the contentName of at most the first three items with commas and
                    // removes the trailing comma; items A, B, C, D give "A,B,C", and an empty list
                    // gives an empty id.
                    final int min = Math.min(3, items.size());
                    for (int i = 0; i < min; ++i) {
                        sb.append(((SerialsConnectTools.SerialsGetItemInfo)items.get(i)).contentName).append(",");
                    }
                    if (sb.length() != 0) {
                        sb.setLength(sb.length() - 1);
                    }
                }
                parameters.putString("fb_content_id", sb.toString());
                FacebookAnalyticsConfig.action.logEvent("fb_mobile_search", parameters);

                // totalItemCount goes up by one per page, while loadedItemCount takes the server's
                // totalEntries.
                ++this.resultListener.owner.totalItemCount;
                this.resultListener.owner.loadedItemCount = loadedCount;
                StoreTextSearchListView.getAdapter(this.resultListener.owner).addItems((List<SerialsConnectTools.SerialsGetItemInfo>)items);
                this.resultListener.owner.notifyAddItemResult(true);
                // リストが空のままならエラー表示
                if (StoreTextSearchListView.getAdapter(this.resultListener.owner).getCount() == 0) {
                    this.resultListener.owner.showErrorMessage(R.string.search_result_none, R.drawable.search_chopper);
                }
            }
        }
    }

    public static class SearchFailureRunnable implements Runnable {
        public final SearchResultListener resultListener;
        public final String maintenanceMessage;

        public SearchFailureRunnable(final SearchResultListener resultListener, final String maintenanceMessage) {
            this.resultListener = resultListener;
            this.maintenanceMessage = maintenanceMessage;
        }

        @Override
        public void run() {
            // Failure skips the keyword check: any failure that arrives while attached hides
            // progress and ends the pending load.
            StoreTextSearchListView.setConnection(this.resultListener.owner, null);
            if (this.resultListener.owner.detached) {
                return;
            }
            this.resultListener.owner.hideProgress2();
            this.resultListener.owner.notifyAddItemResult(false);
            // リストが空のままならエラー表示
            if (StoreTextSearchListView.getAdapter(this.resultListener.owner).getCount() != 0) {
                return;
            }
            // メンテ中ならその旨のエラーを表示
            if (maintenanceMessage != null && !maintenanceMessage.equals("")) {
                this.resultListener.owner.showErrorText(this.maintenanceMessage, R.drawable.search_korosensei);
            }
            // 無ければフォールバック
            else {
                this.resultListener.owner.showErrorMessage(R.string.search_result_get_error, R.drawable.search_korosensei);
            }
        }
    }
}
