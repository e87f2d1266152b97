package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.view.View;

/**
 * Stand-in for the pull-to-refresh library's custom container (see PullToRefreshBase): its
 * children are the refreshable content, and its OnScrollInfoListener tells how far that content
 * is scrolled, so a pull refreshes only at the top.
 */
public class PullToRefreshCustomView extends PullToRefreshBase<LinearLayout> {

    /** Scroll information of the refreshable content. */
    public interface OnScrollInfoListener {
        /** The content's current vertical scroll position; 0 at the top. */
        int getCurrentScrollPositionY();

        /** How far the content can scroll inside the given view. */
        int getScrollRange(View refreshableView);
    }

    public OnScrollInfoListener onScrollInfoListener;

    public PullToRefreshCustomView(Context context) {
        super(context);
    }

    public PullToRefreshCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollInfoListener(OnScrollInfoListener listener) {
        this.onScrollInfoListener = listener;
    }

    @Override
    public boolean isReadyForPull() {
        return onScrollInfoListener == null || onScrollInfoListener.getCurrentScrollPositionY() == 0;
    }
}
