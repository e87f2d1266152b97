package com.talbeza.android.sh_jumpstore.store.view;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_jumpstore.viewer.magazine.MGViewerActivity;

/**
 * Every link in the end page is routed through here and never loaded in the WebView itself.
 */
public class EndPageWebView$1 extends WebViewClient {

    public EndPageWebView endPageWebView;

    @Override // android.webkit.WebViewClient
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        Uri uri = Uri.parse(url);
        boolean isBookToBeRemoved;
        MGOnlineContentsListItem mgOnlineContentsListItem;
        // Outside MGViewerActivity there is no content item. The download state is then false and
        // the book is not marked for removal.
        if(EndPageWebView.getActivity(this.endPageWebView) instanceof MGViewerActivity) {
            MGViewerActivity mgViewerActivity = ((MGViewerActivity)EndPageWebView.getActivity(this.endPageWebView));
            mgOnlineContentsListItem = MGContentsManager.findItem(mgViewerActivity.contentId);
            isBookToBeRemoved = mgViewerActivity.ppvContent;
        }
        else {
            mgOnlineContentsListItem = null;
            isBookToBeRemoved = false;
        }

        // Counts as downloaded only when the item exists and its download is ready. A null item
        // short-circuits the check.
        boolean isDownLoaded = mgOnlineContentsListItem != null && MGContentsManager.isDownloadReady(mgOnlineContentsListItem.contentsId) ? true : false;
        ExtensionSchemeUtils.checkUriAction(EndPageWebView.getActivity(this.endPageWebView), url, mgOnlineContentsListItem, isDownLoaded, isBookToBeRemoved, new ExtensionSchemeUtils.CheckUriActionListener() {
            @Override
            public void onUriActionChecked(boolean willDoUriAction, boolean needsConfirmation) {
                // Links the scheme handler will not act on go to the system as an ACTION_VIEW
                // intent.
                if(!willDoUriAction) {
                    Intent intent = new Intent("android.intent.action.VIEW", uri);
                    EndPageWebView.getActivity(EndPageWebView$1.this.endPageWebView).startActivity(intent);
                    return;
                }

                if(!needsConfirmation) {
                    EndPageWebView.openUri(EndPageWebView$1.this.endPageWebView, url);
                }
                else {
                    EndPageWebView.confirmAndOpenUri(EndPageWebView$1.this.endPageWebView, url);
                }
            }
        });
        // The WebView load is cancelled right away, even though the listener may run later.
        return true;
    }
}
