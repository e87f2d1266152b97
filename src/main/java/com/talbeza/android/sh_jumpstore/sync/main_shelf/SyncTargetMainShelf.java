/*
 * Runs main-shelf sync as a sync target that delegates to another sync. After checking
 * preconditions, it asks SyncManager to start a CONTENTSLIST_USER_DEPEND sync and registers a
 * ContentsListSyncEndObserver. On that sync's end, the observer unregisters itself and, on a new
 * background thread, adds purchased contents to the bookshelves. It then maps the outcome onto the
 * listener's Result. The synced flag becomes true only after a successful merge and is cleared by
 * reset. initialize and setRequestInterface must run before canSync or startSync, which
 * dereference the stored managers and the request interface.
 */
package com.talbeza.android.sh_jumpstore.sync.main_shelf;

import android.util.Log;

import com.talbeza.android.sh_jumpstore.bookshelf.ShelfState;
import com.talbeza.android.sh_jumpstore.bookshelf.ShelfUtils;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.sync.SyncConfig;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.sync.SyncNotifyData;
import com.talbeza.android.sh_jumpstore.sync.SyncTargetBase;

import java.util.Observable;
import java.util.Observer;

/**
 * メイン本棚の同期処理クラス。<br>
 *
 */
public class SyncTargetMainShelf implements SyncTargetBase {

    public MGAccountManager accountManager;
    public MGPurchaseContentsManager purchaseContentsManager;
    public NetworkConnection networkConnection;
    /**
     * volatile because it is written from the worker thread started by ContentsListSyncEndObserver
     * and read by isSyncable and isReadyToSync on the caller's thread.
     */
    public volatile boolean synced = false;
    /**
     * Set through setRequestInterface; canSync calls isSuspended on it, so a null here makes
     * canSync throw.
     */
    public volatile SyncManager.SyncManagerRequestInterface requestInterface;
    public SyncManager syncManager;
    public MGDatabaseManager databaseManager;

    /**
     * Main-shelf sync does no network work of its own: it starts a CONTENTSLIST_USER_DEPEND sync
     * and reacts to its end through ContentsListSyncEndObserver.
     */
    @Override
    public void startSync(SyncConfig.SyncType type, final SyncTargetListener listener) {
        // A failed precondition is reported synchronously with a null detail, and nothing is
        // registered with SyncManager.
        if (!canSync()) {
            listener.onSyncResult(Result.RESULT_NG_BAD_CONDITION, null);
            return;
        }
        // A false return is treated as a programming error and thrown rather than reported through
        // the listener, so the listener gets no callback in that case.
        if (!syncManager.requestStartSyncAndAddObserver(SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND, new ContentsListSyncEndObserver(this, listener))) {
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
        // Checks run in order and the first failing one returns false; this one fails while
        // ShelfState.getInitialized() is true, which the log text calls editing the shelf.
        if (ShelfState.getInitialized()) {
            Log.e("PUBLIS", "SyncTargetMainShelf#checkConditionCanSync() editing book shelf");
            return false;
        }
        // Main-shelf sync is held back while a CONTENT sync is running.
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
        if (requestInterface.isSuspended()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isReadyToSync() {
        // Same rule as isSyncable.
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
        // Only five of the nine arguments are kept; fileManager, the two download managers and
        // psVer are not stored.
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
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isForeground() {
        return false;
    }

    @Override
    public int getOrder() {
        return 8;
    }

    @Override
    public int getFlags() {
        return 0;
    }

    @Override
    public void reset() {
        // Clearing synced makes isSyncable and isReadyToSync true again once no account operation
        // blocks.
        synced = false;
    }

    /**
     * ユーザ依存コンテンツ一覧の同期終了を待ち、購入済みコンテンツを本棚へ反映するオブザーバ。
     */
    public static class ContentsListSyncEndObserver implements Observer {

        /**
         * The worker thread reaches syncManager, purchaseContentsManager and databaseManager
         * through this reference.
         */
        public final SyncTargetMainShelf shelf;
        public final SyncTargetBase.SyncTargetListener listener;

        public ContentsListSyncEndObserver(SyncTargetMainShelf shelf, SyncTargetBase.SyncTargetListener listener) {
            this.shelf = shelf;
            this.listener = listener;
        }

        @Override
        public void update(Observable observable, Object data) {
            // The cast assumes every notification carries SyncNotifyData; other states are ignored
            // and leave the observer registered for the next notification.
            final SyncNotifyData notifyData = (SyncNotifyData)data;
            if (notifyData.state != SyncNotifyData.State.SYNC_END) {
                // 同期終了ではない。
                return;
            }

            // Unregistering here means each observer handles a single SYNC_END; every startSync
            // registers a fresh one.
            shelf.syncManager.removeSyncObserver(this);

            // 以降は時間のかかる処理なのでスレッドを分ける
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Both OK results lead to the shelf merge, whether or not the contents list
                    // changed.
                    switch (notifyData.result) {
                    case RESULT_OK:
                    case RESULT_OK_NOUPDATE:
                        // 同期状況に関わらず処理
                        ShelfUtils.addPurchasedToBookshelves(shelf.purchaseContentsManager, shelf.databaseManager, new ShelfUtils.AddToBookshelvesResultListener() {
                            @Override
                            public void onResult(ShelfUtils.Result result) {
                                // synced is set only for OK and NOUPDATE, after the listener is
                                // told; any other merge result maps to RESULT_NG_WITH_DATABASE and
                                // leaves the target syncable.
                                switch (result) {
                                    case RESULT_OK:
                                        listener.onSyncResult(SyncTargetBase.Result.RESULT_OK, null);
                                        shelf.synced = true;
                                        break;
                                    case RESULT_OK_NOUPDATE:
                                        listener.onSyncResult(SyncTargetBase.Result.RESULT_OK_NOUPDATE, null);
                                        shelf.synced = true;
                                        break;
                                    default:
                                        listener.onSyncResult(SyncTargetBase.Result.RESULT_NG_WITH_DATABASE, null);
                                        break;
                                }
                            }
                        });
                        break;
                    // Network and bad-condition failures keep the detail from the contents-list
                    // sync; every other result becomes RESULT_NG.
                    case RESULT_NG_WITH_NETWORK:
                        listener.onSyncResult(SyncTargetBase.Result.RESULT_NG_WITH_NETWORK, notifyData.detail);
                        break;
                    case RESULT_NG_BADCONDITION:
                        listener.onSyncResult(SyncTargetBase.Result.RESULT_NG_BAD_CONDITION, notifyData.detail);
                        break;
                    default:
                        listener.onSyncResult(SyncTargetBase.Result.RESULT_NG, notifyData.detail);
                        break;
                    }
                }
            });
            // Each SYNC_END starts its own low-priority thread; no thread is reused or joined.
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }
}
