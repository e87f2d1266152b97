/*
 * Caches bitmaps under keys of any type, with capacity counted in kilobytes; bitmaps under 1 KB
 * count as zero.
 */
package jp.welvimex.android.chogazo.core.util;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache<T> extends LruCache<T, Bitmap> {
    public BitmapCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public int sizeOf(T key, Bitmap value) {
        // Size in kilobytes
        return (value.getRowBytes() * value.getHeight()) / 1024;
    }
}
