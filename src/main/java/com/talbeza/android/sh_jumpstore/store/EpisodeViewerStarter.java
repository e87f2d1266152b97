/*
 * Starts the viewer for one episode by asking StoreUtils.startDownload to fetch it, then either
 * opens the viewer at once or shows a progress dialog and waits for download notifications. The
 * connection and start-download listeners both lead into waitForDownload, which registers a shared
 * Observer on the download service. That observer opens the streaming viewer when a file finishes
 * during a progressive download, or opens the normal viewer when the whole download is done. Paths
 * that finish the flow report through invokeViewerCallback, and most also call
 * scheduleSeriesCommonRefresh. Every UI step is guarded by isActivityGone, which also counts
 * startPending as gone.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.talbeza.android.sh_jumpstore.ExtendUriAction;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.ContentsListStatus;
import com.talbeza.android.sh_jumpstore.common.DownloadPlan;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGLightContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.main.MainActivity;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * エピソードビューア起動クラス
 */
public class EpisodeViewerStarter {
    /**
     * The host screen runs UI work and supplies strings and dialogs. Its type also decides
     * behaviour: a MainActivity host gets no error dialogs, and a SeriesCommonInterface host has
     * its busy state reset.
     */
    public final Activity activity;
    /**
     * Created on demand by setProgressCancelListener and set back to null by
     * dismissProgressDialogIfShown, so each wait can build a new dialog.
     */
    public ProgressDialog progressDialog = null;
    /**
     * Id of the item passed to the latest startViewer. The cancel listener and the abort path use
     * it to tell downloadManager which download to cancel.
     */
    public String contentId = null;
    /**
     * While true, isActivityGone returns true, so every posted UI step returns early. startViewer
     * clears it at the start of each run.
     */
    public boolean startPending = false;
    /**
     * Checked once in waitForDownload: if set, the download is cancelled and the callback fires
     * instead of registering the observer, and the flag is cleared.
     */
    public boolean abortRequested = false;
    /**
     * Optional. It is called once a flow ends, whether the viewer opened, an error was shown or
     * the wait was cancelled.
     */
    public ExtendUriAction.ShowViewerInterface viewerCallback = null;

    public EpisodeViewerStarter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Same as the nine-argument overload, with a null anchor.
     */
    public void startViewer(final MGDatabaseManager databaseManager
            , final MGPurchaseContentsManager purchaseManager
            , final SyncManager syncManager
            , final MGFileManager fileManager
            , final MGDownloadServiceManager downloadServiceManager
            , final MGDownloadManager downloadManager
            , final MGOnlineContentsListItem item
            , int start_pos
    ){
        startViewer(databaseManager, purchaseManager, syncManager, fileManager, downloadServiceManager, downloadManager, item, start_pos, null);
    }
    /**
     * 話数を指定してビューアを開く
     * @param start_pos ビューアの startPos 引数に渡す値
     */
    public void startViewer(final MGDatabaseManager databaseManager
            , final MGPurchaseContentsManager purchaseManager
            , final SyncManager syncManager
            , final MGFileManager fileManager
            , final MGDownloadServiceManager downloadServiceManager
            , final MGDownloadManager downloadManager
            , final MGOnlineContentsListItem item
            , int start_pos
            , String anchor
    ){
        // Store the id for the cancel paths and clear startPending so the guarded UI steps below
        // can run.
        this.contentId = item.contentsId;
        this.startPending = false;
        // A start_pos of -1 stores START_POS -1 and a null START_INDEX. Any other value is stored
        // in both, for example 3 gives START_POS 3 and START_INDEX "3", on the item's extras
        // before the download starts.
        if(start_pos == -1) {
            item.getExtrasSafe().putInt("START_POS", -1);
            item.getExtrasSafe().putString("START_INDEX", null);
        } else {
            item.getExtrasSafe().putInt("START_POS", start_pos);
            item.getExtrasSafe().putString("START_INDEX", String.valueOf(start_pos));
        }
        // This one result is used as both the first and the third DownloadPlan argument.
        boolean isForceRead = MGContentsManager.isViewableContent(item.getContentsId());
        // Receives notifications from downloadServiceManager only after waitForDownload registers
        // it. It reacts only to downloading notifications for this item, and it unregisters itself
        // before opening the viewer.
        final Observer observer = new Observer() {

            @Override
            public void update(Observable observable, final Object data) {
                // Other notification types on the same observable are ignored, and the observer
                // stays registered.
                if(!(data instanceof ObserverNotificationInfo)) {
                    return;
                }
                ObserverNotificationInfo noti = (ObserverNotificationInfo)data;
                if(noti.observerType != ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
                    return;
                }
                final ObserverNotificationInfo.DownloadingInfo downloadingInfo = noti.downloadingInfo;
                // A notification for a different content only resets the busy state; the observer
                // keeps waiting for this item.
                if(item == null || item.getContentsId() == null || !item.getContentsId().equals(downloadingInfo.contentsId)) {
                    scheduleSeriesCommonRefresh();
                    return;
                }

                // Items already notified, or matching status mask 24, are skipped without
                // unregistering.
                if(item == null || item.isNotified() || item.matchesStatusMaskSafe(24)) {
                    scheduleSeriesCommonRefresh();
                    return;
                }

                // A successful finish-file notification matters only while the item is in
                // progressive download. In that case the streaming viewer opens; otherwise the
                // notification is dropped and waiting goes on.
                if(downloadingInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE
                    && downloadingInfo.resultCode == 0){
                    if(item.getContentsStatusSafe() == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING) {
                        // Unregister first so that later notifications for this item do not start
                        // the viewer a second time.
                        downloadServiceManager.deleteObserver(this);
                        // Closing dialogs and starting screens must happen on the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 起動前にActivityが存在している事を確認
                                if (isActivityGone()) {
                                    return;
                                }
                                dismissProgressDialogIfShown();
                                StoreUtils.startViewerStreaming(activity, item, databaseManager, false, fileManager, purchaseManager, syncManager);
                                scheduleSeriesCommonRefresh();
                                invokeViewerCallback();
                            }
                        });
                    }
                    return;
                }

                // A completed download ends the wait whatever its result code, so the observer is
                // removed before the result is handled.
                if(downloadingInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
                    downloadServiceManager.deleteObserver(this);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 起動前にActivityが存在している事を確認
                            if (isActivityGone()) {
                                return;
                            }
                            dismissProgressDialogIfShown();
                            scheduleSeriesCommonRefresh();
                            // Result 0 opens the viewer. A nonzero code shows an error dialog only
                            // if isErrorDisplayable accepts it and the host is not MainActivity;
                            // the callback then fires after the user confirms. Otherwise the
                            // callback fires at once.
                            int error = downloadingInfo.resultCode;
                            if(error == 0) {
                                StoreUtils.startViewer(activity, item, databaseManager, purchaseManager, syncManager, false);
                                invokeViewerCallback();
                            } else {
                                if(isErrorDisplayable(error) && !(activity instanceof MainActivity)) {
                                    MGDialogManager.showErrorDialog(activity, downloadingInfo.resultCode, new MGDialogManager.SingleBtnAlertDlgListener() {
                                        @Override
                                        public void onConfirm() {
                                            invokeViewerCallback();
                                        }
                                    });
                                } else {
                                    invokeViewerCallback();
                                }
                            }
                        }
                    });
                }
            }
        };
        // Handed to startDownload and returns false in every branch. Only task 0 with a non-null
        // content id moves the flow forward; any other call just resets the busy state.
        MGTaskManager.ConnectionNotifyListener connectionNotifyListener = new MGTaskManager.ConnectionNotifyListener() {
            @Override
            public boolean onNotify(int taskId, int error, String contentId, MGLightContentsListItem item,
                    List<SubContent> subContentIds) {
                // 起動前にActivityが存在している事を確認
                if (isActivityGone()) {
                    return false;
                }
                if(taskId == 0 && contentId != null) {
                    // Error -7 resets the busy state and ends the flow without calling the viewer
                    // callback.
                    if(error == -7){
                        scheduleSeriesCommonRefresh();
                        return false;
                    }
                    // A displayable error closes the progress dialog and shows a message that
                    // includes the code. A MainActivity host skips the message and calls the
                    // callback directly.
                    if(isErrorDisplayable(error)) {
                        dismissProgressDialogIfShown();
                        if (!(activity instanceof MainActivity) && !isActivityGone()) {
                            MGDialogManager.showMessageDialog(activity, MGDialogManager.formatMessageWithErrorCode(activity.getString(R.string.CONTENTS_DOWNLOAD_ERROR), error),
                                    activity.getString(R.string.dialog_ok), new MGDialogManager.SingleBtnAlertDlgListener() {
                                        @Override
                                        public void onConfirm() {
                                            invokeViewerCallback();
                                        }
                                    });
                        } else {
                            invokeViewerCallback();
                        }
                        scheduleSeriesCommonRefresh();
                        return false;
                    } else {
                        // Non-displayable codes lead to waiting: 0, 3, 5, -11, -100 and -101 all
                        // arrive here, since -7 is handled above.
                        waitForDownload(downloadServiceManager, downloadManager, observer);
                        return false;
                    }
                }
                scheduleSeriesCommonRefresh();
                return false;
            }
        };

        // Result 2 ends the flow at once and result 0 starts waiting. Any other result does
        // nothing here.
        StoreUtils.StartDownloadResultListener startDownloadResultListener = new StoreUtils.StartDownloadResultListener() {
            @Override
            public void onStartDownloadResult(int result, MGOnlineContentsListItem startDownloadItem) {
                // 起動前にActivityが存在している事を確認
                if (isActivityGone()) {
                    return;
                }
                if(result == 2){
                    scheduleSeriesCommonRefresh();
                    invokeViewerCallback();
                } else if(result == 0) {
                    waitForDownload(downloadServiceManager, downloadManager, observer);
                }
            }
        };
        // A true return means no wait is needed, so the callback fires immediately.
        if(StoreUtils.startDownload(
            activity
            , item
            , purchaseManager
            , databaseManager
            , syncManager
            , connectionNotifyListener
            , new DownloadPlan(isForceRead, item.isAvailableAndPreviewed(), isForceRead, false)
            , false
            , true
            , fileManager
            , startDownloadResultListener
            , (activity instanceof MainActivity)
            , true
            , null
            , MGPurchaseContentsManager.PurchaseProcess.NORMAL
        )) {
            invokeViewerCallback();
        }
    }

    /**
     * Shows the cancellable progress dialog on the UI thread and registers the observer.
     * Cancelling the dialog calls downloadManager.cancelDownload with the content id,
     * unregisters, and finishes the flow.
     */
    public final void waitForDownload(final MGDownloadServiceManager downloadServiceManager, final MGDownloadManager downloadManager,
            final Observer observer) {
        // Cancelling the dialog undoes the wait in full. It cancels the download, removes the
        // observer so no viewer opens later, and closes the flow.
        DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloadManager.cancelDownload(EpisodeViewerStarter.this.contentId);
                downloadServiceManager.deleteObserver(observer);
                dismissProgressDialogIfShown();
                scheduleSeriesCommonRefresh();
                invokeViewerCallback();
            }
        };
        // runOnUiThread only posts when called off the UI thread. In that case the observer
        // registration below can happen before the dialog appears.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 起動前にActivityが存在している事を確認
                if (isActivityGone()) {
                    return;
                }
                // This must come before showProgressDialog, because it creates the dialog when
                // none exists and showProgressDialog does nothing on null.
                setProgressCancelListener(listener);
                showProgressDialog();
            }
        });
        // An abort requested before the wait cancels the download and finishes instead of
        // registering. The flag is cleared so that the next wait proceeds normally.
        if (abortRequested) {
            abortRequested = false;
            downloadManager.cancelDownload(contentId);
            dismissProgressDialogIfShown();
            scheduleSeriesCommonRefresh();
            invokeViewerCallback();
        } else {
            downloadServiceManager.addObserver(observer);
        }
    }

    /**
     * Does nothing when no dialog has been created or the activity is gone.
     */
    public void showProgressDialog() {
        if (progressDialog != null && !isActivityGone()) {
            progressDialog.show();
        }
    }

    /**
     * The reference is cleared only when the dialog was showing. A created but hidden dialog is
     * kept and reused by setProgressCancelListener.
     */
    public void dismissProgressDialog() {
        if (progressDialog == null) {
            return;
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * The reference is always cleared, but the dialog is only dismissed while showing and while
     * the activity is alive.
     */
    public final void dismissProgressDialogIfShown() {
        if(progressDialog != null && progressDialog.isShowing() && !isActivityGone()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * An existing dialog is reused with the new cancel listener swapped in. Otherwise a spinner
     * dialog with the loading label is created.
     */
    public void setProgressCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        if(hasProgressDialog()) {
            progressDialog.setOnCancelListener(onCancelListener);
        } else {
            String loadingLabel = activity.getString(R.string.contents_downloading_getting_content_list);
            progressDialog = MGDialogManager.createMessageProgressDialog(
                activity, loadingLabel, true, onCancelListener);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
    }

    /**
     * abortRequestedの値を設定する。
     */
    public void setAbortRequested(boolean abortRequested) {
        this.abortRequested = abortRequested;
    }

    public boolean isAbortRequested() {
        return abortRequested;
    }

    public boolean hasProgressDialog() {
        return (progressDialog != null);
    }

    /**
     * Zero and the codes 3, 5, -11, -7, -100 and -101 return false; any other code returns true.
     * For example, -1 gives true and 5 gives false.
     */
    public final boolean isErrorDisplayable(int error) {
        return error != 0
                && 3 != error
                && 5 != error
                && -11 != error
                && -7 != error
                && -100 != error
                && -101 != error;
    }

    /**
     * 起動が保留中、またはActivityが存在しない・終了中かどうかチェックする
     * @return 該当する場合、true
     */
    public final boolean isActivityGone() {
        // startPending counts as gone, so a pending start suppresses UI work just like a finishing
        // activity.
        if (startPending || activity == null || activity.isFinishing()) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing when no callback has been set.
     */
    public final void invokeViewerCallback() {
        if (viewerCallback != null) {
            viewerCallback.onViewerStarted();
        }
    }

    /**
     * Each call posts its own delayed task to the main looper, so several calls give several
     * setBusy(false) calls. The activity is checked again when the task runs, 50 ms later, because
     * it may have finished in between.
     */
    public final void scheduleSeriesCommonRefresh() {
        if(activity instanceof SeriesCommon.SeriesCommonInterface) {
            new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 起動前にActivityが存在している事を確認
                    if (isActivityGone()) {
                        return;
                    }
                    ((SeriesCommon.SeriesCommonInterface) activity).setBusy(false);
                }
            }, 50);
        }
    }

    /**
     * Set this before startViewer so that early exits can reach the callback.
     */
    public void setViewerCallback(ExtendUriAction.ShowViewerInterface viewerCallback) {
        this.viewerCallback = viewerCallback;
    }
}
