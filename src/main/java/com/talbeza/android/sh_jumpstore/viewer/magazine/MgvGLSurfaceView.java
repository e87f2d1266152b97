package com.talbeza.android.sh_jumpstore.viewer.magazine;

import app.common.util.log.LogHelper;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.coin.CoinBonusEventTools;
import com.talbeza.android.sh_jumpstore.common.ContentsInfo;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGNativeManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.common.SLIM;
import com.talbeza.android.sh_jumpstore.external_app.ExternalAppUtils;
import com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_jumpstore.store.ContentsDetailViewActivity;
import com.talbeza.android.sh_jumpstore.viewer.ViewerStarter;
import com.talbeza.android.sh_jumpstore.viewer.common.ContentBuyDlg;
import com.talbeza.android.sh_jumpstore.viewer.common.EndFunction;
import com.talbeza.android.sh_jumpstore.viewer.common.SettingViewerActivity;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerConfig;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerUtil;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.RatingUtils;
import com.talbeza.android.util.WindowUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A GLSurfaceView whose frames come from native code; it owns the renderer, the main-thread
 * handler and the loader executor, and has to be built with an MGViewerActivity as its context.
 */
public class MgvGLSurfaceView extends GLSurfaceView
{
    /**
     * Static, so one lock is shared by every instance. The write side guards native window setup
     * and teardown and the suspended flag. The read side is held by each frame, loader run,
     * handler message and streaming notification, so none of them touches the native side while
     * the window is being torn down.
     */
    public static final ReadWriteLock readWriteLock;

    /**
     * Read view of readWriteLock. It is reentrant, so a reader that calls another reader, such as
     * a frame calling requestSimpleView or a synchronous loader run, takes it again without
     * blocking.
     */
    public static final Lock readLock;

    /**
     * Write view; taking it waits until every holder of readLock has left. It is reentrant, so
     * finalizeWindow and initializeWindow, called inside blocks that already hold it, take it
     * again.
     */
    public static final Lock writeLock;

    /**
     * Purchase dialog used when showBuyDialog is called with full false. It is built lazily,
     * released on each onResume and dropped by reloadAfterPurchase.
     */
    public ContentBuyDlg lookInsideBuyDlg;
    /**
     * Replaced on each startLoader and shut down by shutdownLoader. executeLoader uses it without
     * a null check, so startLoader has to have run before any pane is requested.
     */
    public ExecutorService loaderExecutor;
    /**
     * Page seen by the previous frame. -2 marks that no frame has been drawn since setContents,
     * which makes the next frame show the toolbar and the tap indicator. -1, set by resetPage or
     * onResume, only makes the next frame treat the page as changed.
     */
    public int lastDrawnPage;
    /**
     * Page last processed by handler messages 1 and 47, so each page's dismiss and purchase checks
     * run once per page change. setContents sets it to -1.
     */
    public int lastHandledPage;
    /**
     * 課金ダイアログクラス
     */
    public ContentBuyDlg buyDlg;
    /**
     * True between initializeWindow and finalizeWindow. Renderer callbacks, loaders, handler
     * messages and streaming notifications do nothing while it is false.
     */
    public final AtomicBoolean windowInitialized = new AtomicBoolean(false);
    /**
     * While true, requestSimpleView asks for the common pane (loader type 2) instead of a page
     * pane. It is cleared once native reports that no common pane is loading.
     */
    public boolean loadingCommonPane = false;
    /** 別スレッドのタスクが起動中かどうか */
    public final AtomicBoolean loaderRunning = new AtomicBoolean(false);
    /**
     * While true, onSurfaceChanged compares the surface's orientation with the activity's screen.
     * Once they agree it clears the flag and queues message 32.
     */
    public boolean waitingForOrientation = false;
    // 「このコンテンツがwideの画像解像度を必要とする」ことを示すフラグ
    public boolean useLargeImage = false;
    /**
     * Serializes native engine use between the GL thread's renderer callbacks and the main
     * thread's handler messages. Every taker acquires it after the read or write lock, never the
     * other way round.
     */
    public final ReentrantLock renderLock = new ReentrantLock();
    /**
     * Guards loaderExecutor, so executeLoader cannot queue onto an executor that startLoader is
     * replacing or shutdownLoader is shutting down.
     */
    public final ReentrantLock executorLock = new ReentrantLock();
    public EndFunction endFunction = null;
    public EndFunction.Enquete enquete = null;
    /**
     * Set by suspendForPurchase and cleared by resumeFromSuspend, both under writeLock. While it
     * is set, request methods, loaders, handler messages and streaming notifications skip their
     * work.
     */
    public final AtomicBoolean suspended = new AtomicBoolean(false);
    /**
     * Observer for page, slide and index files requested while streaming (loader types 6, 8, 9 and
     * 10). It is volatile because loader threads read it while the main thread may null it in
     * unregisterStreamingObservers.
     */
    public volatile StreamingDataSetObserver pageStreamingObserver = null;
    /**
     * Observer for wide-view files requested while streaming (loader type 7).
     */
    public volatile StreamingDataSetObserver wideStreamingObserver = null;
    /**
     * When true, onPause and onResume stop and start the loader and the GL thread. Code that opens
     * another of the viewer's screens sets it false first, so the viewer keeps running underneath;
     * onResume then skips the restart and sets it back to true.
     */
    public boolean useGLPause = true;
    /**
     * Set by openOtherViewer just before the activity is finished.
     */
    public boolean otherViewerOpened = false;

    /**
     * Callbacks from both purchase dialogs. A finished purchase opens the content in a new viewer,
     * a download in preparation suspends this viewer and a failed one resumes it, a price change
     * reloads the content, and closing the dialog finishes the activity.
     */
    public ContentBuyDlg.RequestInterface buyDlgRequestListener = new ContentBuyDlg.RequestInterface() {
        @Override
        public void onFinished(String contentId, Bundle args) {
            openOtherViewer(contentId, args);
        }

        @Override
        public void onPrepareDownload(String contentId) {
            suspendForPurchase();
        }

        @Override
        public void onDownloadFailed() {
            resumeFromSuspend();
        }

        @Override
        public void onClosed() {
            activity.finish();
        }

        @Override
        public void onPriceChanged() {
            reloadAfterPurchase();
        }
    };

    /**
     * Callbacks from the end-of-content dialog and the survey. GLHandler also calls
     * isContentAvailable directly for message 46.
     */
    public EndFunction.RequestInterface endFunctionRequestListener = new EndFunction.RequestInterface() {
        @Override
        public void onOpenViewer(String contentId, Bundle args) {
            // The dialogs are dismissed first, because openOtherViewer finishes this activity.
            if (endFunction != null && endFunction.isAnyDialogShowing()) {
                endFunction.dismissDialogs();
            }

            openOtherViewer(contentId, args);
        }

        @Override
        public void onPurchaseStart(String contentId) {
            suspendForPurchase();
        }

        @Override
        public void onRetryRequested() {
            resumeFromSuspend();
        }

        // Launches the external-app chooser with the given string and a fixed target key, and
        // always returns true. GL pausing and the activity restart are turned off first, so the
        // viewer stays alive while the chooser is in front.
        @Override
        public boolean isContentAvailable(String contentId) {
            MgvGLSurfaceView.this.setUseGLPause(false);
            activity.setRestartPending(false);
            ExternalAppUtils.startSelectExternalAppActivity(activity, contentId, "twitter");
            return true;
        }

        @Override
        public void onClosed() {
            reloadAfterPurchase();
        }

        // Opens the URL in MGBrowserActivity with the fullscreen extra and always returns true. As
        // with the viewer's other screens, GL pausing is turned off before leaving.
        @Override
        public boolean canOpenContent(String url) {
            Intent intent = new Intent(activity, MGBrowserActivity.class);
            intent.putExtra("url", url);
            MgvGLSurfaceView.this.setUseGLPause(false);
            activity.setRestartPending(false);
            Bundle extra = new Bundle();
            extra.putBoolean("fullscreen", true);
            intent.putExtra("extra", extra);
            activity.startActivity(intent);
            return true;
        }

        @Override
        public void onDismissed() {
            if (endFunction != null && endFunction.isAnyDialogShowing()) {
                endFunction.dismissDialogs();
            }

            activity.finish();
        }

        // Opens the store detail screen for the chosen content; openStore finishes this activity
        // for that type.
        @Override
        public void onContentSelected(String selectedContentId) {
            GLHandler glHandler = MgvGLSurfaceView.this.handler;
            glHandler.openStore(glHandler.storeDetailType, selectedContentId);
        }

        @Override
        public void onSeeMore(String galleryId, String cmp, String id, String rv, String stp) {}
    };

    /**
     * The hosting activity. The constructor casts its context, so a view built on any other
     * Context fails with ClassCastException.
     */
    public final MGViewerActivity activity;
    /**
     * Native view mode. It is 6 until the first frame, which reads it from MGNativeManager and
     * refreshes it at the start of every frame. onKeyUp, render and the renderer branch on it.
     */
    public int viewMode;
    /** ネイティブマルチタッチハンドラ */
    public final MGNativeTouchHandler touchHandler;
    /** ハンドラ */
    public final GLHandler handler;
    public final MgvRenderer renderer;

    static {
        // The native library has to be loaded before any native method of this class runs, so it
        // is done when the class is first initialized. The lock views are taken from the single
        // shared read/write lock.
        System.loadLibrary("mgv");
        readWriteLock = new ReentrantReadWriteLock();
        readLock = readWriteLock.readLock();
        writeLock = readWriteLock.writeLock();
    }

    /** Told when the user declines one of the viewer's confirmation dialogs. */
    public final ViewerListener viewerListener = new ViewerListener();

    public class ViewerListener {
        /** The page is drawn again, as after a declined dial. */
        public void onDialogDeclined() {
            handler.resetPage();
        }
    }

    /**
     * The native window is initialized under the write lock; initializeWindow takes it again,
     * which the reentrant lock allows. The renderer is installed afterwards, because setRenderMode
     * needs the GL thread that setRenderer starts. From then on a frame is drawn only when
     * GLHandler.render calls requestRender.
     */
    public MgvGLSurfaceView(Context context) {
        super(context);

        this.activity = (MGViewerActivity) context;

        MgvGLSurfaceView.writeLock.lock();
        try {
            // Start value only; the first frame replaces it with the native mode.
            this.viewMode = 6;
            this.touchHandler = new MGNativeMultiTouchHandler(this.activity);
            this.handler = new GLHandler(Looper.getMainLooper());

            this.initializeWindow();
        } finally {
            MgvGLSurfaceView.writeLock.unlock();
        }

        this.renderer = new MgvRenderer();
        setRenderer(this.renderer);

        // 本Viewerでは必要な時に描画をリクエストするRENDER_MODE_WHEN_DIRTYモードを利用する
        this.setRenderMode(0);
    }

    public static Lock getReadLock() {
        return readLock;
    }

    /**
     * Releases the native window when the view leaves its window. finalizeWindow returns at once
     * if releaseViewer or changeMode already released it.
     */
    @Override
    public void onDetachedFromWindow() {
        this.finalizeWindow();
        super.onDetachedFromWindow();
    }

    /**
     * Key presses are never consumed; this class handles keys only on release, in onKeyUp.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Back first goes to a page view, spread then single, if one is showing. Otherwise keys map by
     * the native view mode: 0 scrolls with left and right and taps the centre on centre or enter;
     * 1 forwards the arrow keys and taps the centre; 2 turns back into a tap near the top and
     * forwards up and down; 7 and 9 stop the slide show on back; 10 to 12 swallow back. It returns
     * true only for keys it handled.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (this.activity.viewManager.hasSpreadPageView()
                    && this.activity.viewManager.getSpreadPageView().isShowing()) {
                this.activity.viewManager.getSpreadPageView().onKeyUp(keyCode, event);
                return true;
            }
            if (this.activity.viewManager.hasSinglePageView()
                    && this.activity.viewManager.getSinglePageView().isShowing()) {
                this.activity.viewManager.getSinglePageView().onKeyUp(keyCode, event);
                return true;
            }
        }

        int mode = this.viewMode;
        if (mode == 0) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Message 26 scrolls the simple view left and then queues a fling for the new
                    // page. resendMessage replaces any such message still pending, so a held key
                    // does not pile them up.
                    this.handler.resendMessage(26, 0);
                    return true;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    this.handler.resendMessage(27, 0);
                    return true;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // Action 2 queues message 8, a native tap of type 8. On a 1080x1920 screen the
                    // tap lands at (540, 960).
                    this.handler.sendTap(this.activity.getScreenWidth() / 2, this.activity.getScreenHeight() / 2, 2);
                    return true;

                default:
                    return false;
            }
        }

        if (1 == mode) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    this.handler.sendKeyEvent(keyCode);
                    return true;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    this.handler.sendTap(this.activity.getScreenWidth() / 2, this.activity.getScreenHeight() / 2, 2);
                    return true;

                default:
                    return false;
            }
        }

        if (2 == mode) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Action 1 queues message 7. On a 1080-wide screen the tap lands at (530, 10).
                this.handler.sendTap(this.activity.getScreenWidth() / 2 - 10, 10, 1);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                this.handler.sendKeyEvent(keyCode);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                this.handler.sendKeyEvent(keyCode);
                return true;
            }
        } else if (7 != mode && 9 != mode) {
            if ((10 == mode || 11 == mode || 12 == mode) && KeyEvent.KEYCODE_BACK == keyCode) {
                return true;
            }
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            this.activity.viewManager.stopSlideShow();
            return true;
        }

        return false;
    }

    /**
     * Observers are removed every time, so no streaming notification arrives while paused. The
     * loader and GL thread stop only when useGLPause is true, not when another viewer screen was
     * opened. Layer interaction is turned off; the renderer's wake-up handshake turns it back on
     * later. The settings are saved on every pause.
     */
    @Override
    public void onPause() {
        this.unregisterStreamingObservers();

        if (this.useGLPause) {
            this.shutdownLoader();
            super.onPause();
        }

        this.activity.viewManager.getLayerView().disableInteraction();

        // 設定の保存
        Config.getInstance().save();
    }

    /**
     * Mirrors onPause. When useGLPause is true the loader and GL thread restart; when false they
     * were never stopped, so the restart is skipped and the flag is reset for the next pause. An
     * already-resumed activity sets lastDrawnPage to -1 so the next frame runs the page-change
     * path again. Observers return only for streaming content. Pending end-function and survey
     * dialogs are shown again, the end function not for ppvContent, and both purchase dialogs are
     * released.
     */
    @Override
    public void onResume() {
        if (this.useGLPause) {
            this.startLoader();
            super.onResume();
        }

        if (this.activity.hasResumed()) {
            this.lastDrawnPage = -1;
        }

        this.useGLPause = true;

        if (this.activity.streaming) {
            this.registerStreamingObservers();
        }

        // EndFunctionのダイアログ再表示
        EndFunction endFunction = this.endFunction;
        if (endFunction != null && !this.activity.ppvContent) {
            endFunction.showIfIdle();
        }

        // 推薦アンケートの再表示
        EndFunction.Enquete enquete = this.enquete;
        if (enquete != null) {
            enquete.showIfHidden();
        }

        ContentBuyDlg buyDlg = this.buyDlg;
        if (buyDlg != null) {
            buyDlg.release();
        }

        ContentBuyDlg lookInsideBuyDlg = this.lookInsideBuyDlg;
        if (lookInsideBuyDlg != null) {
            lookInsideBuyDlg.release();
        }
    }

    /**
     * Starts the loader and GL thread with no onResume pending, and clears useGLPause so the next
     * onPause does not stop them. forcePause undoes it. It does nothing when useGLPause is already
     * false.
     */
    public void forceResume() {
        if (this.useGLPause) {
            this.startLoader();
            super.onResume();

            this.useGLPause = false;
        }
    }

    public void setUseGLPause(boolean pause) {
        this.useGLPause = pause;
    }

    /**
     * Runs on the UI thread when the surface changes size. A spread or single page view that is
     * showing is hidden and its page kept in pendingRestorePage; -1 means none was showing.
     * Message 19, queued by the renderer when the size really changed, runs on this same thread,
     * so it sees the value only after this method returns. Without contents info nothing is
     * recorded.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.surfaceChanged(holder, format, width, height);
        MGContentsManager contentsManager = this.activity.purchaseContentsManager;
        if (contentsManager != null && contentsManager.hasContentsInfo()) {
            if (this.activity.viewManager.hasSpreadPageView()
                    && this.activity.viewManager.getSpreadPageView().isShowing()) {
                this.activity.viewManager.getSpreadPageView().setShowing(false);
                this.handler.pendingRestorePage = this.activity.viewManager.getSpreadPageView().page;
            } else if (this.activity.viewManager.hasSinglePageView()
                    && this.activity.viewManager.getSinglePageView().isShowing()) {
                this.activity.viewManager.getSinglePageView().setShowing(false);
                this.handler.pendingRestorePage = this.activity.viewManager.getSinglePageView().page;
            } else {
                this.handler.pendingRestorePage = -1;
            }
        }
    }

    /**
     * True only while streaming, and only when index is the page on screen: the current page, or
     * in display mode 1 also the page after it. A single spread accepts the current page at once.
     * For example, in display mode 1 with current page 4, index 5 gives true and index 6 gives
     * false. onDrawFrame uses it to report the requested page's file instead of the current one.
     */
    private boolean isCurrentPageRequest(int index) {
        boolean isCurrent = false;
        if (this.activity.streaming) {
            if (!this.activity.isSingleSpread(this.activity) || index != MGNativeManager.nativeGetCurrentPage()) {
                int currentIndex = MGNativeManager.nativeGetCurrentPage();
                if ((this.nativeGetDisplayMode() != 1 || index - 1 != currentIndex && index != currentIndex)
                        && (this.nativeGetDisplayMode() == 1 || index != currentIndex)) {
                    return isCurrent;
                }
            }
            isCurrent = true;
        }
        return isCurrent;
    }

    /**
     * Lifts the suspension, which reloads the content through initContent. Unless that finished
     * the activity, it refreshes the view manager's content and drops both purchase dialogs,
     * dismissing any that is showing, so that showBuyDialog builds new ones next time.
     */
    private void reloadAfterPurchase() {
        this.resumeFromSuspend();
        if (!this.activity.isFinishing()) {
            this.activity.viewManager.refreshContent(this.activity.contentId);

            ContentBuyDlg lookInsideBuyDlg = this.lookInsideBuyDlg;
            if (lookInsideBuyDlg != null && lookInsideBuyDlg.isDialogShowing()) {
                this.lookInsideBuyDlg.dismissDialog();
            }
            this.lookInsideBuyDlg = null;

            ContentBuyDlg buyDlg = this.buyDlg;
            if (buyDlg != null && buyDlg.isDialogShowing()) {
                this.buyDlg.dismissDialog();
            }
            this.buyDlg = null;
        }
    }

    /**
     * Frees all native panes only when no loader is running, since a loader may be handing pane
     * bytes to native. It returns false otherwise, and handler message 28 then retries every 50
     * ms.
     */
    private boolean cleanUpAllPane() {
        if (!this.loaderRunning.get()) {
            MGNativeManager.nativeCleanUpAllPane();
            return true;
        }
        return false;
    }

    /**
     * Ends each loader run that reached native code, and does nothing unless loaderRunning is set.
     * It sends command 2, asks for a frame at once, and only then frees the slot so the next
     * request method can start a load.
     */
    private void finishLoading() {
        if (this.loaderRunning.get()) {
            this.activity.viewManager.sendCommand(2, 0);
            this.handler.requestFrame(0, false);
            this.loaderRunning.set(false);
        }
    }

    /**
     * The null checks let it be called repeatedly. The fields are cleared so
     * registerStreamingObservers creates new observers next time.
     */
    public final void unregisterStreamingObservers() {
        if (this.pageStreamingObserver != null) {
            this.activity.streamingObserver.unregisterObserver(this.pageStreamingObserver);
            this.pageStreamingObserver = null;
        }
        if (this.wideStreamingObserver != null) {
            this.activity.streamingObserver.unregisterObserver(this.wideStreamingObserver);
            this.wideStreamingObserver = null;
        }
    }

    /**
     * Normal content reads the saved page from the database, other content uses the copy kept on
     * the activity. With nothing saved it returns 1. Otherwise the stored number is turned into a
     * file index with toFileIndex, the counterpart of the toStorageIndex done in saveCurrentPage.
     */
    public int getResumePage() {
        MGViewerActivity activity = this.activity;
        MGDatabaseManager.ResumePageData resumePageData;
        if (activity.normalContent) {
            resumePageData = ViewerUtil.getResumePageData(activity.databaseManager, activity.lookInside, this.activity.contentId);
        } else {
            resumePageData = activity.resumePageData;
        }
        return resumePageData == null ? 1 : this.activity.purchaseContentsManager.toFileIndex(resumePageData.getPageNumber());
    }

    public int getViewMode() {
        return this.viewMode;
    }

    /**
     * ビュワーの初期化
     */
    public void initializeWindow() {
        // Each call takes a native reference through MGNativeManager.acquire, which finalizeWindow
        // releases. The window is sized to the activity's screen, not to the view; native GL is
        // set up later, in onSurfaceCreated.
        MgvGLSurfaceView.writeLock.lock();
        try {
            MGNativeManager.acquire();

            this.nativeWindowInitialize(this.activity.getScreenWidth(), this.activity.getScreenHeight());
            this.windowInitialized.set(true);
        } finally {
            MgvGLSurfaceView.writeLock.unlock();
        }
    }

    public boolean isWindowInitialized() {
        return this.windowInitialized.get();
    }

    /**
     * Chooses the large images when the medium image width is smaller than the screen's shorter
     * side, comparing with the width in portrait and the height in landscape. A 1080x1920 screen
     * with medium width 800 gives true; with medium width 1200 it gives false unless landscape
     * scroll is on. It throws when no contents info is loaded.
     */
    public final boolean isNeedDisplayLargeImageResolution() {
        ContentsInfo info = this.activity.purchaseContentsManager.getContentsInfo();
        if (info == null) {
            throw new IllegalStateException("MgvGLSurfaceView#isNeedDisplayLargeImageResolution() ContentInfo is null");
        }

        if (this.activity.getScreenWidth() < this.activity.getScreenHeight()
                ? info.mediumImageWidth < this.activity.getScreenWidth()
                : info.mediumImageWidth < this.activity.getScreenHeight()) {
            return true;
        }

        if (this.activity.getPreference().mUseLandscapeScroll) {
            return true;
        }

        return false;
    }

    public boolean isOtherViewerOpened() {
        return this.otherViewerOpened;
    }

    /**
     * Reads under the read lock, so the caller waits while suspendForPurchase or resumeFromSuspend
     * is changing the flag.
     */
    public boolean isSuspended() {
        MgvGLSurfaceView.readLock.lock();
        try {
            return this.suspended.get();
        } finally {
            MgvGLSurfaceView.readLock.unlock();
        }
    }

    public boolean isUseGLPause() {
        return this.useGLPause;
    }

    /**
     * Counterpart of forceResume: it stops the loader and GL thread only when useGLPause is false,
     * then sets the flag back to true.
     */
    public void forcePause() {
        if (!this.useGLPause) {
            this.shutdownLoader();
            super.onPause();
            this.useGLPause = true;
        }
    }

    /**
     * Saves the page, stops streaming observers and the loader, and only then finalizes the native
     * window, in that order because the page is read from native code and loaders use the window.
     */
    public final void releaseViewer() {
        this.saveCurrentPage(MGNativeManager.nativeGetCurrentPage());
        this.unregisterStreamingObservers();
        this.shutdownLoader();
        this.finalizeWindow();
    }

    /**
     * Setting suspended under the write lock waits for any frame, loader or message in progress,
     * and readers that come later skip their work. It then waits for the loader flag, detaches the
     * activity's download and contents-status observers when streaming, and saves the current page
     * if content was loaded.
     */
    public final void suspendForPurchase() {
        MgvGLSurfaceView.writeLock.lock();
        this.suspended.set(true);
        MgvGLSurfaceView.writeLock.unlock();
        this.waitLoaderFinished();
        if (this.activity.streaming) {
            this.activity.downloadServiceManager.deleteObserver(this.activity.downloadingObserver);
            this.activity.purchaseContentsManager.deleteObserver(this.activity.contentsStatusObserver);
        }
        // Only a loaded content has a page to keep (a viewer whose content was refused has none).
        if (this.contentsLoaded) {
            this.saveCurrentPage(MGNativeManager.nativeGetCurrentPage());
        }
    }

    /**
     * コンテンツをセットする.
     *
     * @return 成功/失敗
     */
    public synchronized boolean setContents() {
        // Loads the activity's contents into the native engine and starts reading; handler message
        // 14 calls it. It is synchronized, so two loads cannot interleave.
        ContentsInfo info = this.activity.purchaseContentsManager.getContentsInfo();
        if (info == null) {
            throw new IllegalStateException("MgvGLSurfaceView::setContents() ContentInfo is null");
        }

        // A failed prepareContents finishes the activity and leaves contentsLoaded false.
        if (!this.activity.purchaseContentsManager.prepareContents(info)) {
            this.activity.finish();
            return false;
        }

        // 高解像度で読むかどうか
        if (this.isNeedDisplayLargeImageResolution()) {
            // Once set, the flag stays true for this view; nothing here clears it.
            this.useLargeImage = true;
        }

        // The native set calls try up to three device keys in order: an empty one, the device id
        // bytes, then the alternate id bytes when getAltDid returns one.
        byte[] encKey      = this.activity.purchaseContentsManager.getContentKey(info.contentId);
        byte[] deviceIdKey = this.activity.getDid().getBytes();
        String prevId      = this.activity.getAltDid();
        byte[] prevIdKey   = prevId != null ? prevId.getBytes() : null;

        // Multi-file content passes the page count of each file and always uses the medium image
        // size for the simple view; no resume page is set on this path.
        if (info.isMultiFile) {
            int[] filePageCountList = new int[info.filePageCounts.size()];
            for (int i = 0; i < info.filePageCounts.size(); i++) {
                filePageCountList[i] = info.filePageCounts.get(i).intValue();
            }

            boolean isSet = nativeSetContent(filePageCountList, info.pageCount, info.spreadIndex, info.coverType,
                    info.mediumImageWidth, info.mediumImageHeight, info.largeImageWidth, info.largeImageHeight, encKey, new byte[0]);
            if (!isSet) {
                isSet = nativeSetContent(filePageCountList, info.pageCount, info.spreadIndex, info.coverType,
                        info.mediumImageWidth, info.mediumImageHeight, info.largeImageWidth, info.largeImageHeight, encKey, deviceIdKey);
            }
            if (!isSet && prevIdKey != null) {
                nativeSetContent(filePageCountList, info.pageCount, info.spreadIndex, info.coverType,
                        info.mediumImageWidth, info.mediumImageHeight, info.largeImageWidth, info.largeImageHeight, encKey, prevIdKey);
            }
        } else {
            // With a partial range, the page count and spread index come from pageManager
            // instead of the contents info.
            if (this.activity.pageManager.isPermissionLookInside()) {
                // The look-inside total overwrites the contents info's page count, so later users
                // of info.pageCount, including the range check below, see the partial count.
                info.pageCount = this.activity.pageManager.getLookInsideTotalPageNum();
                // With zero or fewer pages there is nothing to show, so the activity finishes and
                // contentsLoaded stays false.
                if (info.pageCount <= 0) {
                    this.activity.finish();
                    return false;
                }

                // In large mode the large size is passed both as the simple-view size and as the
                // large size.
                if (this.useLargeImage) {
                    // 各ページを高解像度で読む
                    this.setContent(info.pageCount, this.activity.pageManager.getPageIndex(), info.coverType,
                            info.largeImageWidth, info.largeImageHeight, info.largeImageWidth, info.largeImageHeight,
                            encKey, deviceIdKey, prevIdKey);
                } else {
                    this.setContent(info.pageCount, this.activity.pageManager.getPageIndex(), info.coverType,
                            info.mediumImageWidth, info.mediumImageHeight, info.largeImageWidth, info.largeImageHeight,
                            encKey, deviceIdKey, prevIdKey);
                }
            } else if (this.useLargeImage) {
                // 各ページを高解像度で読む
                this.setContent(info.pageCount, info.spreadIndex, info.coverType,
                        info.largeImageWidth, info.largeImageHeight, info.largeImageWidth, info.largeImageHeight,
                        encKey, deviceIdKey, prevIdKey);
            } else {
                this.setContent(info.pageCount, info.spreadIndex, info.coverType,
                        info.mediumImageWidth, info.mediumImageHeight, info.largeImageWidth, info.largeImageHeight,
                        encKey, deviceIdKey, prevIdKey);
            }
            // The resume page becomes 0 when the content has no last-read page (-1) and its cover
            // type is 0. It is applied only when it lies in 0 to pageCount-1: with 20 pages a
            // stored page 25 is ignored and native keeps its own start page.
            int page = this.getResumePage();

            if (-1 == this.activity.databaseManager.getLastReadPage(info.contentId) && info.coverType == 0) {
                page = 0;
            }
            if (-1 < page && page < info.pageCount) {
                MGNativeManager.nativeSetCurrentPage(page);
            }
        }

        // Re-registering replaces any observers left from a previous load with new ones that hold
        // no pending request.
        if (this.activity.streaming) {
            this.unregisterStreamingObservers();
            this.registerStreamingObservers();
        }

        // The simple-view size is computed natively from the content just set, so it can only be
        // read after nativeSetContent.
        int simpleW = MGNativeManager.nativeGetSimpleViewWidth();
        int simpleH = MGNativeManager.nativeGetSimpleViewHeight();
        this.activity.viewManager.setSimpleViewSize(simpleW, simpleH);
        this.activity.viewManager.getPageIndicator().setReverse(info.isReverse.booleanValue());

        this.activity.purchaseContentsManager.setMaxRequestSize(0);
        this.activity.purchaseContentsManager.startRequest();

        // Page tracking is reset for the new content: -2 makes the next frame take the first-frame
        // path, and the common pane is loaded before page panes.
        this.loadingCommonPane = true;
        this.lastDrawnPage     = -2;
        this.lastHandledPage   = -1;

        WindowUtil.setFullScreen(this.activity.getWindow(), true);

        // 表示方向をセットする
        if (info.isMultiFile) {
            // 1 is ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, so multi-file content is locked to
            // portrait; other content follows the activity's rotation setting.
            this.activity.setRequestedOrientation(1);
        } else {
            this.activity.applyRotation();
        }

        // Layers are not loaded for look-inside reading. While the contents list is still
        // updating, an observer waits for the final CONTENTS_LIST_RECEIVED notification (hasMore
        // false), removes itself and then loads the layers.
        if (!this.activity.lookInside) {
            if (this.activity.purchaseContentsManager.isUpdatingContents()) {
                // コンテンツリストの受信完了を待ってからレイヤーを読み込む
                this.activity.purchaseContentsManager.addObserver(new Observer() {
                    @Override
                    public void update(Observable observable, Object data) {
                        ObserverNotificationInfo info = (ObserverNotificationInfo) data;
                        if (info.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                            return;
                        }

                        if (!info.contentsListReceivedInfo.hasMore) {
                            activity.purchaseContentsManager.deleteObserver(this);
                            activity.viewManager.getLayerView().loadLayers();
                        }
                    }
                });
            } else {
                this.activity.viewManager.getLayerView().loadLayers();
            }
        }

        // Multi-file content switches the native view mode to 12 through message 13; other content
        // asks for a forced first frame.
        if (info.isMultiFile) {
            this.handler.requestViewMode(12);
        } else {
            this.handler.requestFrame(0, true);
        }

        // Set last, so needsContentInit and suspendForPurchase only see content that went through
        // every step above.
        this.contentsLoaded = true;
        return true;
    }

    /** Set once setContents has loaded the opened content into the native engine. */
    public volatile boolean contentsLoaded = false;

    /** True until setContents has loaded the opened content. */
    public boolean needsContentInit() {
        return !this.contentsLoaded;
    }

    /**
     * Creates and registers only the observers that are missing, so calling it twice adds nothing.
     */
    public final void registerStreamingObservers() {
        if (this.pageStreamingObserver == null) {
            this.pageStreamingObserver = new StreamingDataSetObserver();
            this.activity.streamingObserver.registerObserver(this.pageStreamingObserver);
        }
        if (this.wideStreamingObserver == null) {
            this.wideStreamingObserver = new StreamingDataSetObserver();
            this.activity.streamingObserver.registerObserver(this.wideStreamingObserver);
        }
    }

    /**
     * 別スレッドのタスクの完了を待つ. 一定回数待っても終わらない場合はフラグを強制的に戻す.
     */
    public final void waitLoaderFinished() {
        // Polls the flag every 100 ms. After ten polls, about one second, it clears the flag
        // itself, so a loader that never reaches finishLoading cannot hold up suspension or
        // shutdown forever. An interrupt only cuts the current sleep short.
        int retry = 10;
        while (this.loaderRunning.get()) {
            Thread.yield();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (--retry == 0) {
                this.loaderRunning.set(false);
            }
        }
    }

    /**
     * Called from a frame when native asks for a wide pane. While suspended, or while another load
     * holds the loader slot, the request is dropped for this frame. The file is the large image
     * (kind 1), first mapped through the look-inside page when reading a partial range.
     */
    public final void requestWideView(int page) {
        MgvGLSurfaceView.readLock.lock();
        try {
            if (this.suspended.get()) {
                return;
            }

            if (!this.loaderRunning.get()) {
                String path = this.activity.purchaseContentsManager.getPageFilePath(page, 1);
                if (this.activity.pageManager.isPermissionLookInside()) {
                    int contentPage = this.activity.pageManager.convertLookInsideLoadPage(page);
                    path = this.activity.purchaseContentsManager.getPageFilePath(contentPage, 1);
                }
                // A streaming page not yet registered as recent still takes the loader slot:
                // loader type 7 shows a loading image and records the request on
                // wideStreamingObserver.
                if (this.activity.streaming) {
                    if (!this.activity.registerRecentFile(path)) {
                        this.loaderRunning.set(true);
                        MGNativeManager.nativeReceiveRequestWideView(page, false);
                        this.activity.viewManager.sendCommand(1, 0);
                        this.executeLoader(new MgvLoader(page, 7, path));
                        return;
                    }
                }
                // A missing file falls back to the contents manager's fallback page, and then to
                // an empty path, which loader type 1 turns into the bundled dummy_large image.
                if (!this.activity.fileManager.fileExists(path)) {
                    path = this.activity.purchaseContentsManager.getFallbackPagePath();
                    if (!this.activity.fileManager.fileExists(path)) {
                        path = new String("");
                    }
                }
                // The flag is set before queuing; executeLoader clears it again if the executor is
                // already shut down.
                this.loaderRunning.set(true);
                MGNativeManager.nativeReceiveRequestWideView(page, false);
                this.activity.viewManager.sendCommand(1, 0);
                this.executeLoader(new MgvLoader(page, 1, path));
            }
        } finally {
            MgvGLSurfaceView.readLock.unlock();
        }
    }

    /**
     * shutdownNow interrupts a running loader and discards queued ones. The wait for loaderRunning
     * happens after executorLock is released. When the loader was never started it returns without
     * waiting.
     */
    public final void shutdownLoader() {
        this.executorLock.lock();
        try {
            if (this.loaderExecutor == null) {
                return;
            }
            this.loaderExecutor.shutdownNow();
        } finally {
            this.executorLock.unlock();
        }
        this.waitLoaderFinished();
    }

    /**
     * ビュワーの後始末
     */
    public void finalizeWindow() {
        // Runs under the write lock, so no frame, loader or message is using the native window
        // while it is torn down. Only the first call after initializeWindow does anything, which
        // keeps acquire and release paired.
        MgvGLSurfaceView.writeLock.lock();
        try {
            if (!this.windowInitialized.get()) {
                return;
            }

            this.windowInitialized.set(false);
            this.nativeWindowFinalize();

            MGNativeManager.release();
        } finally {
            MgvGLSurfaceView.writeLock.unlock();
        }
    }

    /**
     * Follows the wide-view pattern, with two differences: a streaming file is parked on
     * pageStreamingObserver through loader type 8 without taking the loader slot, and a missing
     * file is simply skipped.
     */
    public final void requestSlideView(int page) {
        MgvGLSurfaceView.readLock.lock();
        try {
            if (this.suspended.get()) {
                return;
            }

            if (!this.loaderRunning.get()) {
                String path = this.activity.purchaseContentsManager.getSlidePagePath(page);
                if (this.activity.streaming) {
                    if (!this.activity.registerRecentFile(path)) {
                        this.executeLoader(new MgvLoader(page, 8, path));
                        return;
                    }
                }
                if (!this.activity.fileManager.fileExists(path)) {
                    return;
                }
                this.loaderRunning.set(true);
                MGNativeManager.nativeReceiveRequestSlideView(page);
                this.executeLoader(new MgvLoader(page, 3, path));
            }
        } finally {
            MgvGLSurfaceView.readLock.unlock();
        }
    }

    /**
     * Each call makes a new single-thread executor, so loads run one at a time in order. The lowest
     * priority keeps decoding behind rendering and UI.
     */
    public final void startLoader() {
        // Any previous executor is replaced here without being shut down. Callers pair this with
        // shutdownLoader: onResume with onPause, forceResume with forcePause, and the two halves
        // of changeMode.
        this.executorLock.lock();
        try {
            this.loaderExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable);
                    thread.setPriority(Thread.MIN_PRIORITY);
                    return thread;
                }
            });
        } finally {
            this.executorLock.unlock();
        }
    }

    /**
     * シンプルビューのペインを読み込む.
     *
     * @param page ページ
     * @param isSync 呼び出し元のスレッドで読み込むかどうか
     * @param commonPaneOnly 共通ペインの読み込み時のみ処理するかどうか
     */
    public final void requestSimpleView(int page, boolean isSync, boolean commonPaneOnly) {
        // Returns at once while suspended or while a load holds the loader slot. While
        // loadingCommonPane is set and native still reports a common pane pending, loader type 2
        // loads it; once native reports none, the flag is cleared and this call loads nothing, so
        // the next call moves on to page panes (type 0).
        MgvGLSurfaceView.readLock.lock();
        try {
            if (this.suspended.get()) {
                return;
            }

            if (!this.loaderRunning.get()) {
                int loaderType;
                if (this.loadingCommonPane) {
                    if (!MGNativeManager.nativeIsLoadingCommonPane()) {
                        this.loadingCommonPane = false;
                        return;
                    }
                    loaderType = 2;
                } else {
                    loaderType = 0;
                }

                // commonPaneOnly lets onSurfaceCreated preload the common panes of pages 0 and 1
                // without starting a page load.
                if (commonPaneOnly && loaderType != 2) {
                    return;
                }

                // メモリ不足の場合はネイティブに通知する
                if (this.activity.isLowMemory()) {
                    // Under low memory nothing is loaded; native is told the free memory and the
                    // threshold in KiB, so 262144000 bytes free become 256000.
                    ActivityManager.MemoryInfo mi = this.activity.getMemoryInfo();
                    MGNativeManager.nativeNotifyLowMemory((int) (mi.availMem / 1024L), (int) (mi.threshold / 1024L));
                } else {
                    String path;
                    boolean isCommonPane;
                    if (loaderType == 0) {
                        // Image kind 1 is the large image and kind 2 the medium one, chosen by
                        // useLargeImage; a partial range maps the page first.
                        if (this.useLargeImage) {
                            path = this.activity.purchaseContentsManager.getPageFilePath(page, 1);
                        } else {
                            path = this.activity.purchaseContentsManager.getPageFilePath(page, 2);
                        }
                        if (this.activity.pageManager.isPermissionLookInside()) {
                            int contentPage = this.activity.pageManager.convertLookInsideLoadPage(page);
                            new String("");
                            path = this.useLargeImage
                                    ? this.activity.purchaseContentsManager.getPageFilePath(contentPage, 1)
                                    : this.activity.purchaseContentsManager.getPageFilePath(contentPage, 2);
                        }
                        isCommonPane = false;
                    } else {
                        // Only page 1 can have a common-pane file (kind 3). Every other page, and
                        // page 1 without that file, gets an empty path, which loader type 2
                        // replaces with a bundled image: loading_* for page 0 and dummy_*
                        // otherwise, each in the large or middle size.
                        if (page == 1) {
                            path = this.activity.purchaseContentsManager.getPageFilePath(page, 3);
                            if (!this.activity.fileManager.fileExists(path)) {
                                path = new String("");
                            }
                        } else {
                            path = new String("");
                        }
                        isCommonPane = true;
                    }

                    // A streaming page pane not yet registered is parked on pageStreamingObserver
                    // through loader type 6 without taking the loader slot. Common panes never
                    // take this path.
                    if (this.activity.streaming) {
                        if (loaderType == 0 && path != null && !isCommonPane && !this.activity.registerRecentFile(path)) {
                            this.executeLoader(new MgvLoader(page, 6, path));
                            return;
                        }
                    }

                    if (path == null) {
                        return;
                    }

                    // A named file that is missing is reported to native with the last argument
                    // true, and no load starts. An empty path, which is a common-pane placeholder,
                    // or an existing file is loaded.
                    if (path.length() != 0 && !this.activity.fileManager.fileExists(path)) {
                        MGNativeManager.nativeReceiveRequestSimpleView(page, isCommonPane, true);
                    } else {
                        this.loaderRunning.set(true);
                        MGNativeManager.nativeReceiveRequestSimpleView(page, isCommonPane, false);
                        MgvLoader loader = new MgvLoader(page, loaderType, path);
                        // A synchronous load runs on the caller's thread, taking the read lock
                        // again, and then waits for native to finish with the encrypted pane
                        // before returning.
                        if (isSync) {
                            loader.run();
                            MGNativeManager.nativeWaitPaneEncryptedFinished();
                        } else {
                            this.executeLoader(loader);
                        }
                    }
                }
            }
        } finally {
            MgvGLSurfaceView.readLock.unlock();
        }
    }

    /**
     * Stores the page under its storage index; getResumePage converts it back.
     */
    public void saveCurrentPage(int page) {
        this.saveResumePage(page, this.activity.purchaseContentsManager.toStorageIndex(page));
    }

    /**
     * Clears suspended under the write lock, then reloads through the activity's initContent. A
     * failure finishes the activity; on success message 9 redraws 50 ms later.
     */
    public final void resumeFromSuspend() {
        MgvGLSurfaceView.writeLock.lock();
        this.suspended.set(false);
        MgvGLSurfaceView.writeLock.unlock();
        if (!this.activity.initContent()) {
            this.activity.finish();
            return;
        }
        this.handler.resendMessage(9, 50);
    }

    /**
     * Reads the flag without the read lock, unlike isSuspended.
     */
    public boolean isActive() {
        return !this.suspended.get();
    }

    /**
     * Drops the touch messages still queued (move, up, fling, taps), so a gesture begun before a
     * menu action does not act after it.
     */
    public void cancelPendingOperation() {
        this.handler.removePending(2);
        this.handler.removePending(3);
        this.handler.removePending(4);
        this.handler.removePending(5);
        this.handler.removePending(7);
        this.handler.removePending(8);
    }

    /** Stops highlighting the layer items of the page. */
    public void clearSelection() {
        this.activity.viewManager.getLayerView().hideIndicator();
    }

    /**
     * Loads the index pane, or the index title pane while native says it is loading one (loader
     * types 4 and 5). When streaming and the file is not registered, native is told of the request
     * and loader type 10 or 9 parks it on pageStreamingObserver as request type 4 or 5, without
     * taking the loader slot.
     */
    public final void requestIndexView(int page) {
        MgvGLSurfaceView.readLock.lock();
        try {
            if (this.suspended.get()) {
                return;
            }

            if (!this.loaderRunning.get()) {
                String path;
                int loaderType;
                if (MGNativeManager.nativeIsLoadingIndexTitlePane()) {
                    path = this.activity.purchaseContentsManager.getIndexTitlePath(page);
                    loaderType = 5;
                } else {
                    loaderType = 4;
                    path = this.activity.purchaseContentsManager.getIndexPath(page);
                }
                if (this.activity.streaming && !this.activity.registerRecentFile(path)) {
                    MGNativeManager.nativeReceiveRequestIndexView(page);
                    int streamingType = loaderType == 5 ? 9 : 10;
                    this.executeLoader(new MgvLoader(page, streamingType, path));
                    return;
                }
                this.activity.fileManager.fileExists(path);
                this.loaderRunning.set(true);
                MGNativeManager.nativeReceiveRequestIndexView(page);
                this.executeLoader(new MgvLoader(page, loaderType, path));
            }
        } finally {
            MgvGLSurfaceView.readLock.unlock();
        }
    }

    /**
     * Queues under executorLock. If the executor is already shut down, the load is dropped and
     * loaderRunning, which the request method set, is cleared so later requests are not blocked.
     */
    public final void executeLoader(MgvLoader loader) {
        this.executorLock.lock();
        try {
            if (this.loaderExecutor.isShutdown()) {
                this.loaderRunning.set(false);
            } else {
                this.loaderExecutor.execute(loader);
            }
        } finally {
            this.executorLock.unlock();
        }
    }

    /**
     * Only the storage index is stored, as the page number; the other fields are -1 or null. The
     * target is the database, or the activity's in-memory copy for PPV content.
     */
    public void saveResumePage(int page, int storageIndex) {
        MGDatabaseManager.ResumePageData resumeData = new MGDatabaseManager.ResumePageData(storageIndex, -1, -1, -1, null);
        MGViewerActivity activity = this.activity;
        if (activity.normalContent) {
            ViewerUtil.saveResumePageData(activity.databaseManager, activity.lookInside, this.activity.contentId, resumeData);
        } else {
            activity.resumePageData = resumeData;
        }
    }

    /**
     * Hands over to a new viewer. The end function is dropped, this viewer is released (page
     * saved, window finalized), and the new viewer is started from the online contents list entry.
     * When no entry is found nothing is started, but the activity still finishes.
     */
    private void openOtherViewer(String contentId, Bundle args) {
        this.endFunction = null;
        this.releaseViewer();
        MGOnlineContentsListItem item = MGContentsManager.findItem(contentId);
        if (item != null) {
            MGViewerActivity activity = this.activity;
            ViewerStarter.startViewer(activity, item, args, activity.databaseManager, activity.purchaseContentsManager);
        }
        this.otherViewerOpened = true;
        this.activity.finish();
    }

    /**
     * コンテンツデータをセットする. 鍵を順に試し、失敗した場合は次の鍵で再試行する
     */
    public final void setContent(int totalPage, int spreadIndex, int coverType, int imageWidth, int imageHeight,
            int largeWidth, int largeHeight, byte[] bookKey, byte[] deviceKey, byte[] prevDeviceKey) {
        boolean isSet = nativeSetContent(totalPage, spreadIndex, coverType, imageWidth, imageHeight,
                largeWidth, largeHeight, bookKey, new byte[0]);
        if (!isSet) {
            isSet = nativeSetContent(totalPage, spreadIndex, coverType, imageWidth, imageHeight,
                    largeWidth, largeHeight, bookKey, deviceKey);
        }
        if (!isSet && prevDeviceKey != null) {
            nativeSetContent(totalPage, spreadIndex, coverType, imageWidth, imageHeight,
                    largeWidth, largeHeight, bookKey, prevDeviceKey);
        }
    }

    /**
     * Sets up native GL for a surface of the given size; onSurfaceCreated calls it with the view's
     * size.
     */
    public final native void nativeGLInitialize(int width, int height);

    /**
     * onSurfaceChanged calls it on every size report, changed or not.
     */
    public final native void nativeGLResize(int width, int height);

    /**
     * Display mode of the native engine. Mode 1 makes wide loaders also fill the paired page and
     * widens isCurrentPageRequest to the next page.
     */
    public native int nativeGetDisplayMode();

    /**
     * Page whose simple-view pane native wants next, or -1 for none.
     */
    public final native int nativeGetRequestSimpleView();

    /**
     * Page whose wide-view pane native wants next, or -1 for none.
     */
    public final native int nativeGetRequestWideView();

    /**
     * Runs one native step and returns the wait before the next frame: Integer.MAX_VALUE schedules
     * none, 0 becomes 20 ms, and any other value is the delay in milliseconds.
     */
    public final native int nativeLoop();

    /**
     * コンテンツデータをセットする
     */
    public final native boolean nativeSetContent(int totalPage, int spreadIndex, int coverType, int imageWidth,
            int imageHeight, int largeWidth, int largeHeight, byte[] bookKey, byte[] deviceKey);

    /**
     * 複数ファイルのコンテンツデータをセットする
     */
    public final native boolean nativeSetContent(int[] filePageData, int totalPage, int spreadIndex, int coverType,
            int imageWidth, int imageHeight, int largeWidth, int largeHeight, byte[] bookKey, byte[] deviceKey);

    /**
     * Passes a touch action and two values to native. GLHandler sends actions 1, 2, 3, 7 and 8
     * with coordinates, and action 4 with a page and a fling velocity.
     */
    public final native void nativeSetMouseEvent(int action, int x, int y);

    /**
     * Only finalizeWindow calls it, under the write lock.
     */
    public final native void nativeWindowFinalize();

    /**
     * Only initializeWindow calls it, under the write lock.
     */
    public final native void nativeWindowInitialize(int width, int height);

    /**
     * Holds at most one pending streaming request: path, page and request type. A loader records
     * the request; when the activity's streaming observable notifies and the file now registers as
     * recent, the request is cleared and message 9 redraws 50 ms later.
     */
    private class StreamingDataSetObserver extends DataSetObserver {
        /**
         * A null path, or -1 in page or requestType, means no request is pending.
         */
        public String path = null;
        public int page = -1;
        public int requestType = -1;

        public StreamingDataSetObserver() {}

        /**
         * Ignores a request equal to the pending one; otherwise it replaces it and keeps its own
         * copy of the path.
         */
        public synchronized void setRequest(String path, int page, int requestType) {
            if (this.page == page && this.path != null && this.path.equals(path) && this.requestType == requestType) {
                return;
            }
            this.path = new String(path);
            this.page = page;
            this.requestType = requestType;
        }

        /**
         * Acts only on a complete request, while not suspended, and once registerRecentFile
         * accepts the path; until then the request stays for the next notification. For a wide
         * request (type 1) native is told that the page's pane changed.
         */
        @Override
        public synchronized void onChanged() {
            if (this.path != null && this.page != -1 && this.requestType != -1 && !suspended.get()
                    && activity.registerRecentFile(this.path)) {
                MgvGLSurfaceView.readLock.lock();
                try {
                    if (!windowInitialized.get()) {
                        return;
                    }
                    if (this.requestType == 1) {
                        MGNativeManager.notifyUpdateWidePane(this.page);
                    }
                    this.path = null;
                    this.page = -1;
                    this.requestType = -1;
                    MgvGLSurfaceView.this.handler.resendMessage(9, 50);
                } finally {
                    MgvGLSurfaceView.readLock.unlock();
                }
            }
        }
    }

    /** 別スレッド実行タスク */
    private class MgvLoader implements Runnable {
        /**
         * One pane load, run on the loader executor or directly by a synchronous
         * requestSimpleView. Types 0 to 5 read a file and hand it to native as a simple, wide,
         * common, slide, index or index title pane. Types 6 and 8 to 10 only record a streaming
         * request. Type 7 shows a placeholder for a streaming wide pane and records it.
         */
        public final int page;
        public final int type;
        public String path;

        public MgvLoader(int page, int type, String filePath) {
            this.page = page;
            this.type = type;
            this.path = new String(filePath);
        }

        @Override
        public void run() {
            // The read lock is held for the whole run, so the window cannot be finalized mid-load.
            // When the window is gone or the viewer suspended, nothing loads and the slot is
            // freed. A case that breaks out of the switch because a file fails checkContentFile
            // ends at the finishLoading after it, which frees the slot without setting a pane. The
            // path is cleared in the finally block.
            MgvGLSurfaceView.getReadLock().lock();
            try {
                if (windowInitialized.get() && !suspended.get()) {
                    switch (this.type) {
                        case 0: {
                            if (!activity.checkContentFile(this.path)) {
                                break;
                            }
                            MGNativeManager.setSimplePaneEncrypted(activity.fileManager.readFileBytes(this.path), this.page);
                            finishLoading();
                            return;
                        }
                        case 1: {
                            // A disabled page loads nothing, neither its own pane nor its pair.
                            if (!activity.pageManager.isDisablePage(this.page)) {
                                // An empty path, set by requestWideView when neither the page file
                                // nor the fallback exists, loads the unencrypted dummy_large asset
                                // instead.
                                if (this.path.length() == 0) {
                                    String filePath = activity.purchaseContentsManager.getAssetPath("dummy_large", false);
                                    FileInputStream is = null;
                                    BufferedInputStream bis = null;
                                    try {
                                        is = new FileInputStream(filePath);
                                        bis = new BufferedInputStream(is);
                                        MGNativeManager.setWidePane(activity.fileManager.readAll(bis), this.page);
                                    } finally {
                                        if (bis != null) {
                                            try {
                                                bis.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        if (is != null) {
                                            try {
                                                is.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                } else {
                                    if (!activity.checkContentFile(this.path)) {
                                        break;
                                    }
                                    MGNativeManager.setWidePaneEncrypted(activity.fileManager.readFileBytes(this.path), this.page);
                                }
                            }

                            // 見開きの場合は隣のページも読み込む
                            if (1 == nativeGetDisplayMode() && !activity.pageManager.isDisablePage(this.page)) {
                                // In display mode 1 the pair page is loaded too and stored at page
                                // + 1. Its file goes through the same fallback chain, checked with
                                // registerRecentFile rather than fileExists. If the pair file
                                // fails checkContentFile, the first pane stays set.
                                int pairPage = activity.pageManager.getPairPage(this.page);
                                this.path = activity.purchaseContentsManager.getPageFilePath(pairPage, 1);
                                if (!activity.registerRecentFile(this.path)) {
                                    this.path = activity.purchaseContentsManager.getFallbackPagePath();
                                    if (!activity.registerRecentFile(this.path)) {
                                        this.path = new String("");
                                    }
                                }
                                if (this.path.length() == 0) {
                                    String filePath = activity.purchaseContentsManager.getAssetPath("dummy_large", false);
                                    FileInputStream is2 = null;
                                    BufferedInputStream bis2 = null;
                                    try {
                                        is2 = new FileInputStream(filePath);
                                        bis2 = new BufferedInputStream(is2);
                                        MGNativeManager.setWidePane(activity.fileManager.readAll(bis2), this.page + 1);
                                    } finally {
                                        if (bis2 != null) {
                                            try {
                                                bis2.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        if (is2 != null) {
                                            try {
                                                is2.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                } else {
                                    if (!activity.checkContentFile(this.path)) {
                                        break;
                                    }
                                    MGNativeManager.setWidePaneEncrypted(activity.fileManager.readFileBytes(this.path), this.page + 1);
                                }
                            }
                            finishLoading();
                            return;
                        }
                        case 2: {
                            if (this.path.length() == 0) {
                                String filePath;
                                // Page 0 gets the loading image and other pages the dummy image,
                                // in the large or middle size to match useLargeImage.
                                if (this.page == 0) {
                                    filePath = useLargeImage
                                            ? activity.purchaseContentsManager.getAssetPath("loading_large", false)
                                            : activity.purchaseContentsManager.getAssetPath("loading_middle", false);
                                } else {
                                    filePath = useLargeImage
                                            ? activity.purchaseContentsManager.getAssetPath("dummy_large", false)
                                            : activity.purchaseContentsManager.getAssetPath("dummy_middle", false);
                                }
                                FileInputStream is = null;
                                BufferedInputStream bis = null;
                                try {
                                    is = new FileInputStream(filePath);
                                    bis = new BufferedInputStream(is);
                                    // readFully can return null here, in which case no common
                                    // pane is set.
                                    byte[] nativeData = activity.fileManager.readFully(bis, bis.available());
                                    if (nativeData != null) {
                                        MGNativeManager.setCommonPane(nativeData, this.page);
                                    }
                                } finally {
                                    if (bis != null) {
                                        try {
                                            bis.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (is != null) {
                                        try {
                                            is.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } else {
                                if (!activity.checkContentFile(this.path)) {
                                    break;
                                }
                                MGNativeManager.setCommonPaneEncrypted(activity.fileManager.readFileBytes(this.path), this.page);
                            }
                            finishLoading();
                            return;
                        }
                        case 3: {
                            if (!activity.checkContentFile(this.path)) {
                                break;
                            }
                            MGNativeManager.setSlidePaneEncrypted(activity.fileManager.readFileBytes(this.path), this.page);
                            finishLoading();
                            return;
                        }
                        case 4: {
                            if (!activity.checkContentFile(this.path)) {
                                break;
                            }
                            MGNativeManager.nativeSetIndexPaneEncrypted(activity.fileManager.readFileBytes(this.path), this.page);
                            finishLoading();
                            return;
                        }
                        case 5: {
                            if (!activity.checkContentFile(this.path)) {
                                break;
                            }
                            MGNativeManager.nativeSetIndexTitlePaneEncrypted(activity.fileManager.readFileBytes(this.path), this.page);
                            finishLoading();
                            return;
                        }
                        case 6: {
                            // Only the request is recorded, as type 0. This load never took the
                            // slot, so finishLoading is not called. The observer may have been
                            // unregistered meanwhile, hence the null check on a local copy.
                            StreamingDataSetObserver streamingObserver = pageStreamingObserver;
                            if (streamingObserver != null) {
                                streamingObserver.setRequest(this.path, this.page, 0);
                            }
                            return;
                        }
                        case 7: {
                            // ストリーミング中のページはロード画像を表示しておく
                            boolean outOfRange = activity.pageManager.isDisablePage(this.page);
                            String originalPath = this.path;
                            if (!outOfRange) {
                                FileInputStream is = null;
                                BufferedInputStream bis = null;
                                try {
                                    String filePath = activity.purchaseContentsManager.getAssetPath("loading_large", false);
                                    is = new FileInputStream(filePath);
                                    bis = new BufferedInputStream(is);
                                    MGNativeManager.setWidePane(activity.fileManager.readFully(bis, bis.available()), this.page);
                                } finally {
                                    if (bis != null) {
                                        try {
                                            bis.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (is != null) {
                                        try {
                                            is.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

                            // In display mode 1 the pair gets a placeholder if its file is not
                            // registered yet, and its real file otherwise. For example, page 6
                            // streaming with its pair's file present sets a placeholder at 6 and
                            // the real pane at 7, requests access for page 6's file, and parks
                            // page 6's path on wideStreamingObserver.
                            String historyPath = originalPath;
                            if (1 == nativeGetDisplayMode() && !activity.pageManager.isDisablePage(this.page)) {
                                int pairPage = activity.pageManager.getPairPage(this.page);
                                String pairPath = activity.purchaseContentsManager.getPageFilePath(pairPage, 1);
                                if (!activity.registerRecentFile(pairPath)) {
                                    FileInputStream is2 = null;
                                    BufferedInputStream bis2 = null;
                                    try {
                                        String filePath = activity.purchaseContentsManager.getAssetPath("loading_large", false);
                                        is2 = new FileInputStream(filePath);
                                        bis2 = new BufferedInputStream(is2);
                                        MGNativeManager.setWidePane(activity.fileManager.readFully(bis2, bis2.available()),
                                                this.page + 1);
                                    } finally {
                                        if (bis2 != null) {
                                            try {
                                                bis2.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        if (is2 != null) {
                                            try {
                                                is2.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    historyPath = pairPath;
                                } else {
                                    if (!activity.checkContentFile(pairPath)) {
                                        break;
                                    }
                                    MGNativeManager.setWidePaneEncrypted(activity.fileManager.readFileBytes(pairPath), this.page + 1);
                                }
                            }
                            // Only one path gets an access request: the pair's when it is missing
                            // too, otherwise this page's. The observer always waits for this
                            // page's path, as request type 1.
                            activity.downloadServiceManager.requestFileAccess(activity.contentId, historyPath, false);
                            StreamingDataSetObserver streamingObserver = wideStreamingObserver;
                            if (streamingObserver != null) {
                                streamingObserver.setRequest(this.path, this.page, 1);
                            }
                            finishLoading();
                            return;
                        }
                        case 8: {
                            // This and the next two cases only record the request, with types 3, 5
                            // and 4. Each equals the loader type that the non-streaming path uses
                            // for the same pane, just as 0 does for case 6 and 1 for case 7.
                            StreamingDataSetObserver streamingObserver = pageStreamingObserver;
                            if (streamingObserver != null) {
                                streamingObserver.setRequest(this.path, this.page, 3);
                            }
                            return;
                        }
                        case 9: {
                            StreamingDataSetObserver streamingObserver = pageStreamingObserver;
                            if (streamingObserver != null) {
                                streamingObserver.setRequest(this.path, this.page, 5);
                            }
                            return;
                        }
                        case 10: {
                            StreamingDataSetObserver streamingObserver = pageStreamingObserver;
                            if (streamingObserver != null) {
                                streamingObserver.setRequest(this.path, this.page, 4);
                            }
                            return;
                        }
                        default:
                            return;
                    }
                    finishLoading();
                } else {
                    // Nothing was loaded, so only the slot is freed.
                    loaderRunning.set(false);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                this.path = null;
                MgvGLSurfaceView.getReadLock().unlock();
            }
        }
    }

    /**
     * Runs on the GL thread. Every callback takes the read lock and then renderLock, and does
     * nothing before initializeWindow, so native calls never overlap the main thread's handler
     * messages or a window teardown.
     */
    private class MgvRenderer implements GLSurfaceView.Renderer {
        /**
         * Last size passed to onSurfaceChanged; a repeat of the same size skips the layer reset.
         */
        public int lastWidth;
        public int lastHeight;
        /**
         * Set by surface creation or a resize and cleared at the end of the next frame, which lets
         * that frame report streaming page access even without a page or mode change.
         */
        public boolean surfaceUpdated = false;
        /**
         * Two-frame handshakes: the first frame that meets the condition sets the flag and asks
         * for a quick next frame, and the following frame acts and clears it.
         */
        public boolean layerOnloadRequested = false;
        public boolean layerWakeUpRequested = false;

        public MgvRenderer() {}

        /**
         * Each frame runs a native step, reacts to page and view-mode changes, starts the pane
         * load native asks for in the current mode, reports streaming access and schedules the
         * next frame through the handler, because the render mode only draws on request.
         */
        @Override
        public void onDrawFrame(GL10 gl) {
            MgvGLSurfaceView.readLock.lock();
            try {
                if (!windowInitialized.get()) {
                    return;
                }
                renderLock.lock();
                try {
                    int nextWait = nativeLoop();
                    int currentPage = MGNativeManager.nativeGetCurrentPage();
                    int previousMode = viewMode;
                    viewMode = MGNativeManager.nativeGetViewMode();
                    int requestedPage = -2;

                    boolean pageChanged;
                    // The first frame after setContents (-2) shows the toolbar and the tap-area
                    // indicator, passing whether the stored flag was still true (it defaults to
                    // true) and then storing false. Any later page change hides the toolbar.
                    if (lastDrawnPage != currentPage) {
                        // 最初のフレームの場合
                        if (lastDrawnPage == -2) {
                            activity.viewManager.showToolbar();
                            // Posted to the main-thread handler, since views may only be changed
                            // on the UI thread and this runs on the GL thread.
                            MgvGLSurfaceView.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Config config = Config.getInstance();
                                    boolean isFirst = config.getBoolean("comic_show_tap_page_move_area_indicator",
                                            Boolean.valueOf(true));
                                    activity.showTapIndicator(isFirst);
                                    config.putBoolean("comic_show_tap_page_move_area_indicator", Boolean.valueOf(false));
                                }
                            });
                        } else {
                            activity.viewManager.hideToolbar();
                        }
                        activity.purchaseContentsManager.onPageChanged(currentPage, lastDrawnPage);
                        activity.viewManager.getLayerView().changePage(currentPage);
                        lastDrawnPage = currentPage;
                        pageChanged = true;
                    } else {
                        pageChanged = false;
                    }

                    boolean modeChanged;
                    // Only the first matching transition acts. Leaving mode 1 sends command 8;
                    // leaving 8 resumes reading and redraws; 2 to 0 moves the layers unless the
                    // page change above already did; 5 to 0 resumes an inline video; 4 to 1 hides
                    // the toolbar; for any new mode other than 6, leaving 10 reapplies rotation
                    // and 9 to 7 sends command 21.
                    if (previousMode != viewMode) {
                        if (1 == previousMode) {
                            activity.viewManager.sendCommand(8, 0);
                        } else if (8 == previousMode) {
                            activity.purchaseContentsManager.resumeReading();
                            MgvGLSurfaceView.this.handler.resetPage();
                        } else if (2 == previousMode && viewMode == 0) {
                            if (!pageChanged) {
                                activity.viewManager.getLayerView().changePage(currentPage);
                            }
                        } else if (5 == previousMode && viewMode == 0) {
                            MgvGLSurfaceView.this.handler.resumeInlineVideo();
                            activity.viewManager.hideToolbar();
                        } else if (4 == previousMode && 1 == viewMode) {
                            activity.viewManager.hideToolbar();
                        } else if (6 != viewMode) {
                            if (10 == previousMode) {
                                activity.applyRotation();
                            } else if (9 == previousMode && 7 == viewMode) {
                                activity.viewManager.sendCommand(21, 0);
                            }
                        }
                        modeChanged = true;
                    } else {
                        modeChanged = false;
                    }

                    // Each mode polls the matching native request and starts the load: 0 and 2 the
                    // simple view, 1 and 4 the wide view, 7 and 9 the slide view, 10 to 12 the
                    // index. Other modes request nothing, and requestedPage stays -2.
                    if (viewMode == 0) {
                        requestedPage = nativeGetRequestSimpleView();
                        if (-1 != requestedPage) {
                            requestSimpleView(requestedPage, false, false);
                        }
                        // Layer handshake in mode 0, once the layers are ready and interaction is
                        // off: a frame that finds onload available sets both flags, and the next
                        // frame dispatches ONLOAD, wakes the native layers and enables
                        // interaction. nextWait 0 makes each step follow 20 ms later.
                        if (activity.viewManager.getLayerView().isLayersReady()) {
                            if (this.layerOnloadRequested) {
                                this.layerOnloadRequested = false;
                                activity.viewManager.getLayerView().dispatchLayerEvent(MGLayerView.MGV_LAYERVIEW_EVENTTYPE_ONLOAD, null);
                                nextWait = 0;
                            } else if (!activity.viewManager.getLayerView().isInteractionEnabled()
                                    && MGNativeManager.nativeIsAvailableLayerOnload(currentPage)) {
                                this.layerOnloadRequested = true;
                                nextWait = 0;
                            }
                            if (this.layerWakeUpRequested) {
                                this.layerWakeUpRequested = false;
                                MGNativeManager.nativeLayerViewWakeUp();
                                activity.viewManager.getLayerView().enableInteraction();
                                nextWait = 0;
                            } else if (!activity.viewManager.getLayerView().isInteractionEnabled()) {
                                this.layerWakeUpRequested = true;
                                nextWait = 0;
                            }
                        }
                    } else if (2 == viewMode) {
                        requestedPage = nativeGetRequestSimpleView();
                        if (-1 != requestedPage) {
                            requestSimpleView(requestedPage, false, false);
                        }
                    } else if (4 != viewMode && 1 != viewMode) {
                        if (7 != viewMode && 9 != viewMode) {
                            if (10 == viewMode || 11 == viewMode || 12 == viewMode) {
                                requestedPage = MGNativeManager.nativeGetRequestIndexView();
                                if (-1 != requestedPage) {
                                    requestIndexView(requestedPage);
                                }
                            }
                        } else {
                            requestedPage = MGNativeManager.nativeGetRequestSlideView();
                            if (-1 != requestedPage) {
                                requestSlideView(requestedPage);
                            }
                        }
                    } else {
                        requestedPage = nativeGetRequestWideView();
                        if (-1 != requestedPage) {
                            requestWideView(requestedPage);
                        }
                    }

                    // 閲覧履歴の保存
                    if (activity.streaming && (pageChanged || modeChanged || this.surfaceUpdated)
                            && viewMode == 0) {
                        // While streaming in mode 0, a page, mode or surface change reports access
                        // to the shown page's file. When the pending simple request is for the
                        // page on screen, its page is used: in display mode 1 with page 4 shown
                        // and page 5 requested, page 5's file is reported.
                        if (isCurrentPageRequest(requestedPage)) {
                            currentPage = requestedPage;
                        }
                        int contentPage = activity.pageManager.isPermissionLookInside()
                                ? activity.pageManager.convertLookInsideLoadPage(currentPage)
                                : currentPage;
                        // Same image kinds as requestSimpleView: 1 for large, 2 for medium.
                        int imageType = !useLargeImage ? 2 : 1;
                        String filepath = activity.purchaseContentsManager.getPageFilePath(contentPage, imageType);
                        activity.downloadServiceManager.requestFileAccess(activity.contentId, filepath, false);
                    }

                    // 次の描画が呼ばれる時間を設定
                    if (Integer.MAX_VALUE != nextWait) {
                        // A zero wait still leaves 20 ms between frames: nextWait 0 schedules
                        // message 1 in 20 ms, and nextWait 100 schedules it in 100 ms.
                        int delay = nextWait == 0 ? 20 : nextWait;
                        MgvGLSurfaceView.this.handler.requestFrame(delay, false);
                    }
                    this.surfaceUpdated = false;
                } finally {
                    renderLock.unlock();
                }
            } finally {
                MgvGLSurfaceView.readLock.unlock();
            }
        }

        /**
         * Resizes native GL on every call. Only a real size change resets the layers, turns
         * interaction off for the frame handshake to turn back on, and queues message 19 to update
         * pages and restore a page view. One native step then runs at once. With
         * waitingForOrientation set, the first size whose orientation matches the activity's
         * screen clears it and queues message 32; a 1920x1080 surface matches a screen reporting
         * 1920 wide and 1080 high.
         */
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            MgvGLSurfaceView.readLock.lock();
            try {
                if (!windowInitialized.get()) {
                    return;
                }
                renderLock.lock();
                try {
                    nativeGLResize(width, height);
                    if (this.lastWidth != width || this.lastHeight != height) {
                        this.lastWidth = width;
                        this.lastHeight = height;
                        if (activity.viewManager.hasLayerView()) {
                            activity.viewManager.getLayerView().resetLayers();
                            activity.viewManager.getLayerView().disableInteraction();
                        }
                        MgvGLSurfaceView.this.handler.resendMessage(19, 0);
                    }
                    nativeLoop();
                    if (waitingForOrientation && (height < width)
                            == (activity.getScreenHeight() < activity.getScreenWidth())) {
                        waitingForOrientation = false;
                        MgvGLSurfaceView.this.handler.resendMessage(32, 0);
                    }
                    this.surfaceUpdated = true;
                } finally {
                    renderLock.unlock();
                }
            } finally {
                MgvGLSurfaceView.readLock.unlock();
            }
        }

        /**
         * A new GL context needs native GL set up again at the view's current size. With contents
         * loaded, the common panes of pages 0 and 1 are requested synchronously on this thread,
         * before any frame is drawn; loadingCommonPane is set first so that requestSimpleView
         * picks loader type 2.
         */
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            MgvGLSurfaceView.readLock.lock();
            try {
                if (!windowInitialized.get()) {
                    return;
                }
                renderLock.lock();
                try {
                    nativeGLInitialize(MgvGLSurfaceView.this.getWidth(), MgvGLSurfaceView.this.getHeight());
                    if (activity.purchaseContentsManager != null && activity.purchaseContentsManager.hasContentsInfo()) {
                        loadingCommonPane = true;
                        requestSimpleView(0, true, true);
                        requestSimpleView(1, true, true);
                    }
                    this.surfaceUpdated = true;
                } finally {
                    renderLock.unlock();
                }
            } finally {
                MgvGLSurfaceView.readLock.unlock();
            }
        }
    }

    /**
     * UIスレッドでViewerのイベントを処理するHandler.
     */
    public class GLHandler extends Handler {
        /**
         * Arguments of the pending slide request (message 31), passed to native in this order.
         */
        public int slideArg1;
        public int slideArg2;
        public int slideArg3;
        public int slideArg4;
        public int slideArg5;
        public int slideArg6;
        public int slideArg7;
        public boolean slideFlag;
        public String linkUrl;
        public int linkType;
        public String phoneUri;
        public int tapEventX;
        public int tapEventY;
        public boolean frameForce;
        public int moveX;
        public int moveY;
        public int flingPage;
        public int flingVelocity;
        public int upX;
        public int upY;
        public int downX;
        public int downY;
        public int tapX;
        public int tapY;
        public int requestedViewMode;
        public int keyCode;
        public int commandArg;
        public int videoX;
        public int videoY;
        public int videoWidth;
        public int videoHeight;
        public boolean videoAbsoluteX;
        public boolean videoControllable;
        public String videoFileName;
        public String subtitleFileName;
        public int playMode;
        public boolean inlineVideo;
        public int defaultMode = 0;
        /**
         * Store screen types checked by openStore; only storeDetailType and storeSearchType open a
         * screen.
         */
        public int storeDefaultType = 0;
        public int storeDetailType = 1;
        public int storeSearchType = 2;
        public boolean inlineVideoShowing = false;
        /**
         * Page of the page view hidden by surfaceChanged, which message 19 reopens; -1 for none.
         */
        public int pendingRestorePage = -1;
        /**
         * Dialog data waiting for message 40 or 41; cleared once an EndFunction or Enquete is
         * built from it.
         */
        public EndFunction.EnqueteDlgInfo enqueteDlgInfo = null;
        public EndFunction.EndFunctionDlgInfo endFunctionDlgInfo = null;
        public String openContentId = null;
        public int requestedPage = -1;
        public String openPage = null;
        public int storeType = -1;
        public String storeParam = null;
        public String tweetText = null;
        public boolean updatePageIndicator = false;
        public boolean purchaseFull = false;
        public MGPurchaseContentsManager.PurchaseProcess purchaseProcess = null;
        /** The view this handler drives. */
        public final MgvGLSurfaceView outer = MgvGLSurfaceView.this;

        /**
         * Each request method stores its arguments in fields and replaces any pending message with
         * the same what, so only the newest request of a kind runs, and it reads the fields as
         * they are when it runs. Since all requests of a kind share their fields, a newer request
         * also overwrites the arguments of one already queued.
         */
        public GLHandler(Looper looper) {
            super(looper);
        }

        /**
         * Every message runs under the read lock and renderLock. While the window is not
         * initialized or the viewer is suspended, messages are consumed without effect, not kept
         * for later.
         */
        @Override
        public void handleMessage(Message msg) {
            MgvGLSurfaceView.getReadLock().lock();
            try {
                if (windowInitialized.get() && !suspended.get()) {
                    renderLock.lock();
                    try {
                        switch (msg.what) {
                            // Draws and, on a page not handled yet, dismisses the end-function
                            // dialogs when the page is no longer the logical tail, closes the
                            // survey when it is no longer the logical head, offers the look-inside
                            // purchase when configured for SHOW_LAST_PAGE, and updates the menu
                            // page.
                            case 1: {
                                render(this.frameForce);
                                int currentPage = MGNativeManager.getCurrentPage();
                                if (currentPage != lastHandledPage) {
                                    lastHandledPage = currentPage;
                                    if (!activity.pageManager.isLogicalTailPage(currentPage, nativeGetDisplayMode())
                                            && endFunction != null
                                            && endFunction.canDismiss()
                                            && endFunction.isAnyDialogShowing()) {
                                        endFunction.dismissDialogs();
                                        endFunction = null;
                                    }
                                    if (!activity.pageManager.isLogicalHeadPage(currentPage, nativeGetDisplayMode())
                                            && enquete != null
                                            && enquete.canClose()
                                            && enquete.isShowing()) {
                                        enquete.dismissIfAllowed();
                                        enquete = null;
                                    }
                                    if (ViewerConfig.defaultShowEndFunctionDialogType
                                            == ViewerConfig.ShowEndFunctionDialogType.SHOW_LAST_PAGE) {
                                        showPurchaseIfNeeded(currentPage);
                                    }
                                    activity.viewManager.getMenuController().updatePage(currentPage);
                                }
                                break;
                            }
                            // Touch messages pass the stored values with native action codes: move
                            // 2, up 3, fling 4 (page and velocity), down 1, taps 7 and 8. Each one
                            // redraws.
                            case 2:
                                nativeSetMouseEvent(2, this.moveX, this.moveY);
                                render(false);
                                break;
                            case 3:
                                nativeSetMouseEvent(3, this.upX, this.upY);
                                render(false);
                                // An up also hides the layer selection indicator.
                                activity.viewManager.getLayerView().hideIndicator();
                                break;
                            case 4: {
                                nativeSetMouseEvent(4, this.flingPage, this.flingVelocity);
                                int currentPage = MGNativeManager.getCurrentPage();
                                activity.viewManager.getMenuController().updatePage(currentPage);
                                render(false);
                                break;
                            }
                            case 5:
                                nativeSetMouseEvent(1, this.downX, this.downY);
                                render(false);
                                break;
                            case 6:
                                MGNativeManager.nativeSetKeyEvent(6, SLIM.getFormatFlags(this.keyCode));
                                render(false);
                                break;
                            case 7:
                                nativeSetMouseEvent(7, this.tapX, this.tapY);
                                render(false);
                                break;
                            case 8:
                                nativeSetMouseEvent(8, this.tapX, this.tapY);
                                render(false);
                                break;
                            case 9:
                                render(false);
                                break;
                            // Before mode 6, the page is saved and pending contents requests are
                            // cleared when content is loaded, and the tutorial is hidden; before
                            // mode 10, the activity is locked to portrait. A mode change that
                            // native accepts forces a redraw, even in mode 6.
                            case 13:
                                if (6 == this.requestedViewMode) {
                                    if (activity.purchaseContentsManager.hasContentsInfo()) {
                                        saveCurrentPage(MGNativeManager.getCurrentPage());
                                        activity.purchaseContentsManager.clearRequests();
                                    }
                                    activity.viewManager.getLayerView().hideTutorial();
                                } else if (10 == this.requestedViewMode) {
                                    activity.setRequestedOrientation(1);
                                }
                                if (MGNativeManager.setViewMode(this.requestedViewMode)) {
                                    render(true);
                                }
                                break;
                            // Queued by changeMode after the window is rebuilt; like every
                            // message, it needs the window initialized.
                            case 14:
                                setContents();
                                break;
                            // After a resize, in portrait, an even pendingRestorePage first moves
                            // native to the page before it. The page view then reopens on
                            // pendingRestorePage - 1: single in portrait, spread in landscape for
                            // an even value, single for an odd one. So 4 in landscape opens the
                            // spread view on page 3, and 4 in portrait sets native page 3 and
                            // opens the single view on 3.
                            case 19:
                                activity.viewManager.onViewSizeChanged();
                                if (activity.purchaseContentsManager != null && activity.purchaseContentsManager.hasContentsInfo()) {
                                    if (this.pendingRestorePage > 0
                                            && activity.getScreenWidth() < activity.getScreenHeight()
                                            && this.pendingRestorePage % 2 == 0) {
                                        MGNativeManager.setCurrentPage(this.pendingRestorePage - 1);
                                    }
                                    int currentPage = MGNativeManager.getCurrentPage();
                                    activity.viewManager.getMenuController().updatePage(currentPage);
                                    activity.viewManager.getLayerView().changePage(currentPage);
                                    if (this.pendingRestorePage > 0) {
                                        if (activity.getScreenWidth() < activity.getScreenHeight()) {
                                            activity.viewManager.getSinglePageView().setPage(this.pendingRestorePage - 1);
                                            activity.viewManager.getSinglePageView().show(true);
                                        } else if (this.pendingRestorePage % 2 == 0) {
                                            activity.viewManager.getSpreadPageView().setPage(this.pendingRestorePage - 1);
                                            activity.viewManager.getSpreadPageView().show(true);
                                        } else {
                                            activity.viewManager.getSinglePageView().setPage(this.pendingRestorePage - 1);
                                            activity.viewManager.getSinglePageView().show(true);
                                        }
                                    }
                                    this.pendingRestorePage = -1;
                                }
                                break;
                            // Messages 23 to 25 all jump to commandArg, which sendNativeCommand
                            // sets.
                            case 23:
                                MGNativeManager.setCurrentPage(this.commandArg);
                                render(false);
                                break;
                            case 24:
                                MGNativeManager.setCurrentPage(this.commandArg);
                                render(false);
                                break;
                            case 25:
                                MGNativeManager.setCurrentPage(this.commandArg);
                                render(false);
                                break;
                            // Scroll keys hide the selection, scroll natively, update the menu
                            // page and redraw, then queue a fling for the new page with the layer
                            // view's default fling value.
                            case 26: {
                                activity.viewManager.getLayerView().hideIndicator();
                                MGNativeManager.nativeSimpleViewScrollLeft();
                                int currentPage = MGNativeManager.getCurrentPage();
                                activity.viewManager.getMenuController().updatePage(currentPage);
                                render(false);
                                sendFlingForPage(currentPage);
                                break;
                            }
                            case 27: {
                                activity.viewManager.getLayerView().hideIndicator();
                                MGNativeManager.nativeSimpleViewScrollRight();
                                int currentPage = MGNativeManager.getCurrentPage();
                                activity.viewManager.getMenuController().updatePage(currentPage);
                                render(false);
                                sendFlingForPage(currentPage);
                                break;
                            }
                            // Retries every 50 ms until no loader is running, since cleanUpAllPane
                            // refuses while one is.
                            case 28:
                                if (cleanUpAllPane()) {
                                    render(false);
                                    break;
                                }
                                resendMessage(28, 50);
                                break;
                            // In mode 1 the video becomes a native tap (action 8) at the video's
                            // display position, and inlineVideoShowing lets the 5 to 0 transition
                            // in onDrawFrame queue it again. In other modes the video activity
                            // starts.
                            case 29:
                                if (1 == viewMode) {
                                    this.inlineVideoShowing = true;
                                    int dispX = MGNativeManager.nativeTransformXCoordinateNative2Display(this.videoX);
                                    int dispY = MGNativeManager.nativeTransformYCoordinateNative2Display(this.videoY);
                                    nativeSetMouseEvent(8, dispX, dispY);
                                } else {
                                    activity.viewManager.hideToolbar();
                                    playVideo();
                                    this.inlineVideoShowing = false;
                                }
                                render(false);
                                break;
                            // Link clicks are reported to analytics first. Type 0 opens the
                            // viewer's web activity, type 2 the mini browser, and any other type
                            // an external ACTION_VIEW intent.
                            case 30:
                                sendLinkEvent(this.linkUrl);
                                if (this.linkType == 0) {
                                    openWebPage();
                                } else if (2 == this.linkType) {
                                    openMiniBrowser();
                                } else {
                                    openExternalLink();
                                }
                                render(false);
                                break;
                            // Starts slide mode with the arguments saved by setSlideContent.
                            case 31:
                                MGNativeManager.nativeSetSlideContent(this.slideArg1, this.slideArg2, this.slideArg3,
                                        this.slideFlag, this.slideArg4, this.slideArg5, this.slideArg6, this.slideArg7);
                                activity.viewManager.setSlideMode(true);
                                activity.viewManager.sendCommand(20, 0);
                                render(false);
                                break;
                            // Queued by onSurfaceChanged once the orientation matches; it calls
                            // the activity's onPause directly.
                            case 32:
                                activity.onPause();
                                break;
                            case 33:
                                render(false);
                                break;
                            case 34:
                                confirmDial();
                                render(false);
                                break;
                            // Contents requests are stopped before the activity reloads the
                            // viewer.
                            case 35:
                                activity.purchaseContentsManager.stopRequest();
                                activity.reloadViewer();
                                break;
                            case 38:
                                openSettings();
                                render(false);
                                break;
                            // Replays a stored tap as an ACTION_UP MotionEvent. When the layer
                            // view does not take the click and native finds no target page at its
                            // x (-1), the same tap is queued again with no delay.
                            case 39: {
                                MotionEvent ev = MotionEvent.obtain(SystemClock.uptimeMillis(),
                                        SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                                        this.tapEventX, this.tapEventY, 0);
                                if (!activity.viewManager.getLayerView().handleClick(ev)
                                        && -1 == MGNativeManager.nativeGetEventTargetPage((int) ev.getX())) {
                                    sendTapEvent(this.tapEventX, this.tapEventY, 0);
                                }
                                break;
                            }
                            // Builds the end-function dialog once, from the pending data, when
                            // both pieces are present. While the contents list is updating and the
                            // setting is SHOW_LAST_PAGE, an observer waits for the final list
                            // notification and posts showEndFunction with the same data; with any
                            // other setting nothing happens. The cancel listener brings the
                            // toolbar back and drops the dialog, so a later message 40 builds a
                            // new one.
                            case 40:
                                if (endFunction == null && this.endFunctionDlgInfo != null && this.enqueteDlgInfo != null) {
                                    if (activity.purchaseContentsManager.isUpdatingContents()) {
                                        if (ViewerConfig.defaultShowEndFunctionDialogType
                                                != ViewerConfig.ShowEndFunctionDialogType.SHOW_LAST_PAGE) {
                                            break;
                                        }
                                        // コンテンツリストの受信完了後に再表示する
                                        activity.purchaseContentsManager.addObserver(new Observer() {
                                            @Override
                                            public void update(Observable observable, Object data) {
                                                ObserverNotificationInfo info = (ObserverNotificationInfo) data;
                                                if (info.observerType
                                                        != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                                                    return;
                                                }
                                                if (!info.contentsListReceivedInfo.hasMore) {
                                                    activity.purchaseContentsManager.deleteObserver(this);
                                                    MgvGLSurfaceView.this.handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            MgvGLSurfaceView.this.handler.showEndFunction(
                                                                    GLHandler.this.endFunctionDlgInfo,
                                                                    GLHandler.this.enqueteDlgInfo);
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                        break;
                                    }
                                    String memberId = ((PBApplication) activity.getApplication()).getAccountManager().getAccount();
                                    endFunction = new EndFunction(activity, activity.contentId, true,
                                            activity.ppvRentalContent, endFunctionRequestListener,
                                            activity.databaseManager, activity.purchaseContentsManager, activity.downloadServiceManager,
                                            activity.fileManager, activity.downloadManager, activity.ppvManager,
                                            activity.coinManager, activity.syncManager, activity.networkConnection,
                                            activity.accountManager, this.endFunctionDlgInfo, this.enqueteDlgInfo,
                                            memberId, activity.ppvContent, activity.rentalWorkContent,
                                            activity.lookInside, null);
                                    endFunction.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            activity.viewManager.showToolbar();
                                            endFunction = null;
                                        }
                                    });
                                    // The data is used up once the dialog exists.
                                    this.endFunctionDlgInfo = null;
                                    this.enqueteDlgInfo = null;
                                }
                                // Shows the dialog only when none is showing, then asks for a
                                // frame.
                                if (!endFunction.isAnyDialogShowing()) {
                                    endFunction.show();
                                    MgvGLSurfaceView.this.handler.requestFrame(0, false);
                                }
                                break;
                            // Same pattern for the survey: built once from enqueteDlgInfo, dropped
                            // on cancel, shown when hidden.
                            case 41:
                                if (enquete == null && this.enqueteDlgInfo != null) {
                                    enquete = new EndFunction.Enquete(activity, endFunctionRequestListener,
                                            this.enqueteDlgInfo, true);
                                    enquete.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            enquete = null;
                                        }
                                    });
                                    this.enqueteDlgInfo = null;
                                }
                                if (!enquete.isShowing()) {
                                    enquete.show();
                                }
                                break;
                            case 44:
                                openPendingContent();
                                break;
                            case 45:
                                openPendingStore();
                                break;
                            case 46:
                                shareOnTwitter();
                                break;
                            // Jumps to requestedPage unless it equals the last handled page:
                            // purchase check, native page set, a switch back to mode 0 if needed
                            // (recorded in requestedViewMode), an optional menu update and a
                            // redraw.
                            case 47:
                                if (this.requestedPage != lastHandledPage) {
                                    if (ViewerConfig.defaultShowEndFunctionDialogType
                                            == ViewerConfig.ShowEndFunctionDialogType.SHOW_LAST_PAGE) {
                                        showPurchaseIfNeeded(this.requestedPage);
                                    }
                                    lastHandledPage = this.requestedPage;
                                    MGNativeManager.setCurrentPage(this.requestedPage);
                                    if (viewMode != 0 && MGNativeManager.setViewMode(0)) {
                                        this.requestedViewMode = 0;
                                    }
                                    if (this.updatePageIndicator) {
                                        activity.viewManager.getMenuController().updatePage(this.requestedPage);
                                    }
                                    render(false);
                                }
                                break;
                            case 48:
                                changeMode();
                                break;
                            // Shows the purchase dialog asked for by requestPurchase.
                            case 50:
                                showBuyDialog(this.purchaseFull, this.purchaseProcess, true);
                                break;
                            case 52:
                                CoinBonusEventTools.getInstance().requestReadingBonus(activity, activity.coinManager,
                                        activity.contentId);
                                break;
                            default:
                                break;
                        }
                    } finally {
                        renderLock.unlock();
                    }
                }
            } finally {
                MgvGLSurfaceView.getReadLock().unlock();
            }
        }

        /**
         * Rebuilds the viewer. A progress dialog appears and the overlay fades in over 250 ms.
         * Then, on the GL thread and holding the write lock and renderLock, the page is saved and
         * the observers, loader and native window are torn down. The rebuild is posted to the main
         * thread: the window is initialized again, the layout recreated, message 14 queued and the
         * loader started. Message 14 can only run after that runnable returns, so the loader is
         * running when setContents runs. The overlay and dialog go away 400 ms later.
         */
        public final void changeMode() {
            final MGDialogManager dialogManager = new MGDialogManager(activity);
            MgvGLSurfaceView.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    dialogManager.showProgressDialog(null,
                            activity.getString(com.talbeza.android.sh_jumpstore.R.string.MSG_MODE_CHANGING), false);
                    activity.overlayView.setVisibility(View.VISIBLE);
                    AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
                    animation.setDuration(250L);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation endedAnimation) {
                            // queueEvent runs the teardown on the GL thread, so it does not
                            // overlap a frame.
                            MgvGLSurfaceView.this.queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    MgvGLSurfaceView.writeLock.lock();
                                    renderLock.lock();
                                    try {
                                        saveCurrentPage(MGNativeManager.nativeGetCurrentPage());
                                        unregisterStreamingObservers();
                                        shutdownLoader();
                                        finalizeWindow();
                                        MgvGLSurfaceView.this.handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                MgvGLSurfaceView.writeLock.lock();
                                                renderLock.lock();
                                                try {
                                                    initializeWindow();
                                                    activity.recreateLayout();
                                                    MgvGLSurfaceView.this.handler.resendMessage(14, 0);
                                                    startLoader();
                                                    MgvGLSurfaceView.this.handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            activity.overlayView.clearAnimation();
                                                            activity.overlayView.setVisibility(View.GONE);
                                                            dialogManager.dismissProgressDialog();
                                                        }
                                                    }, 400L);
                                                } finally {
                                                    renderLock.unlock();
                                                    MgvGLSurfaceView.writeLock.unlock();
                                                }
                                            }
                                        });
                                    } finally {
                                        renderLock.unlock();
                                        MgvGLSurfaceView.writeLock.unlock();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onAnimationRepeat(Animation repeatedAnimation) {}

                        @Override
                        public void onAnimationStart(Animation startedAnimation) {}
                    });
                    activity.overlayView.startAnimation(animation);
                }
            });
        }

        /**
         * Opens the viewer settings as a dialog-style activity. GL pausing is turned off so the
         * viewer keeps its state behind it, and the activity is stored in
         * SettingViewerActivity.currentActivity.
         */
        public final void openSettings() {
            MgvGLSurfaceView.this.setUseGLPause(false);
            activity.setRestartPending(false);
            Intent intent = new Intent();
            intent.setClass(activity, SettingViewerActivity.class);
            intent.putExtra("data", com.talbeza.android.sh_jumpstore.R.xml.setting_comic_top);
            intent.putExtra("asDialog", true);
            intent.putExtra("SHOW_SOUND_SETTINGS", activity.soundManager.isActive());
            SettingViewerActivity.currentActivity = activity;
            activity.startActivity(intent);
        }

        /**
         * The fields are read when the message runs, so the newest requestOpenStore wins.
         */
        public final void openPendingStore() {
            openStore(this.storeType, this.storeParam);
            this.storeType = -1;
            this.storeParam = null;
        }

        /**
         * Passes the stored text to endFunctionRequestListener.isContentAvailable, which opens the
         * external-app chooser with it.
         */
        public final void shareOnTwitter() {
            endFunctionRequestListener.isContentAvailable(this.tweetText);
        }

        /**
         * Inline videos open MGInlineVideoActivity over the video's display rectangle with request
         * code 1. Unless videoAbsoluteX is set, x is offset by half the simple-view width: a
         * display x of 100 in a 720-wide simple view becomes 460. Other videos open
         * MGVideoActivity with request code 2 and leave GL pausing on. The file names are cleared
         * afterwards.
         */
        public final void playVideo() {
            boolean inline = this.inlineVideo;
            int requestCode = 1;
            Intent intent;
            if (inline) {
                int dispX = MGNativeManager.nativeTransformXCoordinateNative2Display(this.videoX);
                int x = !this.videoAbsoluteX ? dispX + MGNativeManager.nativeGetSimpleViewWidth() / 2 : dispX;
                int dispY = MGNativeManager.nativeTransformYCoordinateNative2Display(this.videoY);
                int dispW = MGNativeManager.nativeTransformWHCoordinateNative2Display(this.videoWidth);
                int dispH = MGNativeManager.nativeTransformWHCoordinateNative2Display(this.videoHeight);
                MgvGLSurfaceView.this.setUseGLPause(false);
                activity.setRestartPending(false);
                intent = new Intent(activity, MGInlineVideoActivity.class);
                intent.putExtra("inline", true);
                intent.putExtra("x_pos", x);
                intent.putExtra("y_pos", dispY);
                intent.putExtra("width", dispW);
                intent.putExtra("height", dispH);
                intent.putExtra("controllable", this.videoControllable);
            } else {
                intent = new Intent(activity, MGVideoActivity.class);
                requestCode = 2;
            }
            intent.putExtra("fname", this.videoFileName);
            intent.putExtra("playmode", this.playMode);
            String subtitle = this.subtitleFileName;
            if (subtitle != null) {
                intent.putExtra("subtitle_fname", subtitle);
            }
            activity.startActivityForResult(intent, requestCode);
            this.videoFileName = null;
            this.subtitleFileName = null;
        }

        /**
         * linkUrl is cleared after starting, so every message 30 needs a new requestLink.
         */
        public final void openWebPage() {
            Intent intent = new Intent(activity, MGDefaultWebActivityForMGViewer.class);
            intent.setData(Uri.parse(this.linkUrl));
            MgvGLSurfaceView.this.setUseGLPause(false);
            activity.setRestartPending(false);
            Bundle bundle = new Bundle();
            bundle.putBoolean("fullscreen", true);
            intent.putExtra("extra", bundle);
            activity.startActivity(intent);
            this.linkUrl = null;
        }

        /**
         * postAtFrontOfQueue runs the open ahead of messages already queued. The pending id and
         * page are read when it runs and then cleared.
         */
        public final void openPendingContent() {
            MgvGLSurfaceView.this.handler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    openContent(GLHandler.this.openContentId, GLHandler.this.openPage);
                    GLHandler.this.openContentId = null;
                    GLHandler.this.openPage = null;
                }
            });
        }

        /**
         * Touch input is ignored while an end-function dialog is showing; otherwise the newest
         * fling replaces a queued one. Down, up and move follow the same rule.
         */
        public void sendTouchFling(int page, int velocity) {
            if (endFunction != null && endFunction.isAnyDialogShowing()) {
                return;
            }
            this.flingPage = page;
            this.flingVelocity = velocity;
            removePending(4);
            sendDelayed(4, 0L);
        }

        /**
         * Runs on the UI thread. With no list entry for the content, it logs an error and sends
         * nothing.
         */
        public final void sendLinkEvent(final String url) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MGOnlineContentsListItem item = MGContentsManager.findItem(activity.contentId);
                    if (item == null) {
                        Log.e("PUBLIS",
                                LogHelper.newBuilder("MgvGLSurfaceView::GLHandler#sendLinkEvent MGOnlineContentsListItem is null. contentId = ")
                                .append(activity.contentId).toString());
                        return;
                    }
                    AnalyticsConfig.analyticsAction.sendEvent("viewer", "link", item.getTitle(), String.valueOf(item.getCategory()), url, null);
                }
            });
        }

        public void sendTouchDown(int x, int y) {
            if (endFunction != null && endFunction.isAnyDialogShowing()) {
                return;
            }
            this.downX = x;
            this.downY = y;
            removePending(5);
            sendDelayed(5, 0L);
        }

        /** Stops a fling or drag still queued, so the page turn that follows is not undone. */
        public void stopAnimation(int page) {
            removePending(2);
            removePending(4);
        }

        // The confirmation dialogs (GLHandler$6, $9, $10) keep what they confirm in the fields of
        // the pending request: the store type and parameter, the content and page to open, and
        // the link target.
        public static int getPendingStoreType(GLHandler handler) {
            return handler.storeType;
        }

        public static void setPendingStoreType(GLHandler handler, int type) {
            handler.storeType = type;
        }

        public static String getPendingStoreParam(GLHandler handler) {
            return handler.storeParam;
        }

        public static void setPendingStoreParam(GLHandler handler, String param) {
            handler.storeParam = param;
        }

        public static String getPendingContentId(GLHandler handler) {
            return handler.openContentId;
        }

        public static void setPendingContentId(GLHandler handler, String contentId) {
            handler.openContentId = contentId;
        }

        public static String getPendingPage(GLHandler handler) {
            return handler.openPage;
        }

        public static void setPendingPage(GLHandler handler, String page) {
            handler.openPage = page;
        }

        public static String getPendingTarget(GLHandler handler) {
            return handler.linkUrl;
        }

        public static void setPendingTarget(GLHandler handler, String url) {
            handler.linkUrl = url;
        }

        /** The store screen was confirmed. */
        public static void confirmPendingAction(GLHandler handler, int type, String param) {
            handler.openStore(type, param);
        }

        /** Opening the content was confirmed. */
        public static void confirmPendingAction(GLHandler handler, String contentId, String page) {
            handler.openContent(contentId, page);
        }

        /** Leaving for the link was confirmed. */
        public static void openPendingTarget(GLHandler handler, String url) {
            handler.openUri(url);
        }

        /**
         * Replaces any pending message with the same what, so repeated requests collapse into one;
         * the delay is in milliseconds.
         */
        public void resendMessage(int what, int delay) {
            removePending(what);
            sendDelayed(what, (long) delay);
        }

        public final void sendFlingForPage(int page) {
            sendTouchFling(page, activity.viewManager.getLayerView().getDefaultFlingValue());
        }

        public void sendTouchUp(int x, int y) {
            if (endFunction != null && endFunction.isAnyDialogShowing()) {
                return;
            }
            this.upX = x;
            this.upY = y;
            removePending(3);
            sendDelayed(3, 0L);
        }

        /**
         * Stores the argument for messages 23 to 25 and queues the message. All such commands
         * share commandArg, so the last one sent wins.
         */
        public void sendNativeCommand(int what, int arg) {
            this.commandArg = arg;
            removePending(what);
            sendDelayed(what, 0L);
        }

        public final void openMiniBrowser() {
            Intent intent = new Intent(activity, MGMiniBrowserActivity.class);
            intent.putExtra("url", this.linkUrl);
            MgvGLSurfaceView.this.setUseGLPause(false);
            activity.setRestartPending(false);
            activity.startActivity(intent);
            this.linkUrl = null;
        }

        /**
         * Offers the partial-purchase dialog only on the look-inside tail page for the current
         * display mode.
         */
        public final void showPurchaseIfNeeded(int page) {
            if (activity.pageManager.isLookInsideTailPage(page, nativeGetDisplayMode())) {
                showBuyDialog(false, MGPurchaseContentsManager.PurchaseProcess.FROM_LOOKINSIDE_VIEWER, false);
            }
        }

        /**
         * Does not remove earlier messages; callers that want one pending message call
         * removePending first.
         */
        public void sendDelayed(int what, long delay) {
            sendMessageDelayed(obtainMessage(what), delay);
        }

        public void sendRefresh(int page) {
            removePending(33);
            sendDelayed(33, 0L);
        }

        public final void openExternalLink() {
            openUri(this.linkUrl);
            this.linkUrl = null;
        }

        public void sendKeyEvent(int keyCode) {
            this.keyCode = keyCode;
            removePending(6);
            sendDelayed(6, 0L);
        }

        public void removePending(int what) {
            if (hasMessages(what)) {
                removeMessages(what);
            }
        }

        /**
         * Action 1 queues message 7 and any other action message 8. Both read tapX and tapY, so a
         * second tap sent before the first runs moves the first one too.
         */
        public void sendTap(int x, int y, int action) {
            this.tapX = x;
            this.tapY = y;
            if (1 == action) {
                removePending(7);
                sendDelayed(7, 0L);
            } else {
                removePending(8);
                sendDelayed(8, 0L);
            }
        }

        /**
         * Asks before dialing. OK opens the dialer with phoneUri, and anything else redraws the
         * page. A dialog that cannot be shown (null) counts as a cancel. phoneUri is cleared in
         * both cases.
         */
        public final void confirmDial() {
            MGDialogManager.TwinBtnAlertDlgListenerWithCancel listener = new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        activity.startActivity(new Intent("android.intent.action.DIAL",
                                Uri.parse(GLHandler.this.phoneUri)));
                    } else {
                        MgvGLSurfaceView.this.handler.resetPage();
                    }
                    GLHandler.this.phoneUri = null;
                }

                @Override
                public void onCancel() {
                    onResult(false);
                }
            };
            if (MGDialogManager.showTwinButtonDialogWithCancel(activity,
                    String.format(activity.getString(com.talbeza.android.sh_jumpstore.R.string.reader_move_other_confirm),
                            activity.getString(com.talbeza.android.sh_jumpstore.R.string.reader_move_other_confirm_phone)),
                    activity.getString(com.talbeza.android.sh_jumpstore.R.string.reader_ok),
                    activity.getString(com.talbeza.android.sh_jumpstore.R.string.reader_cancel), true, listener) == null) {
                listener.onCancel();
            }
        }

        /**
         * 画面更新のリクエストを行う
         *
         * @param force 動画表示中でも描画するかどうか
         */
        public final void render(boolean force) {
            // Drops a pending message 1, since this draw covers it, and asks GLSurfaceView for one
            // frame. Without force, nothing is drawn in mode 6.
            if (!force && 6 == viewMode) {
                return;
            }
            removePending(1);
            int sdkVersion = Build.VERSION.SDK_INT;
            MgvGLSurfaceView.this.requestRender();
        }

        public void resumeInlineVideo() {
            if (this.inlineVideoShowing) {
                sendDelayed(29, 0L);
            }
        }

        public void requestTweet(String text) {
            this.tweetText = text;
            removePending(46);
            sendDelayed(46, 0L);
        }

        /**
         * Schedules message 1, which draws with the given force flag. A newer call replaces both
         * the delay and the force of one still pending.
         */
        public void requestFrame(int delay, boolean force) {
            this.frameForce = force;
            removePending(1);
            sendDelayed(1, (long) delay);
        }

        public void requestViewMode(int mode) {
            this.requestedViewMode = mode;
            removePending(13);
            sendDelayed(13, 0L);
        }

        /**
         * Acts only when configured for FLICK_ON_LAST_PAGE and the flick was on the last page.
         * Look-inside reading gets the purchase prompt, and full reading the layer view's
         * end-function check.
         */
        public final void onFlickLastPage(int page, boolean isLastPage) {
            if (ViewerConfig.defaultShowEndFunctionDialogType != ViewerConfig.ShowEndFunctionDialogType.FLICK_ON_LAST_PAGE) {
                return;
            }
            if (!isLastPage) {
                return;
            }
            MGLayerView view = activity.viewManager.getLayerView();
            if (activity.lookInside) {
                showPurchaseIfNeeded(page);
            } else {
                view.runEndFunctionCheck();
            }
        }

        public void sendTouchMove(int x, int y) {
            if (endFunction != null && endFunction.isAnyDialogShowing()) {
                return;
            }
            this.moveX = x;
            this.moveY = y;
            removePending(2);
            sendDelayed(2, 0L);
        }

        public void requestPageChange(int page, boolean updateIndicator) {
            this.requestedPage = page;
            this.updatePageIndicator = updateIndicator;
            removePending(47);
            sendDelayed(47, 0L);
        }

        public void closeMediaPlayer() {
            activity.viewManager.setClosing(true);
            activity.viewManager.getVideoController().hide(false);
            activity.viewManager.getVideoController().release();
        }

        /**
         * Inline and full videos share message 29, so a newer request of either kind replaces the
         * other; the inline flag decides which one message 29 plays.
         */
        public void requestInlineVideo(int x, int y, int width, int height, boolean absoluteX, boolean controllable,
                String fileName) {
            this.videoX = x;
            this.videoY = y;
            this.videoWidth = width;
            this.videoHeight = height;
            this.videoAbsoluteX = absoluteX;
            this.videoControllable = controllable;
            this.videoFileName = fileName;
            this.inlineVideo = true;
            removePending(29);
            sendDelayed(29, 0L);
        }

        /**
         * Hands the URI to any activity for ACTION_VIEW; no scheme check is made here.
         */
        public final void openUri(String uri) {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(uri));
            activity.startActivity(intent);
        }

        /**
         * The detail type finishes this activity and opens the detail screen for param. The search
         * type hands a search query to the extension-scheme handler and finishes. Any other type,
         * storeDefaultType included, only logs an error.
         */
        public final void openStore(int type, String param) {
            Intent intent;
            if (type == this.storeDetailType) {
                intent = new Intent(activity, ContentsDetailViewActivity.class);
                intent.putExtra("content_id", param);
                activity.finish();
                activity.startActivity(intent);
            } else {
                if (type == this.storeSearchType) {
                    ExtensionSchemeUtils.handleUri(activity, "?search=" + param);
                    activity.finish();
                }
                intent = null;
            }
            if (intent == null && type != this.storeSearchType) {
                Log.e("PUBLIS", "MgvGLSurfaceView::requested store screen type is invalid.");
            }
        }

        public void requestVideo(String fileName, String subtitleFileName, int playMode) {
            this.videoFileName = fileName;
            this.subtitleFileName = subtitleFileName;
            this.playMode = playMode;
            this.inlineVideo = false;
            removePending(29);
            sendDelayed(29, 0L);
        }

        public void setSlideContent(int arg1, int arg2, int arg3, boolean flag, int arg4, int arg5, int arg6, int arg7) {
            this.slideArg1 = arg1;
            this.slideArg2 = arg2;
            this.slideArg3 = arg3;
            this.slideFlag = flag;
            this.slideArg4 = arg4;
            this.slideArg5 = arg5;
            this.slideArg6 = arg6;
            this.slideArg7 = arg7;
            removePending(31);
            sendDelayed(31, 0L);
        }

        public void requestLink(String url, int type) {
            if (-1 != url.indexOf("http://") || -1 != url.indexOf("https://")) {
                this.linkUrl = url;
                this.linkType = type;
                removePending(30);
                sendDelayed(30, 0L);
            }
        }

        public void requestDial(String uri) {
            this.phoneUri = uri;
            removePending(34);
            sendDelayed(34, 0L);
        }

        /**
         * delay is in milliseconds; message 39 replays the tap through the layer view.
         */
        public void sendTapEvent(int x, int y, int delay) {
            this.tapEventX = x;
            this.tapEventY = y;
            removePending(39);
            sendDelayed(39, (long) delay);
        }

        /**
         * Needs the list entry for the content, and shows nothing without it. A rating prompt
         * takes precedence: when one is shown, the dialog data is queued for message 40 only if
         * the review listener later reports true. The item counts as restricted when it is not
         * free and ppvContent is set.
         */
        public void showEndFunction(final EndFunction.EndFunctionDlgInfo endInfo, final EndFunction.EnqueteDlgInfo enqueteInfo) {
            MGOnlineContentsListItem item = MGContentsManager.findItem(activity.contentId);
            if (item == null) {
                return;
            }
            boolean isRestricted = !item.isFree() && activity.ppvContent;
            if (RatingUtils.getInstance().showRatingIfNeeded(activity, isRestricted)) {
                // レビュー依頼の後でEndFunctionを表示する
                RatingUtils.getInstance().setReviewListener(new RatingUtils.OnAppReviewListener() {
                    @Override
                    public void onReviewResult(boolean show) {
                        if (show) {
                            GLHandler.this.endFunctionDlgInfo = endInfo;
                            GLHandler.this.enqueteDlgInfo = enqueteInfo;
                            GLHandler.this.removePending(40);
                            GLHandler.this.sendDelayed(40, 0L);
                        }
                    }
                });
                return;
            }
            this.endFunctionDlgInfo = endInfo;
            this.enqueteDlgInfo = enqueteInfo;
            removePending(40);
            sendDelayed(40, 0L);
        }

        public void showEnquete(EndFunction.EnqueteDlgInfo info) {
            this.enqueteDlgInfo = info;
            removePending(41);
            sendDelayed(41, 0L);
        }

        public void requestOpenContent(String contentId, String page) {
            this.openContentId = contentId;
            this.openPage = page;
            removePending(44);
            sendDelayed(44, 0L);
        }

        public void requestOpenStore(int type, String param) {
            this.storeType = type;
            this.storeParam = param;
            removePending(45);
            sendDelayed(45, 0L);
        }

        /**
         * Uses -1 rather than -2, so the next frame takes the page-change path, hiding the toolbar
         * and moving the layers, without the first-frame toolbar and indicator.
         */
        public void resetPage() {
            lastDrawnPage = -1;
            requestFrame(0, false);
        }

        public void requestPurchase(boolean full, MGPurchaseContentsManager.PurchaseProcess process) {
            this.purchaseFull = full;
            this.purchaseProcess = process;
            removePending(50);
            sendDelayed(50, 0L);
        }

        /**
         * The fling velocity comes from the layer view's computation over the two points.
         */
        public final void sendLayerFling(int page, int x1, int y1, int x2, int y2) {
            sendTouchFling(page, activity.viewManager.getLayerView().computeFlingValue(x1, y1, x2, y2));
        }

        /**
         * Does nothing while either purchase dialog is showing. full chooses buyDlg, otherwise
         * lookInsideBuyDlg; each is built once and reused until reloadAfterPurchase drops it. A
         * content missing from the online list leaves the dialog built but not shown, and an item
         * not on sale gets the not-on-sale message.
         */
        public final void showBuyDialog(boolean full, MGPurchaseContentsManager.PurchaseProcess process,
                boolean fromRequest) {
            if (buyDlg != null && buyDlg.isDialogShowing()
                    || lookInsideBuyDlg != null && lookInsideBuyDlg.isDialogShowing()) {
                return;
            }
            if (full) {
                if (buyDlg == null) {
                    buyDlg = new ContentBuyDlg(activity, activity.contentId, true,
                            activity.purchaseContentsManager, activity.downloadManager,
                            activity.downloadServiceManager, activity.fileManager,
                            activity.databaseManager, activity.syncManager,
                            activity.coinManager, activity.networkConnection,
                            activity.accountManager, buyDlgRequestListener,
                            full, process, activity.lookInside);
                }
                MGOnlineContentsListItem item = MGContentsManager.findItem(activity.contentId);
                if (item == null) {
                    return;
                }
                if (item.isOnSale()) {
                    if (fromRequest) {
                        buyDlg.showPurchaseDialog();
                    } else {
                        buyDlg.showPurchaseDialog();
                    }
                } else {
                    buyDlg.showNotOnSale();
                }
            } else {
                if (lookInsideBuyDlg == null) {
                    lookInsideBuyDlg = new ContentBuyDlg(activity, activity.contentId, true,
                            activity.purchaseContentsManager, activity.downloadManager,
                            activity.downloadServiceManager, activity.fileManager,
                            activity.databaseManager, activity.syncManager,
                            activity.coinManager, activity.networkConnection,
                            activity.accountManager, buyDlgRequestListener,
                            full, process, activity.lookInside);
                }
                MGOnlineContentsListItem item = MGContentsManager.findItem(activity.contentId);
                if (item == null) {
                    return;
                }
                if (item.isOnSale()) {
                    if (fromRequest) {
                        lookInsideBuyDlg.showPurchaseDialog();
                    } else {
                        lookInsideBuyDlg.showPurchaseDialog();
                    }
                } else {
                    lookInsideBuyDlg.showNotOnSale();
                }
            }
        }

        /**
         * Releases this viewer, then hands ExtensionSchemeUtils a URI built from the content id,
         * plus a page query when a page is given. The activity itself is not finished here.
         */
        private void openContent(String contentId, String page) {
            releaseViewer();
            StringBuilder builder = new StringBuilder();
            builder.append("com-access-view:///");
            builder.append(contentId);
            if (page != null) {
                builder.append("?page=");
                builder.append(page);
            }
            ExtensionSchemeUtils.handleUri(activity, builder.toString());
        }
    }
}
