/*
 * Runnable that starts a user-dependent content list sync through the captured SyncManager each
 * time it is run.
 */
package com.talbeza.android.sh_jumpstore.store;

import com.talbeza.android.sh_jumpstore.sync.SyncConfig;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;

/**
 * ユーザー依存コンテンツリストの同期
 */
public final class StoreUtils$13 implements Runnable {
    public final SyncManager syncManager;

    public StoreUtils$13(SyncManager syncManager) {
        this.syncManager = syncManager;
    }

    @Override
    public void run() {
        // The second startSync argument is always passed as true.
        this.syncManager.startSync(SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND, true);
    }
}
