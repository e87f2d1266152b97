/*
 * Extends the basic touch forwarder with two-finger pinch handling that depends on the native
 * display mode. In mode 0 it counts fingers: with two down it starts wide-pane scaling for the
 * current page, hides the toolbar and consumes events until all fingers lift; while the native
 * side reports X motion, every event is consumed. In mode 1 it measures the distance between the
 * fingers and maps changes to a scale offset clamped between zero and four times the minimum
 * scale. On dropping to one finger it either finishes scaling or, if the offset is zero, sends a
 * tap at the screen center. Events not consumed fall through to MGNativeTouchHandler.
 */
package com.talbeza.android.sh_jumpstore.viewer.magazine;

import android.content.Context;
import android.view.MotionEvent;

import com.talbeza.android.sh_jumpstore.common.MGNativeManager;

/**
 * タッチイベントをNative層に受け渡すためのハンドラ。<br>
 * 従来のタッチ操作に加え、マルチタッチ(ピンチ、ピンチアウト)による拡大縮小処理にも対応。
 *
 */
public class MGNativeMultiTouchHandler extends MGNativeTouchHandler {
    /**
     * State kept across calls: pointerCount is the number of fingers down; pinchStarted holds the
     * span at pinch start, with 0 meaning no pinch has been measured; lastSpan and baseOffset are
     * the span and offset at the last applied step; minScale is the native minimum captured at
     * pinch start; scaleOffset is the current amount above it.
     */
    public int pointerCount = 0;
    public int pinchStarted = 0;
    public int lastSpan= 0;
    public int baseOffset = 0;
    public int minScale = 0;
    public int scaleOffset = 0;
    public boolean pinching = false;

    public MGNativeMultiTouchHandler(Context context) {
        super(context);
    }

    /**
     * タッチイベント発生時に呼び出されるメソッド。<br>
     * true を戻した場合、タッチイベントは消費される。
     *
     * @param event タッチイベント。
     * @return true タッチイベントを消費した場合。
     * @return false タッチイベントを消費しなかった場合(スーパクラスでの処理に委ねた場合)。
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // マルチタッチイベント処理
    	boolean result = false;
    	int orientation = viewer.glView.nativeGetDisplayMode();
    	if (0 == orientation) { // 単ページ表示
    		if (!MGNativeManager.nativeIsDoMotionX()) {
	    		// マルチタッチイベント処理
	    		switch(event.getAction()) {
	    		case MotionEvent.ACTION_DOWN:
	    		case MotionEvent.ACTION_POINTER_DOWN:
	    		case MotionEvent.ACTION_POINTER_2_DOWN:
	    			// The grouped case labels share code, so the exact action decides between
	    			// resetting for a new gesture and adding a finger.
	    			if (MotionEvent.ACTION_DOWN == event.getAction()) {
	    				pointerCount = 1;
	    				pinchStarted = 0;
	    				pinching = false;
	    			} else {
	    				pointerCount++;
	    			}
	    			break;
	    		case MotionEvent.ACTION_UP:
	    		case MotionEvent.ACTION_POINTER_UP:
	    		case MotionEvent.ACTION_POINTER_2_UP:
	    			if (MotionEvent.ACTION_UP == event.getAction()) {
	    				pointerCount = 0;
	    				if (pinching) {
	    					result = true;
	    					pinching = false;
	    				}
	    			} else {
    					pointerCount--;
	    			}
	    			break;
	    		default:
	    			break;
	    		}

	    		// ダブルタッチ中はピンチ扱い
	    		if (2 == pointerCount) {
	    			pinching = true;
	    			MGNativeManager.startWidePaneScaling(MGNativeManager.getCurrentPage());
	    			viewer.viewManager.hideToolbar();
	    		}
	    		if (pinching) {
	    			result = true;
	    		}
	    	} else {
	    		// While native X motion is in progress, every event is consumed and finger
	    		// counting is skipped.
	    		result = true;
	    	}
    	} else if (1 == orientation) { // 見開き表示
	    	// マルチタッチイベント処理
	    	int span = 0;
	    	switch(event.getAction()) {
	    	case MotionEvent.ACTION_DOWN:
	    	case MotionEvent.ACTION_POINTER_DOWN:
	    	case MotionEvent.ACTION_POINTER_2_DOWN:
	    		if (MotionEvent.ACTION_DOWN == event.getAction()) {
	    			pointerCount = 1;
					pinchStarted = 0;
	    			pinching = false;
	    		} else {
					pointerCount++;
	    		}
	    		break;
	    	case MotionEvent.ACTION_UP:
	    	case MotionEvent.ACTION_POINTER_UP:
	    	case MotionEvent.ACTION_POINTER_2_UP:
		    	if (MotionEvent.ACTION_UP == event.getAction()) {
					pointerCount = 0;
	    			if (pinching) {
	    				pinching = false;
	    				result = true;
	    			}
		    	} else {
		    		pointerCount--;
		    	}
	    		break;
	    	case MotionEvent.ACTION_MOVE:
    			// A move resizes only once a pinch has been measured; otherwise a move with no
    			// pinch in progress is left to the base handler for scrolling.
    			if (2 == pointerCount && 0 != pinchStarted) {
					double dx = Math.abs(event.getX(0) - event.getX(1));
					double dy = Math.abs(event.getY(0) - event.getY(1));
					span = (int) Math.sqrt(dx * dx + dy * dy);
	    			// Span changes of 10 pixels or less are ignored. Example with multiplier 72:
	    			// span 300 after lastSpan 280 and baseOffset 500 gives 500 + 72*20 = 1940
	    			// before clamping.
	    			if (10 < Math.abs(span - lastSpan)) {
	    				int adjust = 72;
						if (0 == viewer.glView.nativeGetDisplayMode()) {
							adjust = 80;
						}
						scaleOffset = baseOffset + adjust * (span - lastSpan);
						// The clamp keeps the applied scale (offset plus minScale) between
						// minScale and four times the native minimum; for example, a minimum of
						// 100 caps scaleOffset at 300.
						if (0 > scaleOffset) {
							scaleOffset = 0;
						} else if (MGNativeManager.nativeGetWidePaneMinScale() * 4 - minScale < scaleOffset) { // 400.0%
							scaleOffset = MGNativeManager.nativeGetWidePaneMinScale() * 4 - minScale; // 400.0%
						}
						// 拡大率変更中
						MGNativeManager.setWidePaneScaling(scaleOffset + minScale);
						lastSpan = span;
						baseOffset = scaleOffset;
					}
	    			result = true;
	    		} else if (!pinching) { // スクロール操作
	    			result = false;
	    		} else {
	    			result = true;
	    		}
	    		break;
	    	default:
	    		break;
	    	}

    		// ダブルタッチ中扱いの場合
    		if (2 == pointerCount && 0 == pinchStarted) {
				double dx = Math.abs(event.getX(0) - event.getX(1));
				double dy = Math.abs(event.getY(0) - event.getY(1));
				span = (int) Math.sqrt(dx * dx + dy * dy);
    			pinchStarted = lastSpan = span;
    			minScale = MGNativeManager.nativeGetWidePaneMinScale();
    			baseOffset = MGNativeManager.nativeGetWidePaneScale() - minScale;
    			viewer.viewManager.hideToolbar();
    			pinching = true;
    			result = true;
    		// ダブルタッチ終了扱いの場合
    		} else if (1 == pointerCount && 0 != pinchStarted) {
				pinchStarted = 0;
				if (0 == scaleOffset) {
					viewer.glView.handler.sendTap(viewer.getScreenWidth() / 2, viewer.getScreenHeight() / 2, 2);
				} else {
					// 拡大率確定
					MGNativeManager.finishWidePaneScaling(scaleOffset + minScale);
				}
    		} else if (0 > pointerCount) {
				pointerCount = 0;
				result = true;
			} else if (2 < pointerCount) {
				pointerCount = 2;
				result = true;
			}
    	}

		// true を戻した場合、タッチイベントは消費される。
	    if (result) return true;

    	// 消費しなかった場合は通常のタッチ処理を行う
    	return super.onTouchEvent(event);
    }
}
