/*
 * Click handler for the header link. A non-empty URL with an http or https scheme opens in the
 * browser with useExtInterface set in the options bundle, and any other scheme goes to
 * ExtensionSchemeUtils.handleUri. The tap is then tracked as a header action. A null or empty URL
 * does nothing, not even tracking.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.talbeza.android.sh_jumpstore.BrowserStarter;
import com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils;

public class SeriesRentalActivity$7 implements View.OnClickListener {
    public final SeriesRentalActivity activity;
    public final String url;

    public SeriesRentalActivity$7(SeriesRentalActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        if (url != null && !url.equals("")) {
            Uri uri = Uri.parse(url);
            // getScheme is null for a URL without a scheme, so the scheme is passed to
            // equalsIgnoreCase rather than called on.
            String scheme = uri.getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                Bundle opts = new Bundle();
                opts.putBoolean("useExtInterface", true);
                BrowserStarter.openBrowser(activity, uri.toString(), BrowserStarter.BrowserType.DEFAULT, opts);
            } else {
                ExtensionSchemeUtils.handleUri(activity, url);
            }
            // Tracking runs after either branch, with an empty label.
            activity.trackDetailAction(activity.workData, "header", "");
        }
    }
}
