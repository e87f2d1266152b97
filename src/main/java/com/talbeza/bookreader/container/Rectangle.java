/*
 * Immutable integer rectangle whose right and bottom edges are excluded.
 */
package com.talbeza.bookreader.container;

/**
 * 整数座標の矩形。right, bottom は含まない。
 */
public class Rectangle {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public Rectangle(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * 原点を左上とする幅と高さの矩形。
     */
    public Rectangle(int width, int height) {
        this(0, 0, width, height);
    }

    public boolean contains(int x, int y) {
        // Half-open test: new Rectangle(10, 5) contains (9, 4) but not (10, 0) or (0, 5).
        return left <= x && x < right && top <= y && y < bottom;
    }
}
