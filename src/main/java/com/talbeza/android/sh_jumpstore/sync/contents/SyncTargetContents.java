/*
 * Runs the CONTENT sync target: it holds the managers passed to initialize, builds bookshelf and
 * contents-info child syncers on demand, and hands the work of startSync to a
 * CONTENTSLIST_CONTENTS_LIST_ITEM sync run by SyncManager. startSync first applies
 * checkConditionCanSync2, then registers a one-shot observer, then starts that sync. When the
 * observer sees SYNC_END, it unregisters itself and maps the outcome through notifyResult to the
 * caller's listener. runIntervalSync instead drives the two child syncers directly, and both share
 * the cancellable, which asks the request interface whether CONTENT sync should stop.
 */
package com.talbeza.android.sh_jumpstore.sync.contents;

import android.util.Log;

import com.talbeza.android.sh_jumpstore.bookshelf.ShelfState;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.sync.SyncConfig;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.sync.SyncNotifyData;
import com.talbeza.android.sh_jumpstore.sync.SyncTargetBase;
import com.talbeza.android.sh_jumpstore.sync.contents.bookshelf.BookShelfSync;
import com.talbeza.android.sh_jumpstore.sync.contents.contentsinfo.ContentsInfoSync;

import java.util.Observable;
import java.util.Observer;

/**
 * Contentsのサーバーとのsyncに関する処理をまとめたクラス
 */
public class SyncTargetContents implements SyncTargetBase {

    /** Shelf関連の同期 */
    public volatile BookShelfSync bookShelfSync;

    /** コンテンツ情報の同期 **/
    public volatile ContentsInfoSync contentsInfoSync;

    /** SyncManagerからのリクエストを受け付けるinterface */
    public volatile SyncManager.SyncManagerRequestInterface requestInterface;

    /** 同期処理のキャンセル判定 */
    public final MGTaskManager.Cancellable cancellable = new MGTaskManager.Cancellable() {
        // Reports no cancellation until setRequestInterface has supplied an interface; after that
        // it always asks about the CONTENT sync type, whichever child is polling.
        @Override
        public boolean isCancelRequested() {
            if ( null == requestInterface ) {
                return false;
            }
            else {
                return requestInterface.isCancelRequested(SyncConfig.SyncType.CONTENT);
            }
        }
    };

    /** ファイル管理 */
    public volatile MGFileManager fileManager;

    /** 各種マネージャ */
    public volatile MGPurchaseContentsManager      purchaseContentsManager;
    /**
     * These references are set only by initialize, so it must run before needsLaunchSync,
     * needsResumeSync, canSync or startSync dereference them.
     */
    public volatile MGDatabaseManager              databaseManager;
    public volatile MGAccountManager               accountManager;
    public volatile MGDownloadManager downloadManager;
    public volatile MGDownloadServiceManager downloadServiceManager;
    public volatile NetworkConnection              networkConnection;

    /**
     * Used both to check which other syncs are running and to run and observe the contents-list
     * sync that startSync waits on.
     */
    public volatile SyncManager                    syncManager;
    public volatile String                         clientId;

    /**
     * SyncTargetContents上で動作する子Contentsの登録
     */
    public interface SyncTargetContentsChild {

        /**
         * Every default in this interface is a no-op or returns false, so an implementation need
         * override only cancelSync and the steps it supports.
         */
        default void initialize(MGFileManager fileManager, MGPurchaseContentsManager purchaseContentsManager,
                                MGDatabaseManager databaseManager, MGAccountManager accountManager,
                                NetworkConnection networkConnection, MGDownloadManager downloadManager,
                                MGDownloadServiceManager downloadServiceManager, SyncManager syncManager,
                                String memberId, String appId, String deviceId) {
        }

        /** The child's sync stops when the cancellable asks so. */
        void cancelSync(MGTaskManager.Cancellable cancellable);

        default boolean needsSync() {
            return false;
        }

        default boolean resetSyncState() {
            return false;
        }

        default void syncBookshelf(SyncListener listener) {
        }

        default void pushBookshelf(SyncListener listener) {
        }

        default void pushSync(SyncListener listener) {
        }

        default void pullSync(SyncListener listener) {
        }
    }
    
    /**
     * 同期処理の結果を通知する
     */
    public interface SyncListener {
        /**
         * 同期処理の結果による分岐
         */
        public enum Result {
            /**
             * notifyResult folds both database values into RESULT_NG_WITH_DATABASE and sends every
             * other failure, RESULT_NG included, as RESULT_NG_WITH_NETWORK.
             */
            RESULT_OK,                  // 同期, 更新あり
            RESULT_OK_NOUPDATE,         // 同期, 更新なし
            RESULT_NG,
            RESULT_NG_WITH_NETWORK,     // ネットワーク経由でエラー
            RESULT_NG_WITH_APPLY_DATABASE,  // 同期, データ適用で、database関連のerr
            RESULT_NG_WITH_READ_DATABASE,   // 同期, データ読み込みで、database関連のerr
        }

        void onSyncResult(SyncListener delegator, Result result, MGConnectionManager.MGResponse response);
    }


    /*---- 1.同期種別のチェック --------------------------------------------------------------------------*/

    /**
     * 同期種別が処理対象かどうかをチェック
     */
    @Override
    public boolean isSyncTypeSupported(final SyncConfig.SyncType sc) {
        // 処理対象のSyncがContentの時のみtrue
        if (sc == SyncConfig.SyncType.CONTENT) {
            return true;
        }
        return false;
    }


    /*---- 2.初期化 --------------------------------------------------------------------------*/

    @Override
    public void initialize(MGFileManager fileManager, MGPurchaseContentsManager purchaseContentsManager,
                  MGDatabaseManager databaseManager, MGAccountManager accountManager,
                  NetworkConnection networkConnection, MGDownloadManager downloadManager, MGDownloadServiceManager downloadServiceManager,
                  SyncManager syncManager, String clientId) {
        // Only stores the references; children are created lazily on first use, with whatever
        // these fields hold at that moment.
        this.purchaseContentsManager = purchaseContentsManager;
        this.databaseManager = databaseManager;
        this.accountManager = accountManager;
        this.downloadManager = downloadManager;
        this.downloadServiceManager = downloadServiceManager;
        this.fileManager = fileManager;
        this.networkConnection = networkConnection;
        this.syncManager = syncManager;
        this.clientId = clientId;
    }

    /**
     * SyncManagerRequestInterfaceの紐づけ
     */
    @Override
    public void setRequestInterface(SyncManager.SyncManagerRequestInterface requestInterface) {
        // Until this runs, cancellable reports no cancellation; checkConditionCanSync2 also reads
        // this field for its suspension check.
        this.requestInterface = requestInterface;
    }


    /*---- 3.状態取得 --------------------------------------------------------------------------*/


    /**
     * ブックシェルフとコンテンツ情報の同期処理を実行する
     */
    @Override
    public boolean runIntervalSync() {
        // Each child is created once and then reused, so later calls only run executeSync on the
        // bookshelf child and then on the contents-info child. The contents-info child gets the
        // same arguments as the bookshelf child, including the product code and fixed string. The
        // method returns true without looking at any outcome from the children.
        this.getOrCreateBookShelfSync();
        if (null == this.contentsInfoSync) {
            this.contentsInfoSync = new ContentsInfoSync();
            this.contentsInfoSync.init(this.fileManager, this.purchaseContentsManager, this.databaseManager, this.accountManager, this.networkConnection, this.downloadManager, this.downloadServiceManager, this.syncManager, this.clientId, SLIM_CONFIG.productCode, "3.5.5");
            this.contentsInfoSync.cancelSync(this.cancellable);
        }
        this.bookShelfSync.executeSync();
        this.contentsInfoSync.executeSync();
        return true;
    }

    /**
     * 次回実行時の時間
     */
    @Override
    public int getIntervalSyncPeriod() {
        // 1 * 60 * 1000 evaluates to 60,000, which is one minute when read as milliseconds.
        return 1 * 60 * 1000;
    }

    @Override
    public boolean needsLaunchSync() {
        // A launch sync is requested only while an account is set.
        return this.accountManager.getAccount() != null;
    }

    @Override
    public int getLaunchSyncDelay() {
        // 未生成なら生成する
        BookShelfSync bookShelfSync = this.getOrCreateBookShelfSync();
        // Asking for the launch delay creates the bookshelf child if needed, and the delay is that
        // child's own sync interval.
        return bookShelfSync.getSyncInterval();
    }

    /**
     * 状態取得 対象同期に必要な環境情報を持っているかチェック
     *
     * @return false:: 同期処理できない
     *          true:: 同期処理可能
     */
    @Override
    public boolean canSync() {
        // canSync and startSync run the same check, so a caller that sees true can still get
        // RESULT_NG_BAD_CONDITION if, for example, a download starts in between.
        return this.checkConditionCanSync2();
    }

    @Override
    public boolean needsResumeSync() {
        // アカウントが設定されているか
        return this.accountManager.getAccount() != null;
    }

    @Override
    public int getResumeSyncOrder() {
        return 8;
    }

    @Override
    public boolean needsBackgroundSync() {
        return false;
    }

    @Override
    public int getBackgroundSyncDelay() {
        return 0;
    }


    /*---- 5.同期 --------------------------------------------------------------------------*/

    /**
     * コンテンツ一覧の同期が終了したタイミングで結果を通知する
     * @param callFrom 実行元のsyncタイプ
     * @param listener 同期処理結果の通知
     */
    @Override
    public void startSync(final SyncConfig.SyncType callFrom, SyncTargetListener listener) {

        // 同期可能な状態かをチェックする
        if (true != this.checkConditionCanSync2()) {
            // A failed condition is reported at once with a null response; no observer is
            // registered and no sync is started.
            listener.onSyncResult(Result.RESULT_NG_BAD_CONDITION, null);
            return;
        }


        // コンテンツ一覧の同期完了を監視するリスナーをセットする
        syncManager.addSyncObserver(new Observer() {
            @Override
            public void update(Observable observable, Object object) {

                // The cast expects every notification for this sync type to carry a
                // SyncNotifyData.
                SyncNotifyData sync = (SyncNotifyData) object;

                // Any state other than SYNC_END is ignored and the observer stays registered.
                if ( sync.state != SyncNotifyData.State.SYNC_END ) {
                    // 同期処理が終わるのを待つ
                    return;
                }

                // Removing itself here makes the observer one-shot, so a later contents-list sync
                // does not report to this listener again.
                syncManager.removeSyncObserver(this, SyncConfig.SyncType.CONTENTSLIST_CONTENTS_LIST_ITEM);


                // Example: a contents-list result of RESULT_OK_NOUPDATE reaches the caller as
                // RESULT_OK_NOUPDATE, while any other non-OK result becomes RESULT_NG here and
                // then RESULT_NG_WITH_NETWORK in notifyResult.
                switch (sync.result) {
                    case  RESULT_OK:
                        notifyResult(SyncListener.Result.RESULT_OK, listener, sync.detail);
                        break;
                    case RESULT_OK_NOUPDATE:
                        notifyResult(SyncListener.Result.RESULT_OK_NOUPDATE, listener, sync.detail);
                        break;
                    default:
                        notifyResult(SyncListener.Result.RESULT_NG, listener, sync.detail);
                        break;
                }

            }
        }, SyncConfig.SyncType.CONTENTSLIST_CONTENTS_LIST_ITEM);
        // コンテンツ一覧の同期を開始する
        syncManager.startSync(SyncConfig.SyncType.CONTENTSLIST_CONTENTS_LIST_ITEM);

    }

    /*---- 内部処理 --------------------------------------------------------------------------*/


    /**
     * 処理の終了通知
     * @param result
     * @param listener
     */
    public final void notifyResult(SyncListener.Result result, SyncTargetListener listener, MGConnectionManager.MGResponse error) {
        // Turns SyncListener.Result into SyncTargetBase.Result, and the error response passes
        // through unchanged.
        switch (result) {
            case RESULT_OK:
                listener.onSyncResult(Result.RESULT_OK, error);
                break;
            case RESULT_OK_NOUPDATE:
                listener.onSyncResult(Result.RESULT_OK_NOUPDATE, error);
                break;
            case RESULT_NG_WITH_READ_DATABASE:
            case RESULT_NG_WITH_APPLY_DATABASE:
                listener.onSyncResult(Result.RESULT_NG_WITH_DATABASE, error);
                break;
            // RESULT_NG and RESULT_NG_WITH_NETWORK both arrive here.
            default:
                // TODO:: network以外は読み込みエラーだが、反映時のエラーで送って良いのか
                listener.onSyncResult(Result.RESULT_NG_WITH_NETWORK, error);
                break;
        }
    }


    /**
     * 同期処理をチェックする関数
     * @return
     */
    public final boolean checkConditionCanSync2() {
        // 編集中の時はSyncは実行しない
        if (ShelfState.getInitialized()) {
            // The checks run in a fixed order and stop at the first failure, so while the shelf is
            // being edited this logs and returns before any manager is touched.
            Log.e("PUBLIS", "SyncTargetContents#checkConditionCanSync() editing book shelf");
            return false;
        }

        // 他の同期処理が行われている時はSyncは実行しない
        if (syncManager.isSyncing(SyncConfig.SyncType.MAIN_SHELF) == true) return false;
        // A running sync of any of these four types blocks this one, including
        // CONTENTSLIST_CONTENTS_LIST_ITEM, which startSync itself launches, so a second startSync
        // while the first is pending gets RESULT_NG_BAD_CONDITION.
        if (syncManager.isSyncing(SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL) == true) return false;
        if (syncManager.isSyncing(SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND) == true) return false;
        if (syncManager.isSyncing(SyncConfig.SyncType.CONTENTSLIST_CONTENTS_LIST_ITEM) == true) return false;

        // ログインしていない時はSyncは実行しない
        {
            // Only this check and the shelf-editing check log an error; the remaining checks
            // return false without logging.
            if ( null == this.accountManager.getAccount() ) {
                Log.e("PUBLIS", "SyncTargetContents#checkConditionCanSync() not set account");
                return false;
            }
        }

        // ファイルダウンロード中であるか
        if (true == this.purchaseContentsManager.isDownloading()) {
            return false;
        }

        // ネットワーク接続が許可されていない時
        if (true == MGConnectionManager.isNetworkOffline()) {
            return false;
        }

        // アプリの状態上、同期処理を許可しない時
        if (true == this.requestInterface.isSuspended()) {
            return false;
        }
        return true;
    }

    /**
     * ブックシェルフの同期
     * @return
     */
    public final BookShelfSync getOrCreateBookShelfSync() {
        // The child is fully initialized and given the cancellable before it is stored, so other
        // threads reading the volatile field see it only after setup.
        if (null == this.bookShelfSync) {
            BookShelfSync bookShelfSync = new BookShelfSync();
            bookShelfSync.initialize(this.fileManager, this.purchaseContentsManager, this.databaseManager, this.accountManager, this.networkConnection, this.downloadManager, this.downloadServiceManager, this.syncManager, this.clientId, SLIM_CONFIG.productCode, "3.5.5");
            bookShelfSync.cancelSync(this.cancellable);
            this.bookShelfSync = bookShelfSync;
        }
        return this.bookShelfSync;
    }
}
