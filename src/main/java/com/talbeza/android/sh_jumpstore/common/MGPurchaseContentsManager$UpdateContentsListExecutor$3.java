/*
 * Runs a two-stage sync for an UpdateContentsListExecutor and reports one boolean outcome on the
 * executor's main handler. run() checks cancellation first, then calls runSync; a success result
 * there starts runFollowUpSync, and true is posted only when both stages succeed. Each failure or
 * cancellation branch posts false through the same $3$2 runnable, so the main-handler side sees
 * one result for each path through the listeners.
 */
package com.talbeza.android.sh_jumpstore.common;

import com.talbeza.android.sh_jumpstore.sync.contents.SyncTargetContents;

public class MGPurchaseContentsManager$UpdateContentsListExecutor$3 implements Runnable {
    // 非staticな内部クラスのため、このUpdateContentsListExecutor$3が参照するUpdateContentsListExecutorを保持しておく
    public final MGPurchaseContentsManager.UpdateContentsListExecutor executor;

    public MGPurchaseContentsManager$UpdateContentsListExecutor$3(MGPurchaseContentsManager.UpdateContentsListExecutor executor) {
        this.executor = executor;
    }

    /**
     * Static helper used by the nested listeners: it wraps this task and the outcome in a $3$2 and
     * posts it to the executor's main handler, so the result is handled through that handler
     * rather than directly inside the sync callback.
     */
    public static void postResult(MGPurchaseContentsManager$UpdateContentsListExecutor$3 task, final boolean isSuccess) {
        MGPurchaseContentsManager.UpdateContentsListExecutor.getMainHandler(task.executor).post(
                new MGPurchaseContentsManager$UpdateContentsListExecutor$3$2(task, isSuccess));
    }

    @Override
    public void run() {
        // Cancellation before any sync starts posts false at once; it posts directly instead of
        // through postResult, with the same effect.
        if(executor.isCancelled()){
            MGPurchaseContentsManager.UpdateContentsListExecutor.getMainHandler(executor).post(
                    new MGPurchaseContentsManager$UpdateContentsListExecutor$3$2(this, false));
        }else {
            MGPurchaseContentsManager.UpdateContentsListExecutor.runSync(executor, new SyncTargetContents.SyncListener() {
                @Override
                public void onSyncResult(SyncTargetContents.SyncListener holder, SyncTargetContents.SyncListener.Result result, MGConnectionManager.MGResponse response) {

                    // Checked again because cancellation may be requested while the first sync
                    // runs; in that case the follow-up sync is never started.
                    if(executor.isCancelled()){
                        postResult(MGPurchaseContentsManager$UpdateContentsListExecutor$3.this, false);
                        return;
                    }

                    // ordinal 0, 1 の結果は成功
                    int ordinal = result.ordinal();
                    // Any other result, e.g. ordinal 2, posts false and skips the follow-up sync.
                    if (ordinal != 0 && ordinal != 1) {
                        postResult(MGPurchaseContentsManager$UpdateContentsListExecutor$3.this, false);
                    } else {
                        // The follow-up sync starts only after the first stage succeeded; its
                        // listener does not check isCancelled, so its outcome is posted as it is.
                        MGPurchaseContentsManager.UpdateContentsListExecutor.runFollowUpSync(executor, new SyncTargetContents.SyncListener() {
                            @Override
                            public void onSyncResult(SyncTargetContents.SyncListener holder, SyncTargetContents.SyncListener.Result result, MGConnectionManager.MGResponse response) {
                                int ordinal = result.ordinal();
                                // Same test as the first stage: true is posted only when this
                                // ordinal is also 0 or 1.
                                if (ordinal != 0 && ordinal != 1) {
                                    postResult(MGPurchaseContentsManager$UpdateContentsListExecutor$3.this, false);
                                } else {
                                    postResult(MGPurchaseContentsManager$UpdateContentsListExecutor$3.this, true);
                                }
                            }
                        });
                    }
                }
            } );
        }
    }
}
