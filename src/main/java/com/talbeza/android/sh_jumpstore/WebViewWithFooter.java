/*
 * Builds a LinearLayout that inflates a WebView with a footer holding reload, back and forward
 * buttons, and routes every page event through an inner WebViewClient before passing it on to an
 * optional caller-supplied client. Page start and finish update a shared loading flag and the
 * button images. Network errors first retry from cache; after that they show a local error page
 * that is then kept out of the back history. Local .gz pages are unpacked into a per-view
 * temporary HTML file, which is deleted on the next load or in destroyWebView, after which the
 * WebView field is null.
 */
package com.talbeza.android.sh_jumpstore;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.coin.CoinConfig;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_jumpstore.util.DownloadImageToAlbumUtils;

import java.io.File;
import java.util.UUID;

/* 画面下部にボタンがついたWebViewの部品 */
/**
 * Webview with footer buttons.
 */

@SuppressLint("SetJavaScriptEnabled")
public class WebViewWithFooter extends LinearLayout {

    /**
     * Static, so the leftover cache directory of unpacked pages is wiped only by the first
     * instance built in the process, not by every one.
     */
    private static boolean cacheCleanupPending = true;
    /**
     * Directory for the unpacked .gz pages that loadUrl creates. It is deleted recursively once
     * per process in the constructor.
     */
    private final String cacheDir = MGFileManager.resolveBasePath("webview_with_footer_cache");
    protected Context    context;
    /**
     * Public and set to null by destroyWebView. Methods without a null check, such as loadUrl,
     * stopLoading and pauseWebView, must not be called after that.
     */
    public WebView    webView;
    private WebSettings webSettings;
    private boolean    dialogShown = false;
    private boolean    errorDialogEnabled = false;
    /**
     * Optional delegate set through setWebViewClient. Each callback of ExtendWebViewClient
     * forwards to it after its own handling, and its shouldOverrideUrlLoading result can end URL
     * handling.
     */
    protected volatile WebViewClient webViewClient;
    /**
     * True between onPageStarted and onPageFinished, or until an error that is not retried. While
     * true, the reload button ignores touches.
     */
    protected boolean    loading = false;
    /**
     * Set after the local error page finishes loading, so that the next finished page clears the
     * history again and the error page never stays reachable with back.
     */
    protected boolean    historyClearPending = false;

    /**
     * Read once from resources. It is compared with finished and current URLs to tell the error
     * page from real content.
     */
    protected final String localErrorUrl;
    /**
     * Created with no Looper argument, so it binds to the constructing thread's Looper and the
     * delayed Runnable that shows the WebView runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * When false, a final load error only shows the WebView again after a delay, with no error
     * page and no dialog.
     */
    private boolean enableErrorAction = true;	/* Undertake action with onReceiveError. */
    // Temporary file of the decompressed page.
    // Deleted when the next page is loaded or the WebView is destroyed.
    private String tempFilePath = null;
    /**
     * Footer container shown and hidden by setFooterVisibility and hideFooter.
     */
    private FrameLayout footerBackground;
    protected ImageView reloadButton;
    private ImageView backwardButton;
    private ImageView forwardButton;


    /**
     * The work must run in this order: inflate and attach the layout, install the clients, apply
     * the settings, then wire the footer buttons, because the buttons' listeners and
     * updateCacheMode use webView.
     */
    public WebViewWithFooter(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // Must be set before any page loads, since onPageFinished and the reload listener compare
        // against it.
        localErrorUrl = this.context.getString(R.string.webview_local_error_url);

        // フッダー付きWebView取得
        // Obtain WebView with Foot.
        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent. inflateWebView then attaches it to this layout with fill-parent
        // size.
        View layout = inflater.inflate(R.layout.webview_with_footer, null);
        webView = inflateWebView(layout);
        // Calls webView directly rather than this class's setLayerType override, which forwards to
        // the same WebView.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);


        // WebViewClient, WebChromeClient設定
        // Set WebViewClient, WebChromeClient
        WebViewClient extendWebViewClient = new ExtendWebViewClient(this.context);
        // The inner client is always the WebView's client. A caller's client is only reached
        // through its forwarding, so replacing it on the WebView would bypass the error retry and
        // history handling.
        webView.setWebViewClient(extendWebViewClient);

        WebChromeClient webChromeClient = new WebChromeClient();
        webView.setWebChromeClient(webChromeClient);

        // WebView設定
        // Settings
        webSettings = webView.getSettings();	// WebSettings取得
        webSettings.setLightTouchEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        // Picks cache-first when offline and the default mode when online. onReceivedError later
        // reads this mode to decide whether a cache retry has already happened.
        updateCacheMode();
        webSettings.setAppCacheEnabled(true);
        String appcacheLocalDir = MGFileManager.resolveAbsolutePath("cache", true);
        // The app cache path is a fixed subdirectory, created here before it is handed to the
        // settings.
        MGFileManager.ensureStorageDirectory(appcacheLocalDir, true);
        webSettings.setAppCachePath(appcacheLocalDir);
        webSettings.setDomStorageEnabled(true);
        this.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        this.setClickable(true);

        webView.clearCache(true);
        webView.setVerticalScrollbarOverlay(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webSettings.setUseWideViewPort(true);
        // Adds an empty handler object under the name JSHandler, so page scripts can see that name
        // exists but have no methods to call.
        webView.addJavascriptInterface(new JSHandler(), "JSHandler");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setDisplayZoomControls(false);
        }

        reloadButton = (ImageView) layout.findViewById(R.id.webview_with_footer_reload_btn);
        // All three footer listeners act on ACTION_DOWN and return false, so the touch is not
        // consumed and the rest of the gesture still reaches the view.
        reloadButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Reloading from the local error page is blocked, because it would only reload the
                // error page itself and not the page that failed.
                if (ev.getAction() == MotionEvent.ACTION_DOWN && !isLoading() && !isLocalErrorPage()) {
                    // ロード中では無い場合のみ押下反応
                    // Pressed response only if not loading
                    reloadWebView();
                }
                return false;
            }
        });

        backwardButton = (ImageView) layout.findViewById(R.id.webview_with_footer_backward_btn);
        backwardButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN && webView.canGoBack()) {
                    // ボタン有効
                    // Button enabled
                    webView.goBack();
                }
                return false;
            }
        });

        forwardButton = (ImageView) layout.findViewById(R.id.webview_with_footer_forward_btn);
        forwardButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN && webView.canGoForward()) {
                    // ボタン有効
                    // Button enabled
                    webView.goForward();
                }
                return false;
            }
        });

        // The reference to the footer container is kept so hideFooter can reach it without another
        // view lookup.
        footerBackground = (FrameLayout) layout.findViewById(R.id.footer_background);

        // 初回アクセス時のみ、前回起動時までに作成したキャッシュディレクトリを削除しておく
        if (cacheCleanupPending) {
            MGFileManager.deleteRecursively(cacheDir);
            cacheCleanupPending = false;
        }
    }

    /* ローカルエラーのURL表示 */
    public class ExtendWebViewClient extends WebViewClient {
        protected final Context appContext;

        public ExtendWebViewClient(final Context context) {
            this.appContext = context;
        }

        /**
         * A failure is handled in two passes. For example, if online the mode is LOAD_DEFAULT, so
         * the first error switches to LOAD_CACHE_ELSE_NETWORK and reloads. If that reload also
         * fails, the mode is now cache-preferred and the code goes on to the error handling.
         * reloadWebView and loadUrl reset the mode through updateCacheMode, so every new load gets
         * its own single retry.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // 再表示まではWebViewを隠す
            // Hide the WebView until it is shown again
            webView.setVisibility(View.INVISIBLE);
            // キャッシュ優先モードでなければキャッシュ優先にして再読み込み
            // If the cache is not preferred yet, prefer it and reload
            if (!isCachePreferred()) {
                setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                webView.reload();
                return;
            }

            // The loading flag is cleared only on the final error. During a cache retry the
            // following onPageStarted and onPageFinished manage it.
            setLoading(false);

            if (WebViewWithFooter.this.getWebViewClient() != null) {
                WebViewWithFooter.this.getWebViewClient().onReceivedError(view, errorCode, description, failingUrl);
            }

            // Either way the WebView stays hidden at this point. Only the delayed show or the
            // error page's onPageFinished makes it visible again.
            if (!isEnableErrorAction()) {
                // 遅延表示
                // Delayed display
                showWebViewDelayed(WEBVIEW_LOADING_DELAY_MILLS);
                return;
            }

            // ローカルエラーページ表示
            // Display local error page
            webView.loadUrl(localErrorUrl);

            // エラーメッセージ表示
            // Display error message
            showDialog(null, String.format(appContext.getString(R.string.contents_downloading_error), errorCode));
        }

        @Override
        public void onPageStarted(WebView view, final String url, Bitmap favicon) {
            // The reload button shows its off image for the whole load. onPageFinished restores
            // it, except on the local error page, where reload stays blocked.
            reloadButton.setImageResource(R.drawable.webview_reload_off_icon);
            setLoading(true);
            refreshBackwardButton();
            refreshForwardButton();

            if (WebViewWithFooter.this.getWebViewClient() != null) {
                WebViewWithFooter.this.getWebViewClient().onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, final String url) {

            // url is compared by calling equals on it, so a null finished URL would throw here.
            if (!url.equals(localErrorUrl)) {
                reloadButton.setImageResource(R.drawable.webview_reload_icon);
            }
            setLoading(false);
            refreshBackwardButton();
            refreshForwardButton();

            // ローカルエラーページの履歴は残さない
            // History is cleared when a clear is pending or the local error page is shown.
            // After the local error page, the history is also cleared when the next page has loaded.
            if (isHistoryClearPending() || url.equals(localErrorUrl)) {
                clearHistory();

                if (url.equals(localErrorUrl)) {
                    setHistoryClearPending(true);
                }
            }

            if (WebViewWithFooter.this.getWebViewClient() != null) {
                WebViewWithFooter.this.getWebViewClient().onPageFinished(view, url);
            }

            // 遅延表示
            // Delayed display
            showWebViewDelayed(WEBVIEW_LOADING_DELAY_MILLS);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

            // Local app files are not reported to analytics. Every other URL is reported with the
            // current page URL and title.
            if (!url.startsWith("file:///data/data/")) {
                AnalyticsConfig.analyticsAction.sendEvent("webview",
                        "link", view.getUrl(), view.getTitle(), url, null);
            }

            // NotifyEventは許可されたドメインからのみ受け付ける
            // NotifyEvent is accepted only from allowed domains
            if(url.startsWith("com-access-coin://notifyevent")) {

                // An empty allowed-domains list accepts notifyevent from any host.
                if(CoinConfig.allowedDomains.isEmpty()) {
                    // 未設定の場合はチェックなし。
                    // If not set, there is no check.
                }
                else {

                    // 接続元ドメインが許可ドメインと一致しない場合は処理中断
                    // If the connection source domain does not match an allowed domain, stop.
                    String host = Uri.parse(view.getOriginalUrl()).getHost();
                    boolean isValid = false;
                    for(String domain: CoinConfig.allowedDomains) {
                        if(isHostInDomain(host, domain)) {
                            isValid = true;
                            break;
                        }
                    }
                    if(!isValid) {
                        Log.e("PUBLIS", "WebViewWithFooter:shouldOverrideUrlLoading(). It did not correspond to specify a valid domain. host=" + host);
                        // Returning true cancels the navigation without loading anything.
                        return true;
                    }
                }
            }

            // 画像のダウンロード要求時の処理
            // Upon requesting image download
            if(url.startsWith("com-access-img-dl://")) {
                Uri uri = Uri.parse(url);
                String imgUrl = uri.getQueryParameter("url");

                // 画像URLが取れなければ終了
                // Finish if you can not take image URL
                if(imgUrl == null) {
                    return true;
                }

                // 画像URLを表示中ページのURLに付け足す
                // Append the image URL to the URL of the current page
                Uri currentUri = Uri.parse(view.getOriginalUrl());
                // buildUpon keeps the current page's scheme, host, path and query, and
                // appendEncodedPath adds imgUrl as path segments without encoding it again.
                Uri.Builder builder = currentUri.buildUpon();
                builder.appendEncodedPath(imgUrl);
                Uri absolutePathUri = builder.build();

                // 画像のダウンロード処理
                // Image download process
                DownloadImageToAlbumUtils.downloadImageToAlbum(appContext, absolutePathUri.toString(), imgUrl);

                return true;
            }

            // The custom client gets first say on any URL the checks above did not consume. If it
            // returns false, the request goes on to the extension-scheme handler.
            if(WebViewWithFooter.this.getWebViewClient() != null) {
                // カスタムWebViewClient側で対応可能かチェック
                // Check if it can correspond on the custom WebViewClient side
                if(WebViewWithFooter.this.getWebViewClient().shouldOverrideUrlLoading(view, url)) {
                    // カスタムWebViewClient側で処理終了
                    // Finish processing on custom WebViewClient side
                    return true;
                }
            }

            // Its result becomes this method's result: true keeps the WebView from loading the
            // URL, and false lets it load normally.
            return ExtensionSchemeUtils.handleUri(appContext, url);
        }

        @Override
        public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
            if (WebViewWithFooter.this.getWebViewClient() != null) {
                WebViewWithFooter.this.getWebViewClient().onReceivedHttpAuthRequest(view, handler, host, realm);
            }
            else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, final Message resend) {
            // フォームデータは常に再送信する
            // Always resend the form data
            resend.sendToTarget();
        }
    }

    private class JSHandler {}

    // True when the host is the domain itself or one of its subdomains
    private static boolean isHostInDomain(String host, String domain) {
        if (host == null || domain == null || domain.isEmpty()) {
            return false;
        }
        if (domain.startsWith(".")) {
            return host.endsWith(domain) || host.equals(domain.substring(1));
        }
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * Public and also called from the constructor. It both attaches the layout to this view and
     * returns the WebView found inside it, so the layout must contain webview_with_footer_webview.
     */
    public WebView inflateWebView(final View layoutView) {
        this.addView(layoutView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        return (WebView)layoutView.findViewById(R.id.webview_with_footer_webview);
    }

    /**
     * Looks the footer up by id each time, so it works on the same view as hideFooter through a
     * different path.
     */
    public void setFooterVisibility(int visibility) {
        View footer = findViewById(R.id.footer_background);
        footer.setVisibility(visibility);
    }

    public void hideFooter() {
        footerBackground.setVisibility(View.GONE);
    }

    /**
     * Clearing the history also ends any pending clear, and refreshes the buttons so they show
     * back and forward as disabled right away.
     */
    public void clearHistory() {
        webView.clearHistory();
        refreshBackwardButton();
        refreshForwardButton();
        setHistoryClearPending(false);
    }

    public void reserved() {
        // dummy
    }


    /**
     * Delay used by every show after a finished page or a final error.
     */
    private static final int WEBVIEW_LOADING_DELAY_MILLS = 500;

    // WebViewを遅延して表示する
    // Shows the WebView after the given delay
    protected void showWebViewDelayed(int delay_mills) {
        if (webView == null) {
            // すでに破棄されている
            // already discarded
            return;
        }

        if (handler.hasMessages(0)) {
            handler.removeMessages(0);
        }

        // View.VISIBLEの設定に遅延時間を持たせる
        // View.Have delay time in the setting of VISIBLE
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked again when the Runnable runs, since destroyWebView may have run while
                // the show was waiting.
                if (webView == null) {
                    return;
                }

                webView.setVisibility(View.VISIBLE);
            }
        }, delay_mills);
    }

    /**
     * Also called before every loadUrl and reload, which returns the mode to the network default
     * after an error retry switched it to cache-first.
     */
    public final void updateCacheMode() {
        if (MGConnectionManager.isNetworkOffline()) {
            // 通信可能で無い場合はキャッシュが存在しているのであれば読み込む
            // If communication is not possible and a cache exists, it will be loaded
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        else {
            // 通信可能な場合は毎回ネットワークのコンテンツをロードする
            // When communication is possible, network contents are loaded every time
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }
    }

    // True when the cache is preferred over the network
    private boolean isCachePreferred() {
        // This is the test that limits onReceivedError to one cache retry per load.
        return webView.getSettings().getCacheMode() == WebSettings.LOAD_CACHE_ELSE_NETWORK;
    }

    public void setOnTouchListenerToWebView(OnTouchListener listener) {
        if (webView != null) {
            webView.setOnTouchListener(listener);
        }
    }

    /**
     * Called after every page start, finish and history clear, so the image always reflects
     * canGoBack at that moment.
     */
    public final void refreshBackwardButton() {
        if (webView.canGoBack()) {
            // ボタン有効
            // Button enabled
            backwardButton.setImageResource(R.drawable.webview_backward_btn);
        }
        else {
            // ボタン無効
            // Button disabled
            backwardButton.setImageResource(R.drawable.webview_backward_off_btn);
        }
    }

    /**
     * Mirrors refreshBackwardButton for the forward history.
     */
    public final void refreshForwardButton() {
        if (webView.canGoForward()) {
            // ボタン有効
            // Button enabled
            forwardButton.setImageResource(R.drawable.webview_forward_btn);
        }
        else {
            // ボタン無効
            // Button disabled
            forwardButton.setImageResource(R.drawable.webview_forward_off_btn);
        }
    }

    /**
     * Relies on getCurrentUrl, which returns null after destroy, so a destroyed view never counts
     * as showing the error page.
     */
    private boolean isLocalErrorPage() {
        String url = getCurrentUrl();
        return url != null && url.equals(localErrorUrl);
    }

    /**
     * 表示中のページを消し、履歴も消す。
     */
    public void clearContents() {
        // Stops any current load first, so a late-finishing page cannot replace the blank page.
        // The history is cleared after loadUrl is queued.
        if (webView != null) {
            webView.stopLoading();
            webView.loadUrl("about:blank");
            webView.clearHistory();
        }
    }

    /**
     * 戻る・進むボタンの状態を、WebView の履歴に合わせ直す。
     */
    public void clearFooterState() {
        // Null-safe, unlike the two refresh methods it calls, so it can be used after
        // destroyWebView.
        if (webView != null) {
            refreshBackwardButton();
            refreshForwardButton();
        }
    }

    /**
     * 表示中 (true) か、隠れている (false) かに応じて WebView を再開・一時停止する。
     */
    public void setActive(boolean active) {
        if (active) {
            resumeWebView();
        } else {
            pauseWebView();
        }
    }

    /**
     * Must be called before the page that uses the object loads, since the name is only exposed to
     * later page loads.
     */
    public void addJsInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public void stopLoading() {
        webView.stopLoading();
    }

    public String getCurrentUrl() {
        if(webView == null) {
            return null;
        }
        return webView.getUrl();
    }

    public WebSettings getWebSettings() {
        return webSettings;
    }

    public void setEnableErrorAction( final boolean enableErrorAction ) {
        this.enableErrorAction = enableErrorAction;
    }

    private boolean isEnableErrorAction() {
        return this.enableErrorAction;
    }

    public void setShowErrorDlg(final boolean showErrorDlg) {
        this.errorDialogEnabled = showErrorDlg;
    }

    /**
     * Stores the delegate only. The WebView keeps the inner client, which forwards to this one.
     */
    public void setWebViewClient(WebViewClient webViewClient) {
        this.webViewClient = webViewClient;
    }

    private WebViewClient getWebViewClient() {
        return this.webViewClient;
    }

    public void freeWebViewMemory() {
        if (webView == null) {
            return;
        }

        webView.freeMemory();
    }

    /**
     * The temporary file is deleted even if the WebView is already gone. After this call webView
     * is null, and the null-checked methods return early.
     */
    public void destroyWebView() {
        if (tempFilePath != null) {
            // 展開用一時ファイルの削除
            // Delete temporary file of the decompressed page
            MGFileManager.deleteRecursively(tempFilePath);
            tempFilePath = null;
        }

        if (webView == null) {
            return;
        }

        // Remove the pending Runnable that shows the WebView.
        handler.removeMessages(0);

        webView.stopLoading();
        // The clients are detached before destroy, so no further callbacks reach this layout
        // during teardown.
        webView.setWebViewClient(null);
        webView.freeMemory();
        webView.clearCache(false);
        webView.setWebChromeClient(null);
        webView.destroy();
        webView = null;
    }

    public void pauseWebView() {
        // On older platform versions, pause and resume do nothing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            webView.onPause();
        }
    }

    public void resumeWebView() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            webView.onResume();
        }
    }

    public void setInitialScale(final int scaleInPercent) {
        webView.setInitialScale(scaleInPercent);
    }

    /**
     * Resetting the cache mode first ends any cache-first retry state left by an earlier error, so
     * the reload can retry once more.
     */
    public void reloadWebView() {
        if (webView != null) {
            updateCacheMode();
            webView.reload();
        }
    }

    /**
     * The previous unpacked page is deleted before each load, so at most one temporary file exists
     * per view.
     */
    public void loadUrl(String localUrl) {
        if (tempFilePath != null) {
            // 展開用一時ファイルの削除
            // Delete temporary file of the decompressed page
            MGFileManager.deleteRecursively(tempFilePath);
            tempFilePath = null;
        }

        // A path ending in .gz is unpacked to a random UUID.html file under cacheDir and loaded as
        // a file URL. An http or https URL ending in .gz throws IllegalArgumentException instead.
        if (localUrl.endsWith(".gz")) {
            boolean isOnline = localUrl.startsWith("http://") || localUrl.startsWith("https://");
            if (isOnline) {
                // オンラインのgzipファイルは未対応
                // Online gzip files are not supported
                throw new IllegalArgumentException("WebViewWithFooter:Online gzip file has not been supported yet");
            }
            else {
                // 一時フォルダが作成出来た(あるいは既に存在する)場合のみgzipを解凍する
                // Decompress gzip only when temporary folder has been created (or already exists)
                String fileName = UUID.randomUUID().toString() + ".html";
                String filePath = cacheDir + File.separatorChar + fileName;

                tempFilePath = null;
                if (MGFileManager.ensureDirectory(cacheDir, true)) {
                    if (MGFileManager.extractGZipFile(localUrl, filePath, null)) {
                        tempFilePath = filePath;
                    }
                }
                // tempFilePath holds the unpacked file's path, which destroyWebView or the next
                // loadUrl deletes.
                localUrl = "file://" + tempFilePath;
            }
        }

        updateCacheMode();

        webView.loadUrl(localUrl);

        // The buttons are refreshed at once, before the load starts, and again in onPageStarted
        // and onPageFinished.
        refreshBackwardButton();
        refreshForwardButton();
    }

    /**
     * Replaces the WebView's layout parameters from the XML with match-parent in both directions.
     */
    public void setRawWebViewLayout() {
        webView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setFocusable(boolean focusable) {
        // Focus settings are applied to both the inner WebView and this container, so keys and
        // touches reach the page.
        webView.setFocusable(focusable);
        super.setFocusable(focusable);
    }

    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        webView.setFocusableInTouchMode(focusableInTouchMode);
        super.setFocusableInTouchMode(focusableInTouchMode);
    }

    public void showDialog(String title, String msg) {
        // The dialog appears only when error dialogs are enabled and none is marked as open.
        // Pressing OK clears the open mark.
        if (!dialogShown && errorDialogEnabled) {
            final Context appContext = context;
            AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialogShown = false;
                }
            }).create();

            // MGDialogManager receives the dialog before it is shown, with the view's context.
            MGDialogManager.attachBackKeyListener(dialog);
            MGDialogManager.registerDialogContext(dialog, appContext);
            dialog.show();
        }
    }

    public void clearWebViewCache(boolean isRemoveFromLocal) {
        webView.clearCache(isRemoveFromLocal);
    }

    /**
     * Overridden to act on the WebView only, so the container keeps its own layer type.
     */
    @Override
    public void setLayerType(int layerType, Paint paint) {
        webView.setLayerType(layerType, paint);
    }

    private void setCacheMode(int cacheMode) {
        webView.getSettings().setCacheMode(cacheMode);
    }

    private boolean isLoading() {
        return loading;
    }

    /**
     * Returns the value it assigned, like an assignment expression.
     */
    private boolean setLoading(boolean isLoading) {
        return this.loading = isLoading;
    }

    private boolean isHistoryClearPending() {
        return historyClearPending;
    }

    /**
     * Returns the assigned value. clearHistory calls this with false, which is why onPageFinished
     * sets it again afterwards.
     */
    private boolean setHistoryClearPending(boolean isHistoryClearPending) {
        return this.historyClearPending = isHistoryClearPending;
    }
}
