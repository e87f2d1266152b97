/*
 * Starts a load of the store's free-content list for the viewer's recommendations.
 * loadFreeContents builds a ServerContentsTagListLoader for the STORE_FRONT tag group with the
 * fixed tag "Free_SHST01A". The loader also gets the current searchable tag group pair, the
 * delivery-date sort order and fixed paging arguments, and is then started. Results go to the
 * listener given to the constructor, not back through this class, and each call creates a fresh
 * loader.
 */
package com.talbeza.android.sh_jumpstore.viewer.recommend;

import android.content.Context;
import android.util.Pair;

import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.store.StoreConfig;
import com.talbeza.android.sh_jumpstore.store.screen.BaseContentListLoader;
import com.talbeza.android.sh_jumpstore.store.screen.ServerContentsTagListLoader;

public class FreeRecommendLoader {

    public Context context;
    public MGPurchaseContentsManager purchaseContentsManager;
    public BaseContentListLoader.OnLoadContentListListener listener;

    public FreeRecommendLoader(Context context, MGPurchaseContentsManager purchaseContentsManager, BaseContentListLoader.OnLoadContentListListener listener) {
        this.context = context;
        this.purchaseContentsManager = purchaseContentsManager;
        this.listener = listener;
    }

    public void loadFreeContents() {
        // searchableTagGroup is read at call time, so a change to it affects the next load, not
        // one already started.
        Pair<SLIM_CONFIG.TagGroupType, String> params = SLIM_CONFIG.searchableTagGroup;
        ServerContentsTagListLoader listLoader = new ServerContentsTagListLoader(context, purchaseContentsManager, listener, SLIM_CONFIG.TagGroupType.STORE_FRONT, "Free_SHST01A", params.first, params.second, null, null, StoreConfig.deliverDateSortOrders, 1, 200);
        listLoader.startLoad(true);
    }
}
