package com.talbeza.android.sh_jumpstore.sync.main_shelf;

import android.util.Log;

import com.talbeza.android.sh_jumpstore.bookshelf.ShelfState;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.sync.SyncConfig;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.sync.SyncTargetBase;

/**
 * メイン本棚の同期処理クラス。<br>
 *
 */
public class SyncTargetMainShelf implements SyncTargetBase {

    public MGAccountManager accountManager;
    public MGPurchaseContentsManager purchaseContentsManager;
    public NetworkConnection networkConnection;
    public volatile boolean synced = false;
    public volatile SyncManager.SyncManagerRequestInterface requestInterface;
    public SyncManager syncManager;
    public MGDatabaseManager databaseManager;

    /**
     * Main-shelf sync does no network work of its own: it starts a CONTENTSLIST_USER_DEPEND sync
     * and reacts to its end through SyncTargetMainShelf$1.
     */
    @Override
    public void startSync(SyncConfig.SyncType type, final SyncTargetListener listener) {
        if (!canSync()) {
            listener.onSyncResult(Result.RESULT_NG_BAD_CONDITION, null);
            return;
        }
        // A false return here is treated as a programming error and thrown, not reported to the
        // listener, so the listener gets no result in that case.
        if (!syncManager.requestStartSyncAndAddObserver(SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND, new SyncTargetMainShelf$1(this, listener))) {
            throw new IllegalStateException("SyncTargetMainShelf#doSync() SyncManager#requestStartSyncAndAddObserver() returned false");
        }
    }

    @Override
    public boolean isSyncable() {
        // Syncable only while no account operation blocks and this target has not yet succeeded;
        // reset reopens it.
        return (accountManager.getBlockingOperation() == null) && (!synced);
    }

    @Override
    public boolean canSync() {
        if (ShelfState.getInitialized()) {
            Log.e("PUBLIS", "SyncTargetMainShelf#checkConditionCanSync() editing book shelf");
            return false;
        }
        if (syncManager.isSyncing(SyncConfig.SyncType.CONTENT)) {
            return false;
        }
        if (accountManager.getBlockingOperation() != null) {
            return false;
        }
        if (purchaseContentsManager.isUpdatingContents()) {
            return false;
        }
        if (com.talbeza.android.sh_jumpstore.common.MGConnectionManager.isNetworkOffline()) {
            return false;
        }
        // requestInterface is only set through setRequestInterface; if it was never called, this
        // throws.
        if (requestInterface.isSuspended()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isReadyToSync() {
        return (accountManager.getBlockingOperation() == null) && (!synced);
    }

    @Override
    public boolean isSyncTypeSupported(SyncConfig.SyncType type) {
        return type == SyncConfig.SyncType.MAIN_SHELF;
    }

    @Override
    public void initialize(MGFileManager fileManager, MGPurchaseContentsManager purchaseContentsManager, MGDatabaseManager databaseManager,
                           MGAccountManager accountManager, NetworkConnection networkConnection, MGDownloadManager downloadManager,
                           MGDownloadServiceManager downloadServiceManager, SyncManager syncManager, String psVer) {
        this.accountManager = accountManager;
        this.purchaseContentsManager = purchaseContentsManager;
        this.networkConnection = networkConnection;
        this.syncManager = syncManager;
        this.databaseManager = databaseManager;
    }

    @Override
    public void setRequestInterface(SyncManager.SyncManagerRequestInterface requestInterface) {
        this.requestInterface = requestInterface;
    }

    @Override
    public int getRetryCount() {
        return 0;
    }

    @Override
    public int getMaxRetryCount() {
        // The limit is Integer.MAX_VALUE, so retries are effectively unbounded, and the reported
        // count is always 0.
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isForeground() {
        return false;
    }

    @Override
    public int getOrder() {
        // Order value 8 sets where this target runs relative to other sync targets.
        return 8;
    }

    @Override
    public int getFlags() {
        return 0;
    }

    @Override
    public void reset() {
        // Clearing synced lets isSyncable and isReadyToSync return true again once no account
        // operation blocks.
        synced = false;
    }
}
