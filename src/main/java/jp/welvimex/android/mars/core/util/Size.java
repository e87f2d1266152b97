/*
 * Immutable width and height pair with value equality; both dimensions must be positive.
 */
package jp.welvimex.android.mars.core.util;

/**
 * 大きさを2次元座標系で表す。
 */
public final class Size {

    /** 幅を指す。 */
    public final int width;

    /** 高さを指す。 */
    public final int height;

    /**
     * コンストラクタ
     *
     * @param width 幅
     * @param height 高さ
     */
    public Size(final int width, final int height) {
        // Zero or negative values in either dimension are rejected, e.g. new Size(0, 10) throws
        // IllegalArgumentException.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("width=" + width + ", height=" + height);
        }
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(final Object other) {
        if (other == null) {
            return false;
        }
        if (this == other) {
            return true;
        }

        boolean equals = false;
        if (other instanceof Size) {
            Size otherSize = (Size)other;
            if (width == otherSize.width && height == otherSize.height) {
                equals = true;
            }
        }

        return equals;
    }

    @Override
    public int hashCode() {
        // Swaps the 16-bit halves of width and XORs in height; e.g. width 1 and height 2 give
        // 65536 ^ 2 = 65538. Equal sizes always produce equal hashes, as equals requires.
        int hash = width << 16 | width >>> 16;
        hash ^= height;
        return hash;
    }

    @Override
    public String toString() {
        return new StringBuilder("width=")
            .append(width)
            .append(", ")
            .append("height=")
            .append(height)
            .toString();
    }
}
