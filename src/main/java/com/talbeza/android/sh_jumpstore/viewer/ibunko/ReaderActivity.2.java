package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.VideoView;
import android.widget.ViewAnimator;

import androidx.annotation.NonNull;
import com.talbeza.android.sh_jumpstore.ExtendUriAction;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.coin.CoinBonusEventTools;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.preference.PublisPreferenceManager;
import com.talbeza.android.sh_jumpstore.store.ContentsDetailViewActivity;
import com.talbeza.android.sh_jumpstore.store.RecommendListActivity;
import com.talbeza.android.sh_jumpstore.util.DownloadErrDialogUtils;
import com.talbeza.android.sh_jumpstore.viewer.common.BookMarkListItem;
import com.talbeza.android.sh_jumpstore.viewer.common.ContentBuyDlg;
import com.talbeza.android.sh_jumpstore.viewer.common.EndFunction;
import com.talbeza.android.sh_jumpstore.viewer.common.EndFunctionUtils;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewMenuUtils;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerConfig;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.epub.FileSystemContainerUtils;
import com.talbeza.android.sh_jumpstore.widget.TapAreaIndicator;
import com.talbeza.bookreader.AdvertisementDeployment;
import com.talbeza.bookreader.AdvertisementViewProvider;
import com.talbeza.bookreader.CustomViewHiddenCallback;
import com.talbeza.bookreader.CustomViewListener;
import com.talbeza.bookreader.ResultCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;

public class ReaderActivity extends CustomActivity {

    public static final String SHOW_LOADING_DIALOG_ACTION   = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_SHOW_LOADING_DIALOG");
    public static final String DISMISS_LOADING_DIALOG_ACTION = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DISMISS_LOADING_DIALOG");
    public static final String CLOSE_ACTIVITY_ACTION         = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_CLOSE_ACTIVITY");

    public static final String DETECT_EMPTY_SPACE_ACTION = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_EMPTY_SPACE");
    public static final String DETECT_BAD_CONTENT_ACTION = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_BAD_CONTENT");
    public static final String DETECT_NO_SUCH_FILE_ACTION = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_NO_SUCH_FILE");
    public static final String DETECT_UNCERTAIN_ERROR_ACTION = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_UNCERTAIN_ERROR");

    public Button               menuButton;
    public AlertDialog          alertDialog;
    public ImageButton          beforeButton;
    public ImageButton          nextButton;
    public ViewAnimator         viewAnimator;
    public String               appSessionKey;
    public boolean              initialized;
    public SeekBar              pageSeekBar;

    public int                  fadeInDuration = 500;
    public int                  autoHideDelayMs = 2000;
    public int                  fadeOutDuration = 500;

    public RelativeLayout rootLayout = null;
    public LinearLayout linearLayout = null;
    public TapAreaIndicator tapAreaIndicator = null;

    public boolean              menuVisible = false;
    public ContentBuyDlg        buyDialog = null;
    public ContentBuyDlg        buyDialog2 = null;
    public PageSwitcherDialogInterface pageSwitcherDialog = null;
    public boolean              bookmarkDialogShown = false;
    public boolean              contentBuyPending = false;
    public boolean              isPpvContent;
    public boolean              isPpvRentalContent;
    public boolean              isButtonsLoading;
    public boolean              downloading;
    public boolean              isDownloadPaused;
    public boolean              freePreviewMode;

    public final Handler        handler;
    public final FileSystemContainerUtils.NotifyDownloadTargetInterface downloadTargetListener;
    public final Handler        delayHandler;
    public View                 customView;
    public final HashMap<String, ImageView> imageViewMap;
    public volatile boolean     viewerActive;
    public ExtendUriAction      extendUriAction;
    public boolean              adEnabled;
    public HashMap<String, AdvertisementItem> advertisementItems;
    public String               currentContentId;
    public final WebViewClient  webViewClient;
    public boolean              adShown;
    public volatile boolean     endPageShown;
    public volatile boolean     closing;
    public volatile boolean     firstLoad;
    public PublisPreferenceManager preferenceManager;
    public volatile EndFunction endFunction;
    public volatile EndFunction.Enquete enquete;
    public boolean              enqueteShown;
    public boolean              endShown;
    public EndFunctionUtils.OnPrepareFinishedListener prepareFinishedListener;
    public EndFunctionUtils.OnPreparePrContentFinishedListener onPreparePrContentFinishedListener;
    public CustomViewListener   customViewListener;
    public ReaderMenuGenerator  menuGenerator;
    public final Observer       networkObserver;
    public volatile String      url;
    public final ArrayList<String> pendingTargets;
    public final DownloadErrDialogUtils downloadErrDialogUtils;
    public ExecutorService      executorService;
    public final ContentBuyDlg.RequestInterface buyRequestInterface;
    public final EndFunction.RequestInterface endFunctionRequestInterface;
    public final EpubBookMarkDialog.EpubBookMarkDialogInterface bookMarkDialogInterface;
    public final View.OnClickListener menuClickListener;
    public AdvertisementViewProvider advertisementViewProvider;

    private class AdvertisementItem {
        public AdvertisementView advertisementView = null;
        public final String url;

        public AdvertisementItem(String url) {
            this.url = url;
        }

        // 広告ビューは初回要求時に生成する
        public AdvertisementView getAdvertisementView() {
            if (advertisementView == null) {
                AdvertisementView advertisementView = new AdvertisementView(getViewContext(), null);
                advertisementView.setWebViewClient(webViewClient);
                advertisementView.setRawWebViewLayout();
                advertisementView.prepare();
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                advertisementView.setLayoutParams(layoutParams);
                // The field is assigned before loading starts, so a nested call during
                // loadAdvertisement returns this view instead of building a second one.
                this.advertisementView = advertisementView;
                this.advertisementView.loadAdvertisement(url);
            }
            return advertisementView;
        }
    }

    /**
     * Most fields get their starting state here, before onCreate. The handlers are created on the
     * thread that builds the activity.
     */
    public ReaderActivity() {
        new LinkedList<>();
        isPpvContent = false;
        isPpvRentalContent = false;
        isButtonsLoading = false;
        downloading = false;
        isDownloadPaused = false;
        freePreviewMode = false;
        handler = new Handler() {
            public final void updateProgress(int progress) {
                // Progress above 100 is clamped so the bar never overshoots, and a clamped value
                // still counts as completion for the hide check below.
                progress = (progress > 100) ? 100 : progress;
                ProgressBar progressBar = getProgressBar();
                progressBar.setProgress(progress);

                // 100%に達したらプログレスバーを消す
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void handleMessage(Message msg) {
                if (msg == null) {
                    return;
                }

                // Messages that arrive after the activity starts finishing or stopping are
                // dropped, so no dialog or view update runs against a closing screen.
                if (isFinishing() || isPendingStop()) {
                    return;
                }
                switch (msg.what) {
                    case 1: {
                        toggleMainMenu();
                        break;
                    }
                    case 2: {
                        refreshMenuState();
                        handleLoadingTimeout();
                        break;
                    }
                    case 3: {
                        startAutoPageTimer();
                        break;
                    }
                    case 4: {
                        closeActivity();
                        break;
                    }
                    case 5: {
                        // While a non-EPUB book is open, the end-of-content message only refreshes
                        // the viewer and shows no end dialog.
                        if (isOpen() && ! isEpubSelected()) {
                            refreshViewer();
                            return;
                        }

                        // When the purchase manager is online and able to update, the dialog is
                        // deferred. In last-page mode this activity registers as a purchase
                        // observer so the end flow can continue after the update.
                        if (getPurchaseContentsManager().isOnlineAndUpdatable()) {
                            if (ViewerConfig.defaultShowEndFunctionDialogType
                                    == ViewerConfig.ShowEndFunctionDialogType.SHOW_LAST_PAGE) {
                                getPurchaseContentsManager().addObserver(getPurchaseObserver());
                            }
                            return;
                        }
                        // Until the next content is prepared, nothing is shown. In last-page mode
                        // the activity is marked resumed so the end flow can be triggered again
                        // later.
                        if (! getEndFunctionUtils().isNextPrepared()) {
                            // 「次へ」の準備ができていない場合は終了ダイアログを表示しない
                            if (ViewerConfig.defaultShowEndFunctionDialogType
                                    == ViewerConfig.ShowEndFunctionDialogType.SHOW_LAST_PAGE) {
                                setResumed(true);
                            }
                            return;
                        }
                        String contentId = getContentId();
                        if (contentId == null) {
                            Log.e("PUBLIS", "ReaderActivity:handleMessage contentId is null");
                            return;
                        }

                        prepareEndFunction(contentId);

                        // prepareEndFunction is expected to set endFunction; if it stays null, no
                        // dialog is shown and the menu state is left untouched.
                        if (endFunction == null) {
                            return;
                        }
                        // If one of the end-function dialogs is already on screen, a repeated
                        // message does not open a second one.
                        if (!endFunction.isAnyDialogShowing()) {
                            // Out-of-memory, null-pointer, missing-resource and inflation failures
                            // while building the dialog all close the viewer through closeOnError
                            // instead of leaving a half-built screen. refreshMenuState runs only
                            // after a successful show.
                            try {
                                endFunction.showDialog();
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                                closeOnError();
                                return;
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                                closeOnError();
                                return;
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                                closeOnError();
                                return;
                            } catch (InflateException e) {
                                e.printStackTrace();
                                closeOnError();
                                return;
                            }
                            refreshMenuState();
                        }
                        break;
                    }
                    case 6: {
                        // The questionnaire dialog is built once and reused on later messages. It
                        // is rebuilt only after it has been cancelled or dismissed, because both
                        // paths reset enquete to null.
                        if (enquete == null) {
                            // Enquete
                            EndFunction.EnqueteDlgInfo enquete_info = new EndFunction.EnqueteDlgInfo();
                            // If checkEnqueteDialog rejects the info, no dialog is created and
                            // enquete stays null.
                            if (!getEndFunctionUtils().checkEnqueteDialog(enquete_info)) {
                                return;
                            }
                            enquete = new EndFunction.Enquete(ReaderActivity.this, getRequestInterface(), enquete_info, true);
                            enquete.setCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // アンケートダイアログを閉じた後の処理
                                    refreshViewer();
                                    // Clearing the field here lets the next questionnaire message
                                    // build a fresh dialog.
                                    enquete = null;
                                }
                            });
                        }
                        try {
                            enquete.show();
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            closeOnError();
                            return;
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            closeOnError();
                            return;
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                            closeOnError();
                            return;
                        } catch (InflateException e) {
                            e.printStackTrace();
                            closeOnError();
                            return;
                        }
                        refreshMenuState();
                        break;
                    }
                    case 7: {
                        // msg.obj must be a DownloadingInfo for this message code; any other
                        // object makes the cast throw.
                        ObserverNotificationInfo.DownloadingInfo info = (ObserverNotificationInfo.DownloadingInfo)msg.obj;

                        // A DOWNLOADED notification fills the bar to 100 unless its error code is
                        // -11; for that code the bar is left as it was, while any other
                        // notification type reports its own progress. In every case the info is
                        // still passed on to handleDownloadState.
                        if (info.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED
                               && info.errorCode != -11) {
                            updateProgress(100);
                        } else if (info.notifyType != ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
                            updateProgress(info.progress);
                        }
                        handleDownloadState(info);
                        break;
                    }
                    case 8: {
                        // The end function is released only while one of its dialogs is showing;
                        // an idle instance is kept.
                        if (endFunction != null){
                            if (endFunction.isAnyDialogShowing()){
                                endFunction.dismissDialogs();
                                endFunction = null;
                            }
                        }
                        break;
                    }
                    case 9: {
                        // dismissIfAllowed may decline to close the dialog, but the reference is
                        // cleared either way once it was showing.
                        if (enquete != null) {
                            if (enquete.isShowing()) {
                                enquete.dismissIfAllowed();
                                enquete = null;
                            }
                        }
                        break;
                    }
                    case 10: {
                        dismissAllDialogs();
                        getPageView().requestAnalysis();
                        break;
                    }
                    // Messages 11 and 12 carry the same DownloadingInfo payload and only update
                    // the download state, with no progress bar change.
                    case 11:
                    case 12: {
                        ObserverNotificationInfo.DownloadingInfo info = (ObserverNotificationInfo.DownloadingInfo)msg.obj;
                        handleDownloadState(info);
                        break;
                    }
                    case 13: {
                        getContentCheckUtil().showErrorDialog(R.string.reader_no_such_file_error);
                        break;
                    }
                    case 14: {
                        ObserverNotificationInfo.DownloadingInfo info = (ObserverNotificationInfo.DownloadingInfo)msg.obj;
                        // info.contentId identifies which download to cancel. notifyTargetChanged
                        // posts this message with only that field set.
                        getDownloadManager().cancelDownload(info.contentId);
                        break;
                    }
                    case 15: {
                        String contentId = getContentId();

                        if (contentId == null) {
                            return;
                        }

                        // The lending flag is taken from whether the content is currently
                        // viewable. The dialog is opened as a purchase started from the
                        // look-inside viewer.
                        boolean isLending = MGContentsManager.isViewableContent(contentId);
                        showContentBuyDialog(contentId, isLending, false, MGPurchaseContentsManager.PurchaseProcess.FROM_LOOKINSIDE_VIEWER, false);
                        break;
                    }
                    case 16: {
                        ViewMenuUtils.applySeekBarBackground(getViewContext(), getPageSeekBar(),
                            getPageDirection());
                        break;
                    }
                    case 17: {
                        String contentId = (String)msg.obj;
                        openContent(contentId);
                        break;
                    }
                    case 18: {
                        updateViewerState();
                        break;
                    }
                    case 19: {
                        setButtonEnabled(true);
                        break;
                    }
                    case 20: {
                        // The content id for the bonus check comes from the launching intent's
                        // CONTENT_ID extra, not from getContentId.
                        CoinBonusEventTools.INSTANCE.checkBonusEvent(ReaderActivity.this, getCoinManager(), getIntent().getStringExtra("CONTENT_ID"));
                        break;
                    }
                    default:
                        break;
                }

            }
        };
        downloadTargetListener = new FileSystemContainerUtils.NotifyDownloadTargetInterface() {

            @Override
            public boolean isTargetAvailable(String target) {
                // A target counts as available only when the file manager finds
                // "<contentId>/<target>". For example, content "abc" and target "p1.xhtml" are
                // looked up as "abc/p1.xhtml" on a system whose separator is '/'. A null content
                // id always reports the target as unavailable.
                boolean result = false;

                String contentsId = getContentId();
                if (contentsId == null) {
                    Log.e("PUBLIS", "ReaderActivity:requestSpecificDownloadTarget$checkIsTargetDownloaded() contentId is null");
                    return result;
                }
                StringBuilder targetSb = new StringBuilder(contentsId);
                targetSb.append(File.separatorChar).append(target);
                if (getFileManager().exists(targetSb.toString())) {
                    result = true;
                }
                return result;
            }

            @Override
            public void notifyTargetChanged(String target) {
                if (getDownloadManager() == null) {
                    return;
                }

                if (getContentsItem() == null) {
                    Log.e("PUBLIS", "ReaderActivity:NotifyDownloadTargetInterface$requestSpecificDownloadTarget() item is null");
                    return;
                }

                // Target changes are handled only for containers that can receive download
                // notifications. For any other container, the hide message is sent instead.
                if (getBookContainer() != null && getBookContainer() instanceof FileSystemContainerUtils.PublisFileSystemContainerInterface) {
                    FileSystemContainerUtils.PublisFileSystemContainerInterface bookContainer = (FileSystemContainerUtils.PublisFileSystemContainerInterface)getBookContainer();

                    // Purchased content without info bit 24 goes through setPreviewState and
                    // requests no download.
                    if (isPurchased() && getContentsItem() != null
                        && !getContentsItem().hasInfoBit(24)) {
                        setPreviewState(target);
                        return;
                    }
                    // Content that is neither in that purchased state nor a trial cannot fetch
                    // targets here, so the container is told the connection is unavailable.
                    if (!isTrial()) {
                        bookContainer.onDownloadNotify(FileSystemContainerUtils.DownloadNotifyType.DISCONNECT, target);
                        return;
                    }
                    String contentId = getContentId();
                    // When the trial download request is refused, the pending download for this
                    // content is cancelled through message 14, and the container is told the
                    // change request failed.
                    if (!getDownloadManager().requestDownloadTarget(contentId, target)) {
                        ObserverNotificationInfo.DownloadingInfo info = new ObserverNotificationInfo.DownloadingInfo();
                        info.contentId = contentId;
                        postDownloadingMessage(14, info);
                        bookContainer.onDownloadNotify(FileSystemContainerUtils.DownloadNotifyType.FAIL_CHANGE_REQUEST, target);
                    }
                } else {
                    sendHideMessage();
                }
            }

        };
        delayHandler = new Handler();
        customView = null;
        imageViewMap = new HashMap<>();
        viewerActive = true;
        extendUriAction = null;
        adEnabled = true;
        advertisementItems = new HashMap<>();
        currentContentId = null;
        webViewClient = new WebViewClient();
        adShown = false;
        endPageShown = false;
        closing = false;
        firstLoad = true;
        preferenceManager = null;
        endFunction = null;
        enquete = null;
        enqueteShown = false;
        endShown = false;
        prepareFinishedListener = null;
        onPreparePrContentFinishedListener = null;
        customViewListener = new CustomViewListener() {
            public AlertDialog alertDialog = null;
            @Override
            public void onShowCustomView(@NonNull View view, @NonNull CustomViewHiddenCallback callback) {
                if (MGConnectionManager.isOffline()) {
                    // Only one offline error dialog is kept: an earlier one still on screen is
                    // dismissed before the new one is shown.
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    alertDialog = MGDialogManager.showCancelableMessageDialog(getViewContext(), MGDialogManager.formatMessageWithDetail(getString(R.string.contents_downloading_error), "L09"), getString(R.string.reader_ok), true, null);
                    // The custom view is reported hidden right away, so the caller does not wait
                    // for a view that was never attached.
                    callback.onCustomViewHidden();
                    return;
                }

                // Only one custom view can be shown at a time; a second request is declined
                // through its callback.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                // The view passed in is treated as a FrameLayout whose focused child is a
                // VideoView. Other view types make these casts throw.
                FrameLayout layout = (FrameLayout) view;
                layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                layout.setForegroundGravity(Gravity.CENTER_VERTICAL);
                VideoView layoutView = (VideoView) layout.getFocusedChild();
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.CENTER;
                layoutView.setLayoutParams(params);
                customView = layout;
                customView.setClickable(true);
                // The callback is stored so onHideCustomView can report the hide later. That
                // method clears it again after using it.
                setCustomViewCallback(callback);
                RelativeLayout rootLayout = getRootLayout();
                if (rootLayout != null) {
                    RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    // Without a root layout the custom view is still recorded but not attached to
                    // the screen.
                    rootLayout.addView(customView, relativeLayoutParams);
                }
            }
            @Override
            public void onHideCustomView() {
                // A hide request with no custom view shown is ignored, so the stored callback is
                // not called twice.
                if (customView == null) {
                    return;
                }
                RelativeLayout rootLayout = getRootLayout();
                if (rootLayout != null) {
                    rootLayout.removeView(customView);
                }
                getHiddenCallback().onCustomViewHidden();
                customView = null;
                setCustomViewCallback(null);
            }

        };
        menuGenerator = null;
        networkObserver = new Observer() {
            @Override
            public void update(Observable observable, Object obj) {
                // Only network-connection notifications are handled; other observer types are
                // ignored.
                ObserverNotificationInfo info = (ObserverNotificationInfo)obj;
                if (info.type != ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
                    return;
                }
                if (info.networkConnectionInfo.notifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED) {
                    // オンライン復帰時に保留中のターゲットを処理する
                    synchronized (pendingTargets) {
                        for (String target : pendingTargets) {
                            setPreviewState(target);
                        }
                        pendingTargets.clear();
                    }
                }
            }
        };
        url = null;
        pendingTargets = new ArrayList<>();
        downloadErrDialogUtils = new DownloadErrDialogUtils();
        executorService = null;
        buyRequestInterface = new ContentBuyDlg.RequestInterface() {

            @Override
            public void onFinished(final String contentId, Bundle nextBundle) {
                forwardStringBundle(contentId, nextBundle);
            }

            @Override
            public void onPrepareDownload(String contentId) {
                dismissLoadingDialog(contentId);
            }

            @Override
            public void onClosed() {
                finish();
            }

            @Override
            public void onPriceChanged() {
                onPurchaseStateChanged();
            }

            @Override
            public void onDownloadFailed() {
            }
        };
        endFunctionRequestInterface = new EndFunction.RequestInterface() {

            @Override
            public void onOpenViewer(final String contentId, Bundle nextBundle) {
                // Any open end-function dialogs are closed before the next content is forwarded,
                // so they do not stay over the new viewer.
                if (endFunction != null) {
                    endFunction.dismissDialogs();
                    endFunction = null;
                }
                forwardStringBundle(contentId, nextBundle);
            }

            @Override
            public void onPurchaseStart(String contentId) {
                dismissLoadingDialog(contentId);
            }

            @Override
            public void onClosed() {
                onPurchaseStateChanged();
            }

            @Override
            public void onDismissed() {
                if (endFunction != null) {
                    endFunction.dismissDialogs();
                    endFunction = null;
                }
                finish();
            }

            // onDismissed closes the end-function dialogs and finishes this activity before the
            // detail screen is started.
            @Override
            public void onContentSelected(String contentId) {
                onDismissed();
                Intent intent = new Intent(getApplicationContext(), ContentsDetailViewActivity.class);
                intent.putExtra("content_id", contentId);
                startActivity(intent);
            }

            @Override
            public void onSeeMore(String contentId, String wording, String specId, String category,
                                        String excludedCategory) {
                // The recommendation list is started after this activity has been told to finish.
                // The search parameters are passed as intent extras.
                onDismissed();
                Intent intent = new Intent(getViewContext(), RecommendListActivity.class);
                intent.putExtra("wording", wording);
                intent.putExtra("spec_id", specId);
                intent.putExtra("cat", category);
                intent.putExtra("xcat", excludedCategory);
                intent.putExtra("content_id", contentId);

                getViewContext().startActivity(intent);
            }

            @Override
            public void onRetryRequested() {
            }

            // From the end function's point of view, no content is reported as available or
            // openable by this activity.
            @Override
            public boolean isContentAvailable(String contentId) {
                return false;
            }

            @Override
            public boolean canOpenContent(String contentId) {
                return false;
            }
        };
        bookMarkDialogInterface = new EpubBookMarkDialog.EpubBookMarkDialogInterface() {

            @Override
            public boolean isReadyToClose() {
                return isPageViewReady();
            }

            @Override
            public BookMarkListItem createBookMark(String name) {
                return createBookmark(name);
            }

            @Override
            public void requestUri(ResultCallback<Uri> callback) {
                getPageView().requestAcsBookmark(callback);
            }

            @Override
            public BookMarkListItem createBookMark() {
                return null;
            }
        };
        menuClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The owned menu is shown only when the current item is owned; every other case
                // falls back to the default menu.
                if (MGContentsManager.findItem(getContentId()).isOwned()) {
                    getReaderMenu().showOwnedMenu();
                } else {
                    getReaderMenu().showDefaultMenu();
                }
            }
        };
        advertisementViewProvider = new AdvertisementViewProvider() {
            @Override
            public View getAdvertisementView(AdvertisementDeployment advertisementDeployment, int width, int height) {
                // Ad slots are chosen by deployment id. The start page and end page use fixed ads,
                // ids beginning with "content_koukoku_" are looked up in advertisementItems, and
                // any other id gets no view.
                String adDeploymentId = advertisementDeployment.id;
                if (adDeploymentId.equals("startpage_ad")) {
                    return getTopAdvertisement().getAdvertisementView();
                } else if (adDeploymentId.equals("endpage_ad")) {
                    return getBottomAdvertisement().getAdvertisementView();
                } else if (adDeploymentId.startsWith("content_koukoku_")) {
                    return advertisementItems.get(adDeploymentId).getAdvertisementView();
                } else {
                    return null;
                }
            }
        };
    }
}
