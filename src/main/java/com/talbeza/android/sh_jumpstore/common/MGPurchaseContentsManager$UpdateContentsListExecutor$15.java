/*
 * Works in two phases. First, under the pending lock inside the shared cache operation, it
 * collects the cached items that are not pending and have a nonzero rank. Then it sets each one's
 * rank to 0 in memory and in the database, splitting the work across write transactions of
 * TRANSACTION_BATCH_SIZE items each.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 保留中ではないアイテムの状態を 0 に戻し、DBにも反映する。
 *
 * @return 更新した件数
 */
public class MGPurchaseContentsManager$UpdateContentsListExecutor$15
        implements MGContentsManager.ContentsListOperationRunner {
    public final MGPurchaseContentsManager.UpdateContentsListExecutor executor;

    public MGPurchaseContentsManager$UpdateContentsListExecutor$15(MGPurchaseContentsManager.UpdateContentsListExecutor executor) {
        this.executor = executor;
    }

    @Override
    public int run(List<MGOnlineContentsListItem> list) {
        List resetTargets = new ArrayList<>();
        // Collection runs inside applyToMaps while holding the pending lock, so the
        // pending-membership test sees one consistent view of the pending map.
        MGContentsManager.onlineItemCache.applyToMaps(new OnlineContentsItemCache.CacheOperator() {
            @Override
            public void apply(Map<String, MGOnlineContentsListItem> totalItemMap, Map<String, MGOnlineContentsListItem> userItemMap) {
                synchronized (MGPurchaseContentsManager.UpdateContentsListExecutor.getPendingLock(MGPurchaseContentsManager$UpdateContentsListExecutor$15.this.executor)) {
                    for (MGOnlineContentsListItem item : totalItemMap.values()) {
                        if (!MGPurchaseContentsManager.UpdateContentsListExecutor.getPendingItems(MGPurchaseContentsManager$UpdateContentsListExecutor$15.this.executor)
                                .containsKey(item.contentsId) && item.rank != 0) {
                            resetTargets.add(item);
                        }
                    }
                }
            }
        });
        int size = resetTargets.size();
        int updatedCount = 0;
        // 一定件数ごとにトランザクションを分けて更新する
        for (int start = 0; start < size; start += MGPurchaseContentsManager.TRANSACTION_BATCH_SIZE) {
            // Example: if the batch size were 50 and size were 120, the batches would cover 0–50,
            // 50–100 and 100–120, with the last one cut off by Math.min.
            int end = Math.min(MGPurchaseContentsManager.TRANSACTION_BATCH_SIZE + start, size);
            // start changes on every loop iteration, so it is copied into a variable that the
            // anonymous runner can capture.
            int batchStart = start;
            updatedCount += MGPurchaseContentsManager.UpdateContentsListExecutor.getDatabaseManager(this.executor)
                    .runWriteTransaction(new MGDatabaseManager.WriteTransactinableRunner() {
                @Override
                public int runTransaction(SQLiteDatabase database) {
                    for (int index = batchStart; index < end; index++) {
                        MGOnlineContentsListItem item = (MGOnlineContentsListItem) resetTargets.get(index);
                        // The in-memory rank is changed inside the transaction, just before the
                        // matching database row is written.
                        item.rank = 0;
                        MGPurchaseContentsManager.UpdateContentsListExecutor.getDatabaseManager(MGPurchaseContentsManager$UpdateContentsListExecutor$15.this.executor)
                                .updatePendingState(database, item.contentsId, 0);
                    }
                    database.setTransactionSuccessful();
                    // Reports how many items this batch covered; the outer loop adds these
                    // together.
                    return end - batchStart;
                }
            });
        }
        // The total is the sum of what runWriteTransaction returned for each batch.
        return updatedCount;
    }
}
