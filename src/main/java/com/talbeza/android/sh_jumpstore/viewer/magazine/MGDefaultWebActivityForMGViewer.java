/*
 * Subclass of DefaultWebActivity that registers MGBrowserJSHandler under "AndroidMagazineViewer"
 * on the parent's web view and sends the same pause and resume broadcasts as MGBrowserActivity,
 * tied by the paused flag. applyContentsInfo is overridden to ignore the contents info.
 */
package com.talbeza.android.sh_jumpstore.viewer.magazine;

import android.os.Bundle;

import com.talbeza.android.sh_jumpstore.DefaultWebActivity;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.WebViewWithFooter;
import com.talbeza.android.sh_jumpstore.common.ContentsInfo;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerUtil;

/**
 * ビューワー用のJavaScriptハンドラを登録するDefaultWebActivity。
 */
public class MGDefaultWebActivityForMGViewer extends DefaultWebActivity implements MGBrowser {
    public WebViewWithFooter      webViewWithFooter;
    public MGBrowserJSHandler     jsHandler;
    public boolean                paused = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first so the layout with default_webview_webview exists before
        // findViewById.
        super.onCreate(savedInstanceState);
        webViewWithFooter = (WebViewWithFooter) findViewById(R.id.default_webview_webview);
        jsHandler = new MGBrowserJSHandler(this);
        webViewWithFooter.addJsInterface(jsHandler, "AndroidMagazineViewer");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a pause that does not end the activity sends the broadcast and sets paused, so
        // onResume sends its restart broadcast only after such a pause.
        if (!isFinishing()) {
            ViewerUtil.sendOtherAppChangedBroadcast(this);
            paused = true;
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        if (paused) {
            ViewerUtil.sendRestartRenderingBroadcast(this);
            paused = false;
        }
    }
    
    @Override
    public void applyContentsInfo(ContentsInfo ci) {
        // ContentsInfoについて特に何もする必要はない
    }
}
