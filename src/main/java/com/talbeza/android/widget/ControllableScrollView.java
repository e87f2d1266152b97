/*
 * A ScrollView that reports touch movement and scroll offset to one optional listener.
 * dispatchTouchEvent records the raw Y of each ACTION_DOWN in touchStartY, then passes it with the
 * current raw Y on every ACTION_MOVE. onScrollChanged forwards the new vertical offset. Both hooks
 * hand every event on to ScrollView unchanged.
 */
package com.talbeza.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * タッチ位置とスクロール位置の変化をリスナに通知する ScrollView。
 */
public class ControllableScrollView extends ScrollView {

    /** タッチ・スクロール位置の変化の通知を受け取るリスナ */
    public interface ScrollListener {
        /**
         * タッチ中に指が動いたときに呼ばれる
         * @param startScrollY タッチ開始時の位置
         * @param touchY 現在の位置
         */
        void onTouchYChanged(int startScrollY, int touchY);

        /** スクロール位置が変わったときに呼ばれる */
        void onScrollYChanged(int scrollY);
    }

    public ScrollListener scrollListener;
    /** タッチ開始時の位置 */
    public int touchStartY;

    public ControllableScrollView(Context context) {
        super(context);
    }

    public ControllableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw Y is in screen coordinates, so it does not shift as the content scrolls; for
                // example, a down at 800 followed by a move at 650 reports (800, 650), an upward
                // drag of 150 px.
                touchStartY = (int) ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (scrollListener != null) {
                    scrollListener.onTouchYChanged(touchStartY, (int) ev.getRawY());
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollYChanged(t);
        }
    }
}
