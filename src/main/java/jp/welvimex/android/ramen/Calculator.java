package jp.welvimex.android.ramen;

import android.graphics.Rect;

import androidx.annotation.NonNull;

/**
 * Size arithmetic of images and tiles.
 */
public final class Calculator {

    private Calculator() {
    }

    /**
     * The largest rectangle of the image's aspect that fits within maxWidth x maxHeight, at the
     * origin; each side is at least 1.
     */
    @NonNull
    public static Rect fitWithinBounds(int width, int height, int maxWidth, int maxHeight) {
        // The smaller ratio keeps both sides in bounds: 400x200 into 100x100 gives scale 0.25, so
        // the result is 100x50.
        final float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        // Clamping to the maximum undoes rounding past the bound, and the minimum of 1 keeps a
        // thin image from rounding to 0.
        final int w = Math.max(1, Math.min(maxWidth, Math.round(width * scale)));
        final int h = Math.max(1, Math.min(maxHeight, Math.round(height * scale)));
        return new Rect(0, 0, w, h);
    }

    /**
     * Stretches the image to fill maxWidth x maxHeight, at the origin.
     */
    @NonNull
    public static Rect scaleToFit(int width, int height, int maxWidth, int maxHeight) {
        return new Rect(0, 0, Math.max(1, maxWidth), Math.max(1, maxHeight));
    }

    public static boolean isPowerOfTwo(int value) {
        // value - 1 flips the lowest set bit and the bits below it, so the result is zero only for
        // a single bit: 8 & 7 == 0, 6 & 5 == 4.
        return value > 0 && (value & (value - 1)) == 0;
    }

    /**
     * The largest power of two sample size that still decodes src at least as large as dst.
     */
    public static int calculateSampleSize(@NonNull Rect src, @NonNull Rect dst) {
        return largestPowerOfTwoScale(src.width(), src.height(), dst.width(), dst.height());
    }

    /**
     * The largest power of two n such that width / n and height / n stay at least dstWidth and
     * dstHeight; 1 when the image is no larger than the destination.
     */
    public static int largestPowerOfTwoScale(int width, int height, int dstWidth, int dstHeight) {
        int scale = 1;
        // Example: 1000x800 into 200x200 passes at 2 (500, 400) and at 4 (250, 200), then fails at
        // 8 (125), so the result is 4.
        while (width / (scale * 2) >= dstWidth && height / (scale * 2) >= dstHeight) {
            scale *= 2;
        }
        return scale;
    }
}
