/*
 * Forwards single-finger touches to the native side through the viewer's GL view handler. A down
 * is always sent, a move only after the finger has travelled more than 5 pixels on either axis
 * from the last sent point, and an up only if a move was seen. No event is consumed: every path
 * returns false.
 */
package com.talbeza.android.sh_jumpstore.viewer.magazine;

import android.content.Context;
import android.view.MotionEvent;

/**
 * タッチイベントをNative層に受け渡すためのハンドラ。
 *
 */
public class MGNativeTouchHandler {
    public MGViewerActivity viewer;
    public float downX;
    public float downY;
    /**
     * Starts as UP, so a move or up that arrives before any down is ignored.
     */
    public int touchState = 1; // 下記のいずれかの値を取る
    private static final int UP = 1;
    private static final int DOWN = 0;
    private static final int MOVE = 2;

    public MGNativeTouchHandler(Context context) {
        // The context must be an MGViewerActivity, or the cast throws.
        viewer = (MGViewerActivity) context;
    }

    /**
     * タッチイベント発生時に呼び出されるメソッド。<br>
     * true を戻した場合、タッチイベントは消費される。
     *
     * @param event タッチイベント。
     * @return true タッチイベントを消費した場合。
     * @return false タッチイベントを消費しなかった場合(スーパクラスでの処理に委ねた場合)。
     */
    public boolean onTouchEvent(MotionEvent event) {
        // タッチイベント処理
        // 押下、移動、離すイベントをNative層に通知する。
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            {
                viewer.glView.handler.sendTouchDown((int)event.getX(), (int)event.getY());
                downX = event.getX();
                downY = event.getY();
                touchState = DOWN;
                return false;
            }
            case MotionEvent.ACTION_MOVE:
            {
                if (MOVE == touchState || DOWN == touchState) {
                    // Example: after a down at x=100, a move to 103 sends nothing and a move to
                    // 106 sends and becomes the new reference, so drift is measured from the last
                    // sent point and not from the previous event.
                    if ((5.0f < Math.abs(downX - event.getX()) || 5.0f < Math.abs(downY - event.getY()))) {
                        viewer.glView.handler.sendTouchMove((int)event.getX(), (int)event.getY());
                        downX = event.getX();
                        downY = event.getY();
                    }
                    // Set even when no move was sent, so the up that follows any move event is
                    // reported.
                    touchState = MOVE;
                }
                return false;
            }
            case MotionEvent.ACTION_UP:
            {
                // A tap with no move sends no up; only its down reaches the native side.
                if (MOVE == touchState) {
                    viewer.glView.handler.sendTouchUp((int)event.getX(), (int)event.getY());
                    touchState = UP;
                }
                return false;
            }
            default:
            {
                return false;
            }
        }
    }
}
