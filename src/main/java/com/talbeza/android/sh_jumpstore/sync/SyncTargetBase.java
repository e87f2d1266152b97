package com.talbeza.android.sh_jumpstore.sync;

import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;

/**
 * One kind of sync that SyncManager runs (see SyncConfig).
 */
public interface SyncTargetBase {

    enum Result {
        RESULT_OK,
        RESULT_OK_NOUPDATE,
        RESULT_NG,
        RESULT_NG_BAD_CONDITION,
        RESULT_NG_WITH_NETWORK,
        RESULT_NG_WITH_DATABASE
    }

    /** Told once when a sync of the target ends. */
    interface SyncTargetListener {
        void onSyncResult(Result result, MGConnectionManager.MGResponse response);
    }

    void initialize(MGFileManager fileManager, MGPurchaseContentsManager purchaseContentsManager,
            MGDatabaseManager databaseManager, MGAccountManager accountManager, NetworkConnection networkConnection,
            MGDownloadManager downloadManager, MGDownloadServiceManager downloadServiceManager,
            SyncManager syncManager, String psVer);

    void setRequestInterface(SyncManager.SyncManagerRequestInterface requestInterface);

    boolean isSyncTypeSupported(SyncConfig.SyncType type);

    /** Whether the conditions allow a sync now. */
    boolean canSync();

    void startSync(SyncConfig.SyncType type, SyncTargetListener listener);

    /**
     * Lets a target that syncs only once (the main shelf) sync again; the other targets keep no
     * such state.
     */
    default void reset() {
    }
}
