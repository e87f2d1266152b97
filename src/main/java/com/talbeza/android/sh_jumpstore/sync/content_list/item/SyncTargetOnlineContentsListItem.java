/*
 * Runs the online contents-list sync for the CONTENTSLIST_USER_DEPEND and
 * CONTENTSLIST_CONTENTS_LIST_ITEM types by delegating to the sync tools of the purchase contents
 * manager. startSync checks canSync, raises the syncInProgress flag and starts syncContents. Its
 * result callback maps each of the five result codes to the same-named SyncTargetBase result and
 * clears the flag. canSync combines that flag, the shelf state and the tools' idle state to refuse
 * overlapping runs. initialize must be called before startSync or canSync, since both use the
 * tools it fetches.
 */
package com.talbeza.android.sh_jumpstore.sync.content_list.item;

import com.talbeza.android.sh_jumpstore.bookshelf.ShelfState;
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

public class SyncTargetOnlineContentsListItem implements SyncTargetBase {
    public volatile MGPurchaseContentsManager contentsManager;
    public volatile MGPurchaseContentsManager.ContentsManagerToolsForSync contentsManagerTools;
    /**
     * Set before syncContents starts and cleared in its result callback; it is volatile so that
     * canSync, on whatever thread it runs, sees the write made in the callback.
     */
    public volatile boolean syncInProgress;

    public SyncTargetOnlineContentsListItem() { }

    @Override
    public boolean isEnabled() {
        // Returns false regardless of any state held by this target.
        return false;
    }

    @Override
    public void initialize(final MGFileManager fileManager,
                      final MGPurchaseContentsManager contentsManager,
                      final MGDatabaseManager databaseManager,
                      final MGAccountManager accountManager,
                      final NetworkConnection networkConnection,
                      final MGDownloadManager downloadManager,
                      final MGDownloadServiceManager downloadServiceManager,
                      final SyncManager syncManager,
                      final String productId) {
        this.contentsManager = contentsManager;
        // The tools are fetched once here and reused for every sync and idle check; a null
        // contentsManager would throw NullPointerException at this call.
        this.contentsManagerTools = this.contentsManager.getToolsForSync();
    }

    @Override
    public void setRequestInterface(SyncManager.SyncManagerRequestInterface syncManagerRequestInterface) {
        // ignored
    }

    @Override
    public boolean isSyncTypeSupported(SyncConfig.SyncType type) {
        switch (type) {
            case CONTENTSLIST_USER_DEPEND:
            case CONTENTSLIST_CONTENTS_LIST_ITEM:
                return true;
            default:
                return false;
        }

    }

    @Override
    public int getTimeout() {
        return 0;
    }

    @Override
    public int getMinInterval() {
        return 0;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public void startSync(final SyncConfig.SyncType type, final SyncTargetListener listener) {
        if (!canSync()) {
            // 同期可能な状態ではないので処理を開始できない
            listener.onSyncResult(SyncTargetBase.Result.RESULT_NG_BAD_CONDITION, null);
            return;
        }

        // Raised before the sync starts, so a second startSync arriving before the callback fails
        // canSync and gets RESULT_NG_BAD_CONDITION.
        syncInProgress = true;

        this.contentsManagerTools.syncContents(new MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener() {
            @Override
            public void onContentsSyncResult(final Result result, final MGConnectionManager.MGResponse response) {
                // A result outside these five cases sends nothing to the listener, though the flag
                // below is still cleared.
                switch (result) {
                    case RESULT_OK:
                        listener.onSyncResult(SyncTargetBase.Result.RESULT_OK, response);
                        break;
                    case RESULT_NG:
                        listener.onSyncResult(SyncTargetBase.Result.RESULT_NG, response);
                        break;
                    case RESULT_OK_NOUPDATE:
                        listener.onSyncResult(SyncTargetBase.Result.RESULT_OK_NOUPDATE, response);
                        break;
                    case RESULT_NG_WITH_DATABASE:
                        listener.onSyncResult(SyncTargetBase.Result.RESULT_NG_WITH_DATABASE, response);
                        break;
                    case RESULT_NG_WITH_NETWORK:
                        listener.onSyncResult(SyncTargetBase.Result.RESULT_NG_WITH_NETWORK, response);
                        break;
                }
                // The flag is cleared only here, so if the callback never arrives, canSync keeps
                // returning false.
                syncInProgress = false;
            }
        });
    }

    @Override
    public boolean canSync() {
        // 同時実行はNGとする
        if (syncInProgress) {
            return false;
        }

        // 初期化中はNG
        if (ShelfState.getInitialized()) {
            // Refused whenever ShelfState.getInitialized() returns true.
            return false;
        }

        // Once both guards pass, the tools' own idle state decides whether a sync may start.
        return contentsManagerTools.isSyncIdle();
    }

    @Override
    public int getMaxConcurrency() {
        return 0;
    }

    @Override
    public boolean requiresNetwork() {
        return false;
    }

    @Override
    public boolean isExclusive() {
        return false;
    }


    @Override
    public boolean needsConfirmation() {
        return false;
    }
}
