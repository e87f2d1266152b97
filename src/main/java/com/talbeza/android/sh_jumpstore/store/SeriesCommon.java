/*
 * Drives opening a series episode for reading. It resolves the content item from
 * MGContentsManager's cache or a GetItemFromServerTask, chooses between opening it directly, using
 * a PPV rental right or spending coins, and finally hands the item to EpisodeViewerStarter. Most
 * steps are asynchronous: server callbacks move to the UI thread with runOnUiThread or the shared
 * handler, check activity.isFinishing(), and check the starter's abort flag, which the progress
 * dialog's cancel listener sets. The mutable fields currentItem, coinDialog and itemTask carry
 * state between those callbacks, and coinDialog and itemTask also act as busy guards against a
 * second flow. Error dialogs and cancel buttons report back through notifyViewerClosed or
 * onViewerStartFailed.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talbeza.android.sh_jumpstore.ExtendUriAction;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.coin.CoinLackDialog;
import com.talbeza.android.sh_jumpstore.coin.CoinPurchaseActivity;
import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.LastReadContentInfo;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.PpvManager;
import com.talbeza.android.sh_jumpstore.common.PpvRentalRight;
import com.talbeza.android.sh_jumpstore.common.PpvRights;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.common.WorksInfo;
import com.talbeza.android.sh_jumpstore.common.connect.WorksInfoConnect;
import com.talbeza.android.sh_jumpstore.facebook_analytics.FacebookAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.store.model.RentalWorkStatus;
import com.talbeza.android.sh_jumpstore.store.view.CoinConsumptionDialog;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerUtil;
import com.talbeza.android.sh_jumpstore.viewer.magazine.MGWebViewer;
import com.talbeza.android.util.DateUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * シリーズ・単巻に共通のUIとロジックをまとめたクラス。
 */
public class SeriesCommon {
    /**
     * These four managers are only passed through, in launchViewer, to
     * EpisodeViewerStarter.startViewer.
     */
    public SyncManager                             syncManager;
    public MGDownloadServiceManager                downloadServiceManager;
    public MGDownloadManager                       downloadManager;
    public MGFileManager                           fileManager;

    /**
     * An optional callback the activity may implement. The coin dialog's read path checks the
     * activity with instanceof and calls onRentalFinished when the work medal still has unread
     * progress.
     */
    public interface SeriesCommonInterface {
        void onRentalFinished();
        void setBusy(boolean busy);
    }
    /**
     * Non-null while a coin consumption dialog is shown. prepareBillingConfirm and
     * showCoinConsumptionDialog refuse to start while it is set, and each of the dialog's three
     * buttons clears it so the next episode tap can proceed.
     */
    public CoinConsumptionDialog coinDialog    = null;
    /**
     * Set while an item lookup against the server runs and cleared in its callback before billing
     * continues. Together with coinDialog, it blocks a second prepareBillingConfirm.
     */
    public GetItemFromServerTask itemTask;
    /**
     * The item the current flow is working on. Several callbacks, such as those in
     * purchaseSeriesItem and the coin dialog's read button, read this field instead of a captured
     * item, so it is assigned before dialogs and server calls start, and a later flow overwrites
     * it.
     */
    public MGOnlineContentsListItem currentItem = null;
    public String                seriesId      = null;
    /**
     * Exposed through isLoading and written only by setLoading. The flows set it true before
     * waiting on the server and false on abort or error.
     */
    public boolean               loading       = false;
    public MGDatabaseManager     databaseManager;
    public MGPurchaseContentsManager purchaseManager;
    public Activity              activity      = null;
    public CoinManager           coinManager;
    /**
     * Listener for the coin dialog buttons; while it is null nobody is told.
     */
    public OnCheckClickListener  checkClickListener;
    /**
     * Receives onViewerStartFailed when a start attempt ends without a viewer.
     * setShowViewerInterface also hands it to episodeViewerStarter.
     */
    public ExtendUriAction.ShowViewerInterface viewerInterface = null;
    /**
     * Optional; launchViewer skips it when it is null.
     */
    public OnStartViewer         startViewerListener;
    /**
     * Created on the constructing thread, so that thread needs a Looper. The runnables posted from
     * the rental-right callbacks run on that thread.
     */
    public Handler               handler = new Handler();
    /**
     * Owns the progress dialog and the abort flag that the cancel listeners set and every callback
     * polls.
     */
    public final EpisodeViewerStarter episodeViewerStarter;

    /**
     * Callbacks from the coin consumption dialog: onCancel2 fires when the user leaves for coin
     * purchase, and onConfirm fires when the dialog is closed with its negative button.
     */
    public interface OnCheckClickListener {
        void onConfirm();
        void onCancel2();
    };

    /**
     * Notified with the contents id of each item that is about to be sent to the viewer.
     */
    public interface OnStartViewer {
        void onStart(String episodeId);
    }

    /**
     * Stores the shared managers and the series id, and binds a new EpisodeViewerStarter to the
     * same activity. The viewer callback is not set here; setShowViewerInterface supplies it
     * later.
     */
    public SeriesCommon(Activity activity, MGDatabaseManager databaseManager, MGPurchaseContentsManager purchaseManager,
                        SyncManager syncManager, MGDownloadServiceManager downloadServiceManager, MGDownloadManager downloadManager,
                        MGFileManager fileManager, CoinManager coinManager, String seriesId) {
        this.activity = activity;
        this.databaseManager = databaseManager;
        this.purchaseManager = purchaseManager;
        this.syncManager = syncManager;
        this.downloadServiceManager = downloadServiceManager;
        this.downloadManager = downloadManager;
        this.fileManager = fileManager;
        this.coinManager = coinManager;
        this.seriesId = seriesId;
        episodeViewerStarter = new EpisodeViewerStarter(activity);
    }

    /**
     * Forwards to the shared WorksInfoConnect instance with this object's seriesId. The paging
     * values and the fixed false argument pass through unchanged, and results arrive only in the
     * listener.
     */
    public void requestEpisodeList(boolean isOffset, int sortOrder, int targetPage, WorksInfoConnect.GetWorksEpisodeListListener listener) {
        WorksInfoConnect.instance.getWorksEpisodeList(isOffset, seriesId, sortOrder, targetPage, false, listener);
    }

    /**
     * Entry point for tapping an episode. The seriesId here is the argument, not the field. A
     * non-null value makes startBillingFlow check first for an unpurchased PPV item.
     */
    public void openEpisode(String episodeId, WorksInfo.EpisodeData episodeData, String seriesId) {
        prepareBillingConfirm(episodeId, episodeData, seriesId);
    }

    public MGDatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Reads the field into a local once so that a concurrent setShowViewerInterface cannot null it
     * between the check and the call. With no callback set, nothing happens.
     */
    public final void notifyViewerClosed() {
        ExtendUriAction.ShowViewerInterface viewerInterface = this.viewerInterface;
        if (viewerInterface != null) {
            viewerInterface.onViewerStartFailed();
        }
    }

    /**
     * Offline devices get the connection error instead of this message. The message carries a
     * fixed detail code, and confirming it reports the start as failed.
     */
    public void showNoContentInfoError() {
        if (MGConnectionManager.isNetworkOffline()) {
            showConnectError();
            return;
        }

        String message = MGDialogManager.formatMessageWithDetail(activity.getString(R.string.error_msg_no_content_info), "L12");
        String buttonText = activity.getResources().getString(R.string.dialog_ok);

        MGDialogManager.showMessageDialog(activity, message, buttonText, new MGDialogManager.SingleBtnAlertDlgListener() {
            @Override
            public void onConfirm() {
                notifyViewerClosed();
            }
        });
    }

    /**
     * The shared connection-error dialog; its OK button reports the failed start through
     * notifyViewerClosed.
     */
    public void showConnectError() {
        String errorOfJsonMessage = activity.getString(R.string.connect_error_msg);
        String message = MGDialogManager.formatMessageWithDetail(errorOfJsonMessage, "L09");
        String buttonText = activity.getResources().getString(R.string.dialog_ok);
        MGDialogManager.showMessageDialog(activity, message, buttonText, new MGDialogManager.SingleBtnAlertDlgListener() {
            @Override
            public void onConfirm() {
                notifyViewerClosed();
            }
        });
    }

    /**
     * Both tap loggers send the same "coin" / "confirm_charge_coin_tap" event with the contents
     * id. They differ only in the label, which is "charge" or "cancel".
     */
    public final void logChargeCoinTap(String contentsId) {
        AnalyticsConfig.analyticsAction.sendEvent("coin", "confirm_charge_coin_tap", contentsId, "charge", null, null);
    }

    /**
     * Called from the coin dialog's close button only when that button reports a coin lack, and
     * from the coin lack dialog's cancel.
     */
    public final void logCoinCancelTap(String contentsId) {
        AnalyticsConfig.analyticsAction.sendEvent("coin", "confirm_charge_coin_tap", contentsId, "cancel", null, null);
    }

    public void setOnCheckClickListener(OnCheckClickListener l){
        checkClickListener = l;
    }

    public void setOnStartViewer(OnStartViewer l) {
        startViewerListener = l;
    }

    /**
     * Passing the callback on makes EpisodeViewerStarter and this class report to the same
     * listener. Set it before opening an episode, because notifyViewerClosed does nothing while it
     * is null.
     */
    public void setShowViewerInterface(ExtendUriAction.ShowViewerInterface viewerInterface) {
        this.viewerInterface = viewerInterface;
        episodeViewerStarter.setViewerCallback(this.viewerInterface);
    }

    /**
     * Starts the purchase-or-open flow for one episode. A content id taken from episodeData wins
     * over episodeId. A cached item goes straight to startBillingFlow; otherwise
     * GetItemFromServerTask fetches it first.
     */
    public final void prepareBillingConfirm(final String episodeId, final WorksInfo.EpisodeData episodeData, final String seriesId) {

        // Busy guard: the flow proceeds only when no server lookup and no coin dialog is active. A
        // second tap while either is pending is rejected and reported as a failed start.
        if (!(itemTask == null && coinDialog == null)) {
            Log.e("PUBLIS", "SeriesCommon::prepareToBillingConfirmMessage() mDoTask is exist.");
            notifyViewerClosed();
            return;
        }

        final String targetContentId;
        if (episodeData != null) {
            targetContentId = episodeData.getContentsId();
        } else {
            targetContentId = episodeId;
        }

        // A cached item skips the network. startBillingFlow handles a null item, whether cached or
        // fetched, by showing the no-content error.
        MGOnlineContentsListItem item = MGContentsManager.findItem(targetContentId);
        if (item != null) {
            startBillingFlow(item, episodeData, seriesId);
            return;
        }

        // サーバにアクセスして情報を取得
        itemTask = new GetItemFromServerTask(activity, targetContentId, purchaseManager, new GetItemFromServerListener() {
            @Override
            public void onContentsItemLoaded(MGOnlineContentsListItem item) {
                // Cleared before continuing so that the re-entry through startPurchase passes the
                // busy guard.
                itemTask = null;
                startBillingFlow(item, episodeData, seriesId);
            }
        });
        itemTask.execute();
    }

    /**
     * Decides how to proceed with a resolved item. When a seriesId is given, anything but an
     * unpurchased PPV item restarts through startPurchase with a null series, so the second pass
     * reaches the checks further down. Non-free downloadable items go through the rental-right
     * query, and everything else goes straight to checkRentalAndOpen.
     */
    public final void startBillingFlow(final MGOnlineContentsListItem item, final WorksInfo.EpisodeData episodeData, String seriesId) {
        if (activity.isFinishing()) {
            return;
        }

        // 購入済みでないPPV作品のみ、そのまま課金確認へ進む
        boolean ppvOnSell = false;

        // Example: seriesId "S" with a purchased PPV item gives ppvOnSell false, so
        // startPurchase("S", episodeData) re-enters prepareBillingConfirm with a null seriesId.
        // With episodeData set, the same episode is looked up again; without it, "S" itself
        // becomes the looked-up id.
        if (seriesId != null) {
            ppvOnSell = ((item != null)
                         && StoreUtils.isPpvWork(item) && !item.isPurchased());
        }

        if(!ppvOnSell && seriesId != null){
            startPurchase(seriesId, episodeData);
            return;
        }

        // Reached with a null seriesId or with an unpurchased PPV item. A null item here means
        // nothing could be resolved.
        if (item == null) {
            Log.e("PUBLIS", "SeriesCommon::prepareToBillingConfirmMessage() item is null.");
            showNoContentInfoError();
            return;
        }
        else if (!item.isFree() && item.allowsDownload()) {
            setLoading(true);
            // The cancel listener is installed only when no progress dialog exists yet. Cancelling
            // does not stop the request; it only sets the abort flag that every later callback in
            // this flow checks before unwinding.
            if (! episodeViewerStarter.hasProgressDialog()) {
                episodeViewerStarter.setProgressCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        episodeViewerStarter.setAbortRequested(true);
                    }
                });
            }
            // Stored before the request because the coin dialog's read path and the error dialogs
            // read currentItem later.
            currentItem = item;
            episodeViewerStarter.showProgressDialog();

            // 作品のレンタル権を取得
            purchaseManager.requestPpvRentalRight(item.getBannerUrl(), new PpvManager.GetPpvRentalRightListener() {
                @Override
                public void onPpvRentalRightsReceived(final int result, final List<PpvRentalRight> rights) {
                    // All handling of the rights, including dialogs and database updates, runs
                    // inside runOnUiThread.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (activity.isFinishing()) {
                                return;
                            }
                            // Abort unwinding: clear the flag so the next flow starts clean, drop
                            // the progress dialog, clear loading, and report the start as failed.
                            // The later callbacks repeat the same four steps.
                            if (episodeViewerStarter.isAbortRequested()) {
                                episodeViewerStarter.setAbortRequested(false);
                                episodeViewerStarter.dismissProgressDialog();
                                setLoading(false);
                                notifyViewerClosed();
                                return;
                            }
                            // エラー発生
                            if (result != 0) {
                                showErrorDialog(SeriesCommon.this, result);
                                setLoading(false);
                                return;
                            }
                            else if (rights == null) {
                                showErrorDialog(SeriesCommon.this, -1);
                                setLoading(false);
                                return;
                            }
                            else {
                                // Looks for a right whose content id equals this item's id. Only
                                // the first match is acted on, and the method returns right after
                                // it, even while a next-content lookup is still pending.
                                for (PpvRentalRight right : rights) {
                                    final String rentalContentId = right.getContentId();
                                    if (rentalContentId != null && rentalContentId.equals(item.contentsId)) {
                                        // Example: the rights hold item "E5" and the stored status
                                        // names "E5" as the reading item, so the next item is
                                        // looked up and the status is rewritten with it before
                                        // launching. Any other status, or none, launches straight
                                        // away.
                                        final RentalWorkStatus status = databaseManager.getRentalWorkStatus(item.getBannerUrl());
                                        if (status == null) {
                                            launchViewer(item, -2);
                                            return;
                                        }
                                        final String readingId = status.getContentsId();
                                        if(readingId != null && readingId.equals(item.contentsId)){
                                            StoreUtils.getNextContent2(purchaseManager, item, new StoreUtils.GetNextContentListener() {
                                                @Override
                                                public void onNextContent(final int result, final MGOnlineContentsListItem nextItem) {
                                                    if (activity.isFinishing()) {
                                                        return;
                                                    }
                                                    if (episodeViewerStarter.isAbortRequested()) {
                                                        episodeViewerStarter.setAbortRequested(false);
                                                        episodeViewerStarter.dismissProgressDialog();
                                                        setLoading(false);
                                                        notifyViewerClosed();
                                                        return;
                                                    }
                                                    if (result == 0) {
                                                        //nextItem=nullの場合あり
                                                        String nextContentId = null;
                                                        // nextItem may be null or non-downloadable; in that
                                                        // case the status gets null next ids and a next
                                                        // price of 0.
                                                        String nextStoreId = null;
                                                        int nextRentalPrice = 0;
                                                        if(nextItem != null && nextItem.allowsDownload()){
                                                            nextContentId = nextItem.contentsId;
                                                            // The next item's getCategory() value is what gets
                                                            // stored as the next rental price. getStoreKey
                                                            // derives the store id from the bracket text in the
                                                            // next item's title.
                                                            nextRentalPrice = nextItem.getCategory();
                                                            nextStoreId = getStoreKey(nextItem);
                                                        }

                                                        String itemId = item.getBannerUrl();
                                                        // The item's own getCategory() value is stored as
                                                        // its rental price, next to the next item's fields,
                                                        // all keyed by getBannerUrl().
                                                        databaseManager.updateRentalWorkStatus(itemId, item.contentsId, item.getCategory(), nextContentId, nextRentalPrice, nextStoreId);

                                                        launchViewer(item, -2);
                                                    }
                                                    else {
                                                        showErrorDialog(SeriesCommon.this, result);
                                                        setLoading(false);
                                                    }
                                                }
                                            });
                                        }
                                        else {
                                            launchViewer(item, -2);
                                        }

                                        return;
                                    }
                                }

                                // No right matches this item. With no stored status, or a status
                                // that names another item, the normal rental check runs without
                                // coin info. Only a status naming this very item leads to the coin
                                // and medal check.
                                final RentalWorkStatus status = databaseManager.getRentalWorkStatus(item.getBannerUrl());
                                if (status == null) {
                                    episodeViewerStarter.dismissProgressDialog();
                                    setLoading(false);
                                    checkRentalAndOpen(item, episodeData, (CoinInfo)null);
                                }
                                else {
                                    final String readingId = status.getContentsId();
                                    if(readingId != null && readingId.equals(item.contentsId)){
                                        // 今読んでいるものを購入しようとしている
                                        coinManager.loadCoinInfoFromServer(new CoinManager.GetCoinInfoListener() {
                                            @Override
                                            public void onCoinInfo(final CoinManager.CoinManagerResponse response, final CoinInfo coinInfo) {
                                                if (activity.isFinishing()) {
                                                    return;
                                                }
                                                if (episodeViewerStarter.isAbortRequested()) {
                                                    episodeViewerStarter.setAbortRequested(false);
                                                    episodeViewerStarter.dismissProgressDialog();
                                                    setLoading(false);
                                                    notifyViewerClosed();
                                                    return;
                                                }
                                                if(response == null){
                                                    showErrorDialog(SeriesCommon.this, -1);
                                                    setLoading(false);
                                                    return;
                                                }

                                                final int result = response.getCode();
                                                if(result != 0){
                                                    showErrorDialog(SeriesCommon.this, result);
                                                    setLoading(false);
                                                    return;
                                                }

                                                // The response must be RESULT_OK with non-null coin
                                                // info. Anything else after a zero code falls
                                                // through to the generic -1 error below.
                                                if(response.getResult() == CoinManager.CoinManagerResult.RESULT_OK && coinInfo != null){

                                                    // A medal with non-zero progress leads to
                                                    // requestPpvRental, with the medal id as mustReadId.
                                                    // No medal, or a progress of 0, falls back to
                                                    // checkRentalAndOpen with the fetched coin info, so
                                                    // the coin dialog does not need to load it again.
                                                    final CoinInfo.WorkMedalInfo medalInfo = coinInfo.findWorkMedal(item.getBannerUrl());
                                                    if(medalInfo == null){
                                                        episodeViewerStarter.dismissProgressDialog();
                                                        setLoading(false);
                                                        checkRentalAndOpen(item, episodeData, coinInfo);
                                                        return;
                                                    }

                                                    final int unreadLineup = medalInfo.getProgress();
                                                    if (unreadLineup == 0){
                                                        episodeViewerStarter.dismissProgressDialog();
                                                        setLoading(false);
                                                        checkRentalAndOpen(item, episodeData, coinInfo);
                                                        return;
                                                    }

                                                    medalInfo.getMedalId();
                                                    // The next item is fetched first so that
                                                    // requestPpvRental can record it in the rental work
                                                    // status once the server accepts the rental.
                                                    StoreUtils.getNextContent2(purchaseManager, item, new StoreUtils.GetNextContentListener() {
                                                        @Override
                                                        public void onNextContent(final int result, final MGOnlineContentsListItem nextItem) {
                                                            if (activity.isFinishing()) {
                                                                return;
                                                            }
                                                            if (episodeViewerStarter.isAbortRequested()) {
                                                                episodeViewerStarter.setAbortRequested(false);
                                                                episodeViewerStarter.dismissProgressDialog();
                                                                setLoading(false);
                                                                notifyViewerClosed();
                                                                return;
                                                            }
                                                            if(result == 0){

                                                                final String mustReadId = medalInfo.getMedalId();
                                                                // Passing false selects postPpvRentalRight rather
                                                                // than the sync variant, so requestPpvRental saves
                                                                // no rental right locally.
                                                                requestPpvRental(false, mustReadId, item, episodeData, coinInfo, nextItem);
                                                            }
                                                            else {
                                                                showErrorDialog(SeriesCommon.this, result);
                                                                setLoading(false);
                                                            }
                                                        }
                                                    });
                                                    return;
                                                }
                                                // Reached when the response code is 0 but the result
                                                // is not RESULT_OK, or coinInfo is null.
                                                showErrorDialog(SeriesCommon.this, -1);
                                                setLoading(false);
                                            }
                                        });
                                    }
                                    else{
                                        episodeViewerStarter.dismissProgressDialog();
                                        setLoading(false);
                                        checkRentalAndOpen(item, episodeData, (CoinInfo)null);
                                    }
                                }
                            }
                        }
                    });
                }
            });
        }
        else {
            // Free or non-downloadable items skip the rental-right query.
            checkRentalAndOpen(item, episodeData, (CoinInfo)null);
        }
    }

    /**
     * 中断されたPPV・レンタル権の状態を確認し、作品を開くかコイン消費ダイアログを出す。
     * @param item 対象の商品
     */
    public final void checkRentalAndOpen(final MGOnlineContentsListItem item, final WorksInfo.EpisodeData episodeData, final CoinInfo coinInfo) {
        // Example: a stored rights id "42" becomes 42 and, with a content id present, the
        // interrupted item is handled first. "abc" fails to parse, stays -1, and the canceled
        // record is ignored here.
        final String canceledPpvId = ViewerUtil.getCanceledPpvContentId(databaseManager);
        String canceledPpvRightsId = ViewerUtil.getCanceledPpvRightsId(databaseManager);
        // 数値に変換できなければ-1とする
        int canceledPpvRightsIdInt = -1;
        if(canceledPpvRightsId != null){
            try{
                canceledPpvRightsIdInt = Integer.valueOf(canceledPpvRightsId);
            }catch(NumberFormatException e){
                e.printStackTrace();
                canceledPpvRightsIdInt = -1;
            }
        }
        // The requested item's id is passed as the target so that openViewerInThread can tell
        // whether the user is reopening the interrupted item itself.
        if (canceledPpvId != null && canceledPpvRightsIdInt != -1) {
            openViewerInThread(canceledPpvId, item.contentsId, null, canceledPpvRightsIdInt, null, -2);
            return;
        }

        // A null number or a free item skips the rights lookup entirely; every other item needs a
        // local right id.
        if (item.getNumber() != null
            && ! item.isFree()) {
            int ppvId = databaseManager.getRightId(item.getContentsId());

            // -1 means no right is stored for these contents, so coins must be spent through the
            // dialog.
            if (ppvId == -1) {
                showCoinConsumptionDialog(episodeData, item, coinInfo);
                return;
            }
            else {
                // Offline, only an item that is both purchased and downloaded can open, and the
                // locally stored rental right decides whether it has expired.
                if (MGConnectionManager.isNetworkOffline()) {
                    // オフラインの場合
                    if (!item.isPurchasedAndDownloaded()) {
                        showConnectError();
                    }
                    else {
                        PpvRentalRight ppvRentalRight = databaseManager.getPpvRentalRight(item.getContentsId());
                        Date endDate = ppvRentalRight.getRentalStopDate();
                        // compareTo yields 1 only when the current Tokyo time is after the stop
                        // date. A null stop date never expires, and an equal time still opens.
                        if (endDate != null && DateUtils.currentTokyoDate().compareTo(endDate) == 1) {
                            // レンタル期限切れ
                            completeRentalAndOpen(item, episodeData, coinInfo);
                            return;
                        }
                        Date rentalDate = ppvRentalRight.getRentalStartDate();
                        // A missing start date is replaced by the current time before
                        // updateRentalDate records it.
                        Date updateDate = rentalDate == null ? new Date() : rentalDate;
                        purchaseManager.updateRentalDate(item, updateDate);

                        openContentItem(item);
                        return;
                    }
                }
                else {
                    // Online, the server's copy of the right is fetched by index, so its start
                    // date is the one recorded.
                    setLoading(true);
                    if (! episodeViewerStarter.hasProgressDialog()) {
                        episodeViewerStarter.setProgressCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                episodeViewerStarter.setAbortRequested(true);
                            }
                        });

                    }
                    episodeViewerStarter.showProgressDialog();
                    purchaseManager.requestPpvRentalRightByIndex(ppvId, new PpvManager.GetPpvRentalRightListener() {
                        @Override
                        public void onPpvRentalRightsReceived(final int result, final List<PpvRentalRight> rights) {
                            // Posted through the shared handler, so it runs on the thread that
                            // built this object. A non-zero result takes the same path as an
                            // expired rental.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // エラー発生
                                    if(result != 0){
                                        completeRentalAndOpen(item, episodeData, coinInfo);
                                        return;
                                    }
                                    // Only the first returned right's start date is used.
                                    purchaseManager.updateRentalDate(item, rights.get(0).getRentalStartDate());
                                    openContentItem(item);
                                }
                            });
                        }
                    });
                }
            }
        }
        else {
            // Offline, free or unnumbered items show the connection error instead of opening.
            if (MGConnectionManager.isNetworkOffline()) {
                showConnectError();
                return;
            }
            openContentItem(item);
        }
    }

    /**
     * レンタル権を取得または登録し、結果に応じて作品を開く。
     */
    public final void requestPpvRental(final boolean rentalFlg, final String mustReadId, final MGOnlineContentsListItem item,
                                  final WorksInfo.EpisodeData episodeData, final CoinInfo coinInfo, final MGOnlineContentsListItem nextItem) {
        // The listener first updates the database on the callback's thread, then moves to the UI
        // thread for dialogs and launching.
        PpvManager.PostPpvRentalRightListener listener = new PpvManager.PostPpvRentalRightListener() {
            @Override
            public void onPpvRentalRightPosted(final int result, final PpvRentalRight right) {
                // Both 0 and -26 count as having the rental. The work status is rewritten with
                // this item and the next one, and the work's unread count is reset to 0.
                if((result == 0) || (result == -26)){

                    String id = item.getBannerUrl();
                    String contentId = item.contentsId;
                    int rentalPrice = item.getCategory();

                    String nextContentId = null;
                    String nextStoreId = null;
                    int nextRentalPrice = 0;
                    if(nextItem != null && nextItem.allowsDownload()){
                        nextContentId = nextItem.contentsId;
                        nextRentalPrice = nextItem.getCategory();
                        nextStoreId = getStoreKey(nextItem);
                    }
                    databaseManager.updateRentalWorkStatus(id, contentId, rentalPrice, nextContentId, nextRentalPrice,
                            nextStoreId);

                    databaseManager.updateUnreadCount(item.getBannerUrl(), 0);
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // checkCoinInfo runs before the finishing and abort checks, so the coin
                        // refresh happens even when the flow is abandoned.
                        checkCoinInfo(SeriesCommon.this);
                        if (activity.isFinishing()) {
                            return;
                        }
                        if (episodeViewerStarter.isAbortRequested()) {
                            episodeViewerStarter.setAbortRequested(false);
                            episodeViewerStarter.dismissProgressDialog();
                            setLoading(false);
                            notifyViewerClosed();
                            return;
                        }
                        // -28 drops back to checkRentalAndOpen with the same coin info; there, a
                        // paid numbered item with no stored right reaches the coin dialog.
                        if (result == -28) {
                            episodeViewerStarter.dismissProgressDialog();
                            setLoading(false);
                            checkRentalAndOpen(item, episodeData, coinInfo);
                            return;
                        }

                        // With rentalFlg, -26 saves the returned right and opens the viewer. It
                        // then posts the content_rental_already notice through the handler, so the
                        // notice is queued after the launch has started.
                        if (rentalFlg && (-26 == result)) {
                            MGDatabaseManager manager = databaseManager;
                            item.getContentsId();
                            ViewerUtil.beforeRentalRightUpdate();
                            databaseManager.saveRentalRight(item.getContentsId(), item.getBannerUrl(), right.getRightId(), right.getRentalStartDate(), right.getRentalStopDate());
                            launchViewer(item, -2);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    MGDialogManager.showMessageDialog(activity, activity.getString(R.string.content_rental_already),
                                                                      activity.getString(R.string.MGV_DLG_LABEL_OK),
                                                                      new MGDialogManager.SingleBtnAlertDlgListener() {

                                        @Override
                                        public void onConfirm() {
                                        }
                                    });
                                }
                            });
                        }

                        else if ((result != 0) && (result != -26)) {
                            // Any other non-zero code is shown as an error. Loading is cleared
                            // here because showErrorDialog does not touch it.
                            showErrorDialog(SeriesCommon.this, result);
                            setLoading(false);
                        }
                        else if (right == null) {
                            // A success code with no right object is treated as a generic failure.
                            showErrorDialog(SeriesCommon.this, -1);
                            setLoading(false);
                        }
                        else {
                            // Only the sync variant stores the right locally; both variants then
                            // open the item.
                            if(rentalFlg){
                                MGDatabaseManager manager = databaseManager;
                                item.getContentsId();
                                ViewerUtil.beforeRentalRightUpdate();
                                databaseManager.saveRentalRight(item.getContentsId(), item.getBannerUrl(), right.getRightId(), right.getRentalStartDate(), right.getRentalStopDate());
                            }
                            launchViewer(item, -2);
                        }
                    }

                });
            }
        };
        // Both posts share the same listener; only the call differs.
        if(rentalFlg){
            purchaseManager.postPpvRentalRightSync(item.getBannerUrl(), item.contentsId, mustReadId, listener);
        }else{
            purchaseManager.postPpvRentalRight(item.getBannerUrl(), item.contentsId, mustReadId, listener);
        }
    }

    /**
     * Returns null when the item has no title; otherwise StoreUtils.extractBracketText derives the
     * key from the title.
     */
    public final String getStoreKey(MGOnlineContentsListItem nextItem) {
        String title = nextItem.getTitle();
        if(title == null){
            return null;
        }
        return StoreUtils.extractBracketText(title);
    }

    /**
     * レンタル期限切れの作品を削除し、期限切れを通知してからコイン消費ダイアログを出す。
     */
    public final void completeRentalAndOpen(final MGOnlineContentsListItem item, final WorksInfo.EpisodeData episodeData, final CoinInfo coinInfo) {
        MGDatabaseManager databaseManager = this.databaseManager;

        ViewerUtil.deleteDownloadedContent(purchaseManager, item.getContentsId());
        episodeViewerStarter.dismissProgressDialog();
        setLoading(false);

        String rentalExpirationMessage = String.format(activity.getString(R.string.content_rental_finished), item.getTitle());
        MGDialogManager.showMessageDialog(activity, rentalExpirationMessage, activity.getString(R.string.MGV_DLG_LABEL_OK), new MGDialogManager.SingleBtnAlertDlgListener() {
            @Override
            public void onConfirm() {
                showCoinConsumptionDialog(episodeData, item, coinInfo);
            }
        });
    }

    /**** UI ****/
    public final void showCoinConsumptionDialog(final WorksInfo.EpisodeData episodeData, final MGOnlineContentsListItem item, final CoinInfo coinInfo){
        // 既にダイアログを表示中
        if (coinDialog != null) {
            // A second request while a dialog is open is rejected and reported as a failed start.
            Log.e("PUBLIS", "SeriesCommon::requestShowBillingConfirmMessage() is show.");
            notifyViewerClosed();
            return;
        }

        CoinConsumptionDialog.DialogOnClickListener listener = new CoinConsumptionDialog.DialogOnClickListener() {

            /**
             * 読むボタン
             */
            @Override
            public void onPositiveClicked() {

                // The null check makes the read button act only once. coinDialog is cleared first
                // so that later flows are not blocked.
                if(coinDialog != null){
                    coinDialog = null;

                    // Free or unnumbered items open at once, with the last read page reset.
                    if ((item.getNumber() == null)
                        || item.isFree()) {
                        databaseManager.resetLastReadPage(item);
                        launchViewer(item, -2);
                        return;
                    }

                    // For downloadable items, the decision uses currentItem, set when the dialog
                    // was built, and the stored rental status of its work.
                    if(item.allowsDownload()){
                        final WorksInfo.EpisodeData targetEpisodeData = episodeData;

                        final MGOnlineContentsListItem targetItem = currentItem;
                        if(targetItem == null){
                            notifyViewerClosed();
                            return;
                        }

                        final RentalWorkStatus status = databaseManager.getRentalWorkStatus(targetItem.getBannerUrl());

                        // When the stored status names this item, the coin info is reloaded and
                        // the work medal checked before buying.
                        if (status != null && status.getContentsId() != null
                            && status.getContentsId().equals(currentItem.contentsId)) {

                            if (! episodeViewerStarter.hasProgressDialog()) {
                                episodeViewerStarter.setProgressCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        episodeViewerStarter.setAbortRequested(true);
                                    }
                                });
                            }
                            episodeViewerStarter.showProgressDialog();
                            setLoading(true);
                            coinManager.loadCoinInfoFromServer(new CoinManager.GetCoinInfoListener() {
                                @Override
                                public void onCoinInfo(final CoinManager.CoinManagerResponse response, final CoinInfo coinInfo) {
                                    if (activity.isFinishing()) {
                                        return;
                                    }
                                    if (episodeViewerStarter.isAbortRequested()) {
                                        episodeViewerStarter.setAbortRequested(false);
                                        episodeViewerStarter.dismissProgressDialog();
                                        setLoading(false);
                                        notifyViewerClosed();
                                        return;
                                    }
                                    if(response == null){
                                        showErrorDialog(SeriesCommon.this, -1);
                                        setLoading(false);
                                        return;
                                    }

                                    final int result = response.getCode();
                                    if(result != 0){
                                        showErrorDialog(SeriesCommon.this, result);
                                        setLoading(false);
                                        return;
                                    }

                                    // As in startBillingFlow, no medal or zero progress leads to
                                    // purchaseSeriesItem. Non-zero progress skips the purchase and
                                    // shows the can_rental_without_coin notice instead.
                                    if(response.getResult() == CoinManager.CoinManagerResult.RESULT_OK && coinInfo != null){

                                        CoinInfo.WorkMedalInfo medalInfo = coinInfo.findWorkMedal(currentItem.getBannerUrl());
                                        if(medalInfo == null){
                                            purchaseSeriesItem(targetEpisodeData, coinInfo);
                                            return;
                                        }

                                        final int unreadLineup = medalInfo.getProgress();
                                        if (unreadLineup == 0){
                                            purchaseSeriesItem(targetEpisodeData, coinInfo);
                                            return;
                                        }

                                        setLoading(false);
                                        episodeViewerStarter.dismissProgressDialog();
                                        // The activity is told through SeriesCommonInterface only
                                        // when it implements that interface.
                                        if (activity instanceof SeriesCommonInterface) {
                                            SeriesCommonInterface callback = (SeriesCommonInterface) activity;
                                            callback.onRentalFinished();
                                        }
                                        final String presentRentalNotice = activity.getString(R.string.can_rental_without_coin);
                                        final String positiveButton     = activity.getString(R.string.MGV_DLG_LABEL_OK);
                                        MGDialogManager.showMessageDialog(activity, presentRentalNotice, positiveButton, new MGDialogManager.SingleBtnAlertDlgListener() {

                                            @Override
                                            public void onConfirm() {
                                                notifyViewerClosed();
                                            }
                                        });
                                        return;
                                    }
                                    showErrorDialog(SeriesCommon.this, -1);
                                    setLoading(false);
                                }
                            });
                            return;
                        }

                        // A status for another item, or no status, buys without episode data or
                        // coin info.
                        purchaseSeriesItem((WorksInfo.EpisodeData) null, (CoinInfo) null);
                    }
                    else{
                        // Non-downloadable items buy directly with what the dialog was given.
                        purchaseSeriesItem(episodeData, coinInfo);
                    }
                }
            }

            /**
             * コイン購入ボタン
             */
            @Override
            public void onCoinPurchaseClicked() {
                // Leaving for the coin purchase screen counts as a cancel for checkClickListener.
                // The start is reported as failed because no viewer opens.
                if(checkClickListener != null){
                    checkClickListener.onCancel2();
                }
                logChargeCoinTap(item.contentsId);

                Intent i = new Intent();

                if (activity != null && activity instanceof SeriesRentalActivity) {
                    ((SeriesRentalActivity) activity).trackDetailAction("other", "");
                }

                // The extras ask the coin screen to show the lack message, and pass the item's
                // getIssueDisplay() value as the content coin.
                i.putExtra("KEY_SHOW_COIN_LACK_MESSAGE", true);
                i.putExtra("KEY_CONTENT_COIN", item.getIssueDisplay());
                i.setClass(activity.getApplicationContext(), CoinPurchaseActivity.class);
                activity.startActivity(i);

                // Cleared so the busy guards do not reject the next episode tap.
                coinDialog = null;
                ExtendUriAction.ShowViewerInterface viewerInterface = SeriesCommon.this.viewerInterface;
                if(viewerInterface != null){
                    viewerInterface.onViewerStartFailed();
                }

                if (activity != null && activity instanceof SeriesActivity) {
                    ((SeriesActivity) activity).trackCurrentWorkAction("other", "");
                }
            }

            /**
             * 閉じるボタン
             */
            @Override
            public void onNegativeClicked(boolean isCoinLacking) {
                // The cancel tap is only logged when the dialog reports a lack of coins.
                if (isCoinLacking) {
                    logCoinCancelTap(item.contentsId);
                }
                // Cleared before notifying, so the listeners may start a new flow at once.
                coinDialog = null;
                notifyViewerClosed();

                if (checkClickListener != null) {
                    checkClickListener.onConfirm();
                }
            }
        };

        // Set before the title parsing so that the read button's callbacks find the item.
        currentItem = item;
        String episodeTitle;
        String episodeNumber;
        // Without episodeData, the number is cut from the item title. Example: "[12]Kickoff" gives
        // number "12" and subtitle "Kickoff"; a title without both brackets keeps the whole title
        // and a null number. With episodeData, its title fills both fields.
        if (episodeData == null) {
            episodeTitle = item.getTitle();
            int offset = episodeTitle.indexOf("[");
            int endpoint = episodeTitle.indexOf("]");
            if(offset >= 0 && endpoint >= 0){
                episodeNumber = episodeTitle.substring(offset + 1, endpoint);
                episodeTitle = episodeTitle.substring(endpoint + 1);

            }
            else{
                episodeNumber = null;
            }
        }
        else {
            episodeNumber = episodeData.getTitle();
            episodeTitle = episodeData.getTitle();
        }

        final Resources res = activity.getApplicationContext().getResources();
        CoinConsumptionDialog.Builder builder =
            (new CoinConsumptionDialog.Builder(activity))
                .setEpisodeNumber(episodeNumber)
                .setSubtitle(episodeTitle)
                .setDialogTitle(String.format(res.getString(R.string.coin_dialog_series_purchase_title), item.getArtist()))
                .setOwnCoinText(res.getString(R.string.coin_dialog_own_text))
                .setNegativeButtonText(res.getString(R.string.coin_dialog_cancel_button))
                .setPositiveButtonText(res.getString(R.string.coin_dialog_read_button))
                .setListener(listener)
                .setCoinLackTitleText(res.getString(R.string.coin_dialog_coin_lack_title))
                .setCoinPurchaseButtonText(res.getString(R.string.coin_dialog_coin_purchase_button))
                .setAnimationResourcesId(R.style.EpisodeDetailViewAnimation);
        Context context = activity.getApplicationContext();
        // MGDialogManager shows the dialog built above and returns it, and the item is attached to
        // that instance.
        coinDialog = MGDialogManager.showCoinConsumptionDialog(builder);

        // Captured so that a late coin response can tell whether this dialog is still the current
        // one. If it was closed or replaced, coinDialog differs and the update is skipped.
        final CoinConsumptionDialog dialog = coinDialog;
        coinDialog.setContentsItem(item);
        // Without coin info, the read button stays disabled until the server returns RESULT_OK
        // with code 0. A failed load leaves it disabled and only logs.
        if (coinInfo == null) {
            coinDialog.setPositiveEnabled(false);

            coinManager.loadCoinInfoFromServer(new CoinManager.GetCoinInfoListener() {

                @Override
                public void onCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo coinInfo) {
                    if ((response != null) && (coinInfo != null)) {

                        if (activity.isFinishing()) {
                            return;
                        }

                        if (coinDialog != dialog) {
                            return;
                        }

                        if (response.getResult() == CoinManager.CoinManagerResult.RESULT_OK
                            && response.getCode() == 0) {
                            coinDialog.setOwnCoinValue(coinInfo.getFormattedTotalCoins());
                            coinDialog.setPositiveEnabled(true);
                        }
                    } else {
                        Log.e("PUBLIS", "SeriesCommon::requestShowBillingConfirmMessage onGetCoinInfo null");
                    }
                }
            });
        }
        else {
            coinDialog.setOwnCoinValue(coinInfo.getFormattedTotalCoins());
            coinDialog.setPositiveEnabled(true);
        }
    }

    /**
     * Buys the PPV right for currentItem by posting its contents id and number, behind a
     * cancelable progress dialog. The result code picks the outcome: -38 resolves through
     * openViewerInThread, 0 and -26 launch the viewer, -27 reloads the item before the error, and
     * any other code shows an error.
     */
    public final void purchaseSeriesItem(final WorksInfo.EpisodeData episodeData, final CoinInfo coinInfo) {

        final MGOnlineContentsListItem item = currentItem;
        if (item == null) {
            notifyViewerClosed();
            return;
        }

        setLoading(true);
        if (! episodeViewerStarter.hasProgressDialog()) {
            episodeViewerStarter.setProgressCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    episodeViewerStarter.setAbortRequested(true);
                }
            });
        }
        episodeViewerStarter.showProgressDialog();

        // PPV権利を登録し、結果に応じて作品を開く
        purchaseManager.postPpvRights(
                item.contentsId,
                item.getNumber(),
                new PpvManager.PostPpvRightsListener() {
                    @Override
                    public void onPpvRightsPosted(MGConnectionManager.MGResponse response, final PpvRights rights) {
                        // A null response clears loading and reports failure without showing a
                        // dialog.
                        if (response == null) {
                            setLoading(false);
                            notifyViewerClosed();
                            return;
                        }

                        // getResultCode turns the response's raw resultCode into the values
                        // switched on below.
                        final int result = MGConnectionManager.getResultCode(response.resultCode);
                        switch (result) {
                            // -38 passes the returned rights' content id, currentItem's id as the
                            // target, and the rights' content name and right id to
                            // openViewerInThread, where the user decides.
                            case -38:
                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (activity.isFinishing()) {
                                            return;
                                        }
                                        if (episodeViewerStarter.isAbortRequested()) {
                                            episodeViewerStarter.setAbortRequested(false);
                                            setLoading(false);
                                            episodeViewerStarter.dismissProgressDialog();
                                            notifyViewerClosed();
                                            return;
                                        }
                                        openViewerInThread(rights.getContentId(), currentItem.contentsId, rights.getContentName(), rights.getRightId(), null, -2);
                                    }
                                });
                                break;

                            case 0:
                            case -26:
                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (activity.isFinishing()) {
                                            return;
                                        }
                                        // For a positive number, the bought rights are recorded as
                                        // the canceled PPV. checkRentalAndOpen and verifyPpvRights
                                        // read that record back until something clears it.
                                        // Example: number "3" records it; "0" does not.
                                        if (Integer.valueOf(currentItem.getNumber()).intValue() > 0) {
                                            ViewerUtil.saveCanceledPpvRights(databaseManager, rights.getContentId(), rights.getRightId());
                                        }

                                        databaseManager.resetLastReadPage(currentItem);
                                        // The last read page is reset before the abort check, so
                                        // even an aborted open starts the item from the beginning
                                        // next time. Abort also calls checkCoinInfo.
                                        if (episodeViewerStarter.isAbortRequested()) {
                                            episodeViewerStarter.setAbortRequested(false);
                                            setLoading(false);
                                            checkCoinInfo(SeriesCommon.this);
                                            episodeViewerStarter.dismissProgressDialog();
                                            notifyViewerClosed();
                                            return;
                                        }
                                        launchViewer(currentItem, -2);
                                        // Turning the adjust-enabled flag on lets the next
                                        // checkCoinInfo callback send the purchase event, once.
                                        AdjustAnalyticsAction adjustAction2 = ((AdjustAnalyticsAction)AdjustAnalyticsConfig.adjustAction);
                                        adjustAction2.setAdjustEnabled(true);
                                    }
                                });

                                // Called on the callback's thread right after queuing the launch,
                                // so the balance refresh does not wait for the UI thread.
                                checkCoinInfo(SeriesCommon.this);
                                break;

                            // -27 reloads the item first: an item that is not saved is requested
                            // fresh, and a saved one is updated. The reloaded item replaces
                            // currentItem only on status 0, and the price-changed dialog appears
                            // in every case.
                            case -27:
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final String contentsId = currentItem.contentsId;

                                        // 商品情報を取り直してからエラーを表示する
                                        MGTaskManager.GetContentsListConnectionListener contentsListener = new MGTaskManager.GetContentsListConnectionListener() {
                                            @Override
                                            public void onContentsList(int status, String message) {
                                                MGOnlineContentsListItem reloadedItem = MGContentsManager.findItem(contentsId);
                                                if (status == 0 && reloadedItem != null) {
                                                    currentItem = reloadedItem;
                                                }
                                                showErrorDialog(SeriesCommon.this, result);
                                                setLoading(false);
                                            }
                                        };
                                        if (MGContentsManager.getSavedItem(contentsId) == null) {
                                            purchaseManager.requestContentsList(contentsId, contentsListener, true);
                                        }
                                        else {
                                            purchaseManager.requestContentsListUpdate(contentsId, contentsListener, true, false);
                                        }
                                    }
                                });
                                break;

                            default:
                                // showErrorDialog moves to the UI thread itself, so it is called
                                // here directly.
                                showErrorDialog(SeriesCommon.this, result);
                                setLoading(false);
                                break;
                        }
                    }
                }
        );
    }

    /**
     * Writes only the flag read by isLoading; it does not touch the progress dialog.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Opens an item the user chose while a PPV state was pending. page is passed through to
     * launchViewer unchanged, unlike the fixed -2 used elsewhere in this class.
     */
    public static void startViewer(final SeriesCommon common, final MGOnlineContentsListItem item, final int page) {

        final int modifiedViewType = page;

        // First records this item as the reading content of its work, keyed by getBannerUrl().
        common.purchaseManager.updateReadingContent(item.getBannerUrl(), item.contentsId);

        // 開こうとしている作品が中断中のレンタル作品であれば記録を消す
        String canceledContentsId = ViewerUtil.getCancelledRentalPpvContentId(common.databaseManager);
        if (canceledContentsId != null && canceledContentsId.equals(item.contentsId)) {
            ViewerUtil.clearCancelledRentalPpvContentId(common.databaseManager);
        }

        // currentItem is set here because the license check and the later launch read it rather
        // than the parameter.
        common.currentItem = item;
        // まだアイテムのライセンスをロードしていなければ取得
        if (common.purchaseManager.loadLicenseFor(common.currentItem.contentsId,
                                                   MGContentsManager.LoadLicenseSortMode.NONE) == null) {
            // With no license loaded, PPV rights are fetched first. A null rights array reports
            // failure; otherwise the viewer opens on the UI thread.
            common.purchaseManager.ppvManager.getPpvRights(new PpvManager.GetPpvRightsListener() {
                @Override
                public void onPpvRightsReceived(MGConnectionManager.MGResponse response, PpvRights[] rights) {
                    if (rights != null) {
                        common.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (common.activity.isFinishing()) {
                                    return;
                                }
                                common.launchViewer(common.currentItem, modifiedViewType);
                            }
                        });
                    }
                    else {
                        // 異常終了
                        common.notifyViewerClosed();
                    }
                }
            });
        }
        else {
            common.launchViewer(common.currentItem, modifiedViewType);
        }
    }

    /**
     * Refreshes the coin balance and, at most once per purchase, sends the purchase events. The
     * medal recovery check is scheduled for every response, even a failed one. The events need
     * both the adjust-enabled flag set by purchaseSeriesItem and a non-null currentItem.
     */
    public static void checkCoinInfo(final SeriesCommon common) {
        common.getCoinManager().loadCoinInfoFromServer(new CoinManager.GetCoinInfoListener() {

            @Override
            public void onCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo coinInfo) {

                (common.getCoinManager()).getMedalRecoveryCheckManager().scheduleRecoveryCheck();

                AdjustAnalyticsAction adjustAction = (AdjustAnalyticsAction)AdjustAnalyticsConfig.adjustAction;
                // The flag is cleared right after this check, so a second coin refresh before the
                // next purchase sends nothing.
                if (! adjustAction.getAdjustEnabled() || common.currentItem == null) {
                    return;
                }

                ((AdjustAnalyticsAction)AdjustAnalyticsConfig.adjustAction).setAdjustEnabled(false);
                final MGOnlineContentsListItem currentItem = common.currentItem;

                AdjustAnalyticsConfig.updateScreenName(common.activity);
                adjustAction = (AdjustAnalyticsAction)AdjustAnalyticsConfig.adjustAction;
                AdjustEventParameter adjustEventParameter = new AdjustEventParameter();
                adjustEventParameter.setCallbackParam4(currentItem.getContentsId());
                adjustEventParameter.setCallbackParam5(currentItem.getContentsType().name());
                adjustEventParameter.setPaymentTypeParam(AdjustAnalyticsConfig.getContentsType(currentItem));
                // Parameters 6 and 7 carry the category as text, and "0" for free or "1" for paid
                // items.
                adjustEventParameter.setCallbackParam6("" + currentItem.getCategory());
                adjustEventParameter.setCallbackParam7(currentItem.isFree() ? "0" : "1");
                adjustEventParameter.setCallbackParam8(AdjustAnalyticsConfig.screenName);
                // The balance fields come from the cached coin info and are left out when nothing
                // is cached. Example: 2 free and 5 bonus coins give parameter 10 the value "7",
                // with the purchased coins in parameter 9.
                CoinInfo coinInfo2 = common.coinManager.getCachedCoinInfo();
                if (coinInfo2 != null) {
                    adjustEventParameter.setCallbackParam9("" + coinInfo2.getPurchasedCoins());
                    int freeCoin = coinInfo2.getFreeCoins();
                    adjustEventParameter.setCallbackParam10("" + (coinInfo2.getBonusCoins() + freeCoin));
                }
                adjustEventParameter.setCallbackParam13(currentItem.getBannerUrl());
                // getFirstPpvPurchase picks between first_purchase_p and purchase_p; the flag is
                // marked before the event is sent.
                if (adjustAction.getFirstPpvPurchase()) {
                    adjustAction.markFirstPpvPurchase();
                    AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("first_purchase_p", adjustEventParameter); // 初回購入イベント
                } else {
                    AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("purchase_p", adjustEventParameter); // PPV購入イベント
                }

                Bundle params = new Bundle();
                params.putString("fb_content_type", "product");
                params.putString("fb_content_id", currentItem.contentsId);
                // The value from FacebookAnalyticsConfig.getContentId is parsed as a double and
                // logged as the purchase amount, with the contents id in the parameters.
                String productId = FacebookAnalyticsConfig.getContentId(currentItem);
                BigDecimal amount = BigDecimal.valueOf(Double.parseDouble(productId));
                FacebookAnalyticsConfig.action.logPurchase(amount, params);
            }
        });
    }

    /**
     * Shows the dialog for a failed result on the UI thread after dropping the progress dialog.
     * Every dialog's buttons, including cancel, end in notifyViewerClosed or onViewerStartFailed.
     * It never changes the loading flag, so callers clear it themselves.
     */
    public static void showErrorDialog(final SeriesCommon common, final int result) {
        common.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (common.activity.isFinishing()) {
                    return;
                }
                common.episodeViewerStarter.dismissProgressDialog();

                switch (result) {
                    case -28:
                        // コイン不足
                        final MGOnlineContentsListItem item = common.currentItem;

                        // Cancel logs the tap and reports failure. Purchase logs the tap, opens
                        // the coin screen with the item's getIssueDisplay() value, and reports
                        // failure.
                        MGDialogManager.showCoinLackDialog(common.activity, new CoinLackDialog.CoinLackDialogClickListener() {

                            @Override
                            public void onCancelled() {
                                common.logCoinCancelTap(item.contentsId);
                                common.notifyViewerClosed();
                            }

                            @Override
                            public void onPurchaseClicked() {
                                common.logChargeCoinTap(item.contentsId);

                                // チャージ画面へ遷移
                                Intent i = new Intent();
                                i.putExtra("KEY_SHOW_COIN_LACK_MESSAGE", true);
                                i.putExtra("KEY_CONTENT_COIN", item.getIssueDisplay());
                                i.setClass(common.activity.getApplicationContext(), CoinPurchaseActivity.class);
                                common.activity.startActivity(i);

                                ExtendUriAction.ShowViewerInterface viewerInterface = common.viewerInterface;
                                if (viewerInterface != null) {
                                    viewerInterface.onViewerStartFailed();
                                }
                            }
                        });
                        return;

                    case -27:
                        String message = common.activity.getString(R.string.contents_purchase_error_coin_price_changed);
                        String positiveButtonLabel = common.activity.getString(R.string.MGV_DLG_LABEL_OK);
                        MGDialogManager.showMessageDialog(common.activity, message, positiveButtonLabel, new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {

                            @Override
                            public void onConfirm() {
                                common.notifyViewerClosed();
                            }

                            @Override
                            public void onCancel() {
                                // A cancelled dialog takes the same path as OK.
                                onConfirm();
                            }
                        });
                        break;

                    case -17:
                        MGDialogManager.showVersionUpDialog(common.activity.getApplicationContext(), new MGDialogManager.SingleBtnAlertDlgListener() {
                            @Override
                            public void onConfirm() {
                                common.notifyViewerClosed();
                            }
                        });
                        break;

                    default:
                        String str = "";
                        // Other codes show content_fail_purchase, formatted with currentItem's
                        // title.
                        str = String.format(common.activity.getString(R.string.content_fail_purchase), common.currentItem.getTitle());

                        MGDialogManager.showMessageDialog(common.activity, str, common.activity.getString(R.string.MGV_DLG_LABEL_OK),
                                new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
                                    @Override
                                    public void onConfirm() {
                                        common.notifyViewerClosed();
                                    }

                                    @Override
                                    public void onCancel() {
                                        onConfirm();
                                    }
                                });
                        break;
                }
            }
        });
    }

    /**
     * Prefers the web viewer: when the item has a URL_LINK tag, MGWebViewer opens that URL and the
     * native start is reported as not happening. Otherwise the last read page is reset and the
     * viewer is launched at -2.
     */
    public final void openContentItem(MGOnlineContentsListItem item) {

        boolean openWebViewer = false;
        currentItem = item;
        if (currentItem != null) {
            String urlStr = currentItem.getFirstTagText(SLIM_CONFIG.TagGroupType.URL_LINK);
            if (urlStr != null) {
                MGWebViewer.openViewer(activity, currentItem, databaseManager, urlStr);
                openWebViewer = true;
            }
        }
        if (openWebViewer) {
            notifyViewerClosed();
            return;
        }

        databaseManager.resetLastReadPage(currentItem);

        launchViewer(currentItem, -2);
    }

    /**
     * Checks the stored canceled PPV against the server's rights. A failed request, no rights, or
     * a different first right clears the last viewed id and the canceled record and deletes the
     * downloaded content. The calling thread blocks on the latch until the rights callback runs.
     */
    public void verifyPpvRights() {
        // 中断中のPPVがサーバの権利と一致しなければ削除する
        String ppvId = ViewerUtil.getCanceledPpvContentId(databaseManager);
        if (ppvId == null) {
            return;
        }

        final String idx = ppvId;
        final CountDownLatch sync = new CountDownLatch(1);
        purchaseManager.ppvManager.getPpvRights(new PpvManager.GetPpvRightsListener() {
            @Override
            public void onPpvRightsReceived(final MGConnectionManager.MGResponse response, final PpvRights[] rights) {
                int res = MGConnectionManager.getResultCode(response.resultCode);
                if (res != 0) {
                    ViewerUtil.clearLastViewedContentId(databaseManager);
                    ViewerUtil.clearCanceledPpv(databaseManager);
                    // コンテンツを消す
                    purchaseManager.deleteDownloadContents(idx, new MGPurchaseContentsManager.DeleteDownloadContentsListener() {
                        @Override
                        public void onDeleteCompleted() {
                        }
                    });
                    sync.countDown();
                    return;
                }
                if ((rights != null) && rights.length > 0) {
                    // Only the first right is compared; a match keeps the record.
                    if(idx.equals(rights[0].getContentId())){
                        sync.countDown();
                        return;
                    }
                }
                ViewerUtil.clearLastViewedContentId(databaseManager);
                ViewerUtil.clearCanceledPpv(databaseManager);
                // コンテンツを消す
                purchaseManager.deleteDownloadContents(idx, new MGPurchaseContentsManager.DeleteDownloadContentsListener() {
                    @Override
                    public void onDeleteCompleted() {
                    }
                });
                sync.countDown();
            }
        });

        try {
            sync.await();
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 中断中のPPV作品を別スレッドで確認し、開くか取り消すかを利用者に選ばせる。
     * @param itemId 中断中の作品のコンテンツID
     */
    public final void openViewerInThread(final String itemId, final String targetId, final String contentId, final int rightsId, final WorksInfo.EpisodeData episodeData, final int arg) {
        // Offline, the connection error is shown before any thread is started.
        if (MGConnectionManager.isNetworkOffline()) {
            showConnectError();
            return;
        }
        Thread th = new Thread(new Runnable() {

            @Override
            public void run() {
                final MGOnlineContentsListItem item = purchaseManager.getOnlineContentsListItem(itemId);
                if (item == null) {
                    Log.e("PUBLIS", "SeriesCommon::can't get content data.");
                    notifyViewerClosed();
                    return;
                }

                // A matching id means no question is needed, and startViewer runs from this worker
                // thread.
                if (targetId.equals(itemId)) {
                    // 開こうとしている作品が中断中の作品と同じ
                    startViewer(SeriesCommon.this, item, arg);
                    return;
                }
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (activity.isFinishing()) {
                            return;
                        }
                        // The warning shows contentId, which the -38 path fills with the rights'
                        // content name; when it is null, the item's title is shown instead.
                        String contentName = contentId;
                        if(contentName == null){
                            contentName = item.getTitle();
                        }
                        MGDialogManager.showTwinButtonDialogWithCancel(activity, String.format(activity.getString(R.string.unread_ppv_content_warning), contentName),
                                activity.getString(R.string.unread_ppv_content_warning_dialog_yes),
                                activity.getString(R.string.unread_ppv_content_warning_dialog_no), false,
                                new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                                    @Override
                                    public void onResult(boolean isOk) {
                                        // Yes opens the interrupted item, with the same page value
                                        // arg.
                                        if (isOk) {
                                            startViewer(SeriesCommon.this, item, arg);
                                            return;
                                        }

                                        // With a name, as on purchaseSeriesItem's -38 path, the
                                        // rights to drop come from purchaseManager.getPpvRights().
                                        // Deletion of their downloads is requested once directly
                                        // and again when that completes. Then the rights are
                                        // deleted and the purchase is retried through
                                        // purchaseSeriesItem for currentItem.
                                        if(contentId != null){
                                            final PpvRights deleteRights = purchaseManager.getPpvRights();
                                            if (deleteRights == null) {
                                                notifyViewerClosed();
                                                return;
                                            }
                                            purchaseManager.deleteDownloadContents(deleteRights.getContentId(), new MGPurchaseContentsManager.DeleteDownloadContentsListener() {
                                                @Override
                                                public void onDeleteCompleted() {
                                                    purchaseManager.deleteDownloadContents(deleteRights.getContentId(), (MGPurchaseContentsManager.DeleteDownloadContentsListener) null);
                                                }
                                            });
                                            purchaseManager.deletePpvRights(
                                                deleteRights.getRightId(),
                                                new PpvManager.DeletePpvRightsListener() {
                                                    @Override
                                                    public void onPpvRightsDeleted(final MGConnectionManager.MGResponse response) {
                                                        // A null response is replaced by an empty MGResponse
                                                        // so that getResultCode still gets a value.
                                                        final int result = MGConnectionManager.getResultCode((response == null ? new MGConnectionManager.MGResponse() : response).resultCode);
                                                        if (result != 0) {
                                                            showErrorDialog(SeriesCommon.this, result);
                                                            return;
                                                        }
                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (activity.isFinishing()) {
                                                                    return;
                                                                }
                                                                if (episodeViewerStarter.isAbortRequested()) {
                                                                    episodeViewerStarter.setAbortRequested(false);
                                                                    episodeViewerStarter.dismissProgressDialog();
                                                                    notifyViewerClosed();
                                                                    return;
                                                                }

                                                                purchaseSeriesItem((WorksInfo.EpisodeData) null, (CoinInfo) null);
                                                            }
                                                        });
                                                    }
                                                });
                                        }
                                        else {
                                            // Without a name, the canceled record is cleared, and
                                            // the interrupted item's downloads and rightsId are
                                            // deleted. The purchase of targetId then restarts from
                                            // prepareBillingConfirm.
                                            ViewerUtil.clearCanceledPpv(databaseManager);
                                            purchaseManager.deleteDownloadContents(itemId, new MGPurchaseContentsManager.DeleteDownloadContentsListener() {

                                                @Override
                                                public void onDeleteCompleted() {
                                                    purchaseManager.deleteDownloadContents(itemId, (MGPurchaseContentsManager.DeleteDownloadContentsListener) null);
                                                }
                                            });
                                            purchaseManager.deletePpvRights(rightsId, new PpvManager.DeletePpvRightsListener() {
                                                @Override
                                                public void onPpvRightsDeleted(final MGConnectionManager.MGResponse response) {
                                                    final int result = MGConnectionManager.getResultCode((response == null ? new MGConnectionManager.MGResponse() : response).resultCode);
                                                    if (result != 0) {
                                                        SeriesCommon.showErrorDialog(SeriesCommon.this, result);
                                                        return;
                                                    }
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (activity.isFinishing()) {
                                                                return;
                                                            }
                                                            startPurchase(targetId, null);
                                                            return;
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onCancel() {
                                        // Dismissing the dialog counts as No.
                                        onResult(false);
                                    }
                                }
                        );
                    }
                });
            }
        });
        // The lookup thread runs at the lowest priority, and its dialogs are shown through
        // runOnUiThread.
        th.setPriority(Thread.MIN_PRIORITY);
        th.start();
    }

    /**
     * Restarts the billing flow with no series id, so startBillingFlow skips the unpurchased-PPV
     * check.
     */
    public void startPurchase(String episodeId, WorksInfo.EpisodeData episodeData) {
        prepareBillingConfirm(episodeId, episodeData, null);
    }

    /**
     * Hands the item to EpisodeViewerStarter with every manager and the series id.
     * startViewerListener hears of it first, and SeriesActivity hosts log a viewer action with
     * currentItem's id.
     */
    public void launchViewer(MGOnlineContentsListItem targetItem, int page) {
        if (startViewerListener != null) {
            startViewerListener.onStart(targetItem.getContentsId());
        }

        episodeViewerStarter.startViewer(databaseManager,
                               purchaseManager,
                               syncManager,
                               fileManager,
                               downloadServiceManager,
                               downloadManager,
                               targetItem,
                               page,
                               seriesId);

        final Activity a = activity;
        if (a != null && a instanceof SeriesActivity) {
            ((SeriesActivity) a).trackCurrentWorkAction(
                "viewer", currentItem.getContentsId());
        }
    }

    public CoinManager getCoinManager() {
        return coinManager;
    }

    /**
     * A non-empty target id opens that episode, passing the last read content id as the series id;
     * otherwise the last read content id goes through startPurchase. Example: target "E9" with
     * content "S1" calls openEpisode("E9", null, "S1").
     */
    public void resumeLastRead(LastReadContentInfo info) {
        String contentId = info.getContentsId();
        String targetId = info.getTargetContentsId();
        if (targetId != null && !targetId.equals("")) {
            openEpisode(targetId, null, contentId);
        }
        else {
            startPurchase(contentId, null);
        }
    }

    /**
     * サムネイルを読み込み、表示幅に合わせて高さを調整する。
     * @param context Glideに渡すContext
     * @param imageView 表示先
     * @param thumbnailUrl サムネイルのURL
     */
    public void loadThumbnail(Context context, final ImageView imageView, String thumbnailUrl) {
        // Loads the image through Glide, keeping the source image in the disk cache. Both listener
        // methods return true, which tells Glide the listener handled the event itself. A failure
        // therefore leaves the placeholder, and only bitmap drawables are set.
        Glide.with(context).load(thumbnailUrl)
            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
            .listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    return true;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    if (resource instanceof GlideBitmapDrawable) {
                        final Bitmap bitmap = ((GlideBitmapDrawable) resource).getBitmap();

                        int imageWidth = imageView.getWidth();
                        // The height follows the view's current width. Example: a 300 px wide view
                        // and a 400 x 600 bitmap give 300 * 600 / 400 = 450 px. A view not yet
                        // laid out has width 0 and gets height 0.
                        int imageHeight = (int)((float)imageWidth * bitmap.getHeight() / bitmap.getWidth());

                        ViewGroup.LayoutParams params= imageView.getLayoutParams();
                        params.height = imageHeight;
                        imageView.setLayoutParams(params);
                        imageView.setImageDrawable(resource);
                    }
                    return true;
                }
            })
            .placeholder(R.drawable.loading)
            .into(imageView);
    }

    /**
     * Copies each fetched episode's volume number, as text, onto its cached content item. Episodes
     * with no cached item are skipped, and a null or empty list does nothing. Example: volume 7
     * sets episode number "7".
     */
    public void updateEpisodeNumbers(List<WorksInfo.EpisodeData> fetchedEpisodeList) {
        if ((fetchedEpisodeList == null) || (fetchedEpisodeList.isEmpty())) {
            return;
        }

        final int length = fetchedEpisodeList.size();
        for (int i=0;i<length;i++) {
            WorksInfo.EpisodeData episode = fetchedEpisodeList.get(i);
            String episodeId = episode.getContentsId();
            MGOnlineContentsListItem item = MGContentsManager.findItem(episodeId);
            if (item == null) {
                continue;
            }

            String episodeNumber = String.valueOf(episode.getVolumeNumber());
            item.setEpisodeNumber(episodeNumber);
        }
    }

}
