/*
 * Applies synced purchase data on the locked contents list through two separate
 * runWriteTransaction calls. Only the second call's count is returned, so a -1 or 0 from the first
 * never reaches the caller.
 */
package com.talbeza.android.sh_jumpstore.common;

import java.util.List;
import java.util.Map;

public class MGPurchaseContentsManager$20$2$1 implements MGContentsManager.ContentsListOperationRunner {
    public final MGPurchaseContentsManager$20$2 outer;
    public final Map dependedItems;
    public final Map updatedItems;

    public MGPurchaseContentsManager$20$2$1(MGPurchaseContentsManager$20$2 outer, Map dependedItems, Map updatedItems) {
        this.outer = outer;
        this.dependedItems = dependedItems;
        this.updatedItems = updatedItems;
    }

    @Override
    public int run(List<MGOnlineContentsListItem> contentsList) {
        // Subscription periods first, then the purchase state of the other items.
        MGPurchaseContentsManager.getDatabaseManager(outer.outer.this$0).runWriteTransaction(new MGPurchaseContentsManager$20$2$1$1(this));
        return MGPurchaseContentsManager.getDatabaseManager(outer.outer.this$0).runWriteTransaction(new MGPurchaseContentsManager$20$2$1$2(this));
    }
}
