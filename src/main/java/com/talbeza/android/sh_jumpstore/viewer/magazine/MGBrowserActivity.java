/*
 * A simple in-app browser opened with a "url" extra and an optional "extra" bundle that can
 * request full screen. onCreate builds a WebView with JavaScript, zoom and DOM storage, and
 * registers MGBrowserJSHandler as "AndroidMagazineViewer". The anonymous WebViewClient shows a
 * spinner while a page loads, copies the page title to the activity title, and sends one analytics
 * event per link navigation unless an error was reported. Back steps through the WebView history
 * and closes the browser when none is left. onPause and onResume share the paused flag, so the
 * restart broadcast follows only a pause that sent the other-app broadcast.
 */
package com.talbeza.android.sh_jumpstore.viewer.magazine;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerUtil;
import com.talbeza.android.util.WindowUtil;

/** 簡易ブラウザ。 */
@SuppressWarnings("deprecation")
public class MGBrowserActivity extends CustomActivity implements MGBrowser {
    ///// フィールド /////
    public WebView            webView;
    public WebSettings        webSettings;
    /**
     * Holds this activity as its MGBrowser and is exposed to page scripts under the name
     * registered in onCreate.
     */
    public MGBrowserJSHandler jsHandler;
    /**
     * onPause()でViewerUtil.onViewerPause()を呼んだかどうか。
     * trueの場合はonResume()でViewerUtil.onViewerResume()を呼び出してfalseに戻す。
     */
    public    boolean            paused = false;
    
    /**
     * Taken from the "url" extra in onCreate and passed straight to loadUrl.
     */
    public    String             url;
    
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.browser);
        
        Intent intent = getIntent();
        // Full screen is applied only when the bundle exists; a bundle without the key gives
        // false.
        Bundle extras = intent.getBundleExtra("extra");
        if (extras != null) {
            boolean fullscreen = extras.getBoolean("fullscreen", false);
            WindowUtil.setFullScreen(getWindow(), fullscreen);
        }
        
        webView = (WebView) findViewById(R.id.browser);
        // スクロールバーをコンテンツ内に重ねて描画する設定にする。
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient() {
            // 最後に読み込んだURLのトラッキングが未送信かどうか
            public boolean trackPending = true;
            // Set by onReceivedError and cleared with trackPending in shouldOverrideUrlLoading.
            public boolean errorOccurred = false;
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                MGBrowserActivity.this.setProgressBarIndeterminateVisibility(true);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                MGBrowserActivity.this.setProgressBarIndeterminateVisibility(false);
                // ページ読み込みが完了したら、ページのtitle属性を取り出して、Activityのタイトルとしてセットする。
                String title = view.getTitle();
                MGBrowserActivity.this.setTitle(title);
                // The title is set before this check, so it updates even for a failed page.
                if (errorOccurred) {
                    // カテゴリがwebviewのトラッキング送信を、ページが正常に
                    // 読み込まれた場合に限定するため、errorOccurred == true の場合には何もせずに抜ける
                    return;
                }
                // A second finish for the same navigation returns here, so it is not tracked
                // twice; a new link navigation sets the flag again.
                if (!trackPending) {
                    return;
                }
                // Both trackers get the URL: the analytics event as its third argument, the Adjust
                // event as callback parameter 3.
                AnalyticsConfig.analyticsAction.sendEvent("webview", title, url);
                AdjustEventParameter params = new AdjustEventParameter();
                params.setCallbackParam3(url);
                ((AdjustAnalyticsAction)AdjustAnalyticsConfig.adjustAction).
                        trackAdjustEvent("webview_display", params);
                trackPending = false;
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // page読み込み失敗
                errorOccurred = true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both flags are reset only here, so a page that finishes without a link
                // navigation (for example the menu's reload) is not reported again, and after an
                // error, later finishes stay untracked until the next such navigation.
                trackPending = true;
                errorOccurred = false;
                // The default WebViewClient returns false, so the WebView loads the URL itself.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        // WebChromeClientを登録しておく。
        // 登録されていないと window.alert() 等での JavaScript 標準ダイアログが表示されない。
        webView.setWebChromeClient(new WebChromeClient());
        
        webSettings = webView.getSettings();
        // WebView上の拡大縮小ボタンを有効にする
        webSettings.setBuiltInZoomControls(true);
        // Needed both for the pages' own scripts and for calls into the interface registered
        // below.
        webSettings.setJavaScriptEnabled(true);
        // ピンチイン/ピンチアウト操作で拡大縮小を可能にする
        webSettings.setSupportZoom(true);
        // WebView で DOM Storage を使えるようにする。
        webSettings.setDomStorageEnabled(true);
        
        // Hides the on-screen zoom buttons while built-in zoom stays on, leaving pinch zoom as the
        // only control.
        webSettings.setDisplayZoomControls(false);
        
        jsHandler = new MGBrowserJSHandler(this);
        webView.addJavascriptInterface(jsHandler, "AndroidMagazineViewer");
        
        url = intent.getStringExtra("url");
        webView.loadUrl(url);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.browser_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for any item, including ids not listed here.
        switch (item.getItemId()) {
        case R.id.menu_browser_close:
            closeBrowser();
            break;
        case R.id.menu_broser_refresh:
            webView.reload();
            break;
        }
        return true;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // メニューキーは処理しない。それ以外のキーは処理済みとする。
        switch (keyCode) {
        // Every key except menu is reported as handled without calling super, so back is acted on
        // only in onKeyUp.
        case KeyEvent.KEYCODE_MENU:
            return false;
        }
        return true;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Back first walks the WebView history; only when none is left does it close the
            // activity.
            if (webView.canGoBack()) {
                // 履歴がある場合は１つ前を表示する
                webView.goBack();
            } else {
                // ブラウザを閉じる
                closeBrowser();
            }
            break;
        case KeyEvent.KEYCODE_MENU:
            result = false;
            break;
        }
        
        return result;
    }
    
    public void closeBrowser() {
        // WebViewを止めて、キャッシュを削除してから閉じる
        webView.stopLoading();
        // false limits clearing to the in-memory cache and keeps disk files.
        webView.clearCache(false);
        webView.clearView();
        finish();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // When the browser is closing, no broadcast is sent and paused stays false, so nothing is
        // paired in onResume.
        if (!isFinishing()) {
            ViewerUtil.sendOtherAppChangedBroadcast(this);
            paused = true;
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Sends the restart broadcast only after a pause that sent the other-app broadcast, then
        // resets the flag.
        if (paused) {
            ViewerUtil.sendRestartRenderingBroadcast(this);
            paused = false;
        }
    }
}
