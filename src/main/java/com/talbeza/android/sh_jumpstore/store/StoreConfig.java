/*
 * Holds the store's static configuration: server sort orders, the registered view builders,
 * comparators chosen by search type, tag value or tag group, and six list creators that filter a
 * contents collection into an output list. The static initializer fills every table in one pass.
 * Each creator maps its ListCreateItem back to a TagGroupType through tagGroupToListCreateItems
 * and keeps the marked items whose tag group matches. Items with a non-empty REQUIRED_CONTENTS
 * group are left out by the tag filters and listed only by requiredContentsCreater.
 * isLockedByRequiredContents decides whether such an item stays locked by looking up unlocking
 * contents through MGContentsManager.
 */
package com.talbeza.android.sh_jumpstore.store;

import app.common.util.log.LogHelper;

import android.util.Pair;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.news.NewsPvListView;
import com.talbeza.android.sh_jumpstore.news.RSSTextView;
import com.talbeza.android.sh_jumpstore.store.screen.SeriesRentalListView;
import com.talbeza.android.sh_jumpstore.store.screen.ServerContentListLoader;
import com.talbeza.android.sh_jumpstore.store.screen.StoreNewlyTitlesListView;
import com.talbeza.android.sh_jumpstore.store.screen.StoreProductListCategoryView;
import com.talbeza.android.sh_jumpstore.store.screen.StoreProductListTabView;
import com.talbeza.android.sh_jumpstore.store.screen.StoreProductListView;
import com.talbeza.android.sh_jumpstore.store.screen.StorePullToRefreshableProductListTabView;
import com.talbeza.android.sh_jumpstore.store.screen.StoreRecommendProductListView;
import com.talbeza.android.sh_jumpstore.store.screen.StoreTopView;
import com.talbeza.android.sh_jumpstore.store.screen.StoreWebTabView;
import com.talbeza.android.sh_jumpstore.store.screen.SubContentsListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

/**
 * Every member is static and filled in during class initialization, so the class is never
 * instantiated and all callers share the same lists.
 */
public class StoreConfig {
    /**
     * Keys come in array order: tag sort code descending, then deliver start date descending, with
     * NAME2 ascending last in every array here so that equal earlier keys still get a defined
     * order.
     */
    public static final ServerContentListLoader.SortOrder[] defaultSortOrders = {
            new ServerContentListLoader.SortOrder(ServerContentListLoader.SortOrder.SortKey.TAG_SORT_CODE, ServerContentListLoader.SortOrder.Direction.DESC),
            new ServerContentListLoader.SortOrder(ServerContentListLoader.SortOrder.SortKey.DELIVER_START_DATE, ServerContentListLoader.SortOrder.Direction.DESC),
            new ServerContentListLoader.SortOrder(ServerContentListLoader.SortOrder.SortKey.NAME2, ServerContentListLoader.SortOrder.Direction.ASC)};
    /**
     * Same as defaultSortOrders but without the delivery date key, so tag sort code alone decides
     * before the name.
     */
    public static final ServerContentListLoader.SortOrder[] tagSortOrders = {
            new ServerContentListLoader.SortOrder(ServerContentListLoader.SortOrder.SortKey.TAG_SORT_CODE, ServerContentListLoader.SortOrder.Direction.DESC),
            new ServerContentListLoader.SortOrder(ServerContentListLoader.SortOrder.SortKey.NAME2, ServerContentListLoader.SortOrder.Direction.ASC)};
    /**
     * Serial volume descending puts the highest volume first; NAME2 ascending orders entries whose
     * volume is equal.
     */
    public static final ServerContentListLoader.SortOrder[] serialSortOrders = {
            new ServerContentListLoader.SortOrder(ServerContentListLoader.SortOrder.SortKey.SERIAL_VOLUME, ServerContentListLoader.SortOrder.Direction.DESC),
            new ServerContentListLoader.SortOrder(ServerContentListLoader.SortOrder.SortKey.NAME2, ServerContentListLoader.SortOrder.Direction.ASC)};
    /**
     * Newest delivery start date first, then NAME2 ascending among entries with the same date.
     */
    public static final ServerContentListLoader.SortOrder[] deliverDateSortOrders = {
            new ServerContentListLoader.SortOrder(ServerContentListLoader.SortOrder.SortKey.DELIVER_START_DATE, ServerContentListLoader.SortOrder.Direction.DESC),
            new ServerContentListLoader.SortOrder(ServerContentListLoader.SortOrder.SortKey.NAME2, ServerContentListLoader.SortOrder.Direction.ASC)};

    /**
     * 表示するViewのViewBuilder一覧。
     */
    public static final StoreViewBuilder.ViewBuilder[] viewBuilders = new StoreViewBuilder.ViewBuilder[] {
        StoreContentsListView.CONTENTS_LIST_VIEW_BUILDER,
        StoreContentsListView.CONTENTS_LIST_WITH_TITLE_BUILDER,
        ContentsDetailView.contentsDetailViewBuilder,
        SelectedBulkBuyingView.VIEW_BUILDER,
        SearchView.VIEW_BUILDER,
        StoreSearchView.VIEW_BUILDER,
        StoreSearchSeriesListView.BUILDER,
        StoreSearchAuthorsListView.BUILDER,
        StoreExtendedSearchResultView.VIEW_BUILDER,
        SeriesAuthorListView.viewBuilder,
        NewsPvListView.viewBuilder,
        StoreWebView.webViewBuilder,
        StoreWebView.webViewWithTitleBuilder,
        StoreWebView.topWebViewBuilder,
        StoreWebView.webViewRemoteZipBuilder,
        StoreWebView.webViewWithTitleRemoteZipBuilder,
        StoreWebView.topWebViewRemoteZipBuilder,
        StoreWebViewLite.WEBVIEW_LITE_BUILDER,
        StoreWebViewLite.OPERATE_ZIPPED_BUILDER,
        StoreWebViewLite.TOP_WEBVIEW_LITE_BUILDER,
        StoreWebViewLite.TOP_OPERATE_ZIPPED_BUILDER,
        StoreContentsListView.TITLE_LIST_VIEW_BUILDER,
        StoreContentsListView.AUTHOR_LIST_VIEW_BUILDER,
        StoreProductListView.productListBuilder,
        StoreProductListTabView.TAB_VIEW_BUILDER,
        StoreProductListCategoryView.productListCategoryBuilder,
        StorePullToRefreshableProductListTabView.viewBuilder,
        StoreWebTabView.BUILDER,
        StoreTopView.VIEW_BUILDER,
        SeriesRentalListView.VIEW_BUILDER,
        SubContentsListView.BUILDER,
        SelectedSubContentsListView.VIEW_BUILDER,
        SelectedNewlyTitlesView.viewBuilder,
        StoreSearchSeriesListViewWithTabs.BUILDER,
        StoreSearchIndexSeriesListView.viewBuilder,
        StoreSearchAuthorsListViewWithTabs.viewBuilder,
        StoreSearchIndexAuthorListView.builder,
        StoreNewlyTitlesListView.viewBuilder,
        NewSearchTop.VIEW_BUILDER,
        StoreRecommendProductListView.recommendViewBuilder,
        SearchBottomListView.BUILDER
    };

    /**
     * Pairs in a list rather than a map, so a lookup scans for the matching SearchType; filled in
     * the static block below.
     */
    public static final ArrayList<Pair<SearchView.SearchType, Comparator<MGOnlineContentsListItem>>> searchTypeComparators = new ArrayList<>();

    /** ストアフロントの各タグ値ごとのソート */
    public static final ArrayList<Pair<String, Comparator<MGOnlineContentsListItem>>> storeFrontComparators;

    /**
     * Keyed by tag group type; CONTENT_TYPE and SERIAL are the only groups given an entry in the
     * static block.
     */
    public static final ArrayList<Pair<SLIM_CONFIG.TagGroupType, Comparator<MGOnlineContentsListItem>>> tagGroupComparators;

    /** 標準のソート方法です。 */
    public static final Comparator<MGOnlineContentsListItem> defaultComparator;

    /** SearchTypeごとのソート方法です。 */
    public static final ArrayList<Pair<SearchView.SearchType, Comparator<SearchView.IndexContentsItem>>> indexContentsComparators;

    /**
     * The six creators below are each added once to contentsArrayListCreaters, and each returns a
     * different ListCreateItem from getListCreateItem.
     */
    public static final StoreContentsArrayListCreater.ContentsArrayListCreateInterface storeFrontCreater;
    public static final StoreContentsArrayListCreater.ContentsArrayListCreateInterface contentsTypeCreater;
    public static final StoreContentsArrayListCreater.ContentsArrayListCreateInterface seriesCreater;
    public static final StoreContentsArrayListCreater.ContentsArrayListCreateInterface requiredContentsCreater;
    public static final StoreContentsArrayListCreater.ContentsArrayListCreateInterface hiddenContentCreater;
    public static final StoreContentsArrayListCreater.ContentsArrayListCreateInterface searchListItemsCreater;

    /**
     * コンテンツリストアイテムを生成する為の処理を管理します。
     */
    public static final ArrayList<StoreContentsArrayListCreater.ContentsArrayListCreateInterface> contentsArrayListCreaters;

    /** TagGroupTypeとListCreateItemの対応 */
    public static final ArrayList<Pair<SLIM_CONFIG.TagGroupType, ListCreateItem>> tagGroupToListCreateItems;

    /** Viewクラスとそのリソースidの対応 */
    public static final ArrayList<Pair<Class<?>, Integer>> viewClassToResourceIds;

    static {
        // Title searches sort by titleComparator, author searches by sortCodeAndKeyComparator; any
        // other SearchType gets no entry here.
        searchTypeComparators.add(new Pair<SearchView.SearchType, Comparator<MGOnlineContentsListItem>>(SearchView.SearchType.TITLE, MGOnlineContentsListItem.titleComparator));
        searchTypeComparators.add(new Pair<SearchView.SearchType, Comparator<MGOnlineContentsListItem>>(SearchView.SearchType.AUTHOR, MGOnlineContentsListItem.sortCodeAndKeyComparator));

        // Each entry pairs a store front tag value with a comparator built for that same value;
        // only "NEW" uses the comparator that also compares dates.
        storeFrontComparators = new ArrayList<>();
        storeFrontComparators.add(new Pair<String, Comparator<MGOnlineContentsListItem>>(
                "NEW",
                new MGOnlineContentsListItem.SortCodeAndDateAndTitleComparator(SLIM_CONFIG.TagGroupType.STORE_FRONT, "NEW")));
        storeFrontComparators.add(new Pair<String, Comparator<MGOnlineContentsListItem>>(
                "FEATURED",
                new MGOnlineContentsListItem.SortCodeAndTitleComparator(SLIM_CONFIG.TagGroupType.STORE_FRONT, "FEATURED")));
        storeFrontComparators.add(new Pair<String, Comparator<MGOnlineContentsListItem>>(
                "FREE",
                new MGOnlineContentsListItem.SortCodeAndTitleComparator(SLIM_CONFIG.TagGroupType.STORE_FRONT, "FREE")));
        storeFrontComparators.add(new Pair<String, Comparator<MGOnlineContentsListItem>>(
                "POPULAR",
                new MGOnlineContentsListItem.SortCodeAndTitleComparator(SLIM_CONFIG.TagGroupType.STORE_FRONT, "POPULAR")));

        // Both comparators get the string "TagNameAtFirst" as their second argument, in place of a
        // concrete tag value like the store front entries use.
        tagGroupComparators = new ArrayList<>();
        tagGroupComparators.add(new Pair<SLIM_CONFIG.TagGroupType, Comparator<MGOnlineContentsListItem>>(
                SLIM_CONFIG.TagGroupType.CONTENT_TYPE,
                new MGOnlineContentsListItem.SortCodeAndTitleComparator(SLIM_CONFIG.TagGroupType.CONTENT_TYPE, "TagNameAtFirst")));
        tagGroupComparators.add(new Pair<SLIM_CONFIG.TagGroupType, Comparator<MGOnlineContentsListItem>>(
                SLIM_CONFIG.TagGroupType.SERIAL,
                new MGOnlineContentsListItem.SortCodeAndTitleComparator(SLIM_CONFIG.TagGroupType.SERIAL, "TagNameAtFirst")));

        defaultComparator = MGOnlineContentsListItem.dateThenTitleComparator;

        // All three search types sort index items the same way, by BY_SORT_KEY.
        indexContentsComparators = new ArrayList<>();
        indexContentsComparators.add(new Pair<SearchView.SearchType, Comparator<SearchView.IndexContentsItem>>(SearchView.SearchType.TITLE, SearchView.IndexContentsItem.BY_SORT_KEY));
        indexContentsComparators.add(new Pair<SearchView.SearchType, Comparator<SearchView.IndexContentsItem>>(SearchView.SearchType.AUTHOR, SearchView.IndexContentsItem.BY_SORT_KEY));
        indexContentsComparators.add(new Pair<SearchView.SearchType, Comparator<SearchView.IndexContentsItem>>(SearchView.SearchType.INCREMENTAL, SearchView.IndexContentsItem.BY_SORT_KEY));

        // ストアフロントのカバーギャラリー用の設定（生成のみで参照されない）
        CoverGalleryConfig[] coverGalleryConfigs = new CoverGalleryConfig[] {
                new CoverGalleryConfig(R.id.store_cover_gallery,
                        StoreContentsArrayListCreater.ListCreateType.TAGGROUP,
                        SLIM_CONFIG.TagGroupType.STORE_FRONT,
                        "FEATURED")
        };

        //ストアフロントのカテゴリー
        storeFrontCreater =
                new StoreContentsArrayListCreater.ContentsArrayListCreateInterface() {
                    // Callers can tell the creators apart by this value; filterContentsByTag turns
                    // it back into STORE_FRONT through tagGroupToListCreateItems.
                    @Override
                    public ListCreateItem getListCreateItem() {
                        return ListCreateItem.TAGS_STORE_FRONT;
                    }

                    @Override
                    public void createList(final String tagValue, final Collection<MGOnlineContentsListItem> fromList, final ArrayList<MGOnlineContentsListItem> toList, SeriesAuthorListView.SearchWay searchWay) {
                        // tagValue is used whole here, not split on "/" as the path-based creators
                        // do; searchWay is ignored by this creator.
                        StoreConfig.filterContentsByTag(ListCreateItem.TAGS_STORE_FRONT, tagValue, fromList, toList);
                    }
                };

        //コンテンツタイプ別
        contentsTypeCreater =
                new StoreContentsArrayListCreater.ContentsArrayListCreateInterface() {
                    @Override
                    public ListCreateItem getListCreateItem() {
                        return ListCreateItem.TAGS_CONTENTS_TYPE;
                    }

                    @Override
                    public void createList(final String tagValue, final Collection<MGOnlineContentsListItem> fromList, final ArrayList<MGOnlineContentsListItem> toList, SeriesAuthorListView.SearchWay searchWay) {
                        // For TAGS_CONTENTS_TYPE, filterContentsByTag compares plain tag texts
                        // through parseContentsType instead of by upper-cased equality.
                        StoreConfig.filterContentsByTag(ListCreateItem.TAGS_CONTENTS_TYPE, tagValue, fromList, toList);
                    }
                };

        //シリーズ別
        seriesCreater =
                new StoreContentsArrayListCreater.ContentsArrayListCreateInterface() {
                    @Override
                    public ListCreateItem getListCreateItem() {
                        return ListCreateItem.SERIES;
                    }

                    @Override
                    public void createList(final String tagValue, final Collection<MGOnlineContentsListItem> fromList, final ArrayList<MGOnlineContentsListItem> toList, SeriesAuthorListView.SearchWay searchWay) {
                        // tagValue may hold several tags separated by "/"; createListByPaths
                        // filters once per tag and merges the results without duplicating a
                        // contentsId.
                        StoreConfig.createListByPaths(ListCreateItem.SERIES, tagValue, fromList, toList);
                    }
                };

        // Does the reverse of filterContentsByTag: it keeps only the items that have a non-empty
        // REQUIRED_CONTENTS group, which the tag filters skip.
        requiredContentsCreater =
                new StoreContentsArrayListCreater.ContentsArrayListCreateInterface() {
                    @Override
                    public ListCreateItem getListCreateItem() {
                        return ListCreateItem.TAGS_REQUIRED_CONTENTS;
                    }

                    @Override
                    public void createList(final String tagValue, final Collection<MGOnlineContentsListItem> fromList, final ArrayList<MGOnlineContentsListItem> toList, SeriesAuthorListView.SearchWay searchWay) {
                        for(MGOnlineContentsListItem itm : fromList){
                            // When hasRequiredContents returns true, tagGroups is non-null and
                            // non-empty, which the loop over itm.tagGroups below relies on.
                            boolean hasRequiredContents = StoreUtils.isMarked(itm) && StoreConfig.hasRequiredContents(itm);

                            if(!hasRequiredContents) {
                                continue;
                            }

                            //最初の空でないRequiredContentsのタグ値のみを比較する
                            for (MGOnlineContentsListItem.TagGroup tagg : itm.tagGroups) {
                                if (tagg.tagType != SLIM_CONFIG.TagGroupType.REQUIRED_CONTENTS) {
                                    continue;
                                }

                                if(tagg.infos == null || tagg.infos.length == 0){
                                    continue;
                                }

                                for (MGOnlineContentsListItem.TagGroupInfo ifo : tagg.infos) {
                                    // Case-insensitive match, so tagValue "abc" matches text
                                    // "ABC"; the break adds the item at most once for its group.
                                    if (ifo.text.equalsIgnoreCase(tagValue)) {
                                        toList.add(itm);
                                        break;
                                    }
                                }

                                // Only the first non-empty REQUIRED_CONTENTS group is checked;
                                // with groups A then B where only B holds tagValue, the item is
                                // not added.
                                break;
                            }
                        }
                    }
                };

        // Path-based like seriesCreater, but it filters on the HIDDEN_CONTENT tag group.
        hiddenContentCreater =
                new StoreContentsArrayListCreater.ContentsArrayListCreateInterface() {
                    @Override
                    public ListCreateItem getListCreateItem() {
                        return ListCreateItem.TAGS_HIDDEN_CONTENT;
                    }

                    @Override
                    public void createList(final String tagValue, final Collection<MGOnlineContentsListItem> fromList, final ArrayList<MGOnlineContentsListItem> toList, SeriesAuthorListView.SearchWay searchWay) {
                        StoreConfig.createListByPaths(ListCreateItem.TAGS_HIDDEN_CONTENT, tagValue, fromList, toList);
                    }
                };

        // Path-based creator for the SEARCH_LIST_ITEMS tag group.
        searchListItemsCreater =
                new StoreContentsArrayListCreater.ContentsArrayListCreateInterface() {
                    @Override
                    public ListCreateItem getListCreateItem() {
                        return ListCreateItem.TAGS_SEARCH_LIST_ITEMS;
                    }

                    @Override
                    public void createList(final String tagValue, final Collection<MGOnlineContentsListItem> fromList, final ArrayList<MGOnlineContentsListItem> toList, SeriesAuthorListView.SearchWay searchWay) {
                        StoreConfig.createListByPaths(ListCreateItem.TAGS_SEARCH_LIST_ITEMS, tagValue, fromList, toList);
                    }
                };

        // Holds all six creators in the order they are added below, so a caller can find one by
        // its ListCreateItem.
        contentsArrayListCreaters = new ArrayList<StoreContentsArrayListCreater.ContentsArrayListCreateInterface>();

        contentsArrayListCreaters.add(storeFrontCreater);
        contentsArrayListCreaters.add(contentsTypeCreater);
        contentsArrayListCreaters.add(seriesCreater);
        contentsArrayListCreaters.add(requiredContentsCreater);
        contentsArrayListCreaters.add(hiddenContentCreater);
        contentsArrayListCreaters.add(searchListItemsCreater);

        // filterContentsByTag takes the first pair whose ListCreateItem matches. NONE and AUTHOR
        // have no pair, so a filter call made for either logs and adds nothing.
        tagGroupToListCreateItems = new ArrayList<Pair<SLIM_CONFIG.TagGroupType, ListCreateItem>>();

        tagGroupToListCreateItems.add(
                new Pair<SLIM_CONFIG.TagGroupType, ListCreateItem>(SLIM_CONFIG.TagGroupType.STORE_FRONT,
                        ListCreateItem.TAGS_STORE_FRONT)
        );

        tagGroupToListCreateItems.add(
                new Pair<SLIM_CONFIG.TagGroupType, ListCreateItem>(SLIM_CONFIG.TagGroupType.CONTENT_TYPE,
                        ListCreateItem.TAGS_CONTENTS_TYPE)
        );

        tagGroupToListCreateItems.add(
                new Pair<SLIM_CONFIG.TagGroupType, ListCreateItem>(SLIM_CONFIG.TagGroupType.SERIAL,
                        ListCreateItem.SERIES)
        );

        tagGroupToListCreateItems.add(
                new Pair<SLIM_CONFIG.TagGroupType, ListCreateItem>(SLIM_CONFIG.TagGroupType.REQUIRED_CONTENTS,
                        ListCreateItem.TAGS_REQUIRED_CONTENTS)
        );

        tagGroupToListCreateItems.add(
                new Pair<SLIM_CONFIG.TagGroupType, ListCreateItem>(SLIM_CONFIG.TagGroupType.HIDDEN_CONTENT,
                        ListCreateItem.TAGS_HIDDEN_CONTENT)
        );

        tagGroupToListCreateItems.add(
                new Pair<SLIM_CONFIG.TagGroupType, ListCreateItem>(SLIM_CONFIG.TagGroupType.SEARCH_LIST_ITEMS,
                        ListCreateItem.TAGS_SEARCH_LIST_ITEMS)
        );

        // Links the news text view and the cover gallery view classes to the layout ids they are
        // shown in.
        viewClassToResourceIds = new ArrayList<Pair<Class<?>, Integer>>();
        viewClassToResourceIds.add(new Pair<Class<?>, Integer>(RSSTextView.class, Integer.valueOf(R.id.store_news)));
        viewClassToResourceIds.add(new Pair<Class<?>, Integer>(CoverGalleryView.class, Integer.valueOf(R.id.store_cover_gallery)));
    }

    /**
     * パスを持つ条件フィルター機能を使った生成処理
     * 「/」区切りの各タグで抽出し、まだ含まれていないアイテムを追加します。
     */
    public static void createListByPaths(final ListCreateItem item, String tagsString, final Collection<MGOnlineContentsListItem> fromList, final ArrayList<MGOnlineContentsListItem> toList){
        // A value such as "A/B" gives ["A", "B"]; a value without "/" gives one tag, and a null
        // tagsString throws NullPointerException.
        String[] tags= tagsString.split("/");
        // Reused and cleared for each tag, so temp holds the matches of the current tag only.
        ArrayList<MGOnlineContentsListItem> temp = new ArrayList<MGOnlineContentsListItem>();
        for(String s : tags) {
            temp.clear();
            StoreConfig.filterContentsByTag(item, s, fromList, temp);

            // An empty toList is filled in bulk. Each filter call adds an item at most once, so
            // temp has no duplicates as long as fromList has none.
            if(toList.isEmpty()) {
                toList.addAll(temp);
            }
            else {
                // Linear scan by contentsId, which also covers items already in toList on entry.
                // Example: tags "A/B", where A gives [x, y] and B gives [y, z], leaves toList as
                // [x, y, z].
                for (MGOnlineContentsListItem i : temp) {
                    boolean isAlreadyAdded = false;
                    for (MGOnlineContentsListItem t : toList) {
                        if (t.contentsId.equals(i.contentsId)) {
                            isAlreadyAdded = true;
                            break;
                        }
                    }

                    if (!isAlreadyAdded) {
                        toList.add(i);
                    }
                }
            }
        }
    }


    /**
     * ListCreateItemに対応するタググループのタグ値でコンテンツを抽出します。
     */
    public static void filterContentsByTag (final ListCreateItem item, final String path, final Collection<MGOnlineContentsListItem> fromList, final ArrayList<MGOnlineContentsListItem> toList){
        // Upper-casing both sides makes the match case-insensitive, so path "new" matches tag text
        // "NEW".
        String upperKey = path.toUpperCase();

        //ListCreateItemからTagGroupTypeを逆引き
        SLIM_CONFIG.TagGroupType tt = SLIM_CONFIG.TagGroupType.NONE;
        // Reverse lookup from ListCreateItem to the tag group type it filters on; tt stays NONE
        // when no pair matches.
        for(Pair<SLIM_CONFIG.TagGroupType, ListCreateItem> o: tagGroupToListCreateItems){
            if(o.second == item){
                tt = o.first;
                break;
            }
        }

        // toList is left unchanged when item has no mapped tag group.
        if(tt == SLIM_CONFIG.TagGroupType.NONE) {
            LogHelper.logWithValue("StoreConfigcreateContentsArrayList request parameter error ListCreateItem=", item, "PUBLIS");
            return;
        }

        for(MGOnlineContentsListItem itm : fromList){
            // Unmarked items and items without tag groups never appear in the result.
            if(!StoreUtils.isMarked(itm) || itm.tagGroups == null)
            {
                continue;
            }

            //RequiredContentsを持つアイテムは対象外
            if(hasRequiredContents(itm)){
                continue;
            }

            for (MGOnlineContentsListItem.TagGroup tg : itm.tagGroups) {
                if (tg.tagType != tt) {
                    continue;
                }

                if (tg.infos == null || tg.infos.length == 0) {
                    continue;
                }

                for (MGOnlineContentsListItem.TagGroupInfo ifo : tg.infos) {
                    // A text that holds "/" is matched by substring, so key "b" matches text "A/B"
                    // because "A/B" contains "B".
                    if(ifo.text.contains("/")) {
                        if (ifo.text.toUpperCase().contains(upperKey)) {
                            toList.add(itm);
                            break;
                        }
                    }
                    else{
                        // Both sides go through parseContentsType, so any two texts it parses to
                        // the same value count as a match.
                        if (item == ListCreateItem.TAGS_CONTENTS_TYPE) {
                            if (MGOnlineContentsListItem.parseContentsType(upperKey) ==
                                MGOnlineContentsListItem.parseContentsType(ifo.text)) {
                                toList.add(itm);
                                break;
                            }
                        }
                        else{
                            // Plain texts of the other tag groups need an exact, case-insensitive
                            // match of the whole text.
                            if (ifo.text.toUpperCase().equals(upperKey)) {
                                toList.add(itm);
                                break;
                            }
                        }
                    }
                }
                // Only the first group of type tt with at least one info is examined, whether or
                // not one of its infos matched.
                break;
            }
        }
    }

    /**
     * Gives callers the NONE sentinel that filterContentsByTag also uses to mean no mapped tag
     * group.
     */
    public static SLIM_CONFIG.TagGroupType noneTagGroupType(){
        return SLIM_CONFIG.TagGroupType.NONE;
    }

    /**
     * True when at least one REQUIRED_CONTENTS group has an info; groups with null or empty infos
     * don't count, and neither does a null or empty tagGroups.
     */
    public static boolean hasRequiredContents(MGOnlineContentsListItem itm){
        if (itm.tagGroups == null || itm.tagGroups.length == 0) {
            return false;
        }

        for(MGOnlineContentsListItem.TagGroup tg: itm.tagGroups) {
            if (tg.tagType != SLIM_CONFIG.TagGroupType.REQUIRED_CONTENTS) {
                continue;
            }

            if (tg.infos == null || tg.infos.length == 0) {
                continue;
            }

            return true;
        }

        return false;
    }

    /**
     * Returns false when the item has no required contents. Otherwise the item stays locked unless
     * some required-contents info unlocks it: "ALWAYS_UNLOCKED" does, and any other text, except
     * "UNLOCKED_BY_EXTERNAL_SERVICE", is looked up as a content id. Example: info "X", where X is
     * found and isFreeSafe is true, while the item lacks the external-service tag and X has no
     * sample, unlocks the item.
     */
    public static boolean isLockedByRequiredContents(MGOnlineContentsListItem itm){
        if(!hasRequiredContents(itm)
                || StoreConfig.hasRequiredContents(itm) == false){
            return false;
        }

        // Starts locked, and only a matching info flips it; an item whose infos all fail the
        // checks stays locked.
        boolean isLocked = true;
        for(MGOnlineContentsListItem.TagGroup tg: itm.tagGroups) {
            if (tg.tagType != SLIM_CONFIG.TagGroupType.REQUIRED_CONTENTS) {
                continue;
            }

            if (tg.infos == null || tg.infos.length == 0) {
                continue;
            }

            for(MGOnlineContentsListItem.TagGroupInfo ti: tg.infos) {
                if ( ti.text.equals("ALWAYS_UNLOCKED")) {
                    isLocked = false;
                    break;
                }

                // The marker text itself is not a content id, so it is skipped rather than looked
                // up.
                if ( ti.text.equals("UNLOCKED_BY_EXTERNAL_SERVICE")) {
                    continue;
                }

                //タグ値をアンロック用コンテンツのIDとして検索する
                final String UNLOCKER_CONTENTS_ID = ti.text;
                // The required-contents text names the unlocker; an unlocker that isn't found or
                // isn't free can't unlock the item.
                MGOnlineContentsListItem unlocker = MGContentsManager.findItem(UNLOCKER_CONTENTS_ID);
                if(unlocker == null || !unlocker.isFreeSafe()){
                    continue;
                }

                // Unless the item also carries the "UNLOCKED_BY_EXTERNAL_SERVICE" tag, a free
                // unlocker that has a sample available does not unlock it.
                if(itm.hasTag(
                        SLIM_CONFIG.TagGroupType.REQUIRED_CONTENTS,
                        "UNLOCKED_BY_EXTERNAL_SERVICE") == false){
                    if(unlocker.isSampleAvailableSafe()){
                        continue;
                    }
                }

                isLocked = false;
                break;
            }

            // Once one info unlocks the item, the remaining REQUIRED_CONTENTS groups are not
            // scanned.
            if (!isLocked) {
                break;
            }
        }

        return isLocked;
    }

    public static String getDefaultSortKey() { return null; }

    public static String getDefaultKeyword() { return null; }

    public static String getNoneKey(){
        return  "NONE";
    }

    /** ストアフロントのカバーギャラリーの表示用コンテンツリスト作成用の設定 */
    static class CoverGalleryConfig{
        public CoverGalleryConfig(int viewId, StoreContentsArrayListCreater.ListCreateType listCreateType, SLIM_CONFIG.TagGroupType tagGroupType, String tagValue){
        }

    }

    /**
     * Package-private keys that tie each creator to a tag group. NONE and AUTHOR are not in
     * tagGroupToListCreateItems, and no creator here returns either.
     */
    enum ListCreateItem {
        NONE,
        TAGS_STORE_FRONT,
        TAGS_CONTENTS_TYPE,
        SERIES,
        AUTHOR,
        TAGS_REQUIRED_CONTENTS,
        TAGS_HIDDEN_CONTENT,
        TAGS_SEARCH_LIST_ITEMS
    }

    /**
     * Names the kinds of store screen; no member of this class maps them to the builders in
     * viewBuilders.
     */
    public enum StoreScreenType {
        NONE,
        PROMOTION_VIEW,
        CONTENTS_LIST_VIEW,
        CONTENTS_LIST_VIEW_WITH_TITLE,
        CONTENTS_DETAIL_VIEW,
        SELECTED_BULK_BUYING,
        NEWS_PV_LIST_VIEW,
        CONTENTS_SEARCH_VIEW,
        STORE_SERVER_SEARCH_VIEW,
        STORE_SERVER_SEARCH_SERIES_LIST_VIEW,
        STORE_SERVER_SEARCH_AUTHORS_LIST_VIEW,
        STORE_SERVER_EXNTENDED_SEARCH_RESULT_VIEW,
        SERIES_AUTHOR_CONTENTS_LIST_VIEW,
        STORE_WEBVIEW,
        STORE_WEBVIEW_WITH_TITLE,
        STORE_TOP_WEBVIEW,
        STORE_WEBVIEW_OPERATE_REMOTE_ZIPPED_CONTENTS,
        STORE_WEBVIEW_WITH_TITLE_OPERATE_REMOTE_ZIPPED_CONTENTS,
        STORE_TOP_WEBVIEW_OPERATE_REMOTE_ZIPPED_CONTENTS,
        TITLE_LIST_VIEW,
        AUTHOR_LIST_VIEW,
        PROGRESSIVE_PRODUCT_LIST_VIEW,
        PRODUCT_LIST_TAB_VIEW,
        PRODUCT_LIST_CATEGORY_VIEW,
        PULL_TO_REFRESHABLE_PRODUCT_LIST_TAB_VIEW,
        STORE_WEB_TAB_VIEW,
        STORE_WEBVIEW_LITE,
        STORE_TOP_WEBVIEW_LITE,
        STORE_WEBVIEW_LITE_OPERATE_REMOTE_ZIPPED_CONTENTS,
        STORE_TOP_WEBVIEW_LITE_OPERATE_REMOTE_ZIPPED_CONTENTS,
        STORE_TOP_VIEW,
        SERIES_RENTAL_LISTVIEW,
        SUBCONTENTS_LIST_VIEW,
        SELECTED_SUBCONTENTS_LIST_VIEW,
        SELECTED_NEWLY_TITLES_VIEW,
        STORE_SERVER_SEARCH_AUTHORS_LIST_VIEW_WITH_TABS,
        STORE_SERVER_SEARCH_SERIES_LIST_VIEW_WITH_TABS,
        STORE_SERVER_INDEX_SEARCH_AUTHORS_LIST_VIEW,
        STORE_SERVER_INDEX_SEARCH_SERIES_LIST_VIEW,
        STORE_NEWLY_TITLES_LIST_VIEW,
        NEW_STORE_SEARCH_TOP_VIEW,
        STORE_RECOMMEND_LIST_VIEW,
        SEARCH_BOTTOM_LIST_VIEW
    }
}
