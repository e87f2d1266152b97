/*
 * Brings stored subscriptions in line with the synced list held by the enclosing runner. It first
 * locks each stored subscription whose contents id is missing from dependedItems. It then stores
 * purchase and expiry dates for listed auto-renewable items found in the online cache. The
 * transaction is marked successful only when at least one lock or update succeeded.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.database.sqlite.SQLiteDatabase;

import com.talbeza.android.sh_jumpstore.common.util.UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem;

import java.util.List;
import java.util.Set;

public class MGPurchaseContentsManager$20$2$1$1 implements MGDatabaseManager.WriteTransactinableRunner {
    public final MGPurchaseContentsManager$20$2$1 outer;

    public MGPurchaseContentsManager$20$2$1$1(MGPurchaseContentsManager$20$2$1 outer) {
        this.outer = outer;
    }

    @Override
    public int runTransaction(SQLiteDatabase db) {
        List<PurchasedSubscriptionInfo> psiList = MGPurchaseContentsManager.getDatabaseManager(outer.outer.outer.this$0).getPurchasedSubscriptions(db);
        boolean transactionSuccessful = false;
        // With no stored subscriptions, no lock is attempted, and only the update loop below can
        // mark success.
        if (psiList.size() > 0) {
            for (PurchasedSubscriptionInfo psi : psiList) {
                String contentsId = psi.getContentsId();
                if (!outer.dependedItems.containsKey(contentsId)) {
                    // Locks subscriptions that are not listed anymore.
                    if (MGPurchaseContentsManager.getDatabaseManager(outer.outer.outer.this$0).lockSubscription(db, contentsId)) {
                        transactionSuccessful = true;
                    }
                }
            }
        }

        // Stores the subscription periods of the listed subscription items.
        for (String contentsId : (Set<String>) outer.dependedItems.keySet()) {
            UserContentsDependedItem dependedItem = (UserContentsDependedItem) outer.dependedItems.get(contentsId);
            // A null value stops with -1 before the transaction is marked successful, even when
            // earlier locks succeeded.
            if (dependedItem == null) {
                return -1;
            }
            // The cache is looked up by the depended item's own contentId, not by the map key, and
            // ids absent from the cache are skipped.
            MGOnlineContentsListItem item = MGContentsManager.onlineItemCache.get(dependedItem.contentId);

            if (item == null) {
                continue;
            }
            if (item.isAutoRenewable()) {
                // Both dates must be present; a listed subscription lacking either is left as
                // stored.
                if (dependedItem.subscribeOriginalPurchaseDate != null && dependedItem.subscribeExpiresDate != null
                        && MGPurchaseContentsManager.getDatabaseManager(outer.outer.outer.this$0).updatePurchasedSubscription(db,
                                new PurchasedSubscriptionInfo(item.contentsId, dependedItem.subscribeOriginalPurchaseDate,
                                        dependedItem.subscribeExpiresDate, false))) {
                    transactionSuccessful = true;
                }
            }
        } // end for
        if (transactionSuccessful) {
            db.setTransactionSuccessful();
        }
        // Returns 0 on every path that does not hit a null entry, so no count comes out of this
        // step.
        return 0;
    }
}
