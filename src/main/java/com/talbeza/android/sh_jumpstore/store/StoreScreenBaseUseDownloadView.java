/*
 * Base store screen view that passes notifications from the account, download-service and purchase
 * managers to a StoreCommon built in setManager. One observer, storeObserver, serves all three;
 * flags guarded by separate lock objects stop it from being added twice to the account and
 * download-service managers. Attaching to the window registers it with all three and detaching
 * removes it. Visibility changes add or drop only the download registration, dropping it only when
 * shouldObserveDownloads says it is no longer needed. Subclasses supply a pending action that
 * isBusy and back-key handling check.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;

import java.util.Observable;
import java.util.Observer;

/**
 * 各種マネージャーの通知を監視するストア画面の基底ビュークラスです。
 */
public abstract class StoreScreenBaseUseDownloadView extends StoreScreenBaseView
        implements StoreUtils.SelectContentsListener {

    /**
     * Checked by isBusy and handleBackPress.
     */
    public abstract boolean hasPendingAction();

    public abstract void performPendingAction();

    /**
     * ダウンロード情報に変化が皆証した場合に通知を受け取るかどうか返します。
     */
    public abstract boolean shouldObserveDownloads();

    /**
     * Null until setManager runs; storeObserver drops notifications while it is null.
     */
    public          StoreCommon     storeCommon;                                         // StoreCommonクラスのインスタンス (setManager呼び出し時に作成される)

    public final    Object          downloadLock = new Object();
    public final    Object          purchaseLock = new Object();
    /**
     * Guarded by purchaseLock; true while storeObserver is registered with accountManager.
     */
    public boolean purchaseObserverRegistered;
    /** 通知の処理を止めているなら true */
    public boolean notificationsSuspended = false;
    /**
     * Guarded by downloadLock; true while storeObserver is registered with downloadServiceManager.
     */
    public boolean downloadObserverRegistered;

    public StoreScreenBaseUseDownloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreScreenBaseUseDownloadView(Context context) {
        super(context);
    }

    /**
     * StoreUtils.SelectContentsListener リスナ定義
     *
     *　コンテンツ選択処理後のステータス
     */
    @Override
    public void onSelectReady() {

    }

    /**
     *  コンテンツ選択処理後のステータス
     */
    @Override
    public void onSelectError(int result) {

    }

    /**
     * Observer通知リスナ
     */
    public final Observer storeObserver = new Observer() {
        // Notifications are ignored while suspended, and only ObserverNotificationInfo payloads
        // reach StoreCommon.
        @Override public void update(Observable observer, Object data) {
            if (!notificationsSuspended) {
                // The account manager also notifies its auth results (ResultNotify, Integer);
                // StoreCommon reads only the managers' ObserverNotificationInfo.
                if (storeCommon != null && data instanceof ObserverNotificationInfo) {
                    storeCommon.receiveUpdateNotify((ObserverNotificationInfo) data);
                }
            }
        }
    };

    @Override
    public boolean isBusy() {
        // Busy while a purchase is processing or a subclass action is pending.
        if (purchaseContentsManager.isProcessing()) {
            return true;
        }
        return hasPendingAction();
    }

    /**
     * ウィンドウにアタッチされたときの処理を実施します。
     * 各種監視を即してください
     */
    @Override
    public void onAttachedToWindow() {
        registerPurchaseObserver();
        registerDownloadObserver();
        // This registration has no flag; it is added on every attach and removed on every detach.
        purchaseContentsManager.addObserver(storeObserver);
        super.onAttachedToWindow();
    }

    /**
     * ウィンドウからデタッチされたときの処理を記述します。
     * 確実に登録を解除してください。
     */
    @Override
    public void onDetachedFromWindow() {
        unregisterPurchaseObserver();
        unregisterDownloadObserver();
        purchaseContentsManager.deleteObserver(storeObserver);
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Hiding the window keeps the download registration while shouldObserveDownloads still
        // returns true.
        if (visibility == View.VISIBLE) {
            registerDownloadObserver();
        } else {
            unregisterDownloadObserverIfInactive();
        }
    }

    /*
     * 表示状態に応じてダウンロードの監視を登録、または解除します。
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if (visibility == View.VISIBLE) {
            registerDownloadObserver();
        } else {
            unregisterDownloadObserverIfInactive();
        }
    }

    /**
     * Liblary 生成されたObjectをViewに設定してください。
     *
     */
    @Override
    public void setManager(MGDownloadManager downMgr, MGFileManager fileMgr,
                           MGDatabaseManager databaseMgr,
                           MGPurchaseContentsManager purchaseMgr,
                           MGDownloadServiceManager downloadServiceMgr,
                           MGTaskManager taskMgr,
                           NetworkConnection network,
                           MGAccountManager accountMgr,
                           SyncManager syncMgr,
                           CoinManager coinMgr) {
        // The base call runs first, then StoreCommon is built from the inherited manager fields
        // and given this view as its select listener.
        super.setManager(downMgr, fileMgr, databaseMgr, purchaseMgr, downloadServiceMgr, taskMgr, network, accountMgr, syncMgr, coinMgr);

        // StoreCommon を生成して各マネージャーをセットする
        storeCommon = new StoreCommon(context);
        storeCommon.setManagers(downloadManager, fileManager, databaseManager, purchaseContentsManager, accountManager, syncManager);
        storeCommon.setSelectContentsListener(this);
        // Also covers an attach that happened while accountManager was still null.
        registerPurchaseObserver();
    }

    /**
     * accountManager へ Observerを登録する
     */
    public void registerPurchaseObserver() {
        synchronized (purchaseLock) {
            if (purchaseObserverRegistered) {
                return; // 既に登録済み
            }
            if (accountManager != null) {
                // The flag is set only when the manager exists, so a call made before the manager
                // is set can succeed on a later retry.
                purchaseObserverRegistered = true;
                accountManager.addObserver(storeObserver);
            }
        }
    }

    /**
     * downloadServiceManager へ Observerを登録する
     */
    public void registerDownloadObserver() {
        synchronized (downloadLock) {
            // Registers only once, and only when the subclass wants download notifications.
            if (downloadObserverRegistered || !shouldObserveDownloads()) {
                return; // 既に登録済み、あるいは監視不要
            }
            if (downloadServiceManager != null) {
                downloadObserverRegistered = true;
                downloadServiceManager.addObserver(storeObserver);
            }
        }
    }

    /**
     * downloadServiceManager から Observerを削除する
     * 監視が不要な場合のみ削除されます
     */
    public void unregisterDownloadObserverIfInactive() {
        synchronized (downloadLock) {
            // Continues only when registered and no longer needed; in every other case the
            // registration stays.
            if (!(downloadObserverRegistered && !shouldObserveDownloads())) {
                return; // 登録されていないか、あるいは監視が必要なので登録を維持する
            }
            if (downloadServiceManager != null) {
                downloadObserverRegistered = false;
                downloadServiceManager.deleteObserver(storeObserver);
            }
        }
    }

    /**
     * downloadServiceManager から Observerを削除する
     */
    public void unregisterDownloadObserver() {
        // Removes the download registration regardless of shouldObserveDownloads; used on detach.
        synchronized (downloadLock) {
            if (downloadObserverRegistered) {
                if (downloadServiceManager != null) {
                    downloadObserverRegistered = false;
                    downloadServiceManager.deleteObserver(storeObserver);
                }
            }
        }
    }

    /**
     * accountManager から Observerを削除する
     */
    public void unregisterPurchaseObserver() {
        synchronized (purchaseLock) {
            // Does nothing when not registered; when accountManager is null the flag stays set.
            if (!purchaseObserverRegistered) {
                return; // 登録されていない
            }
            if (accountManager != null) {
                purchaseObserverRegistered = false;
                accountManager.deleteObserver(storeObserver);
            }
        }
    }

    /**
     * バックキーが押された時の処理
     * @return true:このViewで処理済みとしてactivityを終わらせない false:activityを終了させる
     */
    @Override public boolean handleBackPress() {
        // A pending action runs on back only when no purchase is processing; otherwise the base
        // class handles the key.
        if (!purchaseContentsManager.isProcessing() && hasPendingAction()) {
            performPendingAction();
            return true; // イベントを消費
        } else {
            // それ以外は基底クラスでバックキーを処理
            return super.handleBackPress();
        }
    }
}
