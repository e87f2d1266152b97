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

    /**
     * Only the first three values share ordinals with SyncNotifyData.Result. That enum inserts
     * RESULT_NG_ALREADY_STARTED at 3, and it spells the bad-condition value differently.
     */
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

    // ---- when SyncManager syncs the target by itself (none by default) ----

    /** Runs the target's interval sync; SyncManager calls it every getIntervalSyncPeriod. */
    default boolean runIntervalSync() {
        // This default and the 0 from getIntervalSyncPeriod (meaning none) together describe a
        // target with no interval sync. Override both together.
        return false;
    }

    /** Milliseconds between interval syncs; 0 for none. */
    default int getIntervalSyncPeriod() {
        return 0;
    }

    /** Whether the type syncs once getLaunchSyncDelay has passed after syncs start. */
    default boolean needsLaunchSync() {
        return false;
    }

    /** Seconds from the start of syncs to the launch sync. */
    default int getLaunchSyncDelay() {
        // Seconds, unlike getIntervalSyncPeriod, which is in milliseconds. 5 here means five
        // seconds, while 5 there means five milliseconds.
        return 0;
    }

    /** Whether the type syncs when syncs resume (no Activity pauses them any longer). */
    default boolean needsResumeSync() {
        return false;
    }

    /** Resume syncs start in ascending order of this value. */
    default int getResumeSyncOrder() {
        return 0;
    }

    default boolean needsBackgroundSync() {
        return false;
    }

    /**
     * No unit is stated here. The sibling timings differ (launch delay in seconds, interval period
     * in milliseconds), so a value cannot be carried between them.
     */
    default int getBackgroundSyncDelay() {
        return 0;
    }

    // ---- further members the targets answer ----

    default boolean isEnabled() {
        // Each member from here on answers false or 0 unless a target overrides it.
        return false;
    }

    default boolean isSyncBlocked() {
        return false;
    }

    default int getTimeout() {
        return 0;
    }

    default int getMinInterval() {
        return 0;
    }

    default int getPriority() {
        return 0;
    }

    default int getMaxConcurrency() {
        return 0;
    }

    default boolean requiresNetwork() {
        return false;
    }

    default boolean isExclusive() {
        return false;
    }

    default boolean needsConfirmation() {
        return false;
    }

    default boolean isSyncable() {
        return false;
    }

    default boolean isReadyToSync() {
        return false;
    }

    default int getRetryCount() {
        return 0;
    }

    default int getMaxRetryCount() {
        return 0;
    }

    default boolean isForeground() {
        return false;
    }

    default int getOrder() {
        return 0;
    }

    default int getFlags() {
        return 0;
    }
}
