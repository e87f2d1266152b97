/*
 * Runs when the bookshelf sync finishes. It clears the executor's thread reference and the debug
 * flag, then reports exactly one outcome: cancelled, failed or succeeded. Each outcome is sent
 * both through notifyResult and as an UPDATE_END bookshelf notification carrying the same result.
 */
package com.talbeza.android.sh_jumpstore.common;

import com.talbeza.android.sh_jumpstore.debug_window.DebugWindow;

/** 本棚の同期処理の終了後に結果を通知する処理 */
public class MGPurchaseContentsManager$UpdateContentsListExecutor$3$2 implements Runnable {
    /**
     * The enclosing sync task, used only to reach its executor.
     */
    public final MGPurchaseContentsManager$UpdateContentsListExecutor$3 task;
    /**
     * Whether the sync succeeded; it is checked only when the executor is not cancelled.
     */
    public final boolean success;

    public MGPurchaseContentsManager$UpdateContentsListExecutor$3$2(MGPurchaseContentsManager$UpdateContentsListExecutor$3 task,
            boolean success) {
        this.task = task;
        this.success = success;
    }

    @Override
    public void run() {
        // The thread reference is cleared before any notification, so listeners see the sync as
        // finished.
        MGPurchaseContentsManager.UpdateContentsListExecutor.setThread(task.executor, null);
        DebugWindow.setBookshelfSynced(false);
        // Cancellation is checked first, so a cancelled sync is reported as RESULT_OK_NOUPDATE
        // even when success is true.
        if (task.executor.isCancelled()) {
            // キャンセル操作により中止された
            MGPurchaseContentsManager.UpdateContentsListExecutor.notifyResult(task.executor,
                    MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE, null);
            MGPurchaseContentsManager.UpdateContentsListExecutor.getPurchaseContentsManager(task.executor)
                    .notifyBookShelfUpdate(MGContentsManager.UpdateBookShelfNotificationType.UPDATE_END,
                    MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE);
            return;
        }
        if (!success) {
            MGPurchaseContentsManager.UpdateContentsListExecutor.notifyResult(task.executor,
                    MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_NG_WITH_NETWORK,
                    null);
            MGPurchaseContentsManager.UpdateContentsListExecutor.getPurchaseContentsManager(task.executor)
                    .notifyBookShelfUpdate(MGContentsManager.UpdateBookShelfNotificationType.UPDATE_END,
                    MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_NG_WITH_NETWORK);
            return;
        }
        MGPurchaseContentsManager.UpdateContentsListExecutor.notifyResult(task.executor,
                MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK, null);
        MGPurchaseContentsManager.UpdateContentsListExecutor.getPurchaseContentsManager(task.executor)
                .notifyBookShelfUpdate(MGContentsManager.UpdateBookShelfNotificationType.UPDATE_END,
                MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK);
        //コンテンツリスト更新成功
        MGPurchaseContentsManager.UpdateContentsListExecutor.onUpdateSucceeded(task.executor);
    }
}
