/*
 * Fetches the content list in the background and hands the result to the executor. doInBackground
 * runs on a worker thread: it lowers the thread's priority, requests the list into a JSON file at
 * a new path, replaces a null response with an empty one, and updates the executor's retry count.
 * onCancelled and onPostExecute run on the main thread. Each first clears the executor's task
 * reference, then either reports a cancellation or network error or passes the response to
 * startUpdate.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.os.AsyncTask;

import com.talbeza.android.sh_jumpstore.common.connect.ConnectV1Contents;
import com.talbeza.android.sh_jumpstore.debug_window.DebugWindow;

import java.util.UUID;

/** コンテンツリストを取得するスレッド(AsyncTask)。 */
public class MGPurchaseContentsManager$UpdateContentsListExecutor$2
        extends AsyncTask<Void, Void, MGConnectionManager.MGResponse> {
    /**
     * Fields are captured at construction and read from both the worker thread and the main
     * thread.
     */
    public final MGPurchaseContentsManager.UpdateContentsListExecutor executor;
    public final String listLastUpKey;
    public final boolean forceUpdate;
    public final Runnable onComplete;

    /**
     * @param listLastUpKey APIのlast_up_keyパラメーターと同じ値
     */
    public MGPurchaseContentsManager$UpdateContentsListExecutor$2(MGPurchaseContentsManager.UpdateContentsListExecutor executor,
            String listLastUpKey, boolean forceUpdate, Runnable onComplete) {
        this.executor = executor;
        this.listLastUpKey = listLastUpKey;
        this.forceUpdate = forceUpdate;
        this.onComplete = onComplete;
    }

    @Override
    public MGConnectionManager.MGResponse doInBackground(Void... arg0) {
        // バックグラウンド動作は優先度を低めで実行する
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        // A random UUID suffix gives each fetch its own JSON file path inside the list directory.
        String jsonPath = MGPurchaseContentsManager.getContentListJsonDir(executor.this$0) + UUID.randomUUID().toString();
        MGConnectionManager.MGResponse response = ConnectV1Contents.buildContentsRequest(MGPurchaseContentsManager.getContext(MGPurchaseContentsManager.UpdateContentsListExecutor.getPurchaseContentsManager(executor)),
                MGPurchaseContentsManager.UpdateContentsListExecutor.getAccountId(executor), SLIM_CONFIG.productCode, listLastUpKey, SLIM_CONFIG.contentFormatNames,
                SLIM_CONFIG.keepMetadataTagGroup, SLIM_CONFIG.appKeywords, null, true, true,
                MGPurchaseContentsManager.UpdateContentsListExecutor.getFileManager(executor), jsonPath);
        // A null response becomes an empty response with a null resultCode, so getResultCode and
        // onPostExecute always receive an object.
        if (response == null) {
            response = new MGConnectionManager.MGResponse();
            response.resultCode = null;
        }
        int errorCode = MGConnectionManager.getResultCode(response.resultCode);
        // Only codes 0 and 11 change the retry count. Code 0 stores response.totalCount; code 11
        // adds one to the stored count, so a stored 2 becomes 3.
        if (errorCode == 0 || 11 == errorCode) {
            int retryCount = errorCode == 0 ? response.totalCount : 1 + MGPurchaseContentsManager.UpdateContentsListExecutor.getRetryCount(executor);
            MGPurchaseContentsManager.UpdateContentsListExecutor.setRetryCount(executor, retryCount);
        }
        return response;
    }

    @Override
    public void onCancelled() {
        // The task reference is cleared first, so the executor no longer points at this task while
        // the cancellation is reported.
        MGPurchaseContentsManager.UpdateContentsListExecutor.setTask(this.executor, null);
        MGPurchaseContentsManager.UpdateContentsListExecutor executor = this.executor;
        // Cancellation is reported with code -7, and listeners get RESULT_OK_NOUPDATE rather than
        // an error.
        MGPurchaseContentsManager.UpdateContentsListExecutor.reportCancel(executor, -7,
                MGPurchaseContentsManager.UpdateContentsListExecutor.getErrorMessage(executor), null);
        MGPurchaseContentsManager.UpdateContentsListExecutor.notifyResult(this.executor,
                MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE, null);
        DebugWindow.setKeepMetaFetched(false);
    }

    @Override
    public void onPostExecute(MGConnectionManager.MGResponse response) {
        MGPurchaseContentsManager.UpdateContentsListExecutor.setTask(this.executor, null);
        // If the executor has been destroyed, the method returns without notifying anyone.
        if (MGPurchaseContentsManager.UpdateContentsListExecutor.isDestroyed(this.executor)) {
            return;
        }
        // Follows the same cancellation path as onCancelled.
        if (isCancelled()) {
            MGPurchaseContentsManager.UpdateContentsListExecutor executor = this.executor;
            MGPurchaseContentsManager.UpdateContentsListExecutor.reportCancel(executor, -7,
                    MGPurchaseContentsManager.UpdateContentsListExecutor.getErrorMessage(executor), null);
            MGPurchaseContentsManager.UpdateContentsListExecutor.notifyResult(this.executor,
                    MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE, null);
            DebugWindow.setKeepMetaFetched(false);
            return;
        }
        // リクエストでエラーがあった場合
        int errorCode = MGConnectionManager.getResultCode(response.resultCode);
        // Any code other than 0 or 11 is handled as a network error, and listeners get
        // RESULT_NG_WITH_NETWORK together with the response.
        if (errorCode != 0 && 11 != errorCode) {
            MGPurchaseContentsManager.UpdateContentsListExecutor.reportResponseError(this.executor, errorCode, response, forceUpdate);
            MGPurchaseContentsManager.UpdateContentsListExecutor.notifyResult(this.executor,
                    MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_NG_WITH_NETWORK,
                    response);
            DebugWindow.setKeepMetaFetched(false);
        } else {
            // For code 0, the body is decoded as UTF-8, or null when there is no body; for code
            // 11, the fixed marker string is passed instead.
            String result = errorCode == 0 ? (response.body == null ? null : new String(response.body, java.nio.charset.StandardCharsets.UTF_8)) : "empty_v1_json";
            // retryCount and pageCount are read before resetPending and updateRetryState run, so
            // startUpdate receives the values from before those calls.
            int retryCount = MGPurchaseContentsManager.UpdateContentsListExecutor.getRetryCount(this.executor);
            int pageCount = MGPurchaseContentsManager.UpdateContentsListExecutor.getPageCount(this.executor);
            MGPurchaseContentsManager.UpdateContentsListExecutor.resetPending(this.executor);
            boolean hasChanges = MGPurchaseContentsManager.UpdateContentsListExecutor.hasChanges(this.executor);
            MGPurchaseContentsManager.UpdateContentsListExecutor.updateRetryState(this.executor, hasChanges, response, pageCount);
            // The update is started as TYPE_KEEP_METADATA, and onComplete is passed along to it.
            MGPurchaseContentsManager.UpdateContentsListExecutor.startUpdate(this.executor, result, response, forceUpdate, hasChanges, retryCount, pageCount,
                    MGContentsManager.ContentsItemType.TYPE_KEEP_METADATA, this.onComplete);
        }
    }
}
