/*
 * Drives the purchase-and-download flow for one content item from inside a viewer and reports the
 * outcome to the caller through RequestInterface. In normal mode the constructor builds a price
 * confirmation AlertDialog; in loading mode it builds a spinner ProgressDialog and, once shown,
 * checks authentication before downloading. A confirmed purchase or resumed load calls
 * startDownload, which hands the work to StoreUtils; results come back through
 * startDownloadResultListener, connectionListener and downloadObserver. Those listeners never call
 * RequestInterface directly: each send method queues a message code, and messageHandler dismisses
 * the progress dialog and makes the callback. The shared fields contentId, downloading, cancelled
 * and progressDialog link these steps, and clearing contentId at the end makes late notifications
 * be ignored.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.coin.CoinPurchaseActivity;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.DownloadPlan;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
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
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;
import com.talbeza.android.sh_jumpstore.store.StoreUtils;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.util.StringUtils;
import com.talbeza.android.sh_jumpstore.viewer.ViewerStarter;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.ReaderActivity;
import com.talbeza.android.sh_jumpstore.viewer.magazine.MGViewerActivity;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * コンテンツが未購入の時の購入/DL処理に使われるダイアログです.<br>
 * 購入確定後は、DL中のダイアログを表示して、DLの進捗状況のイベントを受け取ります。<br>
 * 本クラスの表示終了／処理結果は、RequestInterfaceを通して呼び出し元に通知します。
 */
public class ContentBuyDlg {

    /**
     * Callbacks the owner implements. Apart from onPrepareDownload, every callback is made from
     * messageHandler after the progress dialog, if it is showing, has been dismissed.
     */
    public interface RequestInterface {
        /** 購入/DLの準備に入ったタイミングを呼び出し元に通知します。*/
        void onPrepareDownload(String contentsId);
        /** 処理を終了したことを呼び出し元に通知します。*/
        void onClosed();
        /** DL/購入の処理に失敗したことを呼び出し元に通知します。*/
        void onDownloadFailed();
        /** コインの値段が変わった事を呼び出し元に通知します。*/
        void onPriceChanged();
        /**
         * 購入/DLの処理が完了したことを呼び出し元に通知します。
         * @param contentsId 完了したコンテンツID
         * @param bundle ストリーミングかどうかを格納した値
         */
        void onFinished(String contentsId, Bundle bundle);
    }

    /** 購入/DL中を示すダイアログを表示する場合のインスタンス */
    public ProgressDialog progressDialog = null;
    /** 表示するダイアログ（購入確認ダイアログまたはプログレスダイアログ） */
    public Dialog dialog = null;

    // 処理対象のコンテンツID
    public volatile String contentId;

    // 処理完了/失敗/キャンセル時の処理を行うリスナ
    public final RequestInterface requestCallback;

    /**
     * Collaborators passed in by the constructor. This class only calls into them and never
     * creates or closes them.
     */
    public final NetworkConnection networkConnection;
    public final MGAccountManager accountManager;
    public final MGPurchaseContentsManager purchaseContentsManager;
    public final MGDownloadManager downloadManager;
    public final MGDownloadServiceManager downloadServiceManager;
    public final MGDatabaseManager databaseManager;
    public final MGFileManager fileManager;
    public final SyncManager syncManager;
    public final CoinManager coinManager;

    public final Context context;

    /**
     * Chosen at construction. It decides which download event counts as completion in
     * downloadObserver and is passed back to onFinished under the key "IsStreaming".
     */
    public final boolean streaming;

    /**
     * When true, an available item is labelled free in the price text. It also picks the
     * action-name prefix used for the viewer_last tracking in showDialog.
     */
    public boolean freeSelected;

    /**
     * Passed unchanged to StoreUtils.startDownload.
     */
    public final MGPurchaseContentsManager.PurchaseProcess purchaseProcess;
    /**
     * True builds only the spinner dialog and starts the download once the dialog is shown. False
     * builds the price confirmation dialog and waits for the user to confirm.
     */
    public final boolean loadingMode;
    /**
     * Set only by progressCancelListener. A later -7 connection result for this content then
     * becomes a user-cancel toast; without this flag, a -7 is dropped.
     */
    public volatile boolean cancelled = false;
    /**
     * Set just before a download is attempted and cleared only when a payable item's purchase
     * fails in connectionListener.
     */
    public volatile boolean downloading = false;

    /**
     * コンテンツ購入/ダウンロード用ダイアログを作成する.
     */
    public ContentBuyDlg(Context context,
                         String contentId,
                         boolean isStreaming,
                         MGPurchaseContentsManager purchaseContentsManager,
                         MGDownloadManager downloadManager,
                         MGDownloadServiceManager downloadServiceManager,
                         MGFileManager fileManager,
                         MGDatabaseManager databaseManager,
                         SyncManager syncManager,
                         CoinManager coinManager,
                         NetworkConnection networkConnection,
                         MGAccountManager accountManager,
                         RequestInterface callback,
                         boolean loadingMode,
                         MGPurchaseContentsManager.PurchaseProcess purchaseProcess,
                         boolean isFreeSelected) {
        this.context = context;
        this.purchaseContentsManager = purchaseContentsManager;
        this.downloadManager = downloadManager;
        this.downloadServiceManager = downloadServiceManager;
        this.databaseManager = databaseManager;
        this.fileManager = fileManager;
        this.syncManager = syncManager;
        this.coinManager = coinManager;
        this.contentId = contentId;
        this.networkConnection = networkConnection;
        this.accountManager = accountManager;
        this.streaming = isStreaming;
        this.requestCallback = callback;
        this.loadingMode = loadingMode;
        this.purchaseProcess = purchaseProcess;
        this.freeSelected = isFreeSelected;

        // In normal mode the confirmation dialog is built only if the item is in
        // MGContentsManager. If it is not, dialog stays null and showDialog and dismissDialog do
        // nothing.
        if (! loadingMode) {
            MGOnlineContentsListItem item = MGContentsManager.findItem(contentId);
            if (item != null) {
                String message;
                String buttonMessage;

                // 価格の表示
                if (item.isPurchased()) {
                    //購入済み
                    message = this.context.getString(R.string.MGV_ALREADY_BOUGHT);
                } else if (item.isPayable()) {
                    // The checks run in order: purchased, then payable, then available with
                    // freeSelected, then currency type code. The first match sets the price text.
                    // A payable item with no coin price can still open the dialog, but
                    // buyConfirmListener then treats it as a failed purchase.
                    if (item.getIssueSafe() == null) {
                        //コイン価格が無い場合は購入不可メッセージ
                        message = this.context.getString(R.string.coin_price_impossible_purchase);
                    } else if (item.getIssueSafe() != null && item.getIssueSafe().equals("0")) {
                        //無料版は「無料」表記
                        message = this.context.getString(R.string.MGV_BOOKSELECT_FREE_LABEL); //"無料"
                    } else {
                        //有料はcoin表記
                        message = String.format(this.context.getString(R.string.coin_price), item.getIssueString());
                    }
                } else if (item.isAvailable() && this.freeSelected) {
                    // 無料強制
                    message = this.context.getString(R.string.MGV_BOOKSELECT_FREE_LABEL); //"無料"
                } else if (item.getTypeCode() == 0) {
                    // JPY
                    message = String.format(this.context.getString(R.string.price_format_JPY), item.getVolumeString());
                } else if (1 == item.getTypeCode()) {
                    // USD
                    Integer volume = Integer.valueOf(item.getVolume());
                    // The volume is read as hundredths of a dollar. For example, a volume of 150
                    // becomes 1.5f and is then formatted into the USD label.
                    Float price = volume / 100f;
                    message = String.format(this.context.getString(R.string.MGV_BOOKLIST_LABEL_FORMAT_PRICE_USD), StringUtils.formatFloat(price));
                } else {
                    // JPY・USD以外は考慮していない
                    message = "***";
                }

                // The whole question is built from the price text, so a purchased item still shows
                // the same question with the already-bought wording in place of a price.
                buttonMessage = this.context.getString(R.string.reader_ok);

                //表示するダイアログ。
                AlertDialog alertDialog = new AlertDialog.Builder(context)
                        .setMessage(String.format(context.getString(R.string.content_buy_dlg_quetion_read_next), message))
                        .setPositiveButton(buttonMessage, buyConfirmListener)
                        .setNegativeButton(context.getString(R.string.reader_cancel), cancelPurchaseListener)
                        .setOnCancelListener(alertCancelListener)
                        .create();
                // Registers the dialog with MGDialogManager for back-key handling and context
                // tracking before it is stored as the active dialog.
                MGDialogManager.attachBackKeyListener(alertDialog);
                MGDialogManager.registerDialogContext(alertDialog, context);
                this.dialog = alertDialog;
            }
        } else {
            // DL用のダイアログ
            if (MGConnectionManager.isConnectionBusy()) {
                // When a connection is already busy, an error is queued and the constructor
                // returns early. Both dialog and progressDialog then stay null, so showDialog does
                // nothing and no download starts.
                sendErrorCode(R.string.contents_downloading_error);
                return;
            }
            // Not cancelable at first. startDownloadResultListener or connectionListener makes it
            // cancelable only once the download has really started.
            progressDialog = MGDialogManager.createProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(context.getString(R.string.now_loading));
            // In loading mode dialog and progressDialog refer to the same object, so dismissDialog
            // also dismisses the spinner.
            dialog = progressDialog;
        }
    }

    /**
     * Does nothing if no dialog was built or if the owning Activity is finishing. The progress
     * dialog is dismissed separately, in messageHandler.
     */
    public void dismissDialog() {
        if (dialog == null) {
            return;
        }
        if (!isActive()) {
            return;
        }
        dialog.dismiss();
    }

    /**
     * ダイアログを表示します。
     *
     * @param clickListener ダイアログに表示されるボタンがタップされた時のイベントリスナー
     */
    public void showDialog(DialogInterface.OnClickListener clickListener) {
        // Returns silently with no dialog or a finishing Activity. In that case no download is
        // started and no tracking is sent.
        if (dialog == null) {
            return;
        }
        if (!isActive()) {
            return;
        }

        // 通常ダイアログのみボタンを設定する
        // 注 setButtonは必ずダイアログ表示する前に呼ぶこと。
        if (dialog instanceof AlertDialog) {
            // Replaces the positive button listener chosen in the constructor with the one passed
            // in. This is how ContentBuyDlgCoinInfoListener inserts its coin check before
            // buyConfirmListener runs.
            AlertDialog dialogAsAlert = (AlertDialog) dialog;
            dialogAsAlert.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.reader_ok), clickListener);
        }

        // The spinner dialog has no button, so it is shown unchanged.
        dialog.show();
        // ロード中表示の場合は、認証状態を確認してからDLを開始する
        if (loadingMode && !messageHandler.hasMessages(MESSAGE_SMRASH_DEVICE_END_LOGIN)) {
            // The hasMessages check keeps a second showDialog call from queueing a second auth
            // check and download while one is already pending.
            messageHandler.sendEmptyMessage(MESSAGE_SMRASH_DEVICE_END_LOGIN);
        }

        // 購入確認ダイアログのカルテ計測
        MGOnlineContentsListItem item = MGContentsManager.findItem(contentId);
        // Tracking runs on every show, in both modes, as long as the item is known.
        if (item != null) {
            //アクション名
            String actionName = freeSelected ? "\u8a66\u3057\u8aad\u307f\u30d3\u30e5\u30fc\u30ef\u5dfb\u672b" : "\u30d3\u30e5\u30fc\u30ef\u5dfb\u672b";
            // Builds the action name as prefix, title and content id joined by underscores, for
            // example prefix_Title_12345.
            actionName = new StringBuilder(actionName).append("_").append(item.getTitle()).append("_").append(contentId).toString();
            //ラベル
            String contentStatus = item.isAvailable() ? "0" : "1";
            // The label is "0" for an available item and "1" otherwise.
            KarteConfig.action.track(context, "viewer_last", actionName, contentStatus);
        }
    }

    public boolean isDownloading() {
        return downloading;
    }

    /**
     * Both fields are checked because in normal mode dialog is the AlertDialog while
     * progressDialog is a separate spinner created later.
     */
    public boolean isDialogShowing() {
        if ((dialog != null) && dialog.isShowing()) {
            return true;
        }
        if ((progressDialog != null) && progressDialog.isShowing()) {
            return true;
        }
        return false;
    }

    /**
     * 購入確定ボタンのリスナで購入確認ダイアログを表示する。
     */
    public void showPurchaseDialog() {
        // Uses the constructor's own confirm listener, so no coin check runs before the purchase.
        showDialog(buyConfirmListener);
    }

    /**
     * 販売していないコンテンツである旨を表示し、閉じる。
     */
    public void showNotOnSale() {
        // Queued like the other results. Confirming the message dialog leads to sendClose and
        // onClosed.
        sendErrorMessage(context.getString(R.string.content_buy_dlg_not_on_sale));
    }

    /**
     * 購入・ダウンロード処理を開始する。
     */
    public final void startDownload() {
        // onPrepareDownload fires before the item lookup, so the caller is notified even when the
        // item is missing and nothing else happens.
        requestCallback.onPrepareDownload(contentId);
        MGOnlineContentsListItem item = MGContentsManager.findItem(contentId);
        if (item == null) {
            return;
        }
        // Set before StoreUtils is called so isDownloading is already true while the request is in
        // flight.
        downloading = true;
        MGTaskManager.ConnectionNotifyListener listener = this.connectionListener;
        // A false return resets ViewerStarter.launching and sends no callback. A true return
        // queues the finish message right away; results can also arrive through
        // startDownloadResultListener and connectionListener.
        if (!StoreUtils.startDownload(context, item, purchaseContentsManager, databaseManager, syncManager, listener,
                new DownloadPlan(streaming, MGContentsManager.isViewableContent(item.contentsId), false, true), false, false, fileManager,
                startDownloadResultListener, true, false, null, purchaseProcess)) {
            ViewerStarter.launching = false;
            return;
        }
        sendDownloadFinished();
    }

    /**
     * Requires the context to be an Activity, since the cast fails otherwise. Every listener and
     * the handler check this first, so nothing touches a finishing screen.
     */
    public final boolean isActive() {
        Activity activity = (Activity) context;
        return !activity.isFinishing();
    }

    /* 以下、各種コールバックリスナの実装 */

    /** DL開始処理の結果を受け取るリスナ */
    public final StoreUtils.StartDownloadResultListener startDownloadResultListener = new StoreUtils.StartDownloadResultListener() {
        // Result 2 means the user cancelled, 0 means the download has started and is now watched,
        // and 1 means it is already complete. Any other result is ignored. It expects
        // progressDialog to exist; the loading-mode constructor or buyConfirmListener creates it
        // before startDownload runs.
        @Override
        public void onStartDownloadResult(int result, MGOnlineContentsListItem item) {
            if (!isActive()) {
                return;
            }
            if (result == 2) {
                sendUserCanceled();
                return;
            }
            if (result == 0) {
                progressDialog.setMessage(context.getString(R.string.content_buy_dlg_start_downleading));
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                // Registers downloadObserver so that completion or failure from the download
                // service drives the rest of the flow.
                downloadServiceManager.addObserver(downloadObserver);
                // The spinner becomes cancelable only at this point, with progressCancelListener
                // attached, so a back press stops watching and closes.
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(progressCancelListener);
            } else if (result == 1) {
                sendDownloadFinished();
            }
        }
    };

    /** 購入処理の通信結果を受け取るリスナ */
    public final MGTaskManager.ConnectionNotifyListener connectionListener = new MGTaskManager.ConnectionNotifyListener() {
        // Handles only notify type 0 for the content being processed. It always returns false.
        @Override
        public boolean onNotify(int notifyType, int errorCode, String contentsId, MGLightContentsListItem contentsListItem,
                List<MGTaskManager.ConnectionNotifyListener.SubContent> subContentList) {
            // contentId is null once the flow has finished or closed, so notifications that arrive
            // afterwards drop out here.
            if (notifyType != 0 || contentsId == null || contentId == null || !contentId.equals(contentsId)) {
                return false;
            }
            if (!isActive()) {
                return false;
            }
            // A -7 means cancel. It becomes a user-cancel toast only if progressCancelListener has
            // set cancelled; otherwise it is dropped.
            if (errorCode == -7) {
                // ユーザーキャンセル
                if (cancelled) {
                    sendUserCanceled();
                }
                return false;
            }
            MGOnlineContentsListItem item = MGContentsManager.findItem(contentsId);
            if (item == null) {
                return false;
            }
            // A failure for a payable coin item clears downloading and is mapped as follows: -28
            // (coin shortage) closes, -27 reports a price change, -6 shows the purchase-failure
            // message, and any other code reports a download failure.
            if (item.isPayable() && errorCode != 0) {
                // コイン購入の失敗
                downloading = false;
                if (errorCode == -28) {
                    Log.e("PUBLIS", "EndFunctionDlg.OnConnectionNotify() Lack of coin");
                    sendClose();
                } else if (errorCode == -27) {
                    Log.e("PUBLIS", "EndFunctionDlg.OnConnectionNotify() coin price changed");
                    sendPriceChanged();
                } else if (errorCode == -6) {
                    Log.e("PUBLIS", "EndFunctionDlg.OnConnectionNotify() Fail");
                    sendErrorMessage(context.getString(R.string.end_function_purchase_fail));
                } else {
                    Log.e("PUBLIS", "EndFunctionDlg.OnConnectionNotify() Fail for coin");
                    sendDownloadFailed();
                }
                return false;
            }
            // Only non-payable items, or payable items with errorCode 0, reach this point. For
            // them -6 and 5 show the purchase-failure message, -101 is treated as a cancel, -100
            // closes quietly, and any other nonzero code opens the generic error dialog.
            if (errorCode == -6 || errorCode == 5) {
                sendErrorMessage(context.getString(R.string.end_function_purchase_fail));
                Log.e("PUBLIS", "EndFunctionDlg.OnConnectionNotify() Fail");
                return false;
            }
            if (errorCode == -101) {
                sendUserCanceled();
                Log.e("PUBLIS", "EndFunctionDlg.OnConnectionNotify() Fail3");
                return false;
            }
            if (errorCode == -100) {
                sendClose();
                Log.e("PUBLIS", "EndFunctionDlg.OnConnectionNotify() Fail4");
                return false;
            }
            if (errorCode != 0) {
                sendErrorCode(errorCode);
                Log.e("PUBLIS", "EndFunctionDlg.OnConnectionNotify() Fail2");
                return false;
            }

            // 購入成功、DL中の表示に切り替える
            if (progressDialog == null) {
                progressDialog = MGDialogManager.createProgressDialog(context);
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            progressDialog.setMessage(context.getString(R.string.content_buy_dlg_start_downleading));
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            // Same setup as result 0 in startDownloadResultListener: watch the download service
            // and make the spinner cancelable.
            downloadServiceManager.addObserver(downloadObserver);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(progressCancelListener);
            return false;
        }
    };

    /** プログレスダイアログのキャンセルキーが押された場合の処理 */
    public final DialogInterface.OnCancelListener progressCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // Stops watching first so no later download event can queue a finish or error after
            // the close.
            downloadServiceManager.deleteObserver(downloadObserver);
            cancelled = true;

            sendClose();
        }
    };

    /**
     * Fires when the confirmation dialog is cancelled by back key or outside touch. It records the
     * cancel for analytics only and makes no RequestInterface callback.
     */
    public final DialogInterface.OnCancelListener alertCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            MGOnlineContentsListItem item = MGContentsManager.findItem(contentId);
            if (item != null) {
                //次の巻へ遷移のキャンセル
                sendNextComicEvent(ContentBuyDlg.this, item, "cancel");
            }
        }
    };

    /**
     * Negative button. Like alertCancelListener, it only records "cancel" for analytics, and the
     * dialog closes without notifying the owner.
     */
    public final DialogInterface.OnClickListener cancelPurchaseListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            MGOnlineContentsListItem item = MGContentsManager.findItem(contentId);
            if (item != null) {
                //次の巻へ遷移のキャンセル
                sendNextComicEvent(ContentBuyDlg.this, item, "cancel");
            }
        }
    };

    /** 購入確定ボタンタップ時の処理を行うリスナ */
    public final DialogInterface.OnClickListener buyConfirmListener = new DialogInterface.OnClickListener()
    {
        // Confirm path, reached from the dialog button, from the coin-check wrapper, or again from
        // loginPurchaseObserver with a null dialog after authentication.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            MGOnlineContentsListItem item = MGContentsManager.findItem(contentId);
                if (item != null) {
                    //次の巻へ遷移のOK
                    sendNextComicEvent(ContentBuyDlg.this, item, "ok");
                    //試し読みからの購入時の計測
                    Long volume = null;
                    // A coin price that is missing or not numeric leaves volume null. The event is
                    // still sent, just without a value.
                    try {
                        volume = Long.parseLong(item.getIssueSafe());
                    } catch (NumberFormatException e) {
                        Log.e("PUBLIS", "mBuyConfirmResultOK onClick NumberFormatException");
                    }
                    AnalyticsConfig.analyticsAction.sendEvent(
                            "viewer",
                            "look_inside_purchase_end_of_book",
                            item.contentsId,
                            item.getTitle(),
                            null,
                            volume
                    );
                }

            // A payable item with no coin price is sent through connectionListener as error -6 for
            // this content. That path shows the purchase-failure message and then closes.
            if (item.isPayable() && item.getIssueSafe() == null) {
                // コイン価格が無い場合は購入失敗として扱う
                connectionListener.onNotify(0, -6, item.getContentsId(), null, null);
            } else {
                // With a busy connection the flow stops here, before downloading is set or the
                // spinner is shown.
                if (MGConnectionManager.isConnectionBusy()) {
                    sendErrorCode(R.string.contents_downloading_error);
                    return;
                }

                if (! isActive()) {
                    // 親のActivityがすでに終了している場合は処理しない
                    return;
                }

                downloading = true;

                // Created lazily, because in normal mode only the confirmation dialog exists until
                // now.
                if (progressDialog == null) {
                    progressDialog = MGDialogManager.createProgressDialog(context);
                    progressDialog.setCancelable(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                }
                progressDialog.setMessage(context.getString(R.string.now_loading));
                progressDialog.show();
                // While authentication is running, loginPurchaseObserver waits for the auth result
                // and then calls this listener again. Otherwise the download starts at once.
                if (networkConnection.isAuthInProgress()) {
                    // 認証中の場合、認証結果を待つ
                    networkConnection.addObserver(loginPurchaseObserver);
                } else {
                    // そのままDL開始
                    startDownload();
                }
            }
        }
    };

    /**
     * Message codes for messageHandler. Each send method queues exactly one of them, so results
     * from background callbacks are handled on the handler's thread in the order they were sent.
     */
    private static final int MESSAGE_END_FUNCTION_DOSO_FINISH = 0;
    private static final int MESSAGE_END_FUNCTION_CLOSE = 1;
    private static final int MESSAGE_END_FUNCTION_DIALOG_PUT_STR= 2;

    private static final int MESSAGE_STORE_DOWNLOAD_CANCEL = 3;

    private static final int MESSAGE_SHOW_ERROR_FROM_ERRORCODE = 4;
    private static final int MESSAGE_SMRASH_DEVICE_END_LOGIN = 5;

    private static final int MESSAGE_END_FUNCTION_DOSO_FAIL = 6;
    private static final int MESSAGE_END_FUNCTION_CHANGED_PRICE = 7;
    private static final int MESSAGE_END_FUNCTION_COIN_COIN_PURCHASE = 8;

    /** 各種処理結果のメッセージを処理する Handler */
    public final Handler messageHandler = new Handler(){
        // Created with the no-argument Handler constructor, so it runs on the Looper of the thread
        // that built this object. Every message is dropped once the Activity is finishing.
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }

            if (! isActive()) {
                // 親のActivityがすでに終了している場合は処理しない
                return;
            }

            switch(msg.what){
                case MESSAGE_END_FUNCTION_DOSO_FINISH:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (requestCallback != null) {
                        Bundle extras = new Bundle();
                        extras.putBoolean("IsStreaming", streaming);
                        requestCallback.onFinished(contentId, extras);
                    }
                    // Clearing contentId after onFinished makes any later download or connection
                    // notification for this content return early.
                    contentId = null;
                    break;

                case MESSAGE_END_FUNCTION_CLOSE:
                    // ダイアログを閉じて、終了を通知する
                    contentId = null;
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (requestCallback != null) {
                        requestCallback.onClosed();
                    }
                    break;

                case MESSAGE_END_FUNCTION_DIALOG_PUT_STR:
                    if (msg.obj instanceof String) {
                        final String message = (String) msg.obj;
                        MGDialogManager.SingleBtnAlertDlgListenerWithCancel sbadl = new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
                            @Override
                            public void onCancel() {
                                onConfirm();
                            }
                            @Override
                            public void onConfirm() {
                                sendClose();
                            }
                        };
                        // When the message dialog cannot be shown and null comes back, the close
                        // path runs directly so the owner still receives onClosed.
                        if(MGDialogManager.showCancelableMessageDialog(context, message, context.getString(R.string.reader_ok), true, sbadl) == null){//エラーが発生した場合
                            sbadl.onCancel();
                        }
                    }
                    break;
                // Shows the cancel toast and then queues a close, so onClosed follows.
                case MESSAGE_STORE_DOWNLOAD_CANCEL:
                    Toast.makeText(context, R.string.user_canceled, Toast.LENGTH_SHORT).show();
                    sendClose();
                    break;

                case MESSAGE_SHOW_ERROR_FROM_ERRORCODE:
                    MGDialogManager.SingleBtnAlertDlgListener sbadl = new MGDialogManager.SingleBtnAlertDlgListener() {
                        @Override
                        public void onConfirm() {
                            sendClose();
                        }
                    };

                    // Same fallback as the message dialog: if showErrorDialog returns null, the
                    // confirm action runs right away and the flow still closes.
                    if(MGDialogManager.showErrorDialog(context, msg.arg1, sbadl) == null){//エラーが発生した場合
                        sbadl.onConfirm();
                    }
                    break;
                // Queued from showDialog in loading mode so the auth check runs after the spinner
                // is on screen.
                case MESSAGE_SMRASH_DEVICE_END_LOGIN:
                    resumeAfterAuth(ContentBuyDlg.this);
                    break;
                case MESSAGE_END_FUNCTION_DOSO_FAIL:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (requestCallback != null) {
                        requestCallback.onDownloadFailed();
                    }
                    break;
                case MESSAGE_END_FUNCTION_CHANGED_PRICE:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (requestCallback != null) {
                        requestCallback.onPriceChanged();
                    }
                    break;
                // Reports failure to the owner first, then opens CoinPurchaseActivity. The lack
                // flag defaults to false when obj is not a Boolean, and the coin string is null
                // when sendCoinPurchase had no item.
                case MESSAGE_END_FUNCTION_COIN_COIN_PURCHASE:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (requestCallback != null) {
                        requestCallback.onDownloadFailed();
                    }

                    Intent intent = new Intent();

                    boolean isShowCoinLackMessage = msg.obj instanceof Boolean ? (boolean) msg.obj : false;
                    intent.putExtra("KEY_SHOW_COIN_LACK_MESSAGE", isShowCoinLackMessage);

                    Bundle bundleData = msg.getData();
                    String coin = bundleData.getString("KEY_CONTENT_COIN");
                    intent.putExtra("KEY_CONTENT_COIN", coin);

                    intent.setClass(context, CoinPurchaseActivity.class);
                    context.startActivity(intent);
                    break;
            }

        }
    };

    /** 購入完了メッセージ用 */
    public final void sendDownloadFinished() {
        Message msg = new Message();
        msg.what = MESSAGE_END_FUNCTION_DOSO_FINISH;
        messageHandler.sendMessage(msg);
    }

    /**
     * シンプルなクローズ用メッセージ送信
     */
    public final void sendClose() {
        Message msg = new Message();
        msg.what = MESSAGE_END_FUNCTION_CLOSE;
        messageHandler.sendMessage(msg);
    }

    /** ユーザーがキャンセルしたことを伝えるメッセージを送信する */
    public final void sendUserCanceled() {
        Message msg = new Message();
        msg.what = MESSAGE_STORE_DOWNLOAD_CANCEL;
        messageHandler.sendMessage(msg);
    }

    /** 購入/DLの失敗を伝えるメッセージを送信する */
    public final void sendDownloadFailed() {
        Message msg = new Message();
        msg.what = MESSAGE_END_FUNCTION_DOSO_FAIL;
        messageHandler.sendMessage(msg);
    }

    /** コイン価格の変更を伝えるメッセージを送信する */
    public final void sendPriceChanged() {
        Message msg = new Message();
        msg.what = MESSAGE_END_FUNCTION_CHANGED_PRICE;
        messageHandler.sendMessage(msg);
    }

    /**
     * エラーコードを表示するメッセージを送信します。
     * @param errorCode 送信するメッセージコード
     */
    public final void sendErrorCode(int errorCode) {
        Message msg = new Message();
        msg.what = MESSAGE_SHOW_ERROR_FROM_ERRORCODE;
        msg.arg1 = errorCode;
        messageHandler.sendMessage(msg);
    }

    /**
     * メッセージを表示するメッセージを送信します。
     * @param message 表示するメッセージ
     */
    public final void sendErrorMessage(String message) {
        Message msg = new Message();
        msg.what = MESSAGE_END_FUNCTION_DIALOG_PUT_STR;
        msg.obj = message;
        messageHandler.sendMessage(msg);
    }

    /**
     * Used by resumeAfterAuth in loading mode. It ignores other notification types and unregisters
     * itself on the first auth result, so it fires only once per registration.
     */
    public final Observer loginObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            final ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo)arg;
            if (notificationInfo.observerType != ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
                return;
            }
            ObserverNotificationInfo.NetworkConnectionInfo networkInfo = notificationInfo.networkConnectionInfo;
            if(networkInfo.notifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.AUTH_RESULT){//ログイン結果
                networkConnection.deleteObserver(this);
                // After login, a busy connection becomes an error message instead of a second
                // attempt at starting the download.
                if(!MGConnectionManager.isConnectionBusy()){
                    resumeAfterAuth(ContentBuyDlg.this);
                }else {
                    sendErrorMessage(context.getString(R.string.contents_downloading_error));
                }
            }
        }

    };

    /**
     * Used by buyConfirmListener while authentication is in progress. It is one-shot like
     * loginObserver, but resumes by running buyConfirmListener again instead of resumeAfterAuth.
     */
    public final Observer loginPurchaseObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            final ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo)arg;
            if (notificationInfo.observerType != ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
                return;
            }
            ObserverNotificationInfo.NetworkConnectionInfo networkInfo = notificationInfo.networkConnectionInfo;
            if(networkInfo.notifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.AUTH_RESULT){//ログイン結果
                networkConnection.deleteObserver(this);
                if(!MGConnectionManager.isConnectionBusy()){
                    buyConfirmListener.onClick(null, 0);
                }else{
                    sendErrorMessage(context.getString(R.string.contents_downloading_error));
                }
            }
        }
    };

    /**
     * Static entry used by messageHandler and loginObserver. It either waits for authentication
     * with the spinner showing or starts the download. It uses dlg.progressDialog, which is built
     * in loading mode.
     */
    public static void resumeAfterAuth(ContentBuyDlg dlg) {
        if (! dlg.isActive()) {
            // 親のActivityがすでに終了している場合は処理しない
            return;
        }

        if(dlg.networkConnection.isAuthInProgress()){
            // 認証中の場合、認証結果を待つ
            dlg.progressDialog.setMessage(dlg.context.getString(R.string.now_loading));
            if (!dlg.progressDialog.isShowing()) {
                dlg.progressDialog.show();
            }
            dlg.networkConnection.addObserver(dlg.loginObserver);
        }else{
            // そのままDL開始
            dlg.startDownload();
        }

    }

    /** ＤＬ中のタスクを監視するリスナ */
    public final Observer downloadObserver = new Observer() {
        // Stays registered until one of its branches removes it or progressCancelListener does.
        // Ignored events return without unregistering, so later events for the same content are
        // still seen.
        @Override
        public void update(Observable o, Object arg) {
            // DLの中断／完了通知を待って、その後ダイアログを閉じる
            final ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo)arg;
            ObserverNotificationInfo.DownloadingInfo downloadInfo = notificationInfo.downloadingInfo;
            // Events for other contents, or events arriving after contentId was cleared, are
            // ignored.
            if (contentId == null || ! contentId.equals(downloadInfo.contentsId)) {
                return;
            }

            MGOnlineContentsListItem contentsListItem = MGContentsManager.findItem(contentId);
            if (contentsListItem == null) {
                return;
            }
            // Events are skipped while the item reports isNotified or matches status mask 24. The
            // observer stays registered in that case.
            if (contentsListItem.isNotified() || contentsListItem.matchesStatusMaskSafe(24) ) {
                return;
            }

            // ストリーミングの場合は、ファイルDL完了通知の時点でダウンロード済みかどうかを確認する
            if (streaming && downloadInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE
                    && downloadInfo.resultCode == 0) {
                // For streaming, a successful per-file finish event completes the flow only once
                // the download manager reports the whole content as downloaded. Until then the
                // spinner stays up.
                boolean finished = downloadManager.isContentsDownloaded(contentId);

                if (!finished) {
                    // 対象コンテンツがダウンロード済みでなければダイアログは閉じない
                    return;
                }

                downloadServiceManager.deleteObserver(downloadObserver);
                sendDownloadFinished();
            }else if(!streaming && downloadInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED && downloadInfo.resultCode == 0){
                downloadServiceManager.deleteObserver(downloadObserver);
                sendDownloadFinished();
            }else if(downloadInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED && downloadInfo.resultCode == -11) {
                downloadServiceManager.deleteObserver(downloadObserver);
                sendErrorMessage(context.getString(R.string.suspend_download_will_retry_when_upconnoction));
            }else if(downloadInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED
                    && downloadInfo.resultCode == -7){
                // キャンセル通知は何もしない
            }else if(downloadInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED && downloadInfo.resultCode != 0){
                // Any other nonzero final result opens the generic error dialog with that code. -7
                // is left alone, since cancellation is handled by progressCancelListener and
                // connectionListener.
                downloadServiceManager.deleteObserver(downloadObserver);
                sendErrorCode(downloadInfo.resultCode);
            }
            return;
        }
    };

    /** ContentBuyDlgベースクラスの解放処理 */
    public void release() {
    }

    /**
     * コイン情報を取得してから、購入確認ダイアログの表示または購入処理を行う
     */
    public void checkCoinsAndBuy() {
        // In loading mode the coin fetch is skipped and the dialog is shown with the plain confirm
        // listener.
        if (loadingMode) {
            showPurchaseDialog();
        } else {
            // The listener shows the purchase dialog or sends the user to coin purchase once the
            // coin balance arrives. With false, the coin check runs now and not when the button is
            // pressed.
            coinManager.loadCoinInfoFromServer(new ContentBuyDlgCoinInfoListener(this, false));
        }
    }

    /**
     * Records the shortage, sends the "direct" charge event, and queues the coin purchase screen
     * with the shortage message enabled. Nothing is sent if the Activity is finishing.
     */
    public static void showCoinLack(ContentBuyDlg dlg, MGOnlineContentsListItem item) {
        if (dlg.isActive()) {
            AnalyticsConfig.analyticsAction.sendEvent(
                    "coin",
                    "lack_of_coin",
                    dlg.contentId
            );
            // 課金促進ダイアログイベント
            dlg.sendChargeEvent(item, "direct");
            // コイン購入画面表示
            dlg.sendCoinPurchase(true, item);
        }
    }

    /**
     * コイン情報を取得してから、コイン不足時の処理を行うリスナで購入確認ダイアログを表示する
     */
    public void checkCoinsAndShow() {
        if (loadingMode) {
            showPurchaseDialog();
        } else {
            // Passing true makes the listener wrap the positive button, so the coin check runs
            // when the user taps it.
            coinManager.loadCoinInfoFromServer(new ContentBuyDlgCoinInfoListener(this, true));
        }
    }

    /** チャージカルテの取得・送信を行う */
    public final void sendChargeEvent(MGOnlineContentsListItem item, String type) {
        // These defaults are sent when the context is neither viewer Activity. The two checks are
        // independent, and each fills page, mode and rank from its own Activity type.
        String viewerAction = "";
        int currentPageNum = 0;
        String contentRank = "";

        // 試し読み
        if (context instanceof ReaderActivity) {
            ReaderActivity activity = (ReaderActivity) context;
            currentPageNum = activity.getCurrentPageNumber();
            viewerAction = activity.getViewerMode();
            contentRank = activity.getAdjustItemType(item);
        }
        if (context instanceof MGViewerActivity) {
            MGViewerActivity activity = (MGViewerActivity) context;
            currentPageNum = (int) activity.getCurrentPageId();
            viewerAction = activity.getViewerMode();
            contentRank = activity.getAdjustType(item);
        }

        AdjustEventParameter parameter = new AdjustEventParameter();
        parameter.setCallbackParam3(item.getContentsId());// product_id
        parameter.setCallbackParam4(item.getContentsType().name());// magazine or book
        parameter.setCallbackParam5(contentRank);
        parameter.setCallbackParam6(item.getSubtitle());
        parameter.setCallbackParam7(item.isAvailable() ? "0" : "1");
        parameter.setCallbackParam8(viewerAction);
        // This cast assumes AdjustAnalyticsConfig.adjustAction is an AdjustAnalyticsAction.
        parameter.setCallbackParam9(((AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction).getSecondsSincePreviewStart());
        parameter.setCallbackParam10(String.valueOf(currentPageNum));
        parameter.setCallbackParam11(type);
        parameter.setCallbackParam12(item.getBannerUrl());

        AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("viewer_action_charge", parameter);
    }

    /** ラストページ購入カルテの取得・送信 */
    public static void sendNextComicEvent(ContentBuyDlg dlg, MGOnlineContentsListItem item, String type) {

        int currentPageNum = 0;
        String viewerAction = "";
        String contentRank = "";
        String elapsedTime = "0";
        if (dlg.context instanceof ReaderActivity) {
            ReaderActivity activity = (ReaderActivity) dlg.context;
            elapsedTime = ((AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction).getSecondsSincePreviewStart();
            currentPageNum = activity.getCurrentPageNumber();
            viewerAction = activity.getViewerMode();
            contentRank = activity.getAdjustItemType(item);
        }
        if (dlg.context instanceof MGViewerActivity) {
            MGViewerActivity activity = (MGViewerActivity) dlg.context;
            elapsedTime = ((AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction).getSecondsSincePreviewStart();
            currentPageNum = (int) activity.getCurrentPageId();
            viewerAction = activity.getViewerMode();
            contentRank = activity.getAdjustType(item);
        }

        AdjustEventParameter parameter = new AdjustEventParameter()
                .setCallbackParam3(dlg.contentId)
                .setCallbackParam4(item.getContentsType().name())// magazine or book
                .setCallbackParam5(contentRank)
                .setCallbackParam6(item.getSubtitle())
                .setCallbackParam7(item.isAvailable() ? "0" : "1")//free or not
                .setCallbackParam8(viewerAction)
                .setCallbackParam9(elapsedTime)
                .setCallbackParam10(String.valueOf(currentPageNum))
                .setCallbackParam11(type)

                //コンテンツID（P3）と値のミラー（P12）
                .setCallbackParam12(dlg.contentId)
                //P5と値のミラー（P13）
                .setCallbackParam13(contentRank)
                //無料フラグ（P7）と値のミラー（P14）
                .setCallbackParam14(item.isAvailable() ? "0" : "1");

        AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("viewer_action_nextcomic", parameter);
    }

    /**
     * コイン購入画面を表示するメッセージを送信する
     */
    public final void sendCoinPurchase(boolean isShowCoinLackMessage, MGOnlineContentsListItem item) {
        Message message = new Message();
        message.what = MESSAGE_END_FUNCTION_COIN_COIN_PURCHASE;
        message.obj = isShowCoinLackMessage;
        // With no item, no Bundle is attached, and the handler's getData then yields an empty
        // Bundle, so the coin extra is null.
        if (item != null) {
            Bundle bundle = new Bundle();
            bundle.putString("KEY_CONTENT_COIN", item.getIssueDisplay());
            message.setData(bundle);
        }
        messageHandler.sendMessage(message);
    }
}
