/*
 * Shows a page in a WebViewWithFooter, with options taken from the intent and its "extra" bundle:
 * full screen, orientation, hidden header or footer, hardware layer, delayed load, allowed host
 * suffixes and the extension interface. The custom WebViewClient fades the progress bar in and
 * out, puts the page title in the header, and sends one analytics report per navigation. It also
 * routes special links: a custom scheme reloads inside the view, .m3u8 URLs go to
 * StreamingViewActivity, and hosts outside the listed suffixes go to an external viewer. When the
 * extension interface is on, onResume registers an ExtendUriAction with UriAction and onPause
 * removes it. Its listener can slide a store screen over the web layout, which the back key later
 * removes.
 */
package com.talbeza.android.sh_jumpstore;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.ContentsInfo;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;
import com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_jumpstore.main.MainActivity;
import com.talbeza.android.sh_jumpstore.store.ContentsDetailView;
import com.talbeza.android.sh_jumpstore.store.StoreConfig;
import com.talbeza.android.sh_jumpstore.store.StoreScreenBaseView;
import com.talbeza.android.sh_jumpstore.store.StoreViewBuilder;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.widget.CustomProgressBarLayout;
import com.talbeza.android.util.AnimationUtils;
import com.talbeza.android.util.ImageViewUtil;
import com.talbeza.android.util.WindowUtil;

public class DefaultWebActivity extends CustomActivity {
    // UI
    public TextView titleView = null;
    public CustomProgressBarLayout progressBar = null;
    public WebViewWithFooter webView = null;
    /**
     * Set from the intent in onCreate; when true, onResume registers the URI extension and onPause
     * unregisters it.
     */
    public boolean useExtInterface = false;
    public ViewGroup webViewLayout = null; // WebViewの親レイアウト
    /**
     * Holds at most one store screen laid over the web view. While it is non-null,
     * onScreenRequested ignores new requests and the back key removes it instead of leaving the
     * activity.
     */
    public View overlayView = null; // WebViewの上にかぶせるView
    // Extension Interface
    public ExtendUriAction extendUriAction;
    public ImplExtendActionInterfaceWebView extendWebView;
    // Managers & Actions
    public MGDatabaseManager databaseManager;
    public MGFileManager fileManager;
    public MGPurchaseContentsManager purchaseContentsManager2;
    public MGDownloadManager downloadManager;
    public MGDownloadServiceManager downloadServiceManager;
    public MGTaskManager taskManager;
    public NetworkConnection networkConnection2 = null;
    public MGAccountManager accountManager;
    public SyncManager syncManager;
    public CoinManager coinManager;
    // 外部URLの起動を禁止するドメイン
    public boolean hasInvalidDomains = false;
    /**
     * Host suffixes that may load inside the WebView; any other host is handed to an external
     * viewer. It is read only when hasInvalidDomains is true.
     */
    public String[] invalidLaunchDomains = null;
    /**
     * One client instance serves the view for the whole activity, so its analyticsPending and
     * receivedError flags carry over from one page load to the next.
     */
    public final WebViewClient webViewClient = new ExtendWebViewClint();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Managerの生成
        setContentView(R.layout.default_webview_activity);
        {
            // onStart, onResume and onPause all call these managers, so they must be filled here
            // before any of those callbacks run.
            PBApplication app = (PBApplication) getApplication();
            this.databaseManager = app.getDatabaseManager();
            this.fileManager = app.getFileManager();
            this.purchaseContentsManager2 = app.getPurchaseContentsManager();
            this.downloadManager = app.getDownloadManager();
            this.downloadServiceManager = app.getDownloadServiceManager();
            this.networkConnection2 = app.getNetworkConnection();
            this.accountManager = app.getAccountManager();
            this.taskManager = app.getTaskManager();
            this.syncManager = app.getSyncManager();
            this.coinManager = app.getCoinManager();
        }
        ActivitySettingUtils.setUpActivity(this);
        // 関連パラメータの取得
        Intent intent = getIntent();
        Uri loadUri = intent.getData();
        this.useExtInterface = intent.getBooleanExtra("useExtInterface", false);
		this.extendUriAction = new ExtendUriAction(this);
        Bundle extra = intent.getBundleExtra("extra");
        // When true, the intent data is not loaded here and the view stays empty until something
        // else calls loadUrl on it.
        boolean isDelayLoadUri = intent.getBooleanExtra("isDelayLoadUri", false);
        boolean withoutHeader = false;
        boolean withoutFooter = false;
        boolean layerTypeHardware = false;
        if (extra != null) {
        	// A present bundle replaces the intent-level flag read above. A bundle that lacks the
        	// key turns the flag off, because getBoolean defaults to false.
        	this.useExtInterface = extra.getBoolean("useExtInterface");
    
            //ActivityでFullscreenを指定された場合は、スクリーン・モードを変更する
            WindowUtil.setFullScreen(getWindow(), extra.getBoolean("fullscreen", false));
    
            // スクリーンオリエンテーションの指定
            if (extra.containsKey("screenOrientation")) {
                // The portrait default applies only when the key exists but holds no int; an
                // absent key skips this block and leaves the orientation unchanged.
                int newOrientation = extra.getInt("screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                setRequestedOrientation(newOrientation);
            }
            // Any array turns the host check on, even an empty one. With an empty array no suffix
            // can match, so every link that reaches the check opens externally.
            if (extra.getStringArray("invalidLaunchBrowserDomains") != null) {
                this.hasInvalidDomains = true;
                this.invalidLaunchDomains = extra.getStringArray("invalidLaunchBrowserDomains");
            }
            withoutHeader = extra.getBoolean("withoutHeader", false);
            withoutFooter = extra.getBoolean("withoutFooter", false);
            layerTypeHardware = extra.getBoolean("layerTypeHardware", false);
        }
        // webViewを表示
        this.webViewLayout = (ViewGroup) findViewById(R.id.default_webview_webview_layout);
        this.titleView = (TextView) findViewById(R.id.default_webview_title);
        this.progressBar = (CustomProgressBarLayout) findViewById(R.id.default_webview_progress_bar);
        this.webView = (WebViewWithFooter) findViewById(R.id.default_webview_webview);
        // Load errors are not shown as a dialog; the client only records them in receivedError,
        // which suppresses analytics for that page.
        this.webView.setShowErrorDlg(false);
        // The client is set before the first loadUrl so the initial page also gets progress, title
        // and analytics handling.
        this.webView.setWebViewClient(this.webViewClient);

        // WebView の初期ロード
        if (!isDelayLoadUri) {
            // The intent data must be set whenever isDelayLoadUri is false, because its URI string
            // is what gets loaded.
            this.webView.loadUrl(loadUri.toString());
        }
        if (withoutHeader) {
            findViewById(R.id.default_webview_title_background).setVisibility(View.GONE);
        }
        if (withoutFooter) {
            this.webView.hideFooter();
        }
        // WebViewの描画設定
        if (layerTypeHardware) {
            this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    @Override
    public void onDestroy() {
        this.webView.destroyWebView();
        if (this.overlayView != null && (this.overlayView instanceof StoreScreenBaseView)) {
            ((StoreScreenBaseView)this.overlayView).onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // 後始末
        this.purchaseContentsManager2.pause();
        this.networkConnection2.suspendConnection();
        this.syncManager.pauseSync();
        this.webView.pauseWebView();

        if (this.useExtInterface) {
        	// Unregistering on every pause keeps the extension in UriAction only while this
        	// activity is in the foreground; onResume adds it back.
        	UriAction.uriActionExtensions.remove(this.extendUriAction);
        }
        
		webView.clearWebViewCache(false);

        if (this.overlayView != null && (this.overlayView instanceof StoreScreenBaseView)) {
            ((StoreScreenBaseView)this.overlayView).onPause();
        }
        // Teardown runs only when the activity is finishing, which pairs it with setUpActivity in
        // onCreate; a pause caused by another screen keeps the setup.
        if (this.isFinishing()) {
            ActivitySettingUtils.tearDownActivity(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 初期化
    	applyContentsInfo(null);
        this.purchaseContentsManager2.resume();
        this.networkConnection2.resumeConnection();
        this.syncManager.resumeSync();
        this.webView.resumeWebView();
        // 拡張インターフェース
        if (this.useExtInterface) {
            // The extension objects are built and wired only on the first resume. Later resumes
            // reuse them and only register the action again.
            if (this.extendWebView == null) {
                // An object already stored in cachedExtendWebView is reused before a new one is
                // built with all the managers.
                this.extendWebView = this.cachedExtendWebView;
                if (this.extendWebView == null) {
                    this.extendWebView = new ImplExtendActionInterfaceWebView(
                        this, this.fileManager, this.purchaseContentsManager2, this.databaseManager, this.downloadManager, this.downloadServiceManager, this.taskManager, networkConnection2, accountManager, syncManager, coinManager);
                }
                this.extendWebView.setListener(this.extendActionListener);
                this.extendUriAction.setManagers(this.purchaseContentsManager2, this.databaseManager, this.downloadManager, this.downloadServiceManager, this.fileManager, this.accountManager, this.syncManager, this.coinManager);
                this.extendUriAction.setExtendActionInterface(this.extendWebView);
            }
            UriAction.addExtension(this.extendUriAction);
        }
        if (this.overlayView != null && (this.overlayView instanceof StoreScreenBaseView)) {
            ((StoreScreenBaseView)this.overlayView).onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        this.networkConnection2.registerConnectivityReceiver();
        this.purchaseContentsManager2.resume();
        if (this.overlayView != null && (this.overlayView instanceof StoreScreenBaseView)) {
            ((StoreScreenBaseView)this.overlayView).onRestart();
        }
    }

    // コンテンツ情報を通知する
    public void applyContentsInfo(ContentsInfo contentsInfo) {
        // Returns without effect if called before onCreate has fetched the managers.
        if (this.purchaseContentsManager2 == null) {
            return;
        }
        this.purchaseContentsManager2.setCurrentContentsInfo(contentsInfo);
    }

	@Override
	public void onBackPressed() {
		if (this.overlayView != null) {
            // 両方とも表示中の間は何もしない
            if (this.overlayView.getVisibility() == View.VISIBLE && this.webViewLayout.getVisibility() == View.VISIBLE) {
                // Both views are visible after the overlay is added and before the slide
                // animation's start hides the web layout.
                return;
            }
            
            // A busy overlay handles the back press itself and stays on screen.
            if (this.overlayView instanceof ContentsDetailView) {
                ContentsDetailView viewDetailRoot = (ContentsDetailView) this.overlayView;
                if (viewDetailRoot.isBusy()) {
                    viewDetailRoot.handleBackPress();
                    return;
                }
            } else if (this.overlayView instanceof StoreScreenBaseView) {
                StoreScreenBaseView screenView = (StoreScreenBaseView) this.overlayView;
                if (screenView.isBusy()) {
                    screenView.handleBackPress();
                    return;
                }
            }
            
            // Removing the overlay, releasing its image views and clearing the field lets the next
            // onScreenRequested add a new screen.
            FrameLayout layout = (FrameLayout) findViewById(R.id.default_webview_layout);
            layout.removeView(this.overlayView);
            View beforeOverlayView = this.overlayView;
            if (beforeOverlayView instanceof ViewGroup) {
                ImageViewUtil.releaseImageViews((ViewGroup)beforeOverlayView);
            }
            this.overlayView = null;
            // 再表示
            this.webViewLayout.setVisibility(View.VISIBLE);
        } else {
            // With no overlay, the back key falls through to the default behaviour and leaves the
            // activity.
            super.onBackPressed();
        }
	}

    private class ExtendWebViewClint extends WebViewClient {
        /**
         * Starts true so the first page is tracked. It is set again on each navigation that loads
         * inside the view and cleared after one report, so a navigation is reported at most once.
         */
        public boolean analyticsPending = true;  
        /**
         * Set by onReceivedError and cleared on each new in-view navigation. While it is set,
         * onPageFinished still updates the title but sends no analytics.
         */
        public boolean receivedError = false; 
		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.fadeOut();
            String title = view.getTitle();
            titleView.setText(title);
            if (this.receivedError){
            	return;
            }
            if (this.analyticsPending) {
                // The three analytics configs each receive this page. The first gets the title and
                // URL, the second gets the title prefixed with "webview_", and the Adjust event
                // carries the URL as callback parameter 3.
                AnalyticsConfig.analyticsAction.sendEvent("webview", title, url);
                KarteConfig.action.trackEvent(DefaultWebActivity.this, "webview", "webview_" + title);
                AdjustEventParameter adjustEventParameter = new AdjustEventParameter();
                adjustEventParameter.setCallbackParam3(url);
                AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("webview_display", adjustEventParameter);
                this.analyticsPending = false;

            }
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap bitmap) {
			progressBar.fadeIn();
		}

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            this.receivedError = true;
        }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri loadingUri = Uri.parse(url);
			// A link with this scheme never navigates by itself. If it carries a url query
			// parameter, that page loads in the same view with both flags reset. Without the
			// parameter, the click is consumed and nothing loads.
			if (loadingUri.getScheme() != null && loadingUri.getScheme().equals("com-access-webview")) {
				String pageUri = loadingUri.getQueryParameter("url");
				if (pageUri != null) {
                    this.analyticsPending = true;
                    this.receivedError = false;
					view.loadUrl(pageUri);
				}
				return true;
			}

			// This check comes before the host check, so stream URLs open in StreamingViewActivity
			// whatever the domain list says.
			if(url.endsWith(".m3u8")) {
				Intent intent = new Intent(getApplicationContext(), StreamingViewActivity.class);
				intent.putExtra("url", url);
				startActivity(intent);
				return true;
			}

			if(hasInvalidDomains) {
				// result stays true unless the host ends with one of the suffixes. A URL with no
				// host never matches and is therefore sent out.
				boolean result = true;
                String host = loadingUri.getHost();
				for (String suffix : invalidLaunchDomains) {
					if (host != null && host.endsWith(suffix)) {
						result = false;
						break;
					}
				}
				// If no suffix matched, loading is stopped and the URL is sent to an external
				// ACTION_VIEW handler. The method returns true so the WebView does not load it.
				if (result) {
					view.stopLoading();
					Intent intent = new Intent(Intent.ACTION_VIEW, loadingUri);
					view.getContext().startActivity(intent);
					return true;
				}
			}
            // Reached only when the WebView will load the URL itself. Resetting the flags means
            // this navigation is tracked once and an earlier error no longer blocks its analytics.
            this.analyticsPending = true;
            this.receivedError = false;
			return false;
		}
		
	}
	
    /**
     * onResume looks here before building a new extension object.
     */
    public ImplExtendActionInterfaceWebView cachedExtendWebView = null;
    /**
     * Handles requests from the web extension: store screens are laid over the page, and URLs are
     * launched through ExtensionSchemeUtils.
     */
    public final ImplExtendActionInterfaceWebView.ExtendActionWebViewListener extendActionListener = new ImplExtendActionInterfaceWebView.ExtendActionWebViewListener() {
        @Override
        public void onScreenRequested(StoreConfig.StoreScreenType type, StoreViewBuilder.BuildViewInfo buildViewInfo) {
            // Only one overlay is allowed at a time; a request while one is shown is dropped.
            if (overlayView != null) { return; }
            // 新規ViewをWebViewにかぶせる
            FrameLayout layout = (FrameLayout) findViewById(R.id.default_webview_layout);
            StoreScreenBaseView view = StoreViewBuilder.instance.buildView(type, buildViewInfo);
            LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            barParams.weight = 1;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // The overlay fills the FrameLayout and is added on top of the web layout before the
            // slide starts.
            layout.addView(view, params);
            overlayView = view;
            // 新規Viewをスライド表示
            Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (webViewLayout != null) {
                        webViewLayout.setVisibility(View.GONE);
                    }
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    // The back key can remove the overlay once the web layout is hidden, so the
                    // field may be null by the time the animation ends.
                    if (overlayView != null) {
                        overlayView.setVisibility(View.VISIBLE);
                    }

                    MainActivity.firstRunPending = true;
                }
            };
            AnimationUtils.slideViews(webViewLayout, overlayView, 300, animationListener);
        }
        
        @Override
        public void onUrlOpened(String url) {
            // The flag added below makes the launched screen appear without a transition.
            Intent intent = ExtensionSchemeUtils.createLaunchIntentWithService(DefaultWebActivity.this, url, null);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    };
}
