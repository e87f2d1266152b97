/*
 * Holds four fixed margin values, left, top, right and bottom, set once through either
 * constructor; the no-argument constructor fills them from the default constants.
 */
package com.talbeza.bookreader;

import androidx.annotation.IntRange;

public class MarginSet {
    @IntRange(from = 0)
    public final int left;
    @IntRange(from = 0)
    public final int top;
    @IntRange(from = 0)
    public final int right;
    @IntRange(from = 0)
    public final int bottom;

    public static final int DEFAULT_MARGIN_LEFT   = 10;
    public static final int DEFAULT_MARGIN_TOP    = 24;
    public static final int DEFAULT_MARGIN_RIGHT  = 10;
    public static final int DEFAULT_MARGIN_BOTTOM = 24;

    public MarginSet(@IntRange(from = 0) int left,
                     @IntRange(from = 0) int top,
                     @IntRange(from = 0) int right,
                     @IntRange(from = 0) int bottom) {
        this.left   = left;
        this.top    = top;
        this.right  = right;
        this.bottom = bottom;
    }

    /**
     * Default constructor to build instance with default parameters.
     */
    public MarginSet() {
        this(DEFAULT_MARGIN_LEFT, DEFAULT_MARGIN_TOP, DEFAULT_MARGIN_RIGHT, DEFAULT_MARGIN_BOTTOM);
    }
}
