/*
 * Deletes a fixed list of contents one after another on a background thread, while a horizontal
 * progress dialog counts accepted deletions. onPreExecute shows the dialog and marks each known
 * item busy. doInBackground hands each id to the purchase manager and, when the manager is busy,
 * waits on a CountDownLatch. onPostExecute clears the busy marks, closes the dialog and drops its
 * references. onProgressUpdate needs the dialog that onPreExecute creates, and AsyncTask runs
 * onPreExecute first.
 */
package com.talbeza.android.sh_jumpstore.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * コンテンツの複数削除を行う処理をまとめたクラスです
 */
public class ContentsDeleteTaskBase extends AsyncTask<Void, Void, Boolean> {

    public final List<String> contentIds;

    public Context context;

    public String message;

    public ProgressDialog progressDialog;

    public MGPurchaseContentsManager purchaseManager;

    public int progressCount = 0;

    /**
     * 一括削除を行うContentsIdの一覧を元に削除タスクのインスタンスを生成
     * @param pContext ProgressDialogを表示するContext
     * @param pContentIds 処理を行うコンテントのContentIdのList
     * @param pMessage 削除中にDialogで表示するMessage
     * @param purchaseManager 削除を行うMGPurchaseContentsManager
     */
    public ContentsDeleteTaskBase(Context pContext, MGPurchaseContentsManager purchaseManager, List<String> pContentIds, String pMessage) {
        super();
        // A private unmodifiable copy, so later changes to the caller's list affect neither the
        // loop nor the dialog maximum.
        contentIds = Collections.unmodifiableList(new ArrayList<String>(pContentIds));
        context = pContext;
        message = pMessage;
        this.purchaseManager = purchaseManager;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        CountDownLatch pendingLatch = null;
        for (int i = 0; i < contentIds.size(); i++) {
            final String contentId = contentIds.get(i);
            // A new latch is made for each attempt. When busy, the wait is on the latch of the
            // deletion that is still running.
            final CountDownLatch latch = new CountDownLatch(1);
            // A true return means the deletion was accepted and will report completion through the
            // listener; false means the manager is busy and the same id must be tried again.
            if(purchaseManager.deleteDownloadContents(contentId, new MGPurchaseContentsManager.DeleteDownloadContentsListener() {

                @Override
                public void onDeleteCompleted() {
                    latch.countDown();
                }
            })) {
                // 非同期削除
                publishProgress((Void) null);
                // Keeps the latest accepted deletion so a later busy reply can wait for it; once
                // the last id is accepted the loop returns true without waiting for that deletion
                // to finish.
                pendingLatch = latch;
            } else {
                // ビジー中なので完了を待ってから同じコンテンツをやり直す
                boolean result = false;
                // Clearing pendingLatch makes a second busy reply for the same id wait on that
                // attempt's own latch instead.
                CountDownLatch waitLatch = pendingLatch != null ? pendingLatch : latch;
                pendingLatch = null;
                try {
                    // Each wait lasts at most 150 seconds; a timeout or an interrupt leaves result
                    // false and ends the whole task with false, so the remaining ids are not
                    // deleted.
                    result = waitLatch.await(150L, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!result) {
                    // タイムアウト ( 本来なら処理中をキャンセルするのが正しいが、放置) 
                    return false;
                }
                // Steps the index back so the loop's increment tries the same content id again.
                i--;
            }
        }
        return true;
    }

    @Override
    public void onProgressUpdate(Void... values) {
        // Runs on the UI thread once per accepted deletion, so three ids with no busy replies end
        // the bar at 3 of 3.
        progressCount++;
        progressDialog.setProgress(progressCount);
    }

    @Override
    public void onPreExecute() {
        progressDialog = MGDialogManager.createProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);

        progressDialog.setMessage(message);
        progressDialog.setMax(contentIds.size());
        progressDialog.setProgress(0);
        progressDialog.show();

        // セットアップ処理
        for (String itemId : contentIds) {
            MGOnlineContentsListItem onlineContentsListItem = MGContentsManager.findItem(itemId);
            if (onlineContentsListItem == null) {
                continue;
            }
            // Ids that findItem cannot resolve are skipped, here and again in onPostExecute.
            onlineContentsListItem.setBusySafe(true);
        }
    }

    @Override
    public void onPostExecute(Boolean result) {
        // 処理後処理
        for (String itemId : contentIds) {
            MGOnlineContentsListItem onlineContentsListItem = MGContentsManager.findItem(itemId);
            if (onlineContentsListItem == null) {
                continue;
            }
            onlineContentsListItem.setBusySafe(false);
        }

        // References are dropped after the dialog closes so the finished task no longer holds the
        // Context.
        progressDialog.dismiss();
        context = null;
        purchaseManager = null;
        message = null;
    }

}
