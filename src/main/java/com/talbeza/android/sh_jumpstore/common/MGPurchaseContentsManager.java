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
            RESULT_NG_WITH_NETWORK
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

    public MGPurchaseContentsManager(Context context, String did, String altDid) {
        super(context, did, altDid);
        this.deviceId = did;
    }
}
