/*
 * Process-wide in-memory cache of cover bitmaps keyed by string, sized from the app's heap limit.
 * initialize must run before put, get or clear do anything; until then, and after release, those
 * calls log an error and return null or do nothing. Every public method is synchronized on the
 * single instance, so the cache field is only swapped or read under that lock.
 */
package com.talbeza.android.sh_jumpstore.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.collection.LruCache;

/**
 *  カバー画像のキャッシュ機能を提供する
 */
public class CoverImageCache {

    public static final CoverImageCache INSTANCE = new CoverImageCache();
    public LruCache<String, Bitmap> cache = null;

    public synchronized void initialize(Context context) {
        if (cache != null) {
            return;
        }

        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // The memory class is reported in megabytes; converting it to bytes matches the byte-based
        // sizeOf below.
        int memoryClassInByte = manager.getMemoryClass() * 1024 * 1024;

        // Apps that declare a large heap use the larger limit instead.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0) {
            memoryClassInByte = manager.getLargeMemoryClass() * 1024 * 1024;
        }

        // Capacity is one twelfth of the heap in bytes; for example, a 192 MB class gives
        // 201326592 / 12 = 16777216 bytes.
        cache = new LruCache<String, Bitmap>(memoryClassInByte / 12) {
            @Override
            public int sizeOf(String key, Bitmap bitmap) {
                if (bitmap == null) {
                    return 0;
                }
                // Size counts real pixel bytes, so a 180x250 RGB_565 bitmap costs 360 × 250 =
                // 90000 bytes against the budget.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
        return;

    }

    public synchronized void release() {
        if (cache == null) {
            return;
        }
        cache.evictAll();
        // Nulling the field lets a later initialize build a fresh cache.
        cache = null;
        return;
    }

    //渡したキーを使用してカバー画像をキャッシュに保存する
    public synchronized Bitmap put(final String key, Bitmap bitmap) {
        if (cache == null) {
            Log.e("PUBLIS", "CoverImageCache::put() cache is not initalized.");
            return null;
        }
        String cacheKey = createKey(key);
        if (cacheKey == null) {
            Log.e("PUBLIS", "CoverImageCache::put() fail to create key");
            return null;
        }
        // Returns the bitmap previously stored under the same key, or null.
        return cache.put(cacheKey, bitmap);
    }

    //渡したキーを使用してキャッシュからカバー画像を取り出す
    public synchronized Bitmap get(final String key) {
        if (cache == null) {
            Log.e("PUBLIS", "CoverImageCache::get() cache is not initalized.");
            return null;
        }
        String cacheKey = createKey(key);
        if (cacheKey == null) {
            Log.e("PUBLIS", "CoverImageCache::get() fail to create key");
            return null;
        }
        return cache.get(cacheKey);
    }

    //キーを検証する。nullの場合はnullを返す
    private static String createKey(final String key) {
        if (key == null) {
            Log.e("PUBLIS", "CoverImageCache::createKey() some parameters are null");
            return null;
        }
        return key;
    }

    //キャッシュのクリアを行う
    public synchronized void clear() {
        if (cache == null) {
            Log.e("PUBLIS", "CoverImageCache::clear() cache is not initalized.");
            return;
        }
        cache.evictAll();
        return;
    }

}
