/*
 * Fetches content-list JSON for a set of content IDs and writes it into the content database, as a
 * FutureTask whose run() does the work on the calling thread and then blocks until a result has
 * been delivered. run() uses the cached online list to choose which IDs need fetching and hands
 * them to ContentsListByCid. The JSON callback then moves onto handler and updates the database
 * through the subclass's requestDbUpdate. Every finishing path calls the listener, unregisters the
 * executor from purchaseManager and releases doneLatch, and the first of these ends the wait in
 * run(). setManagers must be called before run(), and requestCancel only takes effect before run()
 * has started.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.connect.ContentsListByCid;
import com.talbeza.android.sh_jumpstore.debug_window.DebugWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

/**
 * ContentsListの取得
 */
public abstract class ListByCidExecutor extends FutureTask<Void> {
    public final Context                 context;
    public final List<String>            cids;
    public final MGTaskManager.GetContentsListConnectionListener listener;
    public final boolean                 includeAll; // trueならcidsすべてを取得の対象とする
    /**
     * When true, a successful database update is followed by updateItem for each requested cid
     * that findItem returns, run inside runOnDownloadedList.
     */
    public final boolean                 refreshDownloaded;
    /**
     * Put in front of a random UUID to form the identifier passed to fetchContentsList.
     */
    public final String                  prefix;
    /**
     * new Handler() binds to the Looper of the constructing thread, so that thread needs a Looper.
     * Results, listener calls and the JSON callback's work all run on it. run() waits on doneLatch
     * while results are posted here, so run() has to be called on a different thread or the wait
     * never ends.
     */
    public final Handler                 handler     = new Handler();
    /**
     * Count of one: the first posted result releases run(), and any later countDown changes
     * nothing.
     */
    public final CountDownLatch          doneLatch   = new CountDownLatch(1);
    /**
     * started and cancelRequested are only read and written inside synchronized(this), so only one
     * of run() and requestCancel() can claim the executor.
     */
    public boolean                       started     = false;
    public boolean                       cancelRequested = false;

    /**
     * Set by setManagers. run() reports failure without fetching when purchaseManager is null, and
     * the fetcher is built from accountManager and fileManager.
     */
    public MGPurchaseContentsManager             purchaseManager;
    public MGAccountManager                      accountManager;
    public MGFileManager                         fileManager;

    public void setManagers(MGPurchaseContentsManager manager, MGAccountManager accountManager, MGFileManager fileManager) {
        this.purchaseManager = manager;
        this.accountManager = accountManager;
        this.fileManager = fileManager;
    }

    public MGPurchaseContentsManager getPurchaseManager() {
        return purchaseManager;
    }

    /**
     * 取得したJSONでコンテンツのデータベース更新処理を行う。
     *
     * @param contents 取得したコンテンツリストのJSON
     * @param listener データベース更新結果の通知先
     * @return 正常動作ならtrueを、回復不能なエラーならfalseを返す。
     */
    public abstract boolean requestDbUpdate(String jsonString, MGPurchaseContentsManager.DbUpdatedListener listener);

    /**
     * Posts instead of calling directly, so the listener call, the unregister and the latch
     * release always happen on handler's thread and in that order. The listener argument is used,
     * not the field.
     */
    public final void postResult(final MGTaskManager.GetContentsListConnectionListener listener, final int errorCode, final String errorMessage) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(null != listener) {
                    listener.onContentsList(errorCode, errorMessage);
                }
                purchaseManager.unregisterExecutor(ListByCidExecutor.this);
                doneLatch.countDown();
            }
        });
    }
    /**
     * Static form of the instance postResult, used from the anonymous callbacks with
     * ListByCidExecutor.this passed in explicitly. It does the same three steps on the executor's
     * handler.
     */
    public static void postResult(final ListByCidExecutor executor, final MGTaskManager.GetContentsListConnectionListener listener, final int error_code, final String error_message) {
        executor.handler.post(new Runnable() {
            @Override
            public void run() {
                if(null != listener) {
                    listener.onContentsList(error_code, error_message);
                }
                executor.purchaseManager.unregisterExecutor(executor);
                executor.doneLatch.countDown();
            }
        });
    }

    /**
     * Only cancels before run() has set started; a second call, or a call after start, does
     * nothing. The cancel result is posted here, which is why run() later returns without posting
     * anything when it sees cancelRequested.
     */
    public void requestCancel() {
        synchronized(this) {
            if (started || cancelRequested) {
                return;
            }
            cancelRequested = true;
        }
        postResult(listener, -7, "L04");
    }

    /**
     * The no-op Runnable and dummy only satisfy FutureTask's constructor. run() is overridden, so
     * that Runnable never runs, but cancel() and isCancelled() still come from FutureTask.
     */
    public ListByCidExecutor(Void dummy, Context context, List<String> cids, MGTaskManager.GetContentsListConnectionListener listener, boolean includeAll,
                      boolean useTempDir, boolean refreshDownloaded, String prefix) {
        super(new Runnable() {
            @Override
            public void run() {}
        }, dummy);
        this.context     = context;
        this.cids        = cids;
        this.listener    = listener;
        this.includeAll  = includeAll;
        this.refreshDownloaded = refreshDownloaded;
        this.prefix = prefix;
    }

    @Override
    public void run() { // RunnableFutureの実装部分
        // Takes the same lock as requestCancel. If the cancel came first, its result is already
        // posted, so nothing more is sent from here.
        synchronized(this) {
            if (cancelRequested) {
                DebugWindow.setIdFetched(false);
                return;
            }
            started = true;
        }
        if(null == purchaseManager || null == cids) {
            Log.e("PUBLIS", "ListByCidExecuter: ListByCidExecutor#run() end. can not run without necessary data");
            postResult(listener, -7, "L04");
            DebugWindow.setIdFetched(false);
        } else {
            // isCancelled() reflects a FutureTask.cancel() call, which is separate from
            // requestCancel. It is checked again when the JSON arrives.
            if (isCancelled()) {
                postResult(listener, -7, "L04");
                DebugWindow.setIdFetched(false);
                return;
            }
            MGTaskManager.GetContentsListJsonListener contentsTask;
            {
                final List<String>            cidList  = cids;
                final MGTaskManager.GetContentsListConnectionListener connListener = listener;
                // The fetcher calls this with a result code, the JSON and a message. The work
                // moves onto handler, so the cancel check, the database update and the result all
                // happen on that thread.
                contentsTask = new MGTaskManager.GetContentsListJsonListener() {
                    @Override
                    public void onContentsListJson(final int code, final String json, final String message) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(isCancelled()) {
                                    ListByCidExecutor.postResult(ListByCidExecutor.this, connListener, -7, "L04");
                                    DebugWindow.setIdFetched(false);
                                    return;
                                }
                                // A nonzero fetch code goes to the listener unchanged, along with
                                // its message.
                                if(0 != code) {
                                    Log.e("PUBLIS", new StringBuilder("ListByCidExecuter:requestContentsListByCid#OnGetContentsListConnection receive error response : ").append(code).toString());
                                    ListByCidExecutor.postResult(ListByCidExecutor.this, connListener, code, message);
                                    DebugWindow.setIdFetched(false);
                                } else {
                                    // Maps the database outcome for the listener: RESULT_CANCEL
                                    // gives -7 and "L04", RESULT_OK passes on the fetch's code and
                                    // message (code is 0 here), and any other value gives -1 and
                                    // "L08". Putting default above RESULT_OK does not change which
                                    // case matches.
                                    MGPurchaseContentsManager.DbUpdatedListener contentsListDbUpdatedListener = new MGPurchaseContentsManager.DbUpdatedListener() {
                                        @Override
                                        public void onDbUpdated(MGContentsManager.UpdateDbResult updateDbResult, ArrayList<String> ids) {
                                            switch(updateDbResult) {
                                                case RESULT_CANCEL:
                                                    ListByCidExecutor.postResult(ListByCidExecutor.this, connListener, -7, "L04");
                                                    break;
                                                default:
                                                    ListByCidExecutor.postResult(ListByCidExecutor.this, connListener, -1, "L08");
                                                    break;
                                                case RESULT_OK:
                                                    // Runs inside runOnDownloadedList after a successful
                                                    // update. Each requested cid that findItem returns
                                                    // is passed to updateItem, cids it cannot find are
                                                    // skipped, and the runner's return value of 0 is not
                                                    // checked here.
                                                    if (refreshDownloaded) {
                                                        // 取得対象のコンテンツの情報を更新する。
                                                        purchaseManager.runOnDownloadedList(new MGContentsManager.DownloadedListOperationRunner() {
                                                            @Override
                                                            public int run(List<MGDownloadedContentsListItem> list) {
                                                                for(String cid : cidList) {
                                                                    MGOnlineContentsListItem content = MGContentsManager.findItem(cid);
                                                                    if(null == content) {
                                                                        continue;
                                                                    }
                                                                    purchaseManager.updateItem(content, false, true);
                                                                }
                                                                return 0;
                                                            }
                                                        });
                                                    }
                                                    ListByCidExecutor.postResult(ListByCidExecutor.this, connListener, code, message);
                                                    break;
                                            }
                                        }
                                    };
                                    // A false return, which the requestDbUpdate contract treats as
                                    // an unrecoverable error, gives the listener -7 and "L04" at
                                    // once. On true, the result arrives later through
                                    // contentsListDbUpdatedListener.
                                    if (!ListByCidExecutor.this.requestDbUpdate(json, contentsListDbUpdatedListener)) {
                                        ListByCidExecutor.postResult(ListByCidExecutor.this, connListener, -7, "L04");
                                    }
                                    // Cleared as soon as the update has been requested, not when
                                    // it completes.
                                    DebugWindow.setIdFetched(false);
                                }
                            }
                        });
                    }
                };
            }

            // Filled by the runner below with the cids to send to the server.
            final List<String> pickedUpCids = new ArrayList<>();
            {
                MGTaskManager.GetContentsListJsonListener resultListener = contentsTask;
                final List<String>            cidList  = cids;
                List<String> fetchSubCids = null;
                // The selection runs inside runOnContentsList and is used only if that call
                // returns 0; any other value leaves fetchSubCids null and ends with -7 and "L04".
                // Example with includeAll false: for cids a, b, c, where a is found and
                // bulk-buying without sub-contents, b is not found, and c is found but not
                // bulk-buying, the list is [a, b].
                if(0 == purchaseManager.runOnContentsList(new MGContentsManager.ContentsListOperationRunner() {
                            @Override
                            public int run(List<MGOnlineContentsListItem> list) {
                                for(String cid : cidList) {
                                    if(includeAll) {
                                        pickedUpCids.add(cid);
                                        continue;
                                    }
                                    MGOnlineContentsListItem content = MGContentsManager.findItem(cid);
                                    if(null == content) {
                                        pickedUpCids.add(cid);
                                        continue;
                                    }
                                    if (content.isBulkBuyingWithoutSubContents()) {
                                        pickedUpCids.add(cid);
                                    }
                                }
                                return 0;
                            }
                        })) {
                    fetchSubCids = pickedUpCids;
                }
                if(null == fetchSubCids) {
                    postResult(listener, -7, "L04");
                    DebugWindow.setIdFetched(false);
                } else if(fetchSubCids.isEmpty()) { // 取得対象が空のときには、成功を通知する。
                    // Same steps as postResult but with 0 and "000", so a request with nothing to
                    // fetch still releases the wait in run().
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(null != listener) {
                                listener.onContentsList(0, "000");
                            }
                            purchaseManager.unregisterExecutor(ListByCidExecutor.this);
                            doneLatch.countDown();
                        }
                    });
                    DebugWindow.setIdFetched(false);
                } else {
                    // The response reaches contentsTask through resultListener. Each fetch gets a
                    // fresh identifier made of prefix followed by a random UUID; string
                    // concatenation turns a null prefix into the text "null".
                    ContentsListByCid fetcher = new ContentsListByCid(context, accountManager, fileManager);
                    fetcher.fetchContentsList(fetchSubCids, resultListener, prefix + UUID.randomUUID().toString());
                }
            }
            // Holds the running thread for the whole fetch and database update until a posted
            // result counts down doneLatch. An interrupt only prints the stack trace and lets
            // run() return early.
            try {
                doneLatch.await();
            } catch(InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
