/*
 * Sends one page of the items in the executor's shared map to the contents endpoint and passes the
 * response to the executor's handleResponse. doInBackground first asks the executor whether the
 * update can be skipped. Otherwise it computes how many pages the item count needs, stores that
 * count and builds the request for the current page index, naming it with the contents JSON
 * directory plus a random UUID. onPostExecute runs on the main thread and takes one of three
 * paths: for a skip it runs the runnable and reports success to the listeners, for a bad code it
 * reports a network failure, and otherwise it hands the page body to handleResponse, first
 * advancing the index and calling proceed(false) when pages remain.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.os.AsyncTask;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.connect.ConnectV1Contents;
import com.talbeza.android.sh_jumpstore.debug_window.DebugWindow;

import java.util.List;
import java.util.UUID;

public class MGPurchaseContentsManager$UpdateContentsListExecutor$9 extends AsyncTask<Void,Void,MGConnectionManager.MGResponse> {
    // 非staticな内部クラスのため、このUpdateContentsListExecutor$9が参照するUpdateContentsListExecutorを保持しておく
    public final MGPurchaseContentsManager.UpdateContentsListExecutor executor;
    /**
     * Passed to handleResponse only with the last page. When the update is skipped it runs on its
     * own thread instead, and it may be null there.
     */
    public final Runnable runnable;
    /**
     * Forwarded unchanged to reportBadResponse and handleResponse.
     */
    public final boolean shouldSyncWithJsonDb;

    /**
     * Written on the worker thread in doInBackground and read on the main thread in onPostExecute;
     * volatile makes the written value visible across the two threads.
     */
    public volatile boolean skipUpdate = false;

    public MGPurchaseContentsManager$UpdateContentsListExecutor$9(MGPurchaseContentsManager.UpdateContentsListExecutor executor, Runnable runnable, boolean shouldSyncWithJsonDb) {
        this.executor = executor;
        this.runnable = runnable;
        this.shouldSyncWithJsonDb = shouldSyncWithJsonDb;
    }

    @Override
    public MGConnectionManager.MGResponse doInBackground(Void... args){

        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        // When skipping, notifyItemType is called and an empty response is returned; onPostExecute
        // then ignores the response and branches on skipUpdate.
        skipUpdate = MGPurchaseContentsManager.UpdateContentsListExecutor.shouldSkipUpdate(executor);
        if (skipUpdate) {
            MGPurchaseContentsManager.UpdateContentsListExecutor.notifyItemType(executor, MGContentsManager.ContentsItemType.TYPE_USER_DEPENDED);
            return new MGConnectionManager.MGResponse();
        }

        final int numPages;
        int tmpNumPages;

        // MGPurchaseContentsManager$UpdateContentsListExecutor$8 clears and fills this map under
        // the same lock, so the size is read under it too.
        synchronized (MGPurchaseContentsManager.UpdateContentsListExecutor.getLock(executor)) {
            int numContentsItems = MGPurchaseContentsManager.UpdateContentsListExecutor.getItemMap(executor).size();
            // The first page holds up to 50 items and later pages up to 200, with ceiling
            // division. 0 items give 0 pages and 1 to 50 give 1. 51 gives 1 + 200/200 = 2, 250
            // gives 1 + 399/200 = 2, and 251 gives 1 + 400/200 = 3.
            if (numContentsItems == 0) {
                tmpNumPages = 0;
            } else {
                if (numContentsItems <= 50) {
                    tmpNumPages = 1;
                } else {
                    // 最初のページは50件、以降は200件ずつ
                    tmpNumPages = 1 + (numContentsItems - 50 + 200 - 1) / 200;
                }
            }

        }
        numPages = tmpNumPages;
        // The page count is stored before the page index is read and that page's items are
        // collected.
        MGPurchaseContentsManager.UpdateContentsListExecutor.setPageCount(executor, numPages);
        int pageIndex = MGPurchaseContentsManager.UpdateContentsListExecutor.getPageIndex(executor);
        List contents = MGPurchaseContentsManager.UpdateContentsListExecutor.collectItems(executor, pageIndex);
        String httpRequestId = MGPurchaseContentsManager.UpdateContentsListExecutor.getSyncLookupKey(executor, pageIndex);
        // Each request gets a distinct name from a random UUID, so pages never share one name.
        String uuid = MGPurchaseContentsManager.getContentListJsonDir(executor.this$0) + UUID.randomUUID().toString();

        MGConnectionManager.MGResponse response = ConnectV1Contents.buildContentsRequest(
                MGPurchaseContentsManager.getContext(MGPurchaseContentsManager.UpdateContentsListExecutor.getOwner(executor)), null,
                SLIM_CONFIG.productCode, httpRequestId,
                SLIM_CONFIG.contentFormatNames,
                null, null, contents, true, true,
                MGPurchaseContentsManager.UpdateContentsListExecutor.getSyncCallback(executor), uuid);
        // A null from buildContentsRequest becomes an empty MGResponse with a null result code, so
        // onPostExecute never receives null.
        if(response==null){
            response = new MGConnectionManager.MGResponse();
            response.resultCode = null;
        }
        return response;
    }


    @Override
    public void onCancelled(){
        MGPurchaseContentsManager.UpdateContentsListExecutor.setTask(executor, null);
        MGPurchaseContentsManager.UpdateContentsListExecutor.notifyFailure(executor, -7,
                MGPurchaseContentsManager.UpdateContentsListExecutor.getResultListener(executor), null);
        //リクエストをキャンセル.JSON更新生データ取得キャンセル
        MGPurchaseContentsManager.UpdateContentsListExecutor.notifyResult(
                executor,
                MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE,
                null
        );
        DebugWindow.setUserDependedFetched(false);
    }

    @Override
    public void onPostExecute(final MGConnectionManager.MGResponse response) {
        // As in the contents-list task, the reference is cleared on every path, an executor-level
        // cancel reports nothing, and an AsyncTask cancel reports as onCancelled does.
        MGPurchaseContentsManager.UpdateContentsListExecutor.setTask(executor, null);
        if (MGPurchaseContentsManager.UpdateContentsListExecutor.isCancelledOf(executor)) {
            return;
        }
        if (isCancelled()) {
            MGPurchaseContentsManager.UpdateContentsListExecutor.notifyFailure(executor, -7,
                    MGPurchaseContentsManager.UpdateContentsListExecutor.getResultListener(executor), null);
            //リクエストをキャンセル.JSON更新生データ取得キャンセル
            MGPurchaseContentsManager.UpdateContentsListExecutor.notifyResult(
                    executor,
                    MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE,
                    null
            );
            DebugWindow.setUserDependedFetched(false);
            return ;
        }


        // A skipped update does no parsing. The runnable runs on its own low-priority thread while
        // the posted callback reports the result, and the two are not ordered against each other.
        if(skipUpdate){
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if(runnable!=null)runnable.run();
                }
            });
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();

            MGPurchaseContentsManager.UpdateContentsListExecutor.getMainHandler(executor).post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because the task can be cancelled between
                            // onPostExecute and this posted callback running.
                            if(isCancelled()){
                                MGPurchaseContentsManager.UpdateContentsListExecutor.notifyFailure(executor, -7,
                                        MGPurchaseContentsManager.UpdateContentsListExecutor.getResultListener(executor), null);
                                //リクエストをキャンセル.JSON更新生データ取得キャンセル
                                MGPurchaseContentsManager.UpdateContentsListExecutor.notifyResult(
                                        executor,
                                        MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE,
                                        null
                                );
                                DebugWindow.setUserDependedFetched(false);
                                return ;
                            }
                            // Reports the list as received with the flags passed as they stand,
                            // then passes a new response with result code "000" and true to the
                            // result listener, if one is set.
                            MGPurchaseContentsManager.UpdateContentsListExecutor.getOwner(executor).notifyContentListReceived(
                                    false, false, true, true,
                                    0);
                            if (MGPurchaseContentsManager.UpdateContentsListExecutor.getResultListener(executor) != null) {
                                MGConnectionManager.MGResponse response = new MGConnectionManager.MGResponse();
                                response.resultCode = "000";
                                MGPurchaseContentsManager.UpdateContentsListExecutor.getResultListener(executor).onResponse(
                                        response,
                                        true
                                );
                            }
                            DebugWindow.setUserDependedFetched(false);
                        }
                    });
        }else{
            int code = MGConnectionManager.getResultCode(response.resultCode);
            // Codes 0 and 11 both continue; any other code reports RESULT_NG_WITH_NETWORK with the
            // response and stops paging.
            if (code != 0 && 11 != code) {
                Log.e("PUBLIS", "MGPurchaseContentsManager:startUpdateUserDependedContentsList onPostExecute() skip because isCancel or task is already cleared");
                MGPurchaseContentsManager.UpdateContentsListExecutor.reportBadResponse(executor, code, response, shouldSyncWithJsonDb);
                MGPurchaseContentsManager.UpdateContentsListExecutor.notifyResult(
                        executor,
                        MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_NG_WITH_NETWORK,
                        response
                );
                DebugWindow.setUserDependedFetched(false);
                return;
            }

            // コード11の場合は応答を解析せず、空の応答として扱う
            String jsonStr = (code == 0) ? (response.body == null ? null : new String(response.body, java.nio.charset.StandardCharsets.UTF_8)) : "empty_v1_json";
            // These values are captured before resetItems is called, and handleResponse receives
            // the captured values.
            final int curPageIndex = MGPurchaseContentsManager.UpdateContentsListExecutor.getPageIndex(executor);
            final int batchTotal = MGPurchaseContentsManager.UpdateContentsListExecutor.getBatchTotal(executor);
            final boolean isFinished = MGPurchaseContentsManager.UpdateContentsListExecutor.getIsFinished(executor);
            MGPurchaseContentsManager.UpdateContentsListExecutor.resetItems(executor);

            if (isFinished) { // すべてのページの同期が完了した
                // Only the last page passes true and the runnable to handleResponse.
                MGPurchaseContentsManager.UpdateContentsListExecutor.handleResponse(executor, jsonStr, response, shouldSyncWithJsonDb, true, curPageIndex, batchTotal, MGContentsManager.ContentsItemType.TYPE_USER_DEPENDED, runnable);
            } else {
                // While pages remain, the index is advanced and the main handler is asked to
                // proceed(false) before this page is handled; this page goes to handleResponse
                // with false and no runnable.
                MGPurchaseContentsManager.UpdateContentsListExecutor.setNextIndex(executor, curPageIndex + 1);
                MGPurchaseContentsManager.UpdateContentsListExecutor.getMainHandler(executor).proceed(false);
                MGPurchaseContentsManager.UpdateContentsListExecutor.handleResponse(executor, jsonStr, response, shouldSyncWithJsonDb, false , curPageIndex, batchTotal, MGContentsManager.ContentsItemType.TYPE_USER_DEPENDED, null);
            }
        }
    }

}
