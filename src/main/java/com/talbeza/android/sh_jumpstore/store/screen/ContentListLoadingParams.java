package com.talbeza.android.sh_jumpstore.store.screen;

import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;

import java.util.List;

import lombok.Getter;

/**
 * Parameters for loading a content list.
 */
@Getter
public class ContentListLoadingParams {
    /** tag group type */
    public final SLIM_CONFIG.TagGroupType tagGroupType;

    /** keyword */
    public final String keyword;

    /** tag list */
    public final List<String> tags;

    /** category */
    public final String category;

    /** additional parameter */
    public final Object extra;

    /** sort orders */
    public final ServerContentListLoader.SortOrder[] sortOrders;

    /** upper limit of the number of items to load */
    public final int limit;


    public ContentListLoadingParams(SLIM_CONFIG.TagGroupType tagGroupType, String keyword,
                                    List<String> tags, String category, ServerContentListLoader.SortOrder[] sortOrders,
                                    int contentListSize) {
        // Uses null for extra.
        this(tagGroupType, keyword, tags, category, null, sortOrders, contentListSize);
    }

    public ContentListLoadingParams(SLIM_CONFIG.TagGroupType tagGroupType, String keyword,
                                    List<String> tags, String category, Object extra, ServerContentListLoader.SortOrder[] sortOrders,
                                    int contentListSize) {
        this.tagGroupType = tagGroupType;
        this.keyword = keyword;
        this.tags = tags;
        this.category = category;
        this.extra = extra;
        this.sortOrders = sortOrders;
        // Stored unchecked, so zero or negative sizes pass through.
        this.limit = contentListSize;
    }

    /**
     * Checks whether the parameters are usable.
     * At least one of the following must hold, and at least one sort order must be given:
     * 1) category is non-null
     * 2) tagGroupType and keyword are non-null
     * 3) tags is non-null and not empty
     *
     * @return true if the parameters are valid
     */
    public boolean isValid() {
        boolean ok = false;
        ok |= this.category != null;
        // Both must be non-null together; a keyword with no tag group type does not count.
        ok |= this.tagGroupType != null && this.keyword != null;
        // Repeats the category check above and does not change the result.
        ok |= this.category != null;
        // An empty tag list counts the same as a null one.
        ok |= this.tags != null && !this.tags.isEmpty();

        // sortOrders is dereferenced here without a null check, so null sort orders throw even
        // when the other checks fail; an empty array makes the parameters invalid.
        ok = ok && this.sortOrders.length >= 1;
        return ok;
    }
}
