/*
 * Runs a full-screen reader for one content item, drawn by a GL surface view backed by a native
 * library. onCreate reads the intent extras and gathers the application's shared managers. It then
 * builds the GL view with a hidden overlay, loads preferences, registers a receiver and observers,
 * prepares the bookmark dialog and loads the GL stamp images. Once the native window exists,
 * onResume opens the content through initContent. onPause saves the resume page and, when
 * finishing, updates the PPV bookkeeping. Key and touch input goes first to the view manager, then
 * to the GL view, and the paused flag gates every path.
 */
package com.talbeza.android.sh_jumpstore.viewer.magazine;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.sh_jumpstore.ExtendUriAction;
import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.UriAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.ContentsInfo;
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
import com.talbeza.android.sh_jumpstore.common.MGNativeManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.common.PpvManager;
import com.talbeza.android.sh_jumpstore.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_jumpstore.preference.PublisPreferenceManager;
import com.talbeza.android.sh_jumpstore.store.ImplExtendActionInterfaceForActivity;
import com.talbeza.android.sh_jumpstore.sync.SyncConfig;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.util.BookInfoUtils;
import com.talbeza.android.sh_jumpstore.viewer.common.BookMarkDialog;
import com.talbeza.android.sh_jumpstore.viewer.common.BookMarkListItem;
import com.talbeza.android.sh_jumpstore.viewer.common.ContentCheckUtil;
import com.talbeza.android.sh_jumpstore.viewer.common.ContentToDummyActivity;
import com.talbeza.android.sh_jumpstore.viewer.common.SettingViewerActivity;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerUtil;
import com.talbeza.android.sh_jumpstore.widget.TapAreaIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Serves as its own gesture listener: the GestureDetector built in onCreate with this activity
 * routes single taps, double taps and long presses back to the callbacks below, and because the
 * activity also implements OnDoubleTapListener the detector uses it for double taps too.
 */
public class MGViewerActivity extends CustomActivity implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    /**
     * Built in onCreate with every manager. It is added to the UriAction extensions in onStart and
     * removed in onStop, so it takes part in URI handling only while the activity is started.
     */
    public ExtendUriAction extendUriAction = null;

    public static class StreamingDataInfo {
        public StreamingDataInfo() {
            @SuppressWarnings("unused")
            List<Object> data = new ArrayList<Object>();
        }
    }

    /**
     * Starts true, so input that arrives before the first onResume is swallowed. onResume clears
     * it before anything else and onPause sets it first, so input handlers and the broadcast
     * receiver can trust it.
     */
    public boolean                                        paused          = true;
    /**
     * onResume sets this to true whenever the GL view exists. If it is still true at the end of
     * onPause, the GL view is suspended and glRestartNeeded is set. A pause that is not finishing,
     * with the view already suspended, clears it, so no second suspend happens.
     */
    public boolean                                        restartPending  = false;
    /**
     * Carries the suspend decision from onPause to the next onResume, which calls
     * resumeFromSuspend only when this is set and then clears it.
     */
    public boolean                                        glRestartNeeded = false;
    /**
     * Holds an ActivityInfo orientation constant while the rotation lock is on, or -1 when none
     * has been recorded; applyRotation fills and resets it.
     */
    public int                                            lockedOrientation = -1;

    /**
     * Volatile because observer callbacks read it. onCreate takes it from the CONTENT_ID extra
     * only while it is still null.
     */
    volatile public String                                contentId       = null;
    /**
     * True while the opened item is neither purchased-and-downloaded nor downloaded as a preview.
     * It is recomputed by updateStreamingFlag and cleared by the download and status observers
     * when a full copy arrives.
     */
    volatile public boolean                               streaming       = false;
    volatile public boolean                               lookInside      = false;
    public final StreamingDataInfo                        streamingData   = null;
    /**
     * Observers registered here are told each time the download state may have changed; see the
     * download and contents-status observers.
     */
    public final StreamingObserver                        streamingObserver = new StreamingObserver();

    public MgvGLSurfaceView                               glView;
    /**
     * Black full-screen layer added above the GL view by addContentView. It starts GONE and is
     * only shown by other viewer code.
     */
    public View                                           overlayView;
    public MGViewManager                                  viewManager;
    /**
     * When true, touches the view manager does not take are consumed before they reach the gesture
     * detector or the GL touch handler. setupGlResources resets it to false.
     */
    public boolean                                        touchBlocked;

    public MGPreference                                   preference;

    public ContentCheckUtil.ContentCheckUtilForViewer     contentCheckUtil;

    public NetworkConnection                              networkConnection;
    public MGPurchaseContentsManager                      purchaseContentsManager;
    public MGDatabaseManager                              databaseManager;
    public MGFileManager                                  fileManager;
    public MGAccountManager                               accountManager;
    public CoinManager                                    coinManager;
    public PpvManager                                     ppvManager;
    public MGDownloadManager                              downloadManager;
    public MGDownloadServiceManager                       downloadServiceManager;
    public String                                         did;
    public String                                         altDid;
    public MGPageManager                                  pageManager;
    public SyncManager                                    syncManager;
    public ImplExtendActionInterfaceForActivity           extendActionInterface;
    public AlertDialog                                    alertDialog;
    public MGSoundManager                                 soundManager;
    public MGDatabaseManager.ResumePageData               resumePageData;
    /**
     * Holds the dialog shown by checkContentFile after a read error, so repeated failures show
     * only one dialog.
     */
    public Dialog                                         errorDialog     = null;

    /**
     * Page number from the START_POS extra, or -1. initContent converts it to a file index once,
     * stores it as the resume page, then sets it back to -1.
     */
    public int                                            startPosition   = -1;
    /**
     * Set to true at the end of each onResume and not cleared anywhere in this class. The receiver
     * uses it so rendering is only force-resumed once the activity has been resumed at least once.
     */
    public boolean                                        resumed         = false;

    /**
     * A single instance reused by isLowMemory and returned by getMemoryInfo, so callers see the
     * values from the most recent check.
     */
    public ActivityManager.MemoryInfo                     memoryInfo;


    public GestureDetector                                gestureDetector;
    public TapAreaIndicator                               tapAreaIndicator    = null;
    /**
     * Once true, showTapIndicator does nothing. onCreate sets it early when the purchased list is
     * still being fetched.
     */
    public boolean                                        tapIndicatorShown = false;

    public boolean                                        ppvContent = false;
    /**
     * ppvContent==true && ppvRentalContent==false の場合、レンタル作品ではないノーマルな ppv 作品を意味する
     */
    public boolean                                        ppvRentalContent = false;
    public boolean                                        rentalWorkContent;
    /**
     * ppvContent,ppvRentalContent がいずれもfalseの場合のみtrueとなる.<br>
     */
    public boolean                                        normalContent;

    /**
     * Stays true until checkRentalDialog has evaluated the current page. After that check runs
     * through to the end, or finds the reader is not on the last page, it becomes false and the ad
     * dialog is not considered again.
     */
    public boolean                                        rentalDialogPending = true;

    /**
     * Key code of the last initial key-down, or -1. onKeyUp only acts on the up event that pairs
     * with this recorded down.
     */
    public int                                            pendingKeyCode;
    /**
     * Broadcast actions the receiver below listens for. Both are registered in onCreate.
     */
    private static final String                           ACTION_ONCHANGE_OTHER_APP = "com.talbeza.android.sh_jumpstore.ViewerUtil.ACTION_ONCHANGE_OTHER_APP";
    private static final String                           ACTION_RESTART_RENDERING = "com.talbeza.android.sh_jumpstore.ViewerUtil.ACTION_RESTART_RENDERING";
    /**
     * Created at most once by checkRentalDialog, and only when the item is not yet in the list.
     * The null check there stops a second registration, and onDestroy removes it.
     */
    public Observer                                       lazyCheckObserver = null;
    public Observer                                       purchaseObserver = null;
    /** 登録済みファイル名 */
    public ArrayList<String>                              recentFiles;

    /** 設定変更の監視 */
    public final Observer settingsObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // Only notifications carrying an Integer setting key are handled; any other argument
            // is ignored.
            if (!(arg instanceof Integer)) {
                return;
            }
            int key = (Integer) arg;
            // mUseLandscapeScroll was copied from isSingleSpread at the last applyPreferences. A
            // mismatch therefore means the double-spread setting has changed since then, and
            // message 48 is posted to the GL handler with no delay.
            if (key == R.string.setting_key_doublespread) {
                if (getPreference().mUseLandscapeScroll != isSingleSpread(MGViewerActivity.this)) {
                    glView.handler.sendDelayed(48, 0);
                }
            } else if (key == R.string.setting_key_sound) {
                // Stops playback only when sound has just been disabled and channel 1 or 2 is
                // still playing.
                if (!ViewerUtil.isSoundEnabled() && (soundManager.isChannelPlaying(1) || soundManager.isChannelPlaying(2))) {
                    soundManager.stopAll();
                }
            }
        }
    };

    public final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Forces the GL view to pause only when this activity is already paused. The restart
            // action forces a resume only when the activity is paused and has resumed at least
            // once before.
            if (intent.getAction().equals(ACTION_ONCHANGE_OTHER_APP)) {
                if (paused) {
                    glView.forcePause();
                }
            } else if (intent.getAction().equals(ACTION_RESTART_RENDERING) && paused && resumed) {
                glView.forceResume();
            }
        }
    };

    public final Observer contentsStatusObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // The cast assumes every notification from this observable is an
            // ObserverNotificationInfo.
            ObserverNotificationInfo info = (ObserverNotificationInfo) arg;
            if (info.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER) {
                return;
            }
            ObserverNotificationInfo.ContentsStatusInfo statusInfo = info.contentsStatusInfo;
            if (!statusInfo.contentsKey.equals(contentId)) {
                return;
            }
            // When this content becomes purchased-and-downloaded and the download manager has no
            // request left for it, streaming ends and the streaming observers are told.
            if (statusInfo.contentsStatus == ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED
                    && !downloadManager.hasRequestFor(contentId)) {
                streaming = false;
                streamingObserver.notifyStreamingChanged(streamingData);
            }
        }
    };

    public final Observer downloadingObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // Notifications that arrive while the activity is finishing are dropped.
            if (isFinishing()) {
                return;
            }
            final ObserverNotificationInfo info = (ObserverNotificationInfo) arg;
            if (info.observerType != ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
                return;
            }
            ObserverNotificationInfo.DownloadingInfo.NotifyType type = info.downloadingInfo.notifyType;
            // A finished file for any content wakes the streaming observers so they can check
            // their own state. Nothing else is done for that notification type.
            if (type == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE) {
                streamingObserver.notifyStreamingChanged(streamingData);
                return;
            }
            // For a completed download of this content, result codes -11 and -7 are ignored and 0
            // ends streaming. Any other code shows an error dialog, posted through runOnUiThread
            // so it is built on the UI thread whatever thread delivers the notification.
            if (type == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED
                    && contentId.equals(info.downloadingInfo.contentsId)) {
                int result = info.downloadingInfo.resultCode;
                if (result != -11 && result != -7) {
                    if (result != 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MGDialogManager.showErrorDialog((Context) MGViewerActivity.this, info.downloadingInfo.resultCode,
                                        (MGDialogManager.SingleBtnAlertDlgListener) null);
                            }
                        });
                    } else {
                        streaming = false;
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PBApplication application = (PBApplication) getApplication();

        Intent intent = getIntent();
        // Keeps a contentId that is already set rather than overwriting it from the intent.
        if (contentId == null) {
            contentId = intent.getStringExtra("CONTENT_ID");
        }

        String contentTitle = intent.getStringExtra("CONTENT_TITLE");
        streaming = intent.getBooleanExtra("IsStreaming", false);
        lookInside = intent.getBooleanExtra("isLookInside", false);
        // -1 means no start page was requested.
        startPosition = intent.getIntExtra("START_POS", -1);

        // 一時スタートポジションをクリア。
        intent.putExtra("START_POS", -1);

        ppvContent = intent.getBooleanExtra("IS_PPV_CONTENT", false);
        ppvRentalContent = intent.getBooleanExtra("IS_PPV_RENTAL_CONTENT", false);

        rentalWorkContent = intent.getBooleanExtra("IS_RENTAL_WORK_CONTENT", false);

        // Stores the changed intent so a later getIntent sees START_POS as -1 and the start page
        // is not applied again.
        setIntent(intent);

        purchaseContentsManager = application.getPurchaseContentsManager();
        databaseManager = application.getDatabaseManager();
        fileManager = application.getFileManager();
        accountManager = application.getAccountManager();
        downloadManager = application.getDownloadManager();
        syncManager = application.getSyncManager();
        coinManager = application.getCoinManager();
        ppvManager = application.getPpvManager();

        // The view manager exists before the GL view; setupGlResources later calls its initViews.
        viewManager = new MGViewManager(this, purchaseContentsManager);

        ActivitySettingUtils.setUpActivity(this);

        // The GL view becomes the content view, and the overlay is then stacked on top of it.
        glView = new MgvGLSurfaceView(this);
        glView.setBackgroundColor(0x00000000);
        setContentView(glView);

        overlayView = new LinearLayout(this);
        overlayView.setBackgroundColor(0xff000000);
        overlayView.setVisibility(View.GONE);
        addContentView(overlayView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));

        // Built with the activity as listener, so its callbacks are the onDown to onScroll methods
        // of this class.
        gestureDetector = new GestureDetector(this);

        downloadServiceManager = application.getDownloadServiceManager();

        did = application.getDid();
        altDid = application.getAltDid();

        // Empty until applyPreferences fills it below.
        preference = new MGPreference();

        // Loads preference values into preference object.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Initializes preferences
        boolean isInit = prefs.getBoolean(this.getString(R.string.MGV_ID_PREFERENCE_INIT), false);
        // First launch only: writes the default display flags and the INIT flag in one commit, so
        // later launches skip this block and keep the user's changes.
        if (!isInit) {
            SharedPreferences.Editor editor = prefs.edit();
            //あみあみページ下部のアイコンはデフォルトで表示させる。
            editor.putBoolean(this.getString(R.string.MGV_ID_PREFERENCE_IS_SHOW_YUBI), true);
            editor.putBoolean(this.getString(R.string.MGV_ID_PREFERENCE_IS_SHOW_AMI), true);
            editor.putBoolean(this.getString(R.string.MGV_ID_PREFERENCE_IS_SHOW_PAGE), true);
            editor.putBoolean(this.getString(R.string.MGV_ID_PREFERENCE_SCREEN_ROTATE_LOCK), false);
            editor.putBoolean(this.getString(R.string.MGV_ID_PREFERENCE_INIT), true);
            editor.commit();
        }
        // Besides filling the preference object, this pushes it to the native side and may change
        // the window brightness.
        applyPreferences();

        pageManager = new MGPageManager(this);

        pendingKeyCode = -1;

        memoryInfo = new ActivityManager.MemoryInfo();

        // Makes the volume keys, which onKeyDown passes to the platform, adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        networkConnection = application.getNetworkConnection();

        IntentFilter intentFilter;
        intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_ONCHANGE_OTHER_APP);
        intentFilter.addAction(ACTION_RESTART_RENDERING);
        // Registered here and unregistered in onDestroy, so the two calls must stay paired.
        this.registerReceiver(actionReceiver, intentFilter);

        // Removed again in onDestroy.
        PublisPreferenceManager.getInstance().addObserver(settingsObserver);

        Config config = Config.getInstance();
        // These Config entries are read back by onPause's PPV handling, checkRentalDialog, the ad
        // link handler and the thumbnail analytics.
        config.putIfChanged("CurrentContentId", (Object) contentId);
        config.putIfChanged("CurrentContentTitle", (Object) contentTitle);

        MGOnlineContentsListItem contentsItem = MGContentsManager.findItem(contentId);
        if (contentsItem != null) {
            // Written only when the item is found: true when the item has a thumbnail.
            config.putIfChanged("hasReadingBonus", Boolean.valueOf(null != contentsItem.getThumbnail()));
        }

        normalContent = !ppvContent && !ppvRentalContent;

        // The bookmark list is read once here. The same list is given to BookMarkDialog either now
        // or after the purchased list refreshes.
        final ArrayList<BookMarkListItem> bookMarkList = new ArrayList<BookMarkListItem>();
        databaseManager.getBookmarkList(bookMarkList, contentId);
        // When the purchased list can be refreshed online, bookmark setup waits for a successful
        // list-received notification, and the observer then removes itself; failed notifications
        // leave it waiting. Otherwise setup happens at once, but only if the item is already
        // known.
        if (purchaseContentsManager.isOnlineAndUpdatable()) {
            purchaseObserver = new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    ObserverNotificationInfo info = (ObserverNotificationInfo) arg;
                    if (info.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER)
                        return;

                    if (info.contentsListReceivedInfo.succeeded) {
                        purchaseContentsManager.deleteObserver(this);
                        if (isFinishing()) {
                            return;
                        }
                        MGOnlineContentsListItem newItem = MGContentsManager.findItem(contentId);
                        if (newItem == null) {
                            return;
                        }
                        BookMarkDialog.setup(contentId,
                                BookInfoUtils.getFileMode(newItem, newItem.sortOrder),
                                BookInfoUtils.getCategory(newItem),
                                bookMarkList, bookMarkDialogInterface, purchaseContentsManager, databaseManager, syncManager);
                    }
                }
            };
            purchaseContentsManager.addObserver(purchaseObserver);
        } else {
            if (contentsItem != null) {
                BookMarkDialog.setup(contentId,
                    BookInfoUtils.getFileMode(contentsItem, contentsItem.sortOrder),
                    BookInfoUtils.getCategory(contentsItem),
                    bookMarkList, bookMarkDialogInterface, purchaseContentsManager, databaseManager, syncManager);
            }
        }

        // Creates the sound manager among other things, which onResume and onPause use, so this
        // must run before the first onResume.
        initRendering();

        // 購入済み作品リストの取得待ちの場合はタップインジケーターを表示済みとして扱う
        if (purchaseContentsManager.isOnlineAndUpdatable()) {
            tapIndicatorShown = true;
        }

        // The action interface and URI action share the same managers; the URI action is attached
        // to UriAction in onStart.
        extendActionInterface = new ImplExtendActionInterfaceForActivity(this,purchaseContentsManager,coinManager);
        extendUriAction = new ExtendUriAction(this);
        extendUriAction.setManagers(purchaseContentsManager, databaseManager, downloadManager, downloadServiceManager, fileManager, accountManager, syncManager,coinManager);
        extendUriAction.setExtendActionInterface(extendActionInterface);

        //Adjust analytics
        boolean trackThisContent = ! ppvContent;

        // Purchase tracking is skipped for PPV content, but the last-content record is set for
        // every viewer type.
        if(trackThisContent) AdjustAnalyticsConfig.adjustAction.trackContentPurchase(contentId);
        ((AdjustAnalyticsAction)AdjustAnalyticsConfig.adjustAction).setLastContentId(AdjustAnalyticsConfig.getViewerType(this));
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // After a rotation or other configuration change, the tap indicator is laid out again, the
        // toolbar is shown and the views are relaid.
        super.onConfigurationChanged(configuration);
        if (tapAreaIndicator != null) {
            tapAreaIndicator.updateLayout(this);
        }
        viewManager.showToolbar();
        viewManager.relayout(true);
    }

    @Override
    public void onDestroy() {
        // Releases what onCreate and checkRentalDialog registered, in any order.
        unregisterReceiver(actionReceiver);
        PublisPreferenceManager.getInstance().deleteObserver(settingsObserver);
        purchaseContentsManager.deleteObserver(lazyCheckObserver);
        purchaseContentsManager.deleteObserver(purchaseObserver);
        MgvGLSurfaceView view = glView;
        // The bookmark dialog binding is cleared only when the GL view is not suspended, so a
        // suspended view keeps the current binding.
        if (view == null || !view.isSuspended()) {
            BookMarkDialog.setup(null, null, null, null, null, null, null, null);
        }
        // Clears the static reference to the current activity held by the settings screen.
        SettingViewerActivity.currentActivity = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Set first, so the input handlers and the receiver treat the activity as paused from here
        // on.
        paused = true;
        // The streaming observers are removed on every pause; onResume or initContent adds them
        // back while the content is streaming.
        downloadServiceManager.deleteObserver(downloadingObserver);
        purchaseContentsManager.deleteObserver(contentsStatusObserver);

        super.onPause();

        viewManager.onPause();
        soundManager.stopAll();

        purchaseContentsManager.pause();

        networkConnection.suspendConnection();
        syncManager.cancelSync();
        // After the GL view pauses, pending handler messages 1 to 4 and 6 to 8 are dropped so they
        // cannot run while paused.
        glView.onPause();

        glView.handler.removePending(1);
        glView.handler.removePending(2);
        glView.handler.removePending(3);
        glView.handler.removePending(4);
        glView.handler.removePending(6);
        glView.handler.removePending(7);
        glView.handler.removePending(8);

        // Forgets any half-finished key press, so a key-up arriving after resume is swallowed.
        pendingKeyCode = -1;

        // If the native window is ready, the current page is read from native and saved; otherwise
        // the page kept from the last save is used. The resume flag is then false for a preview or
        // for a page the page manager marks as disabled.
        if (purchaseContentsManager.isContentOpened()) {
            int page;
            if (glView.isWindowInitialized()) {
                page = MGNativeManager.nativeGetCurrentPage();
                glView.saveCurrentPage(page);
            } else {
                page = glView.getResumePage();
            }

            // プレビューの場合はポジションに保持優先度を設定しない
            databaseManager.saveResumeFlag(contentId, (!lookInside) && !pageManager.isDisablePage(page));
        }

        // Clears any mute the viewer applied.
        ViewerUtil.setMuted(this, false);

        // tapAreaIndicatorを非表示にする
        if (tapAreaIndicator != null) {
            tapAreaIndicator.hide();
            tapAreaIndicator = null;
        }

        // When finishing, restartPending is forced to true, so the GL view is suspended below.
        // When not finishing and already suspended, it is cleared, so no second suspend happens.
        // Otherwise the true set by onResume stays in force and the view is suspended.
        if (isFinishing()) {
            ActivitySettingUtils.tearDownActivity(this);
            setRestartPending(true);
            ViewerUtil.clearLastViewedContentId(databaseManager);
            // PPV作品の管理処理
            if (ppvContent) {
                // 視聴作品の情報を保存する処理
                String currentContentId = (String) Config.getInstance().getValueOr("CurrentContentId", null);
                // The last-read record uses the content id stored in Config by onCreate. The
                // item's banner URL serves as the work id, and both null cases are logged and
                // skipped.
                MGOnlineContentsListItem item = MGContentsManager.findItem(currentContentId);
                if (item == null) {
                    Log.e("PUBLIS", "MGViewerActivity::saveLastReadContentsInfoToDB() item is null.");
                } else {
                    String workId = item.getBannerUrl();
                    if (workId == null) {
                        Log.e("PUBLIS", "MGViewerActivity::saveLastReadContentsInfoToDB() workId is null.");
                    } else {
                        // Package id is the first next-content id, or an empty string when there
                        // is none.
                        String packageId = (0 < item.getNextContentIds().length) ? item.getNextContentIds()[0] : "";
                        LastReadContentInfo contentInfo =
                            new LastReadContentInfo(workId, 0, currentContentId, false, packageId);
                        databaseManager.saveLastReadContentInfo(contentInfo);
                    }
                }

                // レンタル作品の管理処理
                if (ppvRentalContent) {
                    // レンタルが解除された作品IDを管理DBから削除する処理
                    String cancelledContentId = ViewerUtil.getCancelledRentalPpvContentId(databaseManager);
                    // A cancelled-rental id is cleared only when it names this content.
                    if ((cancelledContentId != null) && cancelledContentId.equals(contentId)) {
                        ViewerUtil.clearCancelledRentalPpvContentId(databaseManager);
                    }
                }
                // ノーマル作品の管理処理
                else {
                    // 解除されたPPV作品IDを管理DBから削除する処理
                    String canceledPpvContentId = ViewerUtil.getCanceledPpvContentId(databaseManager);
                    // For a normal PPV item whose id matches the cancelled PPV id, the id is
                    // cleared. If current rights exist, their deletion is requested and the
                    // response is ignored.
                    if ((canceledPpvContentId != null) && canceledPpvContentId.equals(contentId)) {
                        ViewerUtil.clearCanceledPpv(databaseManager);

                        // 解除されたPPV作品の購入権を削除する処理
                        if (ppvManager.getCurrentPpvRights() != null) {
                            int adId = ppvManager.getCurrentPpvRights().getRightId();
                            ppvManager.deletePpvRights(adId, new PpvManager.DeletePpvRightsListener() {
                                @Override
                                public void onPpvRightsDeleted(MGConnectionManager.MGResponse response) {
                                    // レスポンスは処理しない
                                }
                            });
                        }
                    }
                }

                // PPV作品をライブラリから削除する処理
                MGOnlineContentsListItem ppvItem = MGContentsManager.findItem(contentId);
                if (ppvItem != null) {
                    boolean available = ppvItem.isAvailable();
                    boolean downloadAllowed = ppvItem.allowsDownload();
                }
                MGDatabaseManager dbManager = databaseManager;
                // On finishing, the downloaded copy of a PPV content is removed whatever its
                // purchase state.
                ViewerUtil.removeDownloadedContent(purchaseContentsManager, contentId);
            }
        } else {
            if (glView.isSuspended()) {
                setRestartPending(false);
            }
        }

        if (glView == null) {
            Log.e("PUBLIS", "MGViewerActivity::finshMGVIfNeed() mGLView is null");
        } else {
            if (restartPending) {
                glView.suspendForPurchase();
                glRestartNeeded = true;
                setRestartPending(false);
            } else {
                glRestartNeeded = false;
            }
        }
    }

    @Override
    public void onResume() {
        // Cleared before super.onResume so input during resume is accepted.
        paused = false;
        super.onResume();

        if (glView == null) {
            Log.e("PUBLIS", "MGViewerActivity::initMGVIfNeed() mGLView is null");
            setRestartPending(false);
        } else {
            // Arms the suspend for the next onPause, and undoes the suspend made by the last pause
            // if there was one.
            setRestartPending(true);
            if (glRestartNeeded) {
                glView.resumeFromSuspend();
                glRestartNeeded = false;
            }
        }
        // A finishing activity stops here, after the GL restart state has been settled.
        if (isFinishing()) {
            Log.e("PUBLIS", "MGViewerActivity::onResume() activity is finishing");
            return;
        }

        applyPreferences();
        // soundManager was created by setupGlResources during onCreate.
        soundManager.resumeAll();
        // Nothing here runs until the native window exists. On the first ready resume, initContent
        // opens the content and a failure finishes the activity. Later resumes reopen the content,
        // resume the managers, network and sync, recompute streaming, and add back the observers
        // that onPause removed.
        if (glView.isWindowInitialized()) {
            if (glView.needsContentInit()) {
                if (!initContent()) {
                    finish();
                    return;
                }
            } else {
                purchaseContentsManager.openContent(contentId);
                purchaseContentsManager.resume();
                networkConnection.resumeConnection();
                syncManager.startSync(SyncConfig.SyncType.CONTENT);
                updateStreamingFlag();
                if (streaming) {
                    downloadServiceManager.addObserver(downloadingObserver);
                    purchaseContentsManager.addObserver(contentsStatusObserver);
                }
            }
        }

        glView.onResume();
        // Message 9 is posted at once, right after the GL view resumes.
        glView.handler.sendDelayed(9, 0);
        viewManager.onResume();

        resumed = true;

        ViewerUtil.updateSoundMute(this);

        MGPurchaseContentsManager pmgr = purchaseContentsManager;
        MGOnlineContentsListItem item = MGContentsManager.findItem(contentId);

        //Adjust Analytics - start timer for preview sending
        AdjustAnalyticsAction analyticsAction = ((AdjustAnalyticsAction)AdjustAnalyticsConfig.adjustAction);
        // The preview timer restarts on every resume, so the elapsed seconds in events count from
        // the latest resume.
        analyticsAction.startPreviewTimer();

        if(item != null) {
            String contentType = getAdjustType(item);

            String viewerType = getViewerMode();
            // Purchase status is "0" when item.isAvailable() is true and "1" otherwise.
            boolean previewContent = item.isAvailable();
            AdjustEventParameter adjustEventParameter = new AdjustEventParameter()
                    .setItemId(item.getContentsId())
                    .setCategory(BookInfoUtils.getCategory(item).name())
                    .setContentType(contentType)
                    .setTitle(item.getTitle())
                    .setPurchaseStatus(previewContent ? "0" : "1")
                    .setViewerMode(viewerType)
                    .setElapsedSeconds(analyticsAction.getSecondsSincePreviewStart())
                    .setLabel(item.getBannerUrl());

            // A rental PPV sends the stepwise-free event whatever the viewer mode. Otherwise each
            // mode has a first-time event that is marked once. For example, on the first preview
            // resume first_viewer_starting_preview is sent and marked, and later resumes send
            // viewer_starting_preview.
            if(ppvRentalContent) {
                AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("viewer_starting_stepwise_free",adjustEventParameter);
            }else if("PPV".equals(viewerType)) {
                boolean bFirstPpvViewer = analyticsAction.getFirstPpvViewer();
                if(bFirstPpvViewer){
                    analyticsAction.markFirstPpvViewer();
                    AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("first_viewer_starting_ppv",adjustEventParameter);
                }else{
                    AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("viewer_starting_ppv",adjustEventParameter);
                }
            }else if("normal".equals(viewerType)) {
                boolean bFirstNormalView = analyticsAction.getFirstNormalView();
                if(bFirstNormalView){
                    analyticsAction.markFirstNormalView();
                    AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("first_viewer_starting_view",adjustEventParameter);
                }else{
                    AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("viewer_starting_view",adjustEventParameter);
                }
            } else {
                boolean bFirstPreview = analyticsAction.getFirstPreviewViewer();
                if(bFirstPreview){
                    analyticsAction.markFirstPreviewViewer();
                    AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("first_viewer_starting_preview",adjustEventParameter);
                }else{
                    AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("viewer_starting_preview",adjustEventParameter);
                }
            }
        }
    }

    /**
     * Returns true only for the up event of the recorded key, and clears the record. Example: a
     * down of key 4 records 4; an up of key 4 returns true, while an up of any other key returns
     * false and leaves 4 recorded.
     */
    public boolean consumePendingKey(int keyCode, KeyEvent keyEvent) {
        if (-1 == pendingKeyCode) {
            return false;
        }
        if (keyCode == pendingKeyCode && KeyEvent.ACTION_UP == keyEvent.getAction()) {
            pendingKeyCode = -1;
            return true;
        }
        return false;
    }

    public void recordKeyDown(int keyCode, KeyEvent keyEvent) {
        // Only an initial press (repeat count 0) is recorded, so holding a key does not change the
        // record.
        if (keyEvent == null || keyEvent.getRepeatCount() != 0 || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        pendingKeyCode = keyCode;
    }

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent keyEvent) {

        // While paused every key is consumed without action.
        if (paused) {
            return true;
        }

        // Recorded before dispatch so the matching onKeyUp can pair with it.
        recordKeyDown(keyCode, keyEvent);

        // Volume keys go straight to the platform, which adjusts the music stream chosen in
        // onCreate.
        if (KeyEvent.KEYCODE_VOLUME_UP == keyCode || KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        if (viewManager.handleKeyDown(keyCode, keyEvent)) {
            return true;
        }
        MGPurchaseContentsManager pmgr = purchaseContentsManager;
        // With content open, the GL view gets the first chance at any key the view manager did not
        // take.
        if (pmgr != null && pmgr.isContentOpened() && glView.onKeyDown(keyCode, keyEvent)) {
            // ハードキーの処理をglに作業依頼
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back first closes an open option menu unless in preview. For a normal PPV item, a
            // missing item finishes the viewer unless the list is still refreshable, in which case
            // the press is consumed and nothing happens. A null number or an available item
            // finishes at once; otherwise a confirmation dialog decides.
            if (!lookInside && viewManager.getMenuController().isOptionMenuShown()) {
                viewManager.getMenuController().hideOptionMenu();
                viewManager.getMenuController().hideMenu();
                return true;
            } else if (ppvContent && (!ppvRentalContent)) {
                MGOnlineContentsListItem item = MGContentsManager.findItem(contentId);
                if (item == null) {
                    if (purchaseContentsManager.isOnlineAndUpdatable()) {
                        return true;
                    }
                    finish();
                    return true;
                } else if (item.getNumber() == null) {
                    finish();
                    return true;
                } else {
                    boolean isPurchased = item.isAvailable();
                    if (isPurchased) {
                        finish();
                        return true;
                    } else {
                        MGDialogManager.showTwinButtonDialog(this,
                            getString(R.string.finish_viewer_warning_dlg_msg),
                            getString(R.string.finish_viewer_warning_dlg_finish),
                            getString(R.string.dialog_cancel),
                            new MGDialogManager.TwinBtnAlertDlgListener() {
                                @Override
                                public void onResult(boolean which) {
                                    if (which) {
                                        finish();
                                    }
                                }
                            });
                        return true;
                    }
                }
            } else {
                // Other back presses go to the superclass and are reported as handled.
                super.onKeyDown(keyCode, keyEvent);
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {

        // While paused every key-up is consumed without action.
        if (paused) {
            return true;
        }

        // A key-up with no recorded down is swallowed, for example the release of a key pressed
        // before onPause cleared the record.
        if (!consumePendingKey(keyCode, keyEvent)) {
            return true;
        }

        // Outside preview, the menu key closes an open option menu and shows the toolbar, or
        // toggles the menu with auto-hide.
        if (KeyEvent.KEYCODE_MENU == keyCode && !lookInside) {
            if (viewManager.getMenuController().isOptionMenuShown()) {
                viewManager.getMenuController().hideOptionMenu();
                viewManager.showToolbar();
            } else {
                viewManager.getMenuController().toggleMenuWithAutoHide();
            }
            return true;
        }
        if (viewManager.handleKeyUp(keyCode, keyEvent)) {
            return true;
        }
        MGPurchaseContentsManager pmgr = purchaseContentsManager;
        if (pmgr != null && pmgr.isContentOpened() && glView.onKeyUp(keyCode, keyEvent)) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // A back key-up not taken by the GL view goes to the superclass and is reported as
            // handled.
            super.onKeyUp(keyCode, keyEvent);
            return true;
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent motionEvent) {

        if (paused) {
            return true;
        }

        // Any up or move while the tap indicator is shown hides it and runs the rental check.
        // Events then pass, in order, to the view manager, the block flag, the multi-touch filter,
        // the gesture detector and finally the GL touch handler.
        int actionCode = motionEvent.getAction();
        if (actionCode == MotionEvent.ACTION_UP
         || actionCode == MotionEvent.ACTION_MOVE) {
            if (tapAreaIndicator != null) {
                tapAreaIndicator.hideByTouch();
                checkRentalDialog();
            }
        }

        if (viewManager.handleTouchEvent(motionEvent)) {
            return true;
        }
        if (touchBlocked) {
            return true;
        }
        // In landscape scroll, events with two or more pointers are consumed here and reach
        // neither the detector nor the GL view.
        if (2 <= motionEvent.getPointerCount() && isLandscapeScroll()) {
            return true;
        }

        if (gestureDetector.onTouchEvent(motionEvent)) {
            return true;
        }

        // When the detector does not report the event as handled, the GL view's touch handler
        // decides.
        return glView.touchHandler.onTouchEvent(motionEvent);
    }

    @Override
    public void onLongPress(MotionEvent e) {

        if (paused) {
            return;
        }

        // The long press goes to the view manager together with the GL view's current mode.
        final int mode = glView.getViewMode();

        viewManager.handleLongPress(e,mode);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {

        if (paused) {
            return true;
        }

        final int mode = glView.getViewMode();
        // The view manager gets the first chance. In landscape scroll the double tap is consumed
        // without reaching native; otherwise the tap point goes to the GL handler with a count of
        // 2.
        if(viewManager.handleDoubleTap(e,mode)) return true;

        if (isLandscapeScroll()) {
            return true;
        }

        int x = (int) e.getX();
        int y = (int) e.getY();
        glView.handler.sendTap(x, y, 2);
        return true;
    }

    @Override
    // onDoubleTapEvent: Occur an event of second tap.
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        // Second-tap events are always consumed.
        return true;
    }

    @Override
    // onSingleTapConfirmed: This function differentiate between double tap.
    public boolean onSingleTapConfirmed(MotionEvent e) {

        if (paused) {
            return true;
        }

        int mode = glView.getViewMode();
        if(viewManager.handleSingleTap(e,mode)) return true;

        // タップ時のページ送り処理
        if(0 == mode || 1 == mode)
        {
            // In modes 0 and 1 a tap in a page-move area turns the page: LEFT posts message 26 and
            // RIGHT posts 27, and mode 1 stops animation 0 first. For example, mode 1 with a LEFT
            // area stops the animation, posts 26 and returns. NONE and other results fall through
            // to the mode handling below.
            switch (ViewerUtil.getTapPageMoveDirectionForArea(this, e.getX(), e.getY(), false)) {
                case NONE:
                    break;
                case LEFT:
                    if (1 == mode) {
                        glView.handler.stopAnimation(0);
                    }
                    glView.handler.sendDelayed(26, 0);
                    return true;
                case RIGHT:
                    if (1 == mode) {
                        glView.handler.stopAnimation(0);
                    }
                    glView.handler.sendDelayed(27, 0);
                    return true;
                default:
                    break;
            }
        }

        // Modes 2 and 10 send the tap point to native with a count of 1. Modes 0 and 1 toggle the
        // toolbar by whether the main menu is shown, mode 7 toggles the video controller, and
        // other modes do nothing.
        if (2 == mode || 10 == mode) {
            int x = (int) e.getX();
            int y = (int) e.getY();
            glView.handler.sendTap(x, y, 1);
        } else if (mode == 0) {
            if (viewManager.getMenuController().isMainMenuShown()) {
                viewManager.hideToolbar();
            } else {
                viewManager.showToolbar();
            }
        } else if (1 == mode) {
            if (viewManager.getMenuController().isMainMenuShown()) {
                viewManager.hideToolbar();
            } else {
                viewManager.showToolbar();
            }
        } else if (7 == mode) {
            if (viewManager.getVideoController().isShowing()) {
                viewManager.hideVideoController(true);
            } else {
                viewManager.showVideoController(true);
            }
        }
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        // Returning false from these detector callbacks means the detector does not claim the
        // event, so onTouchEvent passes it on to the GL touch handler.
        return false;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent1, MotionEvent motionEvent2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onStart() {

        super.onStart();
        // The connectivity receiver and purchase manager are resumed on every start, and the URI
        // extension is added so links work while the activity is visible.
        networkConnection.registerConnectivityReceiver();
        purchaseContentsManager.resume();
        UriAction.addExtension(extendUriAction);
    }

    @Override
    public void onStop() {
        // In text mode the font size is saved as "L" when it is LARGEST and "N" for any other
        // size.
        if (viewManager.isTextMode()) {
            WebSettings.TextSize textSize = viewManager.getTextViewer().getTextSize();
            if (WebSettings.TextSize.LARGEST == textSize) {
                databaseManager.setSettingValue("TEXT_FONTSIZE", "L");
            } else {
                databaseManager.setSettingValue("TEXT_FONTSIZE", "N");
            }
        }
        viewManager.onStop();

        super.onStop();
        // Undoes the addExtension from onStart.
        UriAction.uriActionExtensions.remove(extendUriAction);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The tweet item also sends an analytics event carrying the current page id before the
        // view manager handles it. Every other item goes straight to the view manager.
        if(item.getItemId() == R.id.reader_tweet){
            MGOnlineContentsListItem contentsItem = MGContentsManager.findItem(contentId);
            if(contentsItem!=null) {
                boolean previewContent = contentsItem.isAvailable();
                AdjustEventParameter adjustEventParameter = new AdjustEventParameter()
                        .setItemId(contentsItem.getContentsId())
                        .setCategory(BookInfoUtils.getCategory(contentsItem).name())
                        .setContentType(getAdjustType(contentsItem))
                        .setTitle(contentsItem.getTitle())
                        .setPurchaseStatus(previewContent ? "0" : "1")
                        .setViewerMode(getViewerMode())
                        .setElapsedSeconds(((AdjustAnalyticsAction)AdjustAnalyticsConfig.adjustAction).getSecondsSincePreviewStart())
                        .setPageId(String.valueOf(getCurrentPageId()));
                AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("viewer_action_tweet",adjustEventParameter);
            }
        }

        return viewManager.selectOptionsItem(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A preview keeps the superclass result and gets no viewer menu.
        boolean rslt = super.onCreateOptionsMenu(menu);

        if(!lookInside){
            viewManager.createOptionsMenu(menu);
            rslt = true;
        }

        return rslt;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean rslt = super.onPrepareOptionsMenu(menu);

        if(!lookInside){
            viewManager.prepareOptionsMenu(menu);
            rslt = true;
        }

        return rslt;
    }

    /**
     * プレビューかどうか
     * @return true:プレビュー false:非プレビュー
     */
    public boolean isPreview() {
        return lookInside;
    }

    /**
     * A DataSetObservable whose unregistrations during a notification are held back and applied
     * afterwards, so an observer can unregister itself from inside onChanged. Every method is
     * synchronized on this object. A call made from inside a callback re-enters on the same
     * thread, while calls from other threads wait for the notification to finish.
     */
    class StreamingObserver extends DataSetObservable {

        public volatile boolean isStreamingActive    = false;
        /** notify中に要求されたunregisterのリスト */
        public final ArrayList<DataSetObserver> mPendingUnregisters = new ArrayList<DataSetObserver>();

        public StreamingObserver() {
        }

        /**
         * The data argument is not used. The active flag brackets the notification, and the queued
         * unregistrations are flushed once it is cleared.
         */
        public synchronized void notifyStreamingChanged(Object data) {
            isStreamingActive = true;
            notifyChanged();
            isStreamingActive = false;
            flushPendingUnregisters();
        }

        /** notify中のunregisterは保留し、notify後にまとめて解除する。 */
        @Override
        public synchronized void unregisterObserver(final DataSetObserver observer) {
            if (isStreamingActive) {
                mPendingUnregisters.add(observer);
            } else {
                super.unregisterObserver(observer);
            }
        }

        @Override
        public synchronized void unregisterAll() {
            super.unregisterAll();// 解除保留の内容はそのまま放置
        }

        @Override
        public synchronized void registerObserver(DataSetObserver observer) {
            super.registerObserver(observer);
        }

        /**
         * Each queued observer must still be registered when flushed, because the base class
         * rejects an unknown observer with IllegalStateException.
         */
        public final synchronized void flushPendingUnregisters() {
            for (DataSetObserver observer : mPendingUnregisters) {
                super.unregisterObserver(observer);
            }
            mPendingUnregisters.clear();
        }

    }

    /** Shows or hides the viewer's menus. */
    public void setMenuVisible(boolean visible) {
        if (visible) {
            viewManager.showToolbar();
        } else {
            viewManager.hideToolbar();
        }
    }

    /** Builds the viewer anew for the opened content, under the fade of a mode change. */
    public void reloadViewer() {
        glView.handler.changeMode();
    }

    /**
     * Called once the native window is made again: the layers of the old window are dropped and
     * the view layer takes the new page area.
     */
    public void recreateLayout() {
        viewManager.getLayerView().resetLayers();
        viewManager.onViewSizeChanged();
    }

    /**
     * Read at the end of onPause to decide whether the GL view is suspended.
     */
    public void setRestartPending(boolean enable) {
        this.restartPending = enable;
    }

    public void setUseGlPause(boolean enable) {
        // With no GL view the call is logged and ignored.
        if (glView == null) {
            Log.e("PUBLIS", "MGViewerActivity::setUseGLPause() mGLView is null");
            return;
        }
        glView.setUseGLPause(enable);
    }

    public void applyRotation() {
        // Content orientation 1 forces landscape and 2 forces portrait; any other value follows
        // the sensor unless the rotation lock is on. Under the lock, a stored orientation is
        // reused or taken from the current configuration. Example: turning the lock on while in
        // portrait stores and requests PORTRAIT, and turning it off resets the store to -1 and
        // requests the sensor again.
        int display_mode = purchaseContentsManager.getContentsInfo().orientation;
        if (1 == display_mode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (2 == display_mode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            int orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
            if (getPreference().mScreenRotateLock) {
                if (-1 != lockedOrientation) {
                    orientation = lockedOrientation;
                } else {
                    // If the configuration reports neither landscape nor portrait,
                    // lockedOrientation stays -1 and no orientation is requested.
                    int current_orientation = getResources().getConfiguration().orientation;
                    if (Configuration.ORIENTATION_LANDSCAPE == current_orientation) {
                        lockedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        orientation = lockedOrientation;
                    } else if (Configuration.ORIENTATION_PORTRAIT == current_orientation) {
                        lockedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        orientation = lockedOrientation;
                    }
                }
            } else {
                lockedOrientation = -1;
                setRequestedOrientation(orientation);
            }
            // While a lock is active the locked orientation is requested here. Unlocking resets
            // lockedOrientation and requests the sensor orientation above.
            if (-1 != lockedOrientation) {
                setRequestedOrientation(orientation);
            }
        }
    }

    public boolean isLandscapeScroll() {
        // True only when the native display mode is 1 and the single-spread setting is active.
        return ((glView.nativeGetDisplayMode() == 1) && (getPreference().mUseLandscapeScroll));
    }

    public final boolean isSingleSpread(Context context) {
        PublisPreferenceManager pmgr = PublisPreferenceManager.getInstance();
        // A stored value of 0 means single spread. The cast assumes the stored value is an
        // Integer.
        int val = ((Integer)pmgr.getPreferenceValue(R.string.setting_key_doublespread)).intValue();
        return val == 0;
    }


    public MGPreference getPreference() {
        return preference;
    }

    public String getDid() {
        // Read from the application on each call, not from the did field set in onCreate.
        return ((PBApplication) getApplication()).getDid();
    }

    public ActivityManager.MemoryInfo getMemoryInfo() {
        return memoryInfo;
    }

    public String getAltDid() {
        return ((PBApplication) getApplication()).getAltDid();
    }

    /**
     * Total from the page manager, unlike getPageTotal, which reads the content info's page count.
     */
    public int getPageCount() {
        return pageManager.getTotalPageNum();
    }

    public int getPageTotal() {
        // Returns 0 when no content is open.
        ContentsInfo info = purchaseContentsManager.getContentsInfo();
        if (info == null) {
            return 0;
        } else {
            return info.pageCount;
        }
    }

    public double getProgressRate() {
        ContentsInfo info = purchaseContentsManager.getContentsInfo();
        if (info == null) {
            return 0.0;
        }
        // Progress is count over total, and 0 when no content is open or the total is 0. Example:
        // 30 of 120 gives 0.25.
        int count = info.progressCount;
        int total = info.progressTotal;
        if (total == 0) {
            return 0.0;
        }
        return (double) count / (double) total;
    }

    public long getCurrentPageId() {
        // The native page index is converted to a displayed page number. In landscape scroll the
        // conversion uses display mode 0 instead of the native mode.
        int mgPageId = MGNativeManager.nativeGetCurrentPage();
        int display_mode = glView.nativeGetDisplayMode();
        if (isLandscapeScroll()) {
            display_mode = 0;
        }
        return pageManager.getConvertRealPage(mgPageId, display_mode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Each request code has its own handling. Codes 1 and 2 first tell the popup manager which
        // activity returned, and result 3 from either of them finishes the viewer.
        switch (requestCode) {
        case 1:
            viewManager.getPopupManager().onActivityReturned(4);
            // Result 2 sends a tap at the returned coordinates, unless either one is missing (-1),
            // and then closes all popups.
            if (resultCode == 2) {
                int tx = data.getIntExtra("touch_x", -1);
                int ty = data.getIntExtra("touch_y", -1);
                if (-1 != tx && -1 != ty) {
                    // 移動先の座標に移動
                    glView.handler.sendTapEvent(tx, ty, 0);
                }
                viewManager.getPopupManager().closeAll();
            } else if (resultCode == 3) {
                finish();
            }
            break;
        case 2:
            viewManager.getPopupManager().onActivityReturned(5);
            if (resultCode == 3) {
                finish();
            }
            break;
        case 3:
            viewManager.hideToolbar();
            // Preferences are reapplied after the toolbar is hidden. Rotation is reapplied only
            // when the lock setting actually changed.
            boolean oldScreenRotateLock = getPreference().mScreenRotateLock;
            applyPreferences();
            if (oldScreenRotateLock != getPreference().mScreenRotateLock) {
                applyRotation();
            }
            break;
        case 4:
            // Result 1 moves to the returned history entry. move_page is 1-based, so move_page 5
            // sets native page 4, and the frame is requested without animation.
            if (resultCode == 1) {
                int currentId = data.getIntExtra("current_id", 1);
                purchaseContentsManager.setCurrentHistoryId(currentId);
                MGNativeManager.nativeSetCurrentPage(data.getIntExtra("move_page", 1) - 1);
                // ページ移動した場合はアニメーションなしに遷移
                glView.handler.requestFrame(0, true);
            } else {
                // Any other result pops one link history entry. For type 0 it jumps back to that
                // page only if the page differs from the last drawn one.
                MGLinkHistory linkHistory = purchaseContentsManager.popLinkHistory();
                if (linkHistory != null && linkHistory.type == 0) {
                    if (glView.lastDrawnPage != linkHistory.page) {
                        MGNativeManager.nativeSetCurrentPage(linkHistory.page);
                        // ページ移動した場合はアニメーションなしに遷移
                        glView.handler.requestFrame(0, true);
                    }
                }
            }
            break;
        case 5:
            if (data != null && data.hasExtra("PageNo")) {
                int pageNo = data.getIntExtra("PageNo", 0);
                // The page number is converted to a file index. Before content setup it is stored
                // as the resume page; afterwards native command 24 moves to it.
                int nativeIndex = purchaseContentsManager.toFileIndex(pageNo);
                if (glView.needsContentInit()) {
                    glView.saveCurrentPage(nativeIndex);
                } else {
                    glView.handler.sendNativeCommand(24, nativeIndex);
                }
            }
            break;
        }
    }

    public void reloadPreferences() {
        applyPreferences();
    }

    /**
     * 保存された設定をビューアに反映する
     */
    public final void applyPreferences() {
        // The defaults here match the first-launch defaults written in onCreate, so missing keys
        // read the same as a fresh install.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        preference.mShowYubiIcon = pref.getBoolean(this.getString(R.string.MGV_ID_PREFERENCE_IS_SHOW_YUBI), true);
        preference.mShowAmiAmi = pref.getBoolean(this.getString(R.string.MGV_ID_PREFERENCE_IS_SHOW_AMI), true);
        preference.mShowPageNum = pref.getBoolean(this.getString(R.string.MGV_ID_PREFERENCE_IS_SHOW_PAGE), true);
        preference.mScreenRotateLock = pref.getBoolean(this.getString(R.string.MGV_ID_PREFERENCE_SCREEN_ROTATE_LOCK), false);
        preference.mUseLandscapeScroll = isSingleSpread(this);

        // The native side receives the updated object on every call.
        MGNativeManager.nativeSetPreference(preference);

        Config config = Config.getInstance();
        // A follow-system value other than 1 overrides the window brightness with the stored
        // percentage (default 50). Example: 30 becomes 0.3f. A stored 0 is raised to 0.01 so the
        // override stays positive.
        int brightness_state = config.getInteger(getString(R.string.setting_key_follow_system_brightness), Integer.valueOf(1)).intValue();
        if (brightness_state != 1) {
            WindowManager.LayoutParams screenBrightnessLayParam = getWindow().getAttributes();
            String brightnessKey = getString(R.string.setting_key_comic_brightness);
            ViewerUtil.getDefaultPageMoveArea();
            int comicBrightness = config.getInteger(brightnessKey, Integer.valueOf(50)).intValue();
            float brightnessPercent = comicBrightness / 100.0f;
            screenBrightnessLayParam.screenBrightness = brightnessPercent;
            if (screenBrightnessLayParam.screenBrightness <= 0) {
                screenBrightnessLayParam.screenBrightness = 0.01f;
            }
            getWindow().setAttributes(screenBrightnessLayParam);
        }
    }

    public void initRendering() {
        setupGlResources();
    }

    public void setupGlResources() {
        // Does nothing once finishing, and in that case the sound manager is not created.
        if (isFinishing()) {
            return;
        }

        // ガイドスタンプのリソースを読み込む
        MGNativeManager.nativeInitGLStamp(13);
        loadStampResource(0, R.drawable.guide_icn_text);
        loadStampResource(1, R.drawable.guide_icn_move_page);
        loadStampResource(2, R.drawable.guide_icn_inline_video);
        loadStampResource(3, R.drawable.guide_icn_video);
        loadStampResource(4, R.drawable.guide_icn_sound);
        loadStampResource(5, R.drawable.guide_icn_bgm);
        loadStampResource(6, R.drawable.guide_icn_slide_show);
        loadStampResource(7, R.drawable.guide_icn_webto);
        loadStampResource(8, R.drawable.guide_icn_mapto);
        loadStampResource(9, R.drawable.guide_icn_telto);
        loadStampResource(10, R.drawable.guide_icn_tweet);
        loadStampResource(11, R.drawable.guide_icn_contentto);
        loadStampResource(12, R.drawable.guide_icn_storeto);

        // ハッチのリソースを読み込む
        MGNativeManager.nativeInitGLHatch(1);
        // PNGを解凍するためOptionを用意する。
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Without scaling the bitmap keeps the resource's pixel size, and ARGB_8888 makes
        // getPixels return packed ARGB ints for the native copy.
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap;
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.guide_bg, options);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] tmpBuffer = new int[width * height];
        bitmap.getPixels(tmpBuffer, 0, width, 0, 0, width, height);
        MGNativeManager.nativeSetGLHatch(tmpBuffer, width, height, 0);

        // View setup and the sound manager come after the GL images, and touches are unblocked
        // last.
        viewManager.initViews();

        soundManager = new MGSoundManager(this);
        touchBlocked = false;
    }

    public final void loadStampResource(int stampType, int resId) {
        // Decodes the drawable at its unscaled size as ARGB_8888 and passes its pixel array with
        // its width and height to the native stamp slot.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId, options);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] tmpBuffer = new int[width * height];
        bitmap.getPixels(tmpBuffer, 0, width, 0, 0, width, height);
        MGNativeManager.nativeSetGLStamp(tmpBuffer, width, height, stampType);
    }

    public boolean isLowMemory() {
        boolean rslt;
        ActivityManager am = ((ActivityManager)getSystemService(ACTIVITY_SERVICE));
        // The shared memoryInfo is refreshed. Its threshold is scaled by 1.2, truncated back to a
        // long, so getMemoryInfo callers also see the scaled value. Example: a 100 MB threshold
        // becomes 120 MB, and 110 MB available counts as low.
        am.getMemoryInfo(memoryInfo);

        // 閾値を1.2倍にして判定する
        memoryInfo.threshold *= 1.2;
        if ( memoryInfo.availMem < memoryInfo.threshold) {
            rslt = true;
        } else {
            rslt = false;
        }
        return rslt;
    }

    public boolean isPpvContent() {
        return ppvContent;
    }

    /**
     * Any false result makes onResume finish the activity. The steps must run in this order
     * because each one relies on the content having been opened first.
     */
    public boolean initContent() {

        if (isFinishing()) {
            return false;
        }

        if (!purchaseContentsManager.openContent(contentId)) {
            return false;
        }
        updateStreamingFlag();

        // Only a permission status of exactly 1 lets the content be shown.
        int permissionStatus = purchaseContentsManager.getContentsInfo().permissionStatus;
        if (permissionStatus != 1) {
            return false;
        }

        contentCheckUtil = new ContentCheckUtil.ContentCheckUtilForViewer(this, fileManager, purchaseContentsManager, contentId);
        // If the checker reports the content deleted, the viewer finishes.
        contentCheckUtil.setListener(new ContentCheckUtil.ContentCheckUtilForViewer.ContentCheckUtilListener() {
            @Override
            public void onContentDeleted() {
                finish();
            }
        });

        // Created under the activity lock, which registerRecentFile also holds. The list must
        // exist before any file is registered.
        synchronized (this) {
            recentFiles = new ArrayList<String>();
        }

        // The start page applies only once; it is cleared after being stored as the resume page.
        if (startPosition != -1) {
            int nativeIndex = purchaseContentsManager.toFileIndex(startPosition);
            glView.saveCurrentPage(nativeIndex);
            startPosition = -1;
        }

        if (!pageManager.setContentsInfo(purchaseContentsManager.getContentsInfo())) {
            return false;
        }

        if (!pageManager.setLookInsideInfo(lookInside, purchaseContentsManager.getLookInsideType())) {
            return false;
        }

        // For look-inside permission, the total page count and cover are replaced before the GL
        // view takes the contents.
        if (pageManager.isPermissionLookInside()) {
            //サンプル誌の場合は表紙に差し替え処理を行う
            if (!pageManager.replaceLookInsideTotalPageAndCoverType()) {
                return false;
            }
        }
        if (!glView.setContents()) {
            return false;
        }

        // Observers are added only while streaming; onPause removes them again.
        if (streaming) {
            downloadServiceManager.addObserver(downloadingObserver);
            purchaseContentsManager.addObserver(contentsStatusObserver);
        }

        return true;
    }

    public final void updateStreamingFlag() {
        // ダウンロード済みでもプレビュー取得済みでもない場合はストリーミング
        MGOnlineContentsListItem item = MGContentsManager.findItem(contentId);
        // False when the item is not in the list.
        streaming = item != null && !item.isPurchasedAndDownloaded() && !item.isLookInsideDownloaded();
    }

    public BookMarkListItem createBookMarkItem() {
        BookMarkListItem bItem = new BookMarkListItem();

        // Uses the native page index, converted with display mode 0 in landscape scroll, as in
        // getCurrentPageId.
        int currentPage = MGNativeManager.nativeGetCurrentPage();
        int display_mode = glView.nativeGetDisplayMode();

        if (isLandscapeScroll()) {
            display_mode = 0;
        }

        int displayPage = pageManager.getConvertRealPage(currentPage, display_mode);

        // Returns null when the displayed page is outside 1 to pageCount.
        if (displayPage < 1
            || displayPage > purchaseContentsManager.getContentsInfo().pageCount) {
            return null;
        }
        // The stored position is the converted index, while the title uses the native index.
        // Example: native index 7 gives the title "<reader_page> 7".
        int realPage = purchaseContentsManager.convertPageIndex(currentPage);

        bItem.setContentId(purchaseContentsManager.getContentsInfo().contentId);
        bItem.setPage(displayPage);
        bItem.setPagePos(realPage);
        bItem.setTitle(getString(R.string.reader_page) + " " + currentPage);
        bItem.setTimestamp(Long.valueOf(new Date().getTime()));
        ViewerUtil.truncateBookMarkTime(bItem);

        return bItem;
    }

    /**
     * Always reports ready to close. The bookmark comes from the current page and may be null.
     */
    public final BookMarkDialog.BookMarkDialogInterface bookMarkDialogInterface = new BookMarkDialog.BookMarkDialogInterface() {
        @Override
        public boolean isReadyToClose() {
            return true;
        }

        @Override
        public BookMarkListItem createBookMark() {
            return createBookMarkItem();
        }
    };

    public void showTapIndicator(boolean isBlurAnimation) {
        // Shows at most once per activity, and an existing indicator is reused.
        if (tapIndicatorShown) {
            return;
        }
        tapIndicatorShown = true;
        if (tapAreaIndicator == null) {
            int animationType = viewManager.getMenuController().getAnimationType();
            tapAreaIndicator = new TapAreaIndicator(true, false, animationType);
        }
        // The page-move gesture is shown only outside preview and only with the blur animation.
        // Binding type 0 shows the TO_LEFT direction and any other value shows TO_RIGHT.
        boolean showPageMoveGesture = ! lookInside && isBlurAnimation;
        BookInfoUtils.PageDirection direction = (purchaseContentsManager.getContentsInfo().bindingType == 0)
               ? BookInfoUtils.PageDirection.TO_LEFT
               : BookInfoUtils.PageDirection.TO_RIGHT;
        tapAreaIndicator.show(this, true, showPageMoveGesture, direction);
        // 表示が終わったら、出現待ちの広告があれば表示する
        tapAreaIndicator.setOnAutoHideListener(new TapAreaIndicator.OnAutoHideListener() {
            @Override
            public void onAutoHide() {
                checkRentalDialog();
            }
        });
    }

    /**
     * PPV作品の最終ページに到達した場合に広告ダイアログを表示する
     */
    public void checkRentalDialog() {
        // Runs only for PPV content while the check is still pending.
        if (isFinishing()) {
            return;
        }

        if (!ppvContent) {
            return;
        }
        if (!rentalDialogPending) {
            return;
        }

        int currentIndex = MGNativeManager.nativeGetCurrentPage();
        // An index at or past the page count counts as the last page. Otherwise the check is
        // spent: for example, a call on index 12 of 20 sets pending to false and no later call
        // will show the dialog.
        boolean isLastPage = currentIndex >= getPageCount();
        if (!isLastPage) {
            rentalDialogPending = false;
            return;
        }

        // This contentId is read from Config and hides the field of the same name.
        String contentId = (String) Config.getInstance().getValueOr("CurrentContentId", null);
        if (contentId == null) {
            return;
        }

        MGOnlineContentsListItem item = MGContentsManager.findItem(contentId);
        // With the item known the ad dialog is created now. Without it, the check waits for a
        // successful list refresh, or returns with the check still pending when no refresh is
        // possible.
        if (item != null) {
            alertDialog = ViewerUtil.createAdDialog(this, item, adWebViewClient, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    alertDialog = null;
                }
            });
        } else {
            if (!purchaseContentsManager.isOnlineAndUpdatable()) {
                return;
            }
            if (lazyCheckObserver != null) {
                return;
            }
            lazyCheckObserver = new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    ObserverNotificationInfo info = (ObserverNotificationInfo) arg;
                    if (info.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER)
                        return;

                    if (info.contentsListReceivedInfo.succeeded) {
                        purchaseContentsManager.deleteObserver(this);
                        if (isFinishing()) {
                            return;
                        }
                        MGOnlineContentsListItem newItem = MGContentsManager.findItem(contentId);
                        if (newItem == null) {
                            return;
                        }
                        alertDialog = ViewerUtil.createAdDialog(MGViewerActivity.this, newItem, adWebViewClient, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                alertDialog = null;
                            }
                        });
                    }
                }
            };
            purchaseContentsManager.addObserver(lazyCheckObserver);
        }
        // Reached after the dialog is created or the deferred observer is registered.
        rentalDialogPending = false;
    }

    /** Page type of the opened content (ContentsInfo.pageType), 0 when none is open. */
    public int getPageType() {
        ContentsInfo info = purchaseContentsManager.getContentsInfo();
        return info == null ? 0 : info.pageType;
    }

    /**
     * Scale at which a page image of the opened content first fits the screen height, or 0 when
     * its size is not known.
     */
    public double getInitScale() {
        ContentsInfo info = purchaseContentsManager.getContentsInfo();
        if (info == null) {
            return 0.0;
        }
        int imageHeight = glView.useLargeImage ? info.largeImageHeight : info.mediumImageHeight;
        if (imageHeight <= 0) {
            return 0.0;
        }
        // Example: a screen height of 1920 with an image height of 2400 gives 0.8.
        return (double) getScreenHeight() / imageHeight;
    }

    public int getScreenWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        return display.getWidth();
    }

    public int getScreenHeight() {
        Display display = getWindowManager().getDefaultDisplay();
        return display.getHeight();
    }

    public boolean hasResumed() {
        return resumed;
    }

    /**
     * 広告ダイアログのWebViewClient
     * 広告のリンクをタップされた場合に呼び出される
     */
    public final WebViewClient adWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Always returns true, so the WebView never loads an ad link itself; a finishing
            // activity or a missing content id simply ignores the link.
            if (isFinishing()) {
                return true;
            }

            final Uri uri = Uri.parse(url);
            final String currentContentId = (String) Config.getInstance().getValueOr("CurrentContentId", null);
            if (currentContentId == null) {
                Log.e("PUBLIS", "MGViewerActivity::mAdWebViewClient#shouldOverrideUrlLoading contentId is null");
                return true;
            }
            MGOnlineContentsListItem item = MGContentsManager.findItem(currentContentId);

            ExtensionSchemeUtils.checkUriAction(MGViewerActivity.this, url, item, ppvContent, ppvRentalContent, new ExtensionSchemeUtils.CheckUriActionListener() {
                @Override
                public void onUriActionChecked(boolean uriFound, boolean readerDialogPending) {
                    // A URI the extension schemes do not recognise opens through ACTION_VIEW
                    // outside the viewer.
                    if (!uriFound) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        return;
                    }

                    if (readerDialogPending) {
                        MGDialogManager.showTwinButtonDialog(MGViewerActivity.this,
                            getString(R.string.finish_viewer_warning_dlg_msg),
                            getString(R.string.finish_viewer_warning_dlg_finish),
                            getString(R.string.dialog_cancel),
                            new MGDialogManager.TwinBtnAlertDlgListener() {
                                @Override
                                public void onResult(boolean which) {
                                    // Confirming opens the URI; cancelling keeps the viewer open
                                    // without opening it.
                                    if (which) {
                                        openExtensionUri(url);
                                        return;
                                    } else {
                                        return;
                                    }
                                }
                            });
                        return;
                    }
                    openExtensionUri(url);
                }
            });
            return true;
        }
    };

    /**
     * 拡張スキームのURIを処理する
     * @param url
     */
    public final void openExtensionUri(final String url) {
        // Three outcomes. Open-in-viewer starts ContentToDummyActivity with the URL and finishes.
        // Keep-viewer may cancel the ad dialog and then handles the URL. Otherwise the URL is
        // handled and the viewer finishes.
        ExtensionSchemeUtils.doUriAction(this, url, new ExtensionSchemeUtils.DoUriActionListener() {
            @Override
            public void onUriActionResult(boolean openInViewer, boolean keepViewer, boolean cancelAdDialog) {
                if (openInViewer) {
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    Intent intent = new Intent(MGViewerActivity.this, ContentToDummyActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                } else if (keepViewer) {
                    if (cancelAdDialog && alertDialog != null) {
                        alertDialog.cancel();
                    }
                    ExtensionSchemeUtils.handleUri(MGViewerActivity.this, url);
                } else {
                    ExtensionSchemeUtils.handleUri(MGViewerActivity.this, url);
                    finish();
                }
            }
        });
    }

    /**
     * コンテンツファイルをチェックする。チェックに失敗した場合はエラーダイアログを表示して終了する。
     */
    public boolean checkContentFile(String path) {
        // Returns true while no checker exists, that is before initContent has run.
        if (contentCheckUtil == null) {
            return true;
        }
        boolean result = false;
        String filePath = MGFileManager.resolveAbsolutePath(path, false);
        // An IOException yields false and a single error dialog whose OK finishes the viewer. If
        // no dialog could be shown, the viewer finishes at once. A plain false from the checker
        // returns without any dialog.
        try {
            result = contentCheckUtil.isContentValid(filePath);
        } catch (IOException e) {
            e.printStackTrace();
            if (errorDialog == null) {
                MGDialogManager.SingleBtnAlertDlgListener listener = new MGDialogManager.SingleBtnAlertDlgListener() {
                    @Override
                    public void onConfirm() {
                        finish();
                    }
                };
                errorDialog = MGDialogManager.showSingleButtonDialog(this, null,
                        getString(R.string.reader_uncertain_error),
                        getString(R.string.reader_ok), listener);
                if (errorDialog == null) {
                    listener.onConfirm();
                }
            }
        }
        return result;
    }

    /**
     * サムネイル操作をAdjustに送信する
     */
    public void sendThumbnailActionEvent(String action, String target) {
        // Sent only for normal content, never for PPV or preview. The target is added only for the
        // "open" action.
        if (!ppvContent && !lookInside) {
            String currentContentId = (String) Config.getInstance().getValueOr("CurrentContentId", null);
            if (currentContentId != null) {
                MGOnlineContentsListItem item = MGContentsManager.findItem(currentContentId);
                if (item == null) {
                    return;
                }
                AdjustEventParameter adjustEventParameter = new AdjustEventParameter();
                adjustEventParameter.setItemId(item.getContentsId())
                        .setCategory(BookInfoUtils.getCategory(item).name())
                        .setContentType(getAdjustType(item))
                        .setTitle(item.getTitle())
                        .setPurchaseStatus(item.isAvailable() ? "0" : "1")
                        .setViewerMode(getViewerMode())
                        .setElapsedSeconds(((AdjustAnalyticsAction)AdjustAnalyticsConfig.adjustAction).getSecondsSincePreviewStart())
                        .setPageId("" + getCurrentPageId())
                        .setLabel(action);
                if ("open".equals(action)) {
                    adjustEventParameter.setTarget(target);
                }
                AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("viewer_action_thumbnail", adjustEventParameter);
            }
        }
    }

    public String getViewerMode() {
        // Preview takes precedence: a look-inside PPV item reports "preview", not "PPV".
        return lookInside ? "preview" :
                (ppvContent ? "PPV" : "normal");
    }

    /**
     * Adjust計測用の作品種別を返す
     * @param item
     * @return
     */
    public String getAdjustType(MGOnlineContentsListItem item) {
        // Precedence: an empty string for a null item, then bulk purchase, then the PPV number,
        // the free volume, and the payable issue. An item that matches none of these yields an
        // empty string.
        String type = "";
        if (item == null) return type;
        if (item.hasParentId()) {
            type = "bulk_buying";
        } else if (ppvContent) {
            type = item.getNumber();
        } else if (item.isFreeSafe()) {
            type = item.getVolume();
        } else if (item.isPayable()) {
            type = item.getIssueSafe();
        }
        return type;
    }

    /** 現状管理されている件数は40件に制限。 */
    static final private int MAX_RECENT_FILES = 40;

    /**
     * ファイル名を登録する。登録済み、または保存済みファイルの場合にtrueを返す。
     */
    public synchronized boolean registerRecentFile(String textFileUrl) {
        // Only the base name is stored, split on runs of slashes. Example: "a/b//c.txt" stores
        // "c.txt", and "a/b/" stores "b" because trailing empty tokens are dropped.
        if (textFileUrl == null) {
            return false;
        }
        // Stores only basename of the file.
        String fileNameTokens[] = textFileUrl.split("[/]+");
        String fileName = fileNameTokens[fileNameTokens.length - 1];
        // Duplication check
        for (String pastFileName : recentFiles) {
            if (fileName.equals(pastFileName)) {
                return true;
            }
        }
        // その時点で存在しない物は登録しない
        if (fileManager.hasStoredFile(textFileUrl)) {
            if (recentFiles.size() > MAX_RECENT_FILES) {
                recentFiles.remove(0);
            }
            recentFiles.add(fileName);
        } else {
            return false;
        }
        return true;
    }
}
