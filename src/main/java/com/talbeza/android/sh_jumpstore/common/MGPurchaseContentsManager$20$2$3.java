/*
 * Re-saves each changed item through updateItem while holding the contents write lock, so one
 * sync's changes are stored as a single locked batch. The finally block releases the lock even if
 * updateItem throws. run always returns 0.
 */
package com.talbeza.android.sh_jumpstore.common;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class MGPurchaseContentsManager$20$2$3 implements MGContentsManager.ContentsListOperationRunner {
    public final MGPurchaseContentsManager$20$2 outer;
    public final Map allItems;

    public MGPurchaseContentsManager$20$2$3(MGPurchaseContentsManager$20$2 outer, Map allItems) {
        this.outer = outer;
        this.allItems = allItems;
    }

    @Override
    public int run(List<MGOnlineContentsListItem> contentsList) {
        MGContentsManager.contentsWriteLock.lock();
        try {
            // Stores the changed items again.
            for (MGOnlineContentsListItem item : (Collection<MGOnlineContentsListItem>) allItems.values()) {
                outer.outer.this$0.updateItem(item, false, true);
            }
        } finally {
            MGContentsManager.contentsWriteLock.unlock();
        }
        return 0;
    }
}
