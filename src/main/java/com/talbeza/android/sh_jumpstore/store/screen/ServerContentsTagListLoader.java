/*
 * Builds a tag search request and runs it through the content manager, as the worker-thread step
 * of ServerContentListLoader. Tag groups 1 to 3 are packed into one JSON-style array string of
 * display name and value pairs. Groups 4 and 5 go into an insertion-ordered map. Tag ids, keyword,
 * minValue and maxValue are passed through unchanged, together with the sort clause, offset and
 * page limit held by the base class. The shorter constructor sets groups 3 to 5 and both bounds to
 * null and turns a SortOrder array into the clause text.
 */
package com.talbeza.android.sh_jumpstore.store.screen;

import android.content.Context;

import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * サーバーにコンテンツ一覧の検索と、取得をするためのクラス
 */
public class ServerContentsTagListLoader extends ServerContentListLoader {

    public static class RequestTagGroup {

    }

    public final SLIM_CONFIG.TagGroupType tagGroupType1;
    public final String tagValue1;
    public final SLIM_CONFIG.TagGroupType tagGroupType2;
    public final String tagValue2;
    public final SLIM_CONFIG.TagGroupType tagGroupType3;
    public final String tagValue3;
    public final List<String> tagIds;
    public final String keyword;

    public final SLIM_CONFIG.TagGroupType tagGroupType4;
    public final String tagValue4;
    public final SLIM_CONFIG.TagGroupType tagGroupType5;
    public final String tagValue5;
    public final Integer minValue;
    public final Integer maxValue;

    public ServerContentsTagListLoader(Context context, MGPurchaseContentsManager manager,
            OnLoadContentListListener listener, SLIM_CONFIG.TagGroupType group1, String value1,
            SLIM_CONFIG.TagGroupType group2, String value2, SLIM_CONFIG.TagGroupType group3, String value3,
            List<String> tagIds, String keyword, String sortClause, int offset, int pageLimit,
            SLIM_CONFIG.TagGroupType group4, String value4, SLIM_CONFIG.TagGroupType group5, String value5,
            Integer minValue, Integer maxValue) {
        super(context, manager, listener, sortClause, offset, pageLimit);

        this.tagGroupType1 = group1;
        this.tagValue1 = value1;
        this.tagGroupType2 = group2;
        this.tagValue2 = value2;
        this.tagGroupType3 = group3;
        this.tagValue3 = value3;
        this.tagIds = tagIds;
        this.keyword = keyword;
        this.tagGroupType4 = group4;
        this.tagValue4 = value4;
        this.tagGroupType5 = group5;
        this.tagValue5 = value5;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public ServerContentsTagListLoader(Context context, MGPurchaseContentsManager manager,
            OnLoadContentListListener listener, SLIM_CONFIG.TagGroupType tagGroupType1, String tagValue1, SLIM_CONFIG.TagGroupType tagGroupType2,
            String tagValue2, List<String> tagIds, String keyword, SortOrder[] sortClause, int offset, int pageLimit) {
        // The joined sort text may be null, in which case the base constructor substitutes its
        // default clause.
        this(context, manager, listener, tagGroupType1, tagValue1, tagGroupType2, tagValue2, null, null, tagIds, keyword,
                joinSortOrders(sortClause), offset, pageLimit, null, null, null, null, null, null);
    }

    @Override
    public MGContentsManager.LightContentsList loadContentsList() {
        // A first tag value of "no_content" skips the request and returns null, which the task
        // passes on to the listener as a null list.
        if(tagValue1 != null && tagValue1.equals("no_content")) {
            return null;
        }

        // サーバーに送るjson形式の文字列を作る
        String tagGroups = null;
        List<String> tagGroupArray = new ArrayList<>();
        if (this.tagGroupType1 != null) {
            // Each entry is a two-element array; for example, a group whose display name is
            // "genre" with value "sf" gives ["genre","sf"].
            tagGroupArray.add("[\"" + this.tagGroupType1.getDisplayName() + "\",\"" + this.tagValue1 + "\"]");
        }
        if (this.tagGroupType2 != null) {
            tagGroupArray.add("[\"" + this.tagGroupType2.getDisplayName() + "\",\"" + this.tagValue2 + "\"]");
        }
        if (this.tagGroupType3 != null) {
            tagGroupArray.add("[\"" + this.tagGroupType3.getDisplayName() + "\",\"" + this.tagValue3 + "\"]");
        }
        // With no group among the first three, tagGroups stays null rather than becoming "[]". Two
        // groups give [["a","x"],["b","y"]], because the first entry is appended before the loop
        // and commas fall only between entries.
        if (tagGroupArray.size() != 0) {
            StringBuilder builder = new StringBuilder();
            builder.append("[").append(tagGroupArray.get(0));
            for (int i = 1, size = tagGroupArray.size(); i < size; i++) {
                builder.append(",").append(tagGroupArray.get(i));
            }
            builder.append("]");
            tagGroups = builder.toString();
        }

        // Insertion order keeps group 4 ahead of group 5. If both have the same display name,
        // group 5's value replaces group 4's. The map is sent even when it is empty.
        LinkedHashMap<String, String> tagGroupMap = new LinkedHashMap<>();
        if (this.tagGroupType4 != null) {
            tagGroupMap.put(this.tagGroupType4.getDisplayName(), this.tagValue4);
        }
        if (this.tagGroupType5 != null) {
            tagGroupMap.put(this.tagGroupType5.getDisplayName(), this.tagValue5);
        }

        // サーバーに問い合わせ、コンテンツ一覧を取得する
        return contentManager.getLightContentsList(tagGroups, this.tagIds, this.keyword, null, getSortClause(),
                getStartOffset(), getPageLimit(), tagGroupMap, minValue, maxValue);
    }
}
