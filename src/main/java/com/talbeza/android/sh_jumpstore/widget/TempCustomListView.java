/*
 * A ListView whose scrolling can be switched off from outside. lockScroll sets the public
 * scrollLocked flag and asks the ancestors not to intercept touches; while the flag is set,
 * onInterceptTouchEvent never takes a gesture away from a child row, and onTouchEvent drops
 * ACTION_MOVE events. unlockScroll clears both, so the two calls should be made in pairs.
 */
package com.talbeza.android.sh_jumpstore.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * スクロールを一時的に止められるListView。
 * 行の中のスライダーを操作している間、横方向のドラッグがリストのスクロールとして扱われないようにする。
 */
public class TempCustomListView extends ListView {
    public boolean scrollLocked = false;

    public TempCustomListView(Context context) {
        super(context);
    }

    public TempCustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TempCustomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * スクロールを止める。
     */
    public void lockScroll() {
        scrollLocked = true;
        // Android drops this no-intercept request at the next ACTION_DOWN, which is why
        // onInterceptTouchEvent also checks scrollLocked.
        requestDisallowInterceptTouchEvent(true);
    }

    /**
     * スクロールを再開する。
     */
    public void unlockScroll() {
        scrollLocked = false;
        requestDisallowInterceptTouchEvent(false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (scrollLocked) {
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 止めている間はリスト自身はタッチを扱わない
        if (scrollLocked && event.getAction() == MotionEvent.ACTION_MOVE) {
            return false;
        }
        return super.onTouchEvent(event);
    }
}
