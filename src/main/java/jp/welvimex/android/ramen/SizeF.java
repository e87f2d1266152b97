package jp.welvimex.android.ramen;

/**
 * A width and height in float pixels, as fitted sheet sizes are kept.
 */
public final class SizeF {

    public final float width;

    public final float height;

    /**
     * Stored as given: negative, zero or NaN sizes are not checked.
     */
    public SizeF(float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "width=" + width + ", height=" + height;
    }
}
