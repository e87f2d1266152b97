/*
 * Shows a survey page in the inherited web view. The page URL is built from the store host, the
 * survey id taken from the launching intent, the product code and the device id. A chrome client
 * watches JavaScript alerts, and the page's completion alert marks the survey answered in the
 * database instead of showing a dialog. When the activity is finishing, the coin info cache is
 * reset.
 */
package com.talbeza.android.sh_jumpstore;

import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;

public class EnqueteActivity extends DefaultWebActivity {

    public String enqueteId;

    public MGDatabaseManager databaseManager2;

    public CoinManager coinManager2;

    public String deviceId;

    public String enqueteUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final PBApplication app = (PBApplication) getApplication();
        coinManager2 = app.getCoinManager();
        databaseManager2 = app.getDatabaseManager();
        deviceId = app.getDid();
        enqueteId = getIntent().getStringExtra("enqueteId");

        // Hides the title bar background that the parent layout provides.
        findViewById(R.id.default_webview_title_background).setVisibility(View.GONE);

        StringBuilder sb = new StringBuilder();
        sb.append("https://");
        sb.append(SLIM_CONFIG.storeHost);
        sb.append("/api4app/v2/enquetes/");
        sb.append(enqueteId);
        sb.append(".html");
        sb.append("?aid=");
        sb.append(SLIM_CONFIG.productCode);
        sb.append("&did=");
        sb.append(deviceId);
        enqueteUrl = sb.toString();

        // Set before loadUrl so that alerts raised while the page loads are already intercepted.
        webView.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                    JsResult result) {
                // ページからの回答完了通知を受けて回答済みとして記録する
                if ("answer complete".equals(message)) {
                    // Cancelling the alert means no dialog is shown for the completion message.
                    // Returning true tells the WebView the alert was handled; any other message is
                    // left to the WebView, which shows it as usual.
                    result.cancel();
                    // Reaches the database manager and survey id through the static accessors,
                    // using the outer activity instance.
                    getDatabaseManager(EnqueteActivity.this).setEnqueteAnswered(getEnqueteId(EnqueteActivity.this));
                    return true;
                }
                return false;
            }
        });

        webView.loadUrl(enqueteUrl);
    }

    @Override
    public void onPause() {
        super.onPause();
        // isFinishing separates a real exit from a pause caused by another screen. The cache is
        // reset only on exit, so later readers of coin info do not get the value cached before the
        // survey.
        if (isFinishing()) {
            coinManager2.resetCoinInfoCache();
        }
    }

    /**
     * Returns the id read from the intent extra, which is null if the extra was absent.
     */
    public static String getEnqueteId(EnqueteActivity activity) {
        return activity.enqueteId;
    }

    public static MGDatabaseManager getDatabaseManager(EnqueteActivity activity) {
        return activity.databaseManager2;
    }

}
