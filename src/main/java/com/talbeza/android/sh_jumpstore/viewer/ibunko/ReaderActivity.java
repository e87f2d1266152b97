/*
 * Runs the book reader screen. It reads the content id and launch flags from the intent, waits
 * until the purchase manager has finished any online update, then builds a book container for the
 * file format and opens it in a BookPageView with ads, look-inside licence limits and a saved
 * position. A single main-thread Handler carries work posted by observers, download callbacks and
 * dialogs, keyed by message code, while delayHandler times the showing and hiding of the menus.
 * Many public static accessors expose fields to listener classes that live outside this class. The
 * lifecycle methods pause and resume the shared managers and save the reading position; on finish
 * they also release dialogs, send closing analytics and detach observers.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import app.common.util.log.LogHelper;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewAnimator;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import com.talbeza.android.ibunko.Config;
import com.talbeza.android.ibunko.CustomConfig;
import com.talbeza.android.sh_jumpstore.BrowserStarter;
import com.talbeza.android.sh_jumpstore.ExtendUriAction;
import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.UriAction;
import com.talbeza.android.sh_jumpstore.store.view.EndPageWebView;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.coin.CoinBonusEventTools;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.ContentsListStatus;
import com.talbeza.android.sh_jumpstore.common.LastReadContentInfo;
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
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.common.PpvManager;
import com.talbeza.android.sh_jumpstore.common.PpvRights;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_jumpstore.facebook_analytics.FacebookAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;
import com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_jumpstore.preference.PublisPreferenceManager;
import com.talbeza.android.sh_jumpstore.store.ContentsDetailViewActivity;
import com.talbeza.android.sh_jumpstore.store.ImplExtendActionInterfaceForActivity;
import com.talbeza.android.sh_jumpstore.store.RecommendListActivity;
import com.talbeza.android.sh_jumpstore.store.SeriesListActivity;
import com.talbeza.android.sh_jumpstore.store.model.RentalWorkStatus;
import com.talbeza.android.sh_jumpstore.store.screen.BaseContentListLoader;
import com.talbeza.android.sh_jumpstore.store.screen.ServerContentListLoader;
import com.talbeza.android.sh_jumpstore.sync.SyncConfig;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.sync.SyncNotifyData;
import com.talbeza.android.sh_jumpstore.util.BookInfoUtils;
import com.talbeza.android.sh_jumpstore.util.ContentPermissionUtil;
import com.talbeza.android.sh_jumpstore.util.DownloadErrDialogUtils;
import com.talbeza.android.sh_jumpstore.util.ImageUtil;
import com.talbeza.android.sh_jumpstore.util.ShareUtils;
import com.talbeza.android.sh_jumpstore.util.StringUtils;
import com.talbeza.android.sh_jumpstore.viewer.ViewerStarter;
import com.talbeza.android.sh_jumpstore.viewer.common.ActivityOrientationController;
import com.talbeza.android.sh_jumpstore.viewer.common.BookMarkListItem;
import com.talbeza.android.sh_jumpstore.viewer.common.ContentBuyDlg;
import com.talbeza.android.sh_jumpstore.viewer.common.ContentCheckUtil;
import com.talbeza.android.sh_jumpstore.viewer.common.ContentToDummyActivity;
import com.talbeza.android.sh_jumpstore.viewer.common.EndFunction;
import com.talbeza.android.sh_jumpstore.viewer.common.EndFunctionDialogDebugActivity;
import com.talbeza.android.sh_jumpstore.viewer.common.EndFunctionUtils;
import com.talbeza.android.sh_jumpstore.viewer.common.IIndexListItem;
import com.talbeza.android.sh_jumpstore.viewer.common.IndexDialog;
import com.talbeza.android.sh_jumpstore.viewer.common.SettingViewerActivity;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewMenuUtils;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerConfig;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerUtil;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.container.PublisFixedLayoutEpubContainer;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.container.PublisPreRenderedContainer;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.epub.EpubPageSwitcherDialog;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.epub.FileSystemContainerUtils;
import com.talbeza.android.sh_jumpstore.viewer.recommend.FreeRecommendLoader;
import com.talbeza.android.sh_jumpstore.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_jumpstore.widget.TapAreaIndicator;
import com.talbeza.android.util.AnimationUtils;
import com.talbeza.android.util.DateUtils;
import com.talbeza.android.util.MDUtils;
import com.talbeza.android.util.ViewUtil;
import com.talbeza.android.util.WindowUtil;
import com.talbeza.bookreader.AdvertisementDeployment;
import com.talbeza.bookreader.AdvertisementViewProvider;
import com.talbeza.bookreader.Axis;
import com.talbeza.bookreader.BookPageView;
import com.talbeza.bookreader.Configuration;
import com.talbeza.bookreader.CustomViewHiddenCallback;
import com.talbeza.bookreader.CustomViewListener;
import com.talbeza.bookreader.MarginSet;
import com.talbeza.bookreader.ResultCallback;
import com.talbeza.bookreader.SectionData;
import com.talbeza.bookreader.container.Container;
import com.talbeza.bookreader.container.EpubPublication;
import com.talbeza.bookreader.container.EpubPublicationContainer;
import com.talbeza.bookreader.container.ReflowableEpubZipContainer;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Pattern;

// EPUBコンテンツを閲覧するためのActivityです。
public class ReaderActivity extends CustomActivity {
    // ローディングダイアログを表示するブロードキャストIntent
    public static final String SHOW_LOADING_DIALOG_ACTION = new String(
            "com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_SHOW_LOADING_DIALOG");

    // ローディングダイアログを閉じるブロードキャストIntent
    public static final String DISMISS_LOADING_DIALOG_ACTION = new String(
            "com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DISMISS_LOADING_DIALOG");

    // ReaderActivityを閉じるためのブロードキャストIntent
    public static final String CLOSE_ACTIVITY_ACTION = new String(
            "com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_CLOSE_ACTIVITY");

    // ストレージの空き不足を検知したことを通知するブロードキャスト
    public static final String DETECT_EMPTY_SPACE_ACTION = new String(
            "com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_EMPTY_SPACE");

    // コンテンツが読めないことを検知したことを通知するブロードキャスト
    public static final String DETECT_BAD_CONTENT_ACTION = new String(
            "com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_BAD_CONTENT");

    // コンテンツファイルが存在しないことを検知したことを通知するブロードキャスト
    public static final String DETECT_NO_SUCH_FILE_ACTION = new String(
            "com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_NO_SUCH_FILE");

    // 原因不明のエラーでコンテンツが読めないことを検知したことを通知するブロードキャスト
    public static final String DETECT_UNCERTAIN_ERROR_ACTION = new String(
            "com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_UNCERTAIN_ERROR");

    /**
     * The managers below come from PBApplication in onCreate. The reader uses them and attaches
     * observers to several of them, and onDestroy detaches those observers again.
     */
    public MGDatabaseManager databaseManager;
    public Button actionButton;
    public MGPurchaseContentsManager purchaseContentsManager;
    public MGFileManager fileManager;
    public MGAccountManager accountManager;
    public AlertDialog alertDialog;
    public MGContentsManager contentsManager;
    public ImageButton beforeButton;
    public MGDownloadServiceManager downloadServiceManager;
    public ImageButton nextButton;
    public MGDownloadManager downloadManager;
    public ViewAnimator topAnimator;
    public MGDialogManager dialogManager;
    public MGOnlineContentsListItem contentsItem;
    /**
     * Registered near the end of initFromIntent for the two ViewerUtil actions and unregistered in
     * onDestroy. It stays null when opening the book fails, which is why onDestroy checks it
     * first.
     */
    public BroadcastReceiver bookChangeReceiver;
    /**
     * The book container chosen in initFromIntent from the file mode. Download callbacks test
     * whether it implements PublisFileSystemContainerInterface before they forward file notices to
     * it.
     */
    public Container container;
    public NetworkConnection networkConnection;
    public PpvManager ppvManager;
    public SyncManager syncManager;
    public CoinManager coinManager;
    public String appSessionKey;
    public String appUserKey;
    /**
     * Doubles as a guard for showTapAreaIndicator: while true the guide is not shown again. The
     * guide's auto-hide callback clears it through onTapAreaIndicatorHidden, and initFromIntent
     * sets it while the contents list is still updating online.
     */
    public boolean menuVisible;
    public BookPageView bookPageView;
    public ViewAnimator bottomAnimator;
    /**
     * Set to -1 when initFromIntent starts a book and again in onDestroy. Other classes read and
     * write it through getPageIndex and setPageIndex.
     */
    public volatile int pageIndex;
    public ViewAnimator centerAnimator;
    /**
     * Created in initFromIntent for the current content id. Until then, prepareEndFunction and
     * loadPrContent return at once, and the static getter returns null.
     */
    public volatile EndFunctionUtils endFunctionUtils;
    public ViewAnimator extraAnimator;
    /**
     * Created in initFromIntent. Each run refreshes the seek bar and flips the top and bottom
     * animators, so one post both shows hidden menus and hides shown ones. hideMenuIfShown,
     * showMenuWithAutoHide and the seek bar listener all schedule this same object.
     */
    public Runnable delayedRunnable;
    public ActivityOrientationController orientationController;
    public Context context;
    public View contentView;
    public CustomViewHiddenCallback customViewCallback;
    public View adContainer;
    public ProgressBar progressBar;
    /**
     * Checks that the content files exist. It is created in initFromIntent and handed to the
     * end-of-book helper and the containers; message 13 uses it to show the missing-file message.
     */
    public ContentCheckUtil.ContentCheckUtilForViewer contentCheckUtil;
    public Button priceButton;
    public Button optionMenuButton;
    /**
     * Exists only for streaming reads. It is attached to downloadServiceManager and turns download
     * notices into handler messages 7, 11 and 12.
     */
    public Observer downloadObserver;
    public Button closeButton;
    /**
     * Waits in openItem until the purchase manager stops being online-and-updatable. It then
     * removes itself and sets this field back to null before initFromIntent runs.
     */
    public Observer contentObserver;
    public CustomProgressBarLayout progressBarLayout;
    /**
     * Attached to the purchase manager by message 5 while the list is still updating. It removes
     * itself when a complete contents list arrives and may send message 5 again.
     */
    public Observer accountObserver;
    public TextView titleView;
    /**
     * Watches the content status of a streaming read. It hides the progress bar once the content
     * is purchased and downloaded and no request for it is left in the download manager.
     */
    public Observer coinObserver;
    public SeekBar pageSeekBar;
    public Observer syncObserver;
    public ProgressBar downloadProgressBar;
    public Observer contentsListReceivedObserver;
    /**
     * Prepares the end-of-book helper once the online contents list is complete; when the reader
     * starts offline, initFromIntent prepares it directly instead.
     */
    public Observer downloadObserver2;
    public BookInfoUtils.PageDirection pageDirection;
    /**
     * Set in initFromIntent to true for content that is neither PPV nor PPV rental. While false,
     * saveResumePage and the bookmark result in onActivityResult keep the position in
     * resumePageData instead of writing it to the database.
     */
    public boolean contentChecked;
    public boolean isLookInside;
    public AdvertisementItem topAdvertisement;
    /**
     * The position that has not been written yet. onCreate restores it from savedInstanceState,
     * saveResumePage fills it before the content check has passed, and onSaveInstanceState writes
     * it out when it is non-null.
     */
    public MGDatabaseManager.ResumePageData resumePageData;
    public AdvertisementItem bottomAdvertisement;
    /**
     * While true, the handler drops its messages, onPause and onStop skip their cleanup,
     * executeResumeProcess stops early, and onBackPressed goes straight to the platform back
     * handling. onNewIntent accepts a new content only in this state.
     */
    public boolean closing;
    public PBApplication app;
    public int fadeInDuration = 500;      // フェードインの速さ   単位[msec]
    public int autoHideDelayMs = 2000;     // 完全に表示してから自動的に隠れるまでの時間  単位[msec]
    public int fadeOutDuration = 500;     // フェードアウトの速さ 単位[msec]
    public RelativeLayout rootLayout = null;
    public LinearLayout linearLayout = null;
    public TapAreaIndicator tapAreaIndicator = null;
    /**
     * A re-entry guard shared by setupEndButtons and setupRelatedContentButtons.
     * loadButtonThumbnail recomputes it from the two per-button loading flags.
     */
    public boolean isButtonsLoading = false;
    /**
     * The buy dialog used when showContentBuyDialog runs with purchaseMode true; buyDialog2 serves
     * purchaseMode false. onPurchaseStateChanged dismisses both and sets them to null, so the next
     * request builds new ones.
     */
    public ContentBuyDlg buyDialog = null;
    public ContentBuyDlg buyDialog2 = null;
    public PageSwitcherDialogInterface pageSwitcherDialog = null;
    public boolean fromStorePageLink = false;
    public boolean isViewportGenerated = false;
    public boolean isPpvContent;
    public boolean isPpvRentalContent;
    public boolean downloading;
    public boolean isDownloadPaused;
    public boolean autoPageEnabled;
    /**
     * Read from the IS_RENTAL_WORK_CONTENT extra. It selects the share button instead of the
     * option menu button, ignores the menu key, places the end ad at -2 and turns on the closing
     * events in onPause.
     */
    public boolean freePreviewMode;
    /**
     * The main message loop. The message codes are listed at the switch in handleMessage;
     * postDownloadingMessage, postLoadingMessage and scheduleHide feed it.
     */
    public final Handler handler;
    public final FileSystemContainerUtils.NotifyDownloadTargetInterface downloadTargetListener;
    /**
     * Runs delayedRunnable to show or hide the menus. Because that timing is kept on its own
     * handler, removeCallbacks(delayedRunnable) here leaves the messages of handler untouched.
     */
    public final Handler delayHandler;
    /**
     * The seek bar thumb view. ViewMenuUtils.createSeekBarThumb receives the previous instance and
     * returns the one to keep.
     */
    public View loadingView;
    /**
     * Image views released when the activity finishes. onPause resets their animations, releases
     * them and clears the map.
     */
    public final HashMap<String, ImageView> adImages;
    // Activityを終了する時にtrue
    public volatile boolean finished;
    /**
     * Registered with UriAction in registerContentsListItemIfNecessary and removed from
     * UriAction.uriActionExtensions in onStop, unless the reader is closing.
     */
    public ExtendUriAction extendUriAction;
    public boolean adShown;
    /**
     * The content ads keyed "content_koukoku_<n>", where n is the index of the entry in the
     * CONTENT_KOUKOKU list. The advertisement provider looks them up by deployment id.
     */
    public HashMap<String, AdvertisementItem> adItems;
    /**
     * The raw CONTENT_KOUKOKU extra, parsed in initFromIntent as entries separated by "|", each
     * made of a position, a comma and a URL.
     */
    public String contentKoukoku;
    public final WebViewClient webViewClient;
    /**
     * Picks the boot message rather than the loading message when handleLoadingTimeout first shows
     * its progress dialog; for comics that handler clears it instead of showing a dialog.
     */
    public boolean booting;
    /**
     * True from onPause until executeResumeProcess clears it. While it is set, closeReader sends
     * its broadcasts but does not finish the activity, and initFromIntent skips the deferred
     * resume steps.
     */
    public volatile boolean interrupted;
    public volatile boolean pageScrollPending;
    public volatile boolean isDownloading;
    public PublisPreferenceManager preferenceManager;
    /**
     * The end-of-book dialog helper. A non-null value makes showEndFunctionDialog return at once,
     * so callers that need a fresh one set this field to null first.
     */
    public volatile EndFunction endFunction;
    /**
     * The questionnaire dialog. Message 6 builds it once and later shows the same object; its
     * cancel listener sets it back to null.
     */
    public volatile EndFunction.Enquete enquete;
    /**
     * 擬似終了ページの表示か否かを示すフラグ
     */
    public boolean endShown;
    /**
     * アンケートの表示か否かを示すフラグ
     */
    public boolean enqueteShown;
    /**
     * When non-null, prepareEndFunction only restarts preparation and installs no new finish
     * listener on the helper.
     */
    public EndFunctionUtils.OnPrepareFinishedListener prepareFinishedListener;
    public EndFunctionUtils.OnPreparePrContentFinishedListener onPreparePrContentFinishedListener;
    public CustomViewListener customViewListener;
    public ReaderMenuGenerator menuGenerator;
    /**
     * Attached to networkConnection in applyViewerSettings for supported EPUB content and detached
     * in onPause.
     */
    public final Observer networkObserver;
    public volatile String openedBookId;
    /**
     * Files whose download waits for the connection to come back. Only the list reference is
     * final; names can still be added to or cleared from it at any time.
     */
    public final ArrayList<String> pendingFileNames;
    public final DownloadErrDialogUtils downloadErrDialogUtils;
    /**
     * A single background thread created by applyViewerSettings for supported EPUB content.
     * getContentsByHttpGet runs work on it; onPause shuts it down and sets this field to null.
     */
    public ExecutorService executorService;
    public final ContentBuyDlg.RequestInterface buyRequestInterface;
    public final EndFunction.RequestInterface endFunctionRequestInterface;
    public final EpubBookMarkDialog.EpubBookMarkDialogInterface bookMarkDialogInterface;
    public final View.OnClickListener clickListener;
    public AdvertisementViewProvider advertisementViewProvider;
    /**
     * Flags read through the static setters and getters by the purchase and button listeners.
     */
    public boolean contentBuyPending = false;
    public boolean backPressed = false;
    public boolean previousPurchasePending;
    public boolean nextPurchasePending;
    public boolean adDialogPending;
    public volatile String currentContentId;
    /**
     * Set by openContent when another viewer takes over. onDestroy then skips the call that resets
     * the bookmark dialog.
     */
    public boolean bookmarkDialogShown = false;
    public boolean isPreviousButtonLoading;
    public boolean isNextButtonLoading;
    public boolean isStepwiseFree;
    /**
     * Set by ContentsListItemRegisterCallback. After a successful registration,
     * registerContentsListItemIfNecessary returns at once.
     */
    public boolean contentsListItemRegistered;
    /**
     * Updated by handleDownloadState from download notices: true on a start notice or a successful
     * download, false on a whole-content download that ended with a non-zero code other than -11.
     */
    public volatile boolean isConnected;
    /**
     * When true at the end of initFromIntent, it is cleared there and the resume steps run unless
     * the activity is paused.
     */
    public boolean pendingResume;
    /** 再生方式 ダウンロードorストリーム判定 */
    public volatile boolean isStreaming;
    /**
     * Taken from the look-inside licence in initFromIntent and replaced by retryDownload when the
     * licence is fetched again.
     */
    public volatile String licenseUrlPrefix;
    /** The end-of-book message waits until the next episode has been looked up. */
    public boolean waitingEndFunction;
    public volatile boolean     viewerActive;
    public boolean              adEnabled;
    public volatile boolean     endPageShown;
    public volatile boolean     firstLoad;

    /**
     * Holds one ad URL and builds its AdvertisementView lazily. Nothing is built until
     * BookPageView asks the provider for that deployment.
     */
    private class AdvertisementItem {
        /**
         * This stays null until getAdvertisementView is first called, so other code reading it
         * directly must allow for null.
         */
        public AdvertisementView advertisementView = null;
        public final String url;

        public AdvertisementItem(String url) {
            this.url = url;
        }

        // 広告ビューを初回呼び出し時に生成してURLを読み込む
        public AdvertisementView getAdvertisementView() {
            // Built and loaded on the first call only; later calls return the same view without
            // loading the URL again.
            if (this.advertisementView == null) {
                AdvertisementView advertisement = new AdvertisementView(ReaderActivity.getViewerContext(ReaderActivity.this), null);
                advertisement.setWebViewClient(ReaderActivity.getWebViewClient(ReaderActivity.this));
                advertisement.setRawWebViewLayout();
                advertisement.initialize();
                advertisement.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                this.advertisementView = advertisement;
                this.advertisementView.loadAdvertisement(this.url);
            }

            return advertisementView;
        }

    }


    /**
     * Builds the listeners kept in final fields before any lifecycle method runs. Their bodies
     * only capture this activity, and nothing touches a view until a callback fires.
     */
    public ReaderActivity() {
        new LinkedList<>();
        isPpvContent = false;
        isPpvRentalContent = false;
        isButtonsLoading = false;
        downloading = false;
        isDownloadPaused = false;
        freePreviewMode = false;
        // The no-argument Handler binds to the looper of the constructing thread. The platform
        // constructs activities on the main thread, so every case below runs there.
        handler = new Handler() {
            // Clamps the value to 100 and hides the bar at 100; for example 130 becomes 100 and
            // the bar disappears.
            public final void updateProgress(int progress) {
                progress = (progress > 100) ? 100 : progress;
                ProgressBar progressBar = getProgressBar(ReaderActivity.this);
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

                // Drops the message once the activity is finishing or closing, so queued work from
                // observers does not reach views that are being torn down.
                if (isFinishing() || isClosing(ReaderActivity.this)) {
                    return;
                }
                // Codes: 1 hide menus, 2 loading timeout, 3 restart auto-hide, 4 close, 5
                // end-of-book flow, 6 questionnaire, 7 download progress, 8 and 9 close the end
                // and questionnaire dialogs, 10 close dialogs and re-analyse, 11 and 12 per-file
                // download state, 13 missing-file message, 14 cancel download, 15 buy dialog, 16
                // seek bar background, 17 open content, 18 show menus, 19 enable the page-history
                // button, 20 reading bonus.
                switch (msg.what) {
                    case 1: {
                        toggleMainMenu(ReaderActivity.this);
                        break;
                    }
                    // Sent empty by scheduleHide or with a target name by postLoadingMessage. The
                    // object is not read: the menus hide first, then handleLoadingTimeout may show
                    // the loading dialog.
                    case 2: {
                        hideMenuIfShown();
                        handleLoadingTimeout(ReaderActivity.this);
                        break;
                    }
                    case 3: {
                        startAutoPageTimer();
                        break;
                    }
                    case 4: {
                        closeReader();
                        break;
                    }
                    // End-of-book flow. With a page view and non-EPUB content only the page is
                    // redrawn. While the purchase manager is still updating online,
                    // accountObserver may be attached to retry. Without a prepared next item,
                    // waitingEndFunction may be set. Otherwise the end dialog is built and shown.
                    case 5: {
                        if (isPageViewReady() && ! isEpubSelected()) {
                            refreshCurrentPage();
                            return;
                        }

                        // accountObserver sends message 5 again once the complete list arrives,
                        // but only while the loading dialog is up.
                        if (getPurchaseContentsManager(ReaderActivity.this).isOnlineAndUpdatable()) {
                            if (ViewerConfig.defaultShowEndFunctionDialogType
                                    == ViewerConfig.ShowEndFunctionDialogType.SHOW_LAST_PAGE) {
                                getPurchaseContentsManager(ReaderActivity.this).addObserver(getPurchaseObserver(ReaderActivity.this));
                            }
                            return;
                        }
                        if (! getEndFunctionUtils(ReaderActivity.this).isNextPrepared()) {
                            // 「次へ」の準備ができていない場合は終了ダイアログを表示しない
                            if (ViewerConfig.defaultShowEndFunctionDialogType
                                    == ViewerConfig.ShowEndFunctionDialogType.SHOW_LAST_PAGE) {
                                setWaitingEndFunction(ReaderActivity.this, true);
                            }
                            return;
                        }
                        String contentId = getContentId();
                        if (contentId == null) {
                            Log.e("PUBLIS", "ReaderActivity:handleMessage contentId is null");
                            return;
                        }

                        showEndFunctionDialog(contentId);

                        // showEndFunctionDialog is expected to set endFunction; if it stays null,
                        // no dialog is shown and the menu state is left untouched.
                        if (endFunction == null) {
                            return;
                        }
                        // The helper shows its dialog only when none of its dialogs is up already,
                        // which avoids showing the same dialog twice.
                        if (!endFunction.isAnyDialogShowing()) {
                            // Showing can fail on low memory, a missing resource or a failed
                            // inflation; the reader then closes through closeReader instead of
                            // propagating the error. The same pattern guards the other dialog and
                            // activity starts in this class.
                            try {
                                endFunction.showDialog();
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                                closeReader();
                                return;
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                                closeReader();
                                return;
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                                closeReader();
                                return;
                            } catch (InflateException e) {
                                e.printStackTrace();
                                closeReader();
                                return;
                            }
                            hideMenuIfShown();
                        }
                        break;
                    }
                    case 6: {
                        // The questionnaire is built once. checkEnqueteDialog fills its info and a
                        // false result means there is none to show, so nothing happens. The cancel
                        // listener redraws the page and clears the field, so a later message 6
                        // builds it afresh.
                        if (enquete == null) {
                            // Enquete
                            EndFunction.EnqueteDlgInfo enquete_info = new EndFunction.EnqueteDlgInfo();
                            if (!getEndFunctionUtils(ReaderActivity.this).checkEnqueteDialog(enquete_info)) {
                                return;
                            }
                            enquete = new EndFunction.Enquete(ReaderActivity.this, getRequestInterface(ReaderActivity.this), enquete_info, true);
                            enquete.setCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // アンケートダイアログを閉じた後の処理
                                    refreshCurrentPage();
                                    enquete = null;
                                }
                            });
                        }
                        try {
                            enquete.show();
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            closeReader();
                            return;
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            closeReader();
                            return;
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                            closeReader();
                            return;
                        } catch (InflateException e) {
                            e.printStackTrace();
                            closeReader();
                            return;
                        }
                        hideMenuIfShown();
                        break;
                    }
                    // A whole-content DOWNLOADED notice fills the bar to 100 unless its result
                    // code is -11, while other notices pass their own progress.
                    // handleDownloadState runs afterwards in either case.
                    case 7: {
                        ObserverNotificationInfo.DownloadingInfo info = (ObserverNotificationInfo.DownloadingInfo)msg.obj;

                        if (info.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED
                               && info.resultCode != -11) {
                            updateProgress(100);
                        } else if (info.notifyType != ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
                            updateProgress(info.progress);
                        }
                        handleDownloadState(ReaderActivity.this, info);
                        break;
                    }
                    // The reference is cleared only when a dialog was showing; a helper with no
                    // dialog up is kept.
                    case 8: {
                        if (endFunction != null){
                            if (endFunction.isAnyDialogShowing()){
                                endFunction.dismissDialogs();
                                endFunction = null;
                            }
                        }
                        break;
                    }
                    case 9: {
                        if (enquete != null) {
                            if (enquete.isShowing()) {
                                enquete.dismissIfAllowed();
                                enquete = null;
                            }
                        }
                        break;
                    }
                    // Clears the dialogs, then asks the page view for a fresh analysis.
                    case 10: {
                        dismissAllDialogs();
                        getBookPageView(ReaderActivity.this).requestAnalysis();
                        break;
                    }
                    // Per-file start (12) and finish (11) notices change the container state but
                    // not the progress bar.
                    case 11:
                    case 12: {
                        ObserverNotificationInfo.DownloadingInfo info = (ObserverNotificationInfo.DownloadingInfo)msg.obj;
                        handleDownloadState(ReaderActivity.this, info);
                        break;
                    }
                    case 13: {
                        getContentCheckUtil(ReaderActivity.this).showMessageDialog(R.string.reader_no_such_file_error);
                        break;
                    }
                    // Posted by notifyTargetChanged when checkDownloadFile refuses a target in
                    // look-inside mode.
                    case 14: {
                        ObserverNotificationInfo.DownloadingInfo info = (ObserverNotificationInfo.DownloadingInfo)msg.obj;
                        getDownloadManager(ReaderActivity.this).cancelDownload(info.contentsId);
                        break;
                    }
                    // Opens the non-purchase buy dialog for the current content. isViewableContent
                    // supplies the streaming flag, and showContentBuyDialog with purchaseMode
                    // false and no direct purchase sends message 5 again.
                    case 15: {
                        String contentId = getContentId();

                        if (contentId == null) {
                            return;
                        }

                        boolean isLending = MGContentsManager.isViewableContent(contentId);
                        showContentBuyDialog(ReaderActivity.this, contentId, isLending, false, MGPurchaseContentsManager.PurchaseProcess.FROM_LOOKINSIDE_VIEWER, false);
                        break;
                    }
                    case 16: {
                        ViewMenuUtils.applySeekBarBackground(getViewerContext(ReaderActivity.this), getPageSeekBar(ReaderActivity.this),
                            getPageDirection(ReaderActivity.this));
                        break;
                    }
                    // openContent starts the viewer for that id and then finishes this reader.
                    case 17: {
                        String contentId = (String)msg.obj;
                        openContent(contentId, null);
                        break;
                    }
                    case 18: {
                        updateViews();
                        break;
                    }
                    case 19: {
                        setButtonEnabled(true);
                        break;
                    }
                    // Asks for the reading bonus of the CONTENT_ID extra of the launch intent.
                    // cleanUpViewerIfIdle waits while this message is queued.
                    case 20: {
                        CoinBonusEventTools.INSTANCE.requestReadingBonus(ReaderActivity.this, getCoinManager(ReaderActivity.this), getIntent().getStringExtra("CONTENT_ID"));
                        break;
                    }
                    default:
                        break;
                }

            }
        };
        // Lets the book container ask whether a file of the content is already stored and announce
        // which file it needs next.
        downloadTargetListener = new FileSystemContainerUtils.NotifyDownloadTargetInterface() {

            @Override
            public boolean isTargetAvailable(String target) {
                boolean result = false;

                String contentsId = getContentId();
                if (contentsId == null) {
                    Log.e("PUBLIS", "ReaderActivity:requestSpecificDownloadTarget$checkIsTargetDownloaded() contentId is null");
                    return result;
                }
                // The stored path is "<content id>/<target>"; for example content "A1" and target
                // "p/001.jpg" give "A1/p/001.jpg".
                StringBuilder targetSb = new StringBuilder(contentsId);
                targetSb.append(File.separatorChar).append(target);
                if (getFileManager(ReaderActivity.this).fileExists(targetSb.toString())) {
                    result = true;
                }
                return result;
            }

            @Override
            public void notifyTargetChanged(String target) {
                if (getDownloadManager(ReaderActivity.this) == null) {
                    return;
                }

                if (getContentsItem() == null) {
                    Log.e("PUBLIS", "ReaderActivity:NotifyDownloadTargetInterface$requestSpecificDownloadTarget() item is null");
                    return;
                }

                if (getContainer(ReaderActivity.this) != null && getContainer(ReaderActivity.this) instanceof FileSystemContainerUtils.PublisFileSystemContainerInterface) {
                    FileSystemContainerUtils.PublisFileSystemContainerInterface bookContainer = (FileSystemContainerUtils.PublisFileSystemContainerInterface)getContainer(ReaderActivity.this);

                    if (!isPreview() && getContentsItem() != null
                        && !getContentsItem().matchesStatusMaskSafe(24)) {
                        setPreviewState(target);
                        return;
                    }
                    if (!isPreview()) {
                        bookContainer.onDownloadNotify(FileSystemContainerUtils.DownloadNotifyType.DISCONNECT, target);
                        return;
                    }
                    String contentId = getContentId();
                    if (!getDownloadManager(ReaderActivity.this).checkDownloadFile(contentId, target)) {
                        ObserverNotificationInfo.DownloadingInfo info = new ObserverNotificationInfo.DownloadingInfo();
                        info.contentsId = contentId;
                        postDownloadingMessage(14, info);
                        bookContainer.onDownloadNotify(FileSystemContainerUtils.DownloadNotifyType.FAIL_CHANGE_REQUEST, target);
                    }
                } else {
                    dismissLoadingDialog();
                }
            }

        };
        delayHandler = new Handler();
        contentView = null;
        adImages = new HashMap<>();
        viewerActive = true;
        extendUriAction = null;
        adEnabled = true;
        adItems = new HashMap<>();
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
        // Shows a full-screen custom view, such as video from the book, on top of the reader and
        // hides it again on request.
        customViewListener = new CustomViewListener() {
            public AlertDialog alertDialog = null;
            @Override
            public void onShowCustomView(@NonNull View view, @NonNull CustomViewHiddenCallback callback) {
                // Offline, an error dialog replaces any earlier one and the page is told at once
                // that the view is hidden.
                if (MGConnectionManager.isNetworkOffline()) {
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    alertDialog = MGDialogManager.showCancelableMessageDialog(getViewerContext(ReaderActivity.this), MGDialogManager.formatMessageWithDetail(getString(R.string.contents_downloading_error), "L09"), getString(R.string.reader_ok), true, null);
                    callback.onCustomViewHidden();
                    return;
                }

                // A second custom view is refused while one is on screen.
                if (contentView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                FrameLayout layout = (FrameLayout) view;
                layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                layout.setForegroundGravity(Gravity.CENTER_VERTICAL);
                // Expects the focused child of the frame to be a VideoView; it is centred and
                // stretched to the frame.
                VideoView layoutView = (VideoView) layout.getFocusedChild();
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.CENTER;
                layoutView.setLayoutParams(params);
                contentView = layout;
                contentView.setClickable(true);
                // The callback is kept so that onHideCustomView can tell the page that the view
                // went away.
                setCustomViewCallback(ReaderActivity.this, callback);
                RelativeLayout rootLayout = getRootLayout(ReaderActivity.this);
                if (rootLayout != null) {
                    RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    rootLayout.addView(contentView, relativeLayoutParams);
                }
            }
            @Override
            public void onHideCustomView() {
                if (contentView == null) {
                    return;
                }
                RelativeLayout rootLayout = getRootLayout(ReaderActivity.this);
                if (rootLayout != null) {
                    rootLayout.removeView(contentView);
                }
                getHiddenCallback(ReaderActivity.this).onCustomViewHidden();
                contentView = null;
                setCustomViewCallback(ReaderActivity.this, null);
            }

        };
        menuGenerator = null;
        // On reconnection, each waiting target is reported readable to the container and the list
        // is emptied. Both happen under the list's lock, the same lock onPause takes to clear it.
        networkObserver = new Observer() {
            @Override
            public void update(Observable observable, Object obj) {
                ObserverNotificationInfo info = (ObserverNotificationInfo)obj;
                if (info.observerType != ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
                    return;
                }
                if (info.networkConnectionInfo.notifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED) {
                    // オンライン復帰時に保留中のターゲットを処理する
                    synchronized (pendingFileNames) {
                        for (String target : pendingFileNames) {
                            setPreviewState(target);
                        }
                        pendingFileNames.clear();
                    }
                }
            }
        };
        openedBookId = null;
        pendingFileNames = new ArrayList<>();
        downloadErrDialogUtils = new DownloadErrDialogUtils();
        executorService = null;
        // Callbacks from ContentBuyDlg. Finishing opens the bought content in a new viewer,
        // closing finishes this reader, and a price change resets the price button and drops both
        // buy dialogs.
        buyRequestInterface = new ContentBuyDlg.RequestInterface() {

            @Override
            public void onFinished(final String contentId, Bundle nextBundle) {
                openContent(contentId, nextBundle);
            }

            @Override
            public void onPrepareDownload(String contentId) {
                dismissLoadingDialog();
            }

            @Override
            public void onClosed() {
                finish();
            }

            @Override
            public void onPriceChanged() {
                onPurchaseStateChanged(ReaderActivity.this);
            }

            @Override
            public void onDownloadFailed() {
            }
        };
        // Callbacks from the end-of-book helper. Opening another viewer and dismissing both drop
        // the helper first; dismissing and the two navigation callbacks finish this reader.
        endFunctionRequestInterface = new EndFunction.RequestInterface() {

            @Override
            public void onOpenViewer(final String contentId, Bundle nextBundle) {
                if (endFunction != null) {
                    endFunction.dismissDialogs();
                    endFunction = null;
                }
                openContent(contentId, nextBundle);
            }

            @Override
            public void onPurchaseStart(String contentId) {
                dismissLoadingDialog();
            }

            @Override
            public void onClosed() {
                onPurchaseStateChanged(ReaderActivity.this);
            }

            @Override
            public void onDismissed() {
                if (endFunction != null) {
                    endFunction.dismissDialogs();
                    endFunction = null;
                }
                finish();
            }

            // onDismissed calls finish(), which only schedules the end of the activity, so the
            // detail screen still starts afterwards.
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
                // The recommendation list receives the wording, spec id, category and excluded
                // category exactly as the helper passed them.
                onDismissed();
                Intent intent = new Intent(getViewerContext(ReaderActivity.this), RecommendListActivity.class);
                intent.putExtra("wording", wording);
                intent.putExtra("spec_id", specId);
                intent.putExtra("cat", category);
                intent.putExtra("xcat", excludedCategory);
                intent.putExtra("content_id", contentId);

                getViewerContext(ReaderActivity.this).startActivity(intent);
            }

            @Override
            public void onRetryRequested() {
            }

            @Override
            public boolean isContentAvailable(String contentId) {
                return false;
            }

            @Override
            public boolean canOpenContent(String contentId) {
                return false;
            }
        };
        // Hooks for the EPUB bookmark list. Closing is allowed once the page view exists, a named
        // bookmark comes from createBookmark, and the current position is fetched as an ACS
        // bookmark URI.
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
                getBookPageView(ReaderActivity.this).requestAcsBookmark(callback);
            }

            @Override
            public BookMarkListItem createBookMark() {
                return null;
            }
        };
        // Handed to EndFunction. It opens the owned menu for free content and the default menu
        // otherwise, through menuGenerator, which onCreateOptionsMenu creates.
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MGContentsManager.findItem(getContentId()).isFreeSafe()) {
                    getReaderMenu().showOwnedMenu();
                } else {
                    getReaderMenu().showDefaultMenu();
                }
            }
        };
        // Maps the deployment ids written in initFromIntent back to their items: "startpage_ad",
        // "endpage_ad" and "content_koukoku_<n>". An unknown id gets null.
        advertisementViewProvider = new AdvertisementViewProvider() {
            @Override
            public View getAdvertisementView(AdvertisementDeployment advertisementDeployment, int width, int height) {
                String adDeploymentId = advertisementDeployment.id;
                if (adDeploymentId.equals("startpage_ad")) {
                    return getTopAdvertisement(ReaderActivity.this).getAdvertisementView();
                } else if (adDeploymentId.equals("endpage_ad")) {
                    return getBottomAdvertisement(ReaderActivity.this).getAdvertisementView();
                } else if (adDeploymentId.startsWith("content_koukoku_")) {
                    return adItems.get(adDeploymentId).getAdvertisementView();
                } else {
                    return null;
                }
            }
        };
    }


    public static String getUrlPrefix(ReaderActivity activity) {
        return activity.licenseUrlPrefix;
    }

    public static String setUrlPrefix(ReaderActivity activity, String urlPrefix) {
        activity.licenseUrlPrefix = urlPrefix;
        return urlPrefix;
    }

    public static boolean isWaitingEndFunction(ReaderActivity activity) {
        return activity.waitingEndFunction;
    }

    public static boolean setWaitingEndFunction(ReaderActivity activity, boolean waiting) {
        activity.waitingEndFunction = waiting;
        return waiting;
    }

    /** The tap-area indicator hid itself, so it may be shown again. */
    public static void onTapAreaIndicatorHidden(ReaderActivity activity) {
        activity.menuVisible = false;
    }

    /** The open book is an EPUB (reflowable or fixed layout), not a PDF or an image book. */
    public boolean isEpubSelected() {
        // Tests the prefix of the enum name, so every mode whose name starts with FILEMODE_EPUB
        // counts, such as FILEMODE_EPUB3 and FILEMODE_EPUB_OMF. A null item gives false.
        return contentsItem != null
                && BookInfoUtils.getFileMode(contentsItem, contentsItem.sortOrder).name().startsWith("FILEMODE_EPUB");
    }

    public static boolean isEpubSelected(ReaderActivity activity) {
        return activity.isEpubSelected();
    }

    /**
     * Tells the book container that a target can be read again: its file is on the device, or the
     * connection is back.
     */
    public final void setPreviewState(String target) {
        if (container instanceof FileSystemContainerUtils.PublisFileSystemContainerInterface) {
            ((FileSystemContainerUtils.PublisFileSystemContainerInterface) container)
                    .onDownloadNotify(FileSystemContainerUtils.DownloadNotifyType.CONNECTED, target);
        }
    }

    public static ProgressBar getProgressBar(ReaderActivity activity) {
        return activity.progressBar;
    }

    /**
     * Handles message 2. For comics it only ends the boot phase. For other content it checks the
     * content files; on result 0 or -1 it broadcasts SHOW_LOADING_DIALOG_ACTION and shows a
     * progress dialog, unless one is already up.
     */
    public static void handleLoadingTimeout(ReaderActivity activity) {
        // context is set in onCreate; before that there is nothing to show a dialog in.
        if (activity.context == null) {
            return;
        }
        MGOnlineContentsListItem item = activity.contentsItem;
        if (item == null) {
            Log.e("PUBLIS", "ReaderActivity:onHandleLoadingTimeout() item is null");
            return;
        }

        if (ReaderUtils.isComic(item)) {
            activity.booting = false;
        } else {
            BookInfoUtils.FileMode mode = BookInfoUtils.getFileMode(activity.contentsItem, activity.contentsItem.sortOrder);
            // ファイル実在チェック
            int errorID = ReaderUtils.checkContentStatus(activity.getContentId(), activity.fileManager,
                    activity.purchaseContentsManager,
                    activity.appUserKey, activity.appSessionKey, mode);
            if (errorID == 0 || errorID == -1) {
                Intent showLoadingIntent = new Intent(
                        SHOW_LOADING_DIALOG_ACTION);
                showLoadingIntent.setPackage(activity.getPackageName());
                activity.sendBroadcast(showLoadingIntent);

                // dialogManager doubles as the flag that the loading dialog is up (see
                // isProgressShown), and dismissLoadingDialog sets it back to null, so repeated
                // timeouts do not stack dialogs.
                if (activity.dialogManager == null) {
                    String message;
                    if (activity.booting) {
                        message = activity.getString(com.talbeza.android.sh_jumpstore.R.string.MSG_DURING_BOOT);
                    } else {
                        message = activity.getString(com.talbeza.android.sh_jumpstore.R.string.MSG_LOADING);
                    }
                    activity.dialogManager = new MGDialogManager(activity.context);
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
        return activity.isConnected;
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

    /**
     * Runs once page analysis is over. It cancels a pending loading timeout (message 2), closes
     * the loading dialog, then shows the tap-area guide. Nothing happens while closing or while
     * analysis is still running.
     */
    public static void showTapAreaIndicatorIfNeeded(ReaderActivity activity) {
        if(!activity.closing && !activity.bookPageView.isAnalyzing()) {
            activity.handler.removeMessages(2);
            activity.dismissLoadingDialog();
            if (ReaderUtils.isTapAreaIndicatorUnsupported(activity.contentsItem)) {
                activity.showTapAreaIndicator(false);
            } else {
                boolean isComic = ReaderUtils.isComic(activity.contentsItem);
                Config config = Config.getInstance();
                boolean isDisplayIndicator;
                // インジケータは初回のみ表示する
                if (isComic) {
                    // The per-category flag is read and then cleared, so the first comic and the
                    // first novel show the guide with animation and later opens show it without.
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

    public static ArrayList getPendingFileNames(ReaderActivity activity) {
        return activity.pendingFileNames;
    }

    public static String getCurrentContentId(ReaderActivity activity) {
        return activity.currentContentId;
    }

    public static boolean isPpv(ReaderActivity activity) {
        return activity.isPpvContent;
    }

    /**
     * One-shot: adDialogPending is cleared whether or not the dialog appears, and the ad dialog
     * appears only when PPV content is on page 1.
     */
    public static void showAdDialogIfNeeded(ReaderActivity activity) {
        if (!activity.isFinishing() && activity.isPpvContent && activity.adDialogPending) {
            if (activity.getCurrentPageNumber() != 1) {
                activity.adDialogPending = false;
            } else {
                activity.alertDialog = ViewerUtil.createAdDialog(activity, activity.contentsItem, activity.webViewClient,
                        new ReaderActivity$62(activity));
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

    /**
     * Installs the finish listener ReaderActivity$47 once, hands the helper to the purchase
     * manager for PPV content, then starts preparation. initFromIntent calls it directly when
     * offline, and downloadObserver2 calls it when the online list completes.
     */
    public static void prepareEndFunction(ReaderActivity activity) {
        if (activity.endFunctionUtils == null) {
            return;
        }
        if (activity.prepareFinishedListener != null) {
            activity.endFunctionUtils.startPrepare();
            return;
        }

        activity.endFunctionUtils.setOnPrepareFinishedListener(new ReaderActivity$47(activity));
        if (activity.isPpvContent) {
            activity.purchaseContentsManager.setEndFunctionUtils(activity.endFunctionUtils);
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
        return activity.extraAnimator;
    }

    public static boolean isNextPurchasePending(ReaderActivity activity) {
        return activity.nextPurchasePending;
    }

    public static Runnable getTimeoutRunnable(ReaderActivity activity) {
        return activity.delayedRunnable;
    }

    public static ImageButton getNextButton(ReaderActivity activity) {
        return activity.nextButton;
    }

    public static Handler getTimerHandler(ReaderActivity activity) {
        return activity.delayHandler;
    }

    public static ImageButton getPreviousButton(ReaderActivity activity) {
        return activity.beforeButton;
    }

    public static Observer getDownloadObserver(ReaderActivity activity) {
        return activity.downloadObserver;
    }

    public static ContentBuyDlg getPriceDialog(ReaderActivity activity) {
        return activity.buyDialog2;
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

    /**
     * For the first next id and the first previous id, a content whose delayed evaluation is
     * pending leaves its button alone and clears isButtonsLoading. Otherwise the info is requested
     * and ViewerIbunkoPurchaseListener reveals the button. An empty list or a blank first id hides
     * the button.
     */
    public static void setupRelatedContentButtons(ReaderActivity activity) {
        if (activity.isButtonsLoading) {
            return;
        }
        activity.isButtonsLoading = true;
        activity.purchaseContentsManager.setCheckDelayEvaluationFinishedListener(new ReaderActivity$49(activity));
        String[] nextIds = activity.contentsItem.getNextContentIds();
        if (nextIds.length != 0 && !nextIds[0].equals("")) {
            if (activity.purchaseContentsManager.isDelayEvaluationPending(nextIds[0])) {
                activity.isButtonsLoading = false;
            } else {
                activity.nextPurchasePending = true;
                activity.purchaseContent(nextIds[0], activity.nextButton);
            }
        } else {
            // 4 is View.INVISIBLE: the button keeps its place in the layout.
            activity.nextButton.setVisibility(4);
        }
        String[] previousIds = activity.contentsItem.getPreviousContentIds();
        if (previousIds.length != 0 && !previousIds[0].equals("")) {
            if (activity.purchaseContentsManager.isDelayEvaluationPending(previousIds[0])) {
                activity.isButtonsLoading = false;
            } else {
                activity.previousPurchasePending = true;
                activity.purchaseContent(previousIds[0], activity.beforeButton);
            }
        } else {
            activity.beforeButton.setVisibility(4);
        }
        // 遅延評価待ちがなければリスナーは不要
        if (activity.isButtonsLoading) {
            activity.purchaseContentsManager.setCheckDelayEvaluationFinishedListener((MGPurchaseContentsManager.CheckDelayEvaluationFinishedListener) null);
        }
        activity.nextButton.setOnClickListener(new ReaderActivity$51(activity));
        activity.beforeButton.setOnClickListener(new ReaderActivity$50(activity));
    }

    public static AdvertisementItem getBottomAdvertisement(ReaderActivity activity) {
        return activity.bottomAdvertisement;
    }

    public static boolean isBooting(ReaderActivity activity) {
        return activity.booting;
    }

    public static HashMap getAdvertisementItems(ReaderActivity activity) {
        return activity.adItems;
    }

    public static int getPageIndex(ReaderActivity activity) {
        return activity.pageIndex;
    }

    public static boolean isEnqueteShown(ReaderActivity activity) {
        return activity.enqueteShown;
    }

    /**
     * Runs the viewer cleanup only when no reading-bonus message is queued, the reader is not in
     * look-inside mode and the end page has been shown.
     */
    public static void cleanUpViewerIfIdle(ReaderActivity activity) {
        if (!activity.handler.hasMessages(20)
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
        return activity.adImages;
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
        return activity.accountObserver;
    }

    public static SeekBar getPageSeekBar(ReaderActivity activity) {
        return activity.pageSeekBar;
    }

    /**
     * 8 is View.GONE and 0 is View.VISIBLE, so the price button shows only in look-inside mode.
     * Both buy dialogs are then dismissed and dropped, and the next request builds new ones with
     * the changed price.
     */
    public static void onPurchaseStateChanged(ReaderActivity activity) {
        if (activity.priceButton != null && activity.getContentId() != null) {
            if (!activity.isLookInside) {
                activity.priceButton.setVisibility(8);
            } else {
                activity.priceButton.setVisibility(0);
                if (activity.contentsItem.isPayable()) {
                    activity.updatePriceLabel(activity.contentsItem);
                } else {
                    activity.updatePriceLabel(activity.contentsItem);
                }
            }
        }

        ContentBuyDlg buyDialog2 = activity.buyDialog2;
        if (buyDialog2 != null && buyDialog2.isDialogShowing()) {
            activity.buyDialog2.dismissDialog();
        }
        activity.buyDialog2 = null;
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

    /**
     * The dismiss listener clears pageSwitcherDialog, so onPause and onConfigurationChanged do not
     * dismiss a dialog that has already closed.
     */
    public void showPageSwitcherDialog() {
        // ページスイッチャーダイアログの表示
        pageSwitcherDialog = new EpubPageSwitcherDialog(this,
                bookPageView, contentsItem);
        pageSwitcherDialog.show();
        pageSwitcherDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                ReaderActivity.setPageSwitcherDialog(ReaderActivity.this, null);
            }
        });
        sendAdjustThumbnailEvent(contentsItem, "menu", "");
    }

    /**
     * Sends a "viewer" category event with the given action, label and value.
     */
    public final void sendAnalyticsEvent(String action, String label, String value) {
        AnalyticsConfig.analyticsAction.sendEvent("viewer", action, label, value, null, null);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Request 1 is the series list opened from the all_tale menu. Result 4 with a different
     * selected id saves the current position and asks the end-of-book helper to open that content.
     * Other requests with data, such as the bookmark list started with 0, move to the returned
     * position, store it and then send message 4.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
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
        handler.post(new Runnable() {
            @Override
            public void run() {
                String pageReference = data.getStringExtra("PageReference");
                // -2 marks an extra that the result did not carry.
                int startWord = data.getIntExtra("StartWord", -2);
                int startLine = data.getIntExtra("StartLine", -2);
                int nextImagePageCount = data.getIntExtra("NextImagePageCount", -2);
                if (BookInfoUtils.isEpubFileMode(ReaderActivity.getContentsItem(ReaderActivity.this))) {
                    // For EPUB content a missing reference stops the runnable, so nothing is moved
                    // or saved.
                    if (pageReference == null) {
                        return;
                    }
                    ReaderActivity.getBookPageView(ReaderActivity.this).goPageAtReference(Uri.parse(pageReference), null);
                }
                MGDatabaseManager.ResumePageData resumePageData = new MGDatabaseManager.ResumePageData(-1, startLine, startWord,
                        nextImagePageCount, pageReference);
                // Before the content check has passed, the position is only kept in memory, as
                // saveResumePage does.
                if (ReaderActivity.isContentChecked(ReaderActivity.this)) {
                    ViewerUtil.saveResumePageData(ReaderActivity.getDatabaseManager(ReaderActivity.this),
                            ReaderActivity.isLookInside(ReaderActivity.this),
                            ReaderActivity.this.getContentId(), resumePageData);
                } else {
                    ReaderActivity.setResumePageData(ReaderActivity.this, resumePageData);
                }
                // Message 4 runs closeReader, which finishes the activity unless it is paused.
                ReaderActivity.this.handler.sendEmptyMessage(4);
            }
        });
    }

    /**
     * While closing, back goes straight to the platform. A paid PPV episode that is not a rental,
     * has an episode number and is not free asks for confirmation, and a positive answer marks the
     * reader finished and closes it. Otherwise the purchase manager may consume the press.
     */
    @Override
    public void onBackPressed() {
        if (closing) {
            ViewerStarter.launching = false;
            backPressed = true;
            super.onBackPressed();
            return;
        }
        if (contentsItem == null) {
            return;
        }
        getContentId();
        if (isPpvContent && !isPpvRentalContent && contentsItem.getNumber() != null && !contentsItem.isFreeSafe()) {
            showFinishWarningDialog(new MGDialogManager.TwinBtnAlertDlgListener() {
                @Override
                public void onResult(boolean positive) {
                    if (!positive) {
                        return;
                    }
                    ReaderActivity.setFinished(ReaderActivity.this, true);
                    ReaderActivity.this.finish();
                }
            });
            return;
        }
        if (purchaseContentsManager.consumeBackPress()) {
            return;
        }
        backPressed = true;
        super.onBackPressed();
    }

    /**
     * Re-lays out the tap-area guide for the new configuration and dismisses an open page switcher
     * dialog.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration configuration) {
        super.onConfigurationChanged(configuration);
        TapAreaIndicator indicator = this.tapAreaIndicator;
        if (indicator != null) {
            indicator.updateLayout(context);
        }
        PageSwitcherDialogInterface switcherDialog = pageSwitcherDialog;
        if (switcherDialog != null) {
            switcherDialog.dismiss();
            pageSwitcherDialog = null;
        }
    }



	/**
	 * 起動時に呼ばれるメソッド
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// cid is read here, before the restore below writes the saved extras back into the intent.
		Intent intent = getIntent();
		String cid = intent.getStringExtra("CONTENT_ID");
		// After the activity is recreated, the extras and the resume position saved by
		// onSaveInstanceState are put back into the intent and resumePageData, so initFromIntent
		// sees the launch values again.
		if (savedInstanceState != null && savedInstanceState.getBoolean("NEED_OVERRIDE_INTENT")) {
			// savedInstanceStateからintentの情報を復帰させる
			intent = getIntent();
			intent.putExtra("CONTENT_ID", savedInstanceState.getString("CONTENT_ID"));
			intent.putExtra("CONTENT_TITLE", savedInstanceState.getString("CONTENT_TITLE"));
			intent.putExtra("isLookInside", savedInstanceState.getBoolean("isLookInside"));
			intent.putExtra("IS_PPV_CONTENT", savedInstanceState.getBoolean("IS_PPV_CONTENT"));
			intent.putExtra("IS_PPV_RENTAL_CONTENT", savedInstanceState.getBoolean("IS_PPV_RENTAL_CONTENT"));
			intent.putExtra("IsStreaming", savedInstanceState.getBoolean("IsStreaming"));
			intent.putExtra("START_INDEX", savedInstanceState.getString("START_INDEX"));
			intent.putExtra("START_POS", savedInstanceState.getInt("START_POS"));
			intent.putExtra("CONTENT_KOUKOKU", savedInstanceState.getString("CONTENT_KOUKOKU"));
			setIntent(intent);

			intent = getIntent();
			closing = false;

			// ResumePageDataも情報を復帰させる
			int pageNo = savedInstanceState.getInt("PageNo", -1);
			int startLine = savedInstanceState.getInt("StartLine", -1);
			int startWord = savedInstanceState.getInt("StartWord", -1);
			int nextImagePageCount = savedInstanceState.getInt("NextImagePageCount", -1);
			// Missing values default to -1 and an empty page reference.
			String pageReference = savedInstanceState.getString("PageReference", "");
			this.resumePageData = new MGDatabaseManager.ResumePageData(pageNo, startLine, startWord, nextImagePageCount, pageReference);
		} else {
			// On a fresh launch the viewer for this content is prepared and the launch-in-progress
			// flag is cleared.
			MGContentsManager.prepareViewer(cid);
			ViewerStarter.launching = false;
			closing = false;
		}

		super.onCreate(savedInstanceState);

		// Without a content id the activity finishes before any view or manager is set up.
		if (null == cid) {
			Log.e("PUBLIS", "ReaderActivity:onCreate cid is null");
			finish();
			return;
		}
		
		isLookInside = intent.getBooleanExtra("isLookInside", false);
		isPpvContent = intent.getBooleanExtra("IS_PPV_CONTENT", false);

		// Stored so that getContentId can answer before contentsItem is loaded.
		Config.getInstance().putIfChanged("CurrentContentId", (Object) cid);

		context = ReaderActivity.this;

		// マネージャー類取得
		app = (PBApplication) getApplication();
		databaseManager = app.getDatabaseManager();
		purchaseContentsManager = app.getPurchaseContentsManager();
		fileManager = app.getFileManager();
		accountManager = app.getAccountManager();
		contentsManager = app.getPurchaseContentsManager();
		downloadServiceManager = app.getDownloadServiceManager();
		downloadManager = app.getDownloadManager();
		preferenceManager = PublisPreferenceManager.getInstance();
		networkConnection = app.getNetworkConnection();
		ppvManager = app.getPpvManager();
		syncManager = app.getSyncManager();
		coinManager = app.getCoinManager();

		// These two keys go to checkContentStatus, the containers and the end-of-book helper.
		appUserKey = app.getDid();
		appSessionKey = app.getAltDid();

		// Paired with tearDownActivity in onPause when the activity is finishing.
		ActivitySettingUtils.setUpActivity(this);

		orientationController = new ActivityOrientationController(this);

		extendUriAction = new ExtendUriAction(this);
		extendUriAction.setManagers(purchaseContentsManager, databaseManager, downloadManager, downloadServiceManager, fileManager, accountManager, syncManager, coinManager);
		extendUriAction.setExtendActionInterface(new ImplExtendActionInterfaceForActivity(this, purchaseContentsManager, coinManager));


		setContentView(R.layout.reader_activity);

		// 各ビュー変数に各コンポーネント(View)をセット
		rootLayout = (RelativeLayout) findViewById(R.id.main_layout);
		rootLayout.setBackgroundColor(context.getResources().getColor(R.color.white));

		FrameLayout glArea = (FrameLayout) findViewById(R.id.reader_glarea);
		linearLayout = (LinearLayout) findViewById(R.id.tap_area_indicator);
		topAnimator = (ViewAnimator) findViewById(R.id.reader_top_animator);
		bottomAnimator = (ViewAnimator) findViewById(R.id.reader_bottom_animator);
		centerAnimator = (ViewAnimator) findViewById(R.id.popup_option_menu_animator);
		nextButton = (ImageButton) findViewById(R.id.next_button);
		// Both neighbour buttons start invisible; setupEndButtons and the purchase listeners
		// reveal them once their content is known.
		nextButton.setVisibility(View.INVISIBLE);
		beforeButton = (ImageButton) findViewById(R.id.before_button);
		beforeButton.setVisibility(View.INVISIBLE);
		extraAnimator = (ViewAnimator) findViewById(R.id.reader_before_next_animator);
		actionButton = (Button) findViewById(R.id.reader_btn_back_page_history);
		bookPageView = (BookPageView) findViewById(R.id.reader_area);
		// A black view in the GL area, added hidden.
		adContainer = new View(this);
		adContainer.setBackgroundColor(Color.BLACK);
		glArea.addView(adContainer);
		adContainer.setVisibility(View.INVISIBLE);
		progressBar = (ProgressBar) findViewById(R.id.reader_progress_bar);
		progressBarLayout = (CustomProgressBarLayout) findViewById(R.id.reader_prepare_progress);
		titleView = (TextView) findViewById(R.id.reader_title);
		pageSeekBar = (SeekBar) findViewById(R.id.reader_seekbar);
		downloadProgressBar = (ProgressBar)findViewById(R.id.reader_seek_progress);
		priceButton = (Button) findViewById(R.id.reader_price);
		optionMenuButton = (Button) findViewById(R.id.option_menu_button);

		if (closing) {
			return;
		}

		// コンテンツをオープン
		openItem(cid, intent);
	}

	/**
	 * menuGenerator is created on the first call with the item and flags as they are at that
	 * moment; later calls reuse it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (null == menuGenerator) {
			menuGenerator = new ReaderMenuGenerator(this, contentsItem, isLookInside, isPpvContent);
		}
		return menuGenerator.onCreateOptionsMenu(menu);
	}

	/**
	 * Frees the book view, saves Config, resets the shared bookmark dialog unless another viewer
	 * took over, detaches every observer this reader registered and the receiver, and stops the
	 * menu timer.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(bookPageView != null){
			bookPageView.destroy();
		}

		Config.getInstance().save();

		if(!bookmarkDialogShown){
			// Called with nulls unless openContent set bookmarkDialogShown because a new viewer
			// was opened.
			EpubBookMarkDialog.showBookMarkDialog(null, null, null, null, null, null, null, null);
		}

		// Remove observer
		downloadServiceManager.deleteObserver(downloadObserver);
		purchaseContentsManager.deleteObserver(contentObserver);
		purchaseContentsManager.deleteObserver(contentsListReceivedObserver);
		purchaseContentsManager.deleteObserver(accountObserver);
		purchaseContentsManager.deleteObserver(downloadObserver2);
		purchaseContentsManager.deleteObserver(coinObserver);
		syncManager.removeSyncObserver(syncObserver, SyncConfig.SyncType.CONTENT);

		// ブロードキャストレシーバー解除
		if(bookChangeReceiver != null) {
			unregisterReceiver(bookChangeReceiver);
		}

		pageIndex = -1;
		delayHandler.removeCallbacks(delayedRunnable);
	}

	/**
	 * キー押下時に呼ばれるメソッド
	 */
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		// Back first closes the popup menu (outside look-inside), then a full-screen custom view.
		// Otherwise the platform handles it, which ends in onBackPressed.
		switch (keyCode){
		case KeyEvent.KEYCODE_BACK:
			if ((!isLookInside)) {
				if (isPopupMenuShown()) {
					toggleCenterPanel();
					hideMenuIfShown();
					return true;
				}
			}
			if (contentView != null) {
				customViewListener.onHideCustomView();
				return true;
			}
			break;
		default:
			break;
		}
		return super.onKeyDown (keyCode, event);
	}

	/**
	 * キー押下→開放時に呼ばれるメソッド
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Menu key outside look-inside: ignored in free preview. An open popup is closed and the
		// auto-hide timer restarted; otherwise updateViews shows the menus. The key is then passed
		// on to the platform.
		switch (keyCode) {
		// Show/hide menu control
		case KeyEvent.KEYCODE_MENU:
			if (  (!isLookInside) ){
				if(freePreviewMode) {
					return true;
				}

				if(isPopupMenuShown()){
					toggleCenterPanel();
					showMenuWithAutoHide();
				}
				else{
					updateViews();
				}
			}
			break;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * A new launch is taken only while closing. The runnable then checks every 350 ms until the
	 * current content is downloaded and re-runs openItem with the new intent; it stops if the
	 * activity is finishing.
	 */
	@Override
	public void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);

		if (!closing) {
			Log.w("PUBLIS", "ReaderActivity:onNewIntent() not use start viewer quicly");
			return;
		}
		final String contentId = getContentId();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					Log.e("PUBLIS", "ReaderActivity:onNewIntent() activity is finishing");
					return;
				}
				// ダウンロード完了まで再試行する
				if (getDownloadManager(ReaderActivity.this).isContentsDownloaded(contentId)) {
					ReaderActivity.this.setIntent(intent);
					callHandleAction(ReaderActivity.this, contentId, intent);
				} else {
					handler.postDelayed(this, 350L);
				}
			}
		});
	}

	/**
	 * Each item first switches the popup panel and starts hiding the main menu. The method returns
	 * false, so the platform's own handling continues.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		toggleCenterPanel();
		hideMenuIfShown();

		switch (menuItem.getItemId()) {
		case R.id.reader_contents:
			// fall through
		case R.id.reader_index: {
			// While the page view is analysing, a toast refuses the index.
			if (bookPageView.isAnalyzing()) {
				Toast.makeText(context, getString(R.string.bookmark_cannot_save), Toast.LENGTH_SHORT).show();
				break;
			}
			IndexDialog indexDialog = new IndexDialog(context, contentsItem, new IndexDialog.IOpenPositionCallback() {
				// callback to open page
				@Override
				public void openPositionCallback(IIndexListItem selectedindex) {
					String positionString = selectedindex.value();
					// Integer.MIN_VALUE marks an entry without a section page. Otherwise the page
					// number becomes a resume string built with the localized before and after
					// words.
					if(selectedindex.sectionPageNumber() != Integer.MIN_VALUE){
						positionString = MGDatabaseManager.makeResumeStringFromPageNum(
								selectedindex.sectionPageNumber(),
								getString(R.string.position_before),
								getString(R.string.position_after));
					}
					// Jumps to the position, restarts page analysis and redraws.
					bookPageView.jumpToResumePos(positionString);
					bookPageView.asyncPageAnalysis();
					bookPageView.draw();
				}
			}, syncManager);
			indexDialog.setIndexUtils(new IndexDialog.IIndexUtils() {
				@Override
				public BookPageView.PageInfo getTopPageInfo() {
					return bookPageView.getTopPageInfo();
				}

				@Override
				public List<SectionData> listSectionInfoWithPageData() {
					return bookPageView.listSectionInfoWithPageData();
				}
			});

			try {
				indexDialog.show();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				closeReader();
				break;
			} catch (NullPointerException e) {
				e.printStackTrace();
				closeReader();
				break;
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
				closeReader();
				break;
			} catch (InflateException e) {
				e.printStackTrace();
				closeReader();
				break;
			}

			// 目次/しおりのイベント送信.
			trackContentsAction(contentsItem, "menu", "");
			break;
		}
		case R.id.reader_rot_ctrl:
			orientationController.applyOrientation();
			break;
		// Opens the bookmark list as an activity with request code 0; its result comes back
		// through the non-1 branch of onActivityResult.
		case R.id.reader_bookmark: {
			if (bookPageView.isAnalyzing()) {
				Toast.makeText(context, getString(R.string.bookmark_cannot_save), Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent();
				intent.setPackage(getPackageName());
				intent.setClass(this, EpubBookMarkDialog.class);
				intent.putExtra("ViewerMode", getViewerMode());
				intent.putExtra("CurrentPage", String.valueOf(getCurrentPageNumber()));

				try {
					startActivityForResult(intent, 0);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					closeReader();
					break;
				} catch (NullPointerException e) {
					e.printStackTrace();
					closeReader();
					break;
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
					closeReader();
					break;
				} catch (InflateException e) {
					e.printStackTrace();
					closeReader();
					break;
				}

				// しおりボタンタップ / Tap Bookmark
				trackMakerEvent(contentsItem, "menu", "");
			}
		}
			break;
		case R.id.reader_setting: {
			// The settings event is sent before the analysis check, so it goes out even when the
			// toast refuses the screen.
			String itemType = getAdjustItemType(contentsItem);
			String viewerMode = getViewerMode();
			String isTrial = contentsItem.isAvailable() ? "0" : "1";
			String currentPage = String.valueOf(getCurrentPageNumber());

			AdjustEventParameter contentParam = new AdjustEventParameter()
					.setCallbackParam3(contentsItem.getContentsId())
					.setCallbackParam4(contentsItem.getContentsType().name())
					.setCallbackParam5(itemType)
					.setCallbackParam6(contentsItem.getSubtitle())
					.setCallbackParam7(isTrial)
					.setCallbackParam8(viewerMode)
					.setCallbackParam9(((AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction).getSecondsSincePreviewStart())
					.setCallbackParam10(currentPage)
					.setCallbackParam11(contentsItem.getBannerUrl());

			AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("viewer_action_configuration", contentParam);

			if (bookPageView.isAnalyzing()) {
				Toast.makeText(context, getString(R.string.bookmark_cannot_save), Toast.LENGTH_SHORT)
						.show();
			} else {
				Intent intent = new Intent();
				intent.setClass(this, SettingViewerActivity.class);

				// Picks the settings XML by file mode: plain and per-file-encrypted EPUB get the
				// novel settings, the fixed-layout and OMF modes the fixed-layout settings, EPUB3
				// chooses by category, and other modes get the generic settings.
				BookInfoUtils.FileMode fileMode = BookInfoUtils.getFileMode(contentsItem, contentsItem.sortOrder);

				if (fileMode == BookInfoUtils.FileMode.FILEMODE_EPUB
						|| fileMode == BookInfoUtils.FileMode.FILEMODE_EPUB_EACH_ENC) {
					intent.putExtra("data", R.xml.setting_viewer_epub_novel_top);
				} else if (fileMode == BookInfoUtils.FileMode.FILEMODE_EPUB_FIXEDLAYOUT
						|| fileMode == BookInfoUtils.FileMode.FILEMODE_EPUB_OMF
						|| fileMode == BookInfoUtils.FileMode.FILEMODE_EPUB_TEXT_FIXEDLAYOUT
						|| fileMode == BookInfoUtils.FileMode.FILEMODE_EPUB_JPEG_OMF
						|| fileMode == BookInfoUtils.FileMode.FILEMODE_EPUB_JPEG_FIXEDLAYOUT) {
					// Text FL EPUB / OMF / Text OMF / JPEG OMF / JPEG FL
					intent.putExtra("data", R.xml.setting_viewer_epub_fixedlayout_top);
				} else if (fileMode == BookInfoUtils.FileMode.FILEMODE_EPUB3) {
					// リフロー、レイアウト固定の振り分け
					if(BookInfoUtils.getCategory(contentsItem) == BookInfoUtils.Category.NOVEL){
						// リフロー
						intent.putExtra("data", R.xml.setting_viewer_epub_novel_top);
					} else {
						// レイアウト固定
						intent.putExtra("data", R.xml.setting_viewer_epub_fixedlayout_top);
					}
				} else {
					// それ以外の形式
					intent.putExtra("data", R.xml.setting_viewer_top);
				}

				// Shown as a dialog and without the activity transition animation.
				intent.putExtra("asDialog", true);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

				try {
					startActivity(intent);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					closeReader();
					break;
				} catch (NullPointerException e) {
					e.printStackTrace();
					closeReader();
					break;
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
					closeReader();
					break;
				} catch (InflateException e) {
					e.printStackTrace();
					closeReader();
					break;
				}

				hideMenuIfShown();
			}
		}
			break;
		// The share text is the content's share comment, or a default built from the start text,
		// the title and the end text. A full-width space and the store URL follow, and the cover
		// goes with it.
		case R.id.reader_tweet: {
			String bookTitle = contentsItem.getTitle();
			Bitmap bookCoverImage = contentsItem.getCoverWithoutDownload();

			String shareComment = contentsItem.getFirstTagText(SLIM_CONFIG.TagGroupType.JBS_SHARE_COMMENT);
			String appStoreUrl = getString(R.string.share_app_store_url_for_viewer);
			if (shareComment == null || shareComment.isEmpty()) {
				shareComment = LogHelper.concat(
						getString(R.string.share_msg_start), bookTitle, getString(R.string.share_msg_end));
			}
			shareComment += "　" + appStoreUrl;
			ShareUtils.shareImageToTwitter(this, shareComment, bookCoverImage);

			// Only the normal viewer mode sends the tweet event.
			if (getViewerMode().equals("normal")) {
				MGOnlineContentsListItem item = contentsItem;
				if(item == null) {
					break;
				}
				String isTrial = item.isAvailable() ? "0" : "1";

				AdjustEventParameter contentParam = new AdjustEventParameter()
						.setCallbackParam3(item.getContentsId())
						.setCallbackParam4(item.getContentsType().name())
						.setCallbackParam5(getAdjustItemType(item))
						.setCallbackParam6(item.getSubtitle())
						.setCallbackParam7(isTrial)
						.setCallbackParam8(getViewerMode())
						.setCallbackParam9(((AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction).getSecondsSincePreviewStart())
						.setCallbackParam10(String.valueOf(getCurrentPageNumber()));
				AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("viewer_action_tweet", contentParam);
			}
		}
			break;
		case R.id.share:
			showShareDialog();
			break;
		// Opens the series list with request code 1. "title" carries getArtist and the work id
		// token carries getBannerUrl; viewing_ppv_content is added only for PPV content that is
		// not yet available.
		case R.id.all_tale:
		{
			MGOnlineContentsListItem item = contentsItem;
			sendAnalyticsEvent("ppv_menu_all_episode_list", item.contentsId, item.getTitle());
			String mgcid = contentsItem.getArtist();
			String bannerURL = contentsItem.getBannerUrl();
			Intent intent = new Intent();
			intent.setClass(this, SeriesListActivity.class);
			intent.putExtra("title", mgcid);

			intent.putExtra("KEY_WORK_ID_TOKEN", bannerURL);
			intent.putExtra("from_content_id", contentsItem.contentsId);
			intent.putExtra("from_content_title", contentsItem.getTitle());
			intent.putExtra("from_viewer", true);
			if (isPpvContent) {
				if (!contentsItem.isAvailable()) {
					intent.putExtra("viewing_ppv_content", true);
				}
			}
			startActivityForResult(intent, 1);
			break;
		}
		case R.id.reader_pages:
			showPageSwitcherDialog();
			break;

		}
		return false;
	}


    /**
     * The shared managers are paused first. When closing, nothing else runs. Otherwise transient
     * UI is closed, settings and position saved, bookmarks with start -1 dropped while content
     * sync is off, the loader thread stopped, waiting targets cleared and the network observer
     * detached. Finishing also releases the viewer and sends the closing events.
     */
    @Override
    public void onPause() {
        super.onPause();
        interrupted = true;
        purchaseContentsManager.pause();
        networkConnection.suspendConnection();
        syncManager.pauseSync();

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
            // Without an item yet, the save is posted to run after the current message.
            Handler msgh = new Handler();
            msgh.post(new Runnable() {
                @Override
                public void run() {
                    saveViewerSettings();
                }
            });
        }

        if (!syncManager.isSyncEnabled(SyncConfig.SyncType.CONTENT)) {
            // Remove the bookmarks that point to the first page
            ArrayList<BookMarkListItem> aList = EpubBookMarkDialog.getBookMarkList();
            if (aList != null && aList.size() != 0) {
                boolean contain_first_page = false;
                Iterator<BookMarkListItem> it = aList.iterator();
                while (it.hasNext()) {
                    BookMarkListItem bmli = it.next();
                    // A start position of -1 is what createBookmark stores while the page view is
                    // analysing; such entries are removed below.
                    if (bmli.getStartPosition() == -1) {
                        contain_first_page = true;
                    }
                }
                // The second pass runs only when the first one found an entry, so the list is
                // written back only when something was removed.
                if (contain_first_page) {
                    ArrayList<BookMarkListItem> removedBookMarks = new ArrayList<BookMarkListItem>();
                    it = aList.iterator();
                    while(it.hasNext()) {
                        BookMarkListItem bookmark = it.next();
                        if (bookmark.getStartPosition() == -1) {
                            removedBookMarks.add(bookmark);
                            it.remove();
                        }
                    }
                    EpubBookMarkDialog.setBookMarkList(aList);
                }
            }
        }

        // Saves the current page with no page reference.
        saveResumePage((String) null);

        if (executorService != null) {
            executorService.shutdownNow();
            executorService = null;
        }
        // Takes the same lock as networkObserver, so a reconnection cannot drain the list while it
        // is being cleared.
        synchronized (pendingFileNames) {
            this.pendingFileNames.clear();
        }

        networkConnection.deleteObserver(networkObserver);

        if (contentView != null) {
            customViewListener.onHideCustomView();
        }

        // Percentage read: page 30 of 120 gives 25. Math.max keeps a page count of 0 from dividing
        // by zero.
        int readp = (getCurrentPageNumber() * 100) / Math.max(1, bookPageView.getTotalPageCount());

        if (this.isFinishing()) {
            ViewerUtil.clearLastViewedContentId(databaseManager);
            releaseViewer();

            String contentId = getContentId();

            // In look-inside mode, a download still matching status mask 24 is cancelled.
            if (isLookInside && contentsItem != null && contentsItem.matchesStatusMaskSafe(24) ) {
                downloadManager.cancelDownload(contentId);
            }

            {
                if (isCheckingDelayEvaluation()) {
                    purchaseContentsManager.setCheckDelayEvaluationFinishedListener((MGPurchaseContentsManager.CheckDelayEvaluationFinishedListener) null);
                }
            }

            // PPV cleanup: detach the end helper, save the last-read info with the work id from
            // getBannerUrl and the next content id, clear the cancelled rental or cancelled PPV
            // marker when it names this content, reset the item and delete its downloaded files.
            if (isPpvContent) {
                purchaseContentsManager.setEndFunctionUtils((EndFunctionUtils) null);

                String contentId1 = getContentId();
                if (contentId1 == null) {

                    Log.e("PUBLIS", "ReaderActivity:saveLastReadContentsInfoToDB() contentId is null.");
                } else if (contentsItem == null ) {
                    // Nothing to save without a content item
                } else {
                    // Save the last read content information to the database
                    boolean eF = endShown;
                    String pr = endFunctionUtils != null ? endFunctionUtils.getNextContentId() : null;
                    String cd = contentsItem.getBannerUrl();
                    if (cd == null) {
                        Log.e("PUBLIS", "ReaderActivity:saveLastReadContentsInfoToDB() workId is null.");
                    } else {
                        LastReadContentInfo lcInfo = new LastReadContentInfo(cd, 0, contentId1, eF, pr);
                        databaseManager.saveLastReadContentInfo(lcInfo);
                    }
                }

                if (isPpvRentalContent) {
                    String lentId = ViewerUtil.getCancelledRentalPpvContentId(databaseManager);
                    if (lentId != null && lentId.equals(contentId)) {
                        ViewerUtil.clearCancelledRentalPpvContentId(databaseManager);
                    }
                } else {
                    String delSelId = ViewerUtil.getCanceledPpvContentId(databaseManager);
                    if (delSelId != null && delSelId.equals(contentId)) {
                        ViewerUtil.clearCanceledPpv(databaseManager);

                        // Also delete the rights of the purchased content
                        PpvRights ppvRights = ppvManager.getCurrentPpvRights();
                        if (ppvRights != null) {
                            int delId = ppvRights.getRightId();
                            // The deletion runs without waiting for its result.
                            ppvManager.deletePpvRights(delId, new PpvManager.DeletePpvRightsListener() {
                                @Override
                                public void onPpvRightsDeleted(MGConnectionManager.MGResponse response) {
                                }
                            });
                        }
                    }
                }

                if (contentsItem != null) {
                    contentsItem.isPurchased();
                    contentsItem.resetStatus();
                }

                ViewerUtil.deleteDownloadedContent(purchaseContentsManager, contentId);
            }

            if (freePreviewMode && contentsItem != null) {
                AdjustAnalyticsAction analyticsAction = (AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction;
                String analytics_label = contentsItem.getTitle() + "_" + contentsItem.getContentsId();
                // "0" when the content is owned, otherwise "1"
                String purchased = "0";
                if (contentsItem.isPurchased() == false) {
                    String contentGroupId = contentsItem.getBannerUrl();
                    if (contentGroupId != null) {
                        RentalWorkStatus rws = databaseManager.getRentalWorkStatus(contentGroupId);
                        if(rws != null) {
                            if (rws.getContentsId() == null || rws.getContentsId().equals(contentsItem.getContentsId()) == false) {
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
                    KarteConfig.action.trackViewerEvent(this, "viewer_action_close_stepwise_free", analytics_label, contentsItem.getContentsType().name(), null, null, purchased, getViewerMode(), analyticsAction.getAdid(), readp);
                } else {
                    String radio_btn_type = getAdjustItemType(contentsItem);
                    // Bulk-bought items report their parent id instead of the type name.
                    if (radio_btn_type.equals("bulk_buying")) {
                        radio_btn_type = contentsItem.getParentId();
                    }
                    KarteConfig.action.trackViewerEvent(this, "viewer_action_close", analytics_label, contentsItem.getContentsType().name(), radio_btn_type, contentsItem.purchaseType, purchased, getViewerMode(), analyticsAction.getAdid(), readp);
                }
            }
            // Stops and releases the ad thumbnails before the map is emptied.
            for(ImageView imageView : adImages.values()) {
                AnimationUtils.resetAnimation(imageView);
                com.talbeza.android.util.ImageViewUtil.releaseImageViews(imageView);
            }
            adImages.clear();


            SettingViewerActivity.currentActivity = null;
            ActivitySettingUtils.tearDownActivity(this);
            System.gc();
        }
        // Config is saved on every pause, closing or not.
        Config.getInstance().save();
    }

    /**
     * Relies on menuGenerator existing; the platform calls onCreateOptionsMenu before this method.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return menuGenerator.onPrepareOptionsMenu(menu);
    }

    /**
     * Resumes what onPause paused, then runs the resume steps, which return early while the reader
     * is finishing, closing or a buy dialog is downloading.
     */
    @Override
    public void onResume() {
        super.onResume();
        purchaseContentsManager.resume();
        networkConnection.resumeConnection();
        syncManager.resumeSync();
        executeResumeProcess();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Tells onCreate to rebuild the intent from the keys below. START_POS defaults to -1,
        // matching initFromIntent.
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
        outState.putInt("START_POS", lastIntent.getIntExtra("START_POS", -1));
        outState.putString("CONTENT_KOUKOKU", lastIntent.getStringExtra("CONTENT_KOUKOKU"));

        // Save the position to resume from
        if (resumePageData != null) {
            outState.putInt("PageNo", resumePageData.getPageNumber());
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
        purchaseContentsManager.resume();
        // Listens for connectivity changes while the activity is started.
        networkConnection.registerConnectivityReceiver();
        // Marks a viewer launch in progress; onCreate and openContent clear the flag again.
        startViewer(getContentId());
    }

    @Override
    public void onStop() {
        super.onStop();
        if (bookPageView != null) {
            bookPageView.onStop();
        }
        if (closing) {
            return;
        }
        // The extension is added again by registerContentsListItemIfNecessary.
        if (extendUriAction != null) {
            UriAction.uriActionExtensions.remove(extendUriAction);
        }
    }

    public static void accessReportEvent(ReaderActivity activity, String contentId, String fileName, int resultCode) {
        activity.reportEvent(contentId, fileName, resultCode);
    }

    public static void accessOpenContent(ReaderActivity activity, String contentId) {
        activity.openContent(contentId, null);
    }

    public static void accessApplyContent(ReaderActivity activity, String target) {
        activity.setPreviewState(target);
    }

    public static String setCurrentContentId(ReaderActivity activity, String contentId) {
        activity.currentContentId = contentId;
        return contentId;
    }

    public static int accessVerifyContentFolder(ReaderActivity activity, String contentFolderPath) {
        return activity.verifyContentFolder(contentFolderPath);
    }

    public static void accessHandleLink(ReaderActivity activity, String link) {
        activity.handleLink(Uri.parse(link));
    }

    public static void accessShowNotice(ReaderActivity activity, String target) {
        activity.showNotice(target);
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
        if (isButtonsLoading) {
            return;
        }
        // Does nothing until the end-of-book helper is ready.
        if (!endFunctionUtils.isReady()) {
            return;
        }
        isButtonsLoading = true;
        String nextContentId = endFunctionUtils.getNextContentId();
        if (nextContentId == null) {
            nextContentId = "";
        }
        if (nextContentId.equals("")) {
            nextButton.setVisibility(View.INVISIBLE);
        } else if (purchaseContentsManager.hasContentInfo(nextContentId)) {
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
        // Still true when neither branch found info already cached; the purchase manager's end
        // helper is then detached.
        if (isButtonsLoading) {
            purchaseContentsManager.setEndFunctionUtils(null);
        }
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ReaderActivity.this.isRightToLeft()) {
                    ReaderActivity activity = ReaderActivity.this;
                    ReaderActivity.requestNextContents(activity, ReaderActivity.getContentsItem(activity).getContentsId());
                } else {
                    ReaderActivity activity = ReaderActivity.this;
                    ReaderActivity.requestPreviousContents(activity, ReaderActivity.getContentsItem(activity).getContentsId());
                }
            }
        });
        beforeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ReaderActivity.this.isRightToLeft()) {
                    ReaderActivity activity = ReaderActivity.this;
                    ReaderActivity.requestPreviousContents(activity, ReaderActivity.getContentsItem(activity).getContentsId());
                } else {
                    ReaderActivity activity = ReaderActivity.this;
                    ReaderActivity.requestNextContents(activity, ReaderActivity.getContentsItem(activity).getContentsId());
                }
            }
        });
    }

    /**
     * Message 13 shows the missing-file message on the handler thread.
     */
    public final void sendHandlerMessage() {
        handler.sendEmptyMessage(13);
    }

    /**
     * Shows the dialog for sharing the content.
     */
    public final void showShareDialog() {
        if (isStepwiseFree) {
            MGOnlineContentsListItem item = contentsItem;
            sendAnalyticsEvent("mateba_viewer_share_bt", item.contentsId, item.getTitle());
        } else {
            MGOnlineContentsListItem item = contentsItem;
            sendAnalyticsEvent("ppv_menu_share", item.contentsId, item.getTitle());
        }
        String title = contentsItem.getTitle();
        String thumbnail = contentsItem.getThumbnail();
        String comment = contentsItem.getFirstTagText(SLIM_CONFIG.TagGroupType.JBS_SHARE_COMMENT);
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
        // The title is 17 scaled pixels.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0F);
        // 24 by 16 scaled pixels: a scaledDensity of 2.0 gives 48 px at the left and 32 px at the
        // top and bottom.
        int horizontalPadding = (int) (getResources().getDisplayMetrics().scaledDensity * 24.0F);
        int verticalPadding = (int) (getResources().getDisplayMetrics().scaledDensity * 16.0F);
        titleView.setPadding(horizontalPadding, verticalPadding, 0, verticalPadding);
        builder.setCustomTitle(titleView);
        trackShareAction(contentsItem, "share", null);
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
        // The platform title divider is looked up by name and may not exist, hence the null check.
        View divider = dialog.findViewById(dialog.getContext().getResources()
                .getIdentifier("android:id/titleDivider", null, null));
        if (divider != null) {
            divider.setBackgroundColor(ContextCompat.getColor(this,
                    com.talbeza.android.sh_jumpstore.R.color.dividers));
        }
        // Back-key handling and dialog tracking go through MGDialogManager, as for the other
        // dialogs in the app.
        MGDialogManager.attachBackKeyListener(dialog);
        MGDialogManager.registerDialogContext(dialog, this);
    }

    /**
     * Moves to the current page again, which redraws it.
     */
    public void refreshCurrentPage() {
        refreshPage(getCurrentPageNumber());
    }

    /**
     * Returns the smallest of the page numbers currently shown, or 0 when none are known.
     */
    public int getCurrentPageNumber() {
        int[] currentPageNumbers = bookPageView.getCurrentPageNumbers();
        int pageNumber = 0;
        // A spread showing pages 12 and 13 gives 12. Only a null array gives 0; an empty array
        // leaves Integer.MAX_VALUE.
        if (currentPageNumbers != null) {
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
            isFine = fileManager.decryptStoredFile(contentFolderPath);
            // Reached only when decryptStoredFile does not throw; an exception leaves isFine false, so
            // the folder is deleted.
            errorCode = 0;
        } catch (IOException e) {
            // A full device is kept apart from other I/O errors so the caller can tell them apart.
            if (e instanceof MDUtils.NoSpaceLeftOnDeviceException) {
                errorCode = -1000;
            } else {
                errorCode = -1001;
            }
        }
        // Examples: decryptStoredFile returns false without throwing, so the folder is deleted and
        // 0 is returned; another IOException gives -1001, the folder is deleted and -4 is
        // returned; a full device gives -1000, which is returned unchanged.
        if (isFine == false) {
            MGFileManager.deleteRecursively(contentFolderPath);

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

    /**
     * Look-inside wins over PPV. These strings go into the analytics parameters and the bookmark
     * intent.
     */
    public String getViewerMode() {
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
    public final void closeReader() {
        // Broadcasts the dismiss and close actions, marks the application ready, then finishes
        // unless the activity is paused.
        System.gc();
        Intent dismissIntent = new Intent(DISMISS_LOADING_DIALOG_ACTION);
        dismissIntent.setPackage(getPackageName());
        sendBroadcast(dismissIntent);

        Intent closeIntent = new Intent(ReaderActivity.CLOSE_ACTIVITY_ACTION);
        closeIntent.setPackage(getPackageName());
        sendBroadcast(closeIntent);

        ((PBApplication) getApplication()).setReady();
        if (interrupted == false) {
            finish();
        }
    }


    /**
     * Pushes layout, fonts, colours, spread, brightness and page animation into the page view's
     * Configuration and the shared Config. For supported EPUB it also creates the loader thread
     * and attaches the network observer. contentsItem must already be set.
     */
    public final void applyViewerSettings() {
        BookInfoUtils.FileMode fileMode = BookInfoUtils.getFileMode(contentsItem, contentsItem.sortOrder);
        BookInfoUtils.Category category = BookInfoUtils.getCategory(contentsItem);
        // ページアライメント
        if (ReaderUtils.isVerticalScroll(contentsItem)) {
            // 縦スクロール
            bookPageView.getConfiguration().setPageAlignmentDirection(Axis.VERTICAL);
        } else {
            bookPageView.getConfiguration().setPageAlignmentDirection(Axis.HORIZONTAL); // 横方向ページめくり
        }

        Config cfg = Config.getInstance();
        CustomConfig custcfg = (CustomConfig)cfg.getValueOr("syscfg", null);
        if (custcfg == null) {
            custcfg = new CustomConfig();
            custcfg.loadDefaults(this);
            // 初起動時は保存
            cfg.put("syscfg", custcfg);
        }

        // Fonts, size, margins and colours apply only when ReaderUtils.isSupportedForCategory
        // accepts the mode and category; otherwise margins and the gap between pages are set to 0.
        if (ReaderUtils.isSupportedForCategory(fileMode, category)) {
            //見出しフォントファミリー
            bookPageView.getConfiguration().setHeaderFontFamily("ORyuminPr6N-Regular");
            //標準フォントファミリー
            bookPageView.getConfiguration().setStandardFontFamily("ORyuminPr6N-Regular");
            //明朝体フォントファミリー
            bookPageView.getConfiguration().setSerifFontFamily("ORyuminPr6N-Regular");
            //ゴシック体フォントファミリー
            bookPageView.getConfiguration().setSansSerifFontFamily("OShinGoPr6N-Regular");

            //フォント
            Integer font = (Integer) preferenceManager.getPreferenceValue(R.string.setting_key_font);
            // A missing preference takes its default, which is stored so later reads find it.
            if (font == null) {
                font = (Integer) preferenceManager.getDefaultValue(R.string.setting_key_font);
                preferenceManager.setPreferenceValue(R.string.setting_key_font, font);
            }
            // Font setting: 0 is the author's font, 2 sans-serif, 1 and any other value serif.
            switch (font) {
                case 0:
                    bookPageView.getConfiguration().setFontFace(Configuration.FontFace.AUTHOR);
                    break;
                case 2:
                    bookPageView.getConfiguration().setFontFace(Configuration.FontFace.SANS_SERIF);
                    break;
                case 1:
                default:
                    bookPageView.getConfiguration().setFontFace(Configuration.FontFace.SERIF);
                    break;
            }
            //文字サイズ
            Integer fontSize = (Integer) preferenceManager.getPreferenceValue(R.string.setting_key_fontsize_percent);
            if (fontSize == null) {
                fontSize = (Integer) preferenceManager.getDefaultValue(R.string.setting_key_fontsize_percent);
                preferenceManager.setPreferenceValue(R.string.setting_key_fontsize_percent, fontSize);
            }
            bookPageView.getConfiguration().setFontSize(fontSize);

            bookPageView.getConfiguration().setMargin(new MarginSet(5, 16, 5, 16));
            bookPageView.getConfiguration().setForegroundColor(custcfg.getForegroundColor());
            bookPageView.getConfiguration().setBackgroundColor(custcfg.getBackgroundColor());
        } else {
            // マージンを0にする
            bookPageView.getConfiguration().setInterpageSpace(0);
            bookPageView.getConfiguration().setMargin(new MarginSet(0, 0, 0, 0));
        }

        cfg.put("background", Integer.valueOf(custcfg.getTextSize()));
        cfg.put("background_index", Integer.valueOf(custcfg.getOffset()));
        cfg.put("bgfile", custcfg.getFontName());

        // タイトル表示設定
        Config cfg2 = Config.getInstance();
        // Chosen by file mode ordinal: the listed ordinals hide the title, show adjoining pages
        // and hide the gutter shadow; ordinal 8 does the same unless the book is a novel.
        switch (fileMode.ordinal()) {
            case 4:
            case 6:
            case 7:
            case 9:
            case 10:
                cfg2.put("disp_title", false);
                cfg2.put("disp_adjoined", true);
                // Hide gutter shadow
                bookPageView.getConfiguration().setGutterDisplayMode(Configuration.GutterDisplayMode.INVISIBLE);
                break;
            case 8:
                if (category == BookInfoUtils.Category.NOVEL) {
                    cfg2.put("disp_title", true);
                    cfg2.put("disp_adjoined", false);
                } else {
                    cfg2.put("disp_title", false);
                    cfg2.put("disp_adjoined", true);
                    // Hide gutter shadow
                    bookPageView.getConfiguration().setGutterDisplayMode(Configuration.GutterDisplayMode.INVISIBLE);
                }
                break;
            default:
                cfg2.put("disp_title", true);
                cfg2.put("disp_adjoined", false);
                break;
        }
        // Stored for other screens as a flag that the item has a thumbnail.
        cfg.put("hasReadingBonus", Boolean.valueOf(contentsItem.getThumbnail() != null));
        SettingViewerActivity.currentActivity = this;
        // 背景色・空白部分の色を適用
        if (contentsItem == null) {
            Log.e("PUBLIS", "ReaderActivity:updatePageViewDefaultColor() item is null");
        } else {
            // -1 is opaque white (0xffffffff) as an ARGB int.
            bookPageView.getConfiguration().setBackgroundColor(-1);
            if (!BookInfoUtils.isEpubFileMode(contentsItem) && !Config.getInstance().getBoolean("usedefaultcolor", true)) {
                // OR-ing 0xff000000 forces full opacity: a stored 0x336699 becomes 0xff336699.
                bookPageView.getConfiguration().setBlankSpaceColor(
                        0xff000000 | ((Integer) Config.getInstance().getValueOr("colorback", (Object) Integer.valueOf(-1))).intValue());
            } else {
                bookPageView.getConfiguration().setBlankSpaceColor(-1);
            }
            if (BookInfoUtils.isEpubFileMode(contentsItem)) {
                fileMode = BookInfoUtils.getFileMode(contentsItem, contentsItem.sortOrder);
                if (ReaderUtils.isSupportedItem(contentsItem)
                        || fileMode == BookInfoUtils.FileMode.FILEMODE_EPUB_EACH_ENC) {
                    if (fileMode != BookInfoUtils.FileMode.FILEMODE_EPUB_OMF &&
                            fileMode != BookInfoUtils.FileMode.FILEMODE_EPUB_JPEG_OMF) {
                        bookPageView.getConfiguration().setBackgroundColor(
                                context.getResources().getColor(R.color.viewer_epub_loading_image_background));
                    } else {
                        // 背景を白色とする
                        bookPageView.getConfiguration().setBackgroundColor(
                                context.getResources().getColor(R.color.white));
                    }
                    bookPageView.getConfiguration().setLoadingImage(ImageUtil.decodeAsset(this, "image/loading_middle.png"));

                    // ネットワーク状態を監視する
                    networkConnection.addObserver(networkObserver);

                    // A single background thread named "ImageLoader0", "ImageLoader1" and so on,
                    // one step below normal priority. onPause shuts it down.
                    executorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
                        private volatile int nextId = 0;

                        @Override
                        public Thread newThread(Runnable runnable) {
                            Thread thread = new Thread(runnable);
                            thread.setName("ImageLoader" + nextId++);
                            thread.setPriority(Thread.NORM_PRIORITY - 1);
                            return thread;
                        }
                    });
                }
                // EPUB3の時の設定
                if (fileMode == BookInfoUtils.FileMode.FILEMODE_EPUB3) {
                    // videoのpanel表示をなくす
                    bookPageView.getConfiguration().setUserStyleSheet("video::-webkit-media-controls-panel {display: none}");
                }
            }
        }

        // 見開き
        boolean disp_synthetic_spread = ((Integer) preferenceManager.getPreferenceValue(R.string.setting_key_doublespread)) == 0 ? false : true;
        Config.getInstance().put("disp_synthetic_spread", Boolean.valueOf(disp_synthetic_spread));
        BookPageView pageView = bookPageView;
        if (pageView != null) {
            if (disp_synthetic_spread) {
                pageView.getConfiguration().setLandscapeSyntheticSpread(Configuration.LandscapeSyntheticSpread.DOUBLE);
            } else {
                pageView.getConfiguration().setLandscapeSyntheticSpread(Configuration.LandscapeSyntheticSpread.SINGLE_SCROLLABLE);
            }
        }
        // フルスクリーン
        WindowUtil.setFullScreen(getWindow(), !cfg.getBoolean("disp_statusbar", false));

        ReaderSettingsDlg dlg = new ReaderSettingsDlg();
        // 画面の明るさの反映
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        float brightness;
        int pageanim, slideanimspeed = 0;
        // Items that ReaderUtils.isSupportedItem rejects use the novel brightness key and the
        // animation chosen in the settings dialog. Supported items use the comic brightness key,
        // scroll for vertical scrolling or the fallback animation otherwise, and a speed of 250.
        if (ReaderUtils.isSupportedItem(contentsItem) == false) {
            String key = getString(R.string.setting_key_novel_brightness);// 小説・書籍の明るさ
            ViewerUtil.getDefaultPageMoveArea();
            brightness = cfg.getInteger(key, 50); // 初期値; 50(%)
            // ページアニメーション
            pageanim = dlg.pageAnimFromViewId(dlg.getPageAnimViewId());
            cfg.put("pageanim", Integer.valueOf(pageanim));
            if (pageanim != -1) {
                // アニメーション速度
                slideanimspeed = cfg.getInteger("slideanimspeed",
                        context.getResources().getInteger(R.integer.viewer_pageanim_speed_normal));
            }
        } else {
            String key = getString(R.string.setting_key_comic_brightness);// マンガの明るさ
            ViewerUtil.getDefaultPageMoveArea();
            brightness = cfg.getInteger(key, 50);
            if (ReaderUtils.isVerticalScroll(contentsItem)) {
                // 縦スクロール
                pageanim = BookPageView.PageAnimationType.SCROLL.ordinal();
            } else {
                pageanim = ReaderSettingsDlg.fallbackPageAnim;
            }
            slideanimspeed = 250;
        }
        int nFollowBrightnessType = cfg.getInteger(getString(R.string.setting_key_follow_system_brightness), 1);
        // A follow-system setting of 1 leaves the window brightness alone.
        if(nFollowBrightnessType != 1) {
            // システムの明るさに従わない場合
            lp.screenBrightness = brightness / 100;
            if(lp.screenBrightness <= 0) {
                //0以下は0.01で計算
                lp.screenBrightness = 0.01f;
            }
            getWindow().setAttributes(lp);
        }
        // 画面の明るさの反映ここまで

        // ページアニメーション設定
        applyPageAnimationType(pageanim);
        // アニメーション速度設定
        bookPageView.setSlideAnimationDuration(slideanimspeed);
    }

    /**
     * The top, bottom and toolbar animators are flipped together, so the top one's current child
     * tells whether the menus are up.
     */
    public final boolean isMainMenuShown() {
        View cur = topAnimator.getCurrentView();
        if (cur == null)
            return false;
        return (cur.getId() == R.id.reader_mainmenu);
    }

    /**
     * プレビュー状態かどうかを返す
     *
     * @return true: プレビュー状態, false: 通常状態
     */
    public boolean isPreview() {
        return isLookInside;
    }

    /**
     * 現在、右綴じ状態であるかどうかを返す
     *
     * @return 右綴じ状態であれば true
     */
    public boolean isRightToLeft() {
        // Every direction other than TO_LEFT, including null, counts as right-to-left.
        return (pageDirection != BookInfoUtils.PageDirection.TO_LEFT);
    }

    public boolean isPpvMode() {
        return isPpvContent;
    }

    /**
     * BookPageViewが有効かどうかを返す
     *
     * @return BookPageViewが生成済みであればtrue、まだであればfalse
     */
    public boolean isPageViewReady() {
        return (bookPageView != null);
    }

    /**
     * ポップアップメニューが表示中かどうか
     */
    public boolean isPopupMenuShown() {
        return centerAnimator.getCurrentView().getId() == R.id.popup_option_menu_area;
    }

    /**
     * 無料推奨一覧を取得する API をリクエストする。
     * 前回の取得日と異なる日の場合のみリクエストする。
     */
    public void requestFreeRecommendContents() {
        // Runs at most once per Tokyo calendar day, based on the date stored under the setting
        // key.
        final String today = com.talbeza.android.util.DateUtils.formatTokyoDate();
        final String lastRequestDate = databaseManager.getSettingValue("APP_DATA_KEY_DATE_OF_RECOMMEND_FREE_CONTENTS");
        // Uses the finished field as a busy flag: set before the request and cleared in the
        // callback, so a second call during loading does nothing.
        if (!today.equals(lastRequestDate) && !finished) {
            // 前回の実行日と異なっていた場合のみ、API リクエストを行う
            finished = true;
            FreeRecommendLoader recommendLoader = new FreeRecommendLoader(this, purchaseContentsManager, new BaseContentListLoader.OnLoadContentListListener() {
                @Override
                public void onContentListLoaded(BaseContentListLoader.ContentList result) {
                    ReaderActivity.this.finished = false;
                    if (result == null) {
                        return;
                    }
                    List<MGLightContentsListItem> items = ((ServerContentListLoader.ItemBaseContentList) result).getItems();
                    ReaderActivity.getDatabaseManager(ReaderActivity.this).saveFreeRecommendContents(items, today);
                }
            });
            recommendLoader.loadFreeContents();
        }
    }

    public final boolean isPpvOrComic() { return isPpvContent || isComicOrMagazine(); }

    /**
     * PPV content and a missing item both give false.
     */
    public final boolean isComicOrMagazine() {
        if (isPpvContent || contentsItem == null) {
            return false;
        }
        MGOnlineContentsListItem.ContentsType type = contentsItem.getContentsType();
        return type == MGOnlineContentsListItem.ContentsType.comic
                || type == MGOnlineContentsListItem.ContentsType.magazine;
    }

    /**
     * Posts delayedRunnable at once; because it flips the animators, a shown menu hides.
     */
    public final void hideMenuIfShown() {
        if(isMainMenuShown() == false)
            return;

        // 遅延タスクを保留中のものも含めて全て削除して新しく追加する
        delayHandler.removeCallbacks(delayedRunnable);
        delayHandler.post(delayedRunnable);
    }

    /**
     * Hidden menus are shown at once by posting now; for shown menus the pending hide is
     * cancelled. Either way a hide is queued 5 seconds later, and message 16 restyles the seek
     * bar.
     */
    public final void showMenuWithAutoHide() {
        if (topAnimator.getCurrentView() == null)
            return;

        if (isMainMenuShown()) {
            // 既に表示されている場合だけ古い遅延タスクを削除する
            delayHandler.removeCallbacks(delayedRunnable);
        } else {
            delayHandler.post(delayedRunnable);
        }
        // 新しい遅延タスクを追加する
        delayHandler.postDelayed(delayedRunnable, 5000L);
        handler.sendEmptyMessage(16);
    }

    /**
     * Saves the position before leaving: non-EPUB content at once with no reference, EPUB content
     * when the page view hands back an ACS bookmark URI, which becomes the page reference. It
     * returns true in each branch.
     */
    public final boolean processBackPress() {
        if (bookPageView.isAnalyzing())
            return true;     // 先読み中なら無処理で終了

        if(!BookInfoUtils.isEpubFileMode(contentsItem)) {
            saveResumePage(null);
            return true;
        } else {
            bookPageView.requestAcsBookmark(new ResultCallback<Uri>() {
                @Override
                public void accept(@Nullable Uri result) {
                    if (result != null) {
                        // ACSブックマークのUriを渡して保存する
                        ReaderActivity.this.saveResumePage(result.toString());
                    }
                }
            });

            return true;
        }
    }

    public static boolean isClosing(ReaderActivity activity) {
        return activity.closing;
    }

    /**
     * Runs openItem again, as onNewIntent does once the download has finished.
     */
    public static void callHandleAction(ReaderActivity activity, String contentId, Intent intent) {
        activity.openItem(contentId, intent);
    }

    public static void callHandleContentRequest(ReaderActivity activity, String contentId, String fileName, int resultCode) {
        activity.handleContentRequest(contentId, fileName, resultCode);
    }

    public static boolean setBooting(ReaderActivity activity, boolean booting) {
        activity.booting = booting;
        return booting;
    }

    public static boolean setEndShown(ReaderActivity activity, boolean endShown) {
        activity.endShown = endShown;
        return endShown;
    }

    /**
     * Builds the end-of-book helper if needed, tells it about the move, saves the position and
     * opens the item found for the given id, which finishes this reader. A helper that could not
     * be built only logs.
     */
    public static void requestNextContents(ReaderActivity activity, String contentId) {
        activity.showEndFunctionDialog(contentId);
        if (activity.endFunction == null) {
            Log.e("PUBLIS", "ReaderActivity:requestNextContents fail to create EndFunctionDialog");
        } else {
            activity.endFunction.onRequestNext();
            MGOnlineContentsListItem item = MGContentsManager.findItem(contentId);
            activity.prepareContents(item, false);
            activity.openContents(item, false);
        }
    }

    /**
     * ローディングダイアログを表示する。
     * @param message ローディング中に表示するメッセージ
     */
    public final void postLoadingMessage(String message) {
        // Handler.hasMessages compares obj by identity. Only a pending message 2 with the same
        // String instance suppresses the send; an equal but separate string is queued again.
        if (!handler.hasMessages(2, message)) {
            Message msg = new Message();
            msg.what = 2;
            msg.obj = message;
            handler.sendMessage(msg);
        }
    }

    /**
     * ローディングダイアログを非表示にする。
     */
    public final void dismissLoadingDialog() {
        if (dialogManager != null) {
            dialogManager.dismissProgressDialog();
            dialogManager = null;
            if(bookPageView.getScale() != 1.f) {
                bookPageView.setScale(1.f);
            }
            if (isPageViewReady()) {
                adShown = false;
            }
        }
        // ローディングダイアログが非表示になったことを通知
        Intent i = new Intent(DISMISS_LOADING_DIALOG_ACTION);
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    //以下はKarteによる行動ログの送信
    /**
     * ビューア起動時の情報をKarteに送信する
     *
     * @param refererScreen 起動元の画面
     */
    public void logViewerStart(final String refererScreen) {
        String contentsName = contentsItem.getTitle() + "_" + contentsItem.getContentsId();
        String rentalEx = "0";
        if(!contentsItem.isAvailable()) {
            // 未購入タイトル
            rentalEx = "1";
            String bannerUrl = contentsItem.getBannerUrl();
            if(bannerUrl != null) {
                RentalWorkStatus rentalWorkStatus = databaseManager.getRentalWorkStatus(bannerUrl);
                if(rentalWorkStatus != null) {
                    String rentalContentsId = rentalWorkStatus.getContentsId();
                    if(rentalContentsId != null && rentalContentsId.equals(contentsItem.getContentsId())) {
                        rentalEx = "0";
                    }
                }
            }
        }
        int pageNumber = getCurrentPageNumber();
        String artistName = contentsItem.getArtist();
        if (artistName == null) {
            artistName = "";
        }
        if (isLookInside) {
            KarteConfig.action.trackEvent(this, "viewer_starting_preview",
                    contentsName, contentsItem.getContentsType().name(), getAdjustItemType(contentsItem), contentsItem.getSubtitle(),
                    rentalEx, getViewerMode(), refererScreen, Integer.valueOf(pageNumber), artistName);
        } else if (freePreviewMode) {
            KarteConfig.action.trackEvent(this, "viewer_starting_stepwise_free",
                    contentsName, contentsItem.getContentsType().name(), null, contentsItem.getSubtitle(),
                    rentalEx, getViewerMode(), refererScreen, Integer.valueOf(pageNumber), null);
        } else {
            String source = getAdjustItemType(contentsItem);
            // Bulk-bought items report their issue value instead.
            if (source.equals("bulk_buying")) {
                source = contentsItem.getIssueSafe();
            }
            KarteConfig.action.trackEvent(this, "viewer_starting_view",
                    contentsName, contentsItem.getContentsType().name(), source, contentsItem.getSubtitle(),
                    rentalEx, getViewerMode(), refererScreen, Integer.valueOf(pageNumber), artistName);
        }
    }

    public static AlertDialog setAlertDialog(ReaderActivity activity, AlertDialog dialog) {
        activity.alertDialog = dialog;
        return dialog;
    }

    public static void callShowViewMenu(ReaderActivity activity, int page) {
        activity.showViewMenu(page);
    }

    public static boolean setContentBuyPending(ReaderActivity activity, boolean pending) {
        activity.contentBuyPending = pending;
        return pending;
    }

    public static void requestPreviousContents(ReaderActivity activity, String contentId) {
        activity.showEndFunctionDialog(contentId);
        if (activity.endFunction == null) {
            Log.e("PUBLIS", "ReaderActivity:requestPreviousContents fail to create EndFunctionDialog");
        } else {
            activity.endFunction.onRequestPrevious();
            MGOnlineContentsListItem item = MGContentsManager.findItem(contentId);
            activity.prepareContents(item, true);
            activity.openContents(item, true);
        }
    }

    /**
     * ViewMenuの表示処理を実行する。
     * 失敗した場合はビューアを閉じる。
     *
     * @param page 表示ページ
     */
    public final void showViewMenu(int page) {
        try {
            loadingView = ViewMenuUtils.createSeekBarThumb(context, page, Math.max(0, bookPageView.getTotalPageCount()), pageSeekBar, loadingView);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            closeReader();
        } catch (NullPointerException e) {
            e.printStackTrace();
            closeReader();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            closeReader();
        } catch (InflateException e) {
            e.printStackTrace();
            closeReader();
        }
    }

    /**
     * Clears interrupted, then stops early while closing or while a buy dialog is downloading.
     * Otherwise it re-shows a hidden questionnaire and sends the start event for the mode, with a
     * "first_" event the first time a mode is seen.
     */
    public final void executeResumeProcess() {
        if (this.isFinishing()) {
            Log.e("PUBLIS", "ReaderActivity:executeResumeProcess() activity is finishing");
            return;
        }
        interrupted = false;
        if (closing) return;
        // 購入ダイアログ
        if (null != buyDialog) {
            buyDialog.release();
            if (buyDialog.isDownloading()) return;
        }
        if (null != buyDialog2) {
            buyDialog2.release();
            if (buyDialog2.isDownloading()) return;
        }
        // アンケートダイアログ表示
        if (null != enquete) {
            enquete.showIfHidden();
        }

        final AdjustAnalyticsAction action = (AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction;

        // プレビュー計測開始
        action.startPreviewTimer();

        // Adjustのコンテンツバリエーションに応じた送信
        if (null != contentsItem) {
            String adjustType = getAdjustItemType(contentsItem);
            String mode = getViewerMode();
            final String ruledOut = (contentsItem.isAvailable())? "0" : "1"; // 未購入フラグ

            AdjustEventParameter adjustEventParameter = new AdjustEventParameter();
            adjustEventParameter.setCallbackParam3(contentsItem.getContentsId());
            adjustEventParameter.setCallbackParam4(contentsItem.getContentsType().name());
            adjustEventParameter.setCallbackParam5(adjustType);
            adjustEventParameter.setCallbackParam6(contentsItem.getSubtitle());
            adjustEventParameter.setCallbackParam7(ruledOut);
            adjustEventParameter.setCallbackParam8(mode);
            adjustEventParameter.setCallbackParam9(action.getSecondsSincePreviewStart());
            adjustEventParameter.setCallbackParam11(contentsItem.getBannerUrl());

            // The rental check comes before the mode, so a rental PPV read sends the free episode
            // events rather than the PPV ones.
            if (isPpvRentalContent) {
                // 段読みビューア(無料)画面起動
                if (action.getFirstDandanFreeViewer()) {
                    // 初回閲覧
                    action.markFirstDandanFreeViewer();
                    AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("first_viewer_starting_stepwise_free",adjustEventParameter);
                } else {
                    AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("viewer_starting_stepwise_free",adjustEventParameter);
                }
            } else if ("PPV".equals(mode)) {
                // PPVビューア画面起動
                if (action.getFirstPpvViewer()) {
                    // 初回閲覧
                    action.markFirstPpvViewer();
                    AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("first_viewer_starting_ppv", adjustEventParameter);
                } else {
                    AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("viewer_starting_ppv",adjustEventParameter);
                }
            } else if ("normal".equals(mode)) {
                // 通常ビューア画面起動
                if (action.getFirstNormalView()) {
                    // 初回閲覧
                    action.markFirstNormalView();
                    AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("first_viewer_starting_view",adjustEventParameter);
                } else {
                    AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("viewer_starting_view",adjustEventParameter);
                }
            } else {
                // プレビュー画面起動
                if (action.getFirstPreviewViewer()) {
                    // 初回閲覧
                    action.markFirstPreviewViewer();
                    AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("first_viewer_starting_preview", adjustEventParameter);
                } else {
                    AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("viewer_starting_preview",adjustEventParameter);
                }
            }
            // The preview timer is restarted one second after the events are sent.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    action.startPreviewTimer();
                }
            }, 1000L);
        }
    }

    public static void notifyHandlerUpdate(ReaderActivity activity) {
        activity.handler.sendEmptyMessage(13);
    }

    public static boolean setFinished(ReaderActivity activity, boolean finished) {
        activity.finished = finished;
        return finished;
    }


    public static void callHandleLink(ReaderActivity activity, Uri uri) {
        activity.handleLink(uri);
    }

    public static int setPageIndex(ReaderActivity activity, int index) {
        activity.pageIndex = index;
        return index;
    }

    public final void sendLinkEventOnUiThread(String link) {
        runOnUiThread(new ReaderActivity$40(this, link));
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

    public static void requestNextComic(ReaderActivity readerActivity, String presentContentId) {
        readerActivity.showEndFunctionDialog(presentContentId);
        if (readerActivity.endFunction == null) {
            Log.e("PUBLIS", "ReaderActivity:requestNextComic fail to create EndFunctionDialog");
        } else {
            readerActivity.endFunction.readNextVolume();
        }
    }

    /**
     * Matches the seven reader actions declared above plus screen-on.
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
     * Runs ReaderActivity$6 on the loader thread; without the thread it only logs.
     */
    public static void getContentsByHttpGet(ReaderActivity activity, String contentId) {
        ExecutorService executorService = activity.executorService;
        if (executorService == null) {
            Log.e("PUBLIS", "ReaderActivity:getContentsByHttpGet() mExecutorService is null");
        } else {
            executorService.execute(new ReaderActivity$6(activity, contentId));
        }
    }

    /**
     * Whether a dialog appears is up to showDownloadError with the item found for the id.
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
     * Requests the content's info until ContentsListItemRegisterCallback records a success, and
     * adds the URI extension that onStop removes. A null id finishes the activity.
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
            purchaseContentsManager.requestContentInfo(contentId, new ContentsListItemRegisterCallback(this), false);
        }
        ExtendUriAction extendUriAction = this.extendUriAction;
        if (extendUriAction != null) {
            UriAction.addExtension(extendUriAction);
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

    public final void notifyDownloadStart(String contentId, String fileName) {
        postDownloadingMessage(12, createDownloadingInfo(contentId, fileName, 0, ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_START_FILE));
    }

    /**
     * The guide is built once with the comic and vertical-scroll flags of the item; animation is
     * off in look-inside mode.
     */
    public final void showTapAreaIndicator(boolean animate) {
        if (menuVisible) {
            return;
        }
        menuVisible = true;
        if (tapAreaIndicator == null) {
            tapAreaIndicator = new TapAreaIndicator(ReaderUtils.isComic(contentsItem), ReaderUtils.isVerticalScroll(contentsItem), linearLayout);
        }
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

    /**
     * Line, word and image count stay at -1 and the page number comes from the view. After the
     * content check, the resume flag is true only for a read outside look-inside whose end page
     * was shown.
     */
    public final void saveResumePage(String folderName) {
        int[] startText = {-1, -1, -1};
        boolean resumeFlag = false;
        MGDatabaseManager.ResumePageData pageData = new MGDatabaseManager.ResumePageData(getCurrentPageNumber(), startText[0], startText[1], startText[2], folderName);

        // Until the content check has finished, keep the data to save it later
        if (!contentChecked) {
            resumePageData = pageData;
            return;
        }

        String contentId = getContentId();
        ViewerUtil.saveResumePageData(databaseManager, isLookInside, contentId, pageData);
        databaseManager.saveResumeFlag(contentId, !isLookInside && endShown ? true : resumeFlag);
    }

    public static void callNotifyDownloadStart(ReaderActivity activity, String contentId, String fileName) {
        activity.notifyDownloadStart(contentId, fileName);
    }

    /**
     * Acts only while the main menu is shown, so message 1 hides the menus and never shows them;
     * it then redraws the current page.
     */
    public static void toggleMainMenu(ReaderActivity activity) {
        View visibleView = activity.topAnimator.getCurrentView();
        if (visibleView != null && visibleView.getId() == com.talbeza.android.sh_jumpstore.R.id.reader_mainmenu) {
            activity.topAnimator.showNext();
            activity.bottomAnimator.showNext();
            if (activity.isPpvOrComic()) {
                activity.extraAnimator.showNext();
            }
            activity.refreshCurrentPage();
        }
    }

    public final void startViewer(String contentId) {
        MGContentsManager.findItem(contentId);
        ViewerStarter.launching = true;
    }

    public static void callNotifyDownloadFinish(ReaderActivity activity, String contentId, String fileName, int resultCode) {
        activity.notifyDownloadFinish(contentId, fileName, resultCode);
    }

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
     * Sent only in the normal viewer mode; the screen name is added only for the "open" key.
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
            if ("open".equals(key)) {
                eventParam.setCallbackParam12(screenname);
            }
            AdjustAnalyticsConfig.adjustAction.trackAdjustEvent(adjustKey, eventParam);
        }
    }

    public static void callOpenItem(ReaderActivity activity, String contentId, Intent intent) {
        activity.openItem(contentId, intent);
    }

    /**
     * Issue "0" shows the free label, a purchased item the bought label, and a missing issue the
     * not-purchasable text with the button disabled; anything else shows the buy label.
     */
    public final void updatePriceButton(MGOnlineContentsListItem item) {
        if (item.getIssueSafe() != null && item.getIssueSafe().equals("0")) {
            priceButton.setText(getString(com.talbeza.android.sh_jumpstore.R.string.MGV_BOOKSELECT_FREE_LABEL));
        } else if (item.isPurchased()) {
            priceButton.setText(getString(com.talbeza.android.sh_jumpstore.R.string.MGV_ALREADY_BOUGHT));
        } else if (item.getIssueSafe() == null) {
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

    /**
     * -1 and SLIDE give SLIDE, while CURL and SCROLL map directly. Any other value is replaced by
     * ReaderSettingsDlg.defaultPageAnim and applied again.
     */
    public final void applyPageAnimationType(int typeIndex) {
        BookPageView.PageAnimationType type;
        if (typeIndex != -1 && typeIndex != BookPageView.PageAnimationType.SLIDE.ordinal()) {
            if (typeIndex == BookPageView.PageAnimationType.CURL.ordinal()) {
                type = BookPageView.PageAnimationType.CURL;
            } else {
                if (typeIndex != BookPageView.PageAnimationType.SCROLL.ordinal()) {
                    // Unknown value: fall back to the default animation type
                    applyPageAnimationType(ReaderSettingsDlg.defaultPageAnim);
                    return;
                }
                type = BookPageView.PageAnimationType.SCROLL;
            }
        } else {
            type = BookPageView.PageAnimationType.SLIDE;
        }
        bookPageView.setPageAnimationType(type);
    }

    public static void callTrackShareAnalytics(ReaderActivity activity, MGOnlineContentsListItem item, String actionType, String status) {
        activity.trackShareAction(item, actionType, status);
    }

    /**
     * Tries the loaded item, then the id stored in Config by onCreate, then the launch extra, so
     * it answers before the item is loaded.
     */
    public String getContentId() {
        MGOnlineContentsListItem item = contentsItem;
        if (item != null) {
            return item.getContentsId();
        }
        String contentId = (String) Config.getInstance().getValueOr("CurrentContentId", null);
        if (contentId != null) {
            return contentId;
        }
        return getIntent().getStringExtra("CONTENT_ID");
    }

    /**
     * Refuses while either dialog is showing. purchaseMode true uses buyDialog: payable content
     * with directPurchase downloads at once, anything else shows the purchase dialog. purchaseMode
     * false uses buyDialog2: payable content with directPurchase downloads, anything else sends
     * message 5. Dialogs are reused until onPurchaseStateChanged drops them.
     */
    public static void showContentBuyDialog(ReaderActivity activity, String contentId, boolean streaming, boolean purchaseMode,
            MGPurchaseContentsManager.PurchaseProcess process, boolean directPurchase) {
        ContentBuyDlg buyDialog = activity.buyDialog;
        if (buyDialog != null && buyDialog.isDialogShowing()) {
            return;
        }
        ContentBuyDlg buyDialog2 = activity.buyDialog2;
        if (buyDialog2 != null && buyDialog2.isDialogShowing()) {
            return;
        }
        try {
            if (purchaseMode) {
                if (activity.buyDialog == null) {
                    activity.buyDialog = new ContentBuyDlg(activity, contentId, streaming,
                            activity.purchaseContentsManager, activity.downloadManager, activity.downloadServiceManager,
                            activity.fileManager, activity.databaseManager, activity.syncManager,
                            activity.coinManager, activity.networkConnection, activity.accountManager, activity.buyRequestInterface,
                            purchaseMode, process, activity.isLookInside);
                }
                if (activity.contentsItem.isPayable()) {
                    if (directPurchase) {
                        activity.buyDialog.startDownload();
                    } else {
                        activity.buyDialog.showPurchaseDialog();
                    }
                } else {
                    activity.buyDialog.showPurchaseDialog();
                }
            } else {
                if (activity.buyDialog2 == null) {
                    activity.buyDialog2 = new ContentBuyDlg(activity, contentId, streaming,
                            activity.purchaseContentsManager, activity.downloadManager, activity.downloadServiceManager,
                            activity.fileManager, activity.databaseManager, activity.syncManager,
                            activity.coinManager, activity.networkConnection, activity.accountManager, activity.buyRequestInterface,
                            purchaseMode, process, activity.isLookInside);
                }
                if (activity.contentsItem.isPayable() && directPurchase) {
                    activity.buyDialog2.startDownload();
                } else {
                    activity.handler.sendEmptyMessage(5);
                }
            }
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


    /**
     * Shows the top, bottom and, for PPV or comics, toolbar menus plus the popup panel; a pending
     * auto-hide is cancelled when the menus were already up.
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
     * The bar's maximum is the page count minus one and the position is mirrored for right-to-left
     * books: with 120 pages at page 30 the progress is 90 right-to-left and 29 otherwise. During
     * analysis the bar is disabled once with a placeholder thumb.
     */
    public void updateProgress(int pageNo) {
        if (pageSeekBar == null) {
            return;
        }
        if (ReaderUtils.isPageSeekDisabled(contentsItem)) {
            return;
        }
        if (!bookPageView.isAnalyzing()) {
            downloadProgressBar.setVisibility(View.GONE);
            pageSeekBar.setEnabled(true);

            int max = bookPageView.getTotalPageCount();
            pageSeekBar.setMax(Math.max(0, max - 1));

            if (isRightToLeft()) {
                pageSeekBar.setProgress(max - pageNo);
            } else {
                pageSeekBar.setProgress(pageNo - 1);
            }

            // show view menu
            showViewMenu(pageNo);

        } else {
            if (downloadProgressBar.getVisibility() == View.VISIBLE) {
                // 既に表示されているのでなにもしない
                return;
            }
            downloadProgressBar.setVisibility(View.VISIBLE);
            pageSeekBar.setMax(0);
            pageSeekBar.setEnabled(false);
            try {
                loadingView = ViewMenuUtils.createSeekBarThumb(context, -1, -1, pageSeekBar, loadingView);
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
     * initFromIntent runs after the item has been found; when the item cannot be found the
     * activity finishes instead.
     */
    public final void openItem(final String contentId, final Intent intent) {
        // オンラインの場合は、コンテンツが更新できる状態になるまで待つ（ミストギアと接続待ち）
        if (purchaseContentsManager.isOnlineAndUpdatable()) {

            contentObserver = new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    // Still updating, so the observer keeps waiting.
                    if (purchaseContentsManager.isOnlineAndUpdatable()) {
                        return;
                    }
                    // オブザーバを削除
                    purchaseContentsManager.deleteObserver(contentObserver);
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
            purchaseContentsManager.addObserver(contentObserver);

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
     * A free item with volume "0" shows the free label and another free item the bought label.
     * Type code 0 uses the JPY format with the volume string, and 1 treats the volume as
     * hundredths, so "199" becomes 1.99 before formatting. Other codes show "***".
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
                String priceStr = String.format(getString(R.string.MGV_BOOKLIST_LABEL_FORMAT_PRICE_USD),
                        StringUtils.formatFloat(((float) Integer.valueOf(itemLocal.getVolume()).intValue()) / 100));
                priceButton.setText(priceStr);
            } else {
                priceButton.setText("***");
            }
        }
    }

    /**
     * Fills the id, the file name, progress 100 and the notice type.
     */
    public final ObserverNotificationInfo.DownloadingInfo createDownloadingInfo(String cid, String filePath, int result,
            ObserverNotificationInfo.DownloadingInfo.NotifyType notifyType) {
        ObserverNotificationInfo.DownloadingInfo dlInfo = new ObserverNotificationInfo.DownloadingInfo();
        dlInfo.contentsId = cid;
        dlInfo.fileName = filePath;
        dlInfo.progress = 100;
        dlInfo.notifyType = notifyType;
        return dlInfo;
    }

    /**
     * Runs the URI action on the handler thread.
     */
    public final void postUriAction(Uri uri) {
        final Uri fuzi = uri;
        handler.post(new Runnable() {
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
     * Sent only for rental PPV content whose target resolves to an item. true uses the item's
     * first tag as the target and sends the previous-story event; false uses the next volume id
     * and sends the next-story event.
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
            AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("viewer_action_previousstroy_stepwise_free", param2);
        } else { //次の話へ
            AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("viewer_action_nextstroy_stepwise_free", param2);
        }
    }

    /**
     * Message 7 updates the progress bar and the container.
     */
    public final void sendDownloadedMessage(String cid, String filePath, int result) {
        postDownloadingMessage(7,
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

        BookMarkListItem bookmarkListItem = new BookMarkListItem();

        int pageNo = getCurrentPageNumber();

        // in case of SCB2, include extra values.
        if (BookInfoUtils.isScbContent(contentsItem) && memoText != null) {
            // SCB2の場合は、加えて各パラメータを追加しておく.
            bookmarkListItem.setContentId(getContentId()); // for SCB
            bookmarkListItem.setCoordinateX(-1);
            bookmarkListItem.setCoordinateY(-1);
            bookmarkListItem.setMarkerIndex(-1);
            bookmarkListItem.setMemo(memoText);
        }

        if (!bookPageView.isAnalyzing()) {
            if (BookInfoUtils.getCategory(contentsItem) == BookInfoUtils.Category.NOVEL) {
                // novels store the position as a percentage
                int nowPercentage = 0;
                int totalPages = bookPageView.getTotalPageCount();
                if (totalPages > 1) {
                    nowPercentage = pageNo * 100 / (totalPages - 1);
                }
                if (nowPercentage < 0) {
                    nowPercentage = 0;
                }
                bookmarkListItem.setStartPosition(nowPercentage > 100 ? 100 : nowPercentage);
            } else {
                bookmarkListItem.setStartPosition(pageNo);
            }
        } else {
            bookmarkListItem.setStartPosition(-1);
        }
        bookmarkListItem.setTimestamp(new Date().getTime());
        // The EPUB bookmark list hands in the position of the page shown: the place a pick of the
        // bookmark takes the reader back to.
        bookmarkListItem.setPageReference(memoText);

        ViewerUtil.truncateBookMarkTime(bookmarkListItem);

        return bookmarkListItem;
    }

    /**
     * Maps a download notice to a container notice: a per-file finish gives FINISH_DOWNLOAD; a
     * whole-content download with -11 gives FAIL_CHANGE_REQUEST, another non-zero code DISCONNECT
     * and 0 none; a start gives CONNECTED. Only FINISH_DOWNLOAD is forwarded to the container.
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
            final boolean isWaitingForRequestCompletion = (dlInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED && dlInfo.resultCode == -11);
            if (isWaitingForRequestCompletion) {
                activity.isConnected = true;
                type = FileSystemContainerUtils.DownloadNotifyType.FAIL_CHANGE_REQUEST;

            } else if (!activity.isIndexZero(dlInfo.resultCode)) {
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
            if (!(activity.container instanceof FileSystemContainerUtils.PublisFileSystemContainerInterface)) {
                // Containers without the file-system interface get a redraw instead.
                activity.postRedrawMessage();
            } else {
                FileSystemContainerUtils.PublisFileSystemContainerInterface psfsci = (FileSystemContainerUtils.PublisFileSystemContainerInterface)activity.container;
                if (type == FileSystemContainerUtils.DownloadNotifyType.FINISH_DOWNLOAD) {
                    if (dlInfo.fileName != null && psfsci.onDownloadNotify(type, dlInfo.fileName)) {
                        String path;
                        // The ".enc" suffix is stripped: "img/p1.jpg.enc" becomes "img/p1.jpg".
                        if (dlInfo.fileName.endsWith(".enc")) {
                            path = dlInfo.fileName.substring(0, (dlInfo.fileName.length() - 4)); //Delete ".enc"
                        } else {
                            path = dlInfo.fileName;
                        }
                        activity.bookPageView.onDownloadFinished(path);
                    }
                }
                String requestTo = psfsci.getCurrentTarget();

                // For result -7, when the container's current target is not stored yet, the
                // loading dialog is requested with that target name.
                if ((dlInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) && (dlInfo.resultCode == -7)) {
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
     * Does nothing offline or before the helper exists. When the PR content is ready,
     * showPrContent runs on the handler thread if an end-of-book helper exists.
     */
    public final void loadPrContent(String prContentId) {
        if (MGConnectionManager.isNetworkOffline()) {
            return;
        }
        if (endFunctionUtils == null) {
            return;
        }
        if (onPreparePrContentFinishedListener != null) {
            endFunctionUtils.preparePrContent(prContentId);
        } else {
            endFunctionUtils.setPrContentFinishedListener(new EndFunctionUtils.OnPreparePrContentFinishedListener() {
                @Override
                public void onPrContentFinished(EndFunctionUtils endFunctionUtils, boolean isOkay, final String prContentId) {
                    handler.post(new Runnable() {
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
     * URIs with the access prefix checked here launch the current content. Other URIs go to
     * ExtensionSchemeUtils: an error opens ContentToDummyActivity with the URL and finishes; a
     * remote result may cancel the alert and is handled while the reader stays; any other result
     * is handled and the reader finishes.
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
                        ExtensionSchemeUtils.handleUri(ReaderActivity.this, action);
                    } else {
                        ExtensionSchemeUtils.handleUri(ReaderActivity.this, action);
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
            AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("viewer_action_previousstroy_ppv", param2);
        } else { //次の話へ
            AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("viewer_action_nextstroy_ppv", param2);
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

        if ("open".equals(actionType)){
            param2.setCallbackParam12(subActionType);
        } else if ("add".equals(actionType)) {
            param2.setCallbackParam13(subActionType);
        }

        AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("viewer_action_maker", param2);
    }

    /**
     * Sends message 2 to the main handler after the given delay.
     * @param mSecondsToHide the delay time in milliseconds
     */
    public void scheduleHide(long mSecondsToHide) {
        handler.sendEmptyMessageDelayed(2, mSecondsToHide);
    }


    /**
     * インテントの内容をもとにビューアを初期化する
     */
    public final void initFromIntent(String contentId, Intent intent) {
        applyViewerSettings();

        Intent contentInfo = intent;
        String contentTitle = contentInfo.getStringExtra("CONTENT_TITLE");

        isStreaming = contentInfo.getBooleanExtra("IsStreaming", false);

        //サンプル画像モード判定
        isLookInside = contentInfo.getBooleanExtra("isLookInside", false);

        // Marks the ad as shown; dismissLoadingDialog clears it once the page view exists.
        adShown = true;

        String startIndex = contentInfo.getStringExtra("START_INDEX");
        int startPos = contentInfo.getIntExtra("START_POS", -1);

        isPpvContent = contentInfo.getBooleanExtra("IS_PPV_CONTENT", false);
        isPpvRentalContent = contentInfo.getBooleanExtra("IS_PPV_RENTAL_CONTENT", false);

        contentKoukoku = contentInfo.getStringExtra("CONTENT_KOUKOKU");

        freePreviewMode = contentInfo.getBooleanExtra("IS_RENTAL_WORK_CONTENT", false);
        // The download service starts from no current file for this content.
        downloadServiceManager.resetCurrentFilePath();
        contentsManager.selectContents(contentId);

        BookInfoUtils.FileMode fileMode = BookInfoUtils.getFileMode(contentsItem, contentsItem.sortOrder);

        // PPV and PPV rental content start unchecked, so positions are held in memory until the
        // check passes.
        contentChecked = !isPpvContent && !isPpvRentalContent;

        //補足情報バー非表示
        if (ViewerUtil.getReaderMenuType(contentsItem) == (ViewerUtil.ReaderMenuType.READING_BONUS)) {
            bottomAnimator.setVisibility(View.GONE);
        }

        // PPV content gets the plain arrows; comics and magazines get their own arrow art.
        if (isPpvOrComic()) {
            MGOnlineContentsListItem.ContentsType contentsType = contentsItem.getContentsType();
            if (isPpvContent) {
                nextButton.setBackgroundResource(com.talbeza.android.sh_jumpstore.R.drawable.btn_next);
                beforeButton.setBackgroundResource(com.talbeza.android.sh_jumpstore.R.drawable.btn_before);
            } else {
                if (contentsType == MGOnlineContentsListItem.ContentsType.comic) {
                    nextButton.setBackgroundResource(com.talbeza.android.sh_jumpstore.R.drawable.btn_next_comic);
                    beforeButton.setBackgroundResource(com.talbeza.android.sh_jumpstore.R.drawable.btn_before_comic);
                } else if (contentsType == MGOnlineContentsListItem.ContentsType.magazine) {
                    nextButton.setBackgroundResource(com.talbeza.android.sh_jumpstore.R.drawable.btn_next_magazine);
                    beforeButton.setBackgroundResource(com.talbeza.android.sh_jumpstore.R.drawable.btn_before_magazine);
                }
            }
        }

        // Streaming reads show a progress bar and watch the download: notice ordinals 0 and 1 post
        // message 7 (1 also detaches the observer once finished), 2 posts 12 and 3 posts 11.
        if (isStreaming) {
            downloadObserver = new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    ObserverNotificationInfo notice = (ObserverNotificationInfo)data;

                    if (notice.observerType != ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
                        return;
                    }
                    ObserverNotificationInfo.DownloadingInfo downloadInfo = notice.downloadingInfo;
                    ObserverNotificationInfo.DownloadingInfo.NotifyType notifyType = downloadInfo.notifyType;

                    // Notices for other contents are ignored.
                    if (!downloadInfo.contentsId.equals(contentId)) {
                        return;
                    }
                    switch (notifyType.ordinal()) {
                    case 0:
                        postDownloadingMessage(7, notice.downloadingInfo);
                        break;
                    case 1:
                        postDownloadingMessage(7, notice.downloadingInfo);

                        if (notice.downloadingInfo.finished) {
                            getDownloadServiceManager(ReaderActivity.this).deleteObserver(this);
                        }
                        break;
                    case 2:
                        postDownloadingMessage(12, notice.downloadingInfo);
                        break;
                    case 3:
                        postDownloadingMessage(11, notice.downloadingInfo);
                        break;
                    default:
                        LogHelper.logError("ReaderActivity:error unknown notifyType", notifyType, "PUBLIS");
                        break;
                    }
                }
            };

            downloadServiceManager.addObserver(downloadObserver);

            progressBar.setProgress(contentsItem.getLastPositionSafe());

            if (isLookInside) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }

            // When nothing is downloading or waiting, the observer is detached at once and a
            // finished notice with progress 100 is posted, so message 7 can complete the bar.
            if (!contentsItem.checkWith(new MGOnlineContentsListItem.ContentsStatusCheckable() {
                @Override
                public boolean check(MGOnlineContentsListItem contents) {
                    return contents.isDownloading() || contents.isDownloadNotifyWaiting() || contents.isDownloadWaiting() || contents.isLookInsideDownloading() || contents.isLookInsideDownloadWaiting();
                }
            })) {
                downloadServiceManager.deleteObserver(downloadObserver);

                ObserverNotificationInfo.DownloadingInfo downloadingInfo = new ObserverNotificationInfo.DownloadingInfo();
                downloadingInfo.contentsId = contentId;
                downloadingInfo.notifyType = ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED;
                downloadingInfo.progress = 100;
                downloadingInfo.finished = true;
                postDownloadingMessage(7, downloadingInfo);
            }

            // ダウンロード完了を監視する
            coinObserver = new Observer() {
                @Override
                public void update(Observable observable, Object data) {

                    ObserverNotificationInfo notice = (ObserverNotificationInfo)data;

                    if (notice.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER) {
                        return;
                    }

                    ObserverNotificationInfo.ContentsStatusInfo cInfo = notice.contentsStatusInfo;

                    if (!cInfo.contentsKey.equals(contentId)) {
                        return;
                    }

                    if (cInfo.contentsStatus == ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED) {
                        // ダウンロードもしくはPrepareの最中だったら、監視を続ける
                        if (getDownloadManager(ReaderActivity.this).hasRequestFor(contentId)) {
                            return;
                        }
                        observable.deleteObserver(this);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                getProgressBar(ReaderActivity.this).setVisibility(View.GONE);
                            }
                        });

                    }
                }
            };

            // オブザーバオブジェクトをpurchaseContentsManagerに登録
            purchaseContentsManager.addObserver(coinObserver);
        }

        // While the list updates online, a progress bar fades in and fades out once a list arrives
        // with no more pages to come.
        if (purchaseContentsManager.isOnlineAndUpdatable()) {

            //コンテンツ情報更新中プログレスバーの表示
            progressBarLayout.fadeIn();
            //コンテンツ情報更新完了を監視
            contentsListReceivedObserver = new Observer() {

                @Override
                public void update(Observable observable, Object data) {
                    ObserverNotificationInfo notice = (ObserverNotificationInfo)data;

                    if (notice.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                        return;
                    }
                    if (!notice.contentsListReceivedInfo.hasMore) {
                        getPurchaseContentsManager(ReaderActivity.this).deleteObserver(this);
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                //コンテンツ情報更新完了のプログレスバーを隠す
                                getProgressLayout(ReaderActivity.this).fadeOut();
                            }
                        });
                    }
                }
            };

            // contentsListReceivedObserverをpurchaseContentsManagerに登録
            purchaseContentsManager.addObserver(contentsListReceivedObserver);
        }

        // Attached by message 5, not here. On a complete list it detaches itself and sends message
        // 5 again while the loading dialog is up.
        accountObserver = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                ObserverNotificationInfo notice = (ObserverNotificationInfo)data;

                if (notice.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                    return;
                }

                if (!notice.contentsListReceivedInfo.hasMore) {
                    getPurchaseContentsManager(ReaderActivity.this).deleteObserver(this);
                    if (!isProgressShown(ReaderActivity.this)) return;
                    handler.sendEmptyMessage(5);
                }
            }
        };

        // Registered below, once endFunctionUtils exists. On the first completed contents list it
        // removes itself and prepares the end-of-book function.
        downloadObserver2 = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                ObserverNotificationInfo notice = (ObserverNotificationInfo)data;

                if (notice.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                    return;
                }

                if (!notice.contentsListReceivedInfo.hasMore) {
                    getPurchaseContentsManager(ReaderActivity.this).deleteObserver(this);
                    prepareEndFunction(ReaderActivity.this);
                }
            }
        };

        titleView.setText(contentTitle);
        // No page index is known yet for this book.
        pageIndex = -1;
        contentsItem.refreshButtonStatus();

        // Runs RentalWorkResumeTask through the database manager for free-preview reads.
        if (contentsItem != null && freePreviewMode) {
            databaseManager.executeTask(new RentalWorkResumeTask(this, contentsItem));
        }

        // Keeps showTapAreaIndicator from showing the guide while the list is still updating.
        if (purchaseContentsManager.isOnlineAndUpdatable()) {
            menuVisible = true;
        }

        // コンテンツの欠如を調べる
        contentCheckUtil = new ContentCheckUtil.ContentCheckUtilForViewer(ReaderActivity.this, fileManager, purchaseContentsManager, contentId);
        contentCheckUtil.setListener(new ContentCheckUtil.ContentCheckUtilForViewer.ContentCheckUtilListener() {

            @Override
            public void onContentDeleted() {
                Intent intent = new Intent(ReaderActivity.DETECT_NO_SUCH_FILE_ACTION);
                intent.setPackage(ReaderActivity.this.getPackageName());
                ReaderActivity.this.sendBroadcast(intent);

                ReaderActivity.this.finish();
            }
        });

        // コンテンツ終了時の処理
        endFunctionUtils = new EndFunctionUtils(
                ReaderActivity.this,
                contentId,
                purchaseContentsManager,
                fileManager,
                appUserKey,
                appSessionKey,
                contentCheckUtil);
        // The end-of-book function is prepared once the contents list is complete: at once when
        // it is, else through downloadObserver2 when it arrives.
        if (purchaseContentsManager.isOnlineAndUpdatable()) {
            purchaseContentsManager.addObserver(downloadObserver2);
        } else {
            prepareEndFunction(ReaderActivity.this);
        }

        //BookMarkDialog
        EpubBookMarkDialog.showBookMarkDialog(contentId, fileMode, BookInfoUtils.getCategory(contentsItem), new ArrayList<BookMarkListItem>(), bookMarkDialogInterface, purchaseContentsManager, databaseManager, syncManager);

        // サーバー同期されないユーザーは取得待たない
        if(syncManager.isSyncEnabled(SyncConfig.SyncType.CONTENT)) {
            syncObserver = new Observer() {
                @Override
                public void update(Observable observable, Object data) {

                    SyncNotifyData syncData = (SyncNotifyData) data;
                    // A sync result with ordinal 1 detaches the observer and loads the bookmarks.
                    if(syncData.result.ordinal() == 1) {
                        getSyncManager(ReaderActivity.this).removeSyncObserver(this);
                        searchBookmarks(ReaderActivity.this);
                    }
                }
            };

            syncManager.addSyncObserver(syncObserver, SyncConfig.SyncType.CONTENT);
        }
        else {
            EpubBookMarkDialog.searchBookMarks(getContentId());
        }

        // Free preview shows the share button, a normal read the option menu button, and
        // look-inside neither of the two.
        if (freePreviewMode) {
            closeButton = (Button)findViewById(com.talbeza.android.sh_jumpstore.R.id.option_menu_share);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new ShareButtonClickListener(this));
        } else {
            if (!isLookInside) {
                optionMenuButton = (Button)findViewById(com.talbeza.android.sh_jumpstore.R.id.option_menu_button);
                optionMenuButton.setVisibility(View.VISIBLE);
                optionMenuButton.setOnClickListener(new OptionMenuButtonClickListener(this));
            }
        }
        //サンプル画像モードコンテンツ
        if (isLookInside) {
            priceButton = (Button)findViewById(com.talbeza.android.sh_jumpstore.R.id.reader_price);
            priceButton.setVisibility(View.VISIBLE);
            if (contentsItem != null) {
                if (contentsItem.isBulkBuyingWithoutSubContents()) {
                    updatePriceLabel(contentsItem);
                } else {
                    updatePriceLabel(contentsItem);
                }
            }

            priceButton.setOnClickListener(new PriceButtonClickListener(this));
        }

        // Each run refreshes the seek bar, then flips the top and bottom animators; the toolbar
        // row flips only when the main menu is shown after that flip.
        delayedRunnable = new Runnable() {
            @Override
            public void run() {

                updateProgress(getCurrentPageNumber());

                getTopAnimator(ReaderActivity.this).showNext();
                getBottomAnimator(ReaderActivity.this).showNext();

                if (checkMainMenuShown(ReaderActivity.this)) {
                    getToolbarAnimator(ReaderActivity.this).showNext();
                }
            }
        };

        pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            /*
             * Clamps the specified page number within [1, total page count]
             */
            private int clampPage(int p) {
                return Math.max(1, Math.min(
                    getBookPageView(ReaderActivity.this).getTotalPageCount(), p));
            }
            // Dragging previews the target page in the thumb, and the page moves when the drag
            // ends. Right-to-left with 120 pages: progress 0 gives page 120; left-to-right:
            // progress 0 gives page 1.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
                if (ReaderActivity.this.isFinishing()) {
                    return;
                }
                if (fromUser == false) {
                    return;
                }
                int p;
                if (isRightToLeft()) {
                    p = clampPage(getBookPageView(ReaderActivity.this).getTotalPageCount() - progress);
                } else {
                    p = clampPage(progress + 1);
                }
                callShowViewMenu(ReaderActivity.this, p);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (ReaderActivity.this.isFinishing()) {
                    return;
                }
                // The menus stay up while the user drags.
                getTimerHandler(ReaderActivity.this).removeCallbacks(getTimeoutRunnable(ReaderActivity.this));
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (ReaderActivity.this.isFinishing()) {
                    return;
                }
                // The hide is queued again 5 seconds after the drag ends.
                getTimerHandler(ReaderActivity.this).postDelayed(getTimeoutRunnable(ReaderActivity.this), 5000L);
                int p;
                if (isRightToLeft()) {
                    p = clampPage(getBookPageView(ReaderActivity.this).getTotalPageCount() - seekBar.getProgress());
                } else {
                    p = clampPage(seekBar.getProgress() + 1);
                }
                //指定されたページへ移動
                getBookPageView(ReaderActivity.this).goPageAtNumber(p, null);
            }

        });

        // Vertical scrolling has no page seek, so both bars are hidden.
        if (ReaderUtils.isVerticalScroll(contentsItem)) {
            pageSeekBar.setVisibility(View.GONE);
            downloadProgressBar.setVisibility(View.GONE);
        }

        // Sends message 2 at once, which hides the menus and may show the loading dialog.
        scheduleHide(0L);

        bookPageView.setAnalysisListener(new BookAnalysisListener(this));
        bookPageView.setPageChangeListener(new BookPageChangeListener(this));
        bookPageView.setEndOfBookListener(new ReaderEndOfBookListener(this));
        bookPageView.setTapEventListener(new ReaderTapEventListener(this));

        // Pinch zoom is capped at 12 times.
        bookPageView.setMaxClampedScale(12.0F);

        bookPageView.setLinkAreaHighlightViewProvider(new ReaderLinkAreaHighlightViewProvider(this));

        bookPageView.setCustomViewListener(customViewListener);

        // containerの生成に失敗した場合やライセンスが不正な場合は本を開かずに抜ける
        initBookPageView:
        {
            //contentオブジェクトを使ってbookを開く処理
            try {
                String path = null;
                BookInfoUtils.FileMode containerFileMode = BookInfoUtils.getFileMode(contentsItem, contentsItem.sortOrder);

                // EPUB3-family content uses the pre-rendered container. EPS content has its HTML
                // decrypted first and opens as a zip at the full path, and other content uses the
                // fixed-layout container. An IOException shows error L10 and leaves.
                if (ReaderUtils.isEpub3Family(contentsItem)) {
                    container = new PublisPreRenderedContainer(purchaseContentsManager, fileManager, appUserKey, appSessionKey, containerFileMode,
                            contentId, downloadTargetListener, contentCheckUtil);
                } else if (ReaderUtils.isEPS(contentsItem)) {
                    path = ReaderUtils.getFullPath2(contentId, fileManager, purchaseContentsManager, appUserKey, appSessionKey, containerFileMode);
                    ReaderUtils.decHTMLFile(contentId, fileManager, purchaseContentsManager, appUserKey, appSessionKey, containerFileMode);
                    container = new ReflowableEpubZipContainer(path);
                } else {
                    container = new PublisFixedLayoutEpubContainer(purchaseContentsManager, fileManager, appUserKey, appSessionKey, containerFileMode,
                            contentId, downloadTargetListener, contentCheckUtil);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("PUBLIS", "ReaderActivity:initBookPageView() fail generate container");
                // エラー表示
                MGDialogManager.showCancelableMessageDialog(context,
                                                            MGDialogManager.formatMessageWithDetail(getString(com.talbeza.android.sh_jumpstore.R.string.contents_downloading_error), "L10"),
                                                            getString(com.talbeza.android.sh_jumpstore.R.string.reader_ok),
                                                            true,
                                                            new ContainerErrorDialogListener(this));
                break initBookPageView;
            }

            // Look-inside content needs a licence. Its permission type by ordinal sets the preview
            // limit: 0 an EPUB index, 1 an index, 2 a page range, 5 no limit. A missing value or
            // any other type finishes the reader.
            if (isLookInside) {
                MGContentsManager.MGLicense license = purchaseContentsManager.loadLicenseFor(contentId, MGContentsManager.LoadLicenseSortMode.NONE);
                if (license == null) {
                    Log.e("PUBLIS", "ReaderActivity:onCreate license is null");
                    finish();
                    break initBookPageView;
                }
                licenseUrlPrefix = license.urlPrefix;

                // 立ち読みコンテンツの場合は、ライセンスの許可範囲を設定する
                switch (ContentPermissionUtil.getPermissionType(license).ordinal()) {
                case 0: {
                    String epubIndex = ContentPermissionUtil.getEpubIndex(license);
                    if (epubIndex == null || epubIndex.length() == 0) {
                        Log.e("PUBLIS", "ReaderActivity:onCreate nothing epub_index in license");
                        finish();
                        break initBookPageView;
                    }
                    ((EpubPublicationContainer)container).setPreviewId(epubIndex);
                    break;
                }
                case 1: {
                    String index = ContentPermissionUtil.getIndex(license);
                    if (index == null || index.length() == 0) {
                        Log.e("PUBLIS", "ReaderActivity:onCreate nothing index in license");
                        finish();
                        break initBookPageView;
                    }
                    ((EpubPublicationContainer)container).setPreviewId(index);
                    break;
                }
                case 2: {
                    int[] pageRange = ContentPermissionUtil.getEpubLastPage(license);
                    if (pageRange == null) {
                        Log.e("PUBLIS", "ReaderActivity:onCreate nothing epub_last_page in license");
                        finish();
                        break initBookPageView;
                    }

                    // Inclusive range: pages 3 to 12 give 12 - 3 + 1 = 10 preview pages.
                    int pageCount = pageRange[1] - pageRange[0] + 1;
                    bookPageView.getConfiguration().setContentsPreviewPageCount(pageCount);
                    break;
                }
                case 5:
                    // 特に何もしない
                    break;
                default:
                    Log.e("PUBLIS", "ReaderActivity:onCreate nothing permission in license");
                    finish();
                    break initBookPageView;
                }

            }

            boolean adsDeployed;
            if (ReaderUtils.isEpub3Family(contentsItem)) {
                Config startConfig = Config.getInstance();
                String startUrl = contentsItem.getFirstTagText(SLIM_CONFIG.TagGroupType.AD_URL_FIRST_PAGE_IN_VIEWER);
                if (startUrl == null) {
                    startUrl = "";
                }
                startConfig.putString("startpage_url", startUrl);
                // An empty tag counts as no ad, although Config still receives the empty string.
                startUrl = startUrl.equals("") ? null : startUrl;
                Config endConfig = Config.getInstance();
                String endUrl = contentsItem.getFirstTagText(SLIM_CONFIG.TagGroupType.AD_URL_IN_VIEWER);
                if (endUrl == null) {
                    endUrl = "";
                }
                endConfig.putString("endpage_url", endUrl);
                endUrl = endUrl.equals("") ? null : endUrl;

                if (startUrl != null || endUrl != null || contentKoukoku != null) {
                    // 広告を表示する場合
                    ArrayList<String> advertisements = new ArrayList<String>();
                    if (startUrl != null) {
                        String id = "startpage_ad";
                        int afterPage = 0;
                        String item = "{ID:\"" + id + "\", afterPage:" + afterPage + "}";
                        advertisements.add(item);
                        topAdvertisement = new AdvertisementItem(startUrl);
                    }

                    // "挿入位置,URL" を "|" で区切って並べたコンテンツ広告
                    if (!TextUtils.isEmpty(contentKoukoku)) {
                        // For example "3,URL1|end,URL2|x,URL3" places content_koukoku_0 after page
                        // 3 and content_koukoku_1 at -1, and skips the third entry because "x" is
                        // not a number.
                        String[] adlist = contentKoukoku.split(Pattern.quote("|"), 0);
                        for (int ii = 0; ii < adlist.length; ii++) {
                            String adItem = adlist[ii];
                            String[] idAndUrl = adItem.split(Pattern.quote(","), 0);
                            if (idAndUrl.length != 2) {
                                continue;
                            }
                            int afterPage = 0;
                            if (idAndUrl[0].equals("top")) {
                                afterPage = 0;
                            } else if (idAndUrl[0].equals("end")) {
                                afterPage = -1;
                            } else {
                                try {
                                    afterPage = Integer.parseInt(idAndUrl[0]);
                                } catch (NumberFormatException p_e) {
                                    p_e.printStackTrace();
                                    continue;
                                }
                            }

                            if (afterPage >= -1) {
                                int maxPage;
                                // Novels get a maximum of 0, so only positions -1 and 0 pass;
                                // other books are limited by the spine length of the publication.
                                if (BookInfoUtils.getCategory(contentsItem) == BookInfoUtils.Category.NOVEL) {
                                    Log.e("PUBLIS", "ReaderActivity:getOriginalMaxPageNumberOfComic(). content is novel");
                                    maxPage = 0;
                                } else if (container != null) {
                                    maxPage = ((EpubPublication) container.getPublication()).getSpineList().length;
                                } else {
                                    Log.e("PUBLIS", "ReaderActivity:getOriginalMaxPageNumberOfComic(). container is null");
                                    maxPage = 0;
                                }
                                if (maxPage < afterPage) {
                                    // 最大ページを超える位置には表示しない
                                    continue;
                                }
                                // The id uses the entry's index in the list, so skipped entries
                                // leave gaps such as _0 then _2.
                                String id = "content_koukoku_" + ii;
                                String item = "{ID:\"" + id + "\", afterPage:" + afterPage + "}";
                                advertisements.add(item);
                                adItems.put(id, new AdvertisementItem(idAndUrl[1]));
                            }
                        }
                    }
                    if (endUrl != null) {
                        String id = "endpage_ad";
                        int afterPage = -1;
                        // Free preview places the end ad at -2 instead of -1.
                        if (freePreviewMode) {
                            afterPage = -2;
                        }
                        String item = "{ID:\"" + id + "\", afterPage:" + afterPage + "}";
                        advertisements.add(item);
                        bottomAdvertisement = new AdvertisementItem(endUrl);
                    }
                    // advertisements.toString() gives "[a, b]", so the result reads like
                    // {version:1,advertisements:[{ID:"startpage_ad", afterPage:0},
                    // {ID:"endpage_ad", afterPage:-1}]}.
                    String adJson = "{version:1,advertisements:DISPLAY_AD_LIST}";
                    bookPageView.setAdvertisementDeployments(adJson.replaceFirst("DISPLAY_AD_LIST", advertisements.toString()));
                    bookPageView.setAdvertisementViewProvider(advertisementViewProvider);
                    adsDeployed = true;
                } else {
                    adsDeployed = false;
                }
            } else {
                adsDeployed = false;
            }

            if (adsDeployed) {
                AdvertisementView.AdvertisementWebView.setScrollDirection(!ReaderUtils.isVerticalScroll(contentsItem));
            } else {
                // Without ads, any earlier deployment and provider are cleared.
                bookPageView.setAdvertisementDeployments(null);
                bookPageView.setAdvertisementViewProvider(null);
            }

            // The page reference saved in the database is the start position; a missing or empty
            // reference opens the book at its default start.
            MGDatabaseManager.ResumePageData resumePageData = ViewerUtil.getResumePageData(databaseManager, isLookInside, contentId);
            String uriString = resumePageData != null ? resumePageData.getPageReference() : "";
            Uri savedPositionUri = (uriString == null || uriString.equals("")) ? null : Uri.parse(uriString);

            try {
                bookPageView.openBook(container, savedPositionUri);
            } catch (OutOfMemoryError e) {
                MGDialogManager.showCancelableMessageDialog(context,
                                                            getString(com.talbeza.android.sh_jumpstore.R.string.error_oom),
                                                            getString(com.talbeza.android.sh_jumpstore.R.string.reader_ok),
                                                            true,
                                                            new OutOfMemoryDialogListener(this));
                break initBookPageView;
            }

            // Listens for the two ViewerUtil actions through ViewerStateReceiver until onDestroy.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.talbeza.android.sh_jumpstore.ViewerUtil.ACTION_ONCHANGE_OTHER_APP");
            filter.addAction("com.talbeza.android.sh_jumpstore.ViewerUtil.ACTION_RESTART_RENDERING");
            bookChangeReceiver = new ViewerStateReceiver(this);
            registerReceiver(bookChangeReceiver, filter);
        }

        String bookName = isLookInside ? "look_inside" : null;
        AnalyticsConfig.analyticsAction.sendEvent("viewer", contentsItem.getTitle(), bookName);

        // Adjust：ビューア起動
        if (!isPpvContent) {
            AdjustAnalyticsConfig.adjustAction.trackContentPurchase(contentId);
        }
        ((AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction).setLastContentId(AdjustAnalyticsConfig.getViewerType(context));
        if (contentsItem != null) {
            // Karte：ビューア起動
            StringBuilder labelBuf = new StringBuilder();
            if (isLookInside) {
                labelBuf.append("\u8a66\u3057\u8aad\u307f");
            } else {
                labelBuf.append("\u30d3\u30e5\u30fc\u30ef");
            }
            labelBuf.append("_");
            labelBuf.append(contentsItem.getTitle());
            labelBuf.append("_");
            labelBuf.append(contentsItem.getContentsId());

            String isCompleted = "0";
            if (contentsItem.isAvailable()) {
                isCompleted = "0";
            } else {
                String itemId = contentsItem.getBannerUrl();
                if (itemId != null) {
                    RentalWorkStatus rentalStat = databaseManager.getRentalWorkStatus(itemId);
                    if (rentalStat != null) {
                        String rentalContentId = rentalStat.getContentsId();
                        if (rentalContentId == null || !rentalContentId.equals(contentsItem.getContentsId())) {
                            isCompleted = "1";
                        }
                    } else {
                        isCompleted = "1";
                    }

                } else {
                    isCompleted = "1";
                }
            }

            KarteConfig.action.track(this, "viewer", labelBuf.toString(), isCompleted);

            // Facebook：Add to Cart
            Bundle params = new Bundle();
            params.putString("fb_content_type", "product");
            params.putString("fb_content_id", contentsItem.getContentsId());
            FacebookAnalyticsConfig.action.logEvent("fb_mobile_add_to_cart", params);
        }

        // PR広告取得
        if (!EndFunctionDialogDebugActivity.forceUpdatePrContent && contentsItem != null) {
            MGOnlineContentsListItem.TagGroupInfo tagInfo = contentsItem.findTagInfo(SLIM_CONFIG.TagGroupType.PR_CONTENT_ID, "TagNameAtFirst");
            if (tagInfo != null) {
                String tagId = tagInfo.text;
                if (tagId != null) {
                    loadPrContent(tagId);
                }
            }
        } else {
            loadPrContent(EndFunctionDialogDebugActivity.prContentId);
        }

        // The deferred resume steps run here only when pendingResume is set and the activity is
        // not paused.
        if (!pendingResume) {
            return;
        }
        pendingResume = false;
        if (interrupted) {
            return;
        }
        registerContentsListItemIfNecessary();
        executeResumeProcess();
    }


    /**
     * ViewerIbunkoPurchaseListener clears the button's pending flag and reveals it.
     */
    public final void purchaseContent(final String contentId, final View refillDialogTriggerView) {
        this.purchaseContentsManager.requestContentInfo(contentId, new ReaderActivity.ViewerIbunkoPurchaseListener(contentId, refillDialogTriggerView), false);
    }

    /**
     * Skips the send when a message with the same code and the same info object is already queued;
     * Handler compares obj by identity.
     */
    public void postDownloadingMessage(final int status, final ObserverNotificationInfo.DownloadingInfo info) {
        if (!this.handler.hasMessages(status, info)) {
            final Message message = Message.obtain(this.handler, status, info);
            this.handler.sendMessage(message);
        }
    }

    /**
     * アニメーションでビューを隠します。
     * @param view ImageView
     */
    public final void fadeOutAndHide(final View view){

        if(view == null){
            return;
        }
        final ImageView imageView = (ImageView) view;

        // フェードインの速さ   単位[msec]
        final int fadeInDelay = fadeInDuration;
        // 完全に表示してから自動的に隠れるまでの時間  単位[msec]
        final int fadeOutDelay = autoHideDelayMs;
        // フェードアウトの速さ 単位[msec]
        final int fadeOutSpeed = fadeOutDuration;

        // ボタンを一時的に表示した後に元に戻すアニメーションを作成
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(imageView == null){
                    return;
                }
                // The alpha and visibility are set after the animation, so the view does not snap
                // back to visible when it ends.
                imageView.setAlpha(0.0F);
                imageView.setVisibility(View.GONE);
                ViewUtil.removeFromParent(imageView);
            }
        };
        Animation fadeIn = android.view.animation.AnimationUtils.loadAnimation(imageView.getContext(), R.anim.fade_in);
        fadeIn.setDuration(AnimationUtils.defaultDuration(fadeInDelay));

        Animation fadeOut = android.view.animation.AnimationUtils.loadAnimation(imageView.getContext(), R.anim.fade_out);
        fadeOut.setStartOffset(AnimationUtils.defaultDuration(fadeOutDelay));
        fadeOut.setDuration(AnimationUtils.defaultDuration(fadeOutSpeed));

        final AnimationSet animSet = new AnimationSet(true);

        animSet.addAnimation(fadeIn);
        animSet.addAnimation(fadeOut);
        AnimationUtils.wrapListener(animSet, listener);
        imageView.startAnimation(animSet);
    }

    /**
     * Order: a parent id gives "bulk_buying", PPV gives the episode number, payable content its
     * issue value, and anything else its item type. A null item gives "".
     */
    public String getAdjustItemType(MGOnlineContentsListItem item) {
        if (item == null) {
            return "";
        }
        String type;
        if (item.hasParentId()) {
            type = "bulk_buying";
        } else if (isPpvContent) {
            type = item.getNumber();
        } else if (item.isPayable()) {
            type = item.getIssueSafe();
        } else {
            type = item.getItemType();
        }
        return type;
    }

    /**
     * Sent only for rental PPV (stepwise free event) or PPV reads.
     */
    public final void trackShareAction(final MGOnlineContentsListItem contentsListItem, String actionType, String status) {
        if (contentsListItem == null) {
            return;
        }

        AdjustEventParameter params = new AdjustEventParameter();
        params.setContentId(contentsListItem.getContentsId())
                .setContentsType(contentsListItem.getContentsType().name())
                .setItemType(getAdjustItemType(contentsListItem))
                .setTitle(contentsListItem.getTitle())
                .setPaidFlag(contentsListItem.isFree() ? "0" : "1")
                .setViewerMode(getViewerMode())
                .setUserStatus(((AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction).getUserStatus())
                .setPageNumber(String.valueOf(getCurrentPageNumber()))
                .setAction(actionType)
                .setStatus(status)
                .setValue(contentsListItem.getStoreUrl());

        if (isPpvRentalContent) {
            AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("viewer_action_share_stepwise_free", params);
        } else if (isPpvContent) {
            AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("viewer_action_share_ppv", params);
        }
    }

    /**
     * Sent only in the normal viewer mode; the status is added only for "open".
     */
    public void trackContentsAction(final MGOnlineContentsListItem contentsListItem, String actionType, String status) {
        if (contentsListItem == null) {
            return;
        }

        if (!isPpvContent && !isLookInside) {
            AdjustEventParameter params = new AdjustEventParameter();
            params.setContentId(contentsListItem.getContentsId())
                    .setContentsType(contentsListItem.getContentsType().name())
                    .setItemType(getAdjustItemType(contentsListItem))
                    .setTitle(contentsListItem.getTitle())
                    .setPaidFlag(contentsListItem.isFree() ? "0" : "1")
                    .setViewerMode(getViewerMode())
                    .setUserStatus(((AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction).getUserStatus())
                    .setPageNumber(String.valueOf(getCurrentPageNumber()))
                    .setAction(actionType);

            if ("open".equals(actionType)) {
                params.setStatus(status);
            }

            AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("viewer_action_contents", params);
        }
    }

    /**
     * true gives the item's first tag and false the next volume id when the helper is available.
     * Either returns null when the item is null or the dialog info cannot be loaded.
     */
    public final String getEndFunctionText(MGOnlineContentsListItem contentsItem, boolean isSimilar) {
        String text = null;
        if (contentsItem == null) {
            return text;
        }
        EndFunction.EndFunctionDlgInfo endFunctionDlgInfo = new EndFunction.EndFunctionDlgInfo();
        EndFunction.EnqueteDlgInfo enqueteDlgInfo = new EndFunction.EnqueteDlgInfo();
        boolean isEndFunctionInfoSet = endFunctionUtils.loadDialogInfo(endFunctionDlgInfo, enqueteDlgInfo);
        if (!isEndFunctionInfoSet) {
            return text;
        }
        if (isSimilar) {
            final String[] relatedTagList = contentsItem.getTags();
            if (relatedTagList != null && relatedTagList.length > 0) {
                text = relatedTagList[0];
            }
        }else {
            if (endFunctionUtils.isAvailable() && endFunctionUtils.getNextVolumeId() != null) {
                text = endFunctionUtils.getNextVolumeId();
            }
        }
        return text;
    }

    public final void handleLink(final Uri uri) {
        final String uriString = uri.toString();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });

        // "page:12" jumps to page 12. A non-number after the prefix falls through to the scheme
        // handling.
        final String startPageString = "page:";
        if (uriString.startsWith(startPageString)) {
            final String pageString = uriString.substring(startPageString.length());

            try {
                final int pageNumber = Integer.parseInt(pageString);
                bookPageView.goPageAtNumber(pageNumber, null);
                return;
            } catch (NumberFormatException e) {
                // 何もしない
            }
        }

        // URLからスキームを取得
        final String scheme = uri.getScheme();
        if (scheme == null) {
            return;
        }
        if (uriString.startsWith("com-access-mistgears")) {
            ViewerUtil.openStore(this, contentsItem.getContentsId());
            return;
        }

        // Every link with a scheme other than the access prefix goes through the scheme handler;
        // http and https links are opened below as well.
        ExtensionSchemeUtils.handleScheme(this, uriString, contentsItem, isPpvContent, isPpvRentalContent,  new EndFunctionUtils.EndFunctionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {}
        });

        if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
            // The URL is lowercased only to read the flag, so "TRUE" also matches; the original
            // URL is the one opened. com-access-browser=true opens it outside the app, otherwise
            // the app's browser opens it.
            final Uri parsedUri = Uri.parse(uri.toString().toLowerCase());
            final String comAccessBrowser = parsedUri.getQueryParameter("com-access-browser");
            final boolean isComAccessBrowser = (comAccessBrowser != null ? comAccessBrowser.equals("true") : false);

            if (isComAccessBrowser) {
                startViewIntent(uri);
            } else {
                final Bundle options = new Bundle();
                options.putBoolean("useExtInterface", true);
                options.putInt("screenOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                try {
                    BrowserStarter.openBrowser(context, uri.toString(), BrowserStarter.BrowserType.DEFAULT, options);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    closeReader();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    closeReader();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                    closeReader();
                } catch (InflateException e) {
                    e.printStackTrace();
                    closeReader();
                }
            }
        }
    }

    /**
     * The bookmark's chapter URI is shown as a toast and run as a URI action on the handler
     * thread.
     */
    public final void openBookmark(final BookMarkListItem bookMarkItem) {
        final Uri uri = Uri.parse(bookMarkItem.getChapter());
        handler.post(new Runnable() {
            @Override
            public void run() {
                ReaderActivity.dispatchUri(ReaderActivity.this, uri);
            }
        });
    }

    /**
     * 指定したcontentIdの漫画を開きます。
     * 本アクティビティを終了します
     * @param contentId 開く漫画のコンテンツID
     */
    public final void openContent(final String contentId, final Bundle options) {
        // An unknown id still finishes this reader without opening anything.
        final MGOnlineContentsListItem listItem = MGContentsManager.findItem(contentId);
        if (listItem != null) {
            ViewerStarter.startViewer(this, listItem, options, databaseManager, purchaseContentsManager);
        }
        bookmarkDialogShown = true;
        ViewerStarter.launching = false;
        finish();
    }

    /**
     * ビューアの通常終了時の確認ダイアログを表示します。
     * @param listener ダイアログリスナー
     */
    public final void showFinishWarningDialog(MGDialogManager.TwinBtnAlertDlgListener listener) {
        MGDialogManager.showTwinButtonDialog(
                ReaderActivity.this,
                getString(R.string.finish_viewer_warning_dlg_msg),
                getString(R.string.finish_viewer_warning_dlg_finish),
                getString(R.string.dialog_cancel),
                listener);
    }

    /**
     * Used as the success test for download result codes: 0 is success.
     */
    public final boolean isIndexZero(int index) {
        return index == 0;
    }

    /**
     * True for the four DETECT_* actions; a null or empty action gives false.
     */
    public static boolean isDetectionAction(Intent intent) {
        String action = intent.getAction();
        if (action == null || action.length() == 0) {
            return false;
        }
        if (action.equals(ReaderActivity.DETECT_EMPTY_SPACE_ACTION)) {
            return true;
        }
        if (action.equals(ReaderActivity.DETECT_BAD_CONTENT_ACTION)) {
            return true;
        }
        if (action.equals(ReaderActivity.DETECT_NO_SUCH_FILE_ACTION)) {
            return true;
        }
        if (action.equals(ReaderActivity.DETECT_UNCERTAIN_ERROR_ACTION)) {
            return true;
        }
        return false;
    }

    public static void dispatchUri(ReaderActivity activity, final Uri uri) {
        if (activity.getContentId() != null) {
            activity.showMessage(uri.toString());
        }
        activity.postUriAction(uri);
    }

    /**
     * Example: status "last" with a free item gives "last_free"; any other status with a paid item
     * gives "right_purchase".
     */
    public void trackPurchaseAction(MGOnlineContentsListItem contentsItem, String status) {
        String action = status.equals("last") ?
                (contentsItem.isFree() ?
                        "last_free" : "last_purchase") :
                (contentsItem.isFree() ? "right_free" : "right_purchase");

        AdjustEventParameter params = new AdjustEventParameter();
        params.setContentId(contentsItem.getContentsId())
                .setContentsType(contentsItem.getContentsType().name())
                .setItemType(getAdjustItemType(contentsItem))
                .setTitle(contentsItem.getTitle())
                .setPaidFlag(contentsItem.isFree() ? "0" : "1")
                .setViewerMode(getViewerMode())
                .setUserStatus(((AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction).getUserStatus())
                .setPageNumber(String.valueOf(getCurrentPageNumber()))
                .setAction(action)
                .setStatus(contentsItem.isFree() ? "free" : "purchase")
                .setValue(status);

        AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("viewer_action_purchase", params);
    }

    /**
     * Builds the end-of-book helper once. It returns early when one exists or loadDialogInfo
     * yields nothing, and fills the next volume, first tag, first next-content id and PR id, with
     * "" when unknown.
     */
    public final void showEndFunctionDialog(final String fileId) {
        if (endFunction != null) {
            // すでにダイアログが表示されている場合は何もしない
            return;
        }
        EndFunction.EndFunctionDlgInfo endFunctionDlgInfo = new EndFunction.EndFunctionDlgInfo();
        EndFunction.EnqueteDlgInfo enqueteDlgInfo = new EndFunction.EnqueteDlgInfo();
        boolean isEndFunctionInfoSet = endFunctionUtils.loadDialogInfo(endFunctionDlgInfo, enqueteDlgInfo);
        if (!isEndFunctionInfoSet) {
            return ;
        }
        String nextVolumeId = "";
        if (endFunctionUtils.isAvailable() && endFunctionUtils.getNextVolumeId() != null) {
            nextVolumeId = endFunctionUtils.getNextVolumeId();
        }
        String similarText = "";
        String[] relatedTagList = contentsItem.getTags();
        if (relatedTagList != null && relatedTagList.length > 0) {
            similarText = relatedTagList[0];
        }
        String referFrom = "";

        String[] relatedContentsList = contentsItem.getNextContentIds();
        if (relatedContentsList != null && relatedContentsList.length > 0) {
            referFrom = relatedContentsList[0];
        }

        String prContentId = "";
        if (endFunctionUtils.isAvailable() && endFunctionUtils.getPrContentId() != null) {
            prContentId = endFunctionUtils.getPrContentId();
        }

        endFunctionDlgInfo.nextVolumeId = nextVolumeId;
        endFunctionDlgInfo.similarText = similarText;

        endFunctionDlgInfo.referFrom = referFrom;
        endFunctionDlgInfo.prContentId = prContentId;

        endFunctionDlgInfo.displaySetting = endFunctionUtils.getDisplaySetting();
        boolean isViewable = MGContentsManager.isViewableContent(fileId);
        endFunction = new EndFunction( ReaderActivity.this
            , getContentId()
            , isViewable
            , isPpvRentalContent
            , endFunctionRequestInterface
            , databaseManager
            , purchaseContentsManager
            , downloadServiceManager
            , fileManager
            , downloadManager
            , ppvManager
            , coinManager
            , syncManager
            , networkConnection
            , accountManager
            , endFunctionDlgInfo
            , enqueteDlgInfo
            , appUserKey
            , isPpvContent
            , freePreviewMode
            , isLookInside
            , clickListener);

        // On cancel the page redraws; the helper is dropped only for content that is not free and
        // not EPUB, so other books keep and reuse it.
        endFunction.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                ReaderActivity.this.refreshCurrentPage();

                if (!ReaderActivity.getContentsItem(ReaderActivity.this).isFree() && !ReaderActivity.isEpubSelected(ReaderActivity.this)) {
                    ReaderActivity.setEndFunction(ReaderActivity.this, null);
                }
            }
        });
    }

    /** Request paths of the files of this content already fetched; they are not fetched again. */
    public final java.util.HashSet<String> downloadCache = new java.util.HashSet<String>();

    public static java.util.HashSet<String> getDownloadCache(ReaderActivity activity) {
        return activity.downloadCache;
    }

    /**
     * A file request refused for its rights (-5) is tried once more with a fresh URL prefix from
     * the licence.
     */
    public static boolean needsRetry(ReaderActivity activity, int resultCode) {
        return resultCode == -5;
    }

    /**
     * Fetches the URL prefix of the licence again and requests the file once more.
     *
     * @param requestPath "&lt;content id&gt;/&lt;file name&gt;"
     * @return the result code of the new request
     */
    public static int retryDownload(ReaderActivity activity, String requestPath) {
        // Fetches the licence again for the current content.
        String contentsId = activity.getContentId();
        MGContentsManager.MGLicense license = activity.purchaseContentsManager
                .loadLicenseFor(contentsId, MGContentsManager.LoadLicenseSortMode.NONE);
        if (license == null || license.urlPrefix == null) {
            return -5;
        }
        activity.licenseUrlPrefix = license.urlPrefix;
        // "A1/img/p1.jpg" gives "img/p1.jpg", which is fetched from prefix + "img/p1.jpg" into
        // "A1/img/p1.jpg".
        String fileName = requestPath.substring(requestPath.indexOf(File.separatorChar) + 1);
        MGConnectionManager.MGResponse response = MGConnectionManager.downloadFile(license.urlPrefix + fileName,
                requestPath, false, activity.fileManager);
        // A null response counts as -4; otherwise the connection manager maps the response code.
        return response == null ? -4 : MGConnectionManager.getResultCode(response.resultCode);
    }

    /** A file request has ended: a fetched file is remembered so that it is not fetched again. */
    public final void handleContentRequest(String contentId, String fileName, int resultCode) {
        if (resultCode == 0) {
            synchronized (downloadCache) {
                downloadCache.add(contentId + File.separatorChar + fileName);
            }
        }
    }

    /** Reports the result of a file request; an error shows the download error dialog. */
    public final void reportEvent(String contentId, String fileName, int resultCode) {
        notifyDownloaded(contentId, fileName, resultCode);
    }

    /** Tells the book container that a file could not be fetched because the connection is gone. */
    public final void showNotice(String target) {
        if (container instanceof FileSystemContainerUtils.PublisFileSystemContainerInterface) {
            ((FileSystemContainerUtils.PublisFileSystemContainerInterface) container)
                    .onDownloadNotify(FileSystemContainerUtils.DownloadNotifyType.DISCONNECT, target);
        }
    }

    /** Shows a view over the whole reader; only one such view is shown at a time. */
    public final void showCustomView(View view) {
        // The view fills the root layout until onHideCustomView or a similar path clears
        // contentView.
        if (contentView != null) {
            return;
        }
        contentView = view;
        if (rootLayout != null) {
            rootLayout.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /** Closes the end-of-book dialogs, the questionnaire and the alert dialog that are showing. */
    public final void dismissAllDialogs() {
        if (endFunction != null && endFunction.isAnyDialogShowing()) {
            endFunction.dismissDialogs();
        }
        if (enquete != null && enquete.isShowing()) {
            enquete.dismissIfAllowed();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    public final ReaderMenuGenerator getReaderMenu() {
        return menuGenerator;
    }

    /** True while the loading dialog is shown. */
    public static boolean isProgressShown(ReaderActivity activity) {
        return activity.dialogManager != null;
    }

    /** True while the row with the previous and next buttons is the one shown. */
    public static boolean isButtonAreaShown(ReaderActivity activity) {
        return activity.extraAnimator != null && activity.extraAnimator.getDisplayedChild() == 1;
    }

    /** Message 3: the menu hides again 5 seconds from now. */
    public final void startAutoPageTimer() {
        delayHandler.removeCallbacks(delayedRunnable);
        delayHandler.postDelayed(delayedRunnable, 5000L);
    }

    /** Saves the viewer settings kept in the shared Config. */
    public final void saveViewerSettings() {
        Config.getInstance().save();
    }

    /** Shows the button of a neighbouring content once its information has arrived. */
    public final void loadButtonThumbnail(String contentId, ImageButton button) {
        // isButtonsLoading stays true while the other button is still loading; the button shows
        // when the id resolves to an item.
        if (button == nextButton) {
            isNextButtonLoading = false;
        } else {
            isPreviousButtonLoading = false;
        }
        isButtonsLoading = isNextButtonLoading || isPreviousButtonLoading;
        button.setVisibility(MGContentsManager.findItem(contentId) == null ? View.INVISIBLE : View.VISIBLE);
    }

    /** Redraws the view at page pageNumber (1-based). */
    public final void refreshPage(int pageNumber) {
        // The page view moves to that page again, which redraws it.
        bookPageView.goPageAtNumber(pageNumber, null);
    }

    /** The center panel switches only when it holds more than one view. */
    public final boolean canSwitchCenterPanel() {
        // A center panel with one or no child is left alone.
        return centerAnimator != null && centerAnimator.getChildCount() > 1;
    }

    /** True while the purchase manager still has delayed checks waiting. */
    public final boolean isCheckingDelayEvaluation() {
        return purchaseContentsManager.hasDelayEvaluationPending();
    }

    /** -1001: the folder check failed on an I/O error other than a full device (-1000). */
    public final boolean isFileError(int errorCode) {
        return errorCode == -1001;
    }

    /** Releases the book view and the end-of-book helpers when the reader ends. */
    public final void releaseViewer() {
        // Closes the dialogs, drops both helpers and stops the loader thread if it is still set.
        dismissAllDialogs();
        endFunction = null;
        enquete = null;
        if (executorService != null) {
            executorService.shutdownNow();
        }
    }

    /** Saves where the current content was left before another one is opened. */
    public final void closeCurrentContent(String contentId) {
        // Saves only when the id is the current content's.
        if (contentId != null && contentId.equals(getContentId())) {
            saveResumePage(null);
        }
    }

    /**
     * Runs the second stage of opening again with the current intent.
     */
    public static void initializeViewer(ReaderActivity activity) {
        activity.initFromIntent(activity.getContentId(), activity.getIntent());
    }

    public static void onContentsListRefreshed(ReaderActivity activity) {
        if (activity.contentsItem != null) {
            activity.updatePriceButton(activity.contentsItem);
        }
    }

    /** Redraws the current page on the handler's thread. */
    public final void postRedrawMessage() {
        // Redraws on the handler thread, for callers on another thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshCurrentPage();
            }
        });
    }

    public final void showMessage(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Before the next (previous is true) or previous content is opened, where the current one
     * was left is saved.
     */
    public final void prepareContents(MGOnlineContentsListItem item, boolean previous) {
        // Saves where the current content was left.
        closeCurrentContent(getContentId());
    }

    /** Opens the next or previous content in its viewer; this reader then closes. */
    public final void openContents(MGOnlineContentsListItem item, boolean previous) {
        // openContent finishes this reader after starting the other viewer.
        if (item != null) {
            openContent(item.getContentsId(), null);
        }
    }

    /** The end page the reader shows after the last page; nothing in the reader creates it yet. */
    public EndPageWebView endPageView;

    public static EndPageWebView getEndPageView(ReaderActivity activity) {
        return activity.endPageView;
    }

    /**
     * Told whether the content being read is in the contents list; once it is, the registration
     * is not asked for again.
     */
    public static class ContentsListItemRegisterCallback implements MGPurchaseContentsManager.ContentInfoListener {
        public final ReaderActivity activity;

        public ContentsListItemRegisterCallback(ReaderActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onFinished(boolean succeeded) {
            // A failed request leaves the flag false, so the next call asks again.
            activity.contentsListItemRegistered = succeeded;
        }
    }

    /**
     * Told when the information of a neighbouring content has arrived: the pending flag of its
     * button (the view given) is cleared and the button shows if the content is known.
     */
    public class ViewerIbunkoPurchaseListener implements MGPurchaseContentsManager.ContentInfoListener {
        public final String contentId;
        public final View refillDialogTriggerView;

        public ViewerIbunkoPurchaseListener(String contentId, View refillDialogTriggerView) {
            this.contentId = contentId;
            this.refillDialogTriggerView = refillDialogTriggerView;
        }

        @Override
        public void onFinished(boolean succeeded) {
            // The button is updated even when the request failed; it shows when the id is already
            // known.
            if (refillDialogTriggerView == nextButton) {
                nextPurchasePending = false;
            } else if (refillDialogTriggerView == beforeButton) {
                previousPurchasePending = false;
            }
            if (refillDialogTriggerView instanceof ImageButton) {
                loadButtonThumbnail(contentId, (ImageButton) refillDialogTriggerView);
            }
        }
    }

    /**
     * Keeps the rental status of the content's work pointing at the content being read, so the
     * work's screen resumes from it. A work with no saved status is left alone.
     */
    public static class RentalWorkResumeTask implements Runnable {
        public final ReaderActivity activity;
        public final MGOnlineContentsListItem item;

        public RentalWorkResumeTask(ReaderActivity activity, MGOnlineContentsListItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            // Items without a work id are skipped.
            String workId = item.getBannerUrl();
            if (workId == null) {
                return;
            }
            RentalWorkStatus status = activity.databaseManager.getRentalWorkStatus(workId);
            if (status == null) {
                return;
            }
            // Only the content id changes; the rented volume, next episode, next volume and
            // publish time are written back as they were read.
            activity.databaseManager.updateRentalWorkStatus(workId, item.contentsId, status.rentedVolume,
                    status.nextEpisodeId, status.nextVolume, status.publishAt);
        }
    }
}
