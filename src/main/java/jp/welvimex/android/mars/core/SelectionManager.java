/*
 * Tracks a text-selection session and routes touches while it lasts. updateSelection starts the
 * session, firing onSelectionStarted once, and reports each new bounds. finishSelection ends it. A
 * touch-down asks the touch listener whether it hit the selection, and handleHitsState keeps that
 * answer for the rest of the gesture until up or cancel. onViewBoundsChanged rescales the stored
 * handle rectangles when the view is resized. Listener calls must run on the main thread.
 */
package jp.welvimex.android.mars.core;

import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.welvimex.android.mars.core.MarsView.SelectionBoundsParams;
import jp.welvimex.android.mars.core.MarsView.SelectionEventListener;
import jp.welvimex.android.mars.core.MarsView.TouchEventWithSelectingListener;

/**
 * 範囲選択の状態を表すクラスです。
 */
public class SelectionManager {

    /**
     * Receives the start, changed and finished callbacks; while null, those events are dropped.
     */
    @Nullable
    public SelectionEventListener selectionListener;

    /**
     * Decides whether a down touch hits the selection; while null, every gesture counts as
     * NOT_HIT.
     */
    @Nullable
    public TouchEventWithSelectingListener touchListener;

    /**
     * True from the first updateSelection until a finishSelection that is not refused.
     */
    public boolean selecting = false;

    /**
     * Outcome of the current gesture's down event; it goes back to UNDECIDED on up or cancel.
     */
    public HandleHitsState handleHitsState = HandleHitsState.UNDECIDED;

    @Nullable
    public String selectionId;

    @Nullable
    public SelectionBoundsParams boundsParams;

    /**
     * Last bounds passed to onViewBoundsChanged; the previous value is the base for rescaling.
     */
    @Nullable
    public Rect viewBounds;

    public void setSelectionListener(@Nullable SelectionEventListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public boolean isSelecting() {
        return selecting;
    }

    /**
     * Makes the next down be tested again without waiting for an up or cancel.
     */
    public void resetHandleHitsState() {
        handleHitsState = HandleHitsState.UNDECIDED;
    }

    public void setTouchEventWithSelectingListener(@Nullable TouchEventWithSelectingListener touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * Returns whether the event is consumed, and always false when not selecting. A down the
     * listener accepts sets HIT and returns true; later events are dispatched and consumed. A
     * rejected down sets NOT_HIT and returns false; later moves are consumed but not dispatched.
     */
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (!selecting) {
            return false;
        }

        int action = event.getAction();
        switch (handleHitsState) {
        case UNDECIDED:
            // タッチが選択範囲内かチェックする
            if (action == MotionEvent.ACTION_DOWN) {
                if (dispatchTouchToListener(event)) {
                    handleHitsState = HandleHitsState.HIT;
                    return true;
                } else {
                    handleHitsState = HandleHitsState.NOT_HIT;
                }
            }
            break;
        case HIT:
            // 選択範囲内ならハンドル操作とみなす
            if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_CANCEL) {
                // Reset happens before dispatch, so the final up still reaches the listener and
                // the next gesture is decided afresh.
                handleHitsState = HandleHitsState.UNDECIDED;
            }
            dispatchTouchToListener(event);
            return true;
        case NOT_HIT:
            if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_CANCEL) {
                handleHitsState = HandleHitsState.UNDECIDED;
            }
            break;
        }

        // 選択中の移動イベントは消費する
        return action == MotionEvent.ACTION_MOVE;
    }

    /**
     * The first call only records the bounds; later calls also rescale the handles if bounds
     * exist. Example: old width 1000, new width 500 gives scale 0.5. A handle 200 px right of the
     * old left edge moves to 100 px from the new left edge, and a width of 40 becomes 20.
     */
    public void onViewBoundsChanged(@NonNull Rect viewBounds) {
        Rect oldViewBounds = this.viewBounds;
        this.viewBounds = viewBounds;

        SelectionBoundsParams boundsParams = this.boundsParams;
        if (oldViewBounds != null && boundsParams != null) {
            Rect oldStartHandleBounds = boundsParams.startHandle;
            Rect oldEndHandleBounds = boundsParams.endHandle;

            // The horizontal ratio alone also scales the vertical offsets and heights, so handle
            // proportions stay the same.
            float scaleX = (float)viewBounds.width() / oldViewBounds.width();

            int startHandleLeft = (int)(viewBounds.left + (oldStartHandleBounds.left - oldViewBounds.left) * scaleX);
            int startHandleTop  = (int)(viewBounds.top  + (oldStartHandleBounds.top - oldViewBounds.top) * scaleX);
            int startHandleRight  = (int)(startHandleLeft + (oldStartHandleBounds.width() * scaleX));
            int startHandleBottom = (int)(startHandleTop + (oldStartHandleBounds.height() * scaleX));

            int endHandleLeft = (int)(viewBounds.left + (oldEndHandleBounds.left - oldViewBounds.left) * scaleX);
            int endHandleTop  = (int)(viewBounds.top  + (oldEndHandleBounds.top - oldViewBounds.top) * scaleX);
            int endHandleRight  = (int)(endHandleLeft + (oldEndHandleBounds.width() * scaleX));
            int endHandleBottom = (int)(endHandleTop + (oldEndHandleBounds.height() * scaleX));

            // The frame and the hidden flags carry over unchanged; only the two handle rectangles
            // move.
            SelectionBoundsParams newBoundsParams = new SelectionBoundsParams(
                new Rect(startHandleLeft, startHandleTop, startHandleRight, startHandleBottom),
                new Rect(endHandleLeft, endHandleTop, endHandleRight, endHandleBottom),
                boundsParams.containedFrame,
                boundsParams.isStartHandleHidden,
                boundsParams.isEndHandleHidden
            );
            // Going through updateSelection sends onSelectionChanged with the rescaled bounds.
            updateSelection(selectionId, newBoundsParams);
        }
    }

    /**
     * The fields are stored before the thread check, so they are already updated if it throws. On
     * the first call, selecting is set and onSelectionStarted fires before onSelectionChanged;
     * later calls fire only onSelectionChanged.
     */
    public void updateSelection(@NonNull String selectionId, @NonNull SelectionBoundsParams boundsParams) {
        this.selectionId = selectionId;
        this.boundsParams = boundsParams;

        if (!selecting) {
            assertUiThread();

            final SelectionEventListener listener = this.selectionListener;
            // Set before the callback, so the listener already sees isSelecting true.
            selecting = true;
            if (listener != null) {
                listener.onSelectionStarted();
            }
        }

        assertUiThread();

        final SelectionEventListener listener = this.selectionListener;
        if (listener != null) {
            listener.onSelectionChanged(boundsParams);
        }
    }

    /**
     * Refused while a handle gesture is in progress or no session exists. Otherwise it clears the
     * bounds, sets selecting to false, then reports the id.
     */
    public void finishSelection() {
        if (handleHitsState == HandleHitsState.HIT) {
            // ハンドルが操作中なら選択の解除はキャンセルする
            return;
        }

        // 選択中でなければ選択の解除はキャンセルする
        if (!selecting || selectionId == null) {
            return;
        }

        boundsParams = null;

        assertUiThread();

        final SelectionEventListener listener = this.selectionListener;
        selecting = false;
        if (listener != null) {
            listener.onSelectionFinished(selectionId);
        }
        // Cleared only after the callback, so the listener still receives the id.
        selectionId = null;
    }

    @Nullable
    public SelectionBoundsParams getBoundsParams() {
        return boundsParams;
    }

    @Nullable
    public String getSelectionId() {
        return selectionId;
    }

    /**
     * Passes view-local coordinates and the raw action; with no listener it returns false, so a
     * down becomes NOT_HIT.
     */
    public final boolean dispatchTouchToListener(@NonNull MotionEvent event) {
        assertUiThread();

        final TouchEventWithSelectingListener listener = this.touchListener;
        if (listener != null)
        {
            return listener.onTouchEventWithSelecting(new PointF(event.getX(), event.getY()), event.getAction());
        }
        return false;
    }

    /**
     * Compares this thread's looper with the main looper; a thread without a looper gets null and
     * also fails.
     */
    public static void assertUiThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be invoked from the ui thread.");
        }
    }

    /* package */ enum HandleHitsState {
        /* package */ UNDECIDED, // タッチ未判定
        /* package */ HIT, // 表示領域内
        /* package */ NOT_HIT, // 表示領域外
    }

}
