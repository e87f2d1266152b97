/*
 * Holds search settings shared through static fields that are filled in static initializers when
 * the class loads. A SearchType names the kind of search, and comparatorFor maps it to the
 * comparator used to order SearchIndexContentsItem results. The class also pre-builds the error
 * and no-result displays for the product list view and the series list view.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.util.Pair;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.store.screen.ServerContentListLoader;
import com.talbeza.android.sh_jumpstore.store.screen.StoreProductListView;

import java.util.ArrayList;
import java.util.Comparator;

/** ストア検索に関する設定を集めたクラス。 */
public class SearchConfig {
    /** ストア内検索の検索タイプ */
    public enum SearchType {
        /** タイトル(作品名)検索 */
        TITLE,
        /** 作者名検索 */
        AUTHOR,
        /** インクリメンタル検索 */
        INCREMENTAL,
        /** 分類別一覧検索 */
        SEARCH_LIST_ITEMS_BY_SORTCODE,
        /** タイトル別一覧検索 */
        SEARCH_LIST_ITEMS_BY_TITLE;
    }

    // 各検索タイプに対応した結果の並び順の Comparator
    public static final ArrayList<Pair<SearchConfig.SearchType, Comparator<SearchIndexContentsItem>>> comparatorEntries;
    static {
        // 各 SearchType に対応して結果の並び順を追加していく
        // デフォルトは sortByName
        comparatorEntries = new ArrayList<Pair<SearchType, Comparator<SearchIndexContentsItem>>>();
        // TITLE, AUTHOR and INCREMENTAL are registered here. The two list types have no entry and
        // fall through to the default in comparatorFor, so every type currently resolves to
        // sortByName.
        comparatorEntries.add(new Pair<SearchConfig.SearchType, Comparator<SearchIndexContentsItem>>(SearchType.TITLE, SearchIndexContentsItem.sortByName));
        comparatorEntries.add(new Pair<SearchConfig.SearchType, Comparator<SearchIndexContentsItem>>(SearchType.AUTHOR, SearchIndexContentsItem.sortByName));
        comparatorEntries.add(new Pair<SearchConfig.SearchType, Comparator<SearchIndexContentsItem>>(SearchType.INCREMENTAL, SearchIndexContentsItem.sortByName));
    }
    /**
     * Linear scan in which the first pair with a matching type wins. A null searchType matches
     * nothing, because equals(null) is false, and so it gets sortByName.
     */
    public static Comparator<SearchIndexContentsItem> comparatorFor(SearchType searchType) {
        for (Pair<SearchType, Comparator<SearchIndexContentsItem>> entry : comparatorEntries) {
            if (entry.first.equals(searchType)) {
                return entry.second;
            }
        }
        // デフォルトは sortByName
        return SearchIndexContentsItem.sortByName;
    }

    /**
     * 検索分類の表示文字列リソース
     */
    public static final int[] labelResIds = {
            R.string.search_category_title,
            R.string.search_category_author,
        };

    static {
        // 並び順指定（どこからも参照されない）
        ServerContentListLoader.SortOrder[] sortConditionOfGenericTextSearch = {
            new ServerContentListLoader.SortOrder(ServerContentListLoader.SortOrder.SortKey.NAME2, ServerContentListLoader.SortOrder.Direction.DESC)
        };
    }

    // 検索結果を出すListView用の設定
    public static final StoreProductListView.CustomizeProductListViewInfo listViewInfo = new StoreProductListView.CustomizeProductListViewInfo();
    static {
        // A connection failure and an empty result each get a message string and an image. The
        // series list settings below use the same two pairs.
        listViewInfo.setConnectError(R.string.search_result_get_error, R.drawable.search_korosensei);
        listViewInfo.setNoItemError(R.string.search_result_none, R.drawable.search_chopper);
    }
    public static final StoreSearchSeriesListView.CustomizeSearchSeriesListViewBuildInfo seriesViewBuildInfo =
            new StoreSearchSeriesListView.CustomizeSearchSeriesListViewBuildInfo();
    static {
        // Series list counterpart of listViewInfo, configured with the same string and image
        // resources.
        seriesViewBuildInfo.setErrorDisplay(R.string.search_result_get_error, R.drawable.search_korosensei);
        seriesViewBuildInfo.setNoResultDisplay(R.string.search_result_none, R.drawable.search_chopper);
    }
}
