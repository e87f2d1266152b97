/*
 * Downloads, in one batch, the books on the main shelf when the sync manager asks for the
 * DOWNLOAD_CONTENT_ALL sync type. startSync first registers an observer on the download service
 * manager, then refreshes and sorts the main shelf and hands the shelf's book names to
 * BookshelfBatchDownload, along with a cancel check that asks the request interface. While the
 * observer is registered, each finished download makes it request another DOWNLOAD_CONTENT_ALL
 * sync if the device is online. Both initialize and setRequestInterface must run before startSync,
 * because the batch download and the cancel check use the managers and the request interface they
 * store.
 */
package com.talbeza.android.sh_jumpstore.sync.batchdownload;

import com.talbeza.android.sh_jumpstore.bookshelf.Bookshelf;
import com.talbeza.android.sh_jumpstore.bookshelf.BookshelfBatchDownload;
import com.talbeza.android.sh_jumpstore.bookshelf.BookshelfDB;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.sync.SyncConfig;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.sync.SyncTargetBase;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 未ダウンロードのコンテンツを一括ダウンロードする
 *
 */
public class SyncTargetDownloadContents implements SyncTargetBase {
    //
    //fields
    //

    public MGPurchaseContentsManager purchaseManager;
    public MGDatabaseManager databaseManager;
    public MGFileManager fileManager;
    public MGDownloadServiceManager downloadServiceManager;
    public SyncManager syncManager;
    /**
     * Set only by setRequestInterface; startSync and isSyncBlocked both dereference it, so it must
     * be set before either is called.
     */
    public SyncManager.SyncManagerRequestInterface syncManagerRequest;

    //
    //operations
    //

    // ====================================
    // From SyncTargetBase
    // ====================================

    @Override
    public boolean canSync() {
        return true;
    }

    /**
     * Keeps only the file, purchase, database and download service managers and the sync manager;
     * the account manager, network connection, download manager and product id are not stored.
     */
    @Override
    public void initialize(
        final MGFileManager fileManager,
        final MGPurchaseContentsManager purchaseManager,
        final MGDatabaseManager databaseManager,
        final MGAccountManager accountManager,
        final NetworkConnection networkConnection,
        final MGDownloadManager downloadManager,
        final MGDownloadServiceManager downloadServiceManager,
        final SyncManager syncManager,
        final String productId) {
        this.databaseManager = databaseManager;
        this.purchaseManager = purchaseManager;
        this.fileManager = fileManager;
        this.downloadServiceManager = downloadServiceManager;
        this.syncManager = syncManager;
    }

    @Override
    public void setRequestInterface(SyncManager.SyncManagerRequestInterface syncManagerRequestInterface) {
        this.syncManagerRequest = syncManagerRequestInterface;
    }

    @Override
    public boolean isSyncTypeSupported(SyncConfig.SyncType type) {
        // Only DOWNLOAD_CONTENT_ALL is accepted, which is the same type the observer in startSync
        // requests after each finished download.
        return type == SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL;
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
        // A new observer is created on each call, so each startSync adds and later removes its own
        // instance.
        Observer downloadServiceManagerObserver = new Observer() {
            @Override
            public void update(Observable o, Object arg){
                if (arg instanceof ObserverNotificationInfo) {
                    ObserverNotificationInfo o_info = (ObserverNotificationInfo)arg;
                    if (o_info.observerType == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
                        if (o_info.observerType == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
                            // 書籍のダウンロードが完了した場合のみ次へ進む
                            if (!((ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED == o_info.downloadingInfo.notifyType) ||
                                    (ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE == o_info.downloadingInfo.notifyType))) {
                                return;
                            }
                        }
                        // ダウンロード完了後にすぐにコンテンツ同期を行う
                        if (!MGConnectionManager.isNetworkOffline()) {
                            // Skipped when MGConnectionManager reports the network offline, so a
                            // download that finishes without a network requests no follow-up sync.
                            syncManager.startSync(SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL);
                        }
                    }

                }
            }
        };

        // 監視開始
        downloadServiceManager.addObserver(downloadServiceManagerObserver);


        // The shelf is refreshed, the database cache rebuilt and the books sorted before the names
        // are read, so the batch receives the names in the shelf's current sorted order.
        Bookshelf shelf = BookshelfDB.getInstance().getMainShelf();
        shelf.refreshBooks(false); // 本棚更新
        // DBキャッシュを更新する
        BookshelfDB.getInstance().refreshCache();
        shelf.sortBooks();
        ArrayList<String> omakeBookNames = shelf.getBookNames();

        // 一括ダウンロード実行
        BookshelfBatchDownload batchProc = new BookshelfBatchDownload(purchaseManager, databaseManager, fileManager, syncManager, syncManagerRequest.getContext());
        // The cancel check forwards to the request interface with the type given to startSync, so
        // cancelling that sync type is what stops the batch; once downloadBatch returns, the
        // observer is removed and RESULT_OK is reported, whether or not a cancel was requested.
        batchProc.downloadBatch(omakeBookNames,
            new MGTaskManager.Cancellable() {
            @Override
            public boolean isCancelRequested() {
                return syncManagerRequest.isCancelRequested(type);
            }
        });

        // 監視終了
        downloadServiceManager.deleteObserver(downloadServiceManagerObserver);

        // 同期完了の旨を通知
        listener.onSyncResult(SyncTargetBase.Result.RESULT_OK, null);
    }

    @Override
    public boolean isSyncBlocked() {
        // Reports blocked for as long as the request interface says the sync manager is suspended.
        return syncManagerRequest.isSuspended();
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
