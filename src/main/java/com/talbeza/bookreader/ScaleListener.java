/*
 * Receives scale and pinch notifications. onScaleChanged reports the visible page areas. A pinch
 * gesture is reported through onPinchBegin, onPinch and onPinchEnd, each given a PinchEvent.
 * PinchEvent is an immutable holder of the scale and touch points, and its toString formats both
 * for logging.
 */
package com.talbeza.bookreader;

import android.graphics.PointF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.EventListener;

/**
 * ページのスケールに変化が生じたときに受け取るリスナーです。
 */
public interface ScaleListener extends EventListener {

    /**
     * @param areas 表示されている論理ページの情報
     */
    void onScaleChanged(@NonNull PageArea[] areas);

    void onPinchBegin(@NonNull PinchEvent event);

    void onPinch(@NonNull PinchEvent event);

    void onPinchEnd(@NonNull PinchEvent event);

    /**
     * Immutable once built; the points array may be null.
     */
    class PinchEvent {
        public final float mScale;
        @Nullable
        public final PointF[] mPoints;

        public PinchEvent(float scale, @Nullable PointF[] points) {
            mScale = scale;
            mPoints = points;
        }

        @Nullable
        public PointF[] getPoints() {
            return mPoints;
        }

        public float getScale() {
            return mScale;
        }

        /**
         * Builds, for example, "PinchEvent(scale = 1.5, point[null])" when there are no points, or
         * puts each point's own text inside the brackets, separated by ", ".
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("PinchEvent(");
            builder.append("scale = ");
            builder.append(mScale);
            builder.append(", ");
            builder.append("point[");
            if (mPoints != null) {
                for (int i = 0; i < mPoints.length; ++i) {
                    if (i != 0) {
                        builder.append(", ");
                    }
                    builder.append(mPoints[i]);
                }
            } else {
                builder.append("null");
            }
            builder.append("]");
            builder.append(")");

            return builder.toString();
        }
    }
}
