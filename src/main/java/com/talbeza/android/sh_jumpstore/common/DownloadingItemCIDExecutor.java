package com.talbeza.android.sh_jumpstore.common;

import android.content.Context;

import java.util.List;

public class DownloadingItemCIDExecutor extends ListByCidExecutor {

    public DownloadingItemCIDExecutor(Void outerInstance, Context context, List<String> contentIds, MGTaskManager.GetContentsListConnectionListener getContentsListConnectionListener, boolean checkCatalogUpdate, boolean getContentsOld, boolean getRelation, String responseEncoding) {
        super(outerInstance, context, contentIds, getContentsListConnectionListener, checkCatalogUpdate, getContentsOld, getRelation, responseEncoding);
    }

    /**
     * Routes the DB update for this executor to the downloading-items table, passing itself so the
     * manager can report back to this executor.
     */
    @Override
    public boolean requestDbUpdate(String jsonString, MGPurchaseContentsManager.DbUpdatedListener dbUpdatedListener) {
        // DB更新を依頼する
        return getPurchaseManager().updateDownloadingItems(jsonString, dbUpdatedListener, DownloadingItemCIDExecutor.this);
    }
}
