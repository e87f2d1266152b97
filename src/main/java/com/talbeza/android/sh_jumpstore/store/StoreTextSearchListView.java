package com.talbeza.android.sh_jumpstore.store;

import app.common.util.log.LogHelper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.common.SerialsConnectTools;
import com.talbeza.android.sh_jumpstore.common.connect.SerialsConnect;
import com.talbeza.android.sh_jumpstore.widget.ProgressListView;

import java.util.LinkedHashMap;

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
     * Bound to the main looper so network callbacks touch the adapter and views only on the UI
     * thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public OnTextSearchResultListener textSearchResultListener = null;

    /**
     * Inflates the layout before creating the adapter so the list exists when setListAdapter is
     * called.
     */
    public StoreTextSearchListView(Context context) {
        super(context);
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
        super.onDetachedFromWindow();
        // データクリア
        searchText = null;
        // Resetting both counters lets a later search start again from offset 1.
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
            // Guards clicks on rows past the adapter's data, such as a footer row, which would
            // otherwise fail the cast or lookup below.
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
        // Clearing searchText first makes any reply still in flight for the old keyword fail the
        // keyword check and be dropped.
        searchText = null;
        connection = null;
        totalItemCount = loadedItemCount = 0;
        adapter.clear();
        ListView list = getListView();
        setListAdapter(adapter);
        list.setEnabled(true);
        // Re-enables the list and restores its divider after an error view may have changed them.
        list.setDividerHeight(1);

        hideErrorView();
        runSearch(keyword);
    }

    public final void runSearch(String keyword) {
        // Only one request at a time; a call made while one is pending is dropped, not queued.
        if (connection != null) {
            // まだアクティブなコネクションあり
            return;
        }
        // No new request once the view is detached, since its result could not be shown.
        if (detached) {
            // 画面終了間際に追い込みは出来ない
            return;
        }
        searchText = keyword;
        showProgress2();
        // サーバからさらにデータを取得
        LinkedHashMap<String, String> searchAttributes = new LinkedHashMap<>();
        // An attribute filter is sent only when both the tag name and its value are non-null;
        // otherwise the map stays empty.
        Pair<SLIM_CONFIG.TagGroupType, String> Pair = SLIM_CONFIG.searchableTagGroup;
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
        // The start offset is one-based: with totalItemCount 0 the first page begins at 1, 50
        // items per request.
        connection.getSerialsListWithFilter(SLIM_CONFIG.productCode, searchAttributes, keyword, totalItemCount + 1, 50, new StoreTextSearchListView$3(this, keyword));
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
        // The first load is posted rather than run directly so it starts after the current call
        // returns, on the main thread.
        this.addItemResultListener = l;
        // 初回のデータロードはHandler経由で開始する
        handler.post(new StoreTextSearchListView$2(this));
    }
}
