package jp.welvimex.android.ramen;

import androidx.annotation.NonNull;

import jp.welvimex.android.mars.core.util.Size;

/**
 * Rectangle tests in view pixels.
 */
public final class RectUtils {

    private RectUtils() {
    }

    /**
     * True when the rectangle left, top, right, bottom overlaps the view (0, 0, width, height).
     */
    public static boolean isVisible(@NonNull Size viewSize, float left, float top, float right,
                                    float bottom) {
        // The comparisons are strict, so a rectangle that only touches an edge, such as right ==
        // 0, is not visible.
        return left < viewSize.width && right > 0 && top < viewSize.height && bottom > 0;
    }
}
