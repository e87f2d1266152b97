package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.ExtendUriAction;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.UriAction;
import com.talbeza.android.sh_jumpstore.WebViewWithFooter;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.common.SLIM;
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;
import com.talbeza.android.sh_jumpstore.util.OperateRemoteZipFile;
import com.talbeza.android.sh_jumpstore.widget.BackGroundDecoratedFrameLayout;
import com.talbeza.android.sh_jumpstore.widget.CustomProgressBarLayout;
import com.talbeza.android.util.AnimationUtils;
import com.talbeza.android.util.MDUtils;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.openintents.filemanager.util.FileUtils;

/**
 * ストア画面の一つとしてのWebViewクラスです。
 */
public class StoreWebView extends StoreScreenBaseView {

    /**
     * STORE_WEBVIEW 用のビルダーです。
     * タイトル表示領域は非表示にします。
     */
    public static final StoreViewBuilder.ViewBuilder webViewBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo info) {
            // STORE_WEBVIEW gives flags 1, so this view neither downloads ZIP content (0x20) nor
            // uses its own progress bar (0x10).
            StoreWebView view = StoreWebView.create(info, getScreenFlags(getScreenType()));
            StoreWebView.setTitleVisibility(view, false);
            return view;
        }
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_WEBVIEW;
        }
    };
    /**
     * STORE_WEBVIEW_WITH_TITLE 用のビルダーです。
     * 表示領域上部にタイトル表示領域を表示します。
     */
    public static final StoreViewBuilder.ViewBuilder webViewWithTitleBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo info) {
            // STORE_WEBVIEW_WITH_TITLE gives 17 = 0x11, so progress is shown in this view's own
            // bar rather than the external widget.
            StoreWebView view = StoreWebView.create(info, getScreenFlags(getScreenType()));
            StoreWebView.setTitleVisibility(view, true);
            return view;
        }
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_WEBVIEW_WITH_TITLE;
        }
    };
    /**
     * STORE_WEBVIEW_OPERATE_REMOTE_ZIPPED_CONTENTS 用のビルダーです。
     * タイトル表示領域は非表示にします。
     * URLに置かれたZIPファイルをダウンロード・解凍してローカルにキャッシュし、
     * キャッシュしたディレクトリ内のhtmlファイルを表示します。
     *
     * 期待するコンテンツフォルダ内の構成は、htmlファイルが直下にあるか、
     * または、
     * 直下はディレクトリのみで、その子(or孫)のどこかに再帰的にhtmlファイルを含むディレクトリがある構造です。
     *
     * 上記以外の場合は表示できないので注意してください。
     */
    public static final StoreViewBuilder.ViewBuilder webViewRemoteZipBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo info) {
            // Flags 33 = 0x21 turn on the ZIP download and cache path, with progress reported
            // through the external progress widget.
            StoreWebView view = StoreWebView.create(info, getScreenFlags(getScreenType()));
            StoreWebView.setTitleVisibility(view, false);
            return view;
        }
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_WEBVIEW_OPERATE_REMOTE_ZIPPED_CONTENTS;
        }
    };
    /**
     * STORE_WEBVIEW_WITH_TITLE_OPERATE_REMOTE_ZIPPED_CONTENTS 用のビルダーです。
     * 表示領域上部にタイトル表示領域を表示します。
     * URLに置かれたZIPファイルをダウンロード・解凍してローカルにキャッシュし、
     * キャッシュしたディレクトリ内のhtmlファイルを表示します。
     *
     * 期待するコンテンツフォルダ内の構成は、htmlファイルが直下にあるか、
     * または、
     * 直下はディレクトリのみで、その子(or孫)のどこかに再帰的にhtmlファイルを含むディレクトリがある構造です。
     *
     * 上記以外の場合は表示できないので注意してください。
     */
    public static final StoreViewBuilder.ViewBuilder webViewWithTitleRemoteZipBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo info) {
            // Flags 49 = 0x31 combine the ZIP path with this view's own progress bar.
            StoreWebView view = StoreWebView.create(info, getScreenFlags(getScreenType()));
            StoreWebView.setTitleVisibility(view, true);
            return view;
        }
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_WEBVIEW_WITH_TITLE_OPERATE_REMOTE_ZIPPED_CONTENTS;
        }
    };
    /**
     * STORE_TOP_WEBVIEW 用のビルダーです。
     * タイトル表示領域は非表示にし、ズームを無効にします。
     */
    public static final StoreViewBuilder.ViewBuilder topWebViewBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo info) {
            StoreWebView view = StoreWebView.create(info, getScreenFlags(getScreenType()));
            // Flags 2 mark a top screen: the WebView gets no focus, the com-access-webview scheme
            // is not intercepted, no ExtendAction is registered, and activate() fades the view in.
            view.setTitleVisibility2(false);
            StoreWebView.setZoomSupport(view, false);
            StoreWebView.clearFooterState(view);
            return view;
        }
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_TOP_WEBVIEW;
        }
    };
    /**
     * STORE_TOP_WEBVIEW_OPERATE_REMOTE_ZIPPED_CONTENTS 用のビルダーです。
     * タイトル表示領域は非表示にし、ズームを無効にします。
     * URLに置かれたZIPファイルをダウンロード・解凍してローカルにキャッシュし、
     * キャッシュしたディレクトリ内のhtmlファイルを表示します。
     *
     * 期待するコンテンツフォルダ内の構成は、htmlファイルが直下にあるか、
     * または、
     * 直下はディレクトリのみで、その子(or孫)のどこかに再帰的にhtmlファイルを含むディレクトリがある構造です。
     *
     * 上記以外の場合は表示できないので注意してください。
     */
    public static final StoreViewBuilder.ViewBuilder topWebViewRemoteZipBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo info) {
            // Flags 34 = 0x22 give the top-screen behaviour together with the ZIP download and
            // cache path.
            StoreWebView view = StoreWebView.create(info, getScreenFlags(getScreenType()));
            view.setTitleVisibility2(false);
            StoreWebView.setZoomSupport(view, false);
            StoreWebView.clearFooterState(view);
            return view;
        }
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_TOP_WEBVIEW_OPERATE_REMOTE_ZIPPED_CONTENTS;
        }
    };

    /**
     * 再読み込みボタンの状態変更を通知するリスナーです。
     */
    public interface WebViewExtendReloadButtonListener {

        /**
         * ZIPファイルのダウンロード通知時に呼ばれます。
         */
        void onZipDownloaded(Context context, View webView, View.OnClickListener clickListener);

        /**
         * ZIPファイルの受信開始通知時に呼ばれます。
         */
        void onZipReceiveStarted(Context context, View webView, View.OnClickListener clickListener);

        /**
         * 再読み込みボタンが押されたときに呼ばれます。
         */
        void onReloadClicked(Context context, View webView, View.OnClickListener clickListener);

        /**
         * ZIPファイルの受信応答時に呼ばれます。
         * @param succeeded 通信が成功し、HTTPレスポンスが200の場合にtrue
         */
        void onResponseReceived(Context context, View webView, View.OnClickListener clickListener, boolean succeeded);

        /**
         * ZIPファイルの解凍完了時に呼ばれます。
         * @param succeeded 解凍に成功した場合にtrue
         */
        void onExtractFinished(Context context, View webView, View.OnClickListener clickListener, boolean succeeded);

        /**
         * キャッシュしたコンテンツの読み込み・更新が終わったときに呼ばれます。
         * @param succeeded 成功した場合にtrue
         */
        void onLoadFinished(Context context, View webView, View.OnClickListener clickListener, boolean succeeded);

        /**
         * WebViewが非アクティブになるときに呼ばれます。
         * @param webView 対象のWebView
         */
        void onReleased(View webView);
    }

    /**
     * Sends URI actions that ask to open a web view into this screen's own loadUrl, so the page
     * replaces the current one in place.
     */
    private class StoreWebViewExtendUriAction extends ExtendUriAction {
        public StoreWebViewExtendUriAction(Context context) {
            super(context);
        }

        @Override
        public boolean openWebView(String url) {
            // True is returned even when webView is null and nothing loads, so the action is
            // treated as consumed either way.
            if (webView != null) {
                loadUrl(url);
            }
            // URL処理を行ったのでtrueを返す
            return true;
        }
    }

    /**
     * WebViewに割り当てられたWebViewClientで、コンテンツフォルダや要求された属性に基づく処理を実行するクラスです。
     */
    private class ExtendWebViewClint extends WebViewClient {
        public ExtendWebViewClint() {
            super();
        }
        /**
         * "com-access-webview"スキームのURLの場合、パラメータ"url"に指定されたURLを読み込みます。
         * それ以外の場合はfalseを返します。
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Example: on a non-top screen, a URL with scheme com-access-webview and query url=X
            // passes X to loadUrl, which may take the cache or download path, and returns true so
            // the WebView does not navigate by itself. The URL is consumed even when the url
            // parameter is absent. On top screens (flag 0x02) the scheme is passed through to the
            // WebView.
            final String HEAD = "com-access-webview";

            boolean handled = false;
            Uri uri = Uri.parse(url);
            int screenFlag = StoreWebView.getFlags(StoreWebView.this);

            if ((screenFlag & 2) == 0 && uri.getScheme() != null &&
                    uri.getScheme().equals(HEAD)) {
                String realUrl = uri.getQueryParameter("url");
                if (realUrl != null) {
                    loadUrl(realUrl);
                }
                handled = true;
            } else {
                // A navigation the WebView performs on its own resets firstPageLoad, so the next
                // onPageFinished sends exactly one analytics event.
                firstPageLoad = true;
            }
            return handled;
        }
        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            if (StoreWebView.this.detached) {
                return;
            }
            StoreWebView.getProgressBar(StoreWebView.this).fadeIn();
        }
        /**
         * ページの読み込みが完了したら、プログレスを非表示に変更し、タイトルを設定します。
         */
        @Override
        public void onPageFinished(WebView webView, String url) {
            // showingErrorPage is set by loadCachedHtmlContents just before it loads the cached
            // html. It is cleared here, so the listener hears about the success of that load once;
            // onReceivedError reports the same load as a failure instead.
            if(StoreWebView.isShowingErrorPage(StoreWebView.this)) {
                StoreWebView.setShowingErrorPage(StoreWebView.this, false);
                if (reloadButtonListener != null) {
                    reloadButtonListener.onLoadFinished(getContext(), StoreWebView.this, null, true);
                }
            }

            // The detached check comes after the listener call, so the listener still learns that
            // the load ended on a detached view.
            if (StoreWebView.this.detached) {
                return;
            }
            StoreWebView.getProgressBar(StoreWebView.this).fadeOut();

            String title = webView.getTitle();
            StoreWebView.getTitleView(StoreWebView.this).setText(title);
            // フォールバックURLを表示していた場合は本来のURLを読み込み直す
            if (StoreWebView.isShowingFallback(StoreWebView.this)) {
                // loadUrl runs before the flag is cleared; with flag 0x20 this call goes on to the
                // download check, and without it the real URL loads directly.
                loadUrl(getUrlOf(StoreWebView.this));
                StoreWebView.setShowingFallback(StoreWebView.this, false);
            }

            if(!firstPageLoad) return;    // ページ遷移後の最初の読み込み完了時のみ送信する
            AdjustEventParameter param = new AdjustEventParameter();
            param.setCallbackParam3(url);
            ((AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction).trackAdjustEvent(
                    "webview_display", param);
            firstPageLoad = false;

            // The screen name is "webview_" plus the page title; for example, the title News gives
            // webview_News. onWindowFocusChanged and dispatchKeyEvent build the same name from
            // titleView.
            String screenName = "webview_" + title;
            KarteConfig.action.trackView(StoreWebView.this.context, "webview", screenName);
        }
        /**
         * エラーが発生した場合、フォールバックURLまたはローカルのエラーページを読み込みます。
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if(StoreWebView.isShowingErrorPage(StoreWebView.this)) {
                StoreWebView.setShowingErrorPage(StoreWebView.this, false);
                if (reloadButtonListener != null) {
                    reloadButtonListener.onLoadFinished(getContext(), StoreWebView.this, null, false);
                }
            }

            if (StoreWebView.this.detached) {
                return;
            }

            // getFileUrl may search the cache directory on disk the first time it is called.
            String fileUrl = StoreWebView.getFileUrl(StoreWebView.this);
            if (fileUrl != null && fileUrl.equals(failingUrl) == true) {
                // キャッシュの読み込みに失敗した場合は、次回受信時に304とならないようタイムスタンプを消去する
                StoreWebView.saveLastModified(StoreWebView.this, null);
            }

            // If a fallback exists and the fallback itself did not fail, it is loaded.
            // showingFallback becomes true only when some other URL (for example the cached file)
            // failed, so onPageFinished retries url afterwards. When url itself failed, no retry
            // is queued, so the same URL is not requested over and over. When the fallback failed
            // or none is set, the local error page from resources is loaded.
            if(StoreWebView.getFallbackUrl(StoreWebView.this) != null && !failingUrl.equals(getFallbackUrl(StoreWebView.this))) {
                if(failingUrl.equals(getUrlOf(StoreWebView.this))) {
                    StoreWebView.setShowingFallback(StoreWebView.this, false);
                }
                else {
                    StoreWebView.setShowingFallback(StoreWebView.this, true);
                }
                loadUrl(getFallbackUrl(StoreWebView.this));
            }
            else {
                loadUrl(getContext().getString(R.string.webview_local_error_url));
            }
        }
        /**
         * Starts true so the first finished page is tracked; shouldOverrideUrlLoading sets it back
         * to true and onPageFinished clears it after sending.
         */
        public boolean firstPageLoad = true;
    }

    /**
     * Inflates store_webview and keeps its title, progress bar, title background and
     * WebViewWithFooter children; create() depends on webView being found here before it
     * configures it.
     */
    public StoreWebView(Context context, int flags) {
        super(context);
        this.flags = flags;

        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = (FrameLayout)inflater.inflate(R.layout.store_webview, null);
        titleView = (TextView)rootView.findViewById(R.id.store_webview_title);
        progressBar = (CustomProgressBarLayout)rootView.findViewById(R.id.store_webview_progress_bar);
        titleBackground = (BackGroundDecoratedFrameLayout) rootView.findViewById(R.id.store_webview_title_background);
        addView(rootView);
        webView = (WebViewWithFooter)rootView.findViewById(R.id.store_webview_webview);
        // On top screens (0x02) the WebView cannot take focus, either by key or by touch.
        if ((flags & 2) != 0) {
            webView.setFocusable(false);
            webView.setFocusableInTouchMode(false);
        }

        // One ExtendUriAction is made per view and reused across register and unregister cycles;
        // its managers are assigned in registerExtendAction, after create() has called setManager.
        extendUriAction = new StoreWebViewExtendUriAction(context);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The network observer is attached only while the view is in a window and is removed on
        // detach, so only attached views reload when the network reconnects.
        if (networkConnection != null) {
            networkConnection.addObserver(networkObserver);
        }
        // activate() returns early unless the view is released, so repeated attach and show calls
        // do not reload. The ExtendAction is registered only when no child screen is on top.
        activate();
        if (!isDelegated()) {
            registerExtendAction();
        }
        else {
            onDelegated();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // The order is: stop observing, cancel all tasks, unregister the action, then deactivate,
        // which destroys the WebView contents.
        if (networkConnection != null) {
            networkConnection.deleteObserver(networkObserver);
        }
        cancelTasks();
        unregisterExtendAction();
        deactivate();
        super.onDetachedFromWindow();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Becoming visible registers the action even when a child screen is open;
        // onAttachedToWindow and onPageShown check isDelegated first, but this method does not.
        if (visibility == VISIBLE) {
            registerExtendAction();
            activate();
        }
        else {
            unregisterExtendAction();
            deactivate();
        }
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Only gaining focus is tracked, using the current title text as the screen name.
        if (hasFocus == false) return;
        String screenName = "webview_" + titleView.getText().toString();
        KarteConfig.action.trackView(context, "webview", screenName);
    }

    @Override
    public void release() {
        // Same teardown as onDetachedFromWindow, but the network observer stays registered.
        cancelTasks();
        unregisterExtendAction();
        deactivate();
    }

    @Override
    public void onPageResumed() {
        // Resuming does not activate or register; it only drops the action again while a child
        // screen holds it.
        if (isDelegated()) {
            onDelegated();
        }
    }

    @Override
    public void onPageShown() {
        // Same steps as onAttachedToWindow, without adding the network observer.
        activate();
        if (!isDelegated()) {
            registerExtendAction();
        }
        else {
            onDelegated();
        }
    }

    /**
     * この画面から開いた子画面が上にあり、URIアクションを子画面に引き継いでいるかどうか.
     */
    public boolean isDelegated() {
        // childViews belongs to the base class; any entry means a child screen opened from this
        // one is on top.
        return !childViews.isEmpty();
    }

    /**
     * 子画面に引き継いでいる間は、この画面の ExtendAction を登録しない.
     */
    public void onDelegated() {
        unregisterExtendAction();
    }

    /**
     * ExtendAction を UriAction に登録するメソッドです。
     */
    public final void registerExtendAction() {
        // Returns before creating anything if the action is already registered or this is a top
        // screen (0x02), so top screens never add an extension. extendAction is set to null on
        // every unregister, so each registration builds a new one and hands the current managers
        // to extendUriAction again.
        if (extendActionRegistered) return;
        if ((flags & 2) != 0) return;
        if (extendAction == null) {
            extendAction =  new ImplExtendActionInterfaceStoreScreenBaseView(
                    this, fileManager, purchaseContentsManager, databaseManager, downloadManager, downloadServiceManager,
                    taskManager, networkConnection, accountManager, syncManager, coinManager);
            extendAction.setListener(extendActionListener);
            extendUriAction.setManagers(purchaseContentsManager, databaseManager, downloadManager, downloadServiceManager,
                    fileManager, accountManager, syncManager, coinManager);
            extendUriAction.setExtendActionInterface(extendAction);
        }
        // extendActionRegistered keeps the extension from being added twice to UriAction's shared
        // list.
        UriAction.addExtension(extendUriAction);

        extendActionRegistered = true;
    }

    /**
     * UriAction に登録した ExtendAction を未登録にするメソッドです。
     */
    public final void unregisterExtendAction() {
        if (!extendActionRegistered) return;

        // The extension is removed straight from the static list; dropping extendAction makes the
        // next registration build a new instance.
        UriAction.uriActionExtensions.remove(extendUriAction);
        extendAction = null;
        extendActionRegistered = false;
    }

    /**
     * キャッシュストレージ上のコンテンツディレクトリのパスを取得する
     * @return ディレクトリパス。URLが未設定の場合はnull
     */
    public final String getCachedContentsDir() {
        if (url == null) return null;

        if (cachedContentsDir == null) {
            // Example: with hash H the path is SLIM.dataDirectoryPath + "cached_contents/H/". The
            // result is kept, as are urlHash and fileUrl, and none of them is recomputed if url is
            // later changed.
            cachedContentsDir = String.format(cachedContentsDirFormat, getUrlHash());
        }
        return cachedContentsDir;
    }

    /**
     * キャッシュストレージ上のHTMLファイルURLを取得する
     * @return ファイルURL("file://***.html")
     */
    public final String findFileUrl() {
        // A found URL is kept, but a null result is not, so each call searches the disk again
        // until an html file exists. resetFileUrl forces a new search after the cache is replaced.
        if (fileUrl == null) {
            String path = findHtmlContentsFile(getCachedContentsDir());
            if (path != null) {
                fileUrl = "file://" + path;
            }
        }
        return fileUrl;
    }

    public final String getLastModifiedKey() {
        // The database key is per URL; for hash H it is ZIPPED_CONTENTS_LAST_MODIFIED_H, and it is
        // read in create() and written by saveLastModified.
        return "ZIPPED_CONTENTS_LAST_MODIFIED_" + getUrlHash();
    }

    public final String getTmpContentsDir() {
        if (url == null) return null;

        if (tmpContentsDir == null) {
            // Built the same way as the cache directory, under cached_contents_tmp, and also kept
            // after the first call.
            tmpContentsDir = String.format(tmpContentsDirFormat, getUrlHash());
        }
        return tmpContentsDir;
    }

    public final String getUrlHash() {
        if (urlHash == null) {
            if (url != null) {
                try {
                    // md5Hex of the URL's bytes in the platform default charset, computed once. If
                    // the algorithm is unavailable, null is returned and nothing is kept, so a
                    // later call tries again; a null url also yields null.
                    urlHash = MDUtils.md5Hex(url.getBytes());
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return urlHash;
    }

    public final boolean isFallbackUrl(String url) {
        // True only for a non-null url equal to fallbackUrl; a null fallbackUrl therefore matches
        // nothing.
        return (url != null ? url.equals(fallbackUrl) : false);
    }

    public final boolean isLocalErrorUrl(String url) {
        // Compares against the webview_local_error_url string resource, the same value
        // onReceivedError loads.
        return (url != null ? url.equals(getContext().getString(R.string.webview_local_error_url)) : false);
    }

    /**
     * 対象URLを読み込みます。
     * 破棄済みの場合や、他のタスクが実行中の場合は何もしません。
     * @param url 対象URL
     */
    public final void loadUrl(String url) {
        // released starts true and is cleared only by activate(), so every load before the first
        // activation returns here without doing anything.
        if (released || detached) {
            return;
        }

        if (webView == null) {
            return;
        }

        final String currentUrl = webView.getCurrentUrl();
        // History is cleared when moving to or from the fallback or local error page, so back
        // navigation does not step between the real page and those pages.
        if ((currentUrl != null && (isLocalErrorUrl(currentUrl) || isFallbackUrl(currentUrl)))
                || isLocalErrorUrl(url) || isFallbackUrl(url)) {
            webView.clearHistory();
        }

        if((flags & 0x20) == 0 || url.startsWith("file://")) {
            webView.loadUrl(url);
            initialLoadPending = false;
            return;
        }

        // The first load in ZIP mode shows the cache or the fallback instead of downloading.
        // initialLoadPending is cleared first, so the nested loadUrl call made by
        // loadCachedContentsOrFallback does not come back into this branch.
        if (initialLoadPending) {
            initialLoadPending = false;
            // 読み込み済みのキャッシュがあればダウンロード前にそれを表示する
            if (loadCachedContentsOrFallback()) {
                // With showingFallback set, onPageFinished calls loadUrl(url) once the cache or
                // fallback has loaded, and that call reaches the download below.
                showingFallback = true;
                return;
            }
        }

        // Only one file operation runs at a time; a request made while a download, copy or removal
        // is in progress is dropped.
        if (loadTask != null || removeDirTask != null || zipTask != null) {
            return;
        }

        // Nothing is downloaded while offline; networkObserver calls reloadWebView when the
        // connection returns.
        if (MGConnectionManager.isNetworkOffline()) {
            return;
        }

        // 0 is View.VISIBLE; the progress is hidden again by finishReceive, onExtracted or
        // doUpdateCachedContents.
        changeProgressVisibility(0);

        // ZIPファイルを取得
        OperateRemoteZipFile zipFile = new OperateRemoteZipFile();
        String name = FileUtils.b(this.url);
        // The download target is the temporary directory for this URL plus a file name taken from
        // this.url by FileUtils.b. The stored lastModified goes with the request so the server can
        // answer 304, and receiveListener gets the callbacks.
        zipTask = zipFile.startDownload(fileManager, url, getTmpContentsDir() + name, lastModified, true, receiveListener);
    }

    public final boolean loadCachedContentsOrFallback() {
        // The cache file is used unless it is missing, a copy into the cache is running, or the
        // old cache is being removed; in those cases the fallback is used if it is set. Otherwise
        // the file URL, possibly null, stays. False is returned only when there is nothing to
        // load.
        String targetUrl = findFileUrl();
        if (targetUrl == null || loadTask != null || removalPending) {
            if (fallbackUrl != null)
                targetUrl = fallbackUrl;
        }
        if (targetUrl == null)
            return false;
        loadUrl(targetUrl);
        return true;
    }

    public static boolean loadCachedContents(StoreWebView view) {
        // Static wrapper used from the anonymous listeners and observers.
        return view.loadCachedContentsOrFallback();
    }

    /**
     * 非アクティブ状態からアクティブ状態にします。
     */
    public final void activate() {
        // Acts only on the change from released to active.
        if (!released) {
            return;
        }
        released = false;
        // Top screens cancel any running animation and then fade in over 1700 ms.
        if ((flags & 2) == 2) {
            Animation animation = getAnimation();
            if (animation != null) {
                animation.reset();
                clearAnimation();
            }
            AnimationUtils.fadeIn(this, 1700, null);
        }
        // initialLoadPending is true before the first load and after every deactivate(), so the
        // content is reloaded only in those cases.
        if (!initialLoadPending) {
            return;
        }
        reloadWebView();
    }

    /**
     * アクティブ状態を解除し、読み込みやダウンロードを止めます。
     */
    public final void deactivate() {
        // Does nothing when already released, so a detach that follows a release does not tear
        // down twice.
        if (released) {
            return;
        }
        if (webView != null) {
            // The WebView is stopped and its contents destroyed; the next activation rebuilds the
            // page through reloadWebView.
            webView.stopLoading();
            webView.setActive(false);
            webView.clearContents();
            webView.clearDisappearingChildren();
            webView.destroyDrawingCache();
            webView.destroyWebView();
        }
        initialLoadPending = true;
        released = true;
        // Only the download is cancelled here. The copy and removal tasks keep running unless
        // cancelTasks is called, which onDetachedFromWindow and release() do first. 8 is
        // View.GONE.
        if (zipTask != null) {
            zipTask.cancel(true);
            zipTask = null;
            changeProgressVisibility(8);
        }
        if (reloadButtonListener != null) {
            // The listener is told every time the view actually changes to released.
            reloadButtonListener.onReleased(this);
        }
        Animation animation = getAnimation();
        if (animation != null) {
            animation.reset();
            clearAnimation();
        }
    }

    /**
     * 受信したコンテンツをキャッシュディレクトリへコピーし、キャッシュしたhtmlを読み込みます。
     * @param receivedPath 更新成功時に保存する値
     */
    public final void doUpdateCachedContents(final String receivedPath) {

        final String tmpDir = getTmpContentsDir();
        final String contentsDir = getCachedContentsDir();
        // Runs on the handler thread with the copy result, once per copy task, because the task
        // posts the notification and then removes all observers.
        final Observer contentsObserver = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                boolean result = (Boolean) data;
                boolean hasHtml = false;
                try {
                    // When the copy fails, lastModified is cleared so the next download fetches
                    // the whole ZIP. Both the temporary and cache directories are deleted, and url
                    // is then loaded again, which starts a new download. If neither directory
                    // exists, the reload happens at once.
                    if (result == false) {
                        Log.e("PUBLIS", "StoreWebView:" +
                                "doUpdateCachedContents failed to copy received files!!");
                        StoreWebView.saveLastModified(StoreWebView.this, null);
                        ArrayList<String> dirList = new ArrayList<String>();
                        dirList.add(tmpDir);
                        dirList.add(contentsDir);
                        if (!removeDirectoriesAsync(dirList, new Observer() {
                            @Override
                            public void update(Observable observable, Object data) {
                                // The reload is skipped when the view was released or detached
                                // while the directories were being removed.
                                if (!StoreWebView.isReleased(StoreWebView.this) && !StoreWebView.this.detached) {
                                    loadUrl(getUrlOf(StoreWebView.this));
                                }
                            }
                        })) {
                            if (!StoreWebView.isReleased(StoreWebView.this) && !StoreWebView.this.detached) {
                                loadUrl(getUrlOf(StoreWebView.this));
                            }
                        }
                    } else {
                        // キャッシュしたhtmlが見つかった時だけlastModifiedを更新しておく。
                        hasHtml = loadCachedHtmlContents(StoreWebView.this);
                        if (hasHtml) {
                            StoreWebView.saveLastModified(StoreWebView.this, receivedPath);
                        } else {
                            // The copy worked but no html was found, so the fallback (if any) is
                            // shown and lastModified stays as it was.
                            loadCachedContents(StoreWebView.this);
                        }
                        ArrayList<String> dirList = new ArrayList<String>();
                        dirList.add(tmpDir);
                        // On success only the temporary directory needs removing; the failure
                        // branch already includes it.
                        removeDirectoriesAsync(dirList, null);
                    }
                } finally {
                    // This always runs: the progress is hidden, the pending value is cleared, and
                    // the listener hears of a failure whenever no cached html was loaded. A
                    // successful load is reported later from onPageFinished.
                    StoreWebView.setProgressVisibility(StoreWebView.this, 8);
                    StoreWebView.setReceivedHtmlPath(StoreWebView.this, null);
                    if (!hasHtml) {
                        if (reloadButtonListener != null) {
                            reloadButtonListener.onLoadFinished(getContext(), StoreWebView.this, null, false);
                        }
                    }
                }
            }
        };
        // The observer is added before the task check, so a call made while a copy is already
        // running attaches to that copy and gets its result without starting a second one.
        contentsObservable.addObserver(contentsObserver);
        if (loadTask == null) {
            loadTask = new AsyncTask<Void, Void, Boolean>() {

                @Override
                public Boolean doInBackground(Void... params) {
                    // Low priority keeps file copying from competing with UI work.
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                    final AsyncTask<Void, Void, Boolean> task = this;
                    return fileManager.copyFilesFromDirToDir(tmpDir, contentsDir, new MGTaskManager.Cancellable() {
                        @Override
                        public boolean isCancelRequested() {
                            // The copy polls this, so cancel(true) can stop it between files
                            // instead of waiting for the whole directory.
                            return task.isCancelled();
                        }
                    });
                }

                @Override
                public void onCancelled() {
                    // A cancelled copy is reported as false, so it takes the failure branch:
                    // lastModified is cleared and both directories are deleted, although the
                    // reload there is skipped when the view is released or detached.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadTask = null;
                            contentsObservable.setChanged();
                            contentsObservable.notifyObservers(false);
                            contentsObservable.deleteObservers();
                        }
                    });
                }

                @Override
                public void onPostExecute(Boolean result) {
                    // A null result counts as a failed copy.
                    final boolean isSuccess = (result != null ? result : false);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The reference is cleared before notifying, because loadUrl and
                            // loadCachedContentsOrFallback check loadTask and would otherwise
                            // treat the copy as still running.
                            loadTask = null;
                            contentsObservable.setChanged();
                            contentsObservable.notifyObservers(isSuccess);
                            contentsObservable.deleteObservers();
                        }
                    });
                }

            };
            loadTask.execute();
        }
    }

    /**
     * 古いキャッシュディレクトリを削除してから、受信したコンテンツでキャッシュを更新します。
     */
    public final void prepareUpdate(final String receivedPath) {
        // The old cache is deleted before copying. removalPending makes
        // loadCachedContentsOrFallback use the fallback while the old cache is partly removed. If
        // the cache directory does not exist, the copy starts at once and the flag is never set.
        ArrayList<String> dirList = new ArrayList<String>();
        dirList.add(getCachedContentsDir());
        if (!removeDirectoriesAsync(dirList, new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                StoreWebView.setRemovalPending(StoreWebView.this, false);
                doUpdateCachedContents(receivedPath);
            }
        })) {
            doUpdateCachedContents(receivedPath);
        } else {
            removalPending = true;
        }
    }

    /**
     * 指定ディレクトリ直下のhtmlファイルを探します。
     * 見つからない場合は、最初に見つかったサブディレクトリを再帰的に探します。
     * @return htmlファイルのパス。見つからない場合はnull
     */
    public final String findHtmlContentsFile(String dirPath) {
        // The search order is: the first .html or .htm entry in listing order, otherwise a search
        // inside the first subdirectory only. Example: a root that holds only site/ with
        // index.html inside returns the root plus site/index.html.
        if (!MGFileManager.checkDirectoryExists(dirPath)) {
            Log.e("PUBLIS", "StoreWebView:findHtmlContentsFile input path is not exist!!");
            return null;
        }
        // The trailing slash lets dirPath + fileName form a valid path for both the return value
        // and the recursion.
        if (!dirPath.endsWith("/")) {
            dirPath = dirPath + "/";
        }
        String[] fileNames = new File(dirPath).list();
        // An empty or unreadable directory gives null and a log entry.
        if (fileNames != null && fileNames.length != 0) {
            for (String fileName : fileNames) {
                if (fileName.endsWith(".html") || fileName.endsWith(".htm")) {
                    return dirPath + fileName;
                }
            }
            for (String fileName : fileNames) {
                String childPath = dirPath + fileName;
                if (new File(childPath).isDirectory()) {
                    // The result of the first subdirectory is returned even when it is null, so
                    // later sibling directories are never searched.
                    return findHtmlContentsFile(childPath);
                }
            }
            return null;
        }
        Log.e("PUBLIS", "StoreWebView:findHtmlContentsFile file is not exist!!");
        return null;
    }

    public final String resetFileUrl() {
        // Dropping the remembered URL makes findFileUrl search again, which is needed after the
        // cache directory has been replaced.
        fileUrl = null;
        return findFileUrl();
    }

    /**
     * Chooses between loadUrl(url), which in ZIP mode checks for new content, and a plain WebView
     * reload. loadUrl(url) is used when nothing is loaded yet, when the error or fallback page is
     * showing, or when the cached html itself is showing; any other page is simply reloaded.
     */
    public final void reloadWebView() {
        if(webView == null) return;

        String currentUrl = webView.getCurrentUrl();
        String newUrl = findFileUrl();
        if(currentUrl == null || isLocalErrorUrl(currentUrl) || isFallbackUrl(currentUrl)
                || (newUrl != null && newUrl.equals(currentUrl))) {
            loadUrl(url);
        }
        else {
            webView.reloadWebView();
            // A plain reload also counts as the initial load, so the next activate does not load
            // again.
            initialLoadPending = false;
        }
    }
    public static boolean loadCachedHtmlContents(StoreWebView view) {
        // The cache was just replaced, so the file URL is searched for again rather than reused.
        String htmlContentsPath = view.resetFileUrl();

        boolean hasHtml = true;
        if (htmlContentsPath == null) {
            Log.e("PUBLIS", "StoreWebView:" +
                    "findAndLoadCachedHtmlContents can not find cached html contents!!");
            hasHtml = false;
        } else {
            // The flag is set before loading, so onPageFinished or onReceivedError reports this
            // load to the reload button listener.
            view.showingErrorPage = true;
            view.loadUrl(htmlContentsPath);
        }
        return hasHtml;
    }

    public static void setProgressVisibility(StoreWebView view, int visibility) {
        // Static wrapper used from inner classes.
        view.changeProgressVisibility(visibility);
    }
    public final void changeProgressVisibility(int visibility) {
        // Flag 0x10 uses the progress bar inside this view. Otherwise the external widget is used,
        // and it is hidden only while purchaseContentsManager reports no work in progress.
        if ((flags & 0x10) != 0) {
            // Any value other than 0 (View.VISIBLE) fades the bar out.
            if (visibility == 0) {
                progressBar.fadeIn();
            } else {
                progressBar.fadeOut();
            }
            return;
        }

        // 非表示にする場合は、処理中でないときだけ通知する
        if (progressWidgetListener != null) {
                if (visibility == 0
                        || !this.purchaseContentsManager.isProcessing()) {
                        progressWidgetListener.setProgressVisibility(visibility);
                }
        }

    }
    public static void setTitleVisibility(StoreWebView view, boolean flag) {
        // Static form of setTitleVisibility2 with the same effect; GONE also frees the space the
        // title used.
        if(flag) {
            view.titleBackground.setVisibility(View.VISIBLE);
        } else {
            view.titleBackground.setVisibility(View.GONE);
        }
    }
    public final void setTitleVisibility2(boolean flag) {
        if(flag) {
            titleBackground.setVisibility(View.VISIBLE);
        } else {
            titleBackground.setVisibility(View.GONE);
        }
    }
    public static void clearFooterState(StoreWebView view) {
        // Resets the footer on top screens; nothing happens without a WebView.
        if(view.webView != null)
            view.webView.clearFooterState();
    }

    /**
     * 戻るキーが押された場合、Karteにイベントを送信します。
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // backkey 処理
        switch (keyEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK: {
                    // A DOWN event is always tracked, with its action passed through. The UP event
                    // that follows is tracked only when no DOWN came before it, because the DOWN
                    // leaves backKeyHandled true. Each UP then resets the flag for the next press.
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        backKeyHandled = false;
                    }
                    if (!backKeyHandled) {
                        String screenName = "webview_" + titleView.getText().toString();
                        KarteConfig.action.trackKeyEvent(context, "webview", screenName, true, keyEvent.getAction());
                        backKeyHandled = true;
                    }
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                      backKeyHandled = false;
                    }

                    break;
                }
        }
        // Tracking never consumes the key; the event always goes on to normal dispatch.
        return super.dispatchKeyEvent(keyEvent);
    }

    /**
     * Returns false, without adding the observer, when none of the directories exists, so the
     * caller runs its next step itself. True means the observer will be called later. If a removal
     * task is already running, the observer joins it and only that task's own directory list is
     * deleted.
     */
    public final boolean removeDirectoriesAsync(ArrayList<String> dictList, Observer observer) {
        final ArrayList<String> dirList = new ArrayList<String>();

        for (String dir : dictList) {
            // Missing directories are filtered out first, so an all-missing list never starts a
            // task.
            if (MGFileManager.checkDirectoryExists(dir) == true) {
                dirList.add(dir);
            }
        }

        if (dirList.isEmpty()) {
            Log.w("PUBLIS", "StoreWebView:executeAsyncRemoveDirectory " +
                    "skip. no need to remove directories because they are not exist.");
            return false;
        }

        if (observer != null) {
            removeObservable.addObserver(observer);
        }

        if (removeDirTask != null) {
            return true;
        }

        removeDirTask = new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                // Recursive deletion runs at low priority on the background thread.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                for (String dir : dirList) {
                    MGFileManager.deleteRecursively(dir);
                }
                return null;
            }

            @Override
            public void onCancelled() {
                // A cancel notifies false and a normal finish notifies true, but every observer
                // passed in from this class ignores the value, so even a cancelled removal
                // continues with the next step.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDirTask = null;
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
                        // The reference is cleared before notifying, so an observer can start
                        // another removal straight away.
                        removeDirTask = null;
                        removeObservable.setChanged();
                        removeObservable.notifyObservers(true);
                        removeObservable.deleteObservers();
                    }
                });
            }
        };
        removeDirTask.execute();
        return true;
    }

    // 必要なViewオブジェクト
    public FrameLayout rootView;
    public TextView titleView;
    public CustomProgressBarLayout progressBar;
    public BackGroundDecoratedFrameLayout titleBackground;
    public WebViewWithFooter webView;
    /**
     * Bit 0x02 marks a top screen, 0x10 means this view's own progress bar is used, and 0x20 turns
     * on the ZIP download and cache path.
     */
    public final int flags;
    public ImplExtendActionInterfaceStoreScreenBaseView extendAction;
    public final StoreWebViewExtendUriAction extendUriAction;

    // 表示するコンテンツのURL
    public String url;

    // 読み込みに失敗した場合に表示するフォールバックURL
    public String fallbackUrl = null;
    /**
     * Formats used with the URL hash to give the cache and temporary directories for each URL.
     */
    public final String cachedContentsDirFormat = SLIM.dataDirectoryPath + "cached_contents/%s/";
    public final String tmpContentsDirFormat = SLIM.dataDirectoryPath + "cached_contents_tmp/%s/";

    /**
     * Read from the database in create(), sent with every download, and replaced only through
     * saveLastModified.
     */
    public String lastModified;
    public String urlHash;
    public String cachedContentsDir;
    public String tmpContentsDir;
    public String fileUrl;
    /**
     * Holds response.lastModified from a 200 response until the copy into the cache succeeds and
     * it is saved by saveLastModified.
     */
    public String receivedHtmlPath;

    // ImplExtendActionInterfaceStoreScreenBaseView の登録状態を記録する値です。ExtendAction が登録されているのなら true を持ちます。
    public boolean extendActionRegistered = false;

    // 初回の読み込みがまだ行われていないことを示すフラグです。
    public boolean initialLoadPending = true;
    // フォールバックURLを表示中であることを示すフラグです。
    public boolean showingFallback = false;

    /**
     * Bound to the looper of the thread that constructs the view; every task and download callback
     * posts here, so the view's fields are changed only on that thread.
     */
    public final Handler handler = new Handler();

    /**
     * Starts true, so the first activate() runs and loadUrl does nothing before it.
     */
    public boolean released = true;

    /**
     * Read from a bool resource in ZIP mode. When true, extracted content is copied into the cache
     * right away. When false, it stays in the temporary directory until the reload click listener
     * passed with onExtractFinished copies it.
     */
    public boolean updateAfterReceive = false;

    // Zipファイルダウンロードタスク
    public OperateRemoteZipFile.TaskInterface zipTask;
    // 受信したコンテンツをキャッシュへコピーするタスク
    public AsyncTask<Void, Void, Boolean> loadTask;
    /**
     * Non-null while a directory removal runs; used as a guard by loadUrl and
     * removeDirectoriesAsync.
     */
    public AsyncTask<Void, Void, Void> removeDirTask;

    /**
     * Set in create(); used by changeProgressVisibility when flag 0x10 is not set.
     */
    public StoreScreenBaseView.StoreScreenProgressWidgetInterface progressWidgetListener;

    public final FileOperationObservable contentsObservable = new FileOperationObservable();
    public final FileOperationObservable removeObservable = new FileOperationObservable();
    /**
     * Observable.setChanged is protected, so this public override lets the anonymous task classes
     * mark a change before notifying.
     */
    class FileOperationObservable extends Observable {
        @Override
        public void setChanged() {
            super.setChanged();
        }
    }

    // キャッシュディレクトリの削除中であることを示すフラグです。
    public boolean removalPending = false;

    /**
     * Cancels the ZIP download, the cache copy and the directory removal. The copy and removal
     * tasks clear their own references and notify their observers from onCancelled.
     */
    public final void cancelTasks() {
        // zipTask is not set to null here; deactivate and the download callbacks clear it.
        if (zipTask != null) {
            zipTask.cancel(true);
        }
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (removeDirTask != null) {
            removeDirTask.cancel(true);
        }
    }

    public static void setRemovalPending(StoreWebView view, boolean flag) {
        view.removalPending = flag;
    }

    public static void setZoomSupport(StoreWebView view, boolean isSupported) {
        if (view.webView != null) {
            view.webView.getWebSettings().setSupportZoom(isSupported);
        }
    }

    /**
     * Storing null removes the saved value, so the next request carries no lastModified and a full
     * ZIP is fetched. receivedHtmlPath is cleared in every case.
     */
    public static void saveLastModified(StoreWebView view, String aa) {
        view.receivedHtmlPath = null;
        view.lastModified = aa;
        view.databaseManager.setSettingValue(view.getLastModifiedKey(), view.lastModified);
    }

    // リロードボタンのリスナー
    public WebViewExtendReloadButtonListener reloadButtonListener = null;
    /* キャッシュしたhtmlを読み込み中であることを示すフラグ */
    public boolean showingErrorPage = false;
    /**
     * Tracks whether the current back key press has already been sent to analytics.
     */
    public boolean backKeyHandled = false;

    /**
     * Every callback posts to handler, so the view's state is only read and written on the
     * handler's thread.
     */
    public final OperateRemoteZipFile.ReceiveAndExtractZipListener receiveListener = new OperateRemoteZipFile.ReceiveAndExtractZipListener() {
        @Override
        public void onStart() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // 破棄済みの場合はタスクを解放して後片付けする
                    if (StoreWebView.isReleased(StoreWebView.this) || StoreWebView.this.detached == true) {
                        zipTask = null;
                        finishReceive();
                        return;
                    }
                    if (reloadButtonListener != null) {
                        reloadButtonListener.onZipReceiveStarted(getContext(), StoreWebView.this, null);
                    }
                }
            });
        }

        @Override
        public void onDownloaded() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // 破棄済みの場合はタスクを解放して後片付けする
                    if (StoreWebView.isReleased(StoreWebView.this) || StoreWebView.this.detached == true) {
                        // Same cleanup as in onStart when the view went away during the download.
                        zipTask = null;
                        finishReceive();
                        return;
                    }
                    if (reloadButtonListener != null) {
                        reloadButtonListener.onZipDownloaded(getContext(), StoreWebView.this, null);
                    }
                }
            });
        }


        @Override
        public void onResponse(final MGConnectionManager.MGResponse response) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Stays true on every path except a 200 response, so the finally block resets
                    // the task and removes the temporary files unless extraction is still
                    // expected.
                    boolean requiresResetState = true;
                    try {
                        // 破棄済みの場合は後片付けのみ行う
                        if (StoreWebView.isReleased(StoreWebView.this) || StoreWebView.this.detached == true || StoreWebView.getWebView(StoreWebView.this) == null) {
                            return;
                        }

                        // A result code of 0 from getResultCode means the request completed; the
                        // listener is told of success only if the HTTP status was also 200.
                        final boolean isSucceeded = (MGConnectionManager.getResultCode(response.resultCode) == 0);
                        if (reloadButtonListener != null) {
                            reloadButtonListener.onResponseReceived(getContext(), StoreWebView.this, null,
                                    isSucceeded && response.statusCode == 200);
                        }

                        // On a transport failure nothing loads; the finally block still clears the
                        // task and the temporary directory.
                        if (!isSucceeded) {
                            Log.e("PUBLIS", "StoreWebView:onZipContentsReceiveFinished skipped, code =" + response.resultCode);
                            return;
                        }
                        switch (response.statusCode) {
                            case 200 :
                                // 解凍完了まで後片付けはしない
                                requiresResetState = false;
                                // Kept until the copy into the cache succeeds and saves it as the
                                // new lastModified.
                                StoreWebView.setReceivedHtmlPath(StoreWebView.this, response.lastModified);
                                break;
                            // 304 means the ZIP has not changed, so the existing cache is searched
                            // again and shown.
                            case 304 :
                            {
                                String cachedUrl = StoreWebView.resetAndGetFileUrl(StoreWebView.this);
                                // The server said the content is unchanged, but no cached html
                                // exists, so lastModified is cleared so that the next request
                                // fetches the whole ZIP.
                                if (cachedUrl == null) {
                                    Log.e("PUBLIS", "StoreWebView:onZipContentsReceiveFinished" +
                                            " can not find received html contents.");
                                    StoreWebView.saveLastModified(StoreWebView.this, null);
                                    if (getFallbackUrl(StoreWebView.this) != null) {
                                        loadUrl(getFallbackUrl(StoreWebView.this));
                                    } else {
                                        loadUrl(getUrlOf(StoreWebView.this));
                                    }
                                    return;
                                }
                                String currentUrl = StoreWebView.getWebView(StoreWebView.this).getCurrentUrl();
                                // The cache is already on screen, so nothing is reloaded.
                                if (currentUrl != null && currentUrl.equals(cachedUrl)) {
                                    return;
                                }
                                loadUrl(cachedUrl);
                                break;
                            }
                            default:
                                // Any other status is only logged; the finally block cleans up.
                                Log.e("PUBLIS", "StoreWebView:onZipContentsReceiveFinished response failed, http response =" + response.statusCode);
                                break;
                        }
                    }
                    finally {
                        if (requiresResetState) {
                            StoreWebView.setZipTask(StoreWebView.this, null);
                            finishReceive();
                        }
                    }
                }
            });
        }

        @Override
        public void onExtracted(final boolean succeeded) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The download is over whatever the result, so the task reference is cleared
                    // first.
                    StoreWebView.setZipTask(StoreWebView.this, null);
                    boolean requiresResetState = true;
                    try {
                        // 破棄済みの場合は後片付けのみ行う
                        if (StoreWebView.isReleased(StoreWebView.this) || StoreWebView.this.detached == true || StoreWebView.getWebView(StoreWebView.this) == null) {
                            return;
                        }

                        if (reloadButtonListener != null) {
                            // This is the only listener callback given reloadClickListener, so the
                            // listener can offer a button that copies the extracted content into
                            // the cache.
                            reloadButtonListener.onExtractFinished(getContext(), StoreWebView.this, reloadClickListener, succeeded);
                        }

                        // A failed extraction keeps requiresResetState true, so finishReceive
                        // removes the temporary directory.
                        if (!succeeded) {
                            // 失敗
                            return;
                        }

                        requiresResetState = false;

                        if (!StoreWebView.isUpdateAfterReceive(StoreWebView.this)) {
                            String currentUrl = StoreWebView.getWebView(StoreWebView.this).getCurrentUrl();
                            // Without an automatic update, the current cache (or the fallback) is
                            // shown unless the cache file is already on screen; the new files wait
                            // in the temporary directory.
                            if (currentUrl == null || !currentUrl.equals(StoreWebView.getFileUrl(StoreWebView.this))) {
                                StoreWebView.loadCachedContents(StoreWebView.this);
                            }
                        }
                        else {
                            // With an automatic update the cache is replaced now;
                            // doUpdateCachedContents hides the progress when the copy ends, which
                            // is why the finally block skips it here.
                            StoreWebView.clearTmpAndUpdate(StoreWebView.this, StoreWebView.getReceivedHtmlPath(StoreWebView.this));
                        }
                    }
                    finally {
                        if (requiresResetState) {
                            finishReceive();
                        } else if (!StoreWebView.isUpdateAfterReceive(StoreWebView.this)) {
                            StoreWebView.setProgressVisibility(StoreWebView.this, 8);
                        }
                    }

                }
            });
        }

        // Shared cleanup for ended or abandoned downloads: it removes the temporary directory in
        // the background and hides the progress.
        public final void finishReceive() {
            // 解凍用テンポラリディレクトリを削除する
            ArrayList<String> receiveDirList = new ArrayList<String>();
            receiveDirList.add(StoreWebView.getTmpContentsDirOf(StoreWebView.this));
            removeDirectoriesAsync(receiveDirList, null);
            StoreWebView.setProgressVisibility(StoreWebView.this, 8);
        }
    };

    public static void clearTmpAndUpdate(StoreWebView view, String path) {
        // Removes the old cache and then copies the temporary directory in, saving path as
        // lastModified if html is found.
        view.prepareUpdate(path);
    }

    public static String getReceivedHtmlPath(StoreWebView view) {
        return view.receivedHtmlPath;
    }

    public static boolean isUpdateAfterReceive(StoreWebView view) {
        return view.updateAfterReceive;
    }
    public static String resetAndGetFileUrl(StoreWebView view) {
        return view.resetFileUrl();
    }
    /** 非アクティブ状態の場合はtrue */
    public static boolean isReleased(StoreWebView view) {
        return view.released;
    }

    public static CustomProgressBarLayout getProgressBar(StoreWebView view) {
        return view.progressBar;
    }

    public static TextView getTitleView(StoreWebView view) {
        return view.titleView;
    }

    public static WebViewWithFooter getWebView(StoreWebView view) {
        return view.webView;
    }

    public static String getFallbackUrl(StoreWebView view) {
        return view.fallbackUrl;
    }

    public static boolean isShowingErrorPage(StoreWebView view) {
        return view.showingErrorPage;
    }

    public static boolean setShowingFallback(StoreWebView view, boolean flag) {
        return view.showingFallback = flag;
    }

    public final View.OnClickListener reloadClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The listener is notified before the update. If receivedHtmlPath is already null, a
            // successful copy saves null, which clears the stored lastModified.
            if (reloadButtonListener != null) {
                reloadButtonListener.onReloadClicked(getContext(), StoreWebView.this, null);
            }
            StoreWebView.clearTmpAndUpdate(StoreWebView.this, StoreWebView.getReceivedHtmlPath(StoreWebView.this));
        }
    };

    // ネットワークに接続されたらWebViewを読み込み直す
    public final Observer networkObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // Only NETWORK_CONNECTED notifications cause a reload; other observer types and
            // network events are ignored.
            ObserverNotificationInfo info = (ObserverNotificationInfo) data;
            if (info.observerType == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER
                    && info.networkConnectionInfo.notifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED) {
                reloadWebView();
            }
        }
    };

    public static String getFileUrl(StoreWebView view) {
        // Resolves the cached html URL, searching the disk if it has not been found yet.
        return view.findFileUrl();
    }

    public static int getFlags(StoreWebView view) {
        return view.flags;
    }

    public static String getTmpContentsDirOf(StoreWebView view) {
        return view.getTmpContentsDir();
    }

    public static void setShowingErrorPage(StoreWebView view, boolean flag) {
        view.showingErrorPage = flag;
    }

    public static String getUrlOf(StoreWebView view) {
        return view.url;
    }


    public static String setReceivedHtmlPath(StoreWebView view, String path) {
        return view.receivedHtmlPath = path;
    }

    public static boolean isShowingFallback(StoreWebView view) {
        return view.showingFallback;
    }

    public static OperateRemoteZipFile.TaskInterface setZipTask(StoreWebView view, OperateRemoteZipFile.TaskInterface task) {
        return view.zipTask = task;
    }

    public final ImplExtendActionInterfaceStoreScreenBaseView.ExtendActionStoreScreenBaseViewListener extendActionListener =
            new ImplExtendActionInterfaceStoreScreenBaseView.ExtendActionStoreScreenBaseViewListener() {
                @Override
                public boolean onScreenRequested(StoreConfig.StoreScreenType screenType, StoreViewBuilder.BuildViewInfo info) {
                    // NEWS_PV_LIST_VIEW returns false and is not opened from this screen.
                    if (screenType == StoreConfig.StoreScreenType.NEWS_PV_LIST_VIEW) {
                        return false;
                    }
                    StoreScreenBaseView newView = StoreViewBuilder.instance.buildView(screenType, info);

                    // Once a child screen is added, this screen gives up its URI extension so the
                    // child handles URI actions; true is returned even when addChild fails.
                    if (StoreWebView.this.addChild(newView)) {
                        StoreWebView.unregisterExtendActionOf(StoreWebView.this);
                    }
                    return true;
                }
            };

    public static void unregisterExtendActionOf(StoreWebView view) {
        view.unregisterExtendAction();
    }

    public static StoreWebView create(StoreViewBuilder.BuildViewInfo info, int flags) {
        // The constructor inflates the layout, so webView exists before the steps below configure
        // it.
        final StoreWebView ret = new StoreWebView(info.getContext(), flags);

        // Managers must be set first, because the ZIP path reads databaseManager and loadUrl
        // passes fileManager to the download.
        ret.setManager(info.getDownloadManager(), info.getFileManager(), info.getDatabaseManager(),
                info.getPurchaseContentsManager(), info.getDownloadServiceManager(), info.getTaskManager(),
                info.getNetworkConnection(), info.getAccountManager(), info.getSyncManager(), info.getCoinManager());

        ret.fallbackUrl = info.getFallbackUrl();
        ret.reloadButtonListener = info.getReloadButtonListener();

        // The wording field of the build info is used as the content URL.
        String url = info.getWording();

        // WebViewを初期化
        if (ret.webView != null) {
            ret.url = url;

            // Error dialogs and error actions of WebViewWithFooter are turned off;
            // ExtendWebViewClint handles errors through the fallback and the local error page
            // instead.
            ret.webView.setShowErrorDlg(false);
            ret.webView.setWebViewClient(ret.new ExtendWebViewClint());

            ret.webView.setEnableErrorAction(false);

            // ZIPファイルダウンロードチェック無し
            if ((ret.flags & 0x20) == 0) {
                // When a fallback is set it is requested first, and showingFallback makes
                // onPageFinished load the real URL afterwards.
                if ( ret.fallbackUrl != null) {
                    ret.loadUrl(ret.fallbackUrl);
                    ret.showingFallback = true;
                } else {
                    ret.loadUrl(ret.url);
                }
            }
            else {
                // ZIPファイルダウンロードチェック実行
                // もし既にコンテンツがあれば先に読み込んでおく

                ret.lastModified = ret.databaseManager.getSettingValue(ret.getLastModifiedKey());
                // Decides whether extracted content is copied into the cache automatically after
                // download.
                ret.updateAfterReceive = ret.getContext().getResources().getBoolean(R.bool.webview_update_trigger_after_received_contents);
                // The existing cache, or else the fallback, is requested before any download.
                ret.loadCachedContentsOrFallback();


                // テンポラリディレクトリを削除してからURLを読み込む
                ArrayList<String> tmpDirList = new ArrayList<String>();
                tmpDirList.add(getTmpContentsDirOf(ret));
                // The old temporary directory is removed before url is requested, so a new
                // extraction does not mix with earlier files; if there is none, url is requested
                // at once.
                if (!ret.removeDirectoriesAsync(tmpDirList, new Observer() {
                    @Override
                    public void update(Observable observable, Object data) {
                        ret.loadUrl(getUrlOf(ret));
                    }
                })) {
                    ret.loadUrl(ret.url);
                }
            }
        }
        // Child screens opened from this view are added to the container supplied by the builder
        // info.
        ret.setChildContainer(info.getContainer());

        ret.progressWidgetListener = info.getProgressWidget();

        return ret;
    }
    /**
     * 画面種別に応じたフラグを返します。
     * 0x02: トップ画面, 0x10: 画面内のプログレスバーを使用, 0x20: リモートのZIPコンテンツを使用
     */
    public static int getScreenFlags(StoreConfig.StoreScreenType screenType) {
        // Each value adds bit 0x01 to the bits listed above; for example, 49 = 0x20 | 0x10 | 0x01.
        // Bit 0x01 is not checked anywhere in this class, and screen types not listed here get 0.
        int ret = 0;
        switch(screenType) {
            case STORE_WEBVIEW:
                ret = 1;
                break;
            case STORE_WEBVIEW_WITH_TITLE:
                ret = 17;
                break;
            case STORE_TOP_WEBVIEW:
                ret = 2;
                break;
            case STORE_WEBVIEW_OPERATE_REMOTE_ZIPPED_CONTENTS:
                ret = 33;
                break;
            case STORE_WEBVIEW_WITH_TITLE_OPERATE_REMOTE_ZIPPED_CONTENTS:
                ret = 49;
                break;
            case STORE_TOP_WEBVIEW_OPERATE_REMOTE_ZIPPED_CONTENTS:
                ret = 34;
                break;
        }
        return ret;
    }
}
