package com.talbeza.android.sh_jumpstore.store.view;

import android.content.Intent;
import android.os.Bundle;

import com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_jumpstore.viewer.common.ContentToDummyActivity;

public class EndPageWebView$5 implements ExtensionSchemeUtils.DoUriActionListener {

    public String url;
    public EndPageWebView endPageWebView;

    @Override  // com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils$DoUriActionListener
    public void onUriActionResult(boolean exitUri, boolean didAction, boolean willExit) {
        // An exiting URI replaces the viewer with ContentToDummyActivity, carrying the URL under
        // "url". This is the same hand-off openUri uses.
        if(exitUri) {
            Bundle bundle = new Bundle();
            bundle.putString("url", this.url);
            Intent intent = new Intent(EndPageWebView.getActivity(this.endPageWebView), ContentToDummyActivity.class);
            intent.putExtras(bundle);
            EndPageWebView.getActivity(this.endPageWebView).startActivity(intent);
            EndPageWebView.getActivity(this.endPageWebView).finish();
        }
        else {
            // Otherwise the URL is passed back to ExtensionSchemeUtils together with the activity.
            ExtensionSchemeUtils.isUriActionEnabled(EndPageWebView.getActivity(this.endPageWebView), this.url);
        }
    }
}
