package com.talbeza.android.sh_jumpstore.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.util.UserContentsJsonTools;
import com.talbeza.android.sh_jumpstore.inapp_billing.BillingManager;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 購入コンテンツの管理クラス。<br>
 * The contents manager of the store: it keeps the contents list up to date with the server
 * (UpdateContentsListExecutor), runs purchases (coin checkouts, billing) and hands the bought
 * contents to the download manager. Its anonymous parts live in the MGPurchaseContentsManager$N
 * files and reach its state through the static accessors below.
 */
public class MGPurchaseContentsManager extends MGContentsManager {

    /** Result of a billing purchase as the manager reports it. */
    public enum BILLING_RESULT {
        RESULT_OK,
        RESULT_NG_WITH_MESSAGE,
        RESULT_NG,
        RESULT_CANCEL,
        RESULT_OK_RESTORE_TRANSACTION,
        RESULT_REFUNDED,
        RESULT_DO_RESTORE_TRANSACTION,
        RESULT_NG_RESTORE_TRANSACTION,
        RESULT_IGNORE
    }

    /** What a contents status change asks for. */
    public enum ACTION_TYPE {
        SWITCH_ACTION_FROM_LOOKINSIDE_DOWNLOADING,
        DELETE_NON_PURCHASED_CONTENTS,
        REFUND
    }

    /** Where a purchase was started from. */
    public enum PurchaseProcess {
        NONE,
        NORMAL,
        FROM_LOOKINSIDE_VIEWER;

        /** A purchase from the look-inside viewer refreshes the coin balance before checkout. */
        public boolean needsCoinRefresh() {
            // Only a look-inside purchase refreshes the balance; NONE and NORMAL check out against
            // the balance already held.
            return this == FROM_LOOKINSIDE_VIEWER;
        }
    }

    /** Told when a sync of the purchased contents list ends. */
    public interface ContentsManagerContentsSyncResultListener {
        enum Result {
            RESULT_OK,
            RESULT_OK_NOUPDATE,
            RESULT_NG,
            RESULT_NG_WITH_NETWORK,
            RESULT_NG_WITH_DATABASE
        }

        void onContentsSyncResult(Result result, MGConnectionManager.MGResponse response);
    }

    /** What the sync targets may ask of the manager. */
    public interface ContentsManagerToolsForSync {
        boolean isSyncIdle();

        boolean canStartSync();

        boolean requestSync(ContentsManagerContentsSyncResultListener listener);

        boolean syncContents(ContentsManagerContentsSyncResultListener listener);
    }

    /** Asked before a bought content is downloaded; true when the listener takes it over. */
    public interface OnCheckOrderNotifyListener {
        enum CheckOrderType {
            BILLING,
            PUBLIS_CHECK_ORDER
        }

        boolean onCheckOrderNotify(int result, CheckOrderType checkOrderType,
                List<MGTaskManager.ConnectionNotifyListener.SubContent> subContents);
    }

    /** Result of a coin checkout request. */
    public interface ConnectCoinCheckoutsListener {
        void onCoinCheckoutsCompleted(MGConnectionManager.MGResponse response, List<MGLightContentsListItem> items);
    }

    /** Answer of a contents list request. */
    public interface GetConnectionReply {
        void onResponse(MGConnectionManager.MGResponse response, boolean lessThan30);
    }

    public interface DbUpdatedListener {
        void onDbUpdated(MGContentsManager.UpdateDbResult result, ArrayList<String> ids);
    }

    public interface DeleteDownloadContentsListener {
        void onDeleteCompleted();
    }

    /** Told whether the info of a content could be fetched. */
    public interface ContentInfoListener {
        void onFinished(boolean succeeded);
    }

    /** The choices of the lack-of-coins dialog. */
    public interface OnCheckLackCoinClickListener {
        void onCoinLack();

        void onChargeClicked();

        void onCancelClicked();
    }

    public interface CheckDelayEvaluationFinishedListener {
        void onDelayEvaluationFinished();
    }

    public interface ListenerForNewTitle {
        void onNewTitleResponse(MGConnectionManager.MGResponse response);
    }

    public interface ListenerForNewestDateOfNewTitle {
        void onNewestDateResponse(MGConnectionManager.MGResponse response);
    }

    public interface OnCheckLatestSubContentsListener {
        void onCheckLatestSubContents(int status, List<String> contentsIds);
    }

    /** Result of CheckLatestSubContentsTask. */
    public static class CheckLatestSubContentsResult {
        public final int errorStatus;
        public final List<String> contentsIds;

        public CheckLatestSubContentsResult(int errorStatus, List<String> contentsIds) {
            this.errorStatus = errorStatus;
            this.contentsIds = contentsIds;
        }
    }

    /** A purchase in progress: who to tell and how to download afterwards. */
    public static class BuyContentsInfo {
        public final MGTaskManager.ConnectionNotifyListener listener;
        public final OnCheckOrderNotifyListener checkOrderListener;
        public final PurchaseProcess purchaseProcess;
        public final DownloadPlan planOption;
        public final boolean skipCheckOrder;
        public final boolean keepInfo;
        public final boolean downloadMode;
        public final String downloadDir;
        public final String source;

        public BuyContentsInfo(MGTaskManager.ConnectionNotifyListener listener, OnCheckOrderNotifyListener checkOrderListener,
                PurchaseProcess purchaseProcess, DownloadPlan planOption, boolean skipCheckOrder, boolean keepInfo,
                boolean downloadMode, String downloadDir, String source) {
            this.listener = listener;
            this.checkOrderListener = checkOrderListener;
            // A null process is kept as NONE, so needsCoinRefresh and other checks never see null.
            this.purchaseProcess = purchaseProcess == null ? PurchaseProcess.NONE : purchaseProcess;
            this.planOption = planOption;
            this.skipCheckOrder = skipCheckOrder;
            this.keepInfo = keepInfo;
            this.downloadMode = downloadMode;
            this.downloadDir = downloadDir;
            this.source = source;
        }
    }

    /**
     * Brings the contents list up to date with the server, page by page: the store's list
     * (MGPurchaseContentsManager$UpdateContentsListExecutor$2) is stored first, then the ids of the
     * user's contents ($8) are fetched and their list data is stored 50, then 200 ids a page ($9),
     * and last the bookshelf is synced ($3). The list answers are saved as files under the
     * content list directory; each file is read into the database and deleted.
     */
    public static class UpdateContentsListExecutor {
        /** Ids asked on the first page of the user's contents. */
        public static final int FIRST_PAGE_SIZE = 50;
        /** Ids asked on each later page. */
        public static final int PAGE_SIZE = 200;

        public final MGPurchaseContentsManager this$0;
        public final GetConnectionReply resultListener;
        public final boolean forceUpdate;
        public final ProceedHandler mainHandler;
        /** Guards itemMap: the user's contents ($8). */
        public final Object lock = new Object();
        /**
         * Insertion order is kept so that every collectItems call slices the ids in the same
         * order, and pages neither overlap nor skip ids.
         */
        public final Map<String, UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem> itemMap =
                new java.util.LinkedHashMap<String, UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem>();
        /** Guards pendingItems: the contents stored from the pages of the user's contents. */
        public final Object pendingLock = new Object();
        public final Map<String, MGOnlineContentsListItem> pendingItems = new HashMap<String, MGOnlineContentsListItem>();
        /** Guards listItems: the contents stored from the store's list. */
        public final Object listLock = new Object();
        public final Map<String, MGOnlineContentsListItem> listItems = new HashMap<String, MGOnlineContentsListItem>();
        /** Stores the answers one after another, off the main thread. */
        public final java.util.concurrent.ExecutorService worker = java.util.concurrent.Executors.newSingleThreadExecutor();
        public final MGTaskManager.Cancellable cancellable = new MGTaskManager.Cancellable() {
            @Override
            public boolean isCancelRequested() {
                // It reads the volatile flag, so a cancel set on the main thread is seen by
                // whichever thread polls it.
                return cancelled;
            }
        };
        public volatile android.os.AsyncTask<?, ?, ?> task;
        public volatile Thread thread;
        public volatile boolean cancelled;
        public volatile boolean finished;
        public volatile int retryCount;
        public volatile int pageCount;
        public volatile int pageIndex;
        public volatile String errorMessage;
        public volatile MGContentsManager.ContentsItemType itemType = MGContentsManager.ContentsItemType.TYPE_UNSPECIFIED;
        public final List<String> pageItems = new ArrayList<String>();

        /** The main thread's handler; proceed starts the next page of the user's contents. */
        public class ProceedHandler extends Handler {
            public ProceedHandler() {
                // The handler is bound to the main looper because startTask starts an AsyncTask,
                // which must happen on the main thread.
                super(Looper.getMainLooper());
            }

            /** Starts the first page (first) or the page set by setNextIndex. */
            public void proceed(final boolean first) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (first) {
                            // Only the first call resets the index; later calls start the page set
                            // by setNextIndex.
                            pageIndex = 0;
                        }
                        startTask(new MGPurchaseContentsManager$UpdateContentsListExecutor$9(UpdateContentsListExecutor.this,
                                new MGPurchaseContentsManager$UpdateContentsListExecutor$3(UpdateContentsListExecutor.this),
                                forceUpdate));
                    }
                });
            }
        }

        public UpdateContentsListExecutor(MGPurchaseContentsManager owner, GetConnectionReply resultListener,
                boolean forceUpdate) {
            this.this$0 = owner;
            this.resultListener = resultListener;
            this.forceUpdate = forceUpdate;
            this.mainHandler = new ProceedHandler();
        }

        /** Starts the update with the store's list; call on the main thread. */
        public void start() {
            // The observers hear UPDATE_START before the first request is sent.
            this$0.notifyBookShelfUpdate(MGContentsManager.UpdateBookShelfNotificationType.UPDATE_START, null);
            String url = MGConnectionManager.contentsListUrl;
            String lastUpKey = this$0.getListLastUpKey();
            // A forced update leaves out the key and so asks for the whole list.
            if (lastUpKey != null && !forceUpdate) {
                url += "?last_up_key=" + MGConnectionManager.encode(lastUpKey);
            }
            startTask(new MGPurchaseContentsManager$UpdateContentsListExecutor$2(this, url, forceUpdate, new Runnable() {
                @Override
                public void run() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // This check runs once the store's list is stored and before the
                            // user's contents are asked for. A cancel here still ends the update
                            // as RESULT_OK_NOUPDATE and keeps what the store's list already wrote.
                            if (cancelled) {
                                // -7 is the code for a cancel; fetchContentsByIds returns the same
                                // one.
                                notifyFailure(UpdateContentsListExecutor.this, -7, resultListener, null);
                                notifyResult(UpdateContentsListExecutor.this,
                                        ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE, null);
                                return;
                            }
                            startTask(new MGPurchaseContentsManager$UpdateContentsListExecutor$8(UpdateContentsListExecutor.this));
                        }
                    });
                }
            }));
        }

        @SuppressWarnings("unchecked")
        void startTask(android.os.AsyncTask<Void, Void, MGConnectionManager.MGResponse> next) {
            // The task is kept before it runs so that cancel can reach the step that is running
            // now.
            task = next;
            // AsyncTask.executeOnExecutor must be called on the main thread, which is why the
            // steps are started from posts to the main looper. THREAD_POOL_EXECUTOR lets a step
            // run beside other AsyncTasks instead of queuing behind them on the serial executor.
            next.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /** Stops the update; the running step reports RESULT_OK_NOUPDATE. */
        public void cancel() {
            cancelled = true;
            android.os.AsyncTask<?, ?, ?> running = task;
            if (running != null) {
                // cancel(false) does not interrupt the running step. The step stops when it next
                // polls the cancellable.
                running.cancel(false);
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public static boolean isCancelledOf(UpdateContentsListExecutor e) {
            // True only for an update that was cancelled and has also ended. A cancel that is
            // still unwinding gives false.
            return e.cancelled && e.finished;
        }

        /** True once the update has ended (its result is told). */
        public static boolean isDestroyed(UpdateContentsListExecutor e) {
            return e.finished;
        }

        // ---- what the steps read ----

        public static MGPurchaseContentsManager getOwner(UpdateContentsListExecutor e) {
            return e.this$0;
        }

        public static MGPurchaseContentsManager getPurchaseContentsManager(UpdateContentsListExecutor e) {
            return e.this$0;
        }

        public static MGDatabaseManager getDatabaseManager(UpdateContentsListExecutor e) {
            return e.this$0.databaseManager;
        }

        public static MGFileManager getFileManager(UpdateContentsListExecutor e) {
            return e.this$0.fileManager;
        }

        /** Where the pages of the user's contents are written (the file manager). */
        public static MGFileManager getSyncCallback(UpdateContentsListExecutor e) {
            return e.this$0.fileManager;
        }

        public static MGAccountManager getAccount(UpdateContentsListExecutor e) {
            return e.this$0.accountManager;
        }

        public static String getAccountId(UpdateContentsListExecutor e) {
            return e.this$0.accountManager == null ? null : e.this$0.accountManager.getAccount();
        }

        public static String getDeviceId(UpdateContentsListExecutor e) {
            return e.this$0.deviceId;
        }

        public static ProceedHandler getMainHandler(UpdateContentsListExecutor e) {
            return e.mainHandler;
        }

        public static GetConnectionReply getResultListener(UpdateContentsListExecutor e) {
            return e.resultListener;
        }

        public static String getErrorMessage(UpdateContentsListExecutor e) {
            return e.errorMessage;
        }

        public static Object getLock(UpdateContentsListExecutor e) {
            return e.lock;
        }

        public static Map<String, UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem> getItemMap(
                UpdateContentsListExecutor e) {
            return e.itemMap;
        }

        public static Object getPendingLock(UpdateContentsListExecutor e) {
            return e.pendingLock;
        }

        public static Map<String, MGOnlineContentsListItem> getPendingItems(UpdateContentsListExecutor e) {
            return e.pendingItems;
        }

        public static Object getListLock(UpdateContentsListExecutor e) {
            return e.listLock;
        }

        public static Map<String, MGOnlineContentsListItem> getListItems(UpdateContentsListExecutor e) {
            return e.listItems;
        }

        public static void setTask(UpdateContentsListExecutor e, android.os.AsyncTask<?, ?, ?> task) {
            e.task = task;
        }

        public static void setThread(UpdateContentsListExecutor e, Thread thread) {
            e.thread = thread;
        }

        public static int getRetryCount(UpdateContentsListExecutor e) {
            return e.retryCount;
        }

        public static void setRetryCount(UpdateContentsListExecutor e, int count) {
            e.retryCount = count;
        }

        /** The store's list held contents (its total count, or the no-change answers counted). */
        public static boolean hasChanges(UpdateContentsListExecutor e) {
            // retryCount is the only input. updateRetryState only ever sets it back to 0, so any
            // raise comes from setRetryCount.
            return e.retryCount > 0;
        }

        /** A list answer without contents starts the count anew. */
        public static void updateRetryState(UpdateContentsListExecutor e, boolean hasChanges,
                MGConnectionManager.MGResponse response, int pageCount) {
            // An answer with changes leaves the count as it is; response and pageCount are not
            // read.
            if (!hasChanges) {
                e.retryCount = 0;
            }
        }

        public static int getPageCount(UpdateContentsListExecutor e) {
            return e.pageCount;
        }

        public static void setPageCount(UpdateContentsListExecutor e, int count) {
            e.pageCount = count;
        }

        public static int getPageIndex(UpdateContentsListExecutor e) {
            return e.pageIndex;
        }

        public static void setNextIndex(UpdateContentsListExecutor e, int index) {
            e.pageIndex = index;
        }

        public static int getBatchTotal(UpdateContentsListExecutor e) {
            return e.pageCount;
        }

        /** True when the current page is the last one. */
        public static boolean getIsFinished(UpdateContentsListExecutor e) {
            // With 3 pages, index 2 is the last one. A page count of 0 or 1 makes the first page
            // the last one as well.
            return e.pageIndex + 1 >= e.pageCount;
        }

        /** Nothing to page through: the user holds no contents. */
        public static boolean shouldSkipUpdate(UpdateContentsListExecutor e) {
            synchronized (e.lock) {
                return e.itemMap.isEmpty();
            }
        }

        public static void notifyItemType(UpdateContentsListExecutor e, MGContentsManager.ContentsItemType type) {
            e.itemType = type;
        }

        /** The ids of one page of the user's contents: 50 on the first page, 200 on the others. */
        public static List<String> collectItems(UpdateContentsListExecutor e, int pageIndex) {
            List<String> ids;
            synchronized (e.lock) {
                // The ids are copied under the lock and sliced outside it.
                ids = new ArrayList<String>(e.itemMap.keySet());
            }
            // Page 0 holds ids 0 to 49, and page n from 1 on starts at 50 + (n - 1) * 200. With
            // 300 ids, page 1 holds ids 50 to 249, and page 2 holds ids 250 to 299 because to is
            // capped by the id count.
            int from = pageIndex == 0 ? 0 : FIRST_PAGE_SIZE + (pageIndex - 1) * PAGE_SIZE;
            // A page past the end gives from >= to, so the page comes back empty instead of
            // failing in subList.
            int to = Math.min(ids.size(), pageIndex == 0 ? FIRST_PAGE_SIZE : from + PAGE_SIZE);
            synchronized (e.pageItems) {
                e.pageItems.clear();
                if (from < to) {
                    e.pageItems.addAll(ids.subList(from, to));
                }
                // A copy is returned, so the next collectItems or resetItems does not change a
                // page the caller still holds.
                return new ArrayList<String>(e.pageItems);
            }
        }

        /** The list request of one page, asking for as many contents as the page has ids. */
        public static String getSyncLookupKey(UpdateContentsListExecutor e, int pageIndex) {
            // The limit follows the page size (50 or 200), not the number of ids on the page. The
            // last page of 300 ids holds 50 ids and still asks for 200.
            int size = pageIndex == 0 ? FIRST_PAGE_SIZE : PAGE_SIZE;
            return MGConnectionManager.contentsListUrl + "?offset=0&limit=" + size;
        }

        public static void resetItems(UpdateContentsListExecutor e) {
            synchronized (e.pageItems) {
                e.pageItems.clear();
            }
        }

        /** Forgets the contents of the user's pages of an earlier run. */
        public static void resetPending(UpdateContentsListExecutor e) {
            synchronized (e.pendingLock) {
                e.pendingItems.clear();
            }
        }

        public static void clearPendingItems(UpdateContentsListExecutor e) {
            resetPending(e);
        }

        public static int countPendingItems(UpdateContentsListExecutor e) {
            synchronized (e.pendingLock) {
                return e.pendingItems.size();
            }
        }

        // ---- storing the answers ----

        /** Stores the store's list (a file path or "empty_v1_json"), then runs onComplete. */
        public static void startUpdate(final UpdateContentsListExecutor e, final String path,
                final MGConnectionManager.MGResponse response, boolean forceUpdate, boolean hasChanges, int retryCount,
                int pageCount, final MGContentsManager.ContentsItemType type, final Runnable onComplete) {
            notifyItemType(e, type);
            e.worker.execute(new Runnable() {
                @Override
                public void run() {
                    // When the store fails, store has already posted the failure. The list key is
                    // not saved and onComplete does not run, so the next update asks from the
                    // earlier key.
                    if (!store(e, path, e.listLock, e.listItems, response)) {
                        return;
                    }
                    // The key is saved only after the list is in the database, so a later update
                    // that sends it does not skip contents that were never stored.
                    e.this$0.saveListLastUpKey();
                    if (onComplete != null) {
                        onComplete.run();
                    }
                }
            });
        }

        /**
         * Stores one page of the user's contents; after the last page the observers and the
         * listener are told and next (the bookshelf sync) runs.
         */
        public static void handleResponse(final UpdateContentsListExecutor e, final String path,
                final MGConnectionManager.MGResponse response, boolean shouldSyncWithJsonDb, final boolean isFinished,
                int pageIndex, int batchTotal, final MGContentsManager.ContentsItemType type, final Runnable next) {
            notifyItemType(e, type);
            e.worker.execute(new Runnable() {
                @Override
                public void run() {
                    if (!store(e, path, e.pendingLock, e.pendingItems, response)) {
                        return;
                    }
                    // Pages before the last are stored silently. Only the last one tells the
                    // observers and starts the bookshelf sync.
                    if (!isFinished) {
                        return;
                    }
                    // Observers and the result listener are told on the main thread, while the
                    // worker goes straight on to start the sync.
                    e.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            e.this$0.notifyContentListReceived(false, false, true, true, 0);
                            if (e.resultListener != null) {
                                e.resultListener.onResponse(response, true);
                            }
                        }
                    });
                    if (next != null) {
                        // The sync runs on a thread of its own, which leaves the single worker
                        // free for any store still queued.
                        Thread thread = new Thread(next);
                        setThread(e, thread);
                        thread.setPriority(Thread.MIN_PRIORITY);
                        thread.start();
                    }
                }
            });
        }

        /**
         * Reads a list answer into the contents list and the database and keeps its ids in
         * stored; on a failure the update ends with RESULT_NG_WITH_DATABASE.
         */
        static boolean store(final UpdateContentsListExecutor e, String path, Object storedLock,
                Map<String, MGOnlineContentsListItem> stored, MGConnectionManager.MGResponse response) {
            ArrayList<String> ids = new ArrayList<String>();
            ArrayList<String> keep;
            // The ids in the list before this answer are copied under the read lock and passed to
            // updateDatabaseFull as the ones to keep. Copying first means the database work runs
            // without holding the lock.
            MGContentsManager.contentsReadLock.lock();
            try {
                keep = new ArrayList<String>(MGContentsManager.onlineItemCache.keySet());
            } finally {
                MGContentsManager.contentsReadLock.unlock();
            }
            // The cancellable lets a cancel stop the read part way; it then comes back as
            // RESULT_CANCEL.
            MGContentsManager.UpdateDbResult result = e.this$0.updateDatabaseFull(path, e.cancellable, false, 0, keep, ids);
            if (result == MGContentsManager.UpdateDbResult.RESULT_CANCEL) {
                e.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyFailure(e, -7, e.resultListener, null);
                        notifyResult(e, ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE, null);
                    }
                });
                return false;
            }
            if (result == MGContentsManager.UpdateDbResult.RESULT_NG) {
                Log.e("PUBLIS", "MGPurchaseContentsManager:UpdateContentsListExecutor store failed " + path);
                e.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyFailure(e, -1, e.resultListener, null);
                        notifyResult(e, ContentsManagerContentsSyncResultListener.Result.RESULT_NG_WITH_DATABASE, null);
                    }
                });
                return false;
            }
            // Only a stored answer adds its ids. Each id maps to the item now in the list, which
            // is null when findItem does not find it.
            synchronized (storedLock) {
                for (String id : ids) {
                    stored.put(id, MGContentsManager.findItem(id));
                }
            }
            return true;
        }

        // ---- the bookshelf sync ($3) ----

        static com.talbeza.android.sh_jumpstore.sync.contents.SyncTargetContents getSyncTarget() {
            // The cast holds only while the CONTENT target is a SyncTargetContents.
            return (com.talbeza.android.sh_jumpstore.sync.contents.SyncTargetContents)
                    com.talbeza.android.sh_jumpstore.sync.SyncConfig.getSyncTarget(
                            com.talbeza.android.sh_jumpstore.sync.SyncConfig.SyncType.CONTENT);
        }

        /**
         * Pulls the bookshelf from the server and applies it. The contents list is complete by
         * now, so its readers see the new list from here on.
         */
        public static void runSync(UpdateContentsListExecutor e,
                com.talbeza.android.sh_jumpstore.sync.contents.SyncTargetContents.SyncListener listener) {
            // The saved items are dropped and the cached list cleared under the write lock. A
            // reader holding the read lock therefore sees either the old state or the cleared one,
            // never a mix.
            MGContentsManager.contentsWriteLock.lock();
            try {
                MGContentsManager.onlineItemCache.clearSavedItems();
                MGContentsManager.cachedItemList = null;
            } finally {
                MGContentsManager.contentsWriteLock.unlock();
            }
            getSyncTarget().getOrCreateBookShelfSync().syncBookshelf(listener);
        }

        /** Then pushes the local bookshelf (it pulls the server's again afterwards). */
        public static void runFollowUpSync(UpdateContentsListExecutor e,
                com.talbeza.android.sh_jumpstore.sync.contents.SyncTargetContents.SyncListener listener) {
            getSyncTarget().getOrCreateBookShelfSync().pushBookshelf(listener);
        }

        /**
         * After a successful update: the contents that neither list holds and that are not
         * downloaded leave the list ($16), the others' pending state is reset ($15).
         */
        public static void onUpdateSucceeded(final UpdateContentsListExecutor e) {
            // This runs on its own low-priority thread, so the caller is not held while the list
            // is walked.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // $16 runs with the contents list locked. The cached list is dropped only
                    // afterwards, so the next reader builds it without the removed contents.
                    e.this$0.runOnContentsListLocked(new MGPurchaseContentsManager$UpdateContentsListExecutor$16(e));
                    MGContentsManager.cachedItemList = null;
                    e.this$0.runOnContentsList(new MGPurchaseContentsManager$UpdateContentsListExecutor$15(e));
                    e.this$0.runOnContentsList(new MGPurchaseContentsManager$UpdateContentsListExecutor$10(e));
                }
            });
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }

        // ---- results ----

        /** Ends the update and tells the sync listener of the manager (once). */
        public static void notifyResult(UpdateContentsListExecutor e,
                ContentsManagerContentsSyncResultListener.Result result, MGConnectionManager.MGResponse response) {
            // Every way out of the update ends here, so the first result is the only one. Later
            // calls return without touching the list or the listener.
            if (e.finished) {
                return;
            }
            // The flag is set before anything else, and notifyFailure says nothing once it is set.
            // That is why the failure paths call notifyFailure first and notifyResult second.
            e.finished = true;
            MGPurchaseContentsManager m = e.this$0;
            MGContentsManager.contentsWriteLock.lock();
            try {
                // What was stored stays (each batch is committed as it comes); only a failed
                // store puts the list back as it was before the update.
                if (result == ContentsManagerContentsSyncResultListener.Result.RESULT_NG_WITH_DATABASE) {
                    MGContentsManager.onlineItemCache.restoreTotalFromSaved();
                } else {
                    MGContentsManager.onlineItemCache.clearSavedItems();
                }
                MGContentsManager.cachedItemList = null;
            } finally {
                MGContentsManager.contentsWriteLock.unlock();
            }
            m.updatingContents = false;
            // A newer update may already be registered, so only this executor's own entry is
            // cleared.
            if (m.updateExecutor == e) {
                m.updateExecutor = null;
            }
            if (m.networkConnection != null) {
                m.networkConnection.setConnecting(false);
            }
            // The listener is taken and cleared before it is called. A listener that starts
            // another sync can then set a new one without it being wiped afterwards.
            ContentsManagerContentsSyncResultListener listener = m.contentsSyncResultListener;
            m.contentsSyncResultListener = null;
            if (listener != null) {
                listener.onContentsSyncResult(result, response);
            }
            // From here on the worker takes no new work: an execute on it is rejected, while work
            // already queued still runs.
            e.worker.shutdown();
        }

        /** Tells the result listener a failure code. */
        public static void notifyFailure(UpdateContentsListExecutor e, int code, GetConnectionReply listener,
                MGConnectionManager.MGResponse response) {
            if (listener == null || e.finished) {
                return;
            }
            // A fresh answer carries the code only when the server gave none. A server answer is
            // passed on with its own result code.
            MGConnectionManager.MGResponse failure = response != null ? response : new MGConnectionManager.MGResponse();
            if (response == null) {
                failure.resultCode = String.valueOf(code);
            }
            listener.onResponse(failure, true);
        }

        /** Tells the result listener that the update was cancelled. */
        public static void reportCancel(UpdateContentsListExecutor e, int code, String message,
                MGConnectionManager.MGResponse response) {
            e.errorMessage = message;
            notifyFailure(e, code, e.resultListener, response);
        }

        /** Tells the result listener an error answer of the server. */
        public static void reportBadResponse(UpdateContentsListExecutor e, int code, MGConnectionManager.MGResponse response,
                boolean forceUpdate) {
            Log.e("PUBLIS", "MGPurchaseContentsManager:UpdateContentsListExecutor bad response " + code);
            e.errorMessage = response == null ? null : response.detail;
            notifyFailure(e, code, e.resultListener, response);
        }

        public static void reportResponseError(UpdateContentsListExecutor e, int code, MGConnectionManager.MGResponse response,
                boolean forceUpdate) {
            reportBadResponse(e, code, response, forceUpdate);
        }
    }

    /** Runs database updates of the contents list off the main thread. */
    public class UpdateDbSubHandler {
    }

    public final String deviceId;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Map<String, BuyContentsInfo> buyContentsInfoMap = new HashMap<String, BuyContentsInfo>();
    public final Object coverLockObject = new Object();
    public final List<Activity> foregroundActivities = new ArrayList<Activity>();

    public MGDownloadManager downloadManager;
    public MGAccountManager accountManager;
    public BillingManager billingManager;
    public SyncManager syncManager;
    public NetworkConnection networkConnection;
    public CoinManager coinManager;
    /** The contents list update running now, or null. */
    public volatile UpdateContentsListExecutor updateExecutor;

    /** Rows written per transaction when the contents list is stored. */
    public static final int TRANSACTION_BATCH_SIZE = 100;

    public final MGTaskManager.ConnectionNotifyListener purchaseNotifyListener = new MGPurchaseContentsManager$23(this);
    public volatile MGTaskManager.ConnectionNotifyListener connectionNotifyListener;
    public volatile OnCheckLackCoinClickListener lackCoinClickListener;
    public volatile ContentsManagerContentsSyncResultListener contentsSyncResultListener;
    public volatile CheckDelayEvaluationFinishedListener delayEvaluationFinishedListener;
    public volatile List<String> requestedContentIds;
    public volatile CheckLatestSubContentsTask checkLatestTask;
    public volatile boolean billingRestore;
    public volatile boolean statusUpdating;
    public volatile boolean updatingContents;
    public volatile boolean contentsListLoaded;
    public volatile boolean resetRequired;
    public volatile boolean started;
    public volatile int pauseCount;
    public volatile Object endFunctionUtils;
    public volatile int currentHistoryId;
    public volatile String waitingExcept;
    public volatile android.app.AlertDialog updateDialog;
    public final java.util.Set<String> delayEvaluationIds = new java.util.HashSet<String>();
    public final ContentsManagerToolsForSync toolsForSync = new MGPurchaseContentsManager$20(this);

    public MGPurchaseContentsManager(Context context, String did, String altDid) {
        super(context, did, altDid);
        this.deviceId = did;
    }

    public void initialize(MGDatabaseManager databaseManager, MGFileManager fileManager, MGDownloadManager downloadManager,
            MGTaskManager taskManager, MGAccountManager accountManager, BillingManager billingManager,
            SyncManager syncManager, NetworkConnection networkConnection, CoinManager coinManager, PpvManager ppvManager) {
        this.databaseManager = databaseManager;
        this.fileManager = fileManager;
        this.downloadManager = downloadManager;
        this.taskManager = taskManager;
        this.accountManager = accountManager;
        this.billingManager = billingManager;
        this.syncManager = syncManager;
        this.networkConnection = networkConnection;
        this.coinManager = coinManager;
        this.ppvManager = ppvManager;
        this.coverRenderer = new com.talbeza.android.sh_jumpstore.util.CoverRenderer(context, fileManager, taskManager, this);
        this.contentsV1Tool = new ContentsV1Tool(this, databaseManager, onlineItemCache, contentsReadLock, contentsWriteLock,
                coverRenderer);
        this.contentsV2Tool = new ContentsV2Tool(this, databaseManager, contentsReadLock, contentsWriteLock, coverRenderer);
    }

    /** Loads the stored contents list. */
    public void start() {
        started = true;
        // updatingContents stays true until the finally, so updateContentsList refuses to start an
        // update while the stored list loads.
        beginContentsUpdate();
        try {
            // The backup covers the load, and the finally drops it whether or not the load
            // succeeded.
            onlineItemCache.backupTotalToSaved();
            updateContentsList(true, false);
            // Set only when the load returns normally; a RuntimeException leaves it false.
            contentsListLoaded = true;
        } catch (RuntimeException e) {
            Log.e("PUBLIS", "MGPurchaseContentsManager#start() " + e);
        } finally {
            onlineItemCache.clearSavedItems();
            cachedItemList = null;
            updatingContents = false;
        }
    }

    public void shutdown() {
        started = false;
        // This drops every pending post of the manager's own handler. The ProceedHandler of an
        // update is a separate handler and keeps its posts.
        mainHandler.removeCallbacksAndMessages(null);
    }

    /** Marks the contents list as being updated. */
    public void beginContentsUpdate() {
        updatingContents = true;
    }

    public boolean isUpdatingContents() {
        return updatingContents;
    }

    public boolean isContentsListLoaded() {
        return contentsListLoaded;
    }

    public Context getContext() {
        return context;
    }

    public MGDownloadManager getDownloadManager() {
        return downloadManager;
    }

    public ContentsManagerToolsForSync getToolsForSync() {
        return toolsForSync;
    }

    /** Directory of the contents (for the coin checkout request). */
    public String getContentsDir() {
        return getContentsBaseDir();
    }

    public String getContentsBaseDir() {
        return context.getFilesDir().getAbsolutePath() + java.io.File.separator + "contents";
    }

    // ---- activities and pausing ----

    public void addActivity(Activity activity) {
        synchronized (foregroundActivities) {
            // Removing first moves a known Activity to the end instead of listing it twice, so the
            // last entry is always the one in front.
            foregroundActivities.remove(activity);
            foregroundActivities.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        synchronized (foregroundActivities) {
            foregroundActivities.remove(activity);
        }
    }

    /** Background work of the manager waits while an Activity asks so. */
    public void pause() {
        pauseCount++;
    }

    public void resume() {
        // The count never goes below 0, so an extra resume does not undo a later pause.
        if (pauseCount > 0) {
            pauseCount--;
        }
    }

    public boolean isProcessing() {
        return updatingContents || !buyContentsInfoMap.isEmpty();
    }

    public boolean hasPendingWork() {
        return isProcessing();
    }

    public void setResetRequired(boolean required) {
        resetRequired = required;
    }

    public void setBillingRestore(boolean restore) {
        billingRestore = restore;
    }

    public boolean isRestoreTransactionsPending() {
        return billingRestore;
    }

    public void setCurrentHistoryId(int id) {
        currentHistoryId = id;
    }

    public void setEndFunctionUtils(Object utils) {
        endFunctionUtils = utils;
    }

    public void setWaitingExcept(String contentsId) {
        waitingExcept = contentsId;
    }

    public void setOnCheckLackCoinClickListener(OnCheckLackCoinClickListener listener) {
        lackCoinClickListener = listener;
    }

    public void setCheckDelayEvaluationFinishedListener(CheckDelayEvaluationFinishedListener listener) {
        delayEvaluationFinishedListener = listener;
    }

    // ---- delayed evaluation ----

    public synchronized boolean hasDelayEvaluationPending() {
        return !delayEvaluationIds.isEmpty();
    }

    public synchronized boolean isDelayEvaluationPending(String contentsId) {
        return delayEvaluationIds.contains(contentsId);
    }

    public void clearDelayEvaluationData() {
        synchronized (this) {
            delayEvaluationIds.clear();
        }
        // The listener is called outside the lock, so it may call back into the synchronized
        // methods of the manager.
        CheckDelayEvaluationFinishedListener l = delayEvaluationFinishedListener;
        if (l != null) {
            l.onDelayEvaluationFinished();
        }
    }

    /** Evaluates the delayed check of one content now. */
    public void runDelayEvaluationFull(String contentsId) {
        boolean finished;
        synchronized (this) {
            delayEvaluationIds.remove(contentsId);
            // This is also true when the id was not pending and nothing else is. The finished
            // listener can therefore be told again for an unknown id.
            finished = delayEvaluationIds.isEmpty();
        }
        CheckDelayEvaluationFinishedListener l = delayEvaluationFinishedListener;
        if (finished && l != null) {
            l.onDelayEvaluationFinished();
        }
    }

    // ---- purchases ----

    public BuyContentsInfo getBuyContentsInfo(String contentsId) {
        synchronized (buyContentsInfoMap) {
            return buyContentsInfoMap.get(contentsId);
        }
    }

    public boolean hasBuyContentsInfo(String contentsId) {
        return getBuyContentsInfo(contentsId) != null;
    }

    public boolean hasBuyContents() {
        synchronized (buyContentsInfoMap) {
            return !buyContentsInfoMap.isEmpty();
        }
    }

    public void removeBuyContentsInfo(String contentsId) {
        synchronized (buyContentsInfoMap) {
            buyContentsInfoMap.remove(contentsId);
        }
    }

    /** Drops every purchase in progress. */
    public void cancelPurchaseProcess() {
        synchronized (buyContentsInfoMap) {
            buyContentsInfoMap.clear();
        }
        requestedContentIds = null;
        connectionNotifyListener = null;
    }

    /**
     * Starts buying a content: the order is checked with the server, and a content that is not
     * bought yet goes on to checkout (MGPurchaseContentsManager$23).
     */
    public void startPurchaseFlow(Context context, MGOnlineContentsListItem item,
            MGTaskManager.ConnectionNotifyListener listener, boolean viewable, boolean autoOpen, boolean skipCheckOrder,
            OnCheckOrderNotifyListener orderListener, PurchaseProcess purchaseProcess) {
        // The purchase is registered before the download is queued, so purchaseNotifyListener
        // finds its info however soon it answers.
        synchronized (buyContentsInfoMap) {
            buyContentsInfoMap.put(item.contentsId, new BuyContentsInfo(listener, orderListener, purchaseProcess,
                    new DownloadPlan(viewable, item.isAvailableAndPreviewed(), autoOpen), skipCheckOrder, false, viewable, null, null));
        }
        connectionNotifyListener = listener;
        // A content free today asks the free-download licence, any other the server's order check.
        downloadManager.enqueueDownload(item.contentsId, true, purchaseNotifyListener,
                new DownloadPlan(viewable, item.isAvailableAndPreviewed(), autoOpen), false);
    }

    /** Checks out the contents with coins when the balance covers their prices. */
    public void startCoinCheckout(List<MGOnlineContentsListItem> items, CoinInfo coinInfo) {
        if (items.isEmpty()) {
            return;
        }
        // Only contents not yet available are charged. Prices "100", "abc" and "60" (the last on
        // an available item) add up to 100, since the unparsable price counts as 0 and is logged.
        int price = 0;
        for (MGOnlineContentsListItem item : items) {
            if (!item.isAvailable()) {
                try {
                    price += Integer.parseInt(item.getIssueSafe());
                } catch (NumberFormatException e) {
                    Log.e("PUBLIS", "MGPurchaseContentsManager#startCoinCheckout() bad price " + item.getIssueSafe());
                }
            }
        }
        // purchaseNotifyListener is always created as $23, so this cast holds.
        MGPurchaseContentsManager$23 flow = (MGPurchaseContentsManager$23) purchaseNotifyListener;
        // The first item stands for the whole checkout, both in the result and in startBuyContent.
        String contentsId = items.get(0).contentsId;
        // A balance equal to the price is enough.
        if (coinInfo.getTotalCoins() < price) {
            // -28: too few coins (the code of the server's refusal)
            MGPurchaseContentsManager$23.postResult(flow, -28, contentsId, null);
            return;
        }
        flow.startBuyContent(contentsId);
    }

    /** Sends a coin checkout on a worker thread; the listener hears the answer. */
    public void connectCoinCheckouts(int retryCount, String contentsIds, String coins,
            ConnectCoinCheckoutsListener listener) {
        Thread thread = new Thread(new PurchaseRetryRunnable(this, contentsIds, coins, listener, retryCount));
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }


    // ---- the contents list ----

    /**
     * Brings the contents list up to date with the server (UpdateContentsListExecutor); the
     * listener hears the end. Nothing starts while an update runs or the network is off.
     */
    public boolean updateContentsList(GetConnectionReply listener, boolean retry) {
        // When offline, false is returned before anything is marked, so no update is left flagged
        // as running.
        if (MGConnectionManager.isNetworkOffline()) {
            return false;
        }
        UpdateContentsListExecutor executor;
        // updatingContents is tested and set while both the write lock and coverLockObject are
        // held, so two callers cannot both start an update. Code that takes both locks should take
        // them in this same order, or the two can deadlock.
        MGContentsManager.contentsWriteLock.lock();
        try {
            synchronized (coverLockObject) {
                if (updatingContents) {
                    // Returning here still releases the write lock in the finally.
                    return false;
                }
                beginContentsUpdate();
                // The backup is taken before the executor exists. notifyResult puts it back on
                // RESULT_NG_WITH_DATABASE and drops it on any other result.
                onlineItemCache.backupTotalToSaved();
            }
            executor = new UpdateContentsListExecutor(this, listener, retry);
            // The executor is registered before start, so cancelContentsListUpdate can reach an
            // update as soon as it runs.
            updateExecutor = executor;
        } finally {
            MGContentsManager.contentsWriteLock.unlock();
        }
        // The update starts after the locks are released, so the start notification and the first
        // step do not run under the write lock.
        executor.start();
        return true;
    }

    /** Stops the contents list update that runs now, if one does. */
    public void cancelContentsListUpdate() {
        UpdateContentsListExecutor executor = updateExecutor;
        if (executor != null) {
            executor.cancel();
        }
    }

    public static Context getContext(MGPurchaseContentsManager m) {
        return m.context;
    }

    /** The directory the list answers are written to before they are read (ends with a separator). */
    public static String getContentListJsonDir(MGPurchaseContentsManager m) {
        java.io.File dir = new java.io.File(m.context.getCacheDir(), "content_list_json");
        dir.mkdirs();
        // The path ends with a separator so a file name can be appended directly.
        return dir.getAbsolutePath() + java.io.File.separator;
    }

    /** A sync of the purchased contents ended well: the list is read anew from the cache. */
    public void deleteOnlineContentsCache() {
        cachedItemList = null;
        updatingContents = false;
    }

    /** A sync of the purchased contents failed: the update ends. */
    public void onSyncFailed() {
        Log.w("PUBLIS", "MGPurchaseContentsManager: contents sync failed");
        cachedItemList = null;
        updatingContents = false;
    }

    /**
     * Reads the info file of a content being downloaded (its pages and images) into the database;
     * false when the file or its licence is missing.
     */
    public boolean reloadContents(String contentsId) {
        byte[] info = loadInfoJson(contentsId, fileManager);
        // A missing info file gives false without importing anything.
        return info != null && importContentsInfo(info, databaseManager, fileManager, serviceId, serviceKey);
    }

    /** Reloads the stored contents list and tells the observers. */
    public void reloadContents() {
        start();
    }

    /**
     * Updates the contents list with the server: the contents the user has rights to come from
     * the user contents list (UserContentsListConnect) and are merged into the list.
     */
    public void requestContentsList(final int listState) {
        if (MGConnectionManager.isNetworkOffline()) {
            return;
        }
        beginContentsUpdate();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                new com.talbeza.android.sh_jumpstore.common.connect.UserContentsListConnect(accountManager, databaseManager, deviceId)
                        .requestUserContentsList(new MGTaskManager.GetUserDependedDataConnectionListener() {
                            @Override
                            public void onUserDataReceived(final int resultCode, byte[] body, String code) {
                                // The flag is cleared on the request's thread before the observers
                                // are told on the main thread.
                                updatingContents = false;
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only result code 0 counts as received.
                                        notifyContentListReceived(false, false, resultCode == 0, true, listState);
                                    }
                                });
                            }
                        });
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Fetches the list data of one content from the server (contents list v1) and stores it; the
     * listener hears the result code and the answer.
     */
    public void requestContentsList(final String contentsId, final MGTaskManager.GetContentsListConnectionListener listener,
            final boolean notify) {
        requestContentsListUpdate(contentsId, listener, notify, false);
    }

    public void requestContentsListUpdate(final String contentsId, final MGTaskManager.GetContentsListConnectionListener listener,
            final boolean notify, final boolean force) {
        requestContentsList(this, java.util.Collections.singletonList(contentsId), listener, force, notify);
    }

    /**
     * Fetches the list data of the ids from the server into the contents list (off the main
     * thread); the listener hears the result code (0 when stored) on the main thread.
     */
    public static void requestContentsList(final MGPurchaseContentsManager m, final List<String> contentsIds,
            final MGTaskManager.GetContentsListConnectionListener listener, boolean force, boolean notify) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final int code = m.fetchContentsByIds(contentsIds, null);
                m.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            // Only the first id is passed on, and an empty list passes null.
                            listener.onContentsList(code, contentsIds.isEmpty() ? null : contentsIds.get(0));
                        }
                    }
                });
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Fetches the list data of the ids into the contents list and returns the result code: the
     * server's on a failed answer, -1 when the answer could not be stored, -7 when cancelled.
     */
    public int fetchContentsByIds(List<String> contentsIds, MGTaskManager.Cancellable task) {
        // A random file name keeps fetches running at the same time from writing into one file.
        // The directory path already ends with a separator.
        String path = getContentListJsonDir(this) + java.util.UUID.randomUUID().toString();
        MGConnectionManager.MGResponse response = com.talbeza.android.sh_jumpstore.common.connect.ConnectV1Contents.buildContentsRequest(
                context, null, SLIM_CONFIG.productCode,
                MGConnectionManager.contentsListUrl + "?offset=0&limit=" + Math.max(1, contentsIds.size()),
                SLIM_CONFIG.contentFormatNames, null, null, contentsIds, true, true, fileManager, path);
        // A missing answer counts as -4, the same code showErrorDialog uses for one.
        int code = response == null ? -4 : MGConnectionManager.getResultCode(response.resultCode);
        if (code != 0) {
            // The answer file is removed after a failed answer; a good one is handed to
            // updateDatabaseCount.
            MGFileManager.deleteRecursively(path);
            return code;
        }
        switch (updateDatabaseCount(path, task)) {
            case RESULT_OK:
            // An answer with no contents is also a success. Callers learn whether the content came
            // by checking findItem.
            case RESULT_OK_RECEIVE_CONTENT_EMPTY:
                return 0;
            case RESULT_CANCEL:
                return -7;
            default:
                return -1;
        }
    }

    /** Fetches the content's list data unless it is known; the listener hears whether it is. */
    public void requestContentInfo(final String contentsId, final ContentInfoListener listener, boolean notify) {
        // A known content answers at once on the calling thread; otherwise the listener is called
        // later on the main thread.
        if (hasContentInfo(contentsId)) {
            listener.onFinished(true);
            return;
        }
        requestContentsList(contentsId, new MGTaskManager.GetContentsListConnectionListener() {
            @Override
            public void onContentsList(int result, String body) {
                // The answer is whether the content is now in the list, whatever the result code
                // was.
                listener.onFinished(hasContentInfo(contentsId));
            }
        }, notify);
    }

    public boolean hasContentInfo(String contentsId) {
        return MGContentsManager.findItem(contentsId) != null;
    }

    /** The items of the ids that are in the list, in the ids' order. */
    public List<MGOnlineContentsListItem> getOnlineContentsListItems(List<String> contentsIds) {
        List<MGOnlineContentsListItem> items = new ArrayList<MGOnlineContentsListItem>();
        for (String id : contentsIds) {
            MGOnlineContentsListItem item = MGContentsManager.findItem(id);
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    /** The content's item from the list, else fetched from the server into it (blocks); null when there is none. */
    public MGOnlineContentsListItem getOnlineContentsListItem(String contentsId) {
        MGOnlineContentsListItem item = MGContentsManager.findItem(contentsId);
        // A miss fetches on the calling thread and blocks it until the answer is stored.
        if (item == null && fetchContentsByIds(java.util.Collections.singletonList(contentsId), null) == 0) {
            item = MGContentsManager.findItem(contentsId);
        }
        return item;
    }

    /** Records the content as the one being read in its work (see MGDatabaseManager#getLastReadContentInfo). */
    public void updateReadingContent(String workId, String contentsId) {
        if (workId == null || contentsId == null) {
            return;
        }
        databaseManager.saveLastReadContentInfo(new LastReadContentInfo(workId, 0, contentsId, false, null));
    }

    /** Keeps a changed item in the list and the database. */
    public void updateItem(MGOnlineContentsListItem item, boolean notify, boolean save) {
        cacheOnlineItem(item.contentsId, item);
        if (save && databaseManager != null) {
            databaseManager.saveContent(item);
        }
        if (notify) {
            notifyContentsUpdated(item.contentsId);
        }
    }

    /** Tells the observers that a content's status changed. */
    public void notifyContentsUpdated(String contentsId) {
        ObserverNotificationInfo info = new ObserverNotificationInfo();
        info.observerType = ObserverNotificationInfo.ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER;
        info.contentsStatusInfo = new ObserverNotificationInfo.ContentsStatusInfo();
        info.contentsStatusInfo.contentsKey = contentsId;
        setChanged();
        notifyObservers(info);
    }

    public void updateRentalDate(MGOnlineContentsListItem item, java.util.Date date) {
        setContentPurchasedDate(item.contentsId, date);
    }

    /** Deletes a downloaded content; the listener hears when it is gone. */
    public boolean deleteDownloadContents(final String contentsId, final DeleteDownloadContentsListener listener) {
        // Nothing is started, and false is returned, when the content is neither downloaded nor
        // has stored info.
        if (getDownloadedItem(contentsId) == null && databaseManager.getContentsInfo(contentsId) == null) {
            return false;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // values()[0] is the first constant of DeletionTarget, so reordering that enum
                // changes what is deleted.
                deleteDownloadedContents(contentsId, MGContentsManager.DeletionTarget.values()[0]);
                if (listener != null) {
                    // The listener is told on the main thread after the delete has run on the
                    // worker.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDeleteCompleted();
                        }
                    });
                }
            }
        });
        thread.start();
        return true;
    }

    public boolean isDownloading() {
        return downloadManager != null && downloadManager.hasRequests();
    }

    /** Network is up and the list is being updated: its result is still to come. */
    public boolean isOnlineAndUpdatable() {
        return !MGConnectionManager.isNetworkOffline() && updatingContents;
    }

    /** The shelf must not change while purchases or list updates run. */
    public boolean isShelfLocked() {
        return isProcessing();
    }

    public boolean isContentOpened() {
        return hasContentsInfo();
    }

    /**
     * A back press while purchases run drops all of them and consumes the press.
     */
    public boolean consumeBackPress() {
        if (!hasBuyContents()) {
            return false;
        }
        cancelPurchaseProcess();
        return true;
    }

    // ---- store lists ----

    LightContentsList fetchLightList(String url) {
        MGConnectionManager.MGResponse response = MGConnectionManager.sendRequest(url, null, true, true, -1, -1);
        if (response == null || MGConnectionManager.getResultCode(response.resultCode) != 0) {
            return null;
        }
        return parseLightContentsList(response.body, null);
    }

    public LightContentsList getLightContentsList(String tagGroups, List<String> tagIds, String keyword, String authors,
            String sort, int offset, int limit, java.util.LinkedHashMap<String, String> tagGroupMap, Integer minValue,
            Integer maxValue) {
        // Locale.US keeps offset and limit in ASCII digits whatever the device's locale is.
        StringBuilder url = new StringBuilder(String.format(java.util.Locale.US, MGConnectionManager.LIGHT_CONTENTS_LIST_URL, offset, limit));
        if (tagGroups != null) url.append("&tag_group=").append(MGConnectionManager.encode(tagGroups));
        if (tagIds != null && !tagIds.isEmpty()) url.append("&tags=").append(MGConnectionManager.encode(android.text.TextUtils.join(",", tagIds)));
        if (keyword != null) url.append("&keyword=").append(MGConnectionManager.encode(keyword));
        if (authors != null) url.append("&authors=").append(MGConnectionManager.encode(authors));
        if (sort != null) url.append("&sort=").append(MGConnectionManager.encode(sort));
        if (tagGroupMap != null) {
            for (Map.Entry<String, String> e : tagGroupMap.entrySet()) {
                url.append("&tag_group[").append(MGConnectionManager.encode(e.getKey())).append("]=")
                        .append(MGConnectionManager.encode(e.getValue()));
            }
        }
        if (minValue != null) url.append("&min=").append(minValue);
        if (maxValue != null) url.append("&max=").append(maxValue);
        return fetchLightList(url.toString());
    }

    /** The newest contents. */
    public LightContentsList getNewlyLightContentsList() {
        return fetchLightList(String.format(java.util.Locale.US, MGConnectionManager.LIGHT_CONTENTS_LIST_URL, 0, 200) + "&sort=newly");
    }

    public LightContentsList getSubContentsList(String contentsId, String sort, int offset, int limit, String keyword) {
        StringBuilder url = new StringBuilder(String.format(MGConnectionManager.SUB_CONTENTS_LIST_URL,
                MGConnectionManager.encode(contentsId)));
        url.append("?offset=").append(offset).append("&limit=").append(limit);
        if (sort != null) url.append("&sort=").append(MGConnectionManager.encode(sort));
        if (keyword != null) url.append("&keyword=").append(MGConnectionManager.encode(keyword));
        return fetchLightList(url.toString());
    }

    // ---- the comic viewer's pages (MGViewerActivity) ----

    /** Most page files the viewer may ask for at once (0: no limit). */
    public volatile int maxRequestSize;
    /** True while the viewer asks for the pages of the opened content. */
    public volatile boolean pageRequesting;

    /** A content is opened and its info read. */
    public boolean isContentsReady() {
        return hasContentsInfo();
    }

    /** The contents list is being brought up to date. */
    public boolean isWaitingContentsList() {
        return isUpdatingContents();
    }

    /** Makes the dummy and loading images of the content; false when it cannot be shown. */
    public boolean prepareContents(ContentsInfo info) {
        return info != null && createDummyAndLoadingImages(info);
    }

    /** The key stored for the content's files, or null (the viewer passes it to its renderer). */
    public byte[] getContentKey(String contentsId) {
        String key = databaseManager.getContentsKey(contentsId);
        // The key string is handed over as its UTF-8 bytes.
        return key == null ? null : key.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** A common image of the opened content, e.g. "dummy_large" or "loading_middle". */
    public String getAssetPath(String name, boolean create) {
        ContentsInfo ci = getContentsInfo();
        if (ci == null) {
            return null;
        }
        return getPathForInfo(ci, ci.imagePrefix + "_common_" + name + ci.imageSuffix, create);
    }

    /** The image shown for a page whose file is missing. */
    public String getFallbackPagePath() {
        return getDummyLargeImagePath();
    }

    /** The page image shown in slide mode. */
    public String getSlidePagePath(int page) {
        return getPageFilePath(page, 2);
    }

    /** The title image of an index pane (numbered from 1, like the index images). */
    public String getIndexTitlePath(int index) {
        ContentsInfo ci = getContentsInfo();
        if (ci == null) {
            return null;
        }
        // Index images are numbered from 1 in three digits: index 0 gives "_001", index 11 gives
        // "_012".
        return joinPath(ci.contentId + java.io.File.separatorChar + ci.imagePrefix + "_index_title"
                + String.format(java.util.Locale.US, "_%03d", index + 1), ci.imageSuffix, fileManager);
    }

    /**
     * The page (from 0) after which a look-inside content shows its closing cover: the last page
     * of the look-inside range; -1 when the content or its range is unknown.
     */
    public int getLookInsideSpecifiedPage() {
        ContentsInfo ci = getContentsInfo();
        if (ci == null) {
            return -1;
        }
        loadLookInsideInfo(ci, serviceId, serviceKey, fileManager);
        int last = getLookInsidePage(ci, 2);
        // The range's last page comes back numbered from 1 and is returned numbered from 0, so 5
        // gives 4. A value of 0 or less gives -1.
        return last < 1 ? -1 : last - 1;
    }

    /** The images on that page: a look-inside range ends on a single page image. */
    public int getLookInsideSpecifiedSubPage() {
        // This follows getLookInsideSpecifiedPage: -1 when that is -1, otherwise 1.
        return getLookInsideSpecifiedPage() < 0 ? -1 : 1;
    }

    /** The file name of a page image (see getPageFilePath for the types). */
    public String getPageFileName(int index, int type) {
        String path = getPageFilePath(index, type);
        return path == null ? null : new java.io.File(path).getName();
    }

    /** The number a page is stored under (from 1; toFileIndex turns it back into the page). */
    public int toStorageIndex(int page) {
        return convertPageIndex(page);
    }

    public void setMaxRequestSize(int size) {
        maxRequestSize = size;
    }

    public void startRequest() {
        pageRequesting = true;
    }

    public void stopRequest() {
        pageRequesting = false;
    }

    /** Drops the page requests of the opened content. */
    public void clearRequests() {
        pageRequesting = false;
        ContentsInfo ci = getContentsInfo();
        if (ci != null && downloadManager != null) {
            // The opened content's downloads are cancelled as well as the flag.
            downloadManager.cancelDownload(ci.contentId);
        }
    }

    /** Goes on asking for pages after reading resumes. */
    public void resumeReading() {
        if (hasContentsInfo()) {
            pageRequesting = true;
        }
    }

    // ---- new titles ----

    /** Setting that keeps the newest delivery date of the new titles seen last. */
    public static final String KEY_NEWEST_DATE_OF_NEW_TITLE = "NEWEST_DATE_OF_NEW_TITLE";

    /** A successful answer with a body. */
    public static boolean isValidResponse(MGPurchaseContentsManager m, MGConnectionManager.MGResponse response) {
        return response != null && response.body != null && MGConnectionManager.getResultCode(response.resultCode) == 0;
    }

    /** Shows the error of a failed answer on the Activity (nothing when it is gone). */
    public static void showErrorDialog(MGPurchaseContentsManager m, Activity activity, MGConnectionManager.MGResponse response) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        int code = response == null ? -4 : MGConnectionManager.getResultCode(response.resultCode);
        MGDialogManager.showErrorDialog(activity, code == 0 ? -1 : code, null);
    }

    /** The newest delivery date of a parsed new titles answer (ContentsV2Tool#parseNewTitleResponse). */
    public static String getNewestDate(MGPurchaseContentsManager m, Map<String, Object> order) {
        Object date = order == null ? null : order.get("max_deliver_start_date");
        return date == null ? null : date.toString();
    }

    /** True when the date is later than the newest date kept (or none is kept). */
    public static boolean isNewDate(MGPurchaseContentsManager m, String date) {
        if (date == null || date.length() == 0) {
            // A missing or empty date is never new, so an answer without one does not raise the
            // badge.
            return false;
        }
        String kept = m.databaseManager.getSettingValue(KEY_NEWEST_DATE_OF_NEW_TITLE);
        // Dates are compared as strings, so the order holds only for dates written in a
        // fixed-width form with the largest unit first. When nothing is kept, any date is new.
        return kept == null || date.compareTo(kept) > 0;
    }

    /** Keeps the newest delivery date of a new titles answer. */
    public static void storeNewTitleDate(MGPurchaseContentsManager m, MGConnectionManager.MGResponse response) {
        String date = getNewestDate(m, m.parseResponse(response));
        if (date != null) {
            m.databaseManager.setSettingValue(KEY_NEWEST_DATE_OF_NEW_TITLE, date);
        }
    }

    /** Shows the new title badge when the answer holds a title newer than the kept date. */
    public static void updateNewTitleBadge(MGPurchaseContentsManager m,
            com.talbeza.android.sh_jumpstore.main.MainActivity.ListenerForShowBadgeOfNewTitle listener,
            MGConnectionManager.MGResponse response) {
        if (isNewDate(m, getNewestDate(m, m.parseResponse(response)))) {
            // The flag is stored as the string "true".
            m.databaseManager.setSettingValue("KEY_NEED_TO_SHOW_NEW_TITLE_BADGE", String.valueOf(true));
            if (listener != null) {
                listener.onShowBadge();
            }
        }
    }

    /** Asks the server for the newest titles; NewTitleNotifier handles the answer on the main thread. */
    public static void requestNewTitle(final MGPurchaseContentsManager m, Activity activity,
            final com.talbeza.android.sh_jumpstore.main.MainActivity.ConstContainerForRequest container,
            com.talbeza.android.sh_jumpstore.main.MainActivity.ListenerForShowBadgeOfNewTitle listener) {
        final NewTitleNotifier notifier = new NewTitleNotifier(m, activity, listener);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final MGConnectionManager.MGResponse response = MGConnectionManager.sendRequest(
                        String.format(java.util.Locale.US, MGConnectionManager.LIGHT_CONTENTS_LIST_URL, 0,
                                container == null ? 20 : container.limit) + "&sort=newly", null, true, true, -1, -1);
                m.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifier.onNewTitleResponse(response);
                    }
                });
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    // ---- billing ----

    /** Asks billing again for the purchases of the account. */
    public void refreshBilling() {
        billingRestore = true;
    }

    /** The billing result a billing answer stands for. */
    public static BILLING_RESULT toBillingResult(MGPurchaseContentsManager m,
            com.talbeza.android.sh_jumpstore.inapp_billing.BillingPurchaseResult result,
            com.talbeza.android.sh_jumpstore.inapp_billing.BillingConsts.PurchaseState state) {
        // A non-zero response code decides alone: 1 means cancel and any other code a failure. The
        // purchase state is not read then.
        if (result.responseCode != 0) {
            return result.responseCode == 1 ? BILLING_RESULT.RESULT_CANCEL : BILLING_RESULT.RESULT_NG;
        }
        if (state == null) {
            return BILLING_RESULT.RESULT_NG;
        }
        switch (state) {
            case PURCHASED:
                // The same purchased state reads as a restore while billingRestore is set.
                return m.billingRestore ? BILLING_RESULT.RESULT_OK_RESTORE_TRANSACTION : BILLING_RESULT.RESULT_OK;
            case REFUNDED:
                return BILLING_RESULT.RESULT_REFUNDED;
            // Any other state counts as a cancel.
            default:
                return BILLING_RESULT.RESULT_CANCEL;
        }
    }


    // ---- purchase results ----

    /** Tells the purchase's listener a result code. */
    public static void notifyPurchaseResult(MGPurchaseContentsManager m, int resultCode, MGOnlineContentsListItem item,
            MGLightContentsListItem lightItem, MGTaskManager.ConnectionNotifyListener listener) {
        // A purchase that ended unbought frees its item, as MGPurchaseContentsManager$23#resetItems
        // does for the items of a bulk purchase.
        if (item != null && resultCode != 0) {
            item.setLockedSafe(false);
            item.resetDownloadError();
        }
        if (listener != null) {
            // The first argument is always 0; the result code goes in the second.
            listener.onNotify(0, resultCode, item == null ? null : item.contentsId, lightItem, null);
        }
    }

    /** Tells the purchase's listener an error code, with its message logged. */
    public static void notifyPurchaseError(MGPurchaseContentsManager m, String message, int errorCode,
            MGOnlineContentsListItem item, MGTaskManager.ConnectionNotifyListener listener) {
        Log.e("PUBLIS", "MGPurchaseContentsManager: purchase error " + errorCode + " " + message);
        notifyPurchaseResult(m, errorCode, item, null, listener);
    }

    public static void notifyPurchaseErrorCode(MGPurchaseContentsManager m, int errorCode, MGOnlineContentsListItem item,
            String message, MGTaskManager.ConnectionNotifyListener listener) {
        notifyPurchaseError(m, message, errorCode, item, listener);
    }

    /** Goes on with a purchase after the user agreed (e.g. to a dialog). */
    public static void proceedPurchase(MGPurchaseContentsManager m, int requestCode, MGOnlineContentsListItem item,
            OnCheckOrderNotifyListener orderListener, MGTaskManager.ConnectionNotifyListener listener) {
        m.startPurchaseFlow(m.context, item, listener, true, false, false, orderListener, PurchaseProcess.NORMAL);
    }

    /** Asks the server whether the content is bought; a content that is not goes to checkout. */
    public static void startPurchaseCheck(MGPurchaseContentsManager m, MGOnlineContentsListItem item) {
        m.downloadManager.enqueueDownload(item.contentsId, true, m.purchaseNotifyListener,
                new DownloadPlan(true, item.isAvailableAndPreviewed(), false), false);
    }

    /** Downloads a bought content, viewable while it downloads. */
    public static void requestDownload(MGPurchaseContentsManager m, MGOnlineContentsListItem item,
            MGTaskManager.ConnectionNotifyListener listener) {
        m.downloadManager.enqueueDownload(item.contentsId, false, listener, new DownloadPlan(true, true, false), false);
    }

    /** Downloads a bought content as a whole. */
    public static void requestPlainDownload(MGPurchaseContentsManager m, MGOnlineContentsListItem item,
            MGTaskManager.ConnectionNotifyListener listener) {
        m.downloadManager.enqueueDownload(item.contentsId, false, listener, new DownloadPlan(false, true, false), false);
    }

    /** Carries out what a contents status change asks for. */
    public static void performAction(MGPurchaseContentsManager m, ACTION_TYPE type, Context context,
            MGOnlineContentsListItem item, boolean notifyUser, MGTaskManager.ConnectionNotifyListener listener,
            boolean cancelable, boolean restartOnly, boolean silent, PurchaseProcess purchaseProcess) {
        switch (type) {
            case SWITCH_ACTION_FROM_LOOKINSIDE_DOWNLOADING:
                m.startPurchaseFlow(context, item, listener, true, !silent, false, null, purchaseProcess);
                break;
            case DELETE_NON_PURCHASED_CONTENTS:
            case REFUND:
                m.deleteContentsAsync(item.contentsId, true);
                break;
        }
    }

    public static void finishStatusReset(MGPurchaseContentsManager m, int status) {
        m.statusUpdating = false;
    }

    public void notifyStatusReset() {
        statusUpdating = false;
    }

    /** Drops the purchase in progress and the opened content. */
    public void reset() {
        cancelPurchaseProcess();
        resetCurrentState();
    }

    /** Opens a downloaded content for the viewer. */
    public boolean openContent(String contentsId) {
        if (!selectContents(contentsId)) {
            return false;
        }
        // The viewer shows the content only while its licence is in place.
        getContentsInfo().permissionStatus = isLicensePresent(loadLicenseFor(contentsId, LoadLicenseSortMode.NONE)) ? 1 : 0;
        return true;
    }

    /** Runs the delayed checks that are waiting. */
    public void refreshDelayEvaluation() {
        List<String> ids;
        synchronized (this) {
            // A copy is walked because each runDelayEvaluationFull removes its id from the set.
            // The finished listener fires on the last one.
            ids = new ArrayList<String>(delayEvaluationIds);
        }
        for (String id : ids) {
            runDelayEvaluationFull(id);
        }
    }

    /** Checks that the licence files of a content are in place. */
    public boolean extractLicense(MGLicense license, MGFileManager fileManager) {
        return checkLicenseFiles(license, fileManager);
    }

    public final java.util.Set<ListByCidExecutor> executors = new java.util.HashSet<ListByCidExecutor>();

    /** The ids an advance fetch (AdvanceGetItemCIDExecutor) asks for. */
    public volatile List<String> advanceCidList;

    public void setAdvanceCidList(List<String> contentsIds) {
        advanceCidList = contentsIds;
    }

    /** Reads a fetched list answer (path) into the prefetched items; the listener hears the result. */
    public boolean requestContentsByCid(final String path, DbUpdatedListener listener, ListByCidExecutor executor) {
        return startDbUpdate(path, listener, executor, 0);
    }

    /** Reads a fetched list answer (path) into the cached items. */
    public boolean updateTempItemByCid(String path, DbUpdatedListener listener, ListByCidExecutor executor) {
        return startDbUpdate(path, listener, executor, 1);
    }

    /** Reads a fetched list answer (path) into the items being downloaded. */
    public boolean updateDownloadingItems(String path, DbUpdatedListener listener, ListByCidExecutor executor) {
        return startDbUpdate(path, listener, executor, 2);
    }

    boolean startDbUpdate(final String path, final DbUpdatedListener listener, final ListByCidExecutor executor,
            final int kind) {
        // A null path or listener starts nothing and returns false.
        if (path == null || listener == null) {
            return false;
        }
        final MGTaskManager.Cancellable cancellable = new MGTaskManager.Cancellable() {
            @Override
            public boolean isCancelRequested() {
                // Without an executor the read cannot be cancelled.
                return executor != null && executor.isCancelled();
            }
        };
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                MGContentsManager.UpdateDbResult result;
                if (kind == 0) {
                    result = updateDatabase(path, cancellable);
                } else if (kind == 1) {
                    result = updateDatabaseCount(path, cancellable);
                } else {
                    result = updateDatabaseIncremental(path, cancellable);
                }
                // Listeners never see RESULT_OK_RECEIVE_CONTENT_EMPTY; an empty answer is told as
                // RESULT_OK.
                if (result == MGContentsManager.UpdateDbResult.RESULT_OK_RECEIVE_CONTENT_EMPTY) {
                    result = MGContentsManager.UpdateDbResult.RESULT_OK;
                }
                // The listener is called on the worker thread, not the main thread, and always
                // with null ids.
                listener.onDbUpdated(result, null);
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        return true;
    }

    public void unregisterExecutor(ListByCidExecutor executor) {
        synchronized (executors) {
            executors.remove(executor);
        }
    }

    // ---- static accessors of the MGPurchaseContentsManager$N parts ----

    public static MGDatabaseManager getDatabaseManager(MGPurchaseContentsManager m) {
        return m.databaseManager;
    }

    public static MGAccountManager getAccountManager(MGPurchaseContentsManager m) {
        return m.accountManager;
    }

    public static BillingManager getBillingManager(MGPurchaseContentsManager m) {
        return m.billingManager;
    }

    public static CoinManager getCoinManager(MGPurchaseContentsManager m) {
        return m.coinManager;
    }

    public static MGDownloadManager getDownloadManager(MGPurchaseContentsManager m) {
        return m.downloadManager;
    }

    public static NetworkConnection getNetworkConnection(MGPurchaseContentsManager m) {
        return m.networkConnection;
    }

    public static SyncManager getSyncManager(MGPurchaseContentsManager m) {
        return m.syncManager;
    }

    /** The purchase confirmation dialog on screen, or null. */
    public static android.app.AlertDialog getUpdateDialog(MGPurchaseContentsManager m) {
        return m.updateDialog;
    }

    public static void setUpdateDialog(MGPurchaseContentsManager m, android.app.AlertDialog dialog) {
        m.updateDialog = dialog;
    }

    /** A subscription whose expiry date is missing or past has expired. */
    public static boolean isExpired(MGPurchaseContentsManager m, java.util.Date expiresDate) {
        // An expiry equal to the current time already counts as expired.
        return expiresDate == null || !expiresDate.after(new java.util.Date());
    }

    public static Handler getMainHandler(MGPurchaseContentsManager m) {
        return m.mainHandler;
    }

    public static Object getCoverLockObject(MGPurchaseContentsManager m) {
        return m.coverLockObject;
    }

    public static Map<String, BuyContentsInfo> getBuyContentsInfoMap(MGPurchaseContentsManager m) {
        return m.buyContentsInfoMap;
    }

    public static BuyContentsInfo getBuyContentsInfo(MGPurchaseContentsManager m, String contentsId) {
        return m.getBuyContentsInfo(contentsId);
    }

    public static MGTaskManager.ConnectionNotifyListener getConnectionNotifyListener(MGPurchaseContentsManager m) {
        return m.connectionNotifyListener;
    }

    public static OnCheckLackCoinClickListener getLackCoinClickListener(MGPurchaseContentsManager m) {
        return m.lackCoinClickListener;
    }

    public static ContentsManagerContentsSyncResultListener getContentsSyncResultListener(MGPurchaseContentsManager m) {
        return m.contentsSyncResultListener;
    }

    public static void setSyncListener(MGPurchaseContentsManager m, ContentsManagerContentsSyncResultListener listener) {
        m.contentsSyncResultListener = listener;
    }

    public static List<Activity> getForegroundActivities(MGPurchaseContentsManager m) {
        return m.foregroundActivities;
    }

    /** The Activity in front, or null. */
    public static Activity getCurrentActivity(MGPurchaseContentsManager m) {
        synchronized (m.foregroundActivities) {
            // The last one added is the one in front; an empty list gives null.
            return m.foregroundActivities.isEmpty() ? null : m.foregroundActivities.get(m.foregroundActivities.size() - 1);
        }
    }

    public static List<String> getRequestedContentIds(MGPurchaseContentsManager m) {
        return m.requestedContentIds;
    }

    public static void setRequestedContentIds(MGPurchaseContentsManager m, List<String> ids) {
        m.requestedContentIds = ids;
    }

    public static void setCheckLatestTask(MGPurchaseContentsManager m, CheckLatestSubContentsTask task) {
        m.checkLatestTask = task;
    }

    public static void setBillingRestore(MGPurchaseContentsManager m, boolean restore) {
        m.billingRestore = restore;
    }

    public static void setStatusUpdating(MGPurchaseContentsManager m, boolean updating) {
        m.statusUpdating = updating;
    }

    public static void startCoinCheckout(MGPurchaseContentsManager m, List<MGOnlineContentsListItem> items, CoinInfo coinInfo) {
        m.startCoinCheckout(items, coinInfo);
    }

    public static void connectCoinCheckouts(MGPurchaseContentsManager m, int retryCount, String contentsIds,
            String coins, ConnectCoinCheckoutsListener listener) {
        m.connectCoinCheckouts(retryCount, contentsIds, coins, listener);
    }

    /** The content ids of a "sub contents" error answer ({"sub_contents":[ids]}), or null. */
    public static List<String> parseSubContentIds(byte[] body) {
        if (body == null) {
            return null;
        }
        try {
            // Bad JSON, a missing "sub_contents" key or a value that is not an array all give
            // null. An empty array gives an empty list.
            org.json.JSONObject json = new org.json.JSONObject(new String(body, java.nio.charset.StandardCharsets.UTF_8));
            org.json.JSONArray array = json.optJSONArray("sub_contents");
            if (array == null) {
                return null;
            }
            List<String> ids = new ArrayList<String>();
            for (int i = 0; i < array.length(); i++) {
                ids.add(array.optString(i));
            }
            return ids;
        } catch (org.json.JSONException e) {
            return null;
        }
    }
}
