package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.InflateException;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ViewAnimator;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.sh_jumpstore.ExtendUriAction;
import com.talbeza.android.sh_jumpstore.UriAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.util.BookInfoUtils;
import com.talbeza.android.sh_jumpstore.util.DownloadErrDialogUtils;
import com.talbeza.android.sh_jumpstore.viewer.ViewerStarter;
import com.talbeza.android.sh_jumpstore.viewer.common.BookMarkListItem;
import com.talbeza.android.sh_jumpstore.viewer.common.ContentBuyDlg;
import com.talbeza.android.sh_jumpstore.viewer.common.EndFunction;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerUtil;
import com.talbeza.android.sh_jumpstore.widget.TapAreaIndicator;
import com.talbeza.bookreader.BookPageView;
import com.talbeza.bookreader.CustomViewHiddenCallback;
import java.util.concurrent.ExecutorService;

public class ReaderActivity extends CustomActivity {
    public static final String SHOW_LOADING_DIALOG_ACTION = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_SHOW_LOADING_DIALOG");
    public static final String DISMISS_LOADING_DIALOG_ACTION = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DISMISS_LOADING_DIALOG");
    public static final String CLOSE_ACTIVITY_ACTION = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_CLOSE_ACTIVITY");
    public static final String DETECT_EMPTY_SPACE_ACTION = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_EMPTY_SPACE");
    public static final String DETECT_BAD_CONTENT_ACTION = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_BAD_CONTENT");
    public static final String DETECT_NO_SUCH_FILE_ACTION = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_NO_SUCH_FILE");
    public static final String DETECT_UNCERTAIN_ERROR_ACTION = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_UNCERTAIN_ERROR");
    public MGDatabaseManager databaseManager;
    public MGPurchaseContentsManager purchaseContentsManager;
    public MGFileManager fileManager;
    public MGAccountManager accountManager;
    public MGDownloadServiceManager downloadServiceManager;
    public ImageButton nextButton;
    public MGDownloadManager downloadManager;
    public ViewAnimator extraAnimator;
    public MGOnlineContentsListItem contentsItem;
    public NetworkConnection networkConnection;
    public SyncManager syncManager;
    public CoinManager coinManager;
    public BookPageView bookPageView;
    public ViewAnimator topAnimator;
    public volatile int pageIndex;
    public ViewAnimator bottomAnimator;
    public Context context;
    public View contentView;
    public CustomViewHiddenCallback customViewCallback;
    public Button priceButton;
    public BookInfoUtils.PageDirection pageDirection;
    public boolean contentsListItemRegistered;
    public boolean contentChecked;
    public MGDatabaseManager.ResumePageData resumePageData;
    public LinearLayout linearLayout = null;
    public TapAreaIndicator tapAreaIndicator = null;
    public boolean menuVisible = false;
    public ContentBuyDlg buyDialog = null;
    public ContentBuyDlg buyDialog2 = null;
    public PageSwitcherDialogInterface pageSwitcherDialog = null;
    public boolean isPpvContent;
    public final Handler handler;
    public ExtendUriAction extendUriAction;
    public volatile boolean isLookInside;
    public volatile EndFunction endFunction;
    public volatile EndFunction.Enquete enquete;
    public boolean endShown;
    public final DownloadErrDialogUtils downloadErrDialogUtils;
    public ExecutorService executorService;
    public final ContentBuyDlg.RequestInterface buyRequestInterface;

    public static void callHandleLink(ReaderActivity activity, Uri uri) {
        activity.handleLink(uri);
    }

    /**
     * These static setters return the value they store, so the assignment can be used inline as an
     * expression.
     */
    public static int setPageIndex(ReaderActivity activity, int index) {
        activity.pageIndex = index;
        return index;
    }

    public final void updateOnUiThread(String s) {
        runOnUiThread(new UiUpdateRunnable(this, s));
    }

    public static void callShowEndFunctionDialog(ReaderActivity activity, String contentId) {
        activity.showEndFunctionDialog(contentId);
    }

    public static void callShowCustomView(ReaderActivity activity, View view) {
        activity.showCustomView(view);
    }

    public static void callStartViewIntent(ReaderActivity activity, Uri uri) {
        activity.startViewIntent(uri);
    }

    /**
     * showEndFunctionDialog is expected to set endFunction; if it stays null the request is logged
     * and ignored.
     */
    public static void requestNextComic(ReaderActivity readerActivity, String presentContentId) {
        readerActivity.showEndFunctionDialog(presentContentId);
        if (readerActivity.endFunction == null) {
            Log.e("PUBLIS", "ReaderActivity:requestNextComic fail to create EndFunctionDialog");
        } else {
            readerActivity.endFunction.readThirdVolume();
        }
    }

    /**
     * Registers every reader action string plus ACTION_SCREEN_ON, so one receiver gets loading,
     * close, error and screen-on events.
     */
    public static final IntentFilter buildActionFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SHOW_LOADING_DIALOG_ACTION);
        intentFilter.addAction(DISMISS_LOADING_DIALOG_ACTION);
        intentFilter.addAction(CLOSE_ACTIVITY_ACTION);
        intentFilter.addAction(DETECT_EMPTY_SPACE_ACTION);
        intentFilter.addAction(DETECT_BAD_CONTENT_ACTION);
        intentFilter.addAction(DETECT_NO_SUCH_FILE_ACTION);
        intentFilter.addAction(DETECT_UNCERTAIN_ERROR_ACTION);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        return intentFilter;
    }

    public static EndFunction setEndFunction(ReaderActivity activity, EndFunction function) {
        activity.endFunction = function;
        return function;
    }

    /**
     * With no executor available the fetch is only logged and never runs; the request is not
     * queued for later.
     */
    public static void getContentsByHttpGet(ReaderActivity activity, String contentId) {
        ExecutorService executorService = activity.executorService;
        if (executorService == null) {
            Log.e("PUBLIS", "ReaderActivity:getContentsByHttpGet() mExecutorService is null");
        } else {
            executorService.execute(new ContentsHttpGetRunnable(activity, contentId));
        }
    }

    /**
     * Completion reports go straight to the download error dialog helper; item may be null when
     * the content id is not known to MGContentsManager.
     */
    public final void notifyDownloaded(String contentId, String fileName, int resultCode) {
        ObserverNotificationInfo.DownloadingInfo downloadingInfo = createDownloadingInfo(contentId, fileName, resultCode,
                ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED);
        MGOnlineContentsListItem item = MGContentsManager.findItem(contentId);
        downloadErrDialogUtils.showDownloadError(context, downloadingInfo, item);
    }

    public static EndFunction.Enquete setEnquete(ReaderActivity activity, EndFunction.Enquete enquete) {
        activity.enquete = enquete;
        return enquete;
    }

    /**
     * Registration is skipped once contentsListItemRegistered is set. With no content id the
     * activity is finished, but extendUriAction is still executed afterwards in both branches.
     */
    public final void registerContentsListItemIfNecessary() {
        if (contentsListItemRegistered) {
            return;
        }
        String contentId = getContentId();
        if (contentId == null) {
            Log.e("PUBLIS", "ReaderActivity: registerContentsListItemIfNecessary() contentId is null");
            finish();
        } else {
            purchaseContentsManager.registerContentsListItem(contentId, new ContentsListItemRegisterCallback(this), false);
        }
        ExtendUriAction extendUriAction = this.extendUriAction;
        if (extendUriAction != null) {
            UriAction.execute(extendUriAction);
        }
    }

    public static BookInfoUtils.PageDirection setPageDirection(ReaderActivity activity, BookInfoUtils.PageDirection pageDirection) {
        activity.pageDirection = pageDirection;
        return pageDirection;
    }

    public static MGOnlineContentsListItem setContentsItem(ReaderActivity activity, MGOnlineContentsListItem item) {
        activity.contentsItem = item;
        return item;
    }

    /**
     * Start and finish notifications go through the message handler with codes 12 and 11, rather
     * than being handled on the calling thread.
     */
    public final void notifyDownloadStart(String contentId, String fileName) {
        postDownloadingMessage(12, createDownloadingInfo(contentId, fileName, 0, ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_START_FILE));
    }

    /**
     * menuVisible guards against showing the indicator twice; it is set before the indicator is
     * created, and the auto-hide callback is what lets the indicator be shown again.
     */
    public final void showTapAreaIndicator(boolean animate) {
        if (menuVisible) {
            return;
        }
        menuVisible = true;
        if (tapAreaIndicator == null) {
            // The indicator is built once with the comic, vertical-layout and container values
            // seen on first show; later changes to contentsItem do not rebuild it.
            tapAreaIndicator = new TapAreaIndicator(ReaderUtils.isComic(contentsItem), ReaderUtils.isVerticalLayout(contentsItem), linearLayout);
        }
        // Look-inside previews always show the indicator without animation, whatever the caller
        // asks for.
        boolean showAnimation = !isLookInside && animate;
        tapAreaIndicator.show(context, true, showAnimation, pageDirection, ReaderUtils.isSpreadLayout(contentsItem));
        tapAreaIndicator.setOnAutoHideListener(new TapAreaIndicator.OnAutoHideListener() {
            @Override
            public void onAutoHide() {
                ReaderActivity.onTapAreaIndicatorHidden(ReaderActivity.this);
            }
        });
    }

    public static void callShowFinishWarningDialog(ReaderActivity activity, MGDialogManager.TwinBtnAlertDlgListener listener) {
        activity.showFinishWarningDialog(listener);
    }

    public static View storeContentView(ReaderActivity activity, View view) {
        activity.contentView = view;
        return view;
    }

    public final void notifyDownloadFinish(String contentId, String fileName, int resultCode) {
        postDownloadingMessage(11, createDownloadingInfo(contentId, fileName, resultCode, ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE));
    }

    public static CustomViewHiddenCallback setCustomViewCallback(ReaderActivity activity, CustomViewHiddenCallback callback) {
        activity.customViewCallback = callback;
        return callback;
    }

    public void postHandlerMessage() {
        handler.sendEmptyMessage(3);
    }

    public final void saveResumePage(String folderName) {
        // The three start-text offsets are always -1 here, so only the page number and folder name
        // carry real data into ResumePageData.
        int[] startText = {-1, -1, -1};
        boolean resumeFlag = false;
        MGDatabaseManager.ResumePageData pageData = new MGDatabaseManager.ResumePageData(getCurrentPageNumber(), startText[0], startText[1], startText[2], folderName);

        // Until the content check has finished, keep the data to save it later
        if (!contentChecked) {
            // Until contentChecked is true nothing is written to the database; the latest page
            // replaces any earlier pending value, so only the most recent position is kept for the
            // deferred save.
            resumePageData = pageData;
            return;
        }

        String contentId = getContentId();
        ViewerUtil.saveResumePageData(databaseManager, isLookInside, contentId, pageData);
        // The stored flag is true only for a full read (not look-inside) after the end has been
        // shown; otherwise resumeFlag, which is always false in this method, is saved.
        databaseManager.saveResumeFlag(contentId, !isLookInside && endShown ? true : resumeFlag);
    }

    public static void callNotifyDownloadStart(ReaderActivity activity, String contentId, String fileName) {
        activity.notifyDownloadStart(contentId, fileName);
    }

    /**
     * Acts only when the main menu is the visible child of topAnimator. Top, bottom and, for PPV
     * or comic content, extra animators are advanced together so the bars stay in step.
     */
    public static void toggleMainMenu(ReaderActivity activity) {
        View visibleView = activity.topAnimator.getCurrentView();
        if (visibleView != null && visibleView.getId() == com.talbeza.android.sh_jumpstore.R.id.reader_mainmenu) {
            activity.topAnimator.showNext();
            activity.bottomAnimator.showNext();
            if (activity.isPpvOrComic()) {
                activity.extraAnimator.showNext();
            }
            activity.jumpToCurrentPage();
        }
    }

    public final void startViewer(String contentId) {
        MGContentsManager.findItem(contentId);
        ViewerStarter.start();
    }

    public static void callNotifyDownloadFinish(ReaderActivity activity, String contentId, String fileName, int resultCode) {
        activity.notifyDownloadFinish(contentId, fileName, resultCode);
    }

    /**
     * Same contract as requestNextComic: the end-function dialog must exist before moving to the
     * previous volume.
     */
    public static void requestPreviousComic(ReaderActivity readerActivity, String presentContentId) {
        readerActivity.showEndFunctionDialog(presentContentId);
        if (readerActivity.endFunction == null) {
            Log.e("PUBLIS", "ReaderActivity:requestPreviousComic fail to create EndFunctionDialog");
        } else {
            readerActivity.endFunction.readPreviousVolume();
        }
    }

    public static boolean callIsIndexZero(ReaderActivity activity, int index) {
        return activity.isIndexZero(index);
    }

    /**
     * Only full reads send this event; PPV content and look-inside previews are skipped, as is a
     * null item.
     */
    public void sendAdjustThumbnailEvent(MGOnlineContentsListItem item, String key, String screenname) {

        if (item == null) return;

        if (!this.isPpvContent && !this.isLookInside) {

            String adjustKey = "viewer_action_thumbnail";
            AdjustEventParameter eventParam = new AdjustEventParameter();
            eventParam.setCallbackParam3(item.getContentsId())
                    .setCallbackParam4(item.getContentsType().name())
                    .setCallbackParam5(getAdjustItemType(item))
                    .setCallbackParam6(item.getSubtitle())
                    .setCallbackParam7(item.isAvailable() ? "0" : "1")
                    .setCallbackParam8(getViewerMode())
                    .setCallbackParam9(((AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction).getSecondsSincePreviewStart())
                    .setCallbackParam10(String.valueOf(getCurrentPageNumber()))
                    .setCallbackParam11(key);
            // The screen name is attached only for the "open" action; other keys leave callback
            // parameter 12 unset.
            if ("open".equals(key)) {
                eventParam.setCallbackParam12(screenname);
            }
            AdjustAnalyticsConfig.adjustAction.trackAdjustEvent2(adjustKey, eventParam);
        }
    }

    public static void callOpenItem(ReaderActivity activity, String contentId, Intent intent) {
        activity.openItem(contentId, intent);
    }

    /**
     * Checks run in order: a price of "0" shows the free label even for purchased items, purchased
     * comes next, and a null price disables the button. The button is never re-enabled here, so a
     * later price update leaves it disabled.
     */
    public final void updatePriceButton(MGOnlineContentsListItem item) {
        if (item.getPrice() != null && item.getPrice().equals("0")) {
            priceButton.setText(getString(com.talbeza.android.sh_jumpstore.R.string.MGV_BOOKSELECT_FREE_LABEL));
        } else if (item.isPurchased()) {
            priceButton.setText(getString(com.talbeza.android.sh_jumpstore.R.string.MGV_ALREADY_BOUGHT));
        } else if (item.getPrice() == null) {
            priceButton.setText(context.getString(com.talbeza.android.sh_jumpstore.R.string.coin_price_impossible_purchase));
            priceButton.setEnabled(false);
        } else {
            priceButton.setText(com.talbeza.android.sh_jumpstore.R.string.button_purchase);
        }
    }

    public static MGDatabaseManager.ResumePageData setResumePageData(ReaderActivity activity, MGDatabaseManager.ResumePageData resumePageData) {
        activity.resumePageData = resumePageData;
        return resumePageData;
    }

    public static void callOpenBookmark(ReaderActivity activity, BookMarkListItem item) {
        activity.openBookmark(item);
    }

    public static void callOpenContent(ReaderActivity activity, String contentId, Bundle bundle) {
        activity.openContent(contentId, bundle);
    }

    public static PageSwitcherDialogInterface setPageSwitcherDialog(ReaderActivity activity, PageSwitcherDialogInterface dialogInterface) {
        activity.pageSwitcherDialog = dialogInterface;
        return dialogInterface;
    }

    public final void applyPageAnimationType(int typeIndex) {
        BookPageView.PageAnimationType type;
        // Index -1 and the SLIDE ordinal both select SLIDE. CURL and SCROLL map by ordinal, so
        // reordering the PageAnimationType enum changes how stored indices are read.
        if (typeIndex != -1 && typeIndex != BookPageView.PageAnimationType.SLIDE.ordinal()) {
            if (typeIndex == BookPageView.PageAnimationType.CURL.ordinal()) {
                type = BookPageView.PageAnimationType.CURL;
            } else {
                if (typeIndex != BookPageView.PageAnimationType.SCROLL.ordinal()) {
                    // Unknown value: fall back to the default animation type
                    applyPageAnimationType(ReaderSettingsDlg.DEFAULT_ANIMATION_TYPE);
                    return;
                }
                type = BookPageView.PageAnimationType.SCROLL;
            }
        } else {
            type = BookPageView.PageAnimationType.SLIDE;
        }
        bookPageView.setPageAnimationType(type);
    }

    public static void callTrackShareAnalytics(ReaderActivity activity, MGOnlineContentsListItem item, String s, String s1) {
        activity.trackShareAnalytics(item, s, s1);
    }

    /**
     * Lookup order: the loaded contents item, then the "CurrentContentId" config value, then the
     * "CONTENT_ID" intent extra. The result can still be null if none of them is set.
     */
    public String getContentId() {
        MGOnlineContentsListItem item = contentsItem;
        if (item != null) {
            return item.getContentsId();
        }
        String contentId = (String) Config.getInstance().getValue("CurrentContentId", (Object) null);
        if (contentId != null) {
            return contentId;
        }
        return getIntent().getStringExtra("CONTENT_ID");
    }

    public static void showContentBuyDialog(ReaderActivity activity, String contentId, boolean streaming, boolean purchaseMode,
            MGPurchaseContentsManager.PurchaseProcess process, boolean directPurchase) {
        // If either buy dialog is already on screen the request is dropped, so repeated taps never
        // stack a second purchase dialog over the first.
        ContentBuyDlg buyDialog = activity.buyDialog;
        if (buyDialog != null && buyDialog.isShowing()) {
            return;
        }
        ContentBuyDlg buyDialog2 = activity.buyDialog2;
        if (buyDialog2 != null && buyDialog2.isShowing()) {
            return;
        }
        // Building or showing a ContentBuyDlg can fail on memory, a missing resource, a failed
        // layout inflation or a null field such as contentsItem; each case is reported through
        // handleBuyDialogFailure instead of crashing the reader.
        try {
            // Purchase mode and non-purchase mode each keep their own lazily created dialog; once
            // created it is reused, so arguments passed on later calls (contentId, streaming,
            // process) do not reach an existing instance.
            if (purchaseMode) {
                if (activity.buyDialog == null) {
                    activity.buyDialog = new ContentBuyDlg(activity, contentId, streaming,
                            activity.purchaseContentsManager, activity.downloadManager, activity.downloadServiceManager,
                            activity.fileManager, activity.databaseManager, activity.syncManager,
                            activity.coinManager, activity.networkConnection, activity.accountManager, activity.buyRequestInterface,
                            purchaseMode, process, activity.isLookInside);
                }
                // contentsItem must be non-null here; a null value lands in the
                // NullPointerException handler below.
                if (activity.contentsItem.isCoinPurchaseAvailable()) {
                    if (directPurchase) {
                        activity.buyDialog.startPurchase();
                    } else {
                        activity.buyDialog.showPurchaseDialog();
                    }
                } else {
                    activity.buyDialog.showDialog();
                }
            } else {
                if (activity.buyDialog2 == null) {
                    activity.buyDialog2 = new ContentBuyDlg(activity, contentId, streaming,
                            activity.purchaseContentsManager, activity.downloadManager, activity.downloadServiceManager,
                            activity.fileManager, activity.databaseManager, activity.syncManager,
                            activity.coinManager, activity.networkConnection, activity.accountManager, activity.buyRequestInterface,
                            purchaseMode, process, activity.isLookInside);
                }
                // Without coin purchase or a direct-purchase request, the non-purchase path does
                // not show buyDialog2 itself and hands off to the handler with message 5.
                if (activity.contentsItem.isCoinPurchaseAvailable() && directPurchase) {
                    activity.buyDialog2.startPurchase();
                } else {
                    activity.handler.sendEmptyMessage(5);
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            activity.handleBuyDialogFailure();
        } catch (NullPointerException e) {
            e.printStackTrace();
            activity.handleBuyDialogFailure();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            activity.handleBuyDialogFailure();
        } catch (InflateException e) {
            e.printStackTrace();
            activity.handleBuyDialogFailure();
        }
    }
}
