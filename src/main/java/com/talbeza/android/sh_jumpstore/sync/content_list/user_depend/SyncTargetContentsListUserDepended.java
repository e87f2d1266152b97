/*
 * Adapts the user-dependent contents-list sync to the SyncTargetBase contract by forwarding the
 * work to the sync tools that MGPurchaseContentsManager hands out. initialize must run first,
 * since it stores the manager and fetches the tools that canSync and startSync then call.
 * startSync checks canSync, asks the tools to sync, and turns their result into the
 * SyncTargetBase.Result of the same name for the caller's listener. It claims only the
 * CONTENTSLIST_USER_DEPEND type and reports no need for interval, launch, resume or background
 * sync.
 */
package com.talbeza.android.sh_jumpstore.sync.content_list.user_depend;

import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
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
 * ユーザー依存のコンテンツ一覧を同期する
 * 同期処理は MGPurchaseContentsManager.ContentsManagerToolsForSync に委譲する
 */
public class SyncTargetContentsListUserDepended implements SyncTargetBase {

    /**
     * Set only by initialize; volatile so that a thread other than the initializing one sees the
     * stored reference.
     */
    public volatile MGPurchaseContentsManager                          purchaseContentsManager;
    /**
     * Fetched from purchaseContentsManager during initialize; canSync and startSync both
     * dereference it, so initialize must be called before either of them.
     */
    public volatile MGPurchaseContentsManager.ContentsManagerToolsForSync contentsManagerTools;

    @Override
    public boolean isSyncTypeSupported(SyncConfig.SyncType syncType) {
        return syncType == SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND;
    }

    /**
     * Left empty, so this target keeps no request interface and never consults SyncManager about
     * cancellation or suspension.
     */
    @Override
    public void setRequestInterface(SyncManager.SyncManagerRequestInterface requestInterface) {
    }

    /**
     * Only the purchase-contents manager is used; the other managers and the client id are
     * ignored.
     */
    @Override
    public void initialize(MGFileManager       fileManager,
                                                    MGPurchaseContentsManager purchaseContentsManager, MGDatabaseManager databaseManager,
                                                    MGAccountManager accountManager, NetworkConnection networkConnection,
                                                    MGDownloadManager downloadManager, MGDownloadServiceManager downloadServiceManager,
                                                    SyncManager syncManager, String clientId) {
        this.purchaseContentsManager = purchaseContentsManager;
        this.contentsManagerTools    = this.purchaseContentsManager.getToolsForSync();
    }

    /**
     * 同期処理
     */
    @Override
    public void startSync(final SyncConfig.SyncType callFrom, SyncTargetBase.SyncTargetListener listener) {
        // When the tools report they cannot start, the listener gets RESULT_NG_BAD_CONDITION with
        // a null response right away and no sync is requested.
        if (true != this.canSync()) {
            listener.onSyncResult(SyncTargetBase.Result.RESULT_NG_BAD_CONDITION, null);
            return;
        }

        this.contentsManagerTools.syncContents(new MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener() {
            // 同期処理の結果
            @Override
            public void onContentsSyncResult(MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result response, MGConnectionManager.MGResponse error) {
                // Each tool result is passed on as the SyncTargetBase result of the same name, and
                // the error response is handed through unchanged.
                switch (response) {
                    case RESULT_OK:
                        listener.onSyncResult(SyncTargetBase.Result.RESULT_OK, error);
                        break;
                    case RESULT_OK_NOUPDATE:
                        listener.onSyncResult(SyncTargetBase.Result.RESULT_OK_NOUPDATE, error);
                        break;
                    case RESULT_NG:
                        // 通信系では無い
                        listener.onSyncResult(SyncTargetBase.Result.RESULT_NG, error);
                        break;
                    case RESULT_NG_WITH_NETWORK:
                        listener.onSyncResult(SyncTargetBase.Result.RESULT_NG_WITH_NETWORK, error);
                        break;
                    case RESULT_NG_WITH_DATABASE:
                        listener.onSyncResult(SyncTargetBase.Result.RESULT_NG_WITH_DATABASE, error);
                        break;
                }
            }
        });
    }

    // 同期可能かどうかを ContentsManagerToolsForSync に問い合わせる
    // @return trueの時に同期可能
    @Override
    public boolean canSync() {
        if (true != this.contentsManagerTools.canStartSync()) {
            return false;
        }
        return true;
    }

    /**
     * All timing getters below return false or 0, so this target asks for no interval, launch,
     * resume or background sync.
     */
    @Override
    public boolean runIntervalSync() {
        return false;
    }

    @Override
    public int getIntervalSyncPeriod() {
        return 0;
    }

    @Override
    public boolean needsLaunchSync() {
        return false;
    }

    @Override
    public int getLaunchSyncDelay() {
        return 0;
    }

    @Override
    public boolean needsResumeSync() {
        return false;
    }

    @Override
    public int getResumeSyncOrder() {
        return 0;
    }

    @Override
    public boolean needsBackgroundSync() {
        return false;
    }

    @Override
    public int getBackgroundSyncDelay() {
        return 0;
    }

}
