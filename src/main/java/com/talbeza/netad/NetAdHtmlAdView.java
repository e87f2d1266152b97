/*
 * A WebView that loads the ad's body as a URL when it is constructed, with JavaScript on and
 * scrollbars hidden.
 */
package com.talbeza.netad;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class NetAdHtmlAdView extends WebView {
    public String url;

    public NetAdHtmlAdView(Context context, Ad ad) {
        super(context);
        this.url = ad.body;
        WebSettings s = getSettings();
        s.setJavaScriptEnabled(true);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        loadUrl(url);
    }
}
