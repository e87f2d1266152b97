/*
 * Inside one write transaction, it copies the keys of the list items and the pending items, each
 * under its own lock, into a keep set. It then walks the given items and removes from the cache
 * every item that is neither download-ready nor in the keep set. Finally it deletes those items
 * from the database. The transaction is marked successful only when at least one item was deleted.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * リストにも保留中にも含まれず、ダウンロード済みでもないアイテムをキャッシュとDBから削除する
 *
 * @return 削除数 キャッシュにアイテムがなかった場合-1
 */
public class MGPurchaseContentsManager$UpdateContentsListExecutor$16
        implements MGContentsManager.ContentsListOperationRunner {
    public final MGPurchaseContentsManager.UpdateContentsListExecutor executor;

    public MGPurchaseContentsManager$UpdateContentsListExecutor$16(MGPurchaseContentsManager.UpdateContentsListExecutor executor) {
        this.executor = executor;
    }

    @Override
    public int run(List<MGOnlineContentsListItem> items) {
        // DBのトランザクションで囲む
        return MGPurchaseContentsManager.UpdateContentsListExecutor.getDatabaseManager(this.executor)
                .runWriteTransaction(new MGDatabaseManager.WriteTransactinableRunner() {
            @Override
            public int runTransaction(SQLiteDatabase database) {
                // Keys are copied so that each lock is held only while copying, not during the
                // loop that follows.
                List keepKeys = new ArrayList<>();
                synchronized (MGPurchaseContentsManager.UpdateContentsListExecutor.getListLock(MGPurchaseContentsManager$UpdateContentsListExecutor$16.this.executor)) {
                    keepKeys.addAll(MGPurchaseContentsManager.UpdateContentsListExecutor.getListItems(MGPurchaseContentsManager$UpdateContentsListExecutor$16.this.executor)
                            .keySet());
                }
                synchronized (MGPurchaseContentsManager.UpdateContentsListExecutor.getPendingLock(MGPurchaseContentsManager$UpdateContentsListExecutor$16.this.executor)) {
                    keepKeys.addAll(MGPurchaseContentsManager.UpdateContentsListExecutor.getPendingItems(MGPurchaseContentsManager$UpdateContentsListExecutor$16.this.executor)
                            .keySet());
                }
                List<String> deleteCandidates = new ArrayList<>();
                for (MGOnlineContentsListItem item : items) {
                    MGOnlineContentsListItem onlineItem = MGContentsManager.onlineItemCache.getTotalItem(item.contentsId);
                    // アイテムがない場合はシステムエラー
                    if (onlineItem == null) {
                        // Returns before setTransactionSuccessful is called. Cache entries already
                        // removed for earlier items in the loop are not put back.
                        return -1;
                    }
                    // DLデータがあるもの、Listで提供されているもの、保留中のものは消さない
                    if (MGContentsManager.isDownloadReady(onlineItem.contentsId) || keepKeys.contains(onlineItem.contentsId)) {
                        continue;
                    }
                    // Copied into a local variable so the anonymous operator below can capture it.
                    String contentsId = onlineItem.contentsId;
                    // OnlineCacheからも削除
                    MGContentsManager.onlineItemCache.applyToMaps(new OnlineContentsItemCache.CacheOperator() {
                        @Override
                        public void apply(Map<String, MGOnlineContentsListItem> totalItemMap,
                                Map<String, MGOnlineContentsListItem> userItemMap) {
                            // Only the total map loses the entry; the user map is left unchanged.
                            totalItemMap.remove(contentsId);
                        }
                    });
                    deleteCandidates.add(contentsId);
                }
                int deleteSize = deleteCandidates.size();
                // With zero candidates, nothing is deleted, the transaction is not marked
                // successful, and the method returns 0.
                if (deleteSize > 0) {
                    MGPurchaseContentsManager.UpdateContentsListExecutor.getDatabaseManager(MGPurchaseContentsManager$UpdateContentsListExecutor$16.this.executor)
                            .deleteContents(database, deleteCandidates);
                    database.setTransactionSuccessful();
                }
                return deleteSize;
            }
        });
    }
}
