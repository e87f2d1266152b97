/*
 * Serves one page of a fixed, caller-supplied list of content IDs to the server list-loading
 * framework. The constructor copies the IDs and works out the page count. loadContentsList cuts
 * out the requested page, asks MGPurchaseContentsManager for those items' online data, and wraps
 * the result through toLightContentsList.
 */
package com.talbeza.android.sh_jumpstore.aigent;

import android.content.Context;

import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGLightContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.store.screen.BaseContentListLoader;
import com.talbeza.android.sh_jumpstore.store.screen.ServerContentListLoader;

import java.util.ArrayList;
import java.util.List;

public class AigentContentListLoader extends ServerContentListLoader {

    public final List<String> contentIds = new ArrayList<String>();
    public final int page;
    /** サーバーからロードするリストの全ページ数 */
    public int pageCount;

    // データロード後の通知を受け取るリスナ
    public final BaseContentListLoader.OnLoadContentListListener originalListener;
    public final MGPurchaseContentsManager purchaseContentsManager;
    public final Context context;

    public AigentContentListLoader(
            Context context,
            MGPurchaseContentsManager purchaseContentsManager,
            BaseContentListLoader.OnLoadContentListListener listener,
            List<String> contentIds,
            int page
    ) {
        // The 50 passed up is the same page length used for slicing and page counting below; keep
        // them in step.
        super(context, purchaseContentsManager, listener, null, page, 50);
        this.context = context;
        this.purchaseContentsManager = purchaseContentsManager;
        originalListener = listener;
        this.contentIds.addAll(contentIds);
        this.page = page;
        // Ceiling division: 120 IDs give 120 / 50 = 2 with a remainder of 20, so pageCount becomes
        // 3; an empty list gives 0.
        pageCount = contentIds.size() / 50;
        if (contentIds.size() % 50 != 0) {
            pageCount++;
        }
    }

    public MGContentsManager.LightContentsList toLightContentsList(final List<MGOnlineContentsListItem> items, int totalPages){
        MGContentsManager.LightContentsList list = new MGContentsManager.LightContentsList();
        final List<MGLightContentsListItem> lightItems = new ArrayList<>();
        for (MGOnlineContentsListItem itm : items){
            lightItems.add(new MGLightContentsListItem(itm));
        }
        list.addItems(lightItems);
        list.setTotalPages(totalPages);
        // Counts only this page's items, e.g. 20 on the last page of 120 IDs.
        list.setTotalEntries(lightItems.size());
        return list;
    }

    @Override
    public MGContentsManager.LightContentsList loadContentsList() {
        final List<String> pageIds;
        // page is 1-based: page 3 of 120 IDs slices indices 100 to 120, with the end clamped to
        // the list size. A page whose start is at or past the end, such as page 4, gets an empty
        // list.
        if(contentIds.size() > (page-1) * 50) {
            pageIds = contentIds.subList(
                    (page-1) * 50,
                    Math.min(page * 50, contentIds.size())
            );
        } else {
            pageIds = new ArrayList<>();
        }
        final List<MGOnlineContentsListItem> contentItems = this.purchaseContentsManager.getOnlineContentsListItems(pageIds);
        return toLightContentsList(contentItems, pageCount);
    }
}
