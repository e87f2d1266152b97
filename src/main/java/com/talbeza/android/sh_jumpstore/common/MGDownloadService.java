/*
 * Queues content downloads for a bound manager and runs them one at a time on a low-priority
 * worker thread, while status-bar notifications track waiting, running and finished items. Binder
 * calls put a request straight into the worker's queue when the network is usable, or into a
 * pending list that a network-connected event, or a quick return online after a network failure,
 * later moves back into the worker. The worker fetches each file of the head request, stores and
 * extracts it, and reports progress and results to the manager and the notifications. Both queues,
 * the manager reference and the grouping flag are shared under one lock object. Once five or more
 * requests and finished notices exist together, the service switches to grouped summary
 * notifications for the rest of its life. The repeating alarm, the unbind callback and the
 * worker's exit each stop the service once both queues are empty.
 */
package com.talbeza.android.sh_jumpstore.common;

import app.common.util.log.LogHelper;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.talbeza.android.sh_jumpstore.IMGDownloadManager;
import com.talbeza.android.sh_jumpstore.IMGDownloadService;
import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_jumpstore.notification.NotificationManagerWrapper;
import com.talbeza.android.sh_jumpstore.util.NotificationUtils;
import com.talbeza.android.util.MDUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * ダウンロード要求を処理するためのサービス。
 * ダウンロード対象コンテンツが追加されるか、ダウンロードが完了（失敗を含む）すると、
 * ノティフィケーションを表示する。
 */
public class MGDownloadService extends Service {

    // 表示した完了通知の情報のリスト
    public static final ArrayList<FinishedNotificationInfo> finishedNotifications = new ArrayList<FinishedNotificationInfo>();

    /**
     * Created in onCreate and used for every channel lookup and notification cancel; posting
     * itself goes through startForeground in noticeDownladStart and noticeDownloading.
     */
    public NotificationManagerWrapper notificationManager;

    // まとめ表示時に使用する通知ID
    public int waitingNotifyId; // ダウンロード待ち状態であることを示すノティフィケーションID
    /**
     * Along with waitingNotifyId, these ids are assigned only when grouped display starts in
     * noticeRequestAdded. They are taken one after another from nextNotifyId in the order waiting,
     * progress, success, error, cancel. With nextNotifyId at 7 they become 7 to 11 and
     * nextNotifyId ends at 12. Before that they hold 0.
     */
    public int progressNotifyId; // ダウンロード中状態であることを示すノティフィケーションID
    public int lowSuccessNotifyId; // ダウンロード成功のまとめ通知ID
    public int lowErrorNotifyId; // ダウンロード失敗のまとめ通知ID
    public int lowCancelNotifyId; // ダウンロードキャンセルのまとめ通知ID

    /**
     * The four managers are copied from the application object in onCreate and stay null until
     * then, so every binder call and worker step relies on onCreate having run first.
     */
    public MGFileManager fileManager = null;
    public MGDatabaseManager databaseManager = null;
    public MGPurchaseContentsManager purchaseManager = null;
    public JarDownloader jarDownloader = null;
    public NetworkConnection networkConnection = null;
    /**
     * Guards pendingRequests, the worker's requests list, downloadManager and the grouped-mode
     * checks, and both binder calls and the worker thread take it. Methods declared synchronized,
     * such as startWakeLock, lock the service instance instead, which is a separate monitor.
     */
    public final Object lock = new Object(); // リソース獲得用ロックオブジェクト
    // 本サービスと接続したIMGDownloadManager実装クラスのインスタンスの参照
    public IMGDownloadManager downloadManager = null;
    // ネットワーク接続待ちのダウンロード要求の待ち行列
    public final ArrayList<JarRequestParam> pendingRequests = new ArrayList<JarRequestParam>();
    // 通知が多くなったため、通知をまとめて表示しているかどうか
    public boolean initialized = false;
    /**
     * Holds a partial wake lock from the first accepted download until stopWakeLock runs. Null
     * means none is held, which lets startWakeLock and stopWakeLock be called repeatedly.
     */
    public PowerManager.WakeLock wakeLock = null;
    /**
     * Restored from the LAST_NOTIFY_ID setting in onCreate, kept below 1024 and away from 1 and 2,
     * and written back in onUnbind when idle. Each request accepted by the worker consumes one
     * value, and entering grouped mode consumes five more.
     */
    public int nextNotifyId = 1; // 次回使用する通知ID

    /**
     * Preference key of the string set that records notification ids still on screen, so the next
     * onCreate can cancel leftovers from an earlier run.
     */
    private static final String NOTIFICATIONS_KEY = "MGDownloadService.NOTIFICATIONS_KEY";

    // 定期チェックの間隔（3分）
    private static final long PERIOD_TIME = 3 * 60 * 1000;

    // Binderの実装クラス
    public final IMGDownloadService.Stub binder = new IMGDownloadService.Stub() {

        // Stores the caller's manager, then picks a queue. Worker results map addRequest codes: 0
        // stays 0, -2 becomes 2, -1 becomes 1 and any other becomes 3. Otherwise a retryable
        // request goes to the pending list and returns that method's code (1, 3, 6 or 8), and a
        // non-retryable one returns 9. Example: offline, worker empty, a new retryable request
        // lands in the pending list and returns 8.
        public final int enqueueRequest(JarRequestParam param, String cid, boolean isSub, String title,
                IMGDownloadManager mgDlMgr) {
            synchronized (lock) {
                // downloadManager参照を有効にする
                downloadManager = mgDlMgr;
                // The request joins the worker when the network need not be awaited and nothing is
                // pending. The second clause lets a busy worker keep accepting requests even while
                // offline or while entries are pending.
                if ((!shouldWaitForNetwork(param) && pendingRequests.isEmpty())
                        || (jarDownloader != null && !jarDownloader.isQueueEmpty())) {
                    // The thread is created lazily but started only after addRequest accepts the
                    // request. If addRequest refuses, the unstarted thread is dropped again so the
                    // next call builds a fresh one.
                    boolean needStart = false;
                    if (jarDownloader == null) {
                        jarDownloader = new JarDownloader();
                        jarDownloader.setPriority(Thread.MIN_PRIORITY);
                        needStart = true;
                    }

                    // JarDownloaderのキューに設定する。
                    int rc = jarDownloader.addRequest(param, isSub);
                    if (rc == 0) {
                        if (needStart) {
                            jarDownloader.start();
                        }
                        // Post-increment passes the same value that startDownload stored in the
                        // request's notifyId, then reserves the next value for the following
                        // request.
                        noticeRequestAdded(MGDownloadService.this, nextNotifyId++, cid, title, param.requestType,
                                param.silent);
                        return 0;
                    }
                    // 必要ならばJarDownloaderの作成を取り消して、エラー値で返る
                    if (needStart) {
                        jarDownloader = null;
                    }
                    switch (rc) {
                    case -2: // すでに処理中の場合
                        return 2;
                    case -1: // すでに待機中の場合
                        return 1;
                    default:
                        return 3;
                    }
                }
                // ネットワーク接続待ちの待ち行列に追加する
                if (param.retryable) {
                    return enqueuePendingRequest(param, false, false);
                }
                return 9;
            }
        }

        // Returns 0 without touching the list when both queues are empty. Otherwise it appends
        // pending content ids first and worker ids after them. Later duplicates are then removed
        // so each id keeps its first position, and the result is the list size.
        @Override
        public int queryDownloadingList(IMGDownloadManager mgDlMgr, List<String> contentsList) {
            synchronized (lock) {
                if (isIdle())
                    return 0;

                // downloadManager参照を有効にする
                downloadManager = mgDlMgr;

                // リスト取得
                addDownloadingContentId(contentsList);
                if (jarDownloader != null)
                    jarDownloader.addContentIds(contentsList);

                // 重複を取り除く。
                for (int k = 0; k < contentsList.size() - 1; k++) {
                    String curContent = contentsList.get(k);
                    for (int j = k + 1; j < contentsList.size(); j++) {
                        String targetContent = contentsList.get(j);
                        if (curContent.equals(targetContent)) {
                            // Stepping j back after a removal re-examines the element that shifted
                            // into slot j. Example: [a, b, a, a] ends as [a, b].
                            contentsList.remove(j);
                            j--;
                        }
                    }
                }
                return contentsList.size();
            }
        }

        // True if the id is in the worker's queue, running or waiting, or in the pending list.
        @Override
        public boolean isQueued(String contentId) {
            synchronized (lock) {
                if (jarDownloader != null) {
                    JarRequestParam existingParam = jarDownloader.findRequest(contentId);
                    if (existingParam != null) return true;
                }

                return peekPendingRequest(contentId) != null;
            }
        }

        // Returns 10 when the contents manager does not know the id. The request reuses the
        // current nextNotifyId, which enqueueRequest then consumes.
        @Override
        public int startDownload(final String account, String authKey, final long requestVersion, String cid,
                String title, boolean isSub, IMGDownloadManager mgDlMgr, boolean isDownloadHead, int fileKind) {
            MGOnlineContentsListItem mgocli = MGContentsManager.findItem(cid);

            if (mgocli == null) {
                Log.e("PUBLIS", "MGDownloadService:startJarDownload() item is null.");
                return 10;
            }
            boolean preview = mgocli.isLookInsideDownloading();
            int rc = enqueueRequest(new JarRequestParam(account, authKey, requestVersion, cid, null, title,
                    nextNotifyId, isDownloadHead, isSub, fileKind, preview), cid, isSub, title, mgDlMgr);

            // A wake lock is taken only for result 0 (queued in the worker) or 8 (newly pending);
            // every other code leaves the wake lock state as it was.
            if (rc == 0 || rc == 8) {
                startWakeLock();
            }
            return rc;
        }

        // Same flow as startDownload, but the request carries an in-memory data buffer with its
        // size and an explicit version in place of an auth key and request version.
        @Override
        public int startDownloadWithData(final String account, byte[] data, int dataSize, String contentsId,
                String title, boolean isSub, IMGDownloadManager mgDlMgr, boolean isDownloadHead, int fileKind,
                int version) {
            MGOnlineContentsListItem mgocli = MGContentsManager.findItem(contentsId);

            if (mgocli == null) {
                Log.e("PUBLIS", "MGDownloadService:startContentDownload() item is null.");
                return 10;
            }
            boolean preview = mgocli.isLookInsideDownloading();
            int rc = enqueueRequest(new JarRequestParam(account, data, dataSize, contentsId, null, title,
                    nextNotifyId, isDownloadHead, isSub, fileKind, version, preview), contentsId, isSub, title,
                    mgDlMgr);

            if (rc == 0 || rc == 8) {
                startWakeLock();
            }
            return rc;
        }

        // Unlike queryDownloadingList, this returns 0 whenever the worker queue is empty, even
        // with pending requests. Otherwise it lists pending entries first, then worker entries,
        // keeps the first entry for each contentsId and returns the count.
        @Override
        public int queryDownloadList(IMGDownloadManager mgDlMgr, List contentsList) {
            synchronized (lock) {
                if (jarDownloader == null)
                    return 0;
                if (jarDownloader.isQueueEmpty())
                    return 0;

                // downloadManager参照を有効にする
                downloadManager = mgDlMgr;

                // リスト取得
                addNoneDownloadedContentsList(contentsList);
                jarDownloader.addDownloadingContentsList(contentsList);

                // 重複を取り除く。
                for (int k = 0; k < contentsList.size() - 1; k++) {
                    MGDownloadManager.DownloadingContentsList curContent =
                            (MGDownloadManager.DownloadingContentsList) contentsList.get(k);
                    for (int j = k + 1; j < contentsList.size(); j++) {
                        MGDownloadManager.DownloadingContentsList targetContent =
                                (MGDownloadManager.DownloadingContentsList) contentsList.get(j);
                        if (curContent.contentsId.equals(targetContent.contentsId)) {
                            contentsList.remove(j);
                            j--;
                        }
                    }
                }

                return contentsList.size();
            }
        }

        // Tries the pending list first, then the worker queue, and returns 1 when it reported a
        // removal and 0 otherwise. A reported removal goes to the manager as -7 and to the
        // notifications as success with code 100, which sendGoalBroadCast shows as a cancel
        // notice, with update passed as notifyRequired.
        @Override
        public int removeContent(String contentId, boolean update) {
            synchronized (lock) {
                int removed = 0;
                JarRequestParam pendingRemoveParam = peekPendingRequest(contentId);
                // 保留中ダウンロード要求から削除する
                if (removePendingRequest(contentId)) {
                    removed = 1;
                }

                if (removed == 0 && jarDownloader != null) {
                    // 保留中ダウンロード要求に見つからなければ、ダウンロード中要求の
                    // キャンセルを試みる。
                    pendingRemoveParam = jarDownloader.findRequest(contentId);
                    if (pendingRemoveParam != null) {
                        pendingRemoveParam.cancel();
                        if (!update) {
                            pendingRemoveParam.deleteFiles();
                        }
                        // An active request is mid-transfer. The flag makes the worker's cancel
                        // poll return true so the download loop reports the cancel itself, and
                        // this call returns 0. A waiting request is reported right here. Both
                        // kinds still leave the worker queue and abort the current connection.
                        if (pendingRemoveParam.active) {
                            // ダウンロード中の要求は、JarDownloader側でキャンセルを処理する。
                            jarDownloader.cancelRequested = true;
                        } else {
                            removed++;
                        }
                        MGConnectionManager.cancelCurrentConnection();
                        jarDownloader.removeRequest(contentId);
                    }
                }
                // errorAccount is dropped to null when the database holds no contents info for the
                // id; the worker applies the same rule before each download.
                if (removed > 0) {
                    String errorAccount = pendingRemoveParam.errorAccount;
                    String account = pendingRemoveParam.errorAccount != null
                            && databaseManager.getContentsInfo(pendingRemoveParam.contentsId) == null ? null
                            : errorAccount;
                    notifyResult(contentId, -7, account);
                    sendGoalBroadCast(pendingRemoveParam.notifyId, pendingRemoveParam.title, true, 100, contentId,
                            pendingRemoveParam.requestType, update, pendingRemoveParam.silent);
                }
                return removed;
            }
        }

        // Only the worker's head request counts. It must match the id, have a valid cache and a
        // current file name that differs from the one asked about. In that case the name is
        // recorded as pending on the request and true is returned.
        @Override
        public boolean hasContent(String contentId, String fileName) {
            synchronized (lock) {
                if (jarDownloader == null)
                    return false;

                JarRequestParam curParam = jarDownloader.getCurrentRequest();
                if (curParam != null
                        && curParam.contentsId.equals(contentId)
                        && (curParam.fileName == null || !curParam.fileName.equals(fileName))
                        && curParam.cacheValid) {
                    curParam.setPendingFileName(fileName);
                    return true;
                }
                return false;
            }
        }

        // Looks in the pending list whenever it is non-empty and in the worker queue otherwise,
        // never in both. Position 0 is excluded: with an empty pending list and worker queue [x,
        // y], x gives false and y gives true. A missing id gives index -1 and so false.
        @Override
        public boolean isDownloading(String contentsId) {
            synchronized (lock) {
                if (!isNoneDownloadedList()) {
                    JarRequestParam jrParam = peekPendingRequest(contentsId);
                    if (jrParam == null || pendingRequests.indexOf(jrParam) < 1) { /* 先頭のリクエストは除く */
                        return false;
                    }
                } else {
                    ArrayList<String> contentsIdList = new ArrayList<String>();
                    if (jarDownloader != null)
                        jarDownloader.addContentIds(contentsIdList);
                    if (contentsIdList.indexOf(contentsId) < 1) { /* 先頭のリクエストは除く */
                        return false;
                    }
                }
                return true;
            }
        }
    };

    // ネットワークに接続されたら保留中の要求を処理する
    public final Observer networkObserver = new Observer() {
        // Only a network-connected notice from the connection observer moves pending requests into
        // the worker; any other notice is ignored. The data object is cast without a type check,
        // so every notice delivered here must be an ObserverNotificationInfo.
        @Override
        public void update(Observable observable, Object data) {
            ObserverNotificationInfo info = (ObserverNotificationInfo) data;
            if (info.observerType == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER
                    && info.networkConnectionInfo.notifyType
                    == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED) {
                startPendingRequests();
            }
        }
    };

    /**
     * Every bind receives the same binder instance, so all clients share one queue state.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Pulls the shared managers from the application, registers for network changes and restores
     * the notification id counter. Ids 1 and 2 are skipped because startForeground always posts
     * under id 1 and sendGoalBroadCast moves cancel notices to id 2. It then cancels the
     * notifications the previous run saved, clears that record and arms the repeating alarm.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        fileManager = ((PBApplication) getApplication()).getFileManager();
        databaseManager = ((PBApplication) getApplication()).getDatabaseManager();
        purchaseManager = ((PBApplication) getApplication()).getPurchaseContentsManager();
        networkConnection = ((PBApplication) getApplication()).getNetworkConnection();

        notificationManager = new NotificationManagerWrapper(this);
        // ネットワーク状態の変化を受け取るため、オブザーバを登録する。
        networkConnection.addObserver(networkObserver);
        // A missing or unparsable setting falls back to 1, which the check below turns into 3.
        Integer nextNotifyIdInt = 1;
        String nextNotifyIdStr = databaseManager.getSettingValue("LAST_NOTIFY_ID");
        if (nextNotifyIdStr != null) {
            try {
                nextNotifyIdInt = Integer.parseInt(nextNotifyIdStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // Example: a stored 1025 gives 1025 % 1024 = 1, then 3; a stored 1024 gives 0, which is
        // kept.
        nextNotifyId = (nextNotifyIdInt % 1024);
        // 通知ID 1, 2 は使用しない
        if (nextNotifyId == 1 || nextNotifyId == 2) {
            nextNotifyId = 3;
        }
        // 前回表示していた通知を消す
        ArrayList<Integer> notifyIds = getSavedNotifycationIdList();
        for (int notifyId : notifyIds) {
            notificationManager.cancelNotification(notifyId);
        }
        saveNotifycationIdList(new ArrayList<Integer>());
        setAlermRepeating();
    }

    @Override
    public void onDestroy() {
        stopAlermRepeating(); // 定期起動を行わないようにする。
        stopWakeLock();
        networkConnection.deleteObserver(networkObserver);
        // Passing false removes foreground status but leaves the last posted notification on
        // screen.
        stopForeground(false);
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Handles delete intents built in noticeDownladStart, whose data URI carries
     * MGDownloadServiceNotifyId. An intent without data, without that parameter or with a
     * non-numeric value is ignored. A parsed id drops the matching finished entry, so a notice the
     * user dismissed no longer counts toward canShowIndividually. The default onStartCommand calls
     * this method, which is how such intents arrive here.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (intent == null) {
            return;
        }
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        String notifyIdStr = uri.getQueryParameter("MGDownloadServiceNotifyId");
        if (notifyIdStr == null) {
            return;
        }
        int notifyId = -1;
        try {
            notifyId = Integer.parseInt(notifyIdStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return;
        }
        // 削除された通知の完了情報を破棄する
        removeFinishedNotificationInfo(notifyId);
    }

    /**
     * The idle check runs only for a null intent, the REMOVE_UNNECESSARY_NOTIFICATION action or
     * the alarm action, so other intents such as notification delete intents never stop the
     * service here. Even then stopServiceIfIdle also requires that no manager is bound. The super
     * call routes the intent on to onStart.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (lock) {
            boolean isRemoveFinishedNotificationInfo = true;
            if (intent != null) {
                isRemoveFinishedNotificationInfo = intent.getAction() != null
                        && intent.getAction().equals("MGDownloadServiceREMOVE_UNNECESSARY_NOTIFICATION");
                // AlarmManagerによる定期起動
                isRemoveFinishedNotificationInfo = isRemoveFinishedNotificationInfo
                        || intent.getAction() != null && intent.getAction().equals("MGDownloadServiceALERM");
            }
            // ダウンロード中/待機中要求が無ければ、サービスを終了する
            boolean isKillProcess = isRemoveFinishedNotificationInfo && isIdle();
            if (isKillProcess) {
                stopServiceIfIdle();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * ダウンロード要求が無ければ通知IDを保存してサービスを終了し、
     * あればdownloadManagerの参照を破棄してダウンロードを継続する。
     */
    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        synchronized (lock) {
            boolean idle = isIdle();
            if (idle) {
                databaseManager.setSettingValue("LAST_NOTIFY_ID", String.valueOf(nextNotifyId));
                stopSelf();
                stopAlermRepeating();
                stopWakeLock();
            } else {
                downloadManager = null;
            }
            // Returning false means onRebind is not called for later binds; they go through onBind
            // again.
            return false;
        }
    }

    /**
     * Converts the ids to a string set before storing, so duplicates collapse and order is lost. A
     * null list is ignored and stores nothing.
     */
    public final void saveNotifycationIdList(ArrayList<Integer> list) {
        if (list == null) {
            return;
        }
        Set<String> notificationIdSet = new HashSet<String>();
        for (Integer id : list) {
            notificationIdSet.add(String.valueOf(id));
        }

        databaseManager.putStringSet(NOTIFICATIONS_KEY, notificationIdSet);
    }

    // 保留中の要求数を返す
    public final int getNumWaitingRequests() {
        synchronized (lock) {
            return (pendingRequests.size());
        }
    }

    // 待機中のコンテンツのリストを返す。ダウンロード中の要求は含めない
    public final ArrayList<MGDownloadManager.DownloadingContentsList> getNoneDownloadedDownloadingList() {
        // When the worker queue is empty the pending list is used; otherwise only the worker queue
        // is used and pending entries are left out. The head is skipped when it is active.
        // Example: worker [a active, b, c] gives [b, c], and worker [a inactive, b] gives [a, b].
        synchronized (lock) {
            ArrayList<MGDownloadManager.DownloadingContentsList> contentsList =
                    new ArrayList<MGDownloadManager.DownloadingContentsList>();

            int shift;
            if (jarDownloader == null || jarDownloader.isQueueEmpty()) {
                addNoneDownloadedContentsList(contentsList);
                shift = 0;
            } else {
                jarDownloader.addDownloadingContentsList(contentsList);
                shift = jarDownloader.getCurrentRequest().active ? 1 : 0;
            }

            ArrayList<MGDownloadManager.DownloadingContentsList> shiftedContentsList =
                    new ArrayList<MGDownloadManager.DownloadingContentsList>();

            if (contentsList.size() <= shift) {
                return shiftedContentsList;
            }
            shiftedContentsList.addAll(contentsList.subList(shift, contentsList.size()));
            return shiftedContentsList;
        }
    }

    /**
     * Reads jarDownloader into a local once, so the null check and the queue check see the same
     * thread object even if the worker clears the field in between. Idle means both queues are
     * empty.
     */
    public final boolean isIdle() {
        JarDownloader downloader = this.jarDownloader;
        return (downloader == null || downloader.isQueueEmpty()) && isNoneDownloadedList();
    }

    // 保留中の要求が無ければtrueを返す
    public final boolean isNoneDownloadedList() {
        synchronized (lock) {
            return (pendingRequests.size() < 1);
        }
    }

    // ダウンロード中のノティフィケーションを消す
    public final void noticeProgress() {
        synchronized (lock) {
            if (!initialized) {
                return;
            }
            notificationManager.cancelNotification(progressNotifyId);
        }
    }

    // 要求もdownloadManagerの接続も無ければ、サービスを終了する
    public final void stopServiceIfIdle() {
        // Unlike onUnbind, this also requires that no manager is bound, so a connected client
        // keeps the service alive even with nothing queued. The worker calls it each time it
        // exits.
        if (downloadManager == null && isIdle()) {
            stopSelf();
            stopAlermRepeating();
            stopWakeLock();
        }
    }

    // ダウンロード待ちのノティフィケーションを更新する
    public final void noticeWaitingProgress() {
        synchronized (lock) {
            if (!initialized) {
                return;
            }
            updateWaitingNotification();
        }
    }

    /**
     * Fires first one period after now on the elapsed-realtime clock, waking the device, and then
     * every PERIOD_TIME. The action matches the one onStartCommand treats as a stop check.
     * stopAlermRepeating rebuilds an equal PendingIntent with request code 0 to cancel it.
     */
    public final synchronized void setAlermRepeating() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        long triggerAtTime = SystemClock.elapsedRealtime() + PERIOD_TIME;
        Intent intent = new Intent();
        intent.setClass(this, MGDownloadService.class);
        intent.setAction("MGDownloadServiceALERM");
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, PERIOD_TIME,
                PendingIntent.getService(this, 0, intent, 0));
    }

    // 保留中の要求をすべてJarDownloaderへ移して処理を開始する
    public final void startPendingRequests() {
        // Moves every pending request, front to back, into the worker using each request's own
        // priority flag, and starts the worker only if it had to be created here. When the worker
        // thread already exists, as when it calls this itself after a network retry, the requests
        // join its live queue.
        synchronized (lock) {
            if (!isNoneDownloadedList()) {
                boolean needStart = true;
                if (jarDownloader == null) {
                    jarDownloader = new JarDownloader();
                    jarDownloader.setPriority(Thread.MIN_PRIORITY);
                } else {
                    needStart = false;
                }
                while (!isNoneDownloadedList()) {
                    JarRequestParam param = peekFirstPendingRequest();
                    jarDownloader.addRequest(param, param.priority);
                    dequeuePendingRequest(param);
                }
                if (needStart) {
                    jarDownloader.start();
                }
            }
        }
    }

    /**
     * Does nothing while a lock is already held, so repeated download starts acquire it only once.
     */
    public final synchronized void startWakeLock() {
        if (wakeLock != null) {
            return;
        }
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName());
        wakeLock.acquire();
    }

    /**
     * Cancels both the alarm intent and a plain service intent without an action. AlarmManager
     * matches by Intent.filterEquals, which compares action and component, so the action-less
     * intent needs its own cancel.
     */
    public final synchronized void stopAlermRepeating() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent();
        intent.setClass(this, MGDownloadService.class);
        intent.setAction("MGDownloadServiceALERM");
        alarmManager.cancel(PendingIntent.getService(this, 0, intent, 0));
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(this, MGDownloadService.class);
        alarmManager.cancel(PendingIntent.getService(this, 0, serviceIntent, 0));
    }

    /**
     * A null field makes this a no-op, so every idle path can call it after stopSelf without
     * checking first.
     */
    public final synchronized void stopWakeLock() {
        if (wakeLock == null) {
            return;
        }
        wakeLock.release();
        wakeLock = null;
    }

    // 待機中のコンテンツを一覧するノティフィケーションを更新する
    public final void updateWaitingNotification() {
        // Shows the waiting count and up to four titles from getNoneDownloadedDownloadingList, or
        // cancels the waiting notice when that list is empty. Example: titles a, b, c give the
        // text "a ,b ,c". Flag value 2 is Notification.FLAG_ONGOING_EVENT, so this notice is
        // ongoing and gets no delete intent.
        ArrayList<MGDownloadManager.DownloadingContentsList> contentsList = getNoneDownloadedDownloadingList();
        if (contentsList.size() <= 0) {
            notificationManager.cancelNotification(waitingNotifyId);
            return;
        }
        StringBuilder popups = new StringBuilder();
        int i = 0;
        while (i <= 3 && i < contentsList.size()) {
            popups.append(contentsList.get(i).title);
            if (contentsList.size() > ++i) {
                popups.append(" ,");
            }
        }
        String mGDownloadServicePopups = popups.toString();
        int totalCount = contentsList.size();
        String contentTitle = String.format(getString(R.string.MGV_DLSV_MSG_WAIT), Integer.valueOf(totalCount));
        Intent launch = getDBIntent(-1);
        noticeDownladStart(waitingNotifyId,
                String.format(getString(R.string.MGV_DLSV_MSG_WAITPOP), Integer.valueOf(totalCount)),
                mGDownloadServicePopups, contentTitle, launch, 2);
    }

    /**
     * An id of -1 means no notify id was appended and a plain launch intent is built; any other id
     * uses the variant that names this service.
     */
    public final Intent createLaunchIntent(String uri, int notifyId) {
        return notifyId == -1 ? ExtensionSchemeUtils.createLaunchIntent(this, uri)
                : ExtensionSchemeUtils.createLaunchIntentWithService(this, uri, MGDownloadService.class.getName());
    }

    // downloadManagerにダウンロード進捗を通知する
    public final void notifyProgressToManager(String contentsId, int progress) {
        // Sends progress to the bound manager through its removeDownload method. With no manager
        // bound the update is dropped, and a failed remote call is only logged.
        synchronized (lock) {
            if (downloadManager != null) {
                try {
                    downloadManager.removeDownload(contentsId, progress);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 削除された通知の完了情報を破棄する
    public final void removeFinishedNotificationInfo(int notifyId) {
        // Stops after the first match; breaking right after remove keeps the for-each loop from
        // reading the list after it changed.
        for (FinishedNotificationInfo info : finishedNotifications) {
            if (info.notifyId == notifyId) {
                finishedNotifications.remove(info);
                break;
            }
        }
    }

    /**
     * Uses '&' because the store URI already carries a query with the content id; a notifyId of -1
     * leaves the URI unchanged.
     */
    public final Intent getStoreIntent(String contentsId, int notifyId) {
        return createLaunchIntent(appendNotifyId(notifyId, "com-access-store://?id=" + contentsId, '&'), notifyId);
    }

    /**
     * Null and non-numeric entries are skipped. The result follows the stored set's iteration
     * order, not posting order.
     */
    public final ArrayList<Integer> getSavedNotifycationIdList() {
        ArrayList<Integer> notificationIds = new ArrayList<Integer>();
        for (String notificationId : databaseManager.getStringSet(NOTIFICATIONS_KEY)) {
            if (notificationId == null) {
                continue;
            }
            try {
                notificationIds.add(Integer.valueOf(Integer.parseInt(notificationId)));
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        return notificationIds;
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list, so callers first check
     * isNoneDownloadedList under the same lock.
     */
    public final JarRequestParam peekFirstPendingRequest() {
        synchronized (lock) {
            return pendingRequests.get(0);
        }
    }

    /**
     * Uses '?' because the bare store URI has no query yet; updateWaitingNotification passes -1
     * and gets the URI unchanged.
     */
    public final Intent getDBIntent(int notifyId) {
        return createLaunchIntent(appendNotifyId(notifyId, "com-access-store://", '?'), notifyId);
    }

    // まとめ表示中のダウンロード中ノティフィケーションを更新する
    public final void noticeNowDownloadingContentName(String contentsId, String title, int progress, boolean silent) {
        // Silent requests never touch the shared progress notice.
        if (silent) {
            return;
        }
        noticeDownloading(progressNotifyId, contentsId, title, progress);
    }

    // 通知IDをクエリパラメータとして付加する
    public final String appendNotifyId(int notifyId, String uri, char separator) {
        // Example: uri "x?id=5", notifyId 7 and '&' give "x?id=5&MGDownloadServiceNotifyId=7",
        // while -1 returns the uri as it is.
        if (notifyId == -1) {
            return uri;
        }
        return new StringBuilder(uri).append(separator).append("MGDownloadServiceNotifyId").append("=")
                .append(notifyId).toString();
    }

    // 保留中ダウンロード要求をキャンセルする
    public final boolean removePendingRequest(String contentId) {
        // Removes only the first request with that id and returns at once, so the loop never
        // continues over the changed list.
        synchronized (lock) {
            for (JarRequestParam t : pendingRequests) {
                if (contentId.equals(t.contentsId)) {
                    dequeuePendingRequest(t);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * 同じ種類の完了通知をまとめて表示する。
     * 表示するコンテンツ名は新しいものから3件までとする。
     */
    public final void noticeGroupedFinished(int pushNotifyId, String contentsTitle, int textResId, int tickerResId,
            FinishedNotificationInfo.NotifyType notifyType) {
        // Finds the current summary for this id, puts the new title in front and trims the list to
        // three, so titles run newest first. The count grows by one each time even though titles
        // are capped. Example: count 3 with [c, b, a] and new title d gives [d, c, b] and count 4.
        // The old entry is then replaced by a new one holding a copy of the list.
        FinishedNotificationInfo info = null;
        for (FinishedNotificationInfo call : finishedNotifications) {
            if (pushNotifyId == call.notifyId) {
                info = call;
                break;
            }
        }

        List<String> newContenstList = info == null ? new ArrayList<String>() : info.contents;
        newContenstList.add(0, contentsTitle);

        if (newContenstList.size() > 3) {
            newContenstList.remove(newContenstList.size() - 1);
        }

        StringBuilder popups = new StringBuilder();
        int i = 0;
        while (i <= 3 && i < newContenstList.size()) {
            popups.append(newContenstList.get(i));
            i++;
            if (i < newContenstList.size()) {
                popups.append(" ,");
            }
        }
        String mGDownloadServicePopups = popups.toString();

        int num = info == null ? 1 : info.count + 1;

        String contentText = String.format(getString(textResId), Integer.valueOf(num));
        noticeDownladStart(pushNotifyId, String.format(getString(tickerResId), Integer.valueOf(num)),
                mGDownloadServicePopups, contentText, getDBIntent(pushNotifyId), Notification.FLAG_AUTO_CANCEL);
        removeFinishedNotificationInfo(pushNotifyId);
        finishedNotifications.add(new FinishedNotificationInfo(pushNotifyId, notifyType, num, newContenstList));
    }

    // 保留中のダウンロード要求のコンテンツIDをすべてリストへ加える
    public final int addDownloadingContentId(List<String> contentsIdList) {
        // The return value is the list's whole size, including entries the caller put there
        // before.
        synchronized (lock) {
            for (JarRequestParam t : pendingRequests) {
                contentsIdList.add(t.contentsId);
            }
            return contentsIdList.size();
        }
    }

    // 保留中のダウンロード要求のノティフィケーションIDをすべてリストへ加える
    public final int addDownloadingNotifycationId(ArrayList<Integer> notificationIdList) {
        // Used when grouped mode starts, to cancel the individual notices of pending requests. The
        // count includes entries already in the list.
        synchronized (lock) {
            for (JarRequestParam t : pendingRequests) {
                notificationIdList.add(Integer.valueOf(t.notifyId));
            }
            return notificationIdList.size();
        }
    }

    // ネットワーク接続を待つべき要求ならtrueを返す
    public final boolean shouldWaitForNetwork(JarRequestParam param) {
        // Only a retryable request waits, and only while the connection manager reports offline; a
        // non-retryable request never waits.
        if (!param.retryable) {
            return false;
        }
        if (!MGConnectionManager.isNetworkOffline()) {
            return false;
        }
        return true;
    }

    /**
     * 要求を追加したときのノティフィケーションを表示する。
     * 通知が多くなる場合は、個別の通知を消してまとめ表示に切り替える。
     */
    public static void noticeRequestAdded(MGDownloadService service, int notifyId, String contentsId, String title,
            int requestType, boolean silent) {
        // Switches to grouped mode the first time canShowIndividually reports five or more items.
        // The flag is set first because noticeGroupedResult returns early while it is false. The
        // five ids are assigned before regrouping because the summaries post to them. Individual
        // notices of worker and pending requests and all six kinds of finished notice are
        // cancelled, finished entries are replayed into the three summaries, and the waiting and
        // progress notices are redrawn, with their ids saved for the next onCreate.
        if (!service.canShowIndividually() && !service.initialized) {
            service.initialized = true;

            // 個別に表示していた通知を消す
            ArrayList<Integer> notificationIdsList = new ArrayList<Integer>();
            // The worker exists here because enqueueRequest calls this method only after
            // addRequest accepted the request.
            service.jarDownloader.addNotifyIds(notificationIdsList);
            service.cancelNotifications(notificationIdsList);
            notificationIdsList.clear();
            service.addDownloadingNotifycationId(notificationIdsList);
            service.cancelNotifications(notificationIdsList);
            service.cancelFinishedNotifications(FinishedNotificationInfo.NotifyType.FINISH_SUCCESS);
            service.cancelFinishedNotifications(FinishedNotificationInfo.NotifyType.FINISH_ERROR);
            service.cancelFinishedNotifications(FinishedNotificationInfo.NotifyType.FINISH_CANCEL);
            service.cancelFinishedNotifications(FinishedNotificationInfo.NotifyType.FINISH_LOW_SUCCESS);
            service.cancelFinishedNotifications(FinishedNotificationInfo.NotifyType.FINISH_LOW_ERROR);
            service.cancelFinishedNotifications(FinishedNotificationInfo.NotifyType.FINISH_LOW_CANCEL);
            service.waitingNotifyId = service.nextNotifyId++;
            service.progressNotifyId = service.nextNotifyId++;
            service.lowSuccessNotifyId = service.nextNotifyId++;
            service.lowErrorNotifyId = service.nextNotifyId++;
            service.lowCancelNotifyId = service.nextNotifyId++;
            // 完了通知をまとめ表示で出し直す
            service.regroupFinishedNotifications(FinishedNotificationInfo.NotifyType.FINISH_LOW_SUCCESS, true, 0);
            service.regroupFinishedNotifications(FinishedNotificationInfo.NotifyType.FINISH_SUCCESS, true, 0);
            service.regroupFinishedNotifications(FinishedNotificationInfo.NotifyType.FINISH_LOW_ERROR, false, -4);
            service.regroupFinishedNotifications(FinishedNotificationInfo.NotifyType.FINISH_ERROR, false, -4);
            service.regroupFinishedNotifications(FinishedNotificationInfo.NotifyType.FINISH_LOW_CANCEL, false, -7);
            service.regroupFinishedNotifications(FinishedNotificationInfo.NotifyType.FINISH_CANCEL, false, -7);

            service.updateWaitingNotification();

            // ダウンロード中のコンテンツがあれば、ステータスバーにも通知する。
            JarRequestParam curParam = service.jarDownloader.getCurrentRequest();
            if (curParam != null) {
                ArrayList<Integer> reservedIdsList = new ArrayList<Integer>();
                reservedIdsList.add(Integer.valueOf(service.progressNotifyId));
                reservedIdsList.add(Integer.valueOf(service.waitingNotifyId));
                service.saveNotifycationIdList(reservedIdsList);
                service.noticeNowDownloadingContentName(curParam.contentsId, curParam.title, curParam.progress,
                        curParam.silent);
            }
        }
        // In grouped mode each new request only refreshes the waiting summary. Otherwise a
        // non-silent request gets its own progress notice at 0, and its id is saved so the next
        // onCreate can cancel it. The manager is told progress 0 either way.
        if (service.initialized) {
            service.updateWaitingNotification();
            service.notifyProgressToManager(contentsId, 0);
        } else {
            if (!silent) {
                service.noticeDownloading(notifyId, contentsId, title, 0);
                ArrayList<Integer> list = service.getSavedNotifycationIdList();
                list.add(Integer.valueOf(notifyId));
                service.saveNotifycationIdList(list);
            }
            service.notifyProgressToManager(contentsId, 0);
        }
    }

    // ダウンロード進捗を通知する
    public final void updateProgress(int notifyId, String contentsId, String title, int progress, boolean silent) {
        // In grouped mode the shared progress notice is updated under the lock; otherwise the
        // request's own notice is redrawn outside it. The manager receives every update that
        // reaches this method, silent ones included.
        synchronized (lock) {
            if (initialized) {
                noticeNowDownloadingContentName(contentsId, title, progress, silent);
                notifyProgressToManager(contentsId, progress);
                return;
            }
        }
        if (!silent) {
            noticeDownloading(notifyId, contentsId, title, progress);
        }
        notifyProgressToManager(contentsId, progress);
    }

    // ダウンロード完了（失敗・キャンセルを含む）のノティフィケーションを表示する
    public final void sendGoalBroadCast(int notifyId, String title, boolean success, int errorCode, String contentsId,
            int requestType, boolean notifyRequired, boolean silent) {
        // Silent requests get no notice at all. In grouped mode a required result goes into a
        // summary, then the waiting notice is refreshed and the shared progress notice cancelled.
        // In individual mode a result that needs no notice only cancels the request's notice and
        // records a one-item cancel entry. Otherwise texts and tap target follow success and
        // errorCode, where 100 and -7 count as cancels even when success is true. Example: success
        // false with -1000 gives the failed ticker, the storage text, the store intent and
        // FINISH_ERROR.
        if (silent) {
            return;
        }
        if (initialized) {
            if (notifyRequired) {
                noticeGroupedResult(title, success, errorCode);
            }
            updateWaitingNotification();
            notificationManager.cancelNotification(progressNotifyId);
            return;
        }
        if (!notifyRequired) {
            notificationManager.cancelNotification(notifyId);
            ArrayList<Integer> list = getSavedNotifycationIdList();
            list.remove(Integer.valueOf(notifyId));
            saveNotifycationIdList(list);
            FinishedNotificationInfo.NotifyType notifyType = FinishedNotificationInfo.NotifyType.FINISH_CANCEL;
            finishedNotifications.add(new FinishedNotificationInfo(notifyId, notifyType, 1, title));
            return;
        }
        String ticker;
        String contentText;
        Intent launch;
        FinishedNotificationInfo.NotifyType notifyType;
        if (success) {
            if (100 != errorCode && -7 != errorCode) {
                contentText = getString(R.string.MGV_DLSV_MSG_SUCCESS);
                ticker = getString(R.string.MGV_DLSV_MSG_SUCCESSPOP);
                launch = createLaunchIntent(
                        appendNotifyId(notifyId, "com-access-view:///" + contentsId + "?reqtype=" + requestType, '&'),
                        notifyId);
                notifyType = FinishedNotificationInfo.NotifyType.FINISH_SUCCESS;
            } else {
                contentText = getString(R.string.cancel_downloading_notify);
                ticker = getString(R.string.cancel_downloading_notify);
                launch = getStoreIntent(contentsId, notifyId);
                notifyType = FinishedNotificationInfo.NotifyType.FINISH_CANCEL;
            }
        } else {
            ticker = getString(R.string.MGV_DLSV_MSG_FAILEDPOP);
            if (-4 == errorCode) {
                contentText = getString(R.string.MGV_DLSV_MSG_HTTPFAILED);
            } else if (-1000 == errorCode) {
                contentText = getString(R.string.MGV_DLSV_MSG_NOTEMPTY);
            } else if (-1001 == errorCode) {
                contentText = getString(R.string.MGV_DLSV_MSG_WRITEFAILED);
            } else if (-7 != errorCode && 100 != errorCode) {
                contentText = getString(R.string.MGV_DLSV_MSG_SYSTEMERROR);
            } else {
                contentText = getString(R.string.cancel_downloading_notify);
                ticker = getString(R.string.cancel_downloading_notify);
            }
            launch = getStoreIntent(contentsId, notifyId);
            notifyType = FinishedNotificationInfo.NotifyType.FINISH_ERROR;
        }
        // Cancel codes drop the request's own notice and reuse the fixed id 2, so successive
        // cancel notices share one slot. They are recorded as FINISH_CANCEL whichever branch chose
        // the texts.
        if (100 == errorCode || -7 == errorCode) {
            notifyType = FinishedNotificationInfo.NotifyType.FINISH_CANCEL;
            notificationManager.cancelNotification(notifyId);
            notifyId = 2;
        }
        noticeDownladStart(notifyId, ticker, title, contentText, launch, Notification.FLAG_AUTO_CANCEL);
        ArrayList<Integer> list = getSavedNotifycationIdList();
        list.remove(Integer.valueOf(notifyId));
        saveNotifycationIdList(list);
        finishedNotifications.add(new FinishedNotificationInfo(notifyId, notifyType, 1, title));
    }

    // downloadManagerにダウンロード結果を通知する
    public final void notifyResult(String contentsId, int result, String errorAccount) {
        // Reports the final result through the manager's startDownload method. Without a bound
        // manager the result is dropped, and a remote failure is only logged.
        synchronized (lock) {
            if (downloadManager != null) {
                try {
                    downloadManager.startDownload(contentsId, result, errorAccount);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // まとめ表示中なら、ダウンロード中のノティフィケーションを更新する
    public final void noticeCurrentDownload(String contentsId, String title, int progress, boolean silent) {
        // The worker calls this under the lock each time it takes a head request.
        synchronized (lock) {
            if (!initialized) {
                return;
            }
            noticeNowDownloadingContentName(contentsId, title, progress, silent);
        }
    }

    // 指定タイプの完了情報を破棄し、まとめ表示の通知として出し直す
    public final void regroupFinishedNotifications(FinishedNotificationInfo.NotifyType nextNotifyType,
            boolean sucess, int errorCode) {
        // Collects all entries of one type and removes them with the iterator, so the list is not
        // changed inside a for-each. It then replays each title into the summaries with the given
        // success flag and code. For an entry with count n the titles run from index size - n to
        // the last one, and positions beyond the stored titles replay as empty strings, so the
        // summary count matches the original. Example: count 4 with [d, c, b] replays "", d, c, b.
        ArrayList<FinishedNotificationInfo> notificationInfoList = new ArrayList<FinishedNotificationInfo>();
        for (FinishedNotificationInfo info : finishedNotifications) {
            if (nextNotifyType.equals(info.notifyType)) {
                notificationInfoList.add(info);
            }
        }
        Iterator<FinishedNotificationInfo> infoIter = finishedNotifications.iterator();
        while (infoIter.hasNext()) {
            FinishedNotificationInfo next = infoIter.next();
            if (next.notifyType.equals(nextNotifyType)) {
                infoIter.remove();
            }
        }

        // 古いものから順に出し直す
        for (FinishedNotificationInfo nextInfo : notificationInfoList) {
            for (int newContentsIndex = nextInfo.count; newContentsIndex > 0; newContentsIndex--) {
                String newContentsTitle;
                if (nextInfo.contents.size() >= newContentsIndex) {
                    newContentsTitle = nextInfo.contents.get(nextInfo.contents.size() - newContentsIndex);
                } else {
                    newContentsTitle = "";
                }
                noticeGroupedResult(newContentsTitle, sucess, errorCode);
            }
        }
    }

    // まとめ表示の完了通知を更新する
    public final void noticeGroupedResult(String contentsTitle, boolean sucess, int errorCode) {
        // Returns at once outside grouped mode. Codes 100 and -7 go to the cancel summary whatever
        // sucess says; other codes go to the success or error summary.
        synchronized (lock) {
            if (!initialized) {
                return;
            }
            if (100 != errorCode && -7 != errorCode) {
                if (sucess) {
                    noticeGroupedFinished(lowSuccessNotifyId, contentsTitle, R.string.MGV_DLSV_MSG_FINISH_SUCCESS,
                            R.string.MGV_DLSV_MSG_FINISH_SUCCESSPOP,
                            FinishedNotificationInfo.NotifyType.FINISH_LOW_SUCCESS);
                } else {
                    noticeGroupedFinished(lowErrorNotifyId, contentsTitle, R.string.MGV_DLSV_MSG_FINISH_ERROR,
                            R.string.MGV_DLSV_MSG_FINISH_ERRORPOP,
                            FinishedNotificationInfo.NotifyType.FINISH_LOW_ERROR);
                }
            } else {
                noticeGroupedFinished(lowCancelNotifyId, contentsTitle, R.string.MGV_DLSV_MSG_FINISH_CANCEL,
                        R.string.MGV_DLSV_MSG_FINISH_CANCELPOP,
                        FinishedNotificationInfo.NotifyType.FINISH_LOW_CANCEL);
            }
        }
    }

    // 指定タイプの完了通知を消す
    public final void cancelFinishedNotifications(FinishedNotificationInfo.NotifyType notifyType) {
        // Only removes the notices from the screen. The entries stay in finishedNotifications
        // until regroupFinishedNotifications or a delete intent removes them.
        ArrayList<Integer> notificationIdsList = new ArrayList<Integer>();
        for (FinishedNotificationInfo info : finishedNotifications) {
            if (notifyType.equals(info.notifyType)) {
                notificationIdsList.add(Integer.valueOf(info.notifyId));
            }
        }
        cancelNotifications(notificationIdsList);
    }

    public final void cancelNotifications(ArrayList<Integer> notificationIdsList) {
        for (Integer notifyId : notificationIdsList) {
            notificationManager.cancelNotification(notifyId.intValue());
        }
    }

    // 表示する通知が5件未満ならtrueを返す
    public final boolean canShowIndividually() {
        // Counts pending requests, worker requests and every finished item, using each entry's
        // count so a summary of four counts as four. Example: 2 pending, 1 in the worker and two
        // finished entries of count 1 make 5, so this returns false. jarDownloader must be
        // non-null here.
        synchronized (lock) {
            int requestCount = getNumWaitingRequests() + jarDownloader.getRequestCount();
            int finishedCount = 0;
            for (FinishedNotificationInfo info : finishedNotifications) {
                finishedCount += info.count;
            }
            if (requestCount + finishedCount < 5) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts the static notices: finished, waiting and grouped summaries. The download channel is
     * created first when the platform supports channels and it is missing. An empty title falls
     * back to the app name, flags replaces whatever the builder set, and the result is posted
     * through startForeground under id 1.
     */
    public final void noticeDownladStart(int pushNotifyId, String ticker, String title, String contentText,
            Intent launch, int flags) {
        Context applicationContext = getApplicationContext();
        NotificationManagerWrapper wrapper = this.notificationManager;
        String channelId = applicationContext.getString(R.string.notification_channel_id_download);
        if (NotificationUtils.isChannelSupported() && wrapper.getNotificationChannel(channelId) == null) {
            wrapper.createNotificationChannel(applicationContext, R.string.notification_channel_id_download);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(applicationContext.getApplicationContext(),
                channelId);
        builder.setContentTitle(TextUtils.isEmpty(title) ? applicationContext.getString(R.string.app_name) : title);
        builder.setContentText(contentText);
        builder.setTicker(ticker);
        builder.setContentIntent(PendingIntent.getActivity(applicationContext, 0, launch, 0));
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.notify_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(applicationContext.getResources(), R.drawable.icon));
        Notification notification = builder.build();
        notification.flags = flags;
        // Only auto-cancel notices get a delete intent. Swiping one away starts this service with
        // a data URI carrying the id, which onStart uses to drop the matching finished entry.
        if (flags == Notification.FLAG_AUTO_CANCEL) {
            Intent deleteIntent = new Intent();
            deleteIntent.setComponent(new ComponentName(applicationContext, MGDownloadService.class));
            deleteIntent.setAction("MGDownloadServiceNotifyDeleteNotification");
            deleteIntent.setData(Uri.parse(
                    "MGDownloadServiceNotifyDeleteNotification://?MGDownloadServiceNotifyId=" + pushNotifyId));
            notification.deleteIntent = PendingIntent.getService(applicationContext, 0, deleteIntent, 0);
        }
        startForeground(1, notification);
    }

    // ダウンロード中のノティフィケーションを表示する
    public final void noticeDownloading(int notifyId, String contentsId, String title, int progress) {
        // Shows a determinate bar out of 100 with the title and a progress suffix, and tapping
        // opens the store without a notify id. Flag 2 makes it ongoing, and like the static
        // notices it is posted through startForeground under id 1.
        Intent launch = getStoreIntent(contentsId, -1);
        Context applicationContext = getApplicationContext();
        NotificationManagerWrapper wrapper = this.notificationManager;
        String channelId = applicationContext.getString(R.string.notification_channel_id_download);
        if (NotificationUtils.isChannelSupported() && wrapper.getNotificationChannel(channelId) == null) {
            wrapper.createNotificationChannel(applicationContext, R.string.notification_channel_id_download);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(applicationContext.getApplicationContext(),
                channelId);
        builder.setContentText(LogHelper.newBuilder(title)
                .append(applicationContext.getString(R.string.MGV_DLSV_MSG_PROGRESS)).toString());
        builder.setTicker(applicationContext.getString(R.string.MGV_DLSV_MSG_DOWNLOADINGPOP));
        builder.setContentIntent(PendingIntent.getActivity(applicationContext, 0, launch, 0));
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(false);
        Bitmap largeIcon = BitmapFactory.decodeResource(applicationContext.getResources(), R.drawable.icon);
        builder.setSmallIcon(R.drawable.new_status_icon);
        builder.setLargeIcon(largeIcon);
        builder.setProgress(100, progress, false);
        Notification notification = builder.build();
        notification.flags = 2;
        startForeground(1, notification);
    }

    // 保留中ダウンロード要求を待ち行列に追加する
    public final int enqueuePendingRequest(JarRequestParam param, boolean toHead, boolean replace) {
        // Return codes: 6 when an existing entry was moved or replaced, 1 when it exists and
        // neither priority nor replace is set, 3 for a single-file request without a file name,
        // and 8 when added. toHead puts the entry at index 0 instead of the end. Example: the
        // worker's retry path passes toHead and replace, so an older entry for the same id is
        // swapped for the new request and moved to the front.
        synchronized (lock) {
            for (JarRequestParam t : pendingRequests) {
                if (t.contentsId.equals(param.contentsId)) {
                    // 要求済みのコンテンツ
                    if (param.priority || replace) {
                        pendingRequests.remove(t);
                        if (replace) {
                            t = param;
                        }
                        if (param.priority) {
                            t.priority = true;
                        }
                        // Returning right after the removal keeps the loop from advancing over the
                        // changed list; reassigning t only changes which object is inserted.
                        pendingRequests.add(!toHead ? pendingRequests.size() : 0, t);
                        return 6;
                    }
                    return 1;
                }
            }
            if (param.isSingleFile() && param.fileName == null) {
                return 3;
            }
            pendingRequests.add(!toHead ? pendingRequests.size() : 0, param);
            return 8;
        }
    }

    // 保留中ダウンロード要求を待ち行列から外す
    public final void dequeuePendingRequest(JarRequestParam param) {
        // Removes the first element equal to param; nothing happens when it is absent.
        synchronized (lock) {
            pendingRequests.remove(param);
        }
    }

    /**
     * Returns the first pending request for the id, or null.
     */
    public final JarRequestParam peekPendingRequest(String contentId) {
        synchronized (lock) {
            for (JarRequestParam t : pendingRequests) {
                if (contentId.equals(t.contentsId)) {
                    return t;
                }
            }
            return null;
        }
    }

    /**
     * Appends a summary with id, progress, title and file kind for each pending request in order,
     * and returns the list's full size.
     */
    public final int addNoneDownloadedContentsList(List<MGDownloadManager.DownloadingContentsList> contentsList) {
        synchronized (lock) {
            for (JarRequestParam t : pendingRequests) {
                contentsList.add(new MGDownloadManager.DownloadingContentsList(t.contentsId, t.progress, t.title,
                        t.fileKind));
            }
            return contentsList.size();
        }
    }

    /**
     * onStartCommand treats this action as a request to stop the service when idle.
     */
    public static Intent createRemoveUnnecessaryNotificationIntent(Context context) {
        Intent intent = new Intent(context, MGDownloadService.class);
        intent.setAction("MGDownloadServiceREMOVE_UNNECESSARY_NOTIFICATION");
        return intent;
    }

    // 表示した完了通知の情報
    private static class FinishedNotificationInfo {
        /**
         * count can exceed the three titles kept in contents, because a summary keeps counting
         * after its title list is trimmed.
         */
        public final int notifyId;
        public final NotifyType notifyType;
        public final int count;
        public final List<String> contents;

        public FinishedNotificationInfo(int notifyId, NotifyType notifyType, int count, String contentsTitle) {
            this.notifyId = notifyId;
            this.notifyType = notifyType;
            this.count = count;
            contents = new ArrayList<String>();
            contents.add(contentsTitle);
        }

        /**
         * Compares id and type only, so ArrayList.remove(Object) removes the first entry with the
         * same pair. The argument is cast without a type check.
         */
        @Override
        public boolean equals(Object o) {
            FinishedNotificationInfo info = (FinishedNotificationInfo) o;
            return info.notifyId == notifyId && info.notifyType.equals(notifyType);
        }

        /**
         * Copies the given list, so the caller's later changes to it do not reach this entry.
         */
        public FinishedNotificationInfo(int notifyId, NotifyType notifyType, int count, List<String> contents) {
            this.notifyId = notifyId;
            this.notifyType = notifyType;
            this.count = count;
            this.contents = new ArrayList<String>(contents);
        }

        /**
         * The LOW_ values mark the three grouped summaries; the others mark individual notices.
         */
        public enum NotifyType {
            FINISH_CANCEL,
            FINISH_ERROR,
            FINISH_SUCCESS,
            FINISH_LOW_CANCEL,
            FINISH_LOW_ERROR,
            FINISH_LOW_SUCCESS
        }
    }

    // ダウンロード要求を先頭から順に処理するスレッド
    private class JarDownloader extends Thread {
        /**
         * The head is the current request; callers hold the service lock for every read and write.
         */
        public final ArrayList<JarRequestParam> requests = new ArrayList<JarRequestParam>();
        // 処理中の要求を中断する要求があるかどうか
        public volatile boolean cancelRequested = false;
        // 処理中の要求を中断しているかどうか
        public boolean cancelling = false;

        public int getRequestCount() {
            synchronized (lock) {
                return requests.size();
            }
        }

        public final JarRequestParam getCurrentRequest() {
            synchronized (lock) {
                if (requests.size() < 1) {
                    return null;
                }
                return requests.get(0);
            }
        }

        public boolean isQueueEmpty() {
            synchronized (lock) {
                return requests.size() < 1;
            }
        }

        /**
         * Each outer pass takes the head request under the lock, marks it as the only active one,
         * refreshes the grouped notices and runs the per-file loop. The inner loop repeats for
         * each file of a multi-file request and breaks once a request finishes, fails or is
         * preempted, after which the head is taken again. The thread ends, clearing jarDownloader
         * and stopping the service if idle, whenever it finds the queue empty under the lock.
         */
        @Override
        public void run() {
            while (true) {
                JarRequestParam request;
                synchronized (lock) {
                    request = getCurrentRequest();
                    if (request == null) {
                        if (hasNoRequests()) {
                            stopServiceIfIdle();
                            // Clearing the field under the lock makes the next enqueue create and
                            // start a new thread, since a finished Thread cannot be started again.
                            jarDownloader = null;
                            return;
                        }
                        continue;
                    }
                    setActiveRequest(request);
                    noticeCurrentDownload(request.contentsId, request.title, request.progress, request.silent);
                    noticeWaitingProgress();
                }
                // If the content's info file is already on disk, its metadata is loaded before any
                // download so file counts and names are known.
                if (fileManager.fileExists(request.contentsId + File.separatorChar + "info_1_0_0.json")) {
                    purchaseManager.notifyContentsUpdated(request.contentsId);
                    request.loadInfo(fileManager);
                    request.setPrepared(true);
                }
                // Resumes after the files already completed. fileIndex is 0-based: the downloaded
                // count starts at -1.
                int fileIndex = request.getDownloadedCount() + 1;
                while (true) {
                    int progress = request.progress;
                    int progressBase;
                    int progressRange;
                    // For fileKind 2 the progress is split across files. Example: fileOffset 0,
                    // fileIndex 1 (the second file), 4 files gives progressBase ceil(100 / 4) = 25
                    // and progressRange ceil(100 / 4) = 25. Other kinds use 0 to 60 for the
                    // download and leave 60 to 100 for extraction.
                    if (2 == request.fileKind) {
                        // 複数ファイルの場合、ファイル数に応じて進捗を割り振る
                        request.advanceToNextFile();
                        int current = request.fileOffset + fileIndex;
                        int total = request.getFileCount() + request.fileOffset;
                        progressBase = (int) Math.ceil((double) (current * 100) / (double) total);
                        progressRange = (int) Math.ceil(100.0 / (double) total);
                    } else {
                        progressBase = 0;
                        progressRange = 60;
                    }
                    // Before each file the manager receives the current progress and file name
                    // through its cancelDownload method.
                    try {
                        synchronized (lock) {
                            if (downloadManager != null) {
                                downloadManager.cancelDownload(request.contentsId, progress, request.fileName);
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    final int notifyId = request.notifyId;
                    final String contentsId = request.contentsId;
                    final String title = request.title;
                    String account = request.errorAccount;
                    String errorAccount = account != null
                            && databaseManager.getContentsInfo(request.contentsId) == null ? null : account;
                    StringBuilder filePath = new StringBuilder(request.contentsId).append(File.separatorChar)
                            .append(request.fileName);
                    MGConnectionManager.MGResponse response;
                    // When fileManager accepts the cached copy for currentFileSize, nothing is
                    // fetched, and a locally built response goes through the same result handling
                    // as a real download.
                    if (fileManager.isCacheValid(filePath.toString(), request.currentFileSize)) {
                        // ダウンロード済みのファイル
                        response = new MGConnectionManager.MGResponse();
                        response.resultCode = "000";
                    } else {
                        response = MGConnectionManager.download(request.url, request.fileName, request.contentsId,
                                errorAccount, true, new MGConnectionManager.DownloadProgressNotifycationListener() {
                                    @Override
                                    public void notifyProgress(int percent) {
                                        int newProgress = LogHelper.scale(percent, progressRange, 100, progressBase);
                                        // Progress is reported only when it rises by more than 5
                                        // points, which limits notification updates. Example:
                                        // stored 20 and new 26 updates, but new 25 does not. The
                                        // stored value advances even for a cancelled request; only
                                        // the notice is skipped.
                                        if (request.progress + 5 < newProgress) {
                                            if (!request.isCancelled()) {
                                                updateProgress(notifyId, contentsId, title, newProgress,
                                                        request.silent);
                                            }
                                            request.progress = newProgress;
                                        }
                                    }
                                }, new MGTaskManager.Cancellable() {
                                    @Override
                                    public boolean isCancelRequested() {
                                        // The download polls this. Copying cancelRequested into
                                        // cancelling lets the code after the download tell a
                                        // requested abort from an ordinary failure.
                                        cancelling = cancelRequested;
                                        return cancelling;
                                    }
                                }, fileManager);
                    }
                    int resultCode = -1000;
                    int errorCode;
                    boolean success;
                    // Leaving this block with break check skips the file-advance step and goes
                    // straight to the finishing code with cancelling still set.
                    check: {
                        if (response != null) {
                            errorCode = MGConnectionManager.getResultCode(response.resultCode);
                            if (errorCode == 0) {
                                StringBuilder savedPath = new StringBuilder(request.contentsId);
                                savedPath.append(File.separatorChar);
                                savedPath.append(request.fileName);
                                boolean saved;
                                try {
                                    saved = fileManager.refreshStoredFile(savedPath.toString(), request.currentFileSize, true);
                                } catch (IOException e) {
                                    // -1000 for a full device and -1001 for other write errors;
                                    // sendGoalBroadCast turns these into the storage and
                                    // write-failure texts.
                                    if (e instanceof MDUtils.NoSpaceLeftOnDeviceException) {
                                        saved = false;
                                        errorCode = -1000;
                                    } else {
                                        saved = false;
                                        errorCode = -1001;
                                    }
                                }
                                // Jars are extracted right after each file, except for fileKind 1,
                                // which is extracted once after the loop with its own 60 to 100
                                // progress range.
                                if (saved && request.fileKind != 1 && request.fileName.endsWith(".jar")) {
                                    StringBuilder extractDir = new StringBuilder(request.contentsId);
                                    extractDir.append(File.separatorChar);
                                    // A failed size check is reported as -1000, the same code as a
                                    // full device.
                                    if (MGFileManager.checkFileSize(request.contentsId, request.currentFileSize)) {
                                        try {
                                            saved = fileManager.extractJarFile(savedPath.toString(),
                                                    extractDir.toString(), true, false, true, null) == 0;
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            saved = false;
                                        }
                                        if (!saved) {
                                            errorCode = -1001;
                                        }
                                    } else {
                                        saved = false;
                                        errorCode = -1000;
                                    }
                                    // extractDir is the content's own directory, so a failed
                                    // extraction deletes everything stored under that content id.
                                    if (!saved) {
                                        MGFileManager.deleteRecursively(extractDir.toString());
                                    }
                                }
                                if (saved) {
                                    request.markCurrentDone();
                                    // When the info file itself arrives, its metadata is loaded at
                                    // once so advanceToNextFile sees the full file list on the next
                                    // pass.
                                    if (request.fileName.equals("info_1_0_0.json")) {
                                        purchaseManager.notifyContentsUpdated(request.contentsId);
                                        request.loadInfo(fileManager);
                                        request.setPrepared(true);
                                    }
                                    success = true;
                                } else {
                                    // A failed save deletes the file, and an errorCode still at 0
                                    // becomes -4 so the failure is never reported as success.
                                    MGFileManager.deleteRecursively(savedPath.toString());
                                    success = false;
                                    if (errorCode == 0) {
                                        errorCode = -4;
                                    }
                                }
                            } else {
                                success = false;
                            }
                            synchronized (lock) {
                                // A -7 raised while cancelling has two causes. If the request
                                // itself was cancelled through removeContent, the manager hears of
                                // it here. Otherwise a priority request preempted it: the request
                                // goes inactive and stays queued, to resume after its downloaded
                                // files when it reaches the head again.
                                if (-7 == errorCode && cancelling) {
                                    if (request.isCancelled()) {
                                        if (downloadManager != null) {
                                            try {
                                                downloadManager.updateDownloadProgress(contentsId, errorCode, progress,
                                                        request.fileName);
                                            } catch (RemoteException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        cancelling = false;
                                    } else {
                                        request.setActive(false);
                                    }
                                    break check;
                                }
                                // 再試行するネットワークエラー以外は結果を通知する
                                if ((errorCode == 0 || !(MGConnectionManager.isNetworkError(errorCode)
                                        && shouldWaitForNetwork(request) && !request.isCancelled()))
                                        && downloadManager != null) {
                                    try {
                                        downloadManager.updateDownloadProgress(contentsId, errorCode, progress,
                                                request.fileName);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            success = false;
                            errorCode = -4;
                        }
                        synchronized (lock) {
                            // fileIndex counts files done, and the loop continues while a
                            // multi-file request has more files and no cancel is pending. Example:
                            // getFileCount 3 with each file saved gives fileIndex 1 and 2 with
                            // continue, then 3 ends the request. A cancel request between files
                            // deactivates the request and ends the loop with cancelling set.
                            fileIndex++;
                            if (success && !request.isSingleFile() && request.getFileCount() != fileIndex
                                    && !request.isCancelled()) {
                                // 次のファイルへ進む
                                cancelling = cancelRequested;
                                if (!cancelling) {
                                    continue;
                                }
                                request.setActive(false);
                            } else {
                                cancelling = false;
                            }
                        }
                    }
                    // A preempted or cancelled download skips result reporting, since its outcome
                    // was settled above or in removeContent.
                    if (!cancelling) {
                        String resultDetail;
                        // fileKind 1 is extracted here. Example: extraction at 50 percent maps to
                        // 50 * 0.4 + 60 = 80. Success keeps the download's detail. Failure deletes
                        // the content directory and reports -1001, or keeps resultCode at -1000
                        // when the size check fails. Progress is forced to 100 afterwards either
                        // way.
                        if (success && 1 == request.fileKind) {
                            StringBuilder jarPath = new StringBuilder(request.contentsId).append(File.separatorChar)
                                    .append(request.fileName);
                            StringBuilder extractDir = new StringBuilder(request.contentsId);
                            extractDir.append(File.separatorChar);
                            if (MGFileManager.checkFileSize(request.contentsId, request.currentFileSize)) {
                                try {
                                    success = fileManager.extractJarFile(jarPath.toString(), extractDir.toString(), true,
                                            false, true, new MGFileManager.FileCopyNotifycationListener() {
                                                @Override
                                                public void onProgress(int percent) {
                                                    // 展開の進捗を60%〜100%に割り当てる
                                                    int newProgress = (int) (percent * 0.4) + 60;
                                                    if (request.progress + 5 < newProgress) {
                                                        updateProgress(notifyId, contentsId, title, newProgress,
                                                                request.silent);
                                                        request.progress = newProgress;
                                                    }
                                                }
                                            }) == 0;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    success = false;
                                }
                                if (!success) {
                                    resultCode = -1001;
                                } else {
                                    resultCode = errorCode;
                                }
                            } else {
                                success = false;
                            }
                            if (success) {
                                resultDetail = response.detail;
                            } else {
                                MGFileManager.deleteRecursively(extractDir.toString());
                                resultDetail = null;
                            }
                            updateProgress(request.notifyId, request.contentsId, request.title, 100, request.silent);
                        } else {
                            resultCode = errorCode;
                            resultDetail = null;
                        }
                        synchronized (lock) {
                            // A network error empties the whole worker queue, not just the head.
                            // Retryable requests with fewer than 10 retries go back to the front
                            // of the pending list and are reported as -11. Requests out of retries
                            // are reported as -4 without a result notice, and non-retryable ones
                            // as -4 with a notice. Each is inserted at the front, so the order
                            // flips: worker [a, b] becomes pending [b, a].
                            if (MGConnectionManager.isNetworkError(resultCode) && !request.isCancelled()) {
                                // ネットワークエラーの場合、再試行できる要求は保留中の待ち行列へ戻す
                                boolean retried = false;
                                while (!requests.isEmpty()) {
                                    JarRequestParam param = getCurrentRequest();
                                    dequeueRequest(param);
                                    String paramErrorAccount = param.errorAccount;
                                    if (param.errorAccount != null
                                            && databaseManager.getContentsInfo(param.contentsId) == null) {
                                        paramErrorAccount = null;
                                    }
                                    if (param.retryable && param.retryCount < 10) {
                                        param.retryCount++;
                                        enqueuePendingRequest(param, true, true);
                                        notifyResult(param.contentsId, -11, paramErrorAccount);
                                        param.setActive(false);
                                        retried = true;
                                        continue;
                                    }
                                    if (param.retryCount >= 10) {
                                        Log.e("PUBLIS", "MGDownloadService:JarLoader#run() download failed cid="
                                                + request.contentsId + " over retry count.");
                                        notifyResult(param.contentsId, -4, paramErrorAccount);
                                        sendGoalBroadCast(param.notifyId, param.title, false, -4, param.contentsId,
                                                param.requestType, false, param.silent);
                                        continue;
                                    }
                                    notifyResult(param.contentsId, -4, paramErrorAccount);
                                    sendGoalBroadCast(param.notifyId, param.title, false, -4, param.contentsId,
                                            param.requestType, true, param.silent);
                                }
                                // If the network is already back, the retries move straight into
                                // this same thread's queue, because startPendingRequests finds
                                // jarDownloader still set; the queue is then non-empty and the
                                // loop carries on.
                                if (retried && !MGConnectionManager.isNetworkOffline()) {
                                    startPendingRequests();
                                }
                            } else {
                                int noticeCode;
                                // A cancelled request is reported to the manager as -7 but shown
                                // with code 100. It is not dequeued here because removeContent
                                // already took it out of the queue.
                                if (request.isCancelled()) {
                                    resultCode = -7;
                                    noticeCode = 100;
                                } else {
                                    noticeCode = resultCode;
                                }
                                notifyResult(request.contentsId, resultCode, resultDetail);
                                sendGoalBroadCast(request.notifyId, request.title, success, noticeCode,
                                        request.contentsId, request.requestType, request.isNotifyRequired(),
                                        request.silent);
                                if (!request.isCancelled()) {
                                    dequeueRequest(request);
                                }
                            }
                            if (hasNoRequests()) {
                                noticeProgress();
                                noticeWaitingProgress();
                                stopServiceIfIdle();
                                jarDownloader = null;
                                return;
                            }
                        }
                    }
                    // Reached after a preempted or cancelled request, or when the queue still has
                    // work. Notices are refreshed, both cancel flags reset, and the inner loop is
                    // left so the outer loop takes the new head.
                    noticeProgress();
                    noticeWaitingProgress();
                    cancelRequested = false;
                    cancelling = false;
                    synchronized (lock) {
                        if (hasNoRequests()) {
                            stopServiceIfIdle();
                            jarDownloader = null;
                            return;
                        }
                        break;
                    }
                }
            }
        }

        /**
         * Takes no lock itself; every caller in run already holds the service lock.
         */
        public final boolean hasNoRequests() {
            return requests.size() == 0;
        }

        /**
         * Appends a summary for each worker request, head first, and returns the list's full size.
         */
        public int addDownloadingContentsList(List<MGDownloadManager.DownloadingContentsList> contentsList) {
            synchronized (lock) {
                for (JarRequestParam param : requests) {
                    contentsList.add(new MGDownloadManager.DownloadingContentsList(param.contentsId, param.progress,
                            param.title, param.fileKind));
                }
                return contentsList.size();
            }
        }

        public int addContentIds(List<String> contentsIdList) {
            synchronized (lock) {
                for (JarRequestParam param : requests) {
                    contentsIdList.add(param.contentsId);
                }
                return contentsIdList.size();
            }
        }

        /**
         * Removes the first request with the id and returns at once, so the loop never runs on
         * after the change.
         */
        public final boolean removeRequest(String contentsId) {
            synchronized (lock) {
                for (JarRequestParam param : requests) {
                    if (contentsId.equals(param.contentsId)) {
                        dequeueRequest(param);
                        return true;
                    }
                }
                return false;
            }
        }

        public int addNotifyIds(ArrayList<Integer> notificationIdList) {
            synchronized (lock) {
                for (JarRequestParam param : requests) {
                    notificationIdList.add(Integer.valueOf(param.notifyId));
                }
                return notificationIdList.size();
            }
        }

        // 要求を追加する。0: 追加した、-1: 待機中、-2: 処理中、-3: エラー
        public int addRequest(JarRequestParam param, boolean priority) {
            synchronized (lock) {
                for (JarRequestParam existing : requests) {
                    if (existing.contentsId.equals(param.contentsId)) {
                        if (!priority) {
                            return -1;
                        }
                        // 優先指定なら先頭へ移し、処理中の要求を中断させる
                        if (!requests.get(0).contentsId.equals(param.contentsId)) {
                            requests.remove(existing);
                            requests.add(0, existing);
                            existing.priority = true;
                            cancelRequested = true;
                        }
                        return -2;
                    }
                }
                if (param.isSingleFile() && param.fileName == null) {
                    return -3;
                }
                if (!requests.isEmpty() && priority) {
                    cancelRequested = true;
                }
                if (priority) {
                    int index = getInsertIndex(param.requestType);
                    requests.add(index, param);
                } else {
                    requests.add(param);
                }
                return 0;
            }
        }

        /**
         * Marks the given request active and every request with a different id inactive; an empty
         * queue changes nothing.
         */
        public final void setActiveRequest(JarRequestParam param) {
            synchronized (lock) {
                if (requests == null || isQueueEmpty()) {
                    return;
                }
                param.setActive(true);
                for (JarRequestParam other : requests) {
                    if (other.contentsId.equals(param.contentsId)) {
                        continue;
                    }
                    other.setActive(false);
                }
            }
        }

        // 優先要求の挿入位置を返す
        public final int getInsertIndex(int requestType) {
            synchronized (lock) {
                if (requestType != 0) {
                    for (int index = 0; index < requests.size(); index++) {
                        if (requests.get(index).requestType == 0) {
                            return index;
                        }
                    }
                    return requests.size();
                }
            }
            return 0;
        }

        /**
         * Returns the first request with the id, or null for an empty queue or no match.
         */
        public final JarRequestParam findRequest(String contentsId) {
            synchronized (lock) {
                if (requests.size() >= 1) {
                    for (JarRequestParam param : requests) {
                        if (contentsId.equals(param.contentsId)) {
                            return param;
                        }
                    }
                    return null;
                }
            }
            return null;
        }

        /**
         * Removes the first element equal to param; an empty queue returns early.
         */
        public final void dequeueRequest(JarRequestParam param) {
            synchronized (lock) {
                if (requests.size() < 1) {
                    return;
                }
                requests.remove(param);
            }
        }
    }
}
