/*
 * Connects the app to a bound download service, sends it download, query, cancel and file-access
 * requests, and passes its callbacks on to registered observers. Requests made while no binder is
 * held go to a worker thread created on demand. That thread waits until onServiceConnected clears
 * the connecting flag, then replays the requests in queue order. The shared lock guards the binder
 * and downloadCount, which counts outstanding downloads; several paths unbind and stop the service
 * once that count reaches zero. Observer notifications and follow-up work run one at a time on a
 * single low-priority executor, so observers receive them in the order they were posted.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.talbeza.android.sh_jumpstore.IMGDownloadManager;
import com.talbeza.android.sh_jumpstore.IMGDownloadService;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.ContentsListStatus.ActionEventType;
import com.talbeza.android.sh_jumpstore.common.ContentsListStatus.ContentsStatus;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager.ContentsListOperationRunner;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager.MGDLFileItem;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager.MGLicense;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo.DownloadServiceInfo;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo.DownloadingInfo;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo.DownloadingInfo.NotifyType;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo.ObserverType;
import com.talbeza.android.util.CompressUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * ダウンロードサービスとの接続・ダウンロード要求を管理するクラス
 */
public class MGDownloadServiceManager extends Observable implements ServiceConnection {

    /**
     * Targets MGDownloadService; the same intent is reused to start, bind and stop the service.
     */
    public Intent serviceIntent = null;
    /**
     * Binder proxy. It is null until onServiceConnected runs while connecting is set, and it is
     * set back to null by unbindDownloadService. Calls through it in this class are made while
     * holding lock.
     */
    public IMGDownloadService downloadService;
    public final Context context;
    public final String ownerId;
    public final String appCode;
    /**
     * Set only by initialize; the downloading-list query and the callbacks use it, so initialize
     * must run before them.
     */
    public MGContentsManager contentsManager = null;
    public MGDatabaseManager databaseManager = null;
    public MGFileManager fileManager = null;

    /**
     * Guards downloadService and downloadCount, and serializes binder calls with the decision to
     * unbind when the count reaches zero.
     */
    public final Object lock = new Object();
    /**
     * Set by enqueueRequest and cleared by onServiceConnected. The worker thread polls it and
     * replays queued requests only once it is false. It is volatile so the polling thread sees the
     * change.
     */
    public volatile boolean connecting = false;
    /**
     * Downloads handed to the service that have not yet completed or been rejected. Request
     * methods increment it, and error, cancel and completion paths decrement it. The
     * downloading-list query overwrites it with the service's own count.
     */
    public int downloadCount = 0;

    /**
     * Created lazily by enqueueRequest and cleared by the thread itself through clearRequestThread
     * when its queue drains.
     */
    public DlServiceReqThread reqThread = null;

    /**
     * Its downloadingKeys holds strings formed as contentId followed by a file name, for files the
     * service has reported as started. Access it only under downloadListLock.
     */
    public final ObserverNotificationInfo.DownloadServiceInfo downloadServiceInfo;

    /**
     * Binder callback threads and requestFileAccess both touch downloadingKeys, so every iteration
     * and mutation of that list holds this lock.
     */
    public final Object downloadListLock = new Object();

    /** 直前にダウンロードサービスへ問い合わせたファイルパス */
    public volatile String currentFilePath = "";
    /** 通知などを順に実行する低優先度のスレッド */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            // A single minimum-priority thread keeps notifications in posting order and away from
            // UI-critical work.
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    });
    /**
     * Set by startDownloadRequest before binding, so bindDownloadService can choose a foreground
     * start for it. Cleared when the service reports a content start with error code 0.
     */
    public MGOnlineContentsListItem currentItem;

    /**
     * Only prepares the intent and the info holder; no connection is made until a request,
     * resumeDownloads or initialize runs.
     */
    public MGDownloadServiceManager(Context context, String ownerId, String appCode) {
        super();
        this.context = context;
        this.ownerId = ownerId;
        this.appCode = appCode;
        this.serviceIntent = new Intent(context, MGDownloadService.class);
        this.downloadServiceInfo = new DownloadServiceInfo();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // 接続保留状態の場合のみサービスを取得する
        if (this.connecting) {
            synchronized (this.lock) {
                this.downloadService = IMGDownloadService.Stub.asInterface(service);
            }
            // Cleared after the binder is stored, so the worker thread never leaves its wait loop
            // and finds downloadService still null.
            this.connecting = false;
        }
    }

    /**
     * Nothing is reset here; downloadService is cleared only by unbindDownloadService.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    /**
     * ダウンロードサービスを起動してBindする。
     */
    public final void bindDownloadService() {
        try {
            // On API 26 and above, startForegroundService is used only when currentItem is set and
            // has no preview; every other case uses plain startService. bindService follows on
            // every call, even when a binder is already held. An IllegalStateException from any of
            // these calls is swallowed, and downloadService stays unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && currentItem != null && !currentItem.hasPreview()) {
                this.context.startForegroundService(serviceIntent);
            } else {
                this.context.startService(serviceIntent);
            }
            this.context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
        } catch (IllegalStateException e) {
        }
    }

    /**
     * ダウンロードサービスにダウンロード中のリストを問い合わせる
     */
    public void resumeDownloads() {
        // Without a binder the query is deferred to the worker thread. With a binder it runs at
        // once inside the contents-list lock. The service fills contentIds and returns a count
        // that replaces downloadCount. Each listed item that is found receives the download event.
        // A count of zero unbinds.
        synchronized (this.lock) {
            bindDownloadService();
            if (this.downloadService == null) {
                enqueueRequest(DlServiceReqThread.REQUEST_QUERY_DOWNLOADING_LIST, null, false, false);
            } else {
                this.contentsManager.runOnContentsListLocked(new ContentsListOperationRunner() {
                    @Override
                    public int run(List<MGOnlineContentsListItem> list) {
                        synchronized (lock) {
                            ArrayList<String> contentIds = new ArrayList<String>();
                            try {
                                downloadCount = downloadService.queryDownloadingList(
                                    callback, contentIds);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                                // A failed query is treated as no active downloads, which leads to
                                // the unbind below.
                                downloadCount = 0;
                            }
                            if (downloadCount != 0) {
                                for (int i = 0; i < contentIds.size(); i++) {
                                    MGOnlineContentsListItem item = MGContentsManager.findItem(contentIds.get(i));
                                    if (item != null) {
                                        item.handleActionEvent(ActionEventType.RECEIVE_DOWNLOAD_NOTIFICATION);
                                    }
                                }
                            } else {
                                unbindDownloadService();
                            }
                        }
                        return 0;
                    }
                });
            }

        }
    }
    /**
     * ダウンロード途中のコンテンツをダウンロードさせる
     */
    public void resumeDownloadsIfActive() {
        synchronized (this.lock) {
            // Only resumes when downloads are counted, for example after initialize seeds the
            // count to 1 from the stored setting.
            if (this.downloadCount > 0) {
                this.resumeDownloads();
            }
        }
    }

    /**
     * downloadServiceをアンバインドする
     */
    public final void unbindDownloadService() {
        synchronized (this.lock) {
            // Without a binder nothing is unbound, which keeps unbindService from being called
            // twice for one bind.
            if (null == this.downloadService) {
                return;
            }
            context.unbindService(this);
            this.downloadService = null;
        }
    }
    /**
     * ダウンロードサービスを停止する
     */
    public final void unbindAndStopService() {
        synchronized (this.lock) {
            this.unbindDownloadService();
            // stopService runs even when the unbind above did nothing.
            this.context.stopService(serviceIntent);
        }
    }

    /**
     * ダウンロードサービスにライセンス入りのコンテンツIDを渡してダウンロードを行う
     * @param license
     * @param checkContents
     */
    public void queueDownloadRequest(MGLicense license, boolean checkContents) {
        // Same as the three-argument form with secondFileOnly false.
        queueDownloadRequest(license, checkContents, false);
    }

    /**
     * ダウンロードサービスにライセンス入りのコンテンツIDを渡してダウンロードを行う
     * @param license
     * @param checkContents
     * @param secondFileOnly
     */
    public void queueDownloadRequest(MGLicense license, boolean checkContents, boolean secondFileOnly) {
        // Progress 0 is posted and the item's state advanced before binding, so observers hear
        // about the request before any service callback.
        postDownloadingProgress(license.contentId, 0);
        MGOnlineContentsListItem item = MGContentsManager.findItem(license.contentId);
        if (item != null) {
            item.handleActionEvent(ActionEventType.RECEIVE_DOWNLOAD_NOTIFICATION);
        }
        Pair<String, Integer> titleAndReqType = this.getTitleAndRequestType(item);
        synchronized (this.lock) {
            bindDownloadService();
            // Counted before the binder check, so deferred requests are included and the count
            // stays above zero while the worker waits.
            this.downloadCount++;
            if (null == this.downloadService) {
                this.enqueueRequest(DlServiceReqThread.REQUEST_DOWNLOAD_CONTENT_PATH, license, checkContents,
                                    secondFileOnly);
            } else {
                // The computed title is passed as the outPath argument of startDownloadWithPath.
                this.startDownloadWithPath(license, secondFileOnly, checkContents, titleAndReqType.first,
                        titleAndReqType.second);
            }
        }
    }

    /**
     * 内部スレッドへ要求をエンキューする
     * @param reqType
     * @param license
     * @param checkContents
     * @param secondFileOnly
     */
    public final synchronized void enqueueRequest(int reqType, MGLicense license, boolean checkContents,
            boolean secondFileOnly) {
        // Synchronized on the manager object itself, not on lock; clearRequestThread uses the same
        // monitor, so a new thread cannot be created while the old one is clearing its reference.
        boolean needToStart = false;
        // Set for every request, so the worker waits for onServiceConnected before it replays
        // anything.
        this.connecting = true;

        if (null == this.reqThread) {
            this.reqThread = new DlServiceReqThread();
            needToStart = true;
        }
        DlReqParam reqParam = new DlReqParam(license, reqType, checkContents, secondFileOnly);
        // A request for a contentId already in the queue replaces the earlier one in place rather
        // than adding a second entry.
        this.reqThread.enqueue(reqParam);
        if (needToStart) {
            // Started only when newly created; an existing thread picks the new entry up on its
            // next loop.
            this.reqThread.start();
        }
    }

    /**
     * 内部スレッド参照をクリアする
     */
    public final synchronized void clearRequestThread() {
        // The worker's last step, so the next enqueueRequest creates and starts a fresh thread.
        this.reqThread = null;
    }

    /**
     * ダウンロード中のコンテンツがあるかサービスに問い合わせる
     * @param contentId
     * @return
     */
    public boolean isDownloading(String contentId) {
        synchronized (this.lock) {
            // Returns false both when no binder is held and when the remote call fails, which
            // callers cannot tell apart from "not downloading".
            if (null == this.downloadService) {
                return false;
            }
            try {
                return this.downloadService.isDownloading(contentId);
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    public final void decrementDownloadCount() {
        // Takes no lock itself. Callers in this class call it inside a synchronized (lock) block,
        // except the null-title path of startDownloadWithTitle, which holds the lock only when
        // reached from startDownloadRequest.
        --this.downloadCount;
    }

    /**
     * キューに追加されているか否かをサービスに問い合わせる.
     * @param contentId
     * @return
     */
    public boolean isContentQueued(String contentId) {
        synchronized (this.lock) {
            // Like isDownloading, returns false with no binder or on a remote failure.
            if (null == this.downloadService) {
                return false;
            }
            try {
                return this.downloadService.isQueued(contentId);
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * ダウンロードをキャンセルする
     * @param contentId
     * @param isCanceledBrokenContents
     * @return
     */
    public int cancelDownload(String contentId, boolean isCanceledBrokenContents) {
        synchronized (this.lock) {
            // Returns -1 with no binder or on RemoteException; otherwise it returns the service's
            // code unchanged.
            if (null == this.downloadService) {
                Log.e("PUBLIS", "MGDownloadServiceManager:cancelDownload end binder=null cid=" + contentId + ", ret=-1");
                return -1;
            }
            int errorCode;
            try {
                errorCode = this.downloadService.removeContent(contentId, isCanceledBrokenContents);
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e("PUBLIS", "MGDownloadServiceManager:cancelDownload receive exception error cid=" + contentId);
                return -1;
            }
            // The count is not decremented here; the service is unbound and stopped only if
            // nothing is counted as downloading.
            if (this.downloadCount == 0) {
                this.unbindAndStopService();
            }

            return errorCode;
        }
    }

    /**
     * ファイルアクセスの許可を与える.
     * @param contentId
     * @param path
     * @param delege
     * @return
     */
    public boolean requestFileAccess(String contentId, String path, boolean delege) {
        // Returns false for a null path, when no binder is held, or when no download is counted.
        if (path == null) {
            return false;
        }
        synchronized (this.lock) {
            if (downloadService == null) {
                return false;
            }
            if (this.downloadCount == 0) {
                return false;
            }
            // Unless delege is true, only the part after the last '/' is kept, for example
            // "dir/sub/page.dat" becomes "page.dat". A path without '/' is kept whole.
            int index = path.lastIndexOf('/');
            if (index != -1 && delege == false) {
                path = path.substring(index + 1);

            }
            // Repeating the previous path returns false without asking the service;
            // currentFilePath records the last path asked about.
            if (this.currentFilePath.equals(path)) {
                return false;
            }
            this.currentFilePath = path;

            synchronized(this.downloadListLock) {
                // A file whose contentId plus path appears in the in-progress keys counts as
                // available. A substring match is used, and currentFilePath stays set.
                for (String info : this.downloadServiceInfo.downloadingKeys) {
                    if (info.contains(contentId + path)) {
                        // そもそもダウンロード中であるならtrueを返す
                        return true;
                    }
                }
            }
            boolean hasContent = false;
            try {
                hasContent = this.downloadService.hasContent(contentId, path);
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                // On a false answer or a RemoteException the remembered path is cleared, so the
                // same path can be asked again later.
                if (!hasContent) {
                    this.resetCurrentFilePath();
                }
            }
            return hasContent;
        }
    }

    /**
     * currentFilePathをリセットする.
     */
    public void resetCurrentFilePath() {
        // After this, the next requestFileAccess call with any earlier path reaches the service
        // again.
        this.currentFilePath = "";
    }

    /**
     * Called from startDownloadRequest with a binder already held, or from the worker once
     * connecting is cleared.
     */
    public final void startDownloadWithTitle(MGLicense license, boolean secondFileOnly, boolean checkContents,
            Pair<String, Integer> titleAndReqType) {
        // A missing title pair means the content item was not found. The increment made by the
        // caller is undone and a cancellation is posted.
        if (titleAndReqType == null) {
            Log.w("PUBLIS", "MGDownloadServiceManager:startDownloadContent titleAndReqType is null");
            decrementDownloadCount();
            onDownloadCancelled(license.contentId);
            return;
        }
        String title = titleAndReqType.first;
        int requestType = titleAndReqType.second.intValue();
        // The counts and the serialized bytes are taken before resetFileItems and resetBrokenFiles
        // run, so they reflect the lists as passed in. For example, 10 file items with 3 broken
        // gives 7 downloaded and 3 broken.
        int downloadedFileCount = license.fileItems.size() - license.brokenFiles.size();
        license.resetFileItems();
        int brokenFileCount = license.brokenFiles.size();
        byte[] brokenFileBytes = serializeFileList(license.brokenFiles);
        license.resetBrokenFiles();
        synchronized (this.lock) {
            int errorCode;
            try {
                // The service's return code decides through handleDownloadError whether the
                // request stays counted. A remote failure undoes the count and posts a
                // cancellation.
                errorCode = this.downloadService.startDownloadWithData(license.urlPrefix, brokenFileBytes,
                        brokenFileCount, license.contentId, title, secondFileOnly, this.callback, checkContents,
                        downloadedFileCount, requestType);
                handleDownloadError(errorCode, license);
            } catch (RemoteException e) {
                e.printStackTrace();
                decrementDownloadCount();
                this.onDownloadCancelled(license.contentId);
            }
        }
    }

    /**
     * Unlike startDownloadWithTitle, this sends the license's jar file name and size and no
     * broken-file list.
     */
    public final void startDownloadWithPath(MGLicense license, boolean secondFileOnly, boolean checkContents, String outPath,
            int requestType) {
        // ライセンスの一時データを解放する
        license.resetFileItems();
        license.resetBrokenFiles();
        synchronized (this.lock) {
            int errorCode;
            try {
                errorCode = this.downloadService.startDownload(license.urlPrefix, license.jarFileName,
                                                 license.jarFileSize, license.contentId, outPath, secondFileOnly,
                                                 this.callback, checkContents, requestType);
                handleDownloadError(errorCode, license);
            } catch (RemoteException e) {
                e.printStackTrace();
                decrementDownloadCount();
                this.onDownloadCancelled(license.contentId);
            }
        }
    }

    /**
     * Codes 1, 2 and 5 only decrement the count. Codes 3, 9 and 10 decrement and post a
     * cancellation with status -2. Code 6 decrements, queues a stop check and posts status -11.
     * Code 8 does the same as 6 without decrementing. Any other code, including 0, leaves the
     * request counted until onDownloaded0 decrements it.
     */
    public final void handleDownloadError(int errorCode, MGLicense license) {
        switch (errorCode) {
        case 1:
        case 2:
        case 5:
            decrementDownloadCount();
            break;
        case 3:
        case 10:
        case 9:
            decrementDownloadCount();
            this.onDownloadCancelled(license.contentId);
            break;
        case 6:
            decrementDownloadCount();
            String contentIdForRunner = license.contentId;
            // The stop check runs on the executor, so it waits for the lock the caller holds and
            // sees the count after this call returns.
            this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        if (downloadCount == 0) {
                            unbindAndStopService();
                        }
                    }
                }
            });
            this.postDownloaded(contentIdForRunner, -11);
            break;
        case 8:
            String contentIdForRunner2 = license.contentId;
            this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        if (downloadCount == 0) {
                            unbindAndStopService();
                        }
                    }
                }
            });
            this.postDownloaded(contentIdForRunner2, -11);
            break;
        }
    }

    /**
     * ファイルのダウンロード開始を通知する.
     * @param contentId
     * @param progress
     * @param fileName
     */
    public final void postDownloadStartFile(final String contentId, final int progress, final String fileName) {
        // The info object is built on the caller's thread. Only the finished flag is filled in on
        // the executor, under lock, so it reflects downloadCount when the notification is
        // delivered rather than when it was posted.
        final ObserverNotificationInfo info = new ObserverNotificationInfo();
        info.observerType = ObserverType.DOWNLOADING_OBSERVER;
        info.downloadingInfo = new DownloadingInfo();
        info.downloadingInfo.notifyType = NotifyType.DOWNLOADINGINFO_DOWNLOAD_START_FILE;
        info.downloadingInfo.progress = progress;
        info.downloadingInfo.fileName = fileName;
        info.downloadingInfo.contentsId = contentId;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    info.downloadingInfo.finished = downloadCount == 0;
                }
                // Observable.notifyObservers does nothing unless setChanged was called first.
                setChanged();
                notifyObservers(info);
            }
        });
    }

    /**
     * 指定ファイルのダウンロードが完了したことを通知する.
     * @param contentId
     * @param progress
     * @param fileName
     * @param status
     */
    public final void postDownloadFinishFile(final String contentId, final int progress, final String fileName, final int status) {
        // Same delivery pattern as postDownloadStartFile, with status carried as resultCode.
        final ObserverNotificationInfo info = new ObserverNotificationInfo();
        info.observerType = ObserverType.DOWNLOADING_OBSERVER;
        info.downloadingInfo = new DownloadingInfo();
        info.downloadingInfo.notifyType = NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE;
        info.downloadingInfo.contentsId = contentId;
        info.downloadingInfo.progress = progress;
        info.downloadingInfo.fileName = fileName;
        info.downloadingInfo.resultCode = status;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    info.downloadingInfo.finished = downloadCount == 0;
                }
                setChanged();
                notifyObservers(info);
            }
        });
    }

    /**
     * コンテンツのダウンロード中を通知する.
     * @param contentId
     * @param progress
     */
    public final void postDownloadingProgress(final String contentId, final int progress) {
        // Same delivery pattern; fileName is left null because this reports progress for the whole
        // content.
        final ObserverNotificationInfo info = new ObserverNotificationInfo();
        info.observerType = ObserverType.DOWNLOADING_OBSERVER;
        info.downloadingInfo = new DownloadingInfo();
        info.downloadingInfo.notifyType = NotifyType.DOWNLOADINGINFO_DOWNLOADING;
        info.downloadingInfo.contentsId = contentId;
        info.downloadingInfo.progress = progress;
        info.downloadingInfo.fileName = null;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    info.downloadingInfo.finished = downloadCount == 0;
                }
                setChanged();
                notifyObservers(info);
            }
        });
    }

    /**
     * コンテンツのダウンロード完了を通知する.
     * @param contentId
     * @param status 結果ステータス
     */
    public void postDownloaded(final String contentId, final int status) {
        // Same delivery pattern, carrying no progress or file name. Callers in this class pass -2
        // for cancellations, -11 for codes 6 and 8, and the service's code on completion.
        final ObserverNotificationInfo info = new ObserverNotificationInfo();
        info.observerType = ObserverType.DOWNLOADING_OBSERVER;
        info.downloadingInfo = new DownloadingInfo();
        info.downloadingInfo.notifyType = NotifyType.DOWNLOADINGINFO_DOWNLOADED;
        info.downloadingInfo.contentsId = contentId;
        info.downloadingInfo.resultCode = status;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    info.downloadingInfo.finished = downloadCount == 0;
                }
                setChanged();
                notifyObservers(info);
            }
        });
    }

    /**
     * ダウンロードキャンセル時の通知を行う.
     * @param contentId
     */
    public final void onDownloadCancelled(String contentId) {
        // Does not decrement the count; callers do that first. The stop check is queued before the
        // -2 notification, so the executor runs it first.
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (downloadCount == 0) {
                        unbindAndStopService();
                    }
                }
            }
        });
        this.postDownloaded(contentId, -2);
    }

    /**
     * 直列リクエストの際のリクエストパラメータを管理するクラス
     *
     */
    private class DlServiceReqThread extends Thread {

        /**
         * Request kinds the worker dispatches on: a path-based download, a title-based download
         * with a broken-file list, and a downloading-list query.
         */
        static final int REQUEST_DOWNLOAD_CONTENT_PATH = 1;
        static final int REQUEST_DOWNLOAD_CONTENT = 2;
        static final int REQUEST_QUERY_DOWNLOADING_LIST = 3;

        /**
         * Separate from the manager's lock; it guards only the queue and is never held during a
         * binder call.
         */
        public final Object lock = new Object();
        public final ArrayList<DlReqParam> queue = new ArrayList<DlReqParam>();

        public void enqueue(DlReqParam param) {
            // A matching contentId keeps its queue position, so a replacement runs where the
            // original would have run.
            synchronized (this.lock) {
                // キューに既にある場合は置き換える
                int length = this.queue.size();
                DlReqParam paramInList;
                for (int i = 0; i < length; i++) {
                    paramInList = this.queue.get(i);
                    if (paramInList.license.contentId.equals(param.license.contentId)) {
                        this.queue.remove(i);
                        this.queue.add(i, param);
                        return;
                    }
                }
                this.queue.add(param);
            }
        }

        public final void dequeue(DlReqParam param) {
            synchronized(this.lock) {
                // DlReqParam does not override equals, so this removes only the same instance that
                // was peeked. If enqueue replaced it during processing, the replacement stays
                // queued and is handled on the next loop.
                this.queue.remove(param);
            }
        }

        public final DlReqParam peekRequest() {
            synchronized(this.lock) {
                if (this.queue.size() < 1) {
                    return null;
                }
                return this.queue.get(0);
            }
        }


        public final boolean isQueueEmpty() {
            synchronized(this.lock) {
                // Checked under the queue lock, but another request can arrive right after the
                // answer is given.
                if (this.queue.size() < 1) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void run() {
            while(true) {
                // The head entry stays queued while it is processed and is removed only after
                // dispatch.
                DlReqParam param = this.peekRequest();

                // Sleeps in 100 ms steps until onServiceConnected clears connecting; interrupts
                // are logged and the wait continues.
                while(connecting) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                switch(param.requestType) {
                case REQUEST_DOWNLOAD_CONTENT_PATH:
                    {
                        MGOnlineContentsListItem item = MGContentsManager.findItem(param.license.contentId);
                        if (item != null) {
                            item.handleActionEvent(ActionEventType.RECEIVE_DOWNLOAD_NOTIFICATION);
                        }
                        // As in queueDownloadRequest, the title is passed as the outPath argument.
                        Pair<String, Integer> titleAndReqType = getTitleAndRequestType(item);
                        startDownloadWithPath(param.license, param.secondOnly, param.checkContents, titleAndReqType.first, titleAndReqType.second);
                        break;
                    }
                case REQUEST_DOWNLOAD_CONTENT:
                    {
                        MGOnlineContentsListItem item = MGContentsManager.findItem(param.license.contentId);
                        // The pair stays null when the item is not found, so
                        // startDownloadWithTitle undoes the count and posts a cancellation.
                        Pair<String, Integer> titleAndReqType = null;
                        if (item != null) {
                            titleAndReqType = getTitleAndRequestType(item);
                        }
                        startDownloadWithTitle(param.license, param.secondOnly, param.checkContents, titleAndReqType);
                        break;
                    }
                case REQUEST_QUERY_DOWNLOADING_LIST:
                    {
                        // Same query and handling as the bound branch of resumeDownloads, with the
                        // manager's lock taken explicitly because this runs inside the thread
                        // class.
                        MGDownloadServiceManager.this.contentsManager.runOnContentsListLocked(new ContentsListOperationRunner() {
                            @Override
                            public int run(List<MGOnlineContentsListItem> list) {
                                synchronized (MGDownloadServiceManager.this.lock) {
                                    ArrayList<String> contentIds = new ArrayList<String>();
                                    try {
                                        downloadCount = downloadService.queryDownloadingList(callback, contentIds);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                        downloadCount = 0;
                                    }

                                    if (downloadCount != 0) {
                                        for (int i = 0; i < contentIds.size(); i++) {
                                            MGOnlineContentsListItem item = MGContentsManager.findItem(contentIds.get(i));
                                            if (item != null) {
                                                item.handleActionEvent(ActionEventType.RECEIVE_DOWNLOAD_NOTIFICATION);
                                            }
                                        }
                                    } else {
                                        unbindDownloadService();
                                    }
                                }
                                return 0;
                            }
                        });
                    }
                    break;
                }

                this.dequeue(param);

                // The thread exits once the queue is empty and clears its reference.
                if(this.isQueueEmpty()) {
                    break;
                }
            }
            clearRequestThread();
        }
    }

    /**
     * One queued request: the license and flags as given to the request method, with secondOnly
     * forwarded as secondFileOnly.
     */
    class DlReqParam {
        public final MGLicense license;
        public final int requestType;
        public final boolean checkContents;
        public final boolean secondOnly;

        public DlReqParam(MGLicense license, int requestType, boolean checkContents, boolean secondOnly) {
            super();
            this.license = license;
            this.requestType = requestType;
            this.checkContents = checkContents;
            this.secondOnly = secondOnly;
        }
    }

    /**
     * ダウンロードサービスにダウンロードのリクエストをする
     */
    public void startDownloadRequest(MGLicense license, boolean checkContents, boolean secondFileOnly) {
        // Progress is the share of files that are not broken. For example, 10 items with 3 broken
        // gives (1 - 0.3) * 100, about 70, truncated to int. When the two sizes are equal,
        // including both empty, it stays 0 and no division happens.
        int progress = 0;
        if (license.fileItems.size() != license.brokenFiles.size()) {
            progress = (int)((1.0f - (float)license.brokenFiles.size() / license.fileItems.size()) * 100);
        }
        postDownloadingProgress(license.contentId, progress);
        Pair<String, Integer> titleAndReqType = null;
        MGOnlineContentsListItem item = MGContentsManager.findItem(license.contentId);
        if (item != null) {
            item.handleActionEvent(ActionEventType.RECEIVE_DOWNLOAD_NOTIFICATION);
            titleAndReqType = this.getTitleAndRequestType(item);
        }
        // Set before bindDownloadService so the foreground or background start is chosen for this
        // item.
        this.currentItem = item;
        synchronized (lock) {
            bindDownloadService();
            // Counted before the binder check, like queueDownloadRequest, so a deferred request
            // keeps the service from being stopped.
            downloadCount++;
            if (downloadService == null) {
                enqueueRequest(DlServiceReqThread.REQUEST_DOWNLOAD_CONTENT, license, checkContents, secondFileOnly);
            } else {
                startDownloadWithTitle(license, secondFileOnly, checkContents, titleAndReqType);
            }
        }
    }

    /**
     * ファイルリストをシリアライズする
     * @param fileItems
     * @return
     */
    public byte[] serializeFileList(ArrayList<MGDLFileItem> fileItems) {
        // The list is written with Java serialization, then compressed with CompressUtils. On
        // IOException null is returned, and startDownloadWithTitle passes it to the service
        // unchanged.
        byte[] rawData = null;
        ObjectOutputStream oos = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(fileItems);
            oos.flush();
            rawData = CompressUtils.compress(baos.toByteArray());
        } catch(IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return rawData;
    }
    /**
     * ダウンロード開始に必要な文字列の生成・設定を行う
     * @param item
     * @return
     */
    public final Pair<String, Integer> getTitleAndRequestType(MGOnlineContentsListItem item) {
        // Without an item, the title is the generic contents label and the request type is 0. With
        // an item, its title is used. When matchesStatusMaskSafe(24) holds, the extra look-inside
        // suffix is appended and the type becomes 1.
        String title = this.context.getString(R.string.MGV_DLSV_LABEL_CONTENTS);
        int requestType = 0;
        if (item != null) {
            if (item.matchesStatusMaskSafe(24)) {
                title = item.getTitle() + this.context.getString(R.string.title_additional_string_lookinside);
                requestType = 1;
            } else {
                title = item.getTitle();
            }
        }

        return new Pair<String, Integer>(title, requestType);
    }

    /**
     * 起動完了処理
     * @param contentsManager
     * @param databaseManager
     * @param fileManager
     */
    public void initialize(MGContentsManager contentsManager, MGDatabaseManager databaseManager, MGFileManager fileManager) {
        // Stores the managers the query and the callbacks depend on, then checks whether a
        // download was in progress.
        this.contentsManager = contentsManager;
        this.databaseManager = databaseManager;
        this.fileManager = fileManager;
        // Dbからダウンロード中フラグをとってきてフラグがTだったら、downloadCountを1にして、resumeDownloadsIfActive()
        String downloading = this.databaseManager.getSettingValue("IS_DOWNLOADING");
        // Only the exact value "T" seeds the count with 1. That lets resumeDownloadsIfActive bind
        // and query the service, which replaces the seed with the real count.
        if (downloading != null && downloading.equals("T")) {
            synchronized(this.lock) {
                this.downloadCount = 1;
            }
            resumeDownloadsIfActive();
        }
    }

    /**
     * DownloadService からのコンテンツダウンロード通知を受け取るコールバック.
     */
    public final IMGDownloadManager.Stub callback = new IMGDownloadManager.Stub() {

        @Override
        public void startDownload(final String contentId, final int errorCode, String contentFileName) {
            // For code 0, the license is imported and the contents manager told on the executor,
            // progress 100 is posted and currentItem is cleared. For -11, only the -11 result is
            // posted: the count is not decremented and the in-progress keys stay. Other codes skip
            // the import.
            if (errorCode == 0) {
                // ライセンス情報のインポート
                String contentIdForRunner2 = contentId;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        MGContentsManager.importLicense(contentIdForRunner2, fileManager,
                                databaseManager, ownerId, appCode, true);
                        contentsManager.onContentsDownloaded(contentIdForRunner2);
                    }
                });
                postDownloadingProgress(contentId, 100);
                currentItem = null;
            }
            else if (-11 == errorCode) {
                postDownloaded(contentId, errorCode);
                return;
            }
            synchronized (downloadListLock) {
                // Removes every in-progress key that starts with this contentId; the index steps
                // back after each removal so the element shifted into place is checked too.
                for (int i = 0; i < downloadServiceInfo.downloadingKeys.size(); i++) {
                    if (downloadServiceInfo.downloadingKeys.get(i).startsWith(contentId)) {
                        downloadServiceInfo.downloadingKeys.remove(i);
                        i--;
                    }
                }
            }
            this.onDownloaded0(contentId, errorCode);
        }

        /**
         * @param contentId
         * @param errorCode
         * @param progress
         * @param contentFileName
         */
        @Override
        public void updateDownloadProgress(
                final String contentId, final int errorCode, final int progress, String contentFileName) {
            synchronized (downloadListLock) {
                // That file's key is always removed. The finish-file notification is posted only
                // for error code 0, and the post only queues work on the executor.
                downloadServiceInfo.downloadingKeys.remove(contentId + contentFileName);
                if (0 == errorCode) {
                    postDownloadFinishFile(contentId, progress, contentFileName, errorCode);
                }
            }
        }

        @Override
        public void removeDownload(final String contentId, final int progress) {

            // On the executor, a found item gets the download event and its page progress. When
            // the content differs from currentContentId, contentsManager is cast to
            // MGPurchaseContentsManager and setWaitingExcept is called once for the new content,
            // which is then remembered.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    MGOnlineContentsListItem item = MGContentsManager.findItem(contentId);
                    if (item != null) {
                        item.handleActionEvent(ActionEventType.RECEIVE_DOWNLOAD_NOTIFICATION);
                        contentsManager.updatePageProgress(contentId, progress);
                        if (!MGDownloadServiceManager.this.currentContentId.equals(contentId)) {
                            MGContentsManager manager = contentsManager;
                            ((MGPurchaseContentsManager)manager).setWaitingExcept(contentId);
                            MGDownloadServiceManager.this.currentContentId = contentId;
                        }
                    }
                }
            });
            // Posted from the binder thread right away; its delivery still follows any runnables
            // already queued.
            postDownloadingProgress(contentId, progress);
        }

        @Override
        public void cancelDownload(final String contentId, int errorCode, String contentFileName) {

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    MGOnlineContentsListItem item = MGContentsManager.findItem(contentId);
                    // The item receives the download event only while its status is
                    // DOWNLOAD_NOTIFY_WAITING.
                    if (item != null && item.getContentsStatusSafe() == ContentsStatus.DOWNLOAD_NOTIFY_WAITING) {
                        item.handleActionEvent(ActionEventType.RECEIVE_DOWNLOAD_NOTIFICATION);
                    }
                }
            });
            synchronized (downloadListLock) {
                // Adds contentId plus file name only when absent, so a repeated report leaves a
                // single key for requestFileAccess and updateDownloadProgress to match.
                boolean isFirst = true;
                for (String info : downloadServiceInfo.downloadingKeys) {
                    if (info.equals(contentId + contentFileName)) {
                        isFirst = false;
                        break;
                    }
                }
                if (isFirst) {
                    downloadServiceInfo.downloadingKeys.add(contentId + contentFileName);
                }
                // Posts a start-file notification and passes errorCode into its progress argument.
                postDownloadStartFile(contentId, errorCode, contentFileName);
            }
        }

        private void onDownloaded0(final String contentId, final int errorCode) {
            // The decrement and stop check are queued before postDownloaded, so the executor
            // applies them first and the finished flag of the downloaded notification already
            // reflects this completion.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        decrementDownloadCount();
                        if (downloadCount == 0) {
                            unbindAndStopService();
                        }
                    }
                }
            });
            MGDownloadServiceManager.this.postDownloaded(contentId, errorCode);
            // Clearing currentContentId makes the next removeDownload call setWaitingExcept again,
            // even for the same content.
            if (MGDownloadServiceManager.this.currentContentId.equals(contentId)) {
                MGDownloadServiceManager.this.currentContentId = "";
            }
        }

    };

    /**
     * The content last passed to setWaitingExcept. It starts empty and is cleared again in
     * onDownloaded0 when its content completes.
     */
    public volatile String currentContentId = "";

}
