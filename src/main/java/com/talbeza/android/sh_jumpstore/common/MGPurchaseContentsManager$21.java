/*
 * Hands a sync result and its response to the sync listener stored on the manager, then clears
 * that listener, so one stored listener receives at most one result; with no listener stored, run
 * does nothing.
 */
package com.talbeza.android.sh_jumpstore.common;

public class MGPurchaseContentsManager$21 implements Runnable {
    public final MGPurchaseContentsManager manager;
    public final MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result result;
    public final MGConnectionManager.MGResponse response;

    public MGPurchaseContentsManager$21(MGPurchaseContentsManager manager, MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result result, MGConnectionManager.MGResponse response) {
        this.manager = manager;
        this.result = result;
        this.response = response;
    }

    @Override
    public void run() {
        if (MGPurchaseContentsManager.getContentsSyncResultListener(manager) != null) {
            MGPurchaseContentsManager.getContentsSyncResultListener(manager).onContentsSyncResult(result, response);
            // After clearing, a second run against the same manager is a no-op until a new
            // listener is set.
            MGPurchaseContentsManager.setSyncListener(manager, (MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener) null);
        }
    }
}
