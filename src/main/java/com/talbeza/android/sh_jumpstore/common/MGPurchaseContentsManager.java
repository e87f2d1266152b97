package com.talbeza.android.sh_jumpstore.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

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
            this.purchaseProcess = purchaseProcess == null ? PurchaseProcess.NONE : purchaseProcess;
            this.planOption = planOption;
            this.skipCheckOrder = skipCheckOrder;
            this.keepInfo = keepInfo;
            this.downloadMode = downloadMode;
            this.downloadDir = downloadDir;
            this.source = source;
        }
    }

    /** Brings the contents list up to date with the server, page by page. */
    public class UpdateContentsListExecutor {
    }

    /** Runs database updates of the contents list off the main thread. */
    public class UpdateDbSubHandler {
    }

    public final String deviceId;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Map<String, BuyContentsInfo> buyContentsInfoMap = new HashMap<String, BuyContentsInfo>();
    public final Object coverLockObject = new Object();
    public final List<Activity> foregroundActivities = new ArrayList<Activity>();

    public MGDatabaseManager databaseManager;
    public MGFileManager fileManager;
    public MGDownloadManager downloadManager;
    public MGTaskManager taskManager;
    public MGAccountManager accountManager;
    public BillingManager billingManager;
    public SyncManager syncManager;
    public NetworkConnection networkConnection;
    public CoinManager coinManager;
    public PpvManager ppvManager;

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
    }

    /** Loads the stored contents list. */
    public void start() {
        started = true;
        beginContentsUpdate();
        try {
            updateContentsList(true, false);
            contentsListLoaded = true;
        } catch (RuntimeException e) {
            Log.e("PUBLIS", "MGPurchaseContentsManager#start() " + e);
        } finally {
            updatingContents = false;
        }
    }

    public void shutdown() {
        started = false;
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
        synchronized (buyContentsInfoMap) {
            buyContentsInfoMap.put(item.contentsId, new BuyContentsInfo(listener, orderListener, purchaseProcess,
                    new DownloadPlan(viewable, true, autoOpen), skipCheckOrder, false, viewable, null, null));
        }
        connectionNotifyListener = listener;
        downloadManager.enqueueDownload(item.contentsId, true, purchaseNotifyListener,
                new DownloadPlan(viewable, true, autoOpen), false);
    }

    /** Checks out the contents with coins when the balance covers their prices. */
    public void startCoinCheckout(List<MGOnlineContentsListItem> items, CoinInfo coinInfo) {
        if (items.isEmpty()) {
            return;
        }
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
        MGPurchaseContentsManager$23 flow = (MGPurchaseContentsManager$23) purchaseNotifyListener;
        String contentsId = items.get(0).contentsId;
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
                            public void onUserDataReceived(int resultCode, byte[] body, String code) {
                                updatingContents = false;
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
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final MGContentsManager.UpdateDbResult result = updateDatabase(contentsId, null);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onContentsList(MGContentsManager.UpdateDbResult.toCode(result), contentsId);
                        }
                    }
                });
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /** Fetches the content's list data unless it is known; the listener hears whether it is. */
    public void requestContentInfo(final String contentsId, final ContentInfoListener listener, boolean notify) {
        if (hasContentInfo(contentsId)) {
            listener.onFinished(true);
            return;
        }
        requestContentsList(contentsId, new MGTaskManager.GetContentsListConnectionListener() {
            @Override
            public void onContentsList(int result, String body) {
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
        if (getDownloadedItem(contentsId) == null && databaseManager.getContentsInfo(contentsId) == null) {
            return false;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                deleteDownloadedContents(contentsId, MGContentsManager.DeletionTarget.values()[0]);
                if (listener != null) {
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

    /** Network is up and the list is not being updated. */
    public boolean isOnlineAndUpdatable() {
        return !MGConnectionManager.isNetworkOffline() && !updatingContents;
    }

    /** The shelf must not change while purchases or list updates run. */
    public boolean isShelfLocked() {
        return isProcessing();
    }

    public boolean isContentOpened() {
        return hasContentsInfo();
    }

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

    // ---- billing ----

    /** Asks billing again for the purchases of the account. */
    public void refreshBilling() {
        billingRestore = true;
    }

    /** The billing result a billing answer stands for. */
    public static BILLING_RESULT toBillingResult(MGPurchaseContentsManager m,
            com.talbeza.android.sh_jumpstore.inapp_billing.BillingPurchaseResult result,
            com.talbeza.android.sh_jumpstore.inapp_billing.BillingConsts.PurchaseState state) {
        if (result.responseCode != 0) {
            return result.responseCode == 1 ? BILLING_RESULT.RESULT_CANCEL : BILLING_RESULT.RESULT_NG;
        }
        if (state == null) {
            return BILLING_RESULT.RESULT_NG;
        }
        switch (state) {
            case PURCHASED:
                return m.billingRestore ? BILLING_RESULT.RESULT_OK_RESTORE_TRANSACTION : BILLING_RESULT.RESULT_OK;
            case REFUNDED:
                return BILLING_RESULT.RESULT_REFUNDED;
            default:
                return BILLING_RESULT.RESULT_CANCEL;
        }
    }


    // ---- purchase results ----

    /** Tells the purchase's listener a result code. */
    public static void notifyPurchaseResult(MGPurchaseContentsManager m, int resultCode, MGOnlineContentsListItem item,
            MGLightContentsListItem lightItem, MGTaskManager.ConnectionNotifyListener listener) {
        if (listener != null) {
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
                new DownloadPlan(true, true, false), false);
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
        return selectContents(contentsId);
    }

    /** Runs the delayed checks that are waiting. */
    public void refreshDelayEvaluation() {
        List<String> ids;
        synchronized (this) {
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
