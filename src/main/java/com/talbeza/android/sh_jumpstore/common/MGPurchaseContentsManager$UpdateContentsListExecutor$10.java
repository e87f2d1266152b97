/*
 * Runs as a list operation that empties the executor's pending items and then reports a count.
 */
package com.talbeza.android.sh_jumpstore.common;

import java.util.List;

/**
 * 保留中のアイテムをクリアし、その件数を返す。
 */
public class MGPurchaseContentsManager$UpdateContentsListExecutor$10
        implements MGContentsManager.ContentsListOperationRunner {
    /**
     * The executor whose pending items are touched.
     */
    public final MGPurchaseContentsManager.UpdateContentsListExecutor executor;

    public MGPurchaseContentsManager$UpdateContentsListExecutor$10(MGPurchaseContentsManager.UpdateContentsListExecutor executor) {
        this.executor = executor;
    }

    @Override
    public int run(List<MGOnlineContentsListItem> list) {
        MGPurchaseContentsManager.UpdateContentsListExecutor.clearPendingItems(executor);
        // The count is read after the clear has run, so it is whatever countPendingItems reports
        // at that moment.
        return MGPurchaseContentsManager.UpdateContentsListExecutor.countPendingItems(executor);
    }
}
