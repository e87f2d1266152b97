package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import app.common.util.log.LogHelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;
import androidx.core.content.ContextCompat;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.sh_jumpstore.ExtendUriAction;
import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.UriAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.LastReadContentInfo;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.PpvManager;
import com.talbeza.android.sh_jumpstore.common.PpvRights;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;
import com.talbeza.android.sh_jumpstore.store.model.RentalWorkStatus;
import com.talbeza.android.sh_jumpstore.sync.SyncConfig;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.viewer.common.BookMarkListItem;
import com.talbeza.android.sh_jumpstore.viewer.common.ContentBuyDlg;
import com.talbeza.android.sh_jumpstore.viewer.common.EndFunctionUtils;
import com.talbeza.android.sh_jumpstore.viewer.common.SettingViewerActivity;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerUtil;
import com.talbeza.android.sh_jumpstore.widget.TapAreaIndicator;
import com.talbeza.android.util.AnimationUtils;
import com.talbeza.android.util.MDUtils;
import com.talbeza.android.util.ViewUtil;
import com.talbeza.bookreader.BookPageView;
import com.talbeza.bookreader.CustomViewListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observer;
import java.util.concurrent.ExecutorService;

/**
 * Viewer activity for e-books.
 */
public class ReaderActivity extends CustomActivity {
    /**
     * Broadcast actions for showing and dismissing the loading dialog.
     */
    public static final String SHOW_LOADING_DIALOG_ACTION = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_SHOW_LOADING_DIALOG");
    public static final String DISMISS_LOADING_DIALOG_ACTION = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DISMISS_LOADING_DIALOG");
    /**
     * Broadcast action sent when the viewer is closed.
     */
    public static final String CLOSE_ACTIVITY_ACTION = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_CLOSE_ACTIVITY");

    /**
     * Broadcast action for an uncertain error that was detected.
     */
    public static final String DETECT_UNCERTAIN_ERROR_ACTION = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_UNCERTAIN_ERROR");

    public MGDatabaseManager databaseManager;
    public MGPurchaseContentsManager purchaseContentsManager;
    public MGFileManager fileManager;
    public AlertDialog alertDialog;
    public ImageButton beforeButton;
    public ImageButton nextButton;
    public MGDownloadManager downloadManager;
    public MGOnlineContentsListItem contentsItem;
    public NetworkConnection networkConnection;
    public PpvManager ppvManager;
    public SyncManager syncManager;
    public BookPageView bookPageView;
    public volatile EndFunctionUtils endFunctionUtils;
    public ViewAnimator centerAnimator;
    /** View shown in full screen by the custom view listener, or null. */
    public View contentView;
    public boolean closing;
    public MGDatabaseManager.ResumePageData resumePageData;
    public int autoHideDelay = 2000;
    public int animationDuration = 500;
    public TapAreaIndicator tapAreaIndicator = null;
    public ContentBuyDlg contentBuyDialog = null;
    public PageSwitcherDialogInterface pageSwitcherDialog = null;
    public boolean bookmarkDialogShown = false;
    public boolean freePreviewMode = false;
    public boolean isPpvContent;
    public boolean isPpvRentalContent;
    public boolean isButtonsLoading;
    public boolean isPreviousButtonLoading;
    public boolean isNextButtonLoading;
    public boolean isStepwiseFree;
    public final Handler handler;
    /**
     * Advertisement images shown in the viewer.
     */
    public final HashMap<String, ImageView> adImages;
    /**
     * True once the activity is paused; time-consuming processing is aborted.
     */
    public volatile boolean interrupted;
    public ExtendUriAction extendUriAction;
    public volatile boolean isLookInside;
    public boolean endShown;
    public CustomViewListener customViewListener;
    public ReaderMenuGenerator menuGenerator;
    public final Observer connectionObserver;
    public volatile String currentContentId;
    public final ArrayList<String> bookMarkList;
    public ExecutorService executorService;

    @Override
    public void onPause() {
        super.onPause();
        // Set before anything else so background work sees the pause as early as possible;
        // closeViewer also reads this flag and then skips finish().
        interrupted = true;
        purchaseContentsManager.onPause();
        networkConnection.pause();
        syncManager.pause();

        // Everything below is skipped while the viewer is already closing; the pause bookkeeping
        // above still runs so the managers stop even then.
        if (closing) {
            return;
        }
        if (pageSwitcherDialog != null) {
            pageSwitcherDialog.dismiss();
            pageSwitcherDialog = null;
        }
        if (tapAreaIndicator != null) {
            tapAreaIndicator.dismiss();
            tapAreaIndicator = null;
        }

        if (contentsItem != null) {
            // Save the viewer display settings
            saveViewerSettings();
        } else {
            // Without a content item the settings are saved on a later turn of the main looper
            // instead of during this pause.
            Handler msgh = new Handler();
            msgh.post(new Runnable() {
                @Override
                public void run() {
                    saveViewerSettings();
                }
            });
        }

        // First-page bookmarks carry position -1; they are stripped only when content sync is off,
        // so a synced list is kept whole.
        if (!syncManager.isSyncEnabled(SyncConfig.SyncType.CONTENT)) {
            // Remove the bookmarks that point to the first page
            ArrayList<BookMarkListItem> aList = EpubBookMarkDialog.getBookMarks();
            if (aList != null && aList.size() != 0) {
                boolean contain_first_page = false;
                Iterator<BookMarkListItem> it = aList.iterator();
                while (it.hasNext()) {
                    BookMarkListItem bmli = it.next();
                    if (bmli.getPosition() == -1) {
                        contain_first_page = true;
                    }
                }
                // The list is written back only when something was removed, so an unchanged list
                // is never re-stored.
                if (contain_first_page) {
                    ArrayList<BookMarkListItem> removedBookMarks = new ArrayList<BookMarkListItem>();
                    it = aList.iterator();
                    while(it.hasNext()) {
                        BookMarkListItem bookmark = it.next();
                        if (bookmark.getPosition() == -1) {
                            removedBookMarks.add(bookmark);
                            // Removal goes through the iterator because removing from the list
                            // while iterating it would throw ConcurrentModificationException.
                            it.remove();
                        }
                    }
                    EpubBookMarkDialog.setBookMarks(aList);
                }
            }
        }

        // The resume page is stored before the executor is shut down and the bookmark list is
        // cleared below.
        saveResumePage();

        if (executorService != null) {
            // shutdownNow interrupts running tasks; the field is nulled so a later pause does not
            // shut it down twice.
            executorService.shutdownNow();
            executorService = null;
        }
        // Cleared under its own lock because other threads also read this list.
        synchronized (bookMarkList) {
            this.bookMarkList.clear();
        }

        networkConnection.deleteObserver(connectionObserver);

        // A full-screen custom view is hidden before the activity goes to the background or
        // finishes.
        if (contentView != null) {
            customViewListener.onHideCustomView();
        }

        // Read progress as a whole percentage of the smallest visible page; Math.max(1, ...) keeps
        // a book with no pages from dividing by zero. Example: page 37 of 150 gives 3700 / 150 =
        // 24.
        int readp = (getCurrentPageNumber() * 100) / Math.max(1, bookPageView.getTotalPageCount());

        // Everything in this block runs only when the activity is really ending, not on a plain
        // pause.
        if (this.isFinishing()) {
            ViewerUtil.clearReadingContentId(databaseManager);
            releaseViewer();

            String contentId = getContentId();

            // A look-inside download is cancelled on close only when the item has flag 24.
            if (isLookInside && contentsItem != null && contentsItem.hasFlag(24) ) {
                downloadManager.cancelDownload(contentId);
            }

            {
                // The listener is removed so the purchase manager keeps no reference to this
                // finishing activity.
                if (isCheckingDelayEvaluation()) {
                    purchaseContentsManager.setCheckDelayEvaluationFinishedListener((MGPurchaseContentsManager.CheckDelayEvaluationFinishedListener) null);
                }
            }

            if (isPpvContent) {
                // The purchase manager drops its end-function helper before the PPV content is
                // cleaned up.
                purchaseContentsManager.setEndFunctionUtils((EndFunctionUtils) null);

                String contentId1 = getContentId();
                if (contentId1 == null) {

                    Log.e("PUBLIS", "ReaderActivity:saveLastReadContentsInfoToDB() contentId is null.");
                } else if (contentsItem == null ) {
                    // Nothing to save without a content item
                } else {
                    // Save the last read content information to the database
                    boolean eF = endShown;
                    // The next content id is stored as null when the end-function helper is not
                    // set.
                    String pr = endFunctionUtils != null ? endFunctionUtils.getNextContentId() : null;
                    String cd = contentsItem.getWorkId();
                    if (cd == null) {
                        Log.e("PUBLIS", "ReaderActivity:saveLastReadContentsInfoToDB() workId is null.");
                    } else {
                        // The last-read record is written only when both the content id and the
                        // work id are present; the second argument is always 0.
                        LastReadContentInfo lcInfo = new LastReadContentInfo(cd, 0, contentId1, eF, pr);
                        databaseManager.saveLastReadContentInfo(lcInfo);
                    }
                }

                // Rental and bought PPV content use separate pending-delete ids; each is cleared
                // only when it names the content being closed.
                if (isPpvRentalContent) {
                    String lentId = ViewerUtil.getRentalDeleteContentId(databaseManager);
                    if (lentId != null && lentId.equals(contentId)) {
                        ViewerUtil.clearRentalDeleteContentId(databaseManager);
                    }
                } else {
                    String delSelId = ViewerUtil.getPpvDeleteContentId(databaseManager);
                    if (delSelId != null && delSelId.equals(contentId)) {
                        ViewerUtil.clearPpvDeleteContentId(databaseManager);

                        // Also delete the rights of the purchased content
                        PpvRights ppvRights = ppvManager.getRights();
                        if (ppvRights != null) {
                            int delId = ppvRights.getId();
                            // Deletion runs asynchronously and its result is not used.
                            ppvManager.deleteRights(delId, new PpvManager.DeleteRightsListener() {
                                @Override
                                public void onDeleted(boolean succeeded) {
                                }
                            });
                        }
                    }
                }

                if (contentsItem != null) {
                    contentsItem.isPurchased();
                    contentsItem.resetState();
                }

                // PPV content is deleted on every close, whatever the outcome of the steps above.
                ViewerUtil.deleteContent(purchaseContentsManager, contentId);
            }

            if (freePreviewMode && contentsItem != null) {
                AdjustAnalyticsAction analyticsAction = (AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction;
                String analytics_label = contentsItem.getTitle() + "_" + contentsItem.getContentId();
                // "0" when the content is owned, otherwise "1"
                String purchased = "0";
                // Content not bought still counts as owned ("0") when the rental status of its
                // work names this same content; a missing work id, missing status or other rented
                // content gives "1".
                if (contentsItem.isPurchased() == false) {
                    String contentGroupId = contentsItem.getWorkId();
                    if (contentGroupId != null) {
                        RentalWorkStatus rws = databaseManager.getRentalWorkStatus(contentGroupId);
                        if(rws != null) {
                            if (rws.getContentId() == null || rws.getContentId().equals(contentsItem.getContentId()) == false) {
                                purchased = "1";
                            }
                        } else {
                            purchased = "1";
                        }
                    } else {
                        purchased = "1";
                    }
                }
                if (isStepwiseFree == true) {
                    KarteConfig.instance.trackViewerEvent(this, "viewer_action_close_stepwise_free", analytics_label, contentsItem.getContentType().name(), null, null, purchased, getViewerMode(), analyticsAction.getAdid(), readp);
                } else {
                    String radio_btn_type = getPurchaseType(contentsItem);
                    // For bulk buying the event reports the item's bulk-buying type instead of the
                    // generic purchase type.
                    if (radio_btn_type.equals("bulk_buying")) {
                        radio_btn_type = contentsItem.getBulkBuyingType();
                    }
                    KarteConfig.instance.trackViewerEvent(this, "viewer_action_close", analytics_label, contentsItem.getContentType().name(), radio_btn_type, contentsItem.getSalesType(), purchased, getViewerMode(), analyticsAction.getAdid(), readp);
                }
            }
            // Animations are cleared before each ad image is released; the map is emptied
            // afterwards so no view is released twice.
            for(ImageView imageView : adImages.values()) {
                AnimationUtils.clearAnimation(imageView);
                ViewUtil.releaseImageView(imageView);
            }
            adImages.clear();


            SettingViewerActivity.settingListener = null;
            ActivitySettingUtils.clearSettings(this);
            System.gc();
        }
        // Runs on every pause, including an early return path only when not closing; the
        // configuration is flushed whether or not the activity finishes.
        Config.getInstance().flush();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return menuGenerator.prepareMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        purchaseContentsManager.onResume();
        networkConnection.resume();
        syncManager.resume();
        resumeViewer();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Marks the state as coming from a restart so the saved extras below replace those of the
        // new intent.
        outState.putBoolean("NEED_OVERRIDE_INTENT", true);
        // Keep the extras of the launching intent for the restart
        Intent lastIntent = getIntent();
        outState.putString("CONTENT_ID", lastIntent.getStringExtra("CONTENT_ID"));
        outState.putString("CONTENT_TITLE", lastIntent.getStringExtra("CONTENT_TITLE"));
        outState.putBoolean("isLookInside",lastIntent.getBooleanExtra("isLookInside", false));
        outState.putBoolean("IS_PPV_CONTENT", lastIntent.getBooleanExtra("IS_PPV_CONTENT", false));
        outState.putBoolean("IS_PPV_RENTAL_CONTENT", lastIntent.getBooleanExtra("IS_PPV_RENTAL_CONTENT", false));
        outState.putBoolean("IsStreaming", lastIntent.getBooleanExtra("IsStreaming", false));
        outState.putString("START_INDEX", lastIntent.getStringExtra("START_INDEX"));
        // -1 is stored when the launching intent had no start position.
        outState.putInt("START_POS", lastIntent.getIntExtra("START_POS", -1));
        outState.putString("CONTENT_KOUKOKU", lastIntent.getStringExtra("CONTENT_KOUKOKU"));

        // Save the position to resume from
        if (resumePageData != null) {
            // Resume fields are saved only when a resume page is known; otherwise the bundle holds
            // the intent extras alone.
            outState.putInt("PageNo", resumePageData.getPageNo());
            outState.putInt("StartLine", resumePageData.getStartLine());
            outState.putInt("StartWord", resumePageData.getStartWord());
            outState.putInt("NextImagePageCount", resumePageData.getNextImagePageCount());
            outState.putString("PageReference", resumePageData.getPageReference());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (bookPageView != null) {
            bookPageView.onStart();
        }
        purchaseContentsManager.onStart();
        networkConnection.start();
        startViewer();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (bookPageView != null) {
            bookPageView.onStop();
        }
        // While closing, the extended URI action stays registered; it is removed only on a normal
        // stop.
        if (closing) {
            return;
        }
        if (extendUriAction != null) {
            UriAction.extendActions.remove(extendUriAction);
        }
    }

    public static void accessReportEvent(ReaderActivity activity, String s, String s1, int i) {
        activity.reportEvent(s, s1, i);
    }

    public static void accessOpenContent(ReaderActivity activity, String s) {
        activity.openContent(s);
    }

    public static void accessApplyContent(ReaderActivity activity, String s) {
        activity.applyContent(s);
    }

    /**
     * Returns the id it stores, so callers can chain the assignment.
     */
    public static String setCurrentContentId(ReaderActivity activity, String contentId) {
        activity.currentContentId = contentId;
        return contentId;
    }

    public static int accessVerifyContentFolder(ReaderActivity activity, String s) {
        return activity.verifyContentFolder(s);
    }

    public static void accessHandleLink(ReaderActivity activity, String s) {
        activity.handleLink(s);
    }

    public static void accessShowNotice(ReaderActivity activity, String s) {
        activity.showNotice(s);
    }

    // ===================================
    // ===== View Life Cycle END =====
    // ===================================

    /**
     * Switches the center panel to the next view.
     */
    public void toggleCenterPanel() {

        if (canSwitchCenterPanel()) {
            centerAnimator.showNext();
        }
    }

    /**
     * Sets up the buttons that move to the next and previous contents.
     */
    public void setupEndButtons() {
        // Guards against starting a second load while one is in progress.
        if (isButtonsLoading) {
            return;
        }
        if (!endFunctionUtils.isReady()) {
            return;
        }
        isButtonsLoading = true;
        String nextContentId = endFunctionUtils.getNextContentId();
        // A null next id is treated as empty, which hides the next button.
        if (nextContentId == null) {
            nextContentId = "";
        }
        if (nextContentId.equals("")) {
            nextButton.setVisibility(View.INVISIBLE);
        } else if (purchaseContentsManager.hasContentInfo(nextContentId)) {
            // Known content info ends loading at once; otherwise the flag stays set until the
            // thumbnail loads.
            isButtonsLoading = false;
        } else {
            isNextButtonLoading = true;
            final String targetContentId = nextContentId;
            final ImageButton button = nextButton;
            purchaseContentsManager.requestContentInfo(nextContentId, new MGPurchaseContentsManager.ContentInfoListener() {
                @Override
                public void onFinished(boolean succeeded) {
                    if (succeeded) {
                        loadButtonThumbnail(targetContentId, button);
                    }
                }
            }, false);
        }
        // Only the first previous id is used; an empty array or an empty first id hides the
        // previous button.
        String[] previousContentIds = contentsItem.getPreviousContentIds();
        if (previousContentIds.length > 0 && !previousContentIds[0].equals("")) {
            if (purchaseContentsManager.hasContentInfo(previousContentIds[0])) {
                isButtonsLoading = false;
            } else {
                isPreviousButtonLoading = true;
                loadButtonThumbnail(previousContentIds[0], beforeButton);
            }
        } else {
            beforeButton.setVisibility(View.INVISIBLE);
        }
        // While either button is still loading, the purchase manager's end-function helper is
        // cleared.
        if (isButtonsLoading) {
            purchaseContentsManager.setEndFunctionUtils((EndFunctionUtils) null);
        }
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With reversed page direction the two buttons swap meaning, so "next" opens the
                // following content and "before" the preceding one.
                if (ReaderActivity.this.isPageDirectionReversed()) {
                    ReaderActivity activity = ReaderActivity.this;
                    ReaderActivity.accessOpenFollowingContent(activity, ReaderActivity.accessContentsItem(activity).getContentId());
                } else {
                    ReaderActivity activity = ReaderActivity.this;
                    ReaderActivity.accessOpenPrecedingContent(activity, ReaderActivity.accessContentsItem(activity).getContentId());
                }
            }
        });
        beforeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ReaderActivity.this.isPageDirectionReversed()) {
                    ReaderActivity activity = ReaderActivity.this;
                    ReaderActivity.accessOpenPrecedingContent(activity, ReaderActivity.accessContentsItem(activity).getContentId());
                } else {
                    ReaderActivity activity = ReaderActivity.this;
                    ReaderActivity.accessOpenFollowingContent(activity, ReaderActivity.accessContentsItem(activity).getContentId());
                }
            }
        });
    }

    public final void sendHandlerMessage() {
        // Sends an empty message with code 13 to the activity's handler.
        handler.sendEmptyMessage(13);
    }

    /**
     * Shows the dialog for sharing the content.
     */
    public final void showShareDialog() {
        if (isStepwiseFree) {
            MGOnlineContentsListItem item = contentsItem;
            logEvent("mateba_viewer_share_bt", item.id, item.getTitle());
        } else {
            MGOnlineContentsListItem item = contentsItem;
            logEvent("ppv_menu_share", item.id, item.getTitle());
        }
        String title = contentsItem.getTitle();
        Bitmap thumbnail = contentsItem.getThumbnail();
        String comment = contentsItem.getTagValue(SLIM_CONFIG.TagGroupType.JBS_SHARE_COMMENT);
        String storeUrl = getString(com.talbeza.android.sh_jumpstore.R.string.share_app_store_url_for_viewer);
        // Uses the share comment of the content, or a default message with the title
        String message = LogHelper.concat(comment == null || comment.isEmpty()
                ? LogHelper.concat(getString(com.talbeza.android.sh_jumpstore.R.string.share_msg_start), title,
                getString(com.talbeza.android.sh_jumpstore.R.string.share_msg_end)) : comment, "\u3000", storeUrl);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView titleView = new TextView(this);
        titleView.setText(getString(com.talbeza.android.sh_jumpstore.R.string.series_share_dialog_title_text));
        titleView.setTextColor(ContextCompat.getColor(this,
                com.talbeza.android.sh_jumpstore.R.color.dark_text_color_primary));
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the title is 17 scaled pixels.
        titleView.setTextSize(2, 17.0F);
        // Padding of 24 and 16 scaled pixels; at scaledDensity 2.0 that is 48 and 32 pixels,
        // truncated to int.
        int horizontalPadding = (int) (getResources().getDisplayMetrics().scaledDensity * 24.0F);
        int verticalPadding = (int) (getResources().getDisplayMetrics().scaledDensity * 16.0F);
        titleView.setPadding(horizontalPadding, verticalPadding, 0, verticalPadding);
        builder.setCustomTitle(titleView);
        trackAction(contentsItem, "share", null);
        builder.setItems(com.talbeza.android.sh_jumpstore.R.array.default_share_sns,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Shares the message through the service picked in the list
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                        startActivity(Intent.createChooser(intent, null));
                    }
                });
        AlertDialog dialog = builder.show();
        // The platform title divider is looked up by name and only recoloured when the current
        // theme has one.
        View divider = dialog.findViewById(dialog.getContext().getResources()
                .getIdentifier("android:id/titleDivider", null, null));
        if (divider != null) {
            divider.setBackgroundColor(ContextCompat.getColor(this,
                    com.talbeza.android.sh_jumpstore.R.color.dividers));
        }
        MGDialogManager.register(dialog);
        MGDialogManager.attach(dialog, this);
    }

    public void refreshCurrentPage() {
        refreshPage(getCurrentPageNumber());
    }

    /**
     * Returns the smallest of the page numbers currently shown, or 0 when none are known.
     */
    public int getCurrentPageNumber() {
        int[] currentPageNumbers = bookPageView.getCurrentPageNumbers();
        int pageNumber = 0;
        if (currentPageNumbers != null) {
            // The minimum over all shown pages is returned, so in a two-page spread showing pages
            // 12 and 13 the result is 12. An empty array returns Integer.MAX_VALUE.
            int minPageNumber = Integer.MAX_VALUE;
            for (int index = 0; index < currentPageNumbers.length; index++) {
                minPageNumber = Math.min(currentPageNumbers[index], minPageNumber);
            }
            pageNumber = minPageNumber;
        }
        return pageNumber;
    }

    /**
     * Checks the content folder; a broken folder is deleted.
     *
     * @param contentFolderPath path of the content folder
     * @return 0 on success, otherwise an error code
     */
    public final int verifyContentFolder(String contentFolderPath) {
        int errorCode;
        boolean isFine = false;
        try {
            isFine = fileManager.checkFolder(contentFolderPath);
            // Reached only when checkFolder does not throw; an exception leaves isFine false, so
            // the folder is deleted.
            errorCode = 0;
        } catch (IOException e) {
            if (e instanceof MDUtils.NoSpaceLeftOnDeviceException) {
                // -1000 means no space left on the device, -1001 any other I/O failure.
                errorCode = -1000;
            } else {
                errorCode = -1001;
            }
        }
        // A folder that fails the check is deleted even when no exception occurred, in which case
        // the code stays 0.
        if (isFine == false) {
            MGFileManager.deleteFolder(contentFolderPath);

            // A file error on a broken folder is reported as -4.
            if (isFileError(errorCode)) {
                errorCode = -4;
            }
        }
        return errorCode;
    }

    /**
     * Getter
     */
    public MGOnlineContentsListItem getContentsItem() {
        return contentsItem;
    }

    public String getViewerMode() {
        // Look-inside takes priority over PPV when both flags are set.
        if (isLookInside == true) {
            return "preview";
        } else if (isPpvContent == true) {
            return "PPV";
        } else {
            return "normal";
        }
    }

    /**
     * Dismisses the loading dialog, notifies that the viewer closes and finishes the activity.
     */
    public final void closeViewer() {
        // The dismiss-loading broadcast is sent before the close broadcast; both are limited to
        // this package.
        System.gc();
        Intent localIntent = new Intent(DISMISS_LOADING_DIALOG_ACTION);
        localIntent.setPackage(getPackageName());
        sendBroadcast(localIntent);

        Intent closeIntent = new Intent(ReaderActivity.CLOSE_ACTIVITY_ACTION);
        closeIntent.setPackage(getPackageName());
        sendBroadcast(closeIntent);

        ((PBApplication) getApplication()).onViewerClosed();
        // A paused activity is not finished here.
        if (interrupted == false) {
            finish();
        }
    }

}
