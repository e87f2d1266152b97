/*
 * A WebView that passes each scroll change to one optional listener after the WebView's own
 * handling. All four values arrive unchanged: the new and old horizontal and vertical offsets in
 * pixels.
 */
package com.talbeza.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * スクロール位置の変化をリスナに通知する WebView。
 */
public class ScrollChangeCatchableWebView extends WebView {

    /** スクロール位置の変化の通知を受け取るリスナ */
    public interface OnScrollChangedListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    /**
     * The listener is public and nullable; setOnScrollChangedListener replaces it, and null stops
     * the callbacks.
     */
    public OnScrollChangedListener onScrollChangedListener;

    public ScrollChangeCatchableWebView(Context context) {
        super(context);
    }

    public ScrollChangeCatchableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.onScrollChangedListener = listener;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangedListener != null) {
            onScrollChangedListener.onScrollChanged(l, t, oldl, oldt);
        }
    }
}
