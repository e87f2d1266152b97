/*
 * Marks listed items as purchased, both in the cached item objects and in the database, and counts
 * how many changed. For each depended item found in the online cache, it skips expired
 * auto-renewable items and items whose date, parent id and external-purchase flag already match.
 * It copies the synced values onto the item and writes them with updateContentsStatus. Updated
 * items are also gathered for the UI when notifyUi is set.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.database.sqlite.SQLiteDatabase;

import com.talbeza.android.sh_jumpstore.common.util.UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem;

import java.util.Set;

public class MGPurchaseContentsManager$20$2$1$2 implements MGDatabaseManager.WriteTransactinableRunner {
    public final MGPurchaseContentsManager$20$2$1 outer;

    public MGPurchaseContentsManager$20$2$1$2(MGPurchaseContentsManager$20$2$1 outer) {
        this.outer = outer;
    }

    @Override
    public int runTransaction(SQLiteDatabase db) {
        // Updates the db for the "item" information.
        int updatedCount = 0;
        Set<String> keys = (Set<String>) outer.dependedItems.keySet();
        for (String contentsId : keys) {
            UserContentsDependedItem dependedItem = (UserContentsDependedItem) outer.dependedItems.get(contentsId);
            if (dependedItem == null) {
                // A null value aborts with -1 and leaves the transaction unmarked, including any
                // writes made earlier in this pass.
                return -1;
            }
            MGOnlineContentsListItem item = MGContentsManager.onlineItemCache.get(dependedItem.contentId);
            if (item == null) {
                continue;
            } else if (item.isAutoRenewable() && MGPurchaseContentsManager.isExpired(outer.outer.outer.this$0,
                    dependedItem.subscribeExpiresDate)) {
                continue;
            } else if (item.isPurchased() && item.getDate() != null && item.getDate().equals(dependedItem.purchasedDate)
                    && item.getParentIdRaw().equals(dependedItem.parentId)
                    && item.isSampleAvailable() == dependedItem.purchasedExternally) {
                continue; // No update.
            }
            item.setFree(true);
            // Price information is only taken over for items that are not issued.
            if (!dependedItem.issued) {
                item.setTypeCode(dependedItem.currency);
                item.setVolume(dependedItem.price);
                item.setIssue(dependedItem.coinPrice);
            }
            item.setDate(dependedItem.purchasedDate);
            item.setParentId(dependedItem.parentId);
            item.setSampleAvailable(dependedItem.purchasedExternally);
            item.setInCollection(dependedItem.issued);

            MGPurchaseContentsManager.getDatabaseManager(outer.outer.outer.this$0).updateContentsStatus(db, item.contentsId, true,
                    dependedItem.purchasedDate, dependedItem.currency, dependedItem.price, dependedItem.coinPrice,
                    dependedItem.rewardCoinOfReading, dependedItem.priceInCoinForPpv, dependedItem.parentId,
                    dependedItem.purchasedExternally, dependedItem.issued);
            updatedCount++;
            if (outer.outer.notifyUi) {
                outer.updatedItems.put(item.contentsId, item);
            }
        }
        // With zero changes the transaction stays unmarked and the caller receives 0.
        if (updatedCount > 0) {
            db.setTransactionSuccessful();
        }
        return updatedCount;
    }
}
