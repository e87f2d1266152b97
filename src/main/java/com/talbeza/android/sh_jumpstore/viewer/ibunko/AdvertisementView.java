/*
 * Hosts an advertisement page in a web view with a footer panel, and routes the page's link clicks
 * through analytics, a domain allowlist for coin notification links, an image-to-album download
 * scheme, an optional outer client and the app's scheme handler, in that order. The page-load
 * callbacks update the reload, back and forward buttons, clear history around the local error
 * page, and turn link handling on only once a page has finished loading. The inner web view
 * reports touches as unconsumed once it is clamped at a scroll edge, so the view around it can
 * take over the gesture.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import app.common.util.log.LogHelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.WebViewWithFooter;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.coin.CoinConfig;
import com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_jumpstore.util.DownloadImageToAlbumUtils;

/**
 * Web based advertisement(With footer panel) View class.
 *
 */
public class AdvertisementView extends WebViewWithFooter {
    /**
     * While true, shouldOverrideUrlLoading lets the web view follow every URL itself; it starts
     * true and is set true on each page start and false on each page finish, so only links
     * followed after a page has finished loading are intercepted.
     */
    private boolean skipUrlHandling = true;

    /**
     * Replaces the client on the web view that the superclass set up, so the callbacks below run
     * for every load.
     */
    public AdvertisementView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.webView.setWebViewClient(new AdsExtendWebViewClient(context));
    }

    /**
     * Readies the web view for an advertisement: an advertisement is shown as it is, without
     * zooming.
     */
    public void initialize() {
        this.webView.getSettings().setSupportZoom(false);
        this.webView.getSettings().setBuiltInZoomControls(false);
    }

    /** Loads the advertisement page. */
    public void loadAdvertisement(String url) {
        this.webView.loadUrl(url);
    }

    /**
     * WebViewWithFooterのExtendWebViewClientの拡張クラス
     *
     */
    private class AdsExtendWebViewClient extends ExtendWebViewClient {
        public AdsExtendWebViewClient(Context context) {
            super(context);
        }

        /**
         * URLの遷移前に呼び出され、独自スキームのURLを処理する
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the web view load the URL as usual, with no analytics event and
            // no scheme handling.
            if(skipUrlHandling) return false;
            //アプリ内ローカルファイルのURLはアナリティクスに送信しない
            if (!url.startsWith("file:///data/data/")) {
                AnalyticsConfig.analyticsAction.sendEvent("webview", "link", view.getUrl(), view.getTitle(), url, null);
            }

            // A coin notification link is checked only when an allowlist is configured: the host
            // of the page's original URL must end with one of the entries, or the link is consumed
            // and dropped; a link that passes continues through the checks below.
            if(url.startsWith("com-access-coin://notifyevent") && !CoinConfig.allowedDomains.isEmpty()) {
                String originalUrl = view.getOriginalUrl();
                Uri oUri = Uri.parse(originalUrl);
                String host = oUri.getHost();
                boolean compare_result = false;
                for(String compare_host : CoinConfig.allowedDomains) {
                    if(host.endsWith(compare_host)) {
                        compare_result = true;
                        break;
                    }
                }
                if(!compare_result) {
                    LogHelper.logWithValue("WebViewWithFooter:shouldOverrideUrlLoading(). It did not correspond to specify a valid domain. host=", host, "PUBLIS");
                    return true;
                }
            }

            if (url.startsWith("com-access-img-dl://")) {
                Uri uri = Uri.parse(url);
                String requestFileName = uri.getQueryParameter("url");
                if (requestFileName != null) {
                    Uri clickurl = Uri.parse(view.getOriginalUrl());
                    Uri.Builder builder = clickurl.buildUpon();
                    builder.appendEncodedPath(requestFileName);
                    clickurl = builder.build();
                    DownloadImageToAlbumUtils.downloadImageToAlbum(appContext, clickurl.toString(), requestFileName);
                }
                return true;
            } else if (webViewClient != null && webViewClient.shouldOverrideUrlLoading(view, url)) {
                return true;
            } else {
                return ExtensionSchemeUtils.handleUri(appContext, url);
            }
        }

        /**
         * ページのロードが完了した時点で呼び出される
         * コールバック関数
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            if (!url.equals(localErrorUrl)) {
                reloadButton.setImageResource(R.drawable.webview_reload_icon);
            }
            loading = false;
            refreshBackwardButton();
            refreshForwardButton();

            // After the local error page loads, the pending flag stays set, so the history is
            // cleared again when the next page finishes, and Back cannot return to the error page.
            if (historyClearPending || url.equals(localErrorUrl)) {
                clearHistory(); // ローカルエラーページが表示されたタイミングもしくは表示された後の別のページのロード完了のタイミングで履歴を消す
                if (url.equals(localErrorUrl)) {
                    historyClearPending = true;
                } else {
                    historyClearPending = false;
                }
            }
            if (webViewClient != null) {
                webViewClient.onPageFinished(view, url);
            }
            // Link handling is enabled only after the page has finished, and onPageStarted turns
            // it off again for the next load.
            showWebViewDelayed(500);
            skipUrlHandling = false;
        }

        /**
         * ページのロードを開始した時点で呼び出される
         * コールバック関数
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            skipUrlHandling = true;
            reloadButton.setImageResource(R.drawable.webview_reload_off_icon);
            loading = true;
            refreshBackwardButton();
            refreshForwardButton();

            if (webViewClient != null) {
                webViewClient.onPageStarted(view, url, favicon);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches on the container itself are never consumed, so they pass on to the parent view.
        return false;
    }

    @Override
    public WebView inflateWebView(View webViewFooter) {
        // The layout parameters make the web view fill the container; it is built without
        // attributes, so the constructor that installs the long-click listener runs.
        AdvertisementWebView webView = new AdvertisementWebView(context, null);
        addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return webView;
    }

    /**
     * Web view that swallows long clicks and gives a touch gesture away once scrolling is clamped
     * at an edge on the chosen axis.
     */
    public static class AdvertisementWebView extends WebView implements View.OnLongClickListener {
        public AdvertisementWebView(Context context) {
            super(context);
            setOnLongClickListener(this);
        }

        private boolean atScrollEdge = false;
        /**
         * Static, so setScrollDirection changes the axis for every instance at once: true checks
         * horizontal clamping, false checks vertical.
         */
        private static boolean scrollDirection = false;
        /**
         * Event time of the first touch seen after reaching an edge, or 0 when none has been
         * recorded yet.
         */
        private long edgeTouchTime = 0;

        public static void setScrollDirection(boolean horizontally) {
            scrollDirection = horizontally;
        }

        @Override
        public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
            // Only clamping on the selected axis counts; clamping on the other axis, or no
            // clamping at all, clears the edge state.
            if ((scrollDirection && clampedX) || (!scrollDirection && clampedY)) {
                //横スクロール or 縦スクロールで、左右 or 下端に到達したら
                atScrollEdge = true;
                edgeTouchTime = 0;
            } else {
                atScrollEdge = false;
            }
        }

        /**
         * Events within 10 ms of the recorded edge time are reported as unconsumed without
         * reaching the web view; for example, with the edge event recorded at 1000, an event at
         * 1005 is dropped and one at 1012 is processed.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            //端に到達した後の最初のイベントから10ms未満のイベントは処理しない
            if (Math.abs(event.getEventTime() - edgeTouchTime) < 10) {
                return false;
            }

            if (atScrollEdge && edgeTouchTime == 0) {
                edgeTouchTime = event.getEventTime();
            }

            // A new ACTION_DOWN starts a fresh gesture that scrolls normally even from the edge,
            // and two or more pointers, such as a pinch, are never treated as an edge gesture.
            if (atScrollEdge && event.getAction() == MotionEvent.ACTION_DOWN) {    // 端からスクロールする場合は
                atScrollEdge = false;    // 通常のスクロール処理を行う
            } else if (event.getPointerCount() >= 2) {
                atScrollEdge = false;    // 2本指以上の操作は端到達として扱わない
            }

            // The web view always sees the event; only the consumed flag changes, so at an edge
            // the event is reported unconsumed for the view around it, and otherwise the recorded
            // edge time is reset.
            super.onTouchEvent(event); // WebViewのタッチ処理（戻り値は使わない）
            if (atScrollEdge) {    // 端にスクロールした場合は
                return false;    // イベントを消費しない
            }
            edgeTouchTime = 0;
            return true;
        }

        //長押しでテキスト選択を行わないようにする
        @Override
        public boolean onLongClick(View v) {
            return true;
        }

        public AdvertisementWebView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setOnLongClickListener(this);
        }

        public AdvertisementWebView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            setOnLongClickListener(this);
        }
    }
}
