package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.sh_jumpstore.ExtendUriAction;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.util.BookInfoUtils;
import com.talbeza.android.sh_jumpstore.viewer.ViewerStarter;
import com.talbeza.android.sh_jumpstore.viewer.common.ContentBuyDlg;
import com.talbeza.android.sh_jumpstore.viewer.common.ContentCheckUtil;
import com.talbeza.android.sh_jumpstore.viewer.common.EndFunction;
import com.talbeza.android.sh_jumpstore.viewer.common.EndFunctionUtils;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerUtil;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.epub.EpubPageSwitcherDialog;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.epub.FileSystemContainerUtils;
import com.talbeza.android.sh_jumpstore.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_jumpstore.widget.TapAreaIndicator;
import com.talbeza.bookreader.BookPageView;
import com.talbeza.bookreader.CustomViewHiddenCallback;
import com.talbeza.bookreader.container.Container;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observer;

public class ReaderActivity extends CustomActivity {
    /**
     * Broadcast actions are sent with the app's own package set, so only this app receives them.
     */
    public static final String ACTION_SHOW_LOADING_DIALOG = new String(
            "com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_SHOW_LOADING_DIALOG");
    public static final String ACTION_DISMISS_LOADING_DIALOG = new String(
            "com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DISMISS_LOADING_DIALOG");
    public static final String ACTION_CLOSE_ACTIVITY = new String(
            "com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_CLOSE_ACTIVITY");
    public static final String ACTION_DETECT_EMPTY_SPACE = new String(
            "com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_EMPTY_SPACE");
    public static final String ACTION_DETECT_BAD_CONTENT = new String(
            "com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_BAD_CONTENT");
    public static final String ACTION_DETECT_NO_SUCH_FILE = new String(
            "com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_NO_SUCH_FILE");
    public static final String ACTION_DETECT_UNCERTAIN_ERROR = new String(
            "com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_UNCERTAIN_ERROR");
    public MGDatabaseManager databaseManager;
    public Button actionButton;
    public MGPurchaseContentsManager purchaseContentsManager;
    public MGFileManager fileManager;
    public AlertDialog alertDialog;
    public ImageButton previousButton;
    public MGDownloadServiceManager downloadServiceManager;
    public ImageButton nextButton;
    public MGDownloadManager downloadManager;
    public ViewAnimator toolbarAnimator;
    public MGDialogManager dialogManager;
    public MGOnlineContentsListItem contentsItem;
    public Container container;
    public SyncManager syncManager;
    public CoinManager coinManager;
    public String appUserKey;
    public String appSessionKey;
    public boolean pageReady;
    public BookPageView bookPageView;
    public ViewAnimator topAnimator;
    public volatile int pageIndex;
    public ViewAnimator bottomAnimator;
    public volatile EndFunctionUtils endFunctionUtils;
    public ViewAnimator extraAnimator;
    public Runnable timeoutRunnable;
    public Context context;
    public View contentView;
    public CustomViewHiddenCallback customViewCallback;
    public View adContainer;
    public ProgressBar progressBar;
    public ContentCheckUtil.ContentCheckUtilForViewer contentCheckUtil;
    public Button priceButton;
    public Button optionMenuButton;
    public Button closeButton;
    public CustomProgressBarLayout progressBarLayout;
    public TextView titleView;
    public Observer purchaseObserver;
    public SeekBar pageSeekBar;
    public Observer downloadObserver;
    public ProgressBar downloadProgressBar;
    public BookInfoUtils.PageDirection pageDirection;
    public boolean closing;
    public boolean contentChecked;
    public AdvertisementItem topAdvertisement;
    public AdvertisementItem bottomAdvertisement;
    public boolean booting;
    public int fadeInDuration = 500;
    public int autoHideDelayMs = 2000;
    public int fadeOutDuration = 500;
    public RelativeLayout rootLayout = null;
    public LinearLayout linearLayout = null;
    public TapAreaIndicator tapAreaIndicator = null;
    public boolean menuVisible = false;
    public ContentBuyDlg buyDialog = null;
    public ContentBuyDlg priceDialog = null;
    public PageSwitcherDialogInterface pageSwitcherDialog = null;
    public boolean contentBuyPending = false;
    public boolean backPressed = false;
    public boolean isPpvContent;
    public boolean isPpvRentalContent;
    public boolean isButtonsLoading;
    public boolean previousPurchasePending;
    public boolean nextPurchasePending;
    public boolean freePreviewMode;
    public final Handler uiHandler;
    public final FileSystemContainerUtils.NotifyDownloadTargetInterface downloadTargetListener;
    public final Handler timerHandler;
    public View loadingView;
    public final HashMap<String, ImageView> thumbnailViews;
    public volatile boolean interrupted;
    public ExtendUriAction extendUriAction;
    public boolean adDialogPending;
    public HashMap<String, AdvertisementItem> advertisementItems;
    public String remoteContentId;
    public final WebViewClient webViewClient;
    public boolean duringBoot;
    public volatile boolean isDownloading;
    public volatile boolean isLookInside;
    public volatile boolean connected;
    public volatile EndFunction endFunction;
    public volatile EndFunction.Enquete enquete;
    public boolean enqueteShown;
    public boolean endShown;
    public EndFunctionUtils.OnPrepareFinishedListener prepareFinishedListener;
    public volatile String currentContentId;
    public final ArrayList<String> bookmarkContentIds;
    public final EndFunction.RequestInterface endFunctionRequestInterface;

    private class AdvertisementItem {
        public AdvertisementView view = null;
        public final String advertisementUrl;

        public AdvertisementItem(String advertisementUrl) {
            this.advertisementUrl = advertisementUrl;
        }

        // 広告ビューは初回アクセス時に生成する
        public AdvertisementView getView() {
            // The WebView is built and starts loading only on first access, so ads that are never
            // displayed cost nothing. After that the same view is reused.
            if (view == null) {
                AdvertisementView newView = new AdvertisementView(ReaderActivity.getViewerContext(ReaderActivity.this), null);
                newView.setWebViewClient(ReaderActivity.getWebViewClient(ReaderActivity.this));
                newView.setRawWebViewLayout();
                newView.initSettings();
                // -1 is MATCH_PARENT in both directions, so the ad fills its container.
                newView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
                view = newView;
                view.loadAdvertisement(advertisementUrl);
            }
            return view;
        }
    }

    public static ProgressBar getProgressBar(ReaderActivity activity) {
        return activity.progressBar;
    }

    public static void handleLoadingTimeout(ReaderActivity activity) {
        if (activity.context == null) {
            return;
        }
        MGOnlineContentsListItem item = activity.contentsItem;
        if (item == null) {
            Log.e("PUBLIS", "ReaderActivity:onHandleLoadingTimeout() item is null");
            return;
        }

        // Comics get no loading dialog on timeout. They only leave the boot state, so a later
        // timeout shows the loading message instead of the boot one.
        if (ReaderUtils.isComic(item)) {
            activity.duringBoot = false;
        } else {
            BookInfoUtils.FileMode mode = BookInfoUtils.getFileMode(activity.contentsItem, activity.contentsItem.fileType);
            // ファイル実在チェック
            int errorID = ReaderUtils.checkFileExistence(activity.getContentId(), activity.fileManager,
                    activity.purchaseContentsManager,
                    activity.appUserKey, activity.appSessionKey, mode);
            // Both 0 and -1 from the existence check count as "file usable", and the loading
            // dialog is shown. Any other error id skips the dialog entirely.
            if (errorID == 0 || errorID == -1) {
                Intent showLoadingIntent = new Intent(
                        ACTION_SHOW_LOADING_DIALOG);
                showLoadingIntent.setPackage(activity.getPackageName());
                activity.sendBroadcast(showLoadingIntent);

                // A dialog manager that already exists means a progress dialog is up, so repeated
                // timeouts do not stack dialogs.
                if (activity.dialogManager == null) {
                    String message;
                    if (activity.duringBoot) {
                        message = activity.getString(com.talbeza.android.sh_jumpstore.R.string.MSG_DURING_BOOT);
                    } else {
                        message = activity.getString(com.talbeza.android.sh_jumpstore.R.string.MSG_LOADING);
                    }
                    activity.dialogManager = new MGDialogManager(activity.context);
                    // If the progress dialog fails to show (out of memory, missing resource,
                    // inflate failure or null), the reader is closed rather than left without
                    // feedback.
                    try {
                        activity.dialogManager
                                .showProgressDialog(null, message, false);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        activity.closeReader();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        activity.closeReader();
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                        activity.closeReader();
                    } catch (InflateException e) {
                        e.printStackTrace();
                        activity.closeReader();
                    }
                }
            }
        }
    }

    public static MGOnlineContentsListItem getContentsItem(ReaderActivity activity) {
        return activity.contentsItem;
    }

    public static Container getContainer(ReaderActivity activity) {
        return activity.container;
    }

    public static boolean isLookInside(ReaderActivity activity) {
        return activity.isLookInside;
    }

    public static boolean isConnected(ReaderActivity activity) {
        return activity.connected;
    }

    public static MGFileManager getFileManager(ReaderActivity activity) {
        return activity.fileManager;
    }

    public static WebViewClient getWebViewClient(ReaderActivity activity) {
        return activity.webViewClient;
    }

    public static boolean isPpvRental(ReaderActivity activity) {
        return activity.isPpvRentalContent;
    }

    public static void showTapAreaIndicatorIfNeeded(ReaderActivity activity) {
        // Nothing is shown while the page view is still analyzing or the reader is closing. Only
        // then is handler message 2 cancelled and the loading dialog dismissed.
        if(!activity.closing && !activity.bookPageView.isAnalyzing()) {
            activity.uiHandler.removeMessages(2);
            activity.dismissLoadingDialog();
            if (ReaderUtils.isTapAreaIndicatorUnsupported(activity.contentsItem)) {
                activity.showTapAreaIndicator(false);
            } else {
                boolean isComic = ReaderUtils.isComic(activity.contentsItem);
                Config config = Config.getInstance();
                boolean isDisplayIndicator;
                // インジケータは初回のみ表示する
                if (isComic) {
                    isDisplayIndicator = config.getBoolean("comic_show_tap_page_move_area_indicator", Boolean.valueOf(true));
                    config.putBoolean("comic_show_tap_page_move_area_indicator", Boolean.valueOf(false));
                } else {
                    isDisplayIndicator = config.getBoolean("novel_show_tap_page_move_area_indicator", Boolean.valueOf(true));
                    config.putBoolean("novel_show_tap_page_move_area_indicator", Boolean.valueOf(false));
                }
                activity.showTapAreaIndicator(isDisplayIndicator);
            }
        }
    }

    public static View getContentView(ReaderActivity activity) {
        return activity.contentView;
    }

    public static CustomViewHiddenCallback getHiddenCallback(ReaderActivity activity) {
        return activity.customViewCallback;
    }

    public static RelativeLayout getRootLayout(ReaderActivity activity) {
        return activity.rootLayout;
    }

    public static ArrayList getBookmarkContentIds(ReaderActivity activity) {
        return activity.bookmarkContentIds;
    }

    public static String getCurrentContentId(ReaderActivity activity) {
        return activity.currentContentId;
    }

    public static boolean isPpv(ReaderActivity activity) {
        return activity.isPpvContent;
    }

    public static void showAdDialogIfNeeded(ReaderActivity activity) {
        if (!activity.isFinishing() && activity.isPpvContent && activity.adDialogPending) {
            // The ad dialog appears only on page 1. On any other page the pending flag is cleared
            // without showing it, so the dialog is never offered later in the session.
            if (activity.getCurrentPageNumber() != 1) {
                activity.adDialogPending = false;
            } else {
                activity.alertDialog = ViewerUtil.createAdDialog(activity, activity.contentsItem, activity.webViewClient,
                        new ReaderActivityAdDialogListener(activity));
                activity.adDialogPending = false;
            }
        }
    }

    public static MGDownloadServiceManager getDownloadServiceManager(ReaderActivity activity) {
        return activity.downloadServiceManager;
    }

    public static CustomProgressBarLayout getProgressLayout(ReaderActivity activity) {
        return activity.progressBarLayout;
    }

    public static boolean isEndShown(ReaderActivity activity) {
        return activity.endShown;
    }

    public static void prepareEndFunction(ReaderActivity activity) {
        if (activity.endFunctionUtils == null) {
            return;
        }
        // A listener that is already set means setup was done before, so preparation is just
        // restarted. Registering again would attach the utils to the purchase manager a second
        // time.
        if (activity.prepareFinishedListener != null) {
            activity.endFunctionUtils.startPrepare();
            return;
        }

        activity.endFunctionUtils.setOnPrepareFinishedListener(new ReaderActivityPrepareFinishedListener(activity));
        // Only PPV content registers the end-function utils with the purchase manager.
        if (activity.isPpvContent) {
            activity.purchaseContentsManager.registerEndFunctionUtils(activity.endFunctionUtils);
        }
        activity.endFunctionUtils.startPrepare();
    }

    public static SyncManager getSyncManager(ReaderActivity activity) {
        return activity.syncManager;
    }

    public static boolean isFreePreviewMode(ReaderActivity activity) {
        return activity.freePreviewMode;
    }

    public static void searchBookmarks(ReaderActivity activity) {
        EpubBookMarkDialog.searchBookMarks(activity.getContentId());
    }

    public static ViewAnimator getTopAnimator(ReaderActivity activity) {
        return activity.topAnimator;
    }

    public static ViewAnimator getBottomAnimator(ReaderActivity activity) {
        return activity.bottomAnimator;
    }

    public static boolean setEnqueteShown(ReaderActivity activity, boolean flag) {
        activity.enqueteShown = flag;
        return flag;
    }

    public static boolean checkPpvOrComic(ReaderActivity activity) {
        return activity.isPpvOrComic();
    }

    public static EndFunctionUtils getEndFunctionUtils(ReaderActivity activity) {
        return activity.endFunctionUtils;
    }

    public static ViewAnimator getToolbarAnimator(ReaderActivity activity) {
        return activity.toolbarAnimator;
    }

    public static boolean isNextPurchasePending(ReaderActivity activity) {
        return activity.nextPurchasePending;
    }

    public static Runnable getTimeoutRunnable(ReaderActivity activity) {
        return activity.timeoutRunnable;
    }

    public static ImageButton getNextButton(ReaderActivity activity) {
        return activity.nextButton;
    }

    public static Handler getTimerHandler(ReaderActivity activity) {
        return activity.timerHandler;
    }

    public static ImageButton getPreviousButton(ReaderActivity activity) {
        return activity.previousButton;
    }

    public static Observer getDownloadObserver(ReaderActivity activity) {
        return activity.downloadObserver;
    }

    public static ContentBuyDlg getPriceDialog(ReaderActivity activity) {
        return activity.priceDialog;
    }

    public static boolean checkComicOrMagazine(ReaderActivity activity) {
        return activity.isComicOrMagazine();
    }

    public static AlertDialog getAlertDialog(ReaderActivity activity) {
        return activity.alertDialog;
    }

    public static void requestShowMenuWithAutoHide(ReaderActivity activity) {
        activity.showMenuWithAutoHide();
    }

    public static AdvertisementItem getTopAdvertisement(ReaderActivity activity) {
        return activity.topAdvertisement;
    }

    public static void setupRelatedContentButtons(ReaderActivity activity) {
        // Guards against re-entry while the related-content buttons are still being resolved.
        if (activity.isButtonsLoading) {
            return;
        }
        activity.isButtonsLoading = true;
        // The listener is registered before the checks below, so it is in place if a delayed
        // evaluation is pending.
        activity.purchaseContentsManager.setCheckDelayEvaluationFinishedListener(new ReaderActivityDelayEvaluationListener(activity));
        String[] nextIds = activity.contentsItem.getNextContentIds();
        // An empty id array, or an empty first id, means there is no next volume, and the button
        // is hidden (INVISIBLE, so the layout is kept). Only the first id is used.
        if (nextIds.length != 0 && !nextIds[0].equals("")) {
            // A pending delayed evaluation clears the loading flag. The button is then handled
            // later through the delay-evaluation listener.
            if (activity.purchaseContentsManager.isDelayEvaluationPending(nextIds[0])) {
                activity.isButtonsLoading = false;
            } else {
                activity.nextPurchasePending = true;
                activity.purchaseContent(nextIds[0], activity.nextButton);
            }
        } else {
            activity.nextButton.setVisibility(4);
        }
        String[] previousIds = activity.contentsItem.getPreviousContentIds();
        if (previousIds.length != 0 && !previousIds[0].equals("")) {
            if (activity.purchaseContentsManager.isDelayEvaluationPending(previousIds[0])) {
                activity.isButtonsLoading = false;
            } else {
                activity.previousPurchasePending = true;
                activity.purchaseContent(previousIds[0], activity.previousButton);
            }
        } else {
            activity.previousButton.setVisibility(4);
        }
        // 遅延評価待ちがなければリスナーは不要
        if (activity.isButtonsLoading) {
            activity.purchaseContentsManager.setCheckDelayEvaluationFinishedListener((MGPurchaseContentsManager.CheckDelayEvaluationFinishedListener) null);
        }
        // Click listeners are attached even when a button is hidden or still waiting on
        // evaluation.
        activity.nextButton.setOnClickListener(new ReaderActivityNextButtonListener(activity));
        activity.previousButton.setOnClickListener(new ReaderActivityPreviousButtonListener(activity));
    }

    public static AdvertisementItem getBottomAdvertisement(ReaderActivity activity) {
        return activity.bottomAdvertisement;
    }

    public static boolean isBooting(ReaderActivity activity) {
        return activity.booting;
    }

    public static HashMap getAdvertisementItems(ReaderActivity activity) {
        return activity.advertisementItems;
    }

    public static int getPageIndex(ReaderActivity activity) {
        return activity.pageIndex;
    }

    public static boolean isEnqueteShown(ReaderActivity activity) {
        return activity.enqueteShown;
    }

    public static void cleanUpViewerIfIdle(ReaderActivity activity) {
        // Global viewer cleanup runs only when no message 20 is queued, the content is not a
        // look-inside preview, and the end screen has been shown.
        if (!activity.uiHandler.hasMessages(20)
                && !activity.isLookInside && activity.endShown) {
            ViewerUtil.cleanUp();
        }
    }

    public static EndFunction getEndFunction(ReaderActivity activity) {
        return activity.endFunction;
    }

    public static boolean isInterrupted(ReaderActivity activity) {
        return activity.interrupted;
    }

    public static void requestCloseReader(ReaderActivity activity) {
        activity.closeReader();
    }

    public static boolean requestProcessBackPress(ReaderActivity activity) {
        activity.processBackPress();
        return true;
    }

    public static EndFunction.Enquete getEnquete(ReaderActivity activity) {
        return activity.enquete;
    }

    public static TapAreaIndicator getTapAreaIndicator(ReaderActivity activity) {
        return activity.tapAreaIndicator;
    }

    public static EndFunction.RequestInterface getRequestInterface(ReaderActivity activity) {
        return activity.endFunctionRequestInterface;
    }

    public static boolean checkMainMenuShown(ReaderActivity activity) {
        return activity.isMainMenuShown();
    }

    public static void requestApplyViewerSettings(ReaderActivity activity) {
        activity.applyViewerSettings();
    }

    public static MGPurchaseContentsManager getPurchaseContentsManager(ReaderActivity activity) {
        return activity.purchaseContentsManager;
    }

    public static BookPageView getBookPageView(ReaderActivity activity) {
        return activity.bookPageView;
    }

    public static HashMap getThumbnailViews(ReaderActivity activity) {
        return activity.thumbnailViews;
    }

    public static void requestShowShareDialog(ReaderActivity activity) {
        activity.showShareDialog();
    }

    public static MGDatabaseManager getDatabaseManager(ReaderActivity activity) {
        return activity.databaseManager;
    }

    public static ContentCheckUtil.ContentCheckUtilForViewer getContentCheckUtil(ReaderActivity activity) {
        return activity.contentCheckUtil;
    }

    public static void requestHideMenuIfShown(ReaderActivity activity) {
        activity.hideMenuIfShown();
    }

    public static MGDownloadManager getDownloadManager(ReaderActivity activity) {
        return activity.downloadManager;
    }

    public static boolean isContentChecked(ReaderActivity activity) {
        return activity.contentChecked;
    }

    public static Context getViewerContext(ReaderActivity activity) {
        return activity.context;
    }

    public static Observer getPurchaseObserver(ReaderActivity activity) {
        return activity.purchaseObserver;
    }

    public static SeekBar getPageSeekBar(ReaderActivity activity) {
        return activity.pageSeekBar;
    }

    public static void onPurchaseStateChanged(ReaderActivity activity) {
        // The price button is shown only for look-inside previews. Payable items get a purchase
        // button, others a price label.
        if (activity.priceButton != null && activity.getContentId() != null) {
            if (!activity.isLookInside) {
                activity.priceButton.setVisibility(8);
            } else {
                activity.priceButton.setVisibility(0);
                if (activity.contentsItem.isPayable()) {
                    activity.updatePurchaseButton(activity.contentsItem);
                } else {
                    activity.updatePriceLabel(activity.contentsItem);
                }
            }
        }

        // Any open price or buy dialog is dismissed and its reference dropped, so the next show
        // creates a fresh dialog that reflects the new purchase state.
        ContentBuyDlg priceDialog = activity.priceDialog;
        if (priceDialog != null && priceDialog.isDialogShowing()) {
            activity.priceDialog.dismissDialog();
        }
        activity.priceDialog = null;
        ContentBuyDlg buyDialog = activity.buyDialog;
        if (buyDialog != null && buyDialog.isDialogShowing()) {
            activity.buyDialog.dismissDialog();
        }
        activity.buyDialog = null;
    }

    public static BookInfoUtils.PageDirection getPageDirection(ReaderActivity activity) {
        return activity.pageDirection;
    }

    public static boolean isPreviousPurchasePending(ReaderActivity activity) {
        return activity.previousPurchasePending;
    }

    public static void requestDismissLoadingDialog(ReaderActivity activity) {
        activity.dismissLoadingDialog();
    }

    public static CoinManager getCoinManager(ReaderActivity activity) {
        return activity.coinManager;
    }

    public void showPageSwitcherDialog() {
        // ページスイッチャーダイアログの表示
        pageSwitcherDialog = new EpubPageSwitcherDialog(this,
                bookPageView, contentsItem);
        pageSwitcherDialog.show();
        // The listener is attached after show(). On dismiss it clears the field so a stale dialog
        // is not dismissed again on rotation.
        pageSwitcherDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                ReaderActivity.setPageSwitcherDialog(ReaderActivity.this, (PageSwitcherDialogInterface) null);
            }
        });
        // Opening the page switcher is reported as a "menu" thumbnail event.
        sendAdjustThumbnailEvent(contentsItem, "menu", "");
    }

    public final void sendAnalyticsEvent(String s, String s1, String s2) {
        // Every event goes under the "viewer" category. The remaining three strings are the
        // action, label and extra value.
        AnalyticsConfig.analyticsAction.sendEvent("viewer", s, s1, s2, null, null);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the content-selection screen. Only result code 4 with a selected id
        // different from the current one switches content. Every other result for this code is
        // dropped here and does not reach the page-jump path below.
        if (requestCode == 1) {
            if (resultCode == 4 && data != null) {
                String contentId = getContentId();
                String selectedContentId = data.getStringExtra("selected_content_id");
                if (selectedContentId != null && !selectedContentId.equals(contentId)) {
                    closeCurrentContent(contentId);
                    if (endFunction == null) {
                        Log.e("PUBLIS", "ReaderActivity:requestSelectedContents fail to create EndFunctionDialog");
                    } else {
                        endFunction.requestSelectedContents(selectedContentId);
                    }
                }
            }
            return;
        }
        if (data == null) {
            return;
        }
        // The jump and the resume save run on the UI handler, not inline. The -2 defaults below
        // mark extras the caller did not supply, so they stay apart from real positions.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                String pageReference = data.getStringExtra("PageReference");
                int startWord = data.getIntExtra("StartWord", -2);
                int startLine = data.getIntExtra("StartLine", -2);
                int nextImagePageCount = data.getIntExtra("NextImagePageCount", -2);
                // For EPUB a missing page reference aborts the whole step: nothing is saved and
                // message 4 is not sent. Other formats continue and save a null reference with the
                // line, word and image-page counts.
                if (BookInfoUtils.isEpub(ReaderActivity.getContentsItem(ReaderActivity.this))) {
                    if (pageReference == null) {
                        return;
                    }
                    ReaderActivity.getBookPageView(ReaderActivity.this).goPageAtReference(Uri.parse(pageReference), null);
                }
                // The first argument is fixed at -1. The position is carried only by line, word,
                // image-page count and reference.
                MGDatabaseManager.ResumePageData resumePageData = new MGDatabaseManager.ResumePageData(-1, startLine, startWord,
                        nextImagePageCount, pageReference);
                // Once the content check has run, the resume page goes straight to the database.
                // Before that, it goes through the activity's own saveResumePage path.
                if (ReaderActivity.isContentChecked(ReaderActivity.this)) {
                    ViewerUtil.saveResumePage(ReaderActivity.getDatabaseManager(ReaderActivity.this),
                            ReaderActivity.isLookInside(ReaderActivity.this),
                            ReaderActivity.this.getContentId(), resumePageData);
                } else {
                    ReaderActivity.saveResumePage(ReaderActivity.this, resumePageData);
                }
                ReaderActivity.this.uiHandler.sendEmptyMessage(4);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Once closing has begun, back goes straight to the default handling. The starter flag is
        // cleared first so the viewer can be started again.
        if (closing) {
            ViewerStarter.starting = false;
            backPressed = true;
            super.onBackPressed();
            return;
        }
        if (contentsItem == null) {
            return;
        }
        getContentId();
        // An unpurchased, non-rental PPV item asks for confirmation before leaving. Only a
        // positive answer marks the exit confirmed and finishes.
        if (isPpvContent && !isPpvRentalContent && contentsItem.getPpvInfo() != null && !contentsItem.isPpvPurchased()) {
            showFinishConfirmDialog(new MGDialogManager.TwinBtnAlertDlgListener() {
                @Override
                public void onResult(boolean positive) {
                    if (!positive) {
                        return;
                    }
                    ReaderActivity.setFinishConfirmed(ReaderActivity.this, true);
                    ReaderActivity.this.finish();
                }
            });
            return;
        }
        // The purchase manager may take the back press first, for example to close its own UI. In
        // that case the activity stays open.
        if (purchaseContentsManager.consumeBackPress()) {
            return;
        }
        // This flag is set before the default handling so later lifecycle code can tell the exit
        // came from back.
        backPressed = true;
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // After a rotation or size change, the tap-area indicator is re-laid out for the new
        // dimensions.
        TapAreaIndicator indicator = this.tapAreaIndicator;
        if (indicator != null) {
            indicator.updateLayout(context);
        }
        // The page switcher is dismissed and dropped on a configuration change rather than re-laid
        // out, so a new one is built the next time it is opened.
        PageSwitcherDialogInterface switcherDialog = pageSwitcherDialog;
        if (switcherDialog != null) {
            switcherDialog.dismiss();
            pageSwitcherDialog = null;
        }
    }
}
