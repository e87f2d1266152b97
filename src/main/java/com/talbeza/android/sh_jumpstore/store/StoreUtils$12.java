/*
 * Confirming a two-button dialog shows a progress dialog, then looks up online list items on an
 * AsyncTask worker thread. The lookup uses either a given list of content IDs or the one captured
 * item's ID. For each item that passes a status-mask check, it runs
 * StoreUtils.handlePurchaseAndDownload. onResult creates and shows the dialog on the calling
 * thread, doInBackground does the lookup and the per-item downloads, and onPostExecute dismisses
 * the dialog. The anonymous task reads the final fields set by the constructor through
 * StoreUtils$12.this.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.talbeza.android.sh_jumpstore.common.DownloadPlan;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;

import java.util.Arrays;
import java.util.List;

/** ダイアログで肯定ボタンが選ばれると、プログレスダイアログを表示して対象コンテンツの購入・ダウンロードをバックグラウンドで実行し、完了時にダイアログを閉じる。
 */
public final class StoreUtils$12 implements MGDialogManager.TwinBtnAlertDlgListener {
    public final Context context;
    /**
     * Optional raw list of content IDs; when null, only the ID of contentsListItem is looked up.
     */
    public final List contentsIdList;
    public final MGPurchaseContentsManager purchaseContentsManager;
    public final MGOnlineContentsListItem contentsListItem;
    public final MGDatabaseManager databaseManager;
    public final SyncManager syncManager;
    public final MGTaskManager.ConnectionNotifyListener connectionNotifyListener;
    /**
     * Passed as the third DownloadPlan flag for every item that is handled.
     */
    public final boolean autoOpen;
    public final MGFileManager fileManager;
    public final MGPurchaseContentsManager.PurchaseProcess purchaseProcess;

    public StoreUtils$12(Context context, List list, MGPurchaseContentsManager purchaseContentsManager,
                  MGOnlineContentsListItem contentsListItem, MGDatabaseManager databaseManager,
                  SyncManager syncManager, MGTaskManager.ConnectionNotifyListener connectionNotifyListener,
                  boolean autoOpen, MGFileManager fileManager, MGPurchaseContentsManager.PurchaseProcess purchaseProcess) {
        this.context = context;
        this.contentsIdList = list;
        this.purchaseContentsManager = purchaseContentsManager;
        this.contentsListItem = contentsListItem;
        this.databaseManager = databaseManager;
        this.syncManager = syncManager;
        this.connectionNotifyListener = connectionNotifyListener;
        this.autoOpen = autoOpen;
        this.fileManager = fileManager;
        this.purchaseProcess = purchaseProcess;
    }

    @Override
    public void onResult(boolean isPositive) {
        if (isPositive) {
            // The dialog is created and shown before the task starts, so it is visible for the
            // whole background run; it is final so onPostExecute can reach it.
            final ProgressDialog progressDialog = MGDialogManager.createMessageProgressDialog(this.context, "", false, null);
            progressDialog.show();
            new AsyncTask<Void, Void, Void>() {
                @Override
                public Void doInBackground(Void... params) {
                    // Priority 1 is Thread.MIN_PRIORITY, so the lookup and downloads run at the
                    // lowest thread priority.
                    Thread.currentThread().setPriority(1);
                    List<MGOnlineContentsListItem> items;
                    // With no ID list, a one-element list is built from contentsListItem's ID, so
                    // both branches go through the same getOnlineContentsListItems call.
                    if (StoreUtils$12.this.contentsIdList == null) {
                        items = StoreUtils$12.this.purchaseContentsManager.getOnlineContentsListItems(Arrays.asList(StoreUtils$12.this.contentsListItem.getContentsId()));
                    } else {
                        items = StoreUtils$12.this.purchaseContentsManager.getOnlineContentsListItems(StoreUtils$12.this.contentsIdList);
                    }
                    for (MGOnlineContentsListItem item : items) {
                        // Only items whose status matches mask 544 are handled; the rest are
                        // skipped without any notice.
                        if (item.matchesStatusMaskSafe(544)) {
                            // The DownloadPlan's first flag is computed per item, but its second
                            // flag comes from contentsListItem, not the loop item, so it is the
                            // same for every item in the list.
                            StoreUtils.handlePurchaseAndDownload(StoreUtils$12.this.context, item, StoreUtils$12.this.purchaseContentsManager, StoreUtils$12.this.databaseManager, StoreUtils$12.this.syncManager, StoreUtils$12.this.connectionNotifyListener, new DownloadPlan(MGContentsManager.isViewableContent(item.getContentsId()), StoreUtils$12.this.contentsListItem.isAvailableAndPreviewed(), StoreUtils$12.this.autoOpen, false), false, false, StoreUtils$12.this.fileManager, null, true, false, null, StoreUtils$12.this.purchaseProcess);
                        }
                    }
                    // Holds the worker thread 500 ms after the loop, so the progress dialog stays
                    // up at least that long even when no item matched.
                    SystemClock.sleep(500L);
                    return null;
                }

                @Override
                public void onPostExecute(Void result) {
                    // onPostExecute runs on the UI thread; the isShowing check skips dismissing a
                    // dialog that is no longer shown.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }.execute(new Void[0]);
        }
        // Runs for both answers; on a positive answer it runs as soon as execute returns, before
        // the background work has finished.
        this.contentsListItem.resetDownloadError();
    }
}
