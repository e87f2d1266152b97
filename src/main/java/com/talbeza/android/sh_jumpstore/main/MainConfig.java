/*
 * Builds, in a static block, the ordered list of main-screen pager pages and a map from each
 * page's position to its title string. Four pages are added in this order: top, new titles, free
 * and series rental. Each page pairs a title resource with fragment build info of type
 * STORE_FRAGMENT. The top and series-rental pages use StoreTopFragmentInfo with a screen type. The
 * new-titles and free pages use a tag-group product list with a tag name, sort orders and 50 as
 * the last argument.
 */
package com.talbeza.android.sh_jumpstore.main;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.store.StoreConfig;
import com.talbeza.android.sh_jumpstore.store.StoreFragmentInfo;
import com.talbeza.android.sh_jumpstore.store.StoreTopFragmentInfo;
import com.talbeza.android.sh_jumpstore.store.screen.StoreProductListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * メイン画面で表示するpagerの設定を保持する クラス
 */
public class MainConfig {

    /**
     * メイン画面で表示するpagerの設定を保持する クラス
     */
    static class PagerInfo {
        /**
         * String resource for the page title; the same id is stored in titleResIds under the
         * page's index.
         */
        public final int titleResId;
        /**
         * Describes which fragment the page creates and what it shows.
         */
        public final MainPagerFragmentBuilder.BuildFragmentInfo fragmentInfo;

        public PagerInfo(
                int titleResId,
                MainPagerFragmentBuilder.BuildFragmentInfo fragmentInfo) {
            this.titleResId = titleResId;
            this.fragmentInfo = fragmentInfo;
        }
    }

    /** メイン画面で表示するpagerの情報を保持するリスト */
    public static final List<PagerInfo> pagerInfos = new ArrayList<>();
    /** メイン画面で表示するpagerの標題文字列を保持するマップ */
    public static final Map<Integer, Integer> titleResIds = new HashMap<>();

    // 静的イニシャライザ
    // メイン画面で表示するpagerの設定を保持するリスト,マップを構築する
    static {
        // トップ
        StoreFragmentInfo pagerFragmentInfo = new StoreTopFragmentInfo(StoreConfig.StoreScreenType.STORE_TOP_VIEW);
        MainPagerFragmentBuilder.BuildFragmentInfo buildFragmentInfo =
                new MainPagerFragmentBuilder.BuildFragmentInfo(MainPagerFragmentConfig.FragmentType.STORE_FRAGMENT, pagerFragmentInfo);
        pagerInfos.add(new PagerInfo(R.string.store_toolbar_top, buildFragmentInfo));
        // size() - 1 is the index of the page just added: 0 here, then 1, 2 and 3 for the pages
        // that follow. Each put must come right after its add, or the keys stop matching positions
        // in pagerInfos.
        titleResIds.put(pagerInfos.size() - 1, R.string.store_toolbar_top);  // pagerの何番目かをキーとして標題文字列を保持

        // 新刊
        pagerFragmentInfo = StoreProductListView.createTagGroupInfo(
                StoreConfig.StoreScreenType.PRODUCT_LIST_CATEGORY_VIEW, SLIM_CONFIG.TagGroupType.STORE_FRONT, "New_SHST01A", StoreConfig.defaultSortOrders, 50);
        buildFragmentInfo = new MainPagerFragmentBuilder.BuildFragmentInfo(MainPagerFragmentConfig.FragmentType.STORE_FRAGMENT, pagerFragmentInfo);
        pagerInfos.add(new PagerInfo(R.string.store_toolbar_new, buildFragmentInfo));
        titleResIds.put(pagerInfos.size() - 1, R.string.store_toolbar_new);  // pagerの何番目かをキーとして標題文字列を保持

        // 無料
        pagerFragmentInfo = StoreProductListView.createTagGroupInfo(
                StoreConfig.StoreScreenType.PRODUCT_LIST_CATEGORY_VIEW, SLIM_CONFIG.TagGroupType.STORE_FRONT, "Free_SHST01A", StoreConfig.tagSortOrders, 50);
        // Unlike the new-titles page, this list uses StoreConfig.tagSortOrders.
        buildFragmentInfo = new MainPagerFragmentBuilder.BuildFragmentInfo(MainPagerFragmentConfig.FragmentType.STORE_FRAGMENT, pagerFragmentInfo);
        pagerInfos.add(new PagerInfo(R.string.store_toolbar_free, buildFragmentInfo));
        titleResIds.put(pagerInfos.size() - 1, R.string.store_toolbar_free);

        // シリーズレンタル
        pagerFragmentInfo = new StoreTopFragmentInfo(StoreConfig.StoreScreenType.SERIES_RENTAL_LISTVIEW);
        buildFragmentInfo = new MainPagerFragmentBuilder.BuildFragmentInfo(MainPagerFragmentConfig.FragmentType.STORE_FRAGMENT, pagerFragmentInfo);
        pagerInfos.add(new PagerInfo(R.string.store_toolbar_series_rental, buildFragmentInfo));
        // This page gets key 3, the last position in the pager.
        titleResIds.put(pagerInfos.size() - 1, R.string.store_toolbar_series_rental);
    }
}
