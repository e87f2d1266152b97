package com.talbeza.android.sh_jumpstore.viewer.ibunko;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.InflateException;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.ViewAnimator;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_jumpstore.util.BookInfoUtils;
import com.talbeza.android.sh_jumpstore.util.StringUtils;
import com.talbeza.android.sh_jumpstore.viewer.common.BookMarkListItem;
import com.talbeza.android.sh_jumpstore.viewer.common.ContentBuyDlg;
import com.talbeza.android.sh_jumpstore.viewer.common.ContentToDummyActivity;
import com.talbeza.android.sh_jumpstore.viewer.common.EndFunctionUtils;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewMenuUtils;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerUtil;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.epub.FileSystemContainerUtils;
import com.talbeza.bookreader.BookPageView;
import com.talbeza.bookreader.container.Container;

import java.io.File;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * Reader screen state and helpers. Most methods touch views and handlers, so they run on the main
 * thread. Work from observers and callbacks is posted through mainHandler.
 */
public class ReaderActivity extends CustomActivity {

    /** Indicates an action to close the LoadingDialg. */
    public static final String DISMISS_LOADING_DIALOG_ACTION = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DISMISS_LOADING_DIALOG");
    /** Indicates an action to finish the Activity. */
    public static final String CLOSE_ACTIVITY_ACTION         = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_CLOSE_ACTIVITY");
    /** Indicates an action of error handilng. */
    public static final String DETECT_BAD_CONTENT_ACTION     = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_BAD_CONTENT");
    /** Indicates an undefined error detected. */
    public static final String DETECT_UNCERTAIN_ERROR_ACTION = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_UNCERTAIN_ERROR");

    /**
     * Delay in milliseconds before the bars are hidden on their own.
     */
    public int autoHideDelayMs = 2000;

    public int fadeOutDuration = 500;

    public Context context;
    public ViewAnimator topAnimator;
    public ViewAnimator bottomAnimator;
    public ViewAnimator extraAnimator;
    public ViewAnimator centerAnimator;
    public Button actionButton;
    public Button priceButton;
    public SeekBar pageSeekBar;
    public ProgressBar downloadProgressBar;
    public View loadingView;

    public boolean isPpvContent;
    public boolean isPpvRentalContent;

    public MGFileManager fileManager;

    public LinearLayout linearLayout = null;

    /** The reference to BookPageView instance for calling functions related display of the book contents */
    public BookPageView bookPageView;
    /** The container object that manages contents. */
    public Container container;
    /** Displaied content item */
    public MGOnlineContentsListItem contentsItem;
    public ContentBuyDlg buyDialog2 = null;
    public boolean contentBuyPending = false;

    public volatile EndFunctionUtils endFunctionUtils;
    public EndFunctionUtils.OnPreparePrContentFinishedListener onPreparePrContentFinishedListener;

    /** Whether the download connection is currently available. */
    public volatile boolean isConnected;

    public MGPurchaseContentsManager purchaseContentsManager15;
    public Observer contentObserver;

    public final Handler mainHandler;
    public final Handler delayHandler;
    public Runnable delayedRunnable;

    public volatile boolean isLookInside;

    /**
     * Toggles the bars and the view menu. Each ViewAnimator moves to its next child, so calling
     * this twice returns to the first state.
     */
    public void updateViews() {
        // show system bar
        if (!isMainMenuShown()) {
            topAnimator.showNext();
            bottomAnimator.showNext();
            if (isPpvOrComic()) {
                extraAnimator.showNext();
            }
        } else {
            // Menu was shown.
            delayHandler.removeCallbacks(delayedRunnable);
        }
        // show view menu
        if (!isPopupMenuShown()) {
            centerAnimator.showNext();
        }
    }

    public final void startViewIntent(Uri uri) {
        // for ACTION_VIEW
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

    /**
     * Syncs the page seek bar with pageNo, which counts from 1. Nothing happens when there is no
     * seek bar or when seeking is disabled for this item.
     */
    public void updateProgress(int pageNo) {
        if (pageSeekBar == null) {
            return;
        }
        if (ReaderUtils.isPageSeekDisabled(contentsItem)) {
            return;
        }
        // While the book is still being analysed, the page count is not final. The seek bar is
        // then disabled and a loading label is shown instead.
        if (!bookPageView.isAnalyzing()) {
            downloadProgressBar.setVisibility(View.GONE);
            pageSeekBar.setEnabled(true);

            int max = bookPageView.getTotalPageCount();
            // Zero and one page both give a max of 0, so the bar never gets a negative max.
            pageSeekBar.setMax(Math.max(0, max - 1));

            // Right-to-left books run the bar in reverse. With 10 pages, page 1 maps to progress 9
            // and page 10 maps to 0. Left-to-right page 1 maps to 0.
            if (isRightToLeft()) {
                pageSeekBar.setProgress(max - pageNo);
            } else {
                pageSeekBar.setProgress(pageNo - 1);
            }

            // show view menu
            showViewMenu(pageNo);

        } else {
            // The progress bar is already visible, so the loading label is already shown.
            // Returning here keeps a second label from being created on each call.
            if (downloadProgressBar.getVisibility() == View.VISIBLE) {
                // 既に表示されているのでなにもしない
                return;
            }
            downloadProgressBar.setVisibility(View.VISIBLE);
            pageSeekBar.setMax(0);
            pageSeekBar.setEnabled(false);
            // If the loading label cannot be built, the reader is closed rather than left without
            // a usable page display.
            try {
                loadingView = ViewMenuUtils.showLoadingLabel(context, -1, -1, pageSeekBar, loadingView);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                closeReader();
            } catch (NullPointerException e) {
                e.printStackTrace();
                closeReader();
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                closeReader();
            } catch (InflateException ex) {
                ex.printStackTrace();
                closeReader();
            }
        }
    }

    /**
     * When the manager reports online and updatable, opening waits until that state ends. The item
     * is then looked up and the reader is set up from the intent. An unknown contentId finishes
     * the activity.
     */
    public final void openItem(final String contentId, final Intent intent) {
        // オンラインの場合は、コンテンツが更新できる状態になるまで待つ（ミストギアと接続待ち）
        if (purchaseContentsManager15.isOnlineAndUpdatable()) {

            // The observer ignores notifications while the manager is still updatable. It
            // unregisters itself before doing any work, so setup runs only once.
            contentObserver = new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    if (purchaseContentsManager15.isOnlineAndUpdatable()) {
                        return;
                    }
                    // オブザーバを削除
                    purchaseContentsManager15.deleteObserver(contentObserver);
                    contentObserver = null;

                    contentsItem = MGContentsManager.findItem(contentId);
                    if (contentsItem == null) {
                        Log.e("PUBLIS", "ReaderActivity:setOpendItem item is null");
                        finish();
                        return;
                    }
                    initFromIntent(contentId, intent);
                }
            };
            purchaseContentsManager15.addObserver(contentObserver);

        } else {
            // オフラインの場合はそのまま表示へ

            contentsItem = MGContentsManager.findItem(contentId);
            if (contentsItem == null) {
                Log.e("PUBLIS", "ReaderActivity:setOpendItem item is null");
                finish();
                return;
            }
            initFromIntent(contentId, intent);
        }
    }

    /**
     * Free items with volume "0" show the free label. Other free items show the already-bought
     * label. Paid items are formatted by typeCode, and any other code shows "***".
     */
    public final void updatePriceLabel(MGOnlineContentsListItem itemLocal) {

        if (itemLocal.isFreeSafe() && itemLocal.getVolume().equals("0")) {
            priceButton.setText(getString(R.string.MGV_BOOKSELECT_FREE_LABEL));
        } else if (itemLocal.isFreeSafe()) {
            priceButton.setText(getString(R.string.MGV_ALREADY_BOUGHT));
        } else {
            if (itemLocal.getTypeCode() == 0) {
                String jpyPriceString = String.format(getString(R.string.price_format_JPY),
                        itemLocal.getVolumeString());
                priceButton.setText(jpyPriceString);
            } else if (1 == itemLocal.getTypeCode()) {
                // For typeCode 1, volume is read as an integer number of cents, so "199" is shown
                // as 1.99. A non-numeric volume throws NumberFormatException.
                String priceStr = String.format(getString(R.string.MGV_BOOKLIST_LABEL_FORMAT_PRICE_USD),
                        StringUtils.formatFloat(((float) Integer.valueOf(itemLocal.getVolume()).intValue()) / 100));
                priceButton.setText(priceStr);
            } else {
                priceButton.setText("***");
            }
        }
    }

    /**
     * Builds a notification that always reports progress 100.
     */
    public final ObserverNotificationInfo.DownloadingInfo createDownloadingInfo(String cid, String filePath, int result,
            ObserverNotificationInfo.DownloadingInfo.NotifyType notifyType) {
        ObserverNotificationInfo.DownloadingInfo dlInfo = new ObserverNotificationInfo.DownloadingInfo();
        dlInfo.contentId = cid;
        dlInfo.filePath = filePath;
        dlInfo.progress = 100;
        dlInfo.notifyType = notifyType;
        return dlInfo;
    }

    /**
     * Posts the URI to the main handler so that handleUriAction runs on the main thread.
     */
    public final void postUriAction(Uri uri) {
        final Uri fuzi = uri;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleUriAction(fuzi.toString());
            }
        });
    }

    public void setButtonEnabled(boolean isEnabled) {
        actionButton.setEnabled(isEnabled);
    }

    /**
     * Sends the stepwise-free next/previous event. It is sent only for rental PPV content, and
     * only when the target item exists in MGContentsManager. The flag true means previous and
     * false means next.
     */
    public final void trackStepwiseFree(MGOnlineContentsListItem itemLocal,boolean nextOrPrevious) {

        if (itemLocal == null) {
            return;
        }

        String targetId = getEndFunctionText(itemLocal, nextOrPrevious);
        if (targetId == null) {
            return;
        }

        if (MGContentsManager.findItem(targetId) == null) {
            return;
        }

        if (!isPpvRentalContent) {
            return;
        }

        AdjustEventParameter param2 = new AdjustEventParameter();
        param2.setCallbackParam3(itemLocal.getContentsId())
                .setCallbackParam4(itemLocal.getContentsType().name())
                .setCallbackParam5(getAdjustItemType(itemLocal))
                .setCallbackParam6(itemLocal.getSubtitle())
                .setCallbackParam7(itemLocal.isAvailable() ? "0" : "1")
                .setCallbackParam8(getViewerMode())
                .setCallbackParam9(
                        ((AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction).getSecondsSincePreviewStart())
                .setCallbackParam10(targetId).setCallbackParam11(
                itemLocal.getBannerUrl());

        if (nextOrPrevious == true) {//前の話へ
            AdjustAnalyticsConfig.adjustAction.trackAdjustEvent2("viewer_action_previousstroy_stepwise_free", param2);
        } else { //次の話へ
            AdjustAnalyticsConfig.adjustAction.trackAdjustEvent2("viewer_action_nextstroy_stepwise_free", param2);
        }
    }

    /**
     * Sends message 7 to the handler with a downloaded notification for cid.
     */
    public final void sendDownloadedMessage(String cid, String filePath, int result) {
        sendHandlerMessage(7,
                createDownloadingInfo(cid, filePath, result, ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED));
    }

    // //////////////////////////////////////
    // bookmarks
    // /////////////////////////////////////

    /**
     * Create BookMarkListItem instance and return it.
     * @param memoText If it is not null, create bookmark for SCB
     * @return the created bookmark
     */
    public BookMarkListItem createBookmark(String memoText) {

        // Saves a bookmark for the current page and returns it.
        BookMarkListItem bookmarkListItem = new BookMarkListItem();

        int pageNo = getCurrentPageNumber();

        // in case of SCB2, include extra values.
        if (BookInfoUtils.isScbContent(contentsItem) && memoText != null) {
            // SCB2の場合は、加えて各パラメータを追加しておく.
            bookmarkListItem.setContentId(getContentId()); // for SCB
            bookmarkListItem.setCoordinateX(-1);
            bookmarkListItem.setCoordinateY(-1);
            bookmarkListItem.setMarkerIndex(-1);
            bookmarkListItem.setMemoText(memoText);
        }

        // While analysing, the page position is not reliable, so -1 is stored instead.
        if (!bookPageView.isAnalyzing()) {
            if (BookInfoUtils.getCategory(contentsItem) == BookInfoUtils.Category.NOVEL) {
                // novels store the position as a percentage
                int nowPercentage = 0;
                int totalPages = bookPageView.getTotalPageCount();
                if (totalPages > 1) {
                    // Novels store position as a percentage, clamped to 0..100. Page 5 of 11 gives
                    // 5*100/10 = 50. A book of 0 or 1 pages always stores 0.
                    nowPercentage = pageNo * 100 / (totalPages - 1);
                }
                if (nowPercentage < 0) {
                    nowPercentage = 0;
                }
                bookmarkListItem.setPosition(nowPercentage > 100 ? 100 : nowPercentage);
            } else {
                bookmarkListItem.setPosition(pageNo);
            }
        } else {
            bookmarkListItem.setPosition(-1);
        }
        bookmarkListItem.setCreatedTime(new Date().getTime());

        ViewerUtil.updateBookmark(bookmarkListItem);

        return bookmarkListItem;
    }

    /**
     * Maps a download notification to a container notify type and updates isConnected. It does
     * nothing until both the item and the container are set.
     */
    public static void handleDownloadState(ReaderActivity activity, ObserverNotificationInfo.DownloadingInfo dlInfo) {
		if (activity.contentsItem == null) {
            Log.e("PUBLIS", "ReaderActivity:notifyChangeDownloadState() item is null");
			return;
        }
        if (activity.container == null ) {
            Log.e("PUBLIS", "ReaderActivity:notifyChangeDownloadState() container is not initialized");
			return;
        }

        FileSystemContainerUtils.DownloadNotifyType type = null;

        if (dlInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE) {
            type = FileSystemContainerUtils.DownloadNotifyType.FINISH_DOWNLOAD;
        } else if (dlInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
            // Error -11 on a downloaded notice is treated as still connected but waiting for the
            // request. It is reported as FAIL_CHANGE_REQUEST.
            final boolean isWaitingForRequestCompletion = (dlInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED && dlInfo.errorCode == -11);
            if (isWaitingForRequestCompletion) {
                activity.isConnected = true;
                type = FileSystemContainerUtils.DownloadNotifyType.FAIL_CHANGE_REQUEST;

            } else if (!activity.isIndexZero(dlInfo.errorCode)) {
                activity.isConnected = false;
                type = FileSystemContainerUtils.DownloadNotifyType.DISCONNECT;
            } else {
                activity.isConnected = true;
            }
        } else if (dlInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_START_FILE) {
            activity.isConnected = true;
            type = FileSystemContainerUtils.DownloadNotifyType.CONNECTED;
        }

        if (type != null) {
            // Containers without the Publis interface cannot take notifications, so only a redraw
            // is posted.
            if (!(activity.container instanceof FileSystemContainerUtils.PublisFileSystemContainerInterface)) {
                activity.postRedrawMessage();
            } else {
                FileSystemContainerUtils.PublisFileSystemContainerInterface psfsci = (FileSystemContainerUtils.PublisFileSystemContainerInterface)activity.container;
                if (type == FileSystemContainerUtils.DownloadNotifyType.FINISH_DOWNLOAD) {
                    // The page view is told only when the container accepts the finished file. A
                    // trailing ".enc" is removed first, so "a/p1.xhtml.enc" becomes "a/p1.xhtml".
                    if (dlInfo.filePath != null && psfsci.onDownloadNotify(type, dlInfo.filePath)) {
                        String path;
                        if (dlInfo.filePath.endsWith(".enc")) {
                            path = dlInfo.filePath.substring(0, (dlInfo.filePath.length() - 4)); //Delete ".enc"
                        } else {
                            path = dlInfo.filePath;
                        }
                        activity.bookPageView.onDownloadFinished(path);
                    }
                }
                String requestTo = psfsci.getCurrentTarget();

                // On error -7, the file the container is currently asking for is looked up under
                // "<cid>/<target>". The loading message is posted only when that file is not
                // stored yet.
                if ((dlInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) && (dlInfo.errorCode == -7)) {
                    String cid = activity.getContentId();
                    // if a file exists, we can view normally.
                    if (requestTo != null) {
                        StringBuilder targetFileSb = new StringBuilder(cid);
                        targetFileSb.append(File.separatorChar);
                        targetFileSb.append(requestTo);
                        boolean isotherFileExist = activity.fileManager.hasStoredFile(targetFileSb.toString());
                        if (!isotherFileExist) {
                            activity.postLoadingMessage(requestTo);
                        }
                    }
                }
            }
        }

    }

    /**
     * PR content is not loaded while offline or before endFunctionUtils exists.
     */
    public final void loadPrContent(String prContentId) {
        if (MGConnectionManager.isOffline()) {
            return;
        }
        if (endFunctionUtils == null) {
            return;
        }
        if (onPreparePrContentFinishedListener != null) {
            endFunctionUtils.preparePrContent(prContentId);
        } else {
            // The result is posted to the main thread. It is shown only if an end function still
            // exists then.
            endFunctionUtils.setPrContentFinishedListener(new EndFunctionUtils.OnPreparePrContentFinishedListener() {
                @Override
                public void onPrContentFinished(EndFunctionUtils endFunctionUtils, boolean isOkay, final String prContentId) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (ReaderActivity.getEndFunction(ReaderActivity.this) != null) {
                                ReaderActivity.getEndFunction(ReaderActivity.this).showPrContent(prContentId);
                            }
                        }
                    });
                }
            });
            endFunctionUtils.preparePrContent(prContentId);
        }
    }

    /**
     * Actions with the "com-access-mistgears" prefix relaunch the viewer for the current content.
     * All other actions go through the extension scheme handler.
     */
    public final void handleUriAction(final String action) {
        if (action.startsWith("com-access-mistgears")) {
            String contentID = getContentId();
            if (contentID == null) {
                Log.e("PUBLIS", "ReaderActivity:doUriAction contentId is null");
                return;
            }
            ViewerUtil.launchForContent(this, contentID);
        } else {
            ExtensionSchemeUtils.doUriAction(this, action, new ExtensionSchemeUtils.DoUriActionListener() {
                @Override
                public void onUriActionResult(boolean isError, boolean forRemote, boolean closeDialog) {
                    // When the scheme action fails, the URL is passed to ContentToDummyActivity
                    // and this reader finishes.
                    if (isError) {
                        Bundle bundle = new Bundle();
                        bundle.putString("url", action);
                        Intent _intent = new Intent(ReaderActivity.this, ContentToDummyActivity.class);
                        _intent.putExtras(bundle);
                        ReaderActivity.this.startActivity(_intent);
                        ReaderActivity.this.finish();
                    } else if (forRemote) {
                        if (closeDialog) {
                            if (ReaderActivity.getAlertDialog(ReaderActivity.this) != null) {
                                ReaderActivity.getAlertDialog(ReaderActivity.this).cancel();
                            }
                        }
                        ExtensionSchemeUtils.launchScheme(ReaderActivity.this, action);
                    } else {
                        ExtensionSchemeUtils.launchScheme(ReaderActivity.this, action);
                        ReaderActivity.this.finish();
                    }
                }
            });
        }
    }

    //Adjust analytics
    public final void trackPpvEvent(MGOnlineContentsListItem itemLocal,boolean nextOrPrevious){

        if(itemLocal == null) {
            return;
        }

        String targetId = getEndFunctionText(itemLocal, nextOrPrevious);
        if(targetId == null) {
            return;
        }

        if (MGContentsManager.findItem(targetId) == null) {
            return;
        }

        //ppv(課金）の時だけ送信する
        if ((!isPpvContent) || isPpvRentalContent ) {
            return;
        }

        AdjustEventParameter param2 = new AdjustEventParameter();
        param2.setCallbackParam3(itemLocal.getContentsId())
                .setCallbackParam4(itemLocal.getContentsType().name())
                .setCallbackParam5(getAdjustItemType(itemLocal))
                .setCallbackParam6(itemLocal.getSubtitle())
                .setCallbackParam7(itemLocal.isAvailable() ? "0" : "1")
                .setCallbackParam8(getViewerMode())
                .setCallbackParam9(((AdjustAnalyticsAction)AdjustAnalyticsConfig.adjustAction).getSecondsSincePreviewStart())
                .setCallbackParam10(targetId)
                .setCallbackParam11(itemLocal.getBannerUrl());

        if (nextOrPrevious == true) {//前の話へ
            AdjustAnalyticsConfig.adjustAction.trackAdjustEvent2("viewer_action_previousstroy_ppv", param2);
        } else { //次の話へ
            AdjustAnalyticsConfig.adjustAction.trackAdjustEvent2("viewer_action_nextstroy_ppv", param2);
        }
    }

    // tracking maker event
    public void trackMakerEvent(MGOnlineContentsListItem itemLocal,String actionType ,String subActionType) {

        if(itemLocal == null) {
            return;
        }
        if(isPpvContent||isLookInside){
            return;
        }

        AdjustEventParameter param2 = new AdjustEventParameter();
        param2.setCallbackParam3(itemLocal.getContentsId())
                .setCallbackParam4(itemLocal.getContentsType().name())
                .setCallbackParam5(getAdjustItemType(itemLocal))
                .setCallbackParam6(itemLocal.getSubtitle())
                .setCallbackParam7(itemLocal.isAvailable() ? "0" : "1")
                .setCallbackParam8(getViewerMode())
                .setCallbackParam9(((AdjustAnalyticsAction)AdjustAnalyticsConfig.adjustAction).getSecondsSincePreviewStart())
                .setCallbackParam10(String.valueOf(getCurrentPageNumber()))
                .setCallbackParam11(actionType);

        // The sub action goes in param 12 for "open" and in param 13 for "add". Other action types
        // send it nowhere.
        if ("open".equals(actionType)){
            param2.setCallbackParam12(subActionType);
        } else if ("add".equals(actionType)) {
            param2.setCallbackParam13(subActionType);
        }

        AdjustAnalyticsConfig.adjustAction.trackAdjustEvent2("viewer_action_maker", param2);
    }

    /**
     * Sends message 2 to the main handler after the given delay.
     * @param mSecondsToHide the delay time in milliseconds
     */
    public void scheduleHide(long mSecondsToHide) {
        // Each call queues another message 2. Earlier messages are not removed, so repeated calls
        // hide more than once.
        mainHandler.sendEmptyMessageDelayed(2, mSecondsToHide);
    }
}
