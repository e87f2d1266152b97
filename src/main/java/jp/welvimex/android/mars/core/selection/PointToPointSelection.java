/*
 * Holds one selection endpoint as a bounding Rect and a SelectionHandleDirection, both fixed in
 * the constructor.
 */
package jp.welvimex.android.mars.core.selection;

import android.graphics.Rect;

import androidx.annotation.NonNull;

/**
 * テキスト選択情報を表す値。
 */
public class PointToPointSelection {

    @NonNull
    public final Rect bounds;

    @NonNull
    public final SelectionHandleDirection direction;

    public PointToPointSelection(int id, @NonNull Rect bounds, @NonNull SelectionHandleDirection direction) {
        this.bounds = bounds;
        this.direction = direction;
    }

    @NonNull
    public SelectionHandleDirection getDirection() {
        return direction;
    }

    @NonNull
    public Rect getBounds() {
        // Returns a new Rect copied from bounds, so changing the returned object leaves the stored
        // bounds unchanged.
        return new Rect(bounds);
    }
}
