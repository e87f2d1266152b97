/*
 * Releases items the synced list no longer covers, inside one write transaction. It walks the
 * given list, resolves each entry to its cached item, and resets purchased items to the
 * not-purchased state in both the cached object and the database. Listed items are kept, except
 * auto-renewable ones whose subscription is missing or expired. The count of reset items is
 * returned and decides whether the transaction is marked successful. Reset items also go into
 * collected when collect is true.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.database.sqlite.SQLiteDatabase;

import com.talbeza.android.sh_jumpstore.common.util.UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class MGPurchaseContentsManager$20$5 implements MGContentsManager.ContentsListOperationRunner {
    public final MGPurchaseContentsManager$20 outer;
    public final Map dependedItems;
    public final boolean collect;
    public final Map collected;

    public MGPurchaseContentsManager$20$5(MGPurchaseContentsManager$20 outer, Map dependedItems, boolean collect,
            Map collected) {
        this.outer = outer;
        this.dependedItems = dependedItems;
        this.collect = collect;
        this.collected = collected;
    }

    @Override
    public int run(final List<MGOnlineContentsListItem> items) {
        return MGPurchaseContentsManager.getDatabaseManager(outer.this$0).runWriteTransaction(new MGDatabaseManager.WriteTransactinableRunner() {
            @Override
            public int runTransaction(SQLiteDatabase db) {
                int resultCount2 = 0;
                for (MGOnlineContentsListItem item : items) {
                    // Resolving through onlineItemCache means the resets below change the cached
                    // object, not the list element.
                    MGOnlineContentsListItem localItem = MGContentsManager.onlineItemCache.get(item.contentsId);
                    if (localItem == null) {
                        continue;
                    } else if (dependedItems.containsKey(localItem.contentsId) && !localItem.isAutoRenewable()) {
                        continue;
                    } else if (localItem.isAutoRenewable()) {
                        UserContentsDependedItem dependedItem = (UserContentsDependedItem) dependedItems
                                .get(localItem.contentsId);
                        if (dependedItem != null && !MGPurchaseContentsManager.isExpired(outer.this$0,
                                dependedItem.subscribeExpiresDate)) {
                            // A subscription is valid.
                            continue;
                        }
                    }
                    // Items already unpurchased and without a date are skipped, so repeated syncs
                    // neither rewrite nor count them.
                    if (!localItem.isPurchased() && localItem.getDate() == null) {
                        continue;
                    }

                    // Resets the item to the not purchased state.
                    localItem.setFree(false);
                    localItem.setDate((Date) null);
                    localItem.setParentId("PARENT_ID_NONE");
                    localItem.setContentsStatus(ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED);
                    localItem.setSampleAvailable(false);
                    localItem.setInCollection(false);

                    // The database receives the values read back from the reset item, so the
                    // written row matches the cached object.
                    MGPurchaseContentsManager.getDatabaseManager(outer.this$0).updateContentsStatus(db, localItem.contentsId,
                            localItem.isFreeSafe(), localItem.getAvailableDate(), localItem.getTypeCode(),
                            localItem.getVolume(), localItem.getIssueSafe(), localItem.getThumbnail(),
                            localItem.getNumber(), localItem.getParentId(), localItem.isSampleAvailableSafe(),
                            localItem.isInCollectionRaw());
                    resultCount2++;
                    if (collect) {
                        collected.put(localItem.contentsId, localItem);
                    }
                }
                if (resultCount2 > 0) {
                    db.setTransactionSuccessful();
                }
                return resultCount2;
            }
        });
    }
}
