/*
 * Represents one search result row: the superclass wraps the online content info, and this class
 * adds the search type, sort code, name used for ordering, tag data and an opaque tag object.
 * sortByName orders items by title2 with null names last, and SearchConfig.comparatorFor hands it
 * out for searches. sortByTagRank orders items by how often each item's own raw tag is counted
 * under the SEARCH_LIST_ITEMS group, highest first.
 */
package com.talbeza.android.sh_jumpstore.store;

import com.talbeza.android.sh_jumpstore.common.MGLightContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;

import java.util.Comparator;

public class SearchIndexContentsItem extends MGLightContentsListItem {

    /**
     * Stores the constructor's forSalesIndex argument.
     */
    public final boolean               flag;
    public final String                key;
    public final SearchConfig.SearchType  searchType;      // 検索タイプ
    public final String                sortCode;       // ソートコード
    public final String                title2;         // 作品名（名前順の比較に使用）
    public final TagSearchItem         tagSearchItem;  // タグデータ
    public final Object                tag;

    /**
     * contentsInfo goes to the superclass, and the remaining arguments are stored as given,
     * including nulls.
     */
    public SearchIndexContentsItem(boolean forSalesIndex, String key, int flag, MGOnlineContentsListItem contentsInfo, SearchConfig.SearchType searchType, String sortCode, String title2, TagSearchItem tsi, Object tag){
        super(contentsInfo);
        this.flag           = forSalesIndex;
        this.key            = key;
        this.searchType     = searchType;
        this.sortCode       = sortCode;
        this.title2      = title2;
        this.tagSearchItem  = tsi;
        this.tag            = tag;
    }

    public String getSortCode() {
        return sortCode;
    }

    public boolean isFlag() {
        return flag;
    }

    public String getKey() {
        return key;
    }

    public Object getTag() {
        return tag;
    }

    public SearchConfig.SearchType getSearchType() {
        return searchType;
    }

    public String getTitle2() {
        return title2;
    }

    /**
     * Returns this object itself, typed as the superclass so the comparator can call getTagCount
     * on it.
     */
    public MGOnlineContentsListItem asContentsListItem() {
        return this;
    }

    public static String titleOf(SearchIndexContentsItem item) {
        return item.title2;
    }

    public static TagSearchItem tagItemOf(SearchIndexContentsItem item) {
        return item.tagSearchItem;
    }

    public static final Comparator<SearchIndexContentsItem> sortByName = new Comparator<SearchIndexContentsItem>() {
        @Override
        public int compare(SearchIndexContentsItem lhs, SearchIndexContentsItem rhs) {
            // 作品名(title)
            String l_title = titleOf(lhs);
            String r_title = titleOf(rhs);
            // Two null names count as equal. With one null, that item sorts after the other, so
            // "A" and null order as "A", null.
            if (l_title == null && r_title == null) return 0;
            // null は後ろに並べる
            if (l_title == null)    return 1;
            if (r_title == null)    return -1;
            // String.compareTo compares UTF-16 code units, not locale-aware collation.
            return l_title.compareTo(r_title);
        }
    };

    public static final Comparator<SearchIndexContentsItem> sortByTagRank = new Comparator<SearchIndexContentsItem>() {
        @Override
        public int compare(SearchIndexContentsItem lhs, SearchIndexContentsItem rhs) {
            // Requires a non-null tagSearchItem on both items, since getRaw is called on it
            // without a check.
            int l_tagRank = lhs.asContentsListItem().getTagCount(SLIM_CONFIG.TagGroupType.SEARCH_LIST_ITEMS, tagItemOf(lhs).getRaw());
            int r_tagRank = rhs.asContentsListItem().getTagCount(SLIM_CONFIG.TagGroupType.SEARCH_LIST_ITEMS, tagItemOf(rhs).getRaw());
            // Descending order: lhs count 5 against rhs count 2 gives 2 - 5 = -3, so lhs comes
            // first.
            return r_tagRank - l_tagRank;
        }
    };
}
