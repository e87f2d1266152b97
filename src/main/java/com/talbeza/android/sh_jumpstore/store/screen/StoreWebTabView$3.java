package com.talbeza.android.sh_jumpstore.store.screen;

import android.util.Log;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshCustomView;

/**
 * Gives the pull-to-refresh view the web view's scroll position and range. With no web view both
 * are 0.
 */
public class StoreWebTabView$3 implements PullToRefreshCustomView.OnScrollInfoListener
{
    public StoreWebTabView tabView;
    
    @Override
    public int getCurrentScrollPositionY() {
        if (this.tabView.webView == null) {
            Log.e("PUBLIS", "StoreWebTabView::getCurrentScrollPositionY() webview is null");
            return 0;
        }
        return this.tabView.webView.getWebViewScrollY();
    }
    
    @Override
    public int getScrollRange(final View view) {
        if (this.tabView.webView == null) {
            Log.e("PUBLIS", "StoreWebTabView::getScrollRange() webview is null");
            return 0;
        }
        // Range = content height scaled by zoom, minus the view's inner height, never below 0.
        // E.g. 1000 px × 1.5 zoom = 1500, view 800 px with 50 px padding in total leaves 750, so
        // the range is 750.
        return (int)Math.max(0.0, Math.floor(this.tabView.webView.getWebViewHeight() * this.tabView.webView.getWebViewZoom()) - (view.getHeight() - view.getPaddingBottom() - view.getPaddingTop()));
    }
}
