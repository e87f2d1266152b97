/*
 * Builds the app's shared service objects and hands them to the rest of the app through the
 * PBContext getters. Each getter goes through getAppDelegate, which creates the
 * PBApplicationForStandard delegate on first use. The delegate's onCreate builds the managers,
 * wires them to each other, starts them and registers observers that put purchased or downloaded
 * content on bookshelves. It then runs one-time migrations and starts authentication, after EULA
 * acceptance when the EULA is pending. A lifecycle handler forwards activity resume and pause to
 * Adjust and cancels alarm notifications on the first resume after the UI was hidden.
 */
package com.talbeza.android.sh_jumpstore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDexApplication;

import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.alarm_push_notification.AlarmNotificationUtil;
import com.talbeza.android.sh_jumpstore.alarm_push_notification.AlarmUtil;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.bookshelf.Bookshelf;
import com.talbeza.android.sh_jumpstore.bookshelf.BookshelfDB;
import com.talbeza.android.sh_jumpstore.bookshelf.ShelfUtils;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.ContentsListStatus;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadService;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.common.PpvManager;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.common.StorageManager;
import com.talbeza.android.sh_jumpstore.common.TakeoverManager;
import com.talbeza.android.sh_jumpstore.common.connect.AuthorsConnect;
import com.talbeza.android.sh_jumpstore.common.connect.SerialsConnect;
import com.talbeza.android.sh_jumpstore.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_jumpstore.debug_window.DebugWindow;
import com.talbeza.android.sh_jumpstore.facebook_analytics.FacebookAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.firebase.PublusFirebaseMessagingService;
import com.talbeza.android.sh_jumpstore.inapp_billing.BillingManager;
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;
import com.talbeza.android.sh_jumpstore.news.RSSItemCache;
import com.talbeza.android.sh_jumpstore.preference.AccountAuthEventObserver;
import com.talbeza.android.sh_jumpstore.preference.PublisPreferenceManager;
import com.talbeza.android.sh_jumpstore.promotion.PublisBackgroundNotificationService;
import com.talbeza.android.sh_jumpstore.sync.SyncConfig;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.sync.SyncNotifyData;
import com.talbeza.android.sh_jumpstore.util.CoverImageCache;
import com.talbeza.android.sh_jumpstore.util.DebugUtils;
import com.talbeza.android.sh_jumpstore.util.DidUtils;
import com.talbeza.android.sh_jumpstore.util.EulaTools;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.RatingUtils;
import com.talbeza.android.util.MultipleUsersUtils;
import com.adjust.sdk.Adjust;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

@SuppressLint("Registered")
public class PBApplication extends MultiDexApplication implements PBContext {

    /**
     * Hooks fired by AppLifecyclerHandler: onFirstResume on the first activity resume since start
     * or since the UI was last hidden, and onBackground when the UI is hidden.
     */
    private interface LifecycleDelegate {
        void onFirstResume();
        void onBackground();
    }

    /**
     * Default delegate handed to the lifecycle handler during startup. Because hasResumed is reset
     * when the UI is hidden, pending alarm notifications are cancelled each time the user brings
     * the app back to the foreground, not only at launch.
     */
    public LifecycleDelegate lifecycleDelegate = new LifecycleDelegate() {
        public void onFirstResume() {
            AlarmNotificationUtil.cancelAllNotifications(PBApplication.this);
        }
        public void onBackground() {
            // no-op
        }
    };
    /**
     * Registered both as activity lifecycle callbacks and as component callbacks, so one object
     * sees activity resumes and memory-trim signals and can share the hasResumed flag between
     * them.
     */
    private class AppLifecyclerHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
        public LifecycleDelegate delegate;
        /**
         * True between the first activity resume and the next TRIM_MEMORY_UI_HIDDEN. It keeps
         * onFirstResume from firing again when moving between activities inside the app.
         */
        public boolean hasResumed = false;
        public AppLifecyclerHandler(LifecycleDelegate d) {
            delegate = d;
        }
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // no-op
        }
        public void onActivityStarted(Activity activity) {
            // no-op
        }
        /**
         * Runs for every activity, so Adjust sees each resume. The delegate is called only on the
         * resume that flips hasResumed from false to true.
         */
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
            if (!hasResumed) {
                hasResumed = true;
                delegate.onFirstResume();
            }
        }
        public void onActivityPaused(Activity activity) {
            // Paired with Adjust.onResume above so the Adjust session is paused whenever any
            // activity pauses.
            Adjust.onPause();
        }
        public void onActivityStopped(Activity activity) {
            // no-op
        }
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // no-op
        }
        public void onActivityDestroyed(Activity activity) {
            // no-op
        }


        @Override
        public void onConfigurationChanged(@NonNull Configuration newConfig) {
            // no-op
        }
        @Override
        public void onLowMemory() {
            // no-op
        }
        @Override
        public void onTrimMemory(int level) {
            // TRIM_MEMORY_UI_HIDDEN is the trim level that signals all of the app's UI has left
            // the screen. Other levels, such as memory-pressure levels, leave hasResumed as it is.
            if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                // be hidden
                hasResumed = false;
                delegate.onBackground();
            }
        }
    }
    /**
     * Both registrations are needed: without registerComponentCallbacks, onTrimMemory would never
     * run and hasResumed would stay true after the first resume.
     */
    public static void registerLifecycleHandler(PBApplication self, AppLifecyclerHandler h) {
        self.registerActivityLifecycleCallbacks(h);
        self.registerComponentCallbacks(h);
    }

    /**
     * Created lazily by getAppDelegate rather than in onCreate, so the managers are built on the
     * first getter call.
     */
    public IPBApplication appDelegate = null;

    @Override
    public void onCreate() {
        // The delegate, and with it the managers, is not created here; only the Karte setup runs
        // at application creation.
        super.onCreate();
        //For karte app
        ActivityManager manager = (ActivityManager) getSystemService( ACTIVITY_SERVICE );
        // Stays empty when no running process matches our pid, so the package-name comparison
        // below fails and Karte is not initialised.
        String currentProcessName = "";
        int pid = android.os.Process.myPid();
        // Finds this process's name by matching our pid against the running processes. Secondary
        // processes of the app have names other than the package name.
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                currentProcessName = processInfo.processName;
                break;
            }
        }
        //MainProcess
        if (currentProcessName.equals(getPackageName())) {
            // Runs only in the process whose name equals the package name, so secondary processes
            // skip Karte setup.
            KarteConfig.getAction().initialize(this);
        }
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        // Calling getAppDelegate here creates and starts the delegate if no getter has done so
        // yet. Android calls onTerminate only in emulated process environments, not on production
        // devices.
        getAppDelegate().onTerminate();
    }

    /**
     * Returns at once once a delegate exists, so the delegate's onCreate startup is not repeated
     * by later calls. The field is set before onCreate runs, so re-entrant getter calls during
     * startup see the delegate rather than creating another.
     */
    public void initAppDelegate(PBApplication self) {
        if (appDelegate != null) {
            return;
        }
        appDelegate = new PBApplicationForStandard(self);
        appDelegate.onCreate();
    }

    /**
     * Holds the actual manager instances; PBApplication forwards every PBContext call here. All
     * manager fields stay null unless onCreate passes both the primary-user and main-process
     * checks.
     */
    class PBApplicationForStandard implements IPBApplication {
        public final PBApplication application;
        public String pendingId;
        public MGPurchaseContentsManager purchaseContentsManager;
        public MGDownloadServiceManager downloadServiceManager;
        public MGDatabaseManager databaseManager;
        public MGFileManager fileManager;
        public MGAccountManager accountManager;
        public MGTaskManager taskManager;
        public NetworkConnection networkConnection;
        public SyncManager syncManager;
        public BillingManager billingManager;
        public MGDownloadManager downloadManager;
        /**
         * Guarded by the delegate's monitor through the synchronized isReady, setReady and
         * clearReady methods.
         */
        public boolean ready;
        public EulaTools eulaTools;
        public CoinManager coinManager;
        public PpvManager ppvManager;
        public TakeoverManager takeoverManager;

        /**
         * Only sets defaults; no managers are built until onCreate runs.
         */
        public PBApplicationForStandard(PBApplication self) {
            pendingId = null;
            ready = false;
            eulaTools = null;
            application = self;
            coinManager = null;
            ppvManager = null;
            takeoverManager = null;
        }

        public CoinManager getCoinManager() {
            return coinManager;
        }


        public MGAccountManager getAccountManager() {
            return accountManager;
        }


        public MGPurchaseContentsManager getPurchaseContentsManager() {
            return purchaseContentsManager;
        }


        public MGDatabaseManager getDatabaseManager() {
            return databaseManager;
        }


        public PpvManager getPpvManager() {
            return ppvManager;
        }


        public MGFileManager getFileManager() {
            return fileManager;
        }


        public SyncManager getSyncManager() {
            return syncManager;
        }

        @Override
        public MGTaskManager getTaskManager() {
            return taskManager;
        }

        /**
         * The ready flag. It is set by setReady and cleared by clearReady.
         */
        public synchronized boolean isReady() {
            return ready;
        }

        public NetworkConnection getNetworkConnection() {
            return networkConnection;
        }

        public MGDownloadServiceManager getDownloadServiceManager() {
            return downloadServiceManager;
        }


        public synchronized void setReady() {
            ready = true;
        }


        /**
         * Returns the stored id and clears it in one synchronized step. For example, after
         * setPendingId("A"), the first call returns "A" and a second call returns null.
         */
        public synchronized String consumePendingId() {
            String ret = pendingId;
            pendingId = null;
            return ret;
        }


        public TakeoverManager getTakeoverManager() {
            return takeoverManager;
        }


        public MGDownloadManager getDownloadManager() {
            return downloadManager;
        }

        /**
         * Startup runs only when the app's UID belongs to the primary user and this process is
         * named exactly "com.talbeza.android.sh_jumpstore". Every other case returns with
         * all managers still null, so the getters return null and onTerminate would throw.
         */
        public void onCreate() {
            // Set only when a running process has both our pid and the exact name compared below.
            // A secondary process of the app leaves it false.
            boolean mainProcess = false;
            // このアプリのUIDが、PrimaryユーザのUIDかどうか判定。
            // Primaryではない場合何もしない。
            if (MultipleUsersUtils.isPrimaryUser(application)) {
                int pid = android.os.Process.myPid();
                ActivityManager manager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);

                // Unlike PBApplication.onCreate, this compares against a fixed name rather than
                // getPackageName().
                for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                    if (processInfo.pid == pid && processInfo.processName.equals(
                            "com.talbeza.android.sh_jumpstore")) {
                        mainProcess = true;
                        break;
                    }
                }
                if (mainProcess) {
                    // Loaded before any manager is built, so native methods are available to the
                    // constructors that follow.
                    System.loadLibrary("mgv");

                    /** ストレージ管理ライブラリの設定 **/
                    StorageManager.initPaths(application);

                    /** システム設定をコントロールするPreferenceManager **/
                    PublisPreferenceManager.instance = new PublisPreferenceManager(application);
                    // The instance is assigned before later code needs it; the brightness
                    // migration below reads it back through getInstance.
                    PublisPreferenceManager preferenceManager = PublisPreferenceManager.instance;
                    // プッシュ通知の受信時に参照する通知の設定を保存
                    PublusFirebaseMessagingService.saveNotificationSettings(application);

                    /** MGDatabaseManagerの生成 */
                    databaseManager = new MGDatabaseManager(application);

                    /** MGFileManagerの生成 */
                    fileManager = new MGFileManager(application, getDid(), getAltDid());

                    /** MGDownloadServiceManager */
                    downloadServiceManager = new MGDownloadServiceManager(application, getDid(), getAltDid());

                    /** MGPurchaseContentsManagerの生成 */
                    purchaseContentsManager = new MGPurchaseContentsManager(application, getDid(), getAltDid());

                    /** NetworkConnectionの生成 */
                    networkConnection = new NetworkConnection(application, getDid());

                    /** MGDownloadManagerの生成 */
                    downloadManager = new MGDownloadManager(application, getDid(), getAltDid());

                    /** MGAccountManagerの生成 */
                    accountManager = new MGAccountManager(application, getDid());

                    /** MGTaskManagerの生成 */
                    taskManager = new MGTaskManager(application, getDid(), getAltDid());

                    // From here the managers are only constructed. Their cross-references are set
                    // in the wiring block further down, so they should not be used between
                    // construction and wiring.
                    billingManager = new BillingManager(application);

                    syncManager = new SyncManager(application);

                    // Must follow billingManager and accountManager, whose instances it receives.
                    coinManager = new CoinManager(billingManager, accountManager, getDid());

                    ppvManager = new PpvManager(accountManager, getDid());

                    // Uses the outer class's cached device id and the database manager built
                    // above.
                    takeoverManager = new TakeoverManager(application, PBApplication.this.getDid(), databaseManager);

                    // The user agent embeds the device id, the locale and a fixed app version
                    // string. An example: Android 12 with locale ja_JP gives "...Android 12;
                    // ja_JP; generic) like Gecko NetFrontMagazineViewer/ DID=<did> AID=<product code>
                    // AVER=3.5.5".
                    String deviceId = getDid();
                    // Static state shared with MGConnectionManager. It is set before
                    // MGConnectionManager.initialize below and cleared again in onTerminate.
                    MGConnectionManager.databaseManager = databaseManager;
                    Locale locale = Locale.getDefault();
                    MGConnectionManager.userAgent = "Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; "
                            + locale.toString() + "; generic) like Gecko NetFrontMagazineViewer/ DID=" + deviceId
                            + " AID=" + SLIM_CONFIG.productCode + " AVER=" + "3.5.5";

                    // Static hooks through which activity setup code reaches these managers; they
                    // are set only in the main process.
                    ActivitySettingUtils.purchaseContentsManager = purchaseContentsManager;
                    ActivitySettingUtils.coinManager = coinManager;
                    ActivitySettingUtils.takeoverManager = takeoverManager;
                    // 各インスタンス間の依存関係の整理、connect
                    fileManager.setDatabaseManager(databaseManager);
                    // Called after setDatabaseManager, since the file manager receives the
                    // database manager only on the previous line.
                    fileManager.updateStorage(true);
                    // Each manager that takes setManagers or initialize receives its collaborators
                    // here, after all of them exist. Reordering this block ahead of any
                    // constructor would pass null references.
                    taskManager.setManagers(fileManager, downloadManager, databaseManager, ppvManager);
                    downloadManager.setManagers(fileManager, databaseManager, purchaseContentsManager, taskManager,
                            accountManager, downloadServiceManager, networkConnection);
                    // Receives every manager it depends on before start is called on it below.
                    purchaseContentsManager.initialize(
                            databaseManager, fileManager, downloadManager, taskManager, accountManager,
                            billingManager, syncManager, networkConnection, coinManager, ppvManager);
                    // Completes the mutual link between the database and purchase managers; each
                    // now holds the other.
                    databaseManager.setPurchaseContentsManager(purchaseContentsManager);
                    accountManager.setManagers(databaseManager, taskManager);
                    // Two observers are attached to account events: one for dialog display and one
                    // for authentication follow-up.
                    accountManager.addObserver(new DialogDisplayInterpreter(application, databaseManager));
                    accountManager.addObserver(new AccountAuthEventObserver(application, databaseManager,
                            networkConnection, syncManager, purchaseContentsManager, coinManager));
                    // Runs after its static databaseManager and userAgent fields are set above.
                    MGConnectionManager.initialize();
                    downloadServiceManager.initialize(purchaseContentsManager, databaseManager, fileManager);

                    // The network connection gets its account and purchase managers here, before
                    // startAuth in startNetwork can use them.
                    networkConnection.init(accountManager, purchaseContentsManager);
                    // Started only after networkConnection.init and its own initialize call, so
                    // its collaborators are already in place.
                    purchaseContentsManager.start();
                    billingManager.initialize(taskManager, accountManager, purchaseContentsManager, coinManager);
                    syncManager.initialize(fileManager, purchaseContentsManager, databaseManager, accountManager, networkConnection, downloadManager, downloadServiceManager, getDid());
                    // Started after initialize has given it the file, purchase, database, account,
                    // network and download managers and the device id.
                    syncManager.start();

                    //AnalyticsConfigの初期化
                    AnalyticsConfig.analyticsAction.setup(application);

                    //AdjustAnalyticsConfigの初期化
                    AdjustAnalyticsConfig.adjustAction.initialize(application);

                    //AppLifecyclerHandlerの初期化、登録
                    registerLifecycleHandler(PBApplication.this, new AppLifecyclerHandler(lifecycleDelegate));

                    // リクエストコードが 0 の場合は通知を破棄する。
                    if (AlarmUtil.getRequestCode(application) == 0) {
                        AlarmNotificationUtil.cancelAllNotifications(application);
                    }

                    //FacebookanalyticsConfigの初期化
                    FacebookAnalyticsConfig.action.initialize(application);

                    // The news cache shares the same network connection and database manager
                    // instances as the rest of the app.
                    RSSItemCache.init(networkConnection, databaseManager);

                    CoverImageCache.INSTANCE.initialize(application);

                    // The serials connector gets the managers it needs once here; it is reached
                    // later through getInstance.
                    SerialsConnect.getInstance().initTools(application, purchaseContentsManager, databaseManager, fileManager, taskManager);

                    AuthorsConnect.getInstance().initTools();

                    // MGDownloadService 用の通知を破棄
                    try {
                        // The try block covers starting this service from the application context.
                        // Starting a service while the app is not in the foreground can throw
                        // IllegalStateException on Android 8 and later.
                        Intent intentRemove = MGDownloadService.createRemoveUnnecessaryNotificationIntent(application);
                        application.startService(intentRemove);
                    } catch (IllegalStateException ex) {
                        // 起動できない場合は無視
                    }

                    // The builder adds nothing to the list, so no preset shelves are built through
                    // it.
                    BookshelfDB bookshelfDB = new BookshelfDB(application, databaseManager, purchaseContentsManager, networkConnection,
                            new BookshelfDB.PresetShelfBuilder() {
                                @Override
                                public void buildPresetShelves(ArrayList<Bookshelf> shelfList) {
                                }
                            });
                    bookshelfDB.loadPresetResources();

                    // Puts content on bookshelves on three kinds of purchase-manager events: a
                    // finished file download, a status change to progressive downloading or
                    // purchased-and-downloaded, and a purchased-list refresh outside a content or
                    // main-shelf sync.
                    purchaseContentsManager.addObserver(new Observer() {
                        @Override
                        public void update(Observable observable, Object arg) {
                            // Casts the notification argument to ObserverNotificationInfo; this
                            // observer expects every purchase-manager notification to carry one.
                            ObserverNotificationInfo info = (ObserverNotificationInfo) arg;
                            ObserverNotificationInfo.ObserverType type = info.observerType;
                            if (type == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
                                if (info.downloadingInfo != null) {
                                    String contentId = info.downloadingInfo.contentsId;
                                    switch (info.downloadingInfo.notifyType) {
                                        // A finished file download is added to shelves only when
                                        // resultCode is 0. A nonzero code leaves shelves
                                        // unchanged, and DOWNLOADINGINFO_DOWNLOADED does nothing.
                                        case DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE:
                                            //ダウンロード完了時
                                            if (info.downloadingInfo.resultCode == 0) {
                                                ShelfUtils.addContentToBookshelves(contentId, databaseManager, null /*callback*/);
                                            }
                                            break;
                                        case DOWNLOADINGINFO_DOWNLOADED:
                                            break;
                                    }
                                }
                            } else if (type == ObserverNotificationInfo.ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER) {
                                // Statuses other than the two listed cause no shelf change.
                                ContentsListStatus.ContentsStatus status = info.contentsStatusInfo.contentsStatus;
                                if (status == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING
                                        || status == ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED) {
                                    ShelfUtils.addContentToBookshelves(info.contentsStatusInfo.contentsKey, databaseManager, null /*callback*/);
                                }
                            } else if (type == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER
                                    //すでに同期中の場合は何もしない
                                    && !syncManager.isSyncing(SyncConfig.SyncType.CONTENT)
                                    && !syncManager.isSyncing(SyncConfig.SyncType.MAIN_SHELF)) {
                                //購入リスト更新時
                                if (info.contentsListReceivedInfo.succeeded == false) {
                                    return; //無視
                                }
                                // 状態が 0 か 7 以外の場合は処理しない
                                int listState = info.contentsListReceivedInfo.requestType;
                                // For example, a requestType of 3 returns here, while 0 or 7 go on
                                // to add all purchased content to shelves.
                                if (listState != 0
                                        && listState != 7) {
                                    return;
                                }
                                // Reached only when the list was received successfully, with
                                // requestType 0 or 7, and no content or main-shelf sync is
                                // running.
                                ShelfUtils.addPurchasedToBookshelves(purchaseContentsManager, databaseManager, null);
                            }

                        }
                    });

                    //同期後の処理 購入済みコンテンツを本棚へ登録。
                    syncManager.addSyncObserver(new Observer() {
                        @Override
                        public void update(Observable observable, Object arg) {
                            // The checks below run in order: a running content or main-shelf sync,
                            // a purchase-list update in progress, a SYNC_START state, then any
                            // result other than RESULT_OK. Each one returns without touching
                            // shelves.
                            SyncNotifyData data = (SyncNotifyData) arg;
                            //すでに同期中の場合は何もしない
                            if (syncManager.isSyncing(SyncConfig.SyncType.CONTENT) || syncManager.isSyncing(SyncConfig.SyncType.MAIN_SHELF)) {
                                return;
                            }
                            // リスト更新中は無視
                            if (purchaseContentsManager.isUpdatingContents()) return;
                            // NotifyTypeが同期前の場合は処理しない
                            if (data.state == SyncNotifyData.State.SYNC_START) {
                                return;
                            }
                            // ResultTypeが同期成功以外の時は同期できてないので処理しない
                            if (data.result != SyncNotifyData.Result.RESULT_OK) {
                                return;
                            }
                            // Reached only for a finished, successful sync of the user-dependent
                            // contents list.
                            ShelfUtils.addPurchasedToBookshelves(purchaseContentsManager, databaseManager, null);
                        }
                    }, SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND);

                    // This is a separate instance from the observer registered on accountManager;
                    // it is used only to call resumeProcess once at startup.
                    new AccountAuthEventObserver(
                            application,
                            databaseManager,
                            networkConnection,
                            syncManager,
                            purchaseContentsManager,
                            coinManager).resumeProcess();

                    // Stays false if the package lookup throws. In that case the version check
                    // below is also skipped and no debug window is created.
                    boolean isDebuggable = false;
                    try {
                        PackageInfo pi = application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_ACTIVITIES);
                        // Tests the FLAG_DEBUGGABLE bit of the application flags; the result is
                        // true only when that bit is set.
                        isDebuggable = (0 != (pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
                        PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_ACTIVITIES);
                        int newVerCode = info.versionCode;
                        // Holds the version code stored on a previous launch, or null on the first
                        // launch that reaches this code.
                        String verRating = databaseManager.getSettingValue("VERISON_CODE_APP:");

                        //未登録の場合は初期化を行い、VERSIONCODEを登録する
                        if (verRating == null) {
                            // On the first recorded launch the rating state is reset, the base
                            // time is set only if missing, and the current version code is stored.
                            RatingUtils.getInstance().resetRatingState(application);
                            RatingUtils.getInstance().initBaseTimeIfMissing(application);
                            databaseManager.setSettingValue("VERISON_CODE_APP:", String.valueOf(newVerCode));

                            //アプリのアップデートを確認した場合は状態をリセットし、VERSIONCODEを更新する
                        } else {
                            // Example: stored "120" with installed 121 resets rating, updates base
                            // time and stores "121". Stored "121" with installed 121, or any
                            // higher stored value, changes nothing.
                            int oldVerCode = Integer.valueOf(verRating);
                            if (newVerCode > oldVerCode) {
                                RatingUtils.getInstance().resetRatingState(application);
                                RatingUtils.getInstance().updateBaseTime(application);
                                databaseManager.setSettingValue("VERISON_CODE_APP:", String.valueOf(newVerCode));
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // A lookup failure is only logged; startup continues with isDebuggable
                        // still false.
                        Log.e("PUBLIS", "PBApplicationForStandard:initApp : " + e.toString());
                    }
                    if (isDebuggable == true) {
                        // Debug logging and the debug window are enabled only for debuggable
                        // builds.
                        DebugUtils.enabled = isDebuggable;
                        DebugWindow.instance = new DebugWindow(application, purchaseContentsManager, networkConnection, syncManager, accountManager);
                    }

                    // 追従設定のマイグレーション
                    final String FOLLOW_SYSTEM_PREF_KEY = application.getString(R.string.APPDATA_KEY_ALREADY_INITIALIZED_FOLLOW_SYSTEM_BRIGHTNESS);
                    // The migration below runs until this setting holds exactly "true". Any other
                    // value, or null, counts as not yet migrated.
                    String followSystemPrefValue = databaseManager.getSettingValue(FOLLOW_SYSTEM_PREF_KEY);
                    boolean already_initialized = followSystemPrefValue != null && followSystemPrefValue.equals("true");
                    if (!already_initialized) {
                        // migration
                        // 設定が初期値と異なる場合は追従設定を 0 にする
                        PublisPreferenceManager pm = PublisPreferenceManager.getInstance();
                        // The preference values are converted with toString and parsed as decimal
                        // integers.
                        int BackGroundBright = Integer.parseInt(pm.getPreferenceValue(R.string.setting_key_novel_brightness).toString());
                        int FontBright = Integer.parseInt(pm.getPreferenceValue(R.string.setting_key_comic_brightness).toString());
                        int SystemBright = Integer.parseInt(pm.getDefaultValue(R.string.setting_key_novel_brightness).toString());
                        // Example: novel 50, comic 50 and default 50 give false, so nothing is
                        // changed. Novel 70 with the others at 50 gives true, and the
                        // follow-system-brightness setting is set to 0.
                        boolean follow = (BackGroundBright != SystemBright ||
                                FontBright != SystemBright) ? true : false;
                        if (follow) {
                            pm.setPreferenceValue(R.string.setting_key_follow_system_brightness, 0);
                        }
                        // Saved whether or not a value was changed; the database flag is then set
                        // to "true" so the migration runs only once.
                        pm.save();
                        // set DB
                        databaseManager.setSettingValue(FOLLOW_SYSTEM_PREF_KEY, "true");
                    }

                    // Registered before the storage check, so it is already in place even if
                    // startup stops at the next step.
                    networkConnection.registerConnectivityReceiver();

                    // If internal storage can't be prepared, startup ends here: neither the EULA
                    // check nor startNetwork runs, and the app is never authenticated in this
                    // process.
                    if (!fileManager.prepareInternalStorage()) {
                        return;
                    }

                    // When the EULA still needs acceptance, network start is deferred until
                    // EulaTools reports success.
                    if (EulaTools.shouldShowEula(application, databaseManager)) {
                        eulaTools = EulaTools.getInstance();
                        eulaTools.addObserver(new Observer() {
                            public void update(Observable observable, Object data) {
                                // A false result leaves this observer registered, so a later
                                // successful notification can still start the network.
                                boolean success = (Boolean) data;
                                if (success) {
                                    // Removing the observer and clearing eulaTools before
                                    // startNetwork means a repeated success notification cannot
                                    // start the network twice through this observer.
                                    eulaTools.deleteObserver(this);
                                    eulaTools = null;
                                    startNetwork();
                                }
                            }
                        });
                    } else {
                        // Reached when no EULA needs showing, so authentication starts
                        // immediately.
                        startNetwork();
                    }
                }
            }
        }

        /**
         * Throws if startup exited before the managers were built, since it dereferences them
         * without checks. It also clears the static database reference that was set in onCreate.
         */
        public void onTerminate() {
            /** MGPurchaseContentsManagerの終了 */
            purchaseContentsManager.shutdown();

            /** MGTaskManagerの終了 */
            taskManager.doNothing();

            /** MGNetworkConnectionの終了 */
            networkConnection.unregisterIfRegistered();

            // Clears the static reference set during onCreate.
            MGConnectionManager.databaseManager = null;

            CoverImageCache.INSTANCE.release();
        }

        /**
         * Used together with setReady and isReady, all synchronized on the delegate.
         */
        public synchronized void clearReady() {
            ready = false;
        }

        /**
         * Starts authentication and then launches the background service that fetches update
         * notices; it is reached only after storage preparation and EULA acceptance.
         */
        public void startNetwork() {
            networkConnection.startAuth();
            // 更新のお知らせを取得する
            application.startService(new Intent(application, PublisBackgroundNotificationService.class));
        }

        /**
         * Stores the value that the next consumePendingId call consumes.
         */
        public synchronized void setPendingId(String id) {
            pendingId = id;
        }
    }

    /**
     * Cached device ids shared across threads. Both are volatile so a value written by one thread
     * is seen by others without locking.
     */
    public volatile String did = null;
    public volatile String altDid = null;

    /**
     * Returns the cached id when set; otherwise asks DidUtils and caches the result. A null result
     * is not cached, so it is retried on the next call.
     */
    public String getDid() {
        if (did != null) {
            return did;
        }
        did = DidUtils.getDid(this);
        return did;
    }

    public String getAltDid() {
        if (altDid != null) {
            return altDid;
        }
        // Read from DidUtils.getStoredDid and cached the same way as the device id.
        altDid = DidUtils.getStoredDid(this);
        return altDid;
    }


    /**
     * Key of a video's decryption. The build holds no content key (content decryption is not
     * done, see MGViewerUtil.decryptFile), so there is none to hand out.
     */
    public String getContentKey() {
        return null;
    }

    /**
     * IV of a video's decryption; none is held, as for getContentKey.
     */
    public String getContentIv() {
        return null;
    }

    @Override
    public CoinManager getCoinManager() {
        // This and the other manager getters below return null when the delegate's startup was
        // skipped, as outside the main process or for a non-primary user.
        return getAppDelegate().getCoinManager();
    }


    @Override
    public MGAccountManager getAccountManager() {
        return getAppDelegate().getAccountManager();
    }


    @Override
    public MGPurchaseContentsManager getPurchaseContentsManager() {
        return getAppDelegate().getPurchaseContentsManager();
    }


    @Override
    public MGDatabaseManager getDatabaseManager() {
        return getAppDelegate().getDatabaseManager();
    }


    @Override
    public PpvManager getPpvManager() {
        return getAppDelegate().getPpvManager();
    }


    @Override
    public MGFileManager getFileManager() {
        return getAppDelegate().getFileManager();
    }


    @Override
    public SyncManager getSyncManager() {
        return getAppDelegate().getSyncManager();
    }


    @Override
    public MGTaskManager getTaskManager() {
        return getAppDelegate().getTaskManager();
    }


    /**
     * Locks the application and then the delegate, since both levels are synchronized.
     */
    public synchronized boolean isReady() {
        return getAppDelegate().isReady();
    }


    @Override
    public NetworkConnection getNetworkConnection() {
        return getAppDelegate().getNetworkConnection();
    }


    @Override
    public MGDownloadServiceManager getDownloadServiceManager() {
        return getAppDelegate().getDownloadServiceManager();
    }


    /**
     * The ready flag is kept only in the delegate; this wrapper creates the delegate first if
     * needed.
     */
    public synchronized void setReady() {
        getAppDelegate().setReady();
    }


    public synchronized String consumePendingId() {
        return getAppDelegate().consumePendingId();
    }


    @Override
    public TakeoverManager getTakeoverManager() {
        return getAppDelegate().getTakeoverManager();
    }

    /**
     * Creates the delegate on first access, which also runs its whole startup. That happens inside
     * whichever call first reaches this method, on the caller's thread.
     */
    public final IPBApplication getAppDelegate() {
        if (appDelegate == null) {
            initAppDelegate(this);
        }
        return appDelegate;
    }

    @Override
    public MGDownloadManager getDownloadManager() {
        return getAppDelegate().getDownloadManager();
    }

    public synchronized void clearReady() {
        getAppDelegate().clearReady();
    }

    /**
     * The stored id is returned once by the next consumePendingId call and then cleared.
     */
    public synchronized void setPendingId(String id) {
        getAppDelegate().setPendingId(id);
    }

}
