package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Stand-in for the pull-to-refresh library (not served here): a vertical container that, when its
 * mode allows it and its content is scrolled to the top, starts a refresh on a downward drag
 * longer than a threshold and tells its OnRefreshListener; onRefreshComplete ends the refresh.
 * It draws no header or animation.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Which pulls start a refresh. */
    public enum Mode {
        DISABLED,
        PULL_FROM_START
    }

    /** Told when a pull starts a refresh. */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public Mode mode = Mode.PULL_FROM_START;
    public OnRefreshListener<T> onRefreshListener;
    public boolean refreshing = false;
    public float downY = -1;
    public final int pullThreshold;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        pullThreshold = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.onRefreshListener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** Starts a refresh, as a completed pull does. */
    public void setRefreshing() {
        if (refreshing || mode == Mode.DISABLED) {
            return;
        }
        refreshing = true;
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        }
    }

    public void onRefreshComplete() {
        refreshing = false;
    }

    /** True when the content shows its top, so a downward pull may refresh. */
    public abstract boolean isReadyForPull();

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return handlePull(event) || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return handlePull(event) || super.onTouchEvent(event);
    }

    public boolean handlePull(MotionEvent event) {
        if (mode == Mode.DISABLED || refreshing) {
            downY = -1;
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = isReadyForPull() ? event.getY() : -1;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (downY >= 0 && event.getY() - downY > pullThreshold) {
                    downY = -1;
                    setRefreshing();
                    return true;
                }
                return false;
            default:
                downY = -1;
                return false;
        }
    }
}
