/*
 * Hides the view given at construction when the web view reports an error; the detail argument is
 * accepted but not stored.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.view.View;

import com.talbeza.android.sh_jumpstore.store.view.StoreSimpleWebView;

public class ContentsDetailView$ContentsDetail$25 implements StoreSimpleWebView.WebViewErrorListener {
    public final View hiddenView;

    public ContentsDetailView$ContentsDetail$25(ContentsDetailView.ContentsDetail detail, View v) {
        this.hiddenView = v;
    }

    @Override
    public void onWebViewError() {
        // エラーの場合は対象のビューを隠す
        hiddenView.setVisibility(View.GONE);
    }
}
