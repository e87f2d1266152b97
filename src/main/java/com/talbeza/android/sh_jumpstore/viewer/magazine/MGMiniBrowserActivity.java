/*
 * Shows the web page named in the launching intent's "url" extra inside a WebView whose window is
 * sized to 80% of the screen and centered, with close, back and forward buttons and a progress
 * bar. The WebViewClient drives the UI: page start shows the progress bar and refreshes the arrow
 * images, history updates refresh them again, and page finish hides the bar. On the first
 * error-free finish after each navigation, page finish also sends a "webview" analytics event and
 * a "webview_display" Adjust event. Layout is computed in onCreate and, when the display size
 * changes, through a type 1 handler message, so repeated changes collapse into one update. Pausing
 * and resuming tell the viewer, through ViewerUtil broadcasts, that another screen took over and
 * that this one is back.
 */
package com.talbeza.android.sh_jumpstore.viewer.magazine;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerUtil;

/*
 * ミニブラウザ。
 */

public class MGMiniBrowserActivity extends CustomActivity implements MGActivity, MGBrowser, View.OnClickListener {

    /**
     * Last known display size in pixels, written by updateLayout and compared in
     * onConfigurationChanged to decide whether a relayout is needed.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * Window size: 80% of each screen dimension, truncated to int.
     */
    public int dialogWidth;
    public int dialogHeight;
    public WebView webView;
    public WebSettings webSettings;
    public MGBrowserJSHandler jsHandler;
    public ImageView backButton;
    public ImageView forwardButton;
    public ImageView closeButton;
    public ProgressBar progressBar;
    /**
     * Record which image each arrow currently shows, so updateNavigationButtons calls
     * setImageResource only when the state flips.
     */
    public boolean backEnabled;
    public boolean forwardEnabled;

    public String url;
    /**
     * Set in onPause when the activity is covered but not finishing; onResume checks it so the
     * restart broadcast is sent only after such a pause and not on the first resume.
     */
    public boolean wasPaused = false;

    /**
     * Built in onCreate with the no-argument Handler constructor, so it runs messages on the UI
     * thread and updateLayout touches the window there.
     */
    private class MBAHandler extends android.os.Handler {
        /**
         * 本ハンドラでの表示更新処理が重なるのを防ぐために、指定されたタイプのメッセージが積まれていたらそれを消してから sendMessageDelayed() を呼ぶ
         * @param what 積むメッセージの種類
         * @param delayMillis メッセージの処理が実行される時刻を調整する時間(ミリ秒)
         */
        public void postDelayedLayout(int what, int delayMillis) {
            // Dropping any pending message of the same type first means a burst of requests, such
            // as several configuration changes in quick succession, yields a single layout update
            // after the last one.
            if (hasMessages(what)) {
                removeMessages(what);
            }

            long delay = delayMillis;
            Message msg = obtainMessage(what);
            sendMessageDelayed(msg, delay);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Type 1 is the only message acted on, and postLayoutUpdate is its only sender;
                // other types are ignored.
                case 1:
                    updateLayout();
                    break;
                default:
            }
        }
    }

    /**
     * Assigned in onCreate before anything can call postLayoutUpdate.
     */
    public MBAHandler layoutHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.minibrowser);
        layoutHandler = new MBAHandler();
        // Sizes and centers the window at once; later size changes go through postLayoutUpdate
        // instead.
        updateLayout();

        // 閉じるボタンの設定
        closeButton = (ImageView)findViewById(R.id.minibrowser_closebtn);

        // 画面下部バーの back / forward ボタンの設定
        backButton = (ImageView)findViewById(R.id.minibrowser_backbtn);
        forwardButton = (ImageView)findViewById(R.id.minibrowser_forwardbtn);

        closeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);

        // 画面下部バーの状態を初期化
        backEnabled = false;
        forwardEnabled = false;

        // プログレスバーの設定
        progressBar = (ProgressBar)findViewById(R.id.minibrowser_progress);

        // ウェブブラウザの設定
        webView = (WebView)findViewById(R.id.mini_browser);
        webView.setWebViewClient(new WebViewClient() {

            // Per-client flags: firstLoad limits the display analytics to one send per navigation
            // and is reset in shouldOverrideUrlLoading; hasError suppresses the send for a page
            // that reported an error. firstLoad starts true, so the initial loadUrl also counts.
            public boolean firstLoad = true;
            public boolean hasError = false;
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                firstLoad = true;
                hasError = false;
                // Returns the default result after the flags are reset, so the WebView itself goes
                // on to load the link.
                return super.shouldOverrideUrlLoading(view, url);
                // true にすると WebView はこの URL の読み込みをやめる
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only flags the error for onPageFinished; it stays set until the next link
                // navigation resets it.
                hasError = true;
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // ロード完了する前に各種ボタンを更新
                updateNavigationButtons();
            }

            @Override
            public void onPageStarted(WebView view, String URL, Bitmap favicon) {
                // プログレスバー表示
                updateNavigationButtons();
                getProgressBar(MGMiniBrowserActivity.this).setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String URL) {
                // プログレスバー非表示
                getProgressBar(MGMiniBrowserActivity.this).setVisibility(View.INVISIBLE);

                // The progress bar is hidden before these early returns, so it disappears even for
                // failed or repeat finishes.
                if (hasError) {
                    return;
                }

                if (!firstLoad) {
                    return;
                }

                // display event
                String title = view.getTitle();
                AnalyticsConfig.analyticsAction.sendEvent("webview", title, URL);

                AdjustEventParameter adjustParam = new AdjustEventParameter();
                adjustParam.setCallbackParam9(URL);
                ((AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction).trackAdjustEvent("webview_display", adjustParam);

                // Cleared so later onPageFinished calls before the next link navigation do not
                // send the events again.
                firstLoad = false;
            }

        });
        webView.setWebChromeClient(new WebChromeClient());

        // ウェブブラウザの設定。JavaScript 有効化
        webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // setDisplayZoomControls exists only from API 11, so the check keeps older systems from
        // calling it; pinch zoom stays on while the on-screen zoom buttons are hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { //  3.0 : API LEVEL 11
            webSettings.setDisplayZoomControls(false);
        }
        jsHandler = new MGBrowserJSHandler(this);
        // jsHandler の処理を JavaScript から呼び出せるようにする
        webView.addJavascriptInterface(jsHandler, "AndroidMagazineViewer");

        // intent から URL を取得してロード(前のactivityから引き継ぎ)
        url = getIntent().getStringExtra("url");
        // ロード
        webView.loadUrl(url);
    }

    /**
     * Consuming every key down leaves onKeyUp as the only place keys are handled, and both return
     * true, so no key reaches the default activity handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // キーイベントは全て消費する
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
        // Back steps back through web history and closes only from the first page; for example,
        // after two link taps it takes three presses to close.
        case KeyEvent.KEYCODE_BACK:
        	// 戻るキー
            if (webView.canGoBack()) {
                webView.goBack();
            }else{
                closeBrowser();
            }
            return true;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // Buttons are told apart by identity against the views stored in onCreate.
        if(view == closeButton){
            closeBrowser();
        }else if(view == backButton){
            if (webView.canGoBack()) {
                webView.goBack();
            }
        }else if(view == forwardButton){
            webView.goForward();
        }
    }

    /**
     * Static accessor that the anonymous WebViewClient calls with the outer instance.
     */
    public static ProgressBar getProgressBar(MGMiniBrowserActivity activity) {
        return activity.progressBar;
    }

    /**
     * Called from both onPageStarted and doUpdateVisitedHistory, so the arrows reflect history
     * before the page finishes loading; each arrow swaps between an active image and a plain bar
     * image.
     */
    public void updateNavigationButtons() {
        // 画面下部の状態表示の更新
        if(webView.canGoBack()){
            if(!backEnabled){
                backButton.setImageResource(R.drawable.hud_bottomleft_backbtn);
                backEnabled = true;
            }
        }else{
            if(backEnabled){
                backButton.setImageResource(R.drawable.hud_bottomleft);
                backEnabled = false;
            }
        }
        if(webView.canGoForward()){
            if(!forwardEnabled){
                forwardButton.setImageResource(R.drawable.hud_bottomright_forwardbtn);
                forwardEnabled = true;
            }
        }else{
            if(forwardEnabled){
                forwardButton.setImageResource(R.drawable.hud_bottomright);
                forwardEnabled = false;
            }
        }
    }

    public void closeBrowser(){
        // ミニブラウザの解放
        webView.stopLoading();
        webView.clearCache(true);
        webView.clearView();
    	finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // isFinishing rules out the pause that follows closeBrowser, so the viewer hears about a
        // screen switch only when this screen is covered, not closed.
        if (!isFinishing()) {
            // 他画面への切り替えをビューアへ通知する
            ViewerUtil.sendOtherAppChangedBroadcast(this);
            wasPaused = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (wasPaused) {
            // 別Activityからこのactivityに戻った場合
            ViewerUtil.sendRestartRenderingBroadcast(this);
            wasPaused = false;
        }
    }

    /**
     * Compares fresh display metrics with the stored size; for example, turning 1080x1920 into
     * 1920x1080 changes both values but posts one update.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        boolean needResizing = false;
        if (screenWidth != metrics.widthPixels) {
            screenWidth = metrics.widthPixels;
            needResizing = true;
        }
        if (screenHeight != metrics.heightPixels) {
            screenHeight = metrics.heightPixels;
            needResizing = true;
        }
        if (needResizing) {
            // Posted rather than run directly; updateLayout re-reads the metrics and overwrites
            // screenWidth and screenHeight itself.
            postLayoutUpdate();
        }
    }

    /**
     * 画面幅、画面の高さ、dialogの幅、高さ、画面中央位置を更新する
     */
    public void updateLayout() {
        // 画面幅と画面の高さを取得
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // Dialogのサイズを設定
        dialogWidth = (int) (0.80 * screenWidth);
        dialogHeight = (int) (0.80 * screenHeight);

        // 画面中央にDialogが出るように位置指定
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // TOP|LEFT gravity makes x and y offsets from the top-left corner, so the half-margins
        // computed here center the window.
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.x = (screenWidth - dialogWidth) / 2;
        lp.y = (screenHeight - dialogHeight) / 2;
        lp.width = dialogWidth;
        lp.height = dialogHeight;

        // ウィンドウに設定を反映
        getWindow().setAttributes(lp);
    }

    /**
     * レイアウトの1回だけの更新実行リクエスト
     */
    public void postLayoutUpdate() {
        // A zero delay still defers the update to a later handler turn, and any earlier pending
        // request is dropped first.
        layoutHandler.postDelayedLayout(1, 0);
    }
}
