package com.talbeza.android.sh_jumpstore.sync.main_shelf;

import com.talbeza.android.sh_jumpstore.bookshelf.ShelfUtils;
import com.talbeza.android.sh_jumpstore.sync.SyncNotifyData;
import com.talbeza.android.sh_jumpstore.sync.SyncTargetBase;

import java.util.Observable;
import java.util.Observer;

/**
 * ユーザ依存コンテンツ一覧の同期終了を待ち、購入済みコンテンツを本棚へ反映するオブザーバ。
 */
public class SyncTargetMainShelf$1 implements Observer {

    public final SyncTargetMainShelf shelf;
    public final SyncTargetBase.SyncTargetListener listener;

    public SyncTargetMainShelf$1(SyncTargetMainShelf shelf, SyncTargetBase.SyncTargetListener listener) {
        this.shelf = shelf;
        this.listener = listener;
    }

    @Override
    public void update(Observable observable, Object data) {
        final SyncNotifyData notifyData = (SyncNotifyData)data;
        if (notifyData.state != SyncNotifyData.State.SYNC_END) {
            // 同期終了ではない。
            return;
        }

        // The observer removes itself before the work starts, so a later SYNC_END cannot trigger a
        // second shelf update.
        shelf.syncManager.removeSyncObserver(this);

        // 以降は時間のかかる処理なのでスレッドを分ける
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Only an OK or OK_NOUPDATE contents-list sync goes on to update the bookshelf;
                // network and condition failures keep their detail, and all other results become
                // RESULT_NG.
                switch (notifyData.result) {
                case RESULT_OK:
                case RESULT_OK_NOUPDATE:
                    // 同期状況に関わらず処理
                    ShelfUtils.addPurchasedToBookshelves(shelf.purchaseContentsManager, shelf.databaseManager, new ShelfUtils.AddToBookshelvesResultListener() {
                        @Override
                        public void onResult(ShelfUtils.Result result) {
                            switch (result) {
                                case RESULT_OK:
                                    // The listener is told before synced is set, so code run from
                                    // the callback still sees synced as false.
                                    listener.onSyncResult(SyncTargetBase.Result.RESULT_OK, null);
                                    shelf.synced = true;
                                    break;
                                case RESULT_OK_NOUPDATE:
                                    listener.onSyncResult(SyncTargetBase.Result.RESULT_OK_NOUPDATE, null);
                                    shelf.synced = true;
                                    break;
                                default:
                                    // A failure to add to the bookshelf leaves synced false so the
                                    // target can run again.
                                    listener.onSyncResult(SyncTargetBase.Result.RESULT_NG_WITH_DATABASE, null);
                                    break;
                            }
                        }
                    });
                    break;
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
        // Adding to the bookshelf is slow, so it runs on a low-priority thread off the observer's
        // calling thread.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }
}
