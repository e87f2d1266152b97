/*
 * Loads pages of sub-contents for one content ID from MGContentsManager, using the sort clause,
 * offset and page limit kept by ServerContentListLoader. The constructor used fixes the order:
 * without a keyword, serial volume ascending; with one, serial volume descending. In both, NAME2
 * ascending breaks ties.
 */
package com.talbeza.android.sh_jumpstore.store.screen;

import android.content.Context;

import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGLightContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;

import java.util.List;

public class SubContentsLoader extends ServerContentListLoader{

    public SubContentsLoader(Context context, MGPurchaseContentsManager mgPurchaseContentManager,
        OnLoadContentListListener listener,
        String contentsId, int startOffset, int pageLimit) {

        super(context, mgPurchaseContentManager, listener, joinSortOrders(SORT_SERIAL_ASC),
            startOffset, pageLimit);
        this.contentsId = contentsId;
        this.keyword = null;
    }
    public SubContentsLoader(Context context,
                             MGPurchaseContentsManager mgPurchaseContentsManager,
                             OnLoadContentListListener listener,
                             String contentsId, int startOffset, int pageLimit, String keyword) {

        super(context, mgPurchaseContentsManager, listener, joinSortOrders(SORT_SERIAL_DESC),
            startOffset, pageLimit);
        this.contentsId = contentsId;
        this.keyword = keyword;
    }

    /**
     * keyword is null for loaders built without one and is passed through unchanged.
     */
    @Override
    public MGContentsManager.LightContentsList loadContentsList() {
        return contentManager.getSubContentsList(contentsId,
            getSortClause(),
            getStartOffset(), getPageLimit(),
            keyword);
    }
    /**
     * Runs loadContentsList directly on the calling thread and keeps only the items, dereferencing
     * the result without a null check.
     */
    public List<MGLightContentsListItem> getListItems(){
        MGContentsManager.LightContentsList list = loadContentsList();
        return list.getItems();
    }

    /**
     * Read by joinSortOrders when a loader is constructed, so changes affect only loaders built
     * afterwards.
     */
    public static SortOrder[] SORT_SERIAL_ASC ={
        new SortOrder(SortOrder.SortKey.SERIAL_VOLUME, SortOrder.Direction.ASC),
        new SortOrder(SortOrder.SortKey.NAME2, SortOrder.Direction.ASC)
    };
    public static SortOrder[] SORT_SERIAL_DESC ={
        new SortOrder(SortOrder.SortKey.SERIAL_VOLUME, SortOrder.Direction.DESC),
        new SortOrder(SortOrder.SortKey.NAME2, SortOrder.Direction.ASC)
    };


    public String contentsId;
    public String keyword;
}
