/*
 * Wraps one inflated web view inside a linear layout and sends its page events through an inner
 * client. That client handles load errors, offline link rules and special link schemes itself,
 * then passes each event on to a client set from outside. A load error hides the web view and
 * notifies the error listener. It then either loads the local error page or switches to
 * cache-first mode and retries. Each finished page asks a shared handler to show the view again
 * after 500 ms and put back any saved layout. Compressed local pages given to loadUrl2 are first
 * unpacked to a temporary HTML file.
 */
package com.talbeza.android.sh_jumpstore.store.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_jumpstore.util.DownloadImageToAlbumUtils;
import com.talbeza.android.widget.ScrollChangeCatchableWebView;

import java.io.File;
import java.util.UUID;

/**
 * 簡易的なWebViewコンポーネント。
 */
@SuppressLint("SetJavaScriptEnabled")
public class StoreSimpleWebView extends LinearLayout {

	/**
	 * Receives every event from the inner web view. It applies the error-page, offline and scheme
	 * rules first, then forwards the event to the outside webViewClient when one is set.
	 */
	private class ExtendWebViewClient extends WebViewClient {
		public final Context context;
		public ExtendWebViewClient(Context context) {
			this.context = context;
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			// フォームの再送信を許可する
			resend.sendToTarget();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The flag case catches the first finish after the error page. The URL case is the
			// error page itself finishing: clearHistory resets the flag, then it is set again, so
			// exactly one more finish also clears history.
			if (isLocalErrorPageShown(StoreSimpleWebView.this) ||
					(url.equals(getLocalErrorPageUrl(StoreSimpleWebView.this))) ) {
				// 通信エラー時の画面遷移後の最初のリロードイベント判定
				clearHistory();			// 戻って来れないようにする
				if (url.equals(getLocalErrorPageUrl(StoreSimpleWebView.this))) {
					setLocalErrorPageShown(StoreSimpleWebView.this, true);
				}
			}
			// 外部から設定されたWebViewClientにも通知する
			if (StoreSimpleWebView.getWebViewClient(StoreSimpleWebView.this) != null) {
				StoreSimpleWebView.getWebViewClient(StoreSimpleWebView.this).onPageFinished(view, url);
			}
			// Every finish, the error page included, brings the view back after 500 ms, undoing
			// the hide done in onReceivedError.
			showWebViewDelayed(StoreSimpleWebView.this, 500);
			if ( StoreSimpleWebView.getWebViewErrorListener(StoreSimpleWebView.this) != null) {
				final String cToTitle = context.getString(R.string.banner_webview_title);
				// The listener fires unless the lowercased title equals the resource string as
				// written, so a page with no title also counts as an error. Only a lower-case
				// resource value can ever match.
				if (false == (view.getTitle() != null && view.getTitle().toLowerCase().equals(cToTitle)) ) {
					StoreSimpleWebView.getWebViewErrorListener(StoreSimpleWebView.this).onWebViewError();
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// 外部から設定されたWebViewClientにも通知する
			if (StoreSimpleWebView.getWebViewClient(StoreSimpleWebView.this) != null) {
				StoreSimpleWebView.getWebViewClient(StoreSimpleWebView.this).onPageStarted(view, url, favicon);
			}
		}

		/**
		 * There are two paths. If the view is already cache-first or uses a custom error page, the
		 * failure is final and is reported. Otherwise the view switches to cache-first and
		 * retries, so a second failure takes the first path.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// 一度見えなくする
			getWebView(StoreSimpleWebView.this).setVisibility(View.INVISIBLE);
			if (isCacheModeCached(StoreSimpleWebView.this) || (isUseCustomErrorPage(StoreSimpleWebView.this))) {
				if (getWebViewErrorListener(StoreSimpleWebView.this) != null) {
					getWebViewErrorListener(StoreSimpleWebView.this).onWebViewError();
				}
				// 外部から設定されたWebViewClientにも通知する
				if (StoreSimpleWebView.getWebViewClient(StoreSimpleWebView.this) != null) {
					StoreSimpleWebView.getWebViewClient(StoreSimpleWebView.this).onReceivedError(view, errorCode, description, failingUrl);
				}
				// With error actions off, only the delayed reshow runs: no error page, no layout
				// change and no dialog.
				if (!isErrorActionEnabled(StoreSimpleWebView.this)) {
					showWebViewDelayed(StoreSimpleWebView.this, 500);
					return;
				}
				if (isUseCustomErrorPage(StoreSimpleWebView.this)) {
					// カスタムのエラーページ表示の為 キャッシュクリア
					getWebView(StoreSimpleWebView.this).clearCache(false);
				}
				// ローカルのエラーページをロード
				getWebView(StoreSimpleWebView.this).loadUrl(getLocalErrorPageUrl(StoreSimpleWebView.this));
				setLayoutForDefaultHeight();
				// String.format puts the integer error code into the resource string, so that
				// string needs one integer placeholder for the code to appear.
				final String msg = new String(String.format(context.getString(R.string.contents_downloading_error), errorCode));
				showErrorDialog(null, msg);
			} else {
				// This mode stays set until updateCacheMode runs in loadUrl2 or reloadWebView.
				// Until then, any further failure is treated as final.
				setCacheMode(StoreSimpleWebView.this, WebSettings.LOAD_CACHE_ELSE_NETWORK);
				// A view with a fixed default height shows the local error page at that height
				// instead of reloading the failed URL.
				if (getDefaultHeight(StoreSimpleWebView.this) > 0) {
					getWebView(StoreSimpleWebView.this).loadUrl(getLocalErrorPageUrl(StoreSimpleWebView.this));
					setLayoutForDefaultHeight();
				} else {
					getWebView(StoreSimpleWebView.this).reload();
				}
			}
		}

		/**
		 * An outside client takes full charge of the auth request. Without one, the base class
		 * behaviour applies.
		 */
		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			if (StoreSimpleWebView.getWebViewClient(StoreSimpleWebView.this) != null) {
				StoreSimpleWebView.getWebViewClient(StoreSimpleWebView.this).onReceivedHttpAuthRequest(view, handler, host, realm);
			} else {
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}
		}

		/**
		 * The checks run in a fixed order: analytics, the offline block, the image scheme, the
		 * outside client, extension schemes, and last the http/file filter. An earlier true ends
		 * the chain.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
            if(!url.startsWith("file:///data/data/")){
				final String pageUrl = view.getUrl();
				final String pageTitle = view.getTitle();
				final String linkUrl = url;
				AnalyticsConfig.analyticsAction.sendEvent("webview", "link", pageUrl, pageTitle, linkUrl, null);
            }
			// This applies only when a default height is set. For example, offline with
			// defaultHeight 200, tapping an https link does nothing, while a file link still
			// loads.
			if ((getDefaultHeight(StoreSimpleWebView.this) > 0) && (MGConnectionManager.isNetworkOffline()) && (isViewHttpUrl(StoreSimpleWebView.this, url))) {
               	// オフライン時はHTTPのリンク先へ遷移させない
                return true;
		    }
			if (url.startsWith("com-access-img-dl://")) {
				// 画像をダウンロードしてアルバムに保存する
				Uri uri = Uri.parse(url);
				// If the url parameter is missing, nothing is downloaded, but the link is still
				// consumed.
				String imgUrl = uri.getQueryParameter("url");
				if (imgUrl != null) {
					// The parameter is appended as an encoded path to the page's original URL. An
					// original path /a with url=img/b.png gives the path /a/img/b.png.
					Uri.Builder builder = Uri.parse(view.getOriginalUrl()).buildUpon();
					builder.appendEncodedPath(imgUrl);
					String absoluteImgUrl = builder.build().toString();
					DownloadImageToAlbumUtils.downloadImageToAlbum(context, absoluteImgUrl, imgUrl);
				}
				return true;
			}
			// An outside client that returns true consumes the link before extension schemes and
			// the scheme filter are checked.
			if ((StoreSimpleWebView.getWebViewClient(StoreSimpleWebView.this) != null) && StoreSimpleWebView.getWebViewClient(StoreSimpleWebView.this).shouldOverrideUrlLoading(view, url)) {
				return true;
			}
			// ExtensionSchemeの処理
			if (ExtensionSchemeUtils.handleUri(context, url)) {
				return true;
			}
			// HTTPとファイル以外のURLは遷移させない。
			if (isViewHttpUrl(StoreSimpleWebView.this, url) || isViewFileUrl(StoreSimpleWebView.this, url)) {
				return false;	// 自コンポーネントでレンダリングを行う。
			} else {
				return true;	// 自コンポーネントではレンダリングを行わない。
			}
		}
	}

	/** WebViewの内部ハンドラー */
	public volatile WebViewClient webViewClient;
	/** エラー通知リスナー */
	public WebViewErrorListener errorListener;
	/**
	 * Directory that holds the HTML files unpacked from .gz pages by loadUrl2.
	 */
	public final String cacheDir = MGFileManager.resolveBasePath("store_simple_webview_cache");
	public boolean errorDialogDismissed = false;		// エラーダイアログがユーザーにより閉じられたか
	public boolean showErrorDialog = false;			// エラーダイアログを使用するか
	public boolean localErrorPageShown = false;		// ローカルエラーページが表示されたか
	/**
	 * File currently unpacked for display. loadUrl2 deletes it at the start of its next call.
	 */
	public String tempFilePath = null;
	/**
	 * Bound to the thread that builds the view, so delayed reshows run on that thread's looper.
	 */
	public final Handler handler = new Handler();
	public Context context;
	public ScrollChangeCatchableWebView webView;
	public WebSettings settings;
	public boolean errorActionEnabled = true;			// エラー時にHTMLを表示するかしないか
	public String localErrorPageUrl;					// ローカルエラーページのURL
	public boolean useCustomErrorPage = false;			// カスタムのエラーページ表示にするならtrue
	/**
	 * Holds the web view's own layout params while the fixed-height layout is applied. A non-null
	 * value means the swap is active and still needs restoring.
	 */
	public LinearLayout.LayoutParams savedLayoutParams = null;		// レイアウトのサイズ情報保持
	/**
	 * Zero or less turns off the fixed-height error layout, the offline link block and the
	 * error-page load in the retry path.
	 */
	public int defaultHeight = 0;						// WebView高さの設定値
	
	/**
	 * WebView用JavaScriptブリッジ
	 */
	private class JSHandler {
	}

	/**
	 * コンストラクタで初期化します。
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public StoreSimpleWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		// The URL can be replaced later through setLocalErrorPageUrl. onPageFinished compares
		// finished URLs against it exactly.
		localErrorPageUrl = this.context.getString(R.string.webview_local_error_url);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the layout file's root params are dropped and addView
		// gives the web view default LinearLayout params.
		webView = (ScrollChangeCatchableWebView)inflater.inflate(R.layout.store_simple_webview,null);

		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		addView(webView);
		// Only this inner client is ever registered with the web view. setWebViewClient just
		// stores a client to forward to.
		WebViewClient webViewClient = new ExtendWebViewClient(context);
		webView.setWebViewClient(webViewClient);

		WebChromeClient wcc = new WebChromeClient();
		webView.setWebChromeClient(wcc);


		settings = webView.getSettings();

		settings.setLightTouchEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(true);

		// Chooses cache-first or default mode from the network state at the time of construction.
		updateCacheMode();
		settings.setAppCacheEnabled(true);	// アプリキャッシュ有効
		// The app cache directory is created before its path is handed to the settings.
		String appCachePath = MGFileManager.resolveAbsolutePath("cache", true);
		MGFileManager.ensureStorageDirectory(appCachePath,true);
		settings.setAppCachePath(appCachePath);
		settings.setDomStorageEnabled(true);			// HTML5のLocalStorage機能を使用可能にする
		setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		setClickable(true);
		// Passing true also removes cached disk files, so each new instance starts without cached
		// pages.
		webView.clearCache(true);	// Webキャッシュ削除。
		webView.setVerticalScrollbarOverlay(true);        //重ねて表示
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		settings.setUseWideViewPort(true);

        // JavaScriptブリッジを埋め込む
        webView.addJavascriptInterface(new JSHandler(), "JSHandler");
    }

	public WebSettings getSettings() {
		return settings;
	}

	public void resumeWebView() {
		webView.onResume();
	}

	/**
	 * Runs before every load and reload, so a cache-first mode left by onReceivedError is cleared
	 * once the network is back.
	 */
	public final void updateCacheMode() {
		if ( MGConnectionManager.isNetworkOffline() ) {
			webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		} else {
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		}
	}

    public void stopLoading() {
    	webView.stopLoading();
    }
    
    /**
     * WebView領域の高さの設定
     * onReceivedError で用いられる。
     * @param height 高さ
     */
    public void setDefaultHeight(int height) {
    	// A positive height turns on the fixed-height error layout and the offline link block in
    	// the client.
    	defaultHeight = height;
    }
    
    /**
     * エラー時に、HTMLのローカルエラーページを表示するかどうかの設定
     */
    public void setEnableErrorAction(boolean enable) {
    	// When false, onReceivedError still hides the view, notifies and reshows it, but skips the
    	// error page and the dialog.
    	errorActionEnabled = enable;
    }

	/**
	 * カスタムのエラーページを使用するかどうかの設定
	 */
	public void setUseCustomErrorPage(boolean use) {
		useCustomErrorPage = use;
	}

	/**
	 * エラーダイアログを使用するようにします。（デフォルトでは使用しない）
	 */
	public void setShowErrorDlg(boolean isShow) {
		showErrorDialog = isShow;
	}

	// - メソッドオーバーライド

	/**
	 * WebViewのフォーカスを設定します。
	 */
	@Override
	public void setFocusable(boolean focusable) {
		// Focus is set on both the inner web view and this container, so the two agree.
		webView.setFocusable(focusable);
		super.setFocusable(focusable);
	}
	
	@Override
	public void setFocusableInTouchMode(boolean focusableInTouchMode) {
		webView.setFocusableInTouchMode(focusableInTouchMode);
		super.setFocusableInTouchMode(focusableInTouchMode);
	}
	
	/**
	 * WebViewのスケールを設定します。
	 */
	public void setInitialScale(int percent) {
		webView.setInitialScale(percent);
	}
	
	/**
	 * WebViewの表示スケール
	 */
	public float getScale() {
		return webView.getScale();
	}

	/**
	 *  defaultHeightの高さを持つようにする
	 */
	public void setLayoutForDefaultHeight() {
		// Applied only once. While savedLayoutParams is non-null, further calls do nothing, so the
		// original params are never overwritten. For example, defaultHeight 300 gives full width
		// and height 300.
		if ( (defaultHeight > 0) && (null == savedLayoutParams) ) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			params.height = defaultHeight;
			savedLayoutParams = (LinearLayout.LayoutParams)webView.getLayoutParams();
			webView.setLayoutParams(params);
		}
	}

	public static void restoreDefaultLayout(StoreSimpleWebView view) {
		// Restores only when the shown page is not http or https, such as the file-based error
		// page. While an http page is shown, the fixed height stays.
		if ( (view.defaultHeight > 0) && (null != view.savedLayoutParams) && (!view.isHttpUrl(view.webView.getUrl()))) {
			view.webView.setLayoutParams(view.savedLayoutParams);
			view.savedLayoutParams = null;
		}
	}

	public void clearCache2(boolean includeDiskFiles) {
		webView.clearCache(includeDiskFiles);
	}

	public void freeMemory() {
		if (webView == null) {
			return;
		}
		webView.freeMemory();
	}

	/**
	 * 指定したURLを表示する。
	 * @param url 表示するHTML のURL。 gz ファイルの場合もあり
	 */
	public void loadUrl2(String url) {
		// The previous unpacked file is removed on every call, even when the new URL is not
		// compressed.
		if (tempFilePath != null) {
			MGFileManager.deleteRecursively(tempFilePath);
			tempFilePath = null;
		}
		// Only local .gz files are accepted. An http or https one throws IllegalArgumentException.
		if (url.endsWith(".gz")) {
			if (isHttpUrl(url)) {
				throw new IllegalArgumentException("StoreSimpleWebView:Online gzip file has not been supported yet");
			}
			tempFilePath = null;
			if (MGFileManager.ensureDirectory(cacheDir, true)) {
				// キャッシュディレクトリにHTMLファイルを生成
				String filename = UUID.randomUUID().toString() + ".html";
				String tempPath = cacheDir + File.separatorChar + filename;
				if (MGFileManager.extractGZipFile(url, tempPath, null)) {
					tempFilePath = tempPath;
				}
			}
			url = new StringBuilder().append("file://").append(tempFilePath).toString();
		}
		// オフラインなら強制的に今のWebViewをキャッシュモードにするように設定する。
		updateCacheMode();

		// ロード実行
		webView.loadUrl(url);
	}

	/**
	 * エラーダイアログを表示します。
	 * エラーダイアログが閉じられていた場合はダイアログは表示しません。
	 */
	public void showErrorDialog(String title, String msg) {
		// Both flags gate the dialog. showErrorDialog is off by default, and errorDialogDismissed
		// changes through setErrorDialogDismissed or when the OK button is pressed.
		if (errorDialogDismissed || !showErrorDialog) {
			return;
		}
		AlertDialog dialog = new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(msg)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// ダイアログが閉じたらもとに戻す
					errorDialogDismissed = false;
				}}).create();
		// The dialog is registered with MGDialogManager for back-key handling and tied to this
		// view's context before it is shown.
		MGDialogManager.attachBackKeyListener(dialog);
		MGDialogManager.registerDialogContext(dialog, context);
		dialog.show();
	}

	/**
	 * WebViewのスクロール位置Yを返します。
	 */
	public int getWebScrollY() {
		return webView.getScrollY();
	}

	/**
	 * WebViewのコンテンツ高さを返します。
	 * @return WebViewのコンテンツ高さ
	 */
	public int getContentHeight() {
		return webView.getContentHeight();
	}

	/**
	 * Viewの高さを最大化します。
	 */
	public void setWebViewLayoutToMatchParent() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(params);
	}

	/**
	 * WebViewを一時停止します。
	 */
	public void pauseWebView() {
		webView.onPause();
	}

	/**
	 * WebViewのリロードを行います。
	 */
	public void reloadWebView() {
	    if (webView != null) {
		updateCacheMode();
		webView.reload();
	    }
	}

	/**
	 * 履歴機能をクリアします。
	 */
	public void clearHistory() {
		// Clearing history also resets the error-page flag, which onPageFinished relies on to
		// clear history only once after the error page.
		webView.clearHistory();
		localErrorPageShown = false;
	}

	/**
	 * 表示中のページを空にして履歴を消します。
	 */
	public void clearContents() {
		webView.stopLoading();
		webView.loadUrl("about:blank");
		clearHistory();
	}

	/**
	 * 内部のWebViewを破棄します。
	 */
	public void destroy() {
		webView.destroy();
	}

	/**
	 * 指定したURLがHTTPのURLかどうか判定します。
	 * @param url チェックするURL
	 * @return httpかどうか
	 */
	public final boolean isHttpUrl(String url) {
		// The match is a case-sensitive prefix test. A null url throws NullPointerException.
		return (url.startsWith("http://") || url.startsWith("https://"));
	}

	public final boolean isFileUrl(String url) {
		return (url.startsWith("file://"));
	}

	/**
	 * 現在のURLを返します。
	 */
	public String getUrl() {
		if (webView != null) {
			return webView.getUrl();
		} else {
			return null;
		}
	}

	/**
	 * 指定時間後にWebViewを表示させます。
	 * @param view WebViewインスタンス
	 * @param delay 表示までのmillisec
	 */
	public static void showWebViewDelayed(final StoreSimpleWebView view, int delay) {
		if (view.webView != null) {
			if (view.handler.hasMessages(0)) {
				view.handler.removeMessages(0);
			}
			// After delay ms, this puts back the default layout if it was swapped and makes the
			// web view visible.
			view.handler.postDelayed(new Runnable() {public void run() {
				if (getWebView(view) == null) {
					return;
				}
				restoreDefaultLayout(view);
				getWebView(view).setVisibility(View.VISIBLE);
			}},delay);
		}
	}

	/**
	 * Called by the inner client when a load fails, and after any finished page whose title is not
	 * the banner title.
	 */
	public interface WebViewErrorListener {
		public void onWebViewError();
	}

	// setters and getters
	public static boolean setErrorDialogDismissed(StoreSimpleWebView view, boolean bool) { view.errorDialogDismissed = bool; return bool; }
	public static int getDefaultHeight(StoreSimpleWebView view) { return view.defaultHeight; }
	public static boolean isErrorActionEnabled(StoreSimpleWebView view) { return view.errorActionEnabled; }
	/**
	 * The field is volatile and read on every event, so it can be swapped at any time. Null stops
	 * forwarding.
	 */
	public void setWebViewClient(WebViewClient client) { this.webViewClient = client; }
	public static boolean isLocalErrorPageShown(StoreSimpleWebView view) { return view.localErrorPageShown; }
	public static String getLocalErrorPageUrl(StoreSimpleWebView view) { return view.localErrorPageUrl; }
	public static boolean setLocalErrorPageShown(StoreSimpleWebView view, boolean bool) { return view.localErrorPageShown = bool; }
	public static WebViewErrorListener getWebViewErrorListener(StoreSimpleWebView view) { return view.errorListener; }
	public void setWebViewErrorListener(WebViewErrorListener listener) { this.errorListener = listener; }
	public static boolean isUseCustomErrorPage(StoreSimpleWebView view) { return view.useCustomErrorPage; }
	public static void setCacheMode(StoreSimpleWebView view, int mode) { view.webView.getSettings().setCacheMode(mode); }
	public void setLocalErrorPageUrl(String localErrorPageUrl) { this.localErrorPageUrl = localErrorPageUrl; }
	public static boolean isViewFileUrl(StoreSimpleWebView view,String url) { return view.isFileUrl(url); }
	public static boolean isViewHttpUrl(StoreSimpleWebView view,String url) { return view.isHttpUrl(url); }
	public void setOnScrollChangedListener(ScrollChangeCatchableWebView.OnScrollChangedListener listener) {
		if (webView != null) {
			webView.setOnScrollChangedListener(listener);
		}
	}
	/**
	 * True when cache-first mode is set, either by updateCacheMode while offline or by the first
	 * retry in onReceivedError.
	 */
	public static boolean isCacheModeCached(StoreSimpleWebView view) { return view.webView.getSettings().getCacheMode() == WebSettings.LOAD_CACHE_ELSE_NETWORK; }
	public static WebViewClient getWebViewClient(StoreSimpleWebView view) { return view.webViewClient; }
	public static ScrollChangeCatchableWebView getWebView(StoreSimpleWebView view) { return view.webView; }
}
