/*
 * Adapts a FutureTask to MGTaskManager.Cancellable, reporting a cancel request exactly when the
 * wrapped task is cancelled; the handler argument is not stored.
 */
package com.talbeza.android.sh_jumpstore.common;

import java.util.concurrent.FutureTask;

public class MGPurchaseContentsManager$UpdateDbSubHandler$2 implements MGTaskManager.Cancellable {
    public final FutureTask task;

    public MGPurchaseContentsManager$UpdateDbSubHandler$2(MGPurchaseContentsManager.UpdateDbSubHandler handler, FutureTask task) {
        this.task = task;
    }

    @Override
    public boolean isCancelRequested() {
        return task.isCancelled();
    }
}
