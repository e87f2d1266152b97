package com.talbeza.android.sh_jumpstore.store.view;

import com.talbeza.android.sh_jumpstore.common.MGDialogManager;

/**
 * Holds the container and URL from confirmAndOpenUri until the dialog closes.
 */
public class EndPageWebView$3 implements MGDialogManager.TwinBtnAlertDlgListener {

    public final EndPageWebView endPageWebView;
    public final String url;

    public EndPageWebView$3(EndPageWebView endpageWebView, final String url) {
        this.endPageWebView = endpageWebView;
        this.url = url;
    }

    @Override  // MGDialogManager$TwinBtnAlertDlgListener
    public void onResult(boolean result) {
        // Only OK (true) opens the URL. Cancel leaves the viewer as it is.
        if(result) {
            EndPageWebView.openUri(this.endPageWebView, this.url);
        }
    }
}
