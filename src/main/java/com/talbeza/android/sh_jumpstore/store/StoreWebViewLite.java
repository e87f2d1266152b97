/*
 * Shows a store screen in a WebView that either loads a URL directly or, for zipped-content types,
 * shows a locally cached HTML copy while a ZIP of the page is downloaded in the background and
 * swapped into the cache. The webViewType bits pick the mode: 0x20 turns on the ZIP flow, and 2
 * marks a top screen that neither registers URI actions nor handles the custom link scheme. Every
 * page load goes through loadUrl, which does nothing while the view is released or detached, so
 * the first real request happens when attachWebView runs. The ZIP download, the tmp-to-cache copy
 * and directory removal each keep one task reference, and a new download starts only when all
 * three are null. Each task reports back on the handler's thread through an Observable before its
 * reference is cleared, and both directories are named by the URL hash.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.talbeza.android.sh_jumpstore.ExtendUriAction;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.UriAction;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.common.SLIM;
import com.talbeza.android.sh_jumpstore.store.view.StoreSimpleWebView;
import com.talbeza.android.sh_jumpstore.util.OperateRemoteZipFile;
import com.talbeza.android.util.MDUtils;
import com.talbeza.android.widget.ScrollChangeCatchableWebView;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.openintents.filemanager.util.FileUtils;

/**
 * Store screen showing a web page, optionally built from downloaded zipped contents.
 */
@SuppressLint("SdCardPath")
public class StoreWebViewLite extends StoreScreenBaseView {
    /**
     * Both formats take the URL hash for %s and end in a slash, so the cache and tmp directories
     * for one URL sit side by side under the data directory; getFileUrl looks for HTML only in the
     * cache one.
     */
    public final String cachedContentsFormat = SLIM.dataDirectoryPath + "cached_contents/%s/";
    public final String tmpContentsFormat = SLIM.dataDirectoryPath + "cached_contents_tmp/%s/";

    /**
     * Bit field from convertStoreScreenTypeToWebViewType: 0x20 enables the ZIP flow and 2 marks a
     * top screen; for example 34 is 0x20 | 0x02.
     */
    public final int webViewType;

    public StoreSimpleWebView webView;
    public String url;

    public final StoreWebViewExtendUriAction uriAction;
    /**
     * Built lazily by registerExtendAction, reused on later registrations and cleared when
     * unregistered.
     */
    public ImplExtendActionInterfaceStoreScreenBaseView extendAction;
    public boolean extendActionRegistered = false;
    /**
     * Set at the start and by every release; in ZIP mode the first loadUrl call after that shows
     * the cached or fallback page before starting a download.
     */
    public boolean firstLoad = true;
    public String fallbackUrl = null;
    /**
     * When set, the next onPageFinished calls loadUrl(url) again, which is how a cached or
     * fallback page is followed by the real load or the download.
     */
    public boolean reloadAfterPageLoad = false;

    /**
     * Created on the constructing thread; every task callback posts here, so task fields and
     * observers are changed only on that thread.
     */
    public final Handler handler = new Handler();
    /**
     * Starts true, so loadUrl ignores all calls until attachWebView first runs.
     */
    public boolean released = true;
    /**
     * Read from a boolean resource in loadContents; when false, extracted contents stay in tmp
     * until the reload button triggers removeCacheThenUpdate.
     */
    public boolean updateAfterReceive = false;
    /**
     * cacheObservable reports the copy result and removeObservable the removal result; observers
     * are deleted after each notification, so each one fires once.
     */
    public final FileOperationObservable cacheObservable = new FileOperationObservable();
    public final FileOperationObservable removeObservable = new FileOperationObservable();
    /**
     * True while the cache directory is being removed before a copy; loadFileUrlIfReady then
     * prefers the fallback URL.
     */
    public boolean pendingLoad = false;

    public StoreWebView.WebViewExtendReloadButtonListener reloadButtonListener = null;
    public WebViewClient webViewClient = null;

    /**
     * Set when loadLastModified shows the cached file, so the next page finish or error reports
     * onLoadFinished to reloadButtonListener.
     */
    public boolean loadingFromCache = false;
    public boolean localOnly = false;

    /**
     * Constructor
     * @param context Context the view is running in, through which it can access the current theme, resources, etc.
     */
    public StoreWebViewLite(Context context, int webviewType) {
        super(context);
        this.webViewType = webviewType;
        // Set the layout
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        webView = (StoreSimpleWebView)inflater.inflate(R.layout.store_webview_lite, null);

        addView(webView);
        // The extension is created here but only added to UriAction's list by
        // registerExtendAction.
        uriAction = new StoreWebViewExtendUriAction(context);
    }

    /**
     * Maps each supported screen type to webViewType bits. An unknown type logs and yields 0,
     * which has neither bit set and so behaves as a plain non-top WebView. Example:
     * STORE_TOP_WEBVIEW_LITE_OPERATE_REMOTE_ZIPPED_CONTENTS gives 34, so (34 & 0x20) and (34 & 2)
     * are both non-zero.
     */
    public static int convertStoreScreenTypeToWebViewType(final StoreConfig.StoreScreenType screenType) {
        int result = 0;
        switch (screenType) {
            case STORE_WEBVIEW_LITE: {
                result = 1;
                break;
            }
            case STORE_WEBVIEW_LITE_OPERATE_REMOTE_ZIPPED_CONTENTS: {
                result = 33;
                break;
            }
            case STORE_TOP_WEBVIEW_LITE_OPERATE_REMOTE_ZIPPED_CONTENTS: {
                result = 34;
                break;
            }
            case STORE_TOP_WEBVIEW_LITE: {
                result = 2;
                break;
            }
            default: {
                Log.e("PUBLIS", "StoreWebViewLite:convertStoreScreenTypeToWebViewType() unkwon screen type");
                break;
            }
        }
        return result;
    }

    /**
     * Managers, fallback, listener and client are set before loadContents because it reads
     * databaseManager in ZIP mode and consults localOnly and fallbackUrl. The new view is still
     * released, so the loadUrl calls inside loadContents return early; it only records the URL,
     * installs the client, reads the stored value and may start clearing tmp, and the page is
     * first requested from attachWebView.
     */
    public static StoreWebViewLite createFromBuildInfo(StoreViewBuilder.BuildViewInfo buildViewInfo, int webviewType) {
        StoreWebViewLite webViewLite = new StoreWebViewLite(buildViewInfo.getContext(), webviewType);
        webViewLite.setManager(buildViewInfo.getDownloadManager(), buildViewInfo.getFileManager(),
                buildViewInfo.getDatabaseManager(), buildViewInfo.getPurchaseContentsManager(),
                buildViewInfo.getDownloadServiceManager(), buildViewInfo.getTaskManager(),
                buildViewInfo.getNetworkConnection(), buildViewInfo.getAccountManager(),
                buildViewInfo.getSyncManager(), buildViewInfo.getCoinManager());
        webViewLite.localOnly = buildViewInfo.isLocalOnly();
        webViewLite.fallbackUrl = buildViewInfo.getFallbackUrl();
        webViewLite.reloadButtonListener = buildViewInfo.getReloadButtonListener();
        webViewLite.webViewClient = buildViewInfo.getWebViewClient();
        webViewLite.loadContents(buildViewInfo.getWording(), false);
        webViewLite.setChildContainer(buildViewInfo.getContainer());
        return webViewLite;
    }

    @Override
    public void onDestroy() {
        // Tasks are cancelled and the WebView paused before destroy, since releaseWebView needs
        // webView still non-null. Setting it to null afterwards sends later callbacks and getters
        // into their null branches.
        cancelTasks();
        unregisterExtendAction();
        releaseWebView();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    public final void unregisterExtendAction() {
        if (!extendActionRegistered) {
            return;
        }
        // Taking uriAction out of UriAction's shared list stops openWebView requests from reaching
        // this view.
        UriAction.uriActionExtensions.remove(uriAction);
        extendAction = null;
        extendActionRegistered = false;
    }

    /**
     * True while a child screen opened from this view is on top; URI actions are then the child's.
     */
    public boolean isSuspended() {
        return !childViews.isEmpty();
    }

    /**
     * Keeps this view's extend action unregistered while a child screen holds the URI actions.
     */
    public void suspend() {
        // Only unregisters; registration comes back on a later attach or resume that finds no
        // child on top, or on setVisibility(VISIBLE).
        unregisterExtendAction();
    }

    /**
     * Adds uriAction to UriAction so openWebView requests load in this view. Top screens (bit 2,
     * types 2 and 34) return before doing anything. Managers are handed to extendAction and
     * uriAction only on the first registration, so setManager must already have run.
     */
    public final void registerExtendAction() {
        // Do not register with the ExtendAction for a Top screen
        if (extendActionRegistered || (webViewType & 2) != 0) {
            return;
        }

        if (extendAction == null) {
            // init ImplExtendActionInterfaceStoreScreenBaseView
            extendAction = new ImplExtendActionInterfaceStoreScreenBaseView(this, fileManager, purchaseContentsManager,
                    databaseManager, downloadManager, downloadServiceManager, taskManager, networkConnection, accountManager,
                    syncManager, coinManager);
            extendAction.setListener(extendActionListener);
            // init ExtendUriAction
            uriAction.setManagers(purchaseContentsManager, databaseManager, downloadManager, downloadServiceManager,
                    fileManager, accountManager, syncManager, coinManager);

            uriAction.setExtendActionInterface(extendAction);
        }
        UriAction.addExtension(uriAction);
        extendActionRegistered = true;
    }

    /**
     * Hash of the url, used to name the contents directories.
     */
    public String urlHash;
    /**
     * Like tmpContentsDir, computed on the first call with a non-null url and reused afterwards;
     * null while url is null.
     */
    public String cachedContentsDir;
    public final String getCachedContentsPath() {
        if (url == null) {
            return null;
        }
        if (cachedContentsDir == null) {
            cachedContentsDir = String.format(cachedContentsFormat, getUrlHash());
        }
        return cachedContentsDir;
    }

    public String fileUrl;
    public final String getFileUrl() {
        if (fileUrl == null) {
            String htmlContentsFile = findHtmlContentsFile(getCachedContentsPath());
            if (htmlContentsFile != null) {
                fileUrl = "file://" + htmlContentsFile;
            }
        }
        return fileUrl;
    }

    /**
     * These getters return 0 once onDestroy has nulled webView.
     */
    public int getWebViewScrollY() {
        return (webView == null) ? 0 : webView.getWebScrollY();
    }
    public float getWebViewZoom() {
        return (webView == null) ? 0 : webView.getScale();
    }
    public int getWebViewHeight() {
        return (webView == null) ? 0 : webView.getContentHeight();
    }

    /**
     * Must match the key built inline in loadContents, where the stored value is read back.
     */
    public final String getLastModifiedKey() {
        return "ZIPPED_CONTENTS_LAST_MODIFIED_" + getUrlHash();
    }
    /**
     * Value read from the database in loadContents, passed to startDownload with each ZIP request
     * and replaced through saveLastModifiedAndLoad.
     */
    public String lastModified;

    public String tmpContentsDir;
    public final String getTmpContentsPath() {
        if (url == null) {
            return null;
        }
        if (tmpContentsDir == null) {
            tmpContentsDir = String.format(tmpContentsFormat, getUrlHash());
        }
        return tmpContentsDir;
    }

    /**
     * Hash from MDUtils.md5Hex over the url bytes. If the algorithm is unavailable it returns
     * null, and String.format then puts "null" in place of %s in both directory paths.
     */
    public final String getUrlHash() {
        if (urlHash == null && url != null) {
            try {
                urlHash = MDUtils.md5Hex(url.getBytes());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return null;
            }
        }
        return urlHash;
    }

    /**
     * Receives openWebView URI actions while registered and loads the target in this view; returns
     * true even when webView is gone, so the action counts as handled.
     */
    private class StoreWebViewExtendUriAction extends ExtendUriAction {
        public StoreWebViewExtendUriAction(Context context) {
            super(context);
        }

        @Override
        public boolean openWebView(String url2Str) {
            if (webView != null) {
                StoreWebViewLite.this.loadUrl(url2Str);
            }
            return true;
        }
    }

    /**
     * Handles screen requests raised through extendAction by building the screen with
     * StoreViewBuilder and adding it as a child. Once the child is added this view unregisters so
     * the child's URI actions apply. If addChild fails the request is still reported handled and
     * this view stays registered; NEWS_PV_LIST_VIEW is refused with false.
     */
    public final ImplExtendActionInterfaceStoreScreenBaseView.ExtendActionStoreScreenBaseViewListener extendActionListener = new ImplExtendActionInterfaceStoreScreenBaseView.ExtendActionStoreScreenBaseViewListener() {
        @Override
        public boolean onScreenRequested(final StoreConfig.StoreScreenType screenType, final StoreViewBuilder.BuildViewInfo buildViewInfo) {
            if (screenType == StoreConfig.StoreScreenType.NEWS_PV_LIST_VIEW) {
                // Not support.
                return false;
            }
            StoreScreenBaseView scrNew = StoreViewBuilder.instance.buildView(screenType, buildViewInfo);
            if (!addChild(scrNew)) {
                return true;
            }
            unregisterExtendAction();
            return true;
        }
    };

    /**
     * isCanExecuteRemoteZipTask requires all three to be null before a download starts.
     */
    public OperateRemoteZipFile.TaskInterface zipTask;
    public AsyncTask<Void, Void, Boolean> copyTask;
    public AsyncTask<Void, Void, Void> removeTask;

    /**
     * Cancels the ZIP download, the cache copy and the directory removal. The copy and removal
     * tasks clear their own references from onCancelled.
     */
    public final void cancelTasks() {
        // zipTask is not cleared here; releaseWebView and the zip listener callbacks null it.
        if (zipTask != null) {
            zipTask.cancel(true);
        }
        if (copyTask != null) {
            copyTask.cancel(true);
        }
        if (removeTask != null) {
            removeTask.cancel(true);
        }
    }

    /**
     * Example: a removal still running leaves removeTask non-null, so a reload returns false and
     * logs "file removing" until its onPostExecute posts the clear.
     */
    public final boolean isCanExecuteRemoteZipTask() {
        if (MGConnectionManager.isNetworkOffline()) {
            Log.w("PUBLIS", "StoreWebViewLite:isCanExecuteRemoteZipTask() offline");
            return false;
        }
        if (copyTask != null) {
            Log.w("PUBLIS", "StoreWebViewLite:isCanExecuteRemoteZipTask() file copying");
            return false;
        }
        if (removeTask != null) {
            Log.w("PUBLIS", "StoreWebViewLite:isCanExecuteRemoteZipTask() file removing");
            return false;
        }
        if (zipTask != null) {
            Log.w("PUBLIS", "StoreWebViewLite:isCanExecuteRemoteZipTask() operating zip task");
            return false;
        }
        return true;
    }

    /**
     * @return true: succeed to load; false: either html contents or fallback url are not found.
     */
    public final boolean loadFileUrlIfReady() {
        // The cached file is used only when found and no copy or cache removal is in progress;
        // otherwise the fallback is used if set, and with no fallback the cached file still loads
        // during a copy. Example: no HTML cached and fallbackUrl set loads the fallback and
        // returns true; neither present returns false and loads nothing.
        String content = getFileUrl();
        if (content == null || copyTask != null || pendingLoad) {
            if (fallbackUrl != null) {
                content = fallbackUrl;
            }
        }
        if (content == null) {
            return false;
        }
        loadUrl(content);
        return true;
    }

    /**
     * Method to restore WebView. Called in onAttachedToWindow().
     */
    public final void attachWebView() {
        // The released flag makes attach and release alternate, so repeated attaches don't resume
        // or reload twice.
        if (!released) {
            return;
        }
        if (webView != null) {
            webView.resumeWebView();
        }
        released = false;
        // reloadCurrent runs only while firstLoad is set, that is at the first attach or after
        // releaseWebView has reset it.
        if (!firstLoad) {
            return;
        }
        reloadCurrent();
    }

    /**
     * Method to release WebView. Called in onDetachedFromWindow().
     */
    public final void releaseWebView() {
        if (released) {
            return;
        }
        if (webView != null) {
            webView.pauseWebView();
            webView.stopLoading();
            webView.clearCache2(false);
            webView.clearDisappearingChildren();
            webView.destroyDrawingCache();
        }

        // Setting firstLoad makes the next attach reload the page and, in ZIP mode, show the
        // cached copy before downloading again; dropping zipTask lets that new download start.
        firstLoad = true;
        released = true;
        // Stop the zip task.
        if (zipTask != null) {
            zipTask.cancel(true);
            zipTask = null;
        }
        // Stopping a animation
        Animation animation = getAnimation();
        if (animation != null) {
            animation.reset();
            clearAnimation();
        }
    }

    /**
     * Clears the remembered file URL and searches the cache directory again; used after the cache
     * contents change.
     */
    public final String resetFileUrl() {
        fileUrl = null;
        return getFileUrl();
    }

    /**
     * Reloads from scratch without the localOnly limit. In ZIP mode with a non-file URL it first
     * checks that the network is up and no task is running, returning false otherwise. Passing
     * reload true keeps the WebViewClient already installed.
     */
    public boolean reloadFull() {
        localOnly = false;
        if ((webViewType & 0x20) != 0
                && (url == null || !url.startsWith("file://"))) {

            if (!isCanExecuteRemoteZipTask()) {
                Log.w("PUBLIS", "StoreWebViewLite:reloadFull() failed");
                return false;
            }
            loadContents(url, true);
            return true;
        }
        loadContents(url, true);
        return true;
    }

    public final void reloadCurrent() {
        if (webView == null) {
            return;
        }

        String current = webView.getUrl();
        String fileUrl = getFileUrl();
        // An empty view, the error page, the fallback page or the cached file goes back through
        // loadUrl(url), so the real URL or a fresh download is requested; any other page is
        // reloaded in place.
        if (current == null || isLocalErrorUrl(current) || isFallbackUrl(current) || (fileUrl != null && fileUrl.equals(current))) {
            loadUrl(url);
        } else {
            webView.reloadWebView();
            firstLoad = false;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The observer is added on attach and removed on detach, so reconnection reloads happen
        // only while attached.
        if (networkConnection != null) {
            networkConnection.addObserver(networkObserver);
        }
        attachWebView();
        if (!isSuspended()) {
            registerExtendAction();
        } else {
            suspend();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        if (networkConnection != null) {
            networkConnection.deleteObserver(networkObserver);
        }
        // Order: stop observing, cancel tasks, drop URI actions, pause the WebView, then let the
        // base class detach.
        cancelTasks();
        unregisterExtendAction();
        releaseWebView();
        super.onDetachedFromWindow();
    }

    public void setOnScrollChangedListener(ScrollChangeCatchableWebView.OnScrollChangedListener onScrollChangedListener) {
        if (webView != null) {
            webView.setOnScrollChangedListener(onScrollChangedListener);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Hiding acts like a detach for the WebView and URI actions and showing like an attach;
        // copy and removal tasks keep running, while releaseWebView stops the download.
        if (visibility == View.VISIBLE) {
            registerExtendAction();
            attachWebView();
        } else {
            unregisterExtendAction();
            releaseWebView();
        }
    }

    public void setWebViewLayoutToMatchParent() {
        if (webView == null) {
            return;
        }
        webView.setWebViewLayoutToMatchParent();
    }

    @Override
    public void onPageResumed() {
        // Same steps as onAttachedToWindow, without adding the network observer.
        attachWebView();
        if (!isSuspended()) {
            registerExtendAction();
        } else {
            suspend();
        }
    }

    @Override
    public void refreshSuspendState() {
        // Only unregisters; nothing here re-registers when the child is gone.
        if (isSuspended()) {
            suspend();
        }
    }

    public final Observer networkObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // The cast expects every notification from networkConnection to carry an
            // ObserverNotificationInfo; only NETWORK_CONNECTED triggers reloadCurrent.
            ObserverNotificationInfo networkInfo = (ObserverNotificationInfo)data;
            if (networkInfo.observerType == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER
                    && networkInfo.networkConnectionInfo.notifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED) {
                reloadCurrent();
            }
        }
    };

    public final boolean isLocalErrorUrl(String url) {
        // Compares with the error URL string resource; a null url is never the error or fallback
        // URL.
        return (url != null) ? url.equals(getContext().getString(R.string.webview_local_error_url)) : false;
    }

    public final boolean isFallbackUrl(String url) {
        return (url != null) ? url.equals(fallbackUrl) : false;
    }

    public final void loadUrl(String url) {
        if (released || detached) {
            return;
        }
        if (webView == null) {
            return;
        }

        String current = webView.getUrl();
        boolean resetPage = (current != null && (isLocalErrorUrl(current) || isFallbackUrl(current)));
        if ( resetPage || isLocalErrorUrl(url) || isFallbackUrl(url)) {
            // If you have changed the localError URL and fallback URL, needs to clear the page contents.
            webView.clearContents();
        }

        if ((webViewType & 0x20) == 0 || url.startsWith("file://")) {
            // Load without zip manipulation.
            webView.loadUrl2(url);
            firstLoad = false;
        } else {
            // load html contents after download zipped contents inside process.
            if (firstLoad) {
                firstLoad = false;
                if (loadFileUrlIfReady()) {
                    reloadAfterPageLoad = true;
                    return;
                }
            }
            if (!isCanExecuteRemoteZipTask()) {
                return;
            }

            OperateRemoteZipFile zipFileTask = new OperateRemoteZipFile();
            // The parameter url is downloaded, while the destination under tmp is built from the
            // field this.url via FileUtils.b; the stored lastModified goes with the request, and
            // zipListener drives what follows.
            zipTask = zipFileTask.startDownload(fileManager, url, getTmpContentsPath() + FileUtils.b(this.url), lastModified, true, zipListener);
        }
    }

    /**
     * Copies tmp into the cache on copyTask and reacts through an Observer on cacheObservable. If
     * a copy is already running only the observer is added, so it receives that copy's result.
     * Failure or cancel clears the stored value, deletes both directories and calls loadUrl(url)
     * again; success shows the cached HTML, stores newLastModified if HTML was found and deletes
     * tmp.
     */
    public final void updateCachedContents(final String newLastModified) {
        final String tmpContentPath = getTmpContentsPath();
        final String cachedContentsPath = getCachedContentsPath();
        Observer observer = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                boolean result = (Boolean)arg;
                try {
                    if (!result) {
                        Log.e("PUBLIS", "StoreWebViewLite:doUpdateCachedContents failed to copy received files!!");
                        // Storing null means the next download request carries no value for
                        // contents that are about to be deleted.
                        saveLastModifiedAndLoad(StoreWebViewLite.this, null);

                        // Finalize,inplace of onPostExecute()
                        ArrayList<String> list = new ArrayList<String>();
                        list.add(tmpContentPath);
                        list.add(cachedContentsPath);

                        boolean pending = removeDirectoriesAsync(list, new Observer() {
                            @Override
                            public void update(Observable o, Object arg) {
                                if (!released && !detached) {
                                    loadUrl(url);
                                }
                            }
                        });
                        // removeDirectoriesAsync returns false when neither directory exists and
                        // then never calls the observer, so the load is made here instead.
                        if (!pending && !released && !detached) {
                            loadUrl(url);
                        }
                        return;
                    }

                    // loadLastModified returns false when the cache has no HTML after the copy;
                    // newLastModified is then not stored and loadFileUrlIfReady falls back.
                    if (loadLastModified(StoreWebViewLite.this)) {
                        saveLastModifiedAndLoad(StoreWebViewLite.this, newLastModified);
                    } else {
                        loadFileUrlIfReady();
                    }

                    // Finalize, inside of onPostExecute()
                    ArrayList<String> list = new ArrayList<String>();
                    list.add(tmpContentPath);
                    removeDirectoriesAsync(list, null);
                } finally {
                    // Cleared on every branch, since its value belongs to the download just
                    // handled.
                    currentPath = null;
                }
            }
        };

        cacheObservable.addObserver(observer);
        if (copyTask == null)   {
            copyTask = new AsyncTask<Void, Void, Boolean> () {
                @Override
                public Boolean doInBackground(Void... params) {
                    // The copy runs at minimum thread priority and polls isCancelled through the
                    // Cancellable, so cancelTasks can stop it early.
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                    final AsyncTask<Void, Void, Boolean> self = this;

                    return fileManager.copyFilesFromDirToDir(tmpContentPath, cachedContentsPath, new MGTaskManager.Cancellable() {
                        @Override
                        public boolean isCancelRequested() {
                            return self.isCancelled();
                        }
                    });
                }

                @Override
                public void onCancelled() {
                    // Both completions post to handler, so copyTask is cleared and observers run
                    // on the view's thread; a cancel reports false, the same as a failed copy.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            copyTask = null;
                            cacheObservable.setChanged();
                            cacheObservable.notifyObservers(false);
                            cacheObservable.deleteObservers();
                        }
                    });
                }

                @Override
                public void onPostExecute(Boolean result) {
                    // A null result counts as failure.
                    final boolean value = (result == null) ? false : result;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            copyTask = null;
                            cacheObservable.setChanged();
                            cacheObservable.notifyObservers(value);
                            cacheObservable.deleteObservers();
                        }
                    });
                }
            };
            copyTask.execute();
        }
    }

    public final String findHtmlContentsFile(String path) {
        // Null when path is missing or its listing is empty.
        if (!MGFileManager.checkDirectoryExists(path)) {
            Log.e("PUBLIS", "StoreWebViewLite:findHtmlContentsFile input path is not exist!! " + path);
            return null;
        }

        String absolutePath = path;
        if (!absolutePath.endsWith("/")) {
            absolutePath += "/";
        }

        File f = new File(absolutePath);
        String[] list = f.list();
        if (list == null || list.length == 0) {
            Log.e("PUBLIS", "StoreWebViewLite:findHtmlContentsFile file is not exist!!");
            return null;
        }

        // Returns the first .html or .htm entry in listing order. With none, only the first
        // subdirectory the listing gives is searched, and its result is returned even if null.
        // Example: contents unpacked as site/index.html give path + "site/index.html".
        for (String file : list) {
            boolean isHtml = file.endsWith(".html") || file.endsWith(".htm");
            if (isHtml) {
                return absolutePath + file;
            }
        }

        for (String file : list) {
            String temp = absolutePath + file;
            f = new File(temp);
            if (f.isDirectory()) {
                return findHtmlContentsFile(temp);
            }
        }
        return null;
    }

    /**
     * Sets the url and starts loading it, downloading the zipped contents first when the type requires it.
     */
    public final void loadContents(String contentsUrl, boolean reload) {
        if (webView == null) {
            return;
        }
        // url is set first because getUrlHash and the path getters below read it.
        url = contentsUrl;
        webView.setShowErrorDlg(false);
        if (!reload) {
            // Installed only on a first load (reload false), so reloads keep the existing client.
            // Each callback runs the outside webViewClient first, and shouldOverrideUrlLoading
            // stops there when that client returns true.
            webView.setWebViewClient(new ExtendWebViewClint() {
                @Override
                public void onPageFinished(WebView view, String pageUrl) {
                    if (webViewClient != null) {
                        webViewClient.onPageFinished(view, pageUrl);
                    }
                    super.onPageFinished(view, pageUrl);
                }

                @Override
                public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
                    if (webViewClient != null) {
                        webViewClient.onPageStarted(view, pageUrl, favicon);
                    }
                    super.onPageStarted(view, pageUrl, favicon);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    if (webViewClient != null) {
                        webViewClient.onReceivedError(view, errorCode, description, failingUrl);
                    }
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String pageUrl) {
                    if (webViewClient != null && webViewClient.shouldOverrideUrlLoading(view, pageUrl)) {
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, pageUrl);
                }
            });
        }
        webView.setEnableErrorAction(false);
        if ((webViewType & 0x20) == 0) {
            if (fallbackUrl != null) {
                loadUrl(fallbackUrl);
                reloadAfterPageLoad = true;
            } else {
                if (localOnly && (url == null || !url.startsWith("file:///"))) {
                    return;
                }
                loadUrl(url);
            }
            return;
        }
        // ZIP mode: the stored value and the update trigger are read before the cached page is
        // shown. Earlier downloads are then cleared from tmp, and loadUrl starts the download once
        // the removal finishes, or at once if tmp did not exist.
        lastModified = databaseManager.getSettingValue("ZIPPED_CONTENTS_LAST_MODIFIED_" + getUrlHash());
        updateAfterReceive = getContext().getResources()
                .getBoolean(R.bool.webview_update_trigger_after_received_contents);
        loadFileUrlIfReady();
        if (localOnly) {
            return;
        }
        ArrayList<String> list = new ArrayList<String>();
        list.add(getTmpContentsPath());
        boolean pending = removeDirectoriesAsync(list, new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                loadUrl(url);
            }
        });
        if (!pending) {
            loadUrl(url);
        }
    }

    /**
     * execute remove directories ascynchronously
     * @return true asynchronous remove task executed, else Synchronize tasks to perform
     */
    public final boolean removeDirectoriesAsync(final ArrayList<String> allDirectories, Observer observer) {
        // Only existing directories are queued; with none, the observer is never called and false
        // tells the caller to continue synchronously.
        final ArrayList<String> existDirectories = new ArrayList<String>();
        for (String path : allDirectories) {
            if (MGFileManager.checkDirectoryExists(path)) {
                existDirectories.add(path);
            }
        }

        if (existDirectories.isEmpty()) {
            Log.w("PUBLIS", "StoreWebViewLite:executeAsyncRemoveDirectory skip. no need to remove directories because they are not exist.");
            return false;
        }

        // While another removal runs, the request waits on removeObservable. After a completed run
        // it is retried through the handler, checking again which directories exist; after a
        // cancel the caller's observer gets false at once. Example: two calls for tmp in a row
        // make the second wait, find tmp gone on retry, return false and call the observer itself.
        if (removeTask != null) {
            // already running, remove these directories after it finishes
            final Observer queuedObserver = observer;
            removeObservable.addObserver(new Observer() {
                @Override
                public void update(final Observable o, final Object arg) {
                    if (!Boolean.TRUE.equals(arg)) {
                        if (queuedObserver != null) {
                            queuedObserver.update(o, arg);
                        }
                        return;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!removeDirectoriesAsync(existDirectories, queuedObserver) && queuedObserver != null) {
                                queuedObserver.update(o, arg);
                            }
                        }
                    });
                }
            });
            return true;
        }
        if (observer != null) {
            removeObservable.addObserver(observer);
        }

        // Deletion runs at minimum priority. Completion notifies true and a cancel notifies false,
        // both on the handler thread, and removeTask is cleared before observers run so a queued
        // retry can start its own task.
        removeTask = new AsyncTask<Void, Void, Void> () {
            @Override
            public Void doInBackground(Void... params) {
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                for (String path : existDirectories) {
                    MGFileManager.deleteRecursively(path);
                }
                return null;
            }

            @Override
            public void onCancelled() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeTask = null;
                        removeObservable.setChanged();
                        removeObservable.notifyObservers(false);
                        removeObservable.deleteObservers();
                    }
                });
            }

            @Override
            public void onPostExecute(Void result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeTask = null;
                        removeObservable.setChanged();
                        removeObservable.notifyObservers(true);
                        removeObservable.deleteObservers();
                    }
                });
            }
        };
        removeTask.execute();
        return true;
    }

    /**
     * Listener on receiving files
     */
    public final OperateRemoteZipFile.ReceiveAndExtractZipListener zipListener = new OperateRemoteZipFile.ReceiveAndExtractZipListener() {
        @Override
        public void onStart() {
            // Every callback posts to handler; if the view was released or detached meanwhile, it
            // drops the download and clears tmp.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (released || detached) {
                        zipTask = null;
                        cleanUp();
                        return;
                    }
                    // add updating icon (reload button)
                    if (reloadButtonListener != null) {
                        reloadButtonListener.onZipReceiveStarted(getContext(), StoreWebViewLite.this, null);
                    }
                }
            });
        }
        @Override
        public void onDownloaded() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (released || detached) {
                        zipTask = null;
                        cleanUp();
                        return;
                    }
                    // remove updating icon (reload button)
                    if (reloadButtonListener != null) {
                        reloadButtonListener.onZipDownloaded(getContext(), StoreWebViewLite.this, null);
                    }
                }
            });
        }
        @Override
        public void onResponse(final MGConnectionManager.MGResponse response) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    boolean cleanUp = true;
                    try {
                        if (released || detached || webView == null) {
                            return;
                        }
                        // Result code and HTTP status are checked separately; the listener hears
                        // success only for result code 0 together with status 200.
                        boolean isReceiveSuccess = (MGConnectionManager.getResultCode(response.resultCode) == 0);
                        // remove updating icon (reload button)
                        if (reloadButtonListener != null) {
                            reloadButtonListener.onResponseReceived(getContext(), StoreWebViewLite.this, null, isReceiveSuccess && response.statusCode == 200);
                        }
                        if (!isReceiveSuccess) {
                            // Can not get file content (file download is a failure, etc.)
                            Log.e("PUBLIS", "StoreWebViewLite:onZipContentsReceiveFinished skipped, code =" + response.resultCode);
                            return;
                        }
                        switch (response.statusCode) {
                            case 200: {
                                // A 200 keeps tmp for extraction and holds response.lastModified
                                // in currentPath until the cache copy takes it.
                                cleanUp = false;
                                currentPath = response.lastModified;
                                break;
                            }
                            case 304: {
                                // When contents are the latest, load cached contents.
                                String fileUrl = resetFileUrl();
                                if (fileUrl == null) {
                                    Log.e("PUBLIS", "StoreWebViewLite:onZipContentsReceiveFinished can not find received html contents.");
                                    saveLastModifiedAndLoad(StoreWebViewLite.this, null);
                                    if (fallbackUrl != null) {
                                        loadUrl(fallbackUrl);
                                    } else {
                                        loadUrl(url);
                                    }
                                    return;
                                }
                                if (webView.getUrl() == null || !webView.getUrl().equals(fileUrl)) {
                                    loadUrl(fileUrl);
                                }
                                break;
                            }
                            default: {
                                Log.e("PUBLIS", "StoreWebViewLite:onZipContentsReceiveFinished response failed, http response =" + response.statusCode);
                                break;
                            }
                        }
                    } catch (Throwable th) {
                        Log.e("PUBLIS", "StoreWebViewLite:onZipContentsReceiveFinished", th);
                    } finally {
                        // Any outcome but 200 ends the download here: zipTask is cleared and tmp
                        // removed, also after an exception.
                        if (cleanUp) {
                            zipTask = null;
                            cleanUp();
                        }
                    }
                }
            });
        }
        @Override
        public void onExtracted(final boolean success) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    boolean cleanUp = true;
                    // Cleared first, so a new download may start even when the view has gone.
                    zipTask = null;
                    try {
                        if (released || detached || webView == null) {
                            return;
                        }
                        // remove updating icon (reload button)
                        if (reloadButtonListener != null) {
                            // reloadClickListener is handed over so the reload button can later
                            // copy these extracted files into the cache.
                            reloadButtonListener.onExtractFinished(getContext(), StoreWebViewLite.this, reloadClickListener, success);
                        }
                        if (!success) {
                            return;
                        }
                        cleanUp = false;
                        // Without the update trigger the new files stay in tmp and only the
                        // existing cache is shown; with it the cache is replaced at once using the
                        // value from the 200 response.
                        if (!updateAfterReceive) {
                            // Receive finished
                            String current = webView.getUrl();
                            if (current == null || !current.equals(getFileUrl())) {
                                loadFileUrlIfReady();
                            }
                            return;
                        }
                        // Replace the cached contents with the downloaded contents
                        removeCacheThenUpdate(currentPath);
                    } finally {
                        if (cleanUp) {
                            cleanUp();
                        }
                    }
                }
            });
        }
        // Clears tmp without waiting; no observer is given.
        public final void cleanUp() {
            ArrayList<String> list = new ArrayList<String>();
            list.add(getTmpContentsPath());
            removeDirectoriesAsync(list, null);
        }
    };

    /**
     * Holds the last-modified value of a 200 response between onResponse and the cache copy;
     * saveLastModifiedAndLoad and updateCachedContents clear it.
     */
    public String currentPath;

    /**
     * Removes the cached contents first, then copies the received contents into the cache.
     */
    public final void removeCacheThenUpdate(final String newLastModified ) {
        ArrayList<String> list = new ArrayList<String>();
        list.add(getCachedContentsPath());

        // While the removal runs, pendingLoad keeps loadFileUrlIfReady on the fallback; with no
        // cache directory the copy starts at once.
        boolean pending = removeDirectoriesAsync(list, new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                pendingLoad = false;
                updateCachedContents(newLastModified);
            }
        });
        if (!pending) {
            updateCachedContents(newLastModified);
        } else {
            pendingLoad = true;
        }
    }
    /**
     * Observable.setChanged is protected, so this override widens it to public for the task
     * callbacks, which are other classes outside java.util.
     */
    class FileOperationObservable extends Observable {
        @Override
        public void setChanged() {
            super.setChanged();
        }
    }

    /**
     * Copies whatever is in tmp into the cache with the remembered value; currentPath may be null
     * when no 200 response is pending.
     */
    public final OnClickListener reloadClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // add updating icon (reload button)
            if (reloadButtonListener != null) {
                reloadButtonListener.onReloadClicked(getContext(), StoreWebViewLite.this, null);
            }
            removeCacheThenUpdate(currentPath);
        }
    };

    /**
     * Does nothing once the WebView has been destroyed.
     */
    public static void setWebViewSupportZoom(StoreWebViewLite view, boolean supportZoom) {
        if (view.webView != null) {
            view.webView.getSettings().setSupportZoom(supportZoom);
        }
    }

    /**
     * Returns false and leaves loadingFromCache unset when the cache holds no HTML.
     */
    public static boolean loadLastModified(StoreWebViewLite view) {
        String fileUrl = view.resetFileUrl();
        if (fileUrl != null) {
            view.loadingFromCache = true;
            view.loadUrl(fileUrl);
            return true;
        }
        return false;
    }

    /**
     * Sets the field, persists it under getLastModifiedKey and clears currentPath; no page is
     * loaded here, and null clears the remembered value.
     */
    public static void saveLastModifiedAndLoad(StoreWebViewLite view, String lastModified) {
        view.currentPath = null;
        view.lastModified = lastModified;
        view.databaseManager.setSettingValue(view.getLastModifiedKey(), view.lastModified);
    }

    /**
     * Base client installed by loadContents; it drives the follow-up load after a cached or
     * fallback page and the chain of error pages.
     */
    class ExtendWebViewClint extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            if (loadingFromCache) {
                loadingFromCache = false;
                if (reloadButtonListener != null) {
                    // remove updating icon (reload button)
                    reloadButtonListener.onLoadFinished(getContext(), StoreWebViewLite.this, null, true);
                }
            }
            if (detached) {
                return;
            }

            if (reloadAfterPageLoad) {
                reloadAfterPageLoad = false;
                if (!localOnly || (StoreWebViewLite.this.url != null && StoreWebViewLite.this.url.startsWith("file:///"))) {
                    loadUrl(StoreWebViewLite.this.url);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (loadingFromCache) {
                loadingFromCache = false;
                if (reloadButtonListener != null) {
                    // remove updating icon (reload button)
                    reloadButtonListener.onLoadFinished(getContext(), StoreWebViewLite.this, null, false);
                }
            }
            if (detached) {
                return;
            }

            String fileUrl = getFileUrl();
            // When the cached file itself fails, the stored value is cleared so the next download
            // request does not carry it.
            if (fileUrl != null && fileUrl.equals(failingUrl)) {
                saveLastModifiedAndLoad(StoreWebViewLite.this, null);
            }
            // The fallback is tried unless it is the page that failed, and reloadAfterPageLoad
            // retries url afterwards only when url was not the failing page. Example: url fails
            // with a fallback set, so the fallback loads and no retry follows; if the fallback
            // itself then fails, the local error page loads.
            if (fallbackUrl != null && !failingUrl.equals(fallbackUrl)) {
                reloadAfterPageLoad = failingUrl.equals(url) ? false : true;
                loadUrl(fallbackUrl);
            } else {
                loadUrl(getContext().getString(R.string.webview_local_error_url));
            }
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = false;
            Uri uri = Uri.parse(url);
            // Non-top screens intercept com-access-webview links and load their url query
            // parameter here; the link is consumed even without that parameter.
            if ((webViewType & 2) == 0 && uri.getScheme() != null && uri.getScheme().equals("com-access-webview")) {
                String loadUrl = uri.getQueryParameter("url");
                if (loadUrl != null) {
                    loadUrl(loadUrl);
                }
                result = true;
            }

            return result;
        }
    }

    /**
     * One builder per screen type; each passes its own type through
     * convertStoreScreenTypeToWebViewType, so the mode bits follow the registered type.
     */
    public static final StoreViewBuilder.ViewBuilder WEBVIEW_LITE_BUILDER = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_WEBVIEW_LITE;
        }
        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            return StoreWebViewLite.createFromBuildInfo(buildViewInfo,
                    StoreWebViewLite.convertStoreScreenTypeToWebViewType(getScreenType()));
        }
    };

    /**
     * Top screens also have zoom turned off after creation.
     */
    public static final StoreViewBuilder.ViewBuilder TOP_WEBVIEW_LITE_BUILDER = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_TOP_WEBVIEW_LITE;
        }
        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            StoreWebViewLite webViewLite = StoreWebViewLite.createFromBuildInfo(buildViewInfo,
                    StoreWebViewLite.convertStoreScreenTypeToWebViewType(getScreenType()));
            StoreWebViewLite.setWebViewSupportZoom(webViewLite, false);
            return webViewLite;
        }
    };

    /**
     * ZIP mode on a non-top screen, so URI actions are registered and zoom stays as configured.
     */
    public static final StoreViewBuilder.ViewBuilder OPERATE_ZIPPED_BUILDER = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_WEBVIEW_LITE_OPERATE_REMOTE_ZIPPED_CONTENTS;
        }
        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            return StoreWebViewLite.createFromBuildInfo(buildViewInfo,
                    StoreWebViewLite.convertStoreScreenTypeToWebViewType(getScreenType()));
        }
    };

    /**
     * ZIP mode on a top screen: no URI action registration, and zoom turned off.
     */
    public static final StoreViewBuilder.ViewBuilder TOP_OPERATE_ZIPPED_BUILDER = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_TOP_WEBVIEW_LITE_OPERATE_REMOTE_ZIPPED_CONTENTS;
        }
        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            StoreWebViewLite webViewLite = StoreWebViewLite.createFromBuildInfo(buildViewInfo,
                    StoreWebViewLite.convertStoreScreenTypeToWebViewType(getScreenType()));
            StoreWebViewLite.setWebViewSupportZoom(webViewLite, false);
            return webViewLite;
        }
    };
}
