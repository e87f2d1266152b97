/*
 * Implements the sync hooks that MGPurchaseContentsManager uses to decide whether a contents-list
 * sync may run and to start one. Readiness is judged under the shared contents read lock plus the
 * manager's cover lock object. A sync is refused while the network connection reports connecting
 * or a contents update is in progress. syncContents takes the write lock instead, re-checks
 * readiness and opens a contents update when none is running. Only after releasing the locks does
 * it send the user contents list request, whose callback is told whether this call began the
 * update.
 */
package com.talbeza.android.sh_jumpstore.common;

import com.talbeza.android.sh_jumpstore.common.connect.UserContentsListConnect;

public class MGPurchaseContentsManager$20 implements MGPurchaseContentsManager.ContentsManagerToolsForSync {
    public MGPurchaseContentsManager$20(MGPurchaseContentsManager manager) {
        this$0 = manager;
    }
    public final MGPurchaseContentsManager this$0;

    @Override
    public boolean isSyncIdle(){
        if (MGPurchaseContentsManager.getNetworkConnection(this$0).isConnecting()) {
            return false;
        }

        MGContentsManager.contentsReadLock.lock();
        try {
            synchronized (MGPurchaseContentsManager.getCoverLockObject(this$0)) {
                if (this$0.isUpdatingContents()) {
                    return false;
                }
            }
        } finally {
            MGContentsManager.contentsReadLock.unlock();
        }
        return true;
    }

    @Override
    public boolean requestSync(MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener listener){
        // Stores the listener on the manager and marks the connection as connecting, so later
        // readiness checks see a connection in progress; this always returns true.
        MGPurchaseContentsManager.setSyncListener(this$0, listener);
        MGPurchaseContentsManager.getNetworkConnection(this$0).setConnecting(true);
        return true;
    }

    @Override
    public boolean canStartSync() {
        if (MGPurchaseContentsManager.getNetworkConnection(this$0).isConnecting()) {
            return false;
        }

        MGContentsManager.contentsReadLock.lock();
        try {
            synchronized (MGPurchaseContentsManager.getCoverLockObject(this$0)) {
                if (this$0.isUpdatingContents()) {
                    return false;
                }
            }
        } finally {
            MGContentsManager.contentsReadLock.unlock();
        }
        return true;
    }

    @Override
    public boolean syncContents(MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener listener) {
        boolean isNewlyUpdating = false;

        MGContentsManager.contentsWriteLock.lock();
        try {
            synchronized (MGPurchaseContentsManager.getCoverLockObject(this$0)) {
                // Readiness is re-checked while the write lock and cover lock are held; a refused
                // call reports RESULT_NG with a null response to the listener and returns false.
                if (!isSyncIdle()) {
                    listener.onContentsSyncResult(MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_NG, null);
                    return false;
                }

                // isNewlyUpdating becomes true only when this call begins the update, and the list
                // request callback receives that flag.
                if (!this$0.isUpdatingContents()) {
                    this$0.beginContentsUpdate();
                    MGPurchaseContentsManager.getMainHandler(this$0).post(new MGPurchaseContentsManager$20$1(this));
                    isNewlyUpdating = true;
                }
            }
        } finally {
            MGContentsManager.contentsWriteLock.unlock();
        }

        // The network request is built and sent after the write lock is released, so neither lock
        // is held while it runs.
        UserContentsListConnect connect = new UserContentsListConnect(MGPurchaseContentsManager.getAccountManager(this$0), MGPurchaseContentsManager.getDatabaseManager(this$0), this$0.deviceId);
        connect.requestUserContentsList(new MGPurchaseContentsManager$20$2(this, isNewlyUpdating, listener));
        return true;
    }
}
