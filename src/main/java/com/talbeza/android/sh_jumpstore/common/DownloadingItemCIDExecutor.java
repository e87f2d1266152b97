/*
 * A ListByCidExecutor variant that passes every constructor argument through unchanged and changes
 * only where its JSON result is written.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.content.Context;

import java.util.List;

public class DownloadingItemCIDExecutor extends ListByCidExecutor {

    public DownloadingItemCIDExecutor(Void dummy, Context context, List<String> cids, MGTaskManager.GetContentsListConnectionListener listener, boolean includeAll, boolean useTempDir, boolean refreshDownloaded, String prefix) {
        super(dummy, context, cids, listener, includeAll, useTempDir, refreshDownloaded, prefix);
    }

    /**
     * Sends the JSON to the purchase manager's updateDownloadingItems, passing this executor
     * along, and returns that call's result.
     */
    @Override
    public boolean requestDbUpdate(String jsonString, MGPurchaseContentsManager.DbUpdatedListener dbUpdatedListener) {
        // DB更新を依頼する
        return getPurchaseManager().updateDownloadingItems(jsonString, dbUpdatedListener, DownloadingItemCIDExecutor.this);
    }
}
