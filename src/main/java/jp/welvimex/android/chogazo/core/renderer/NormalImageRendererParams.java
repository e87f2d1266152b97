/*
 * Carries an image renderer's settings: whether the MIME check and bitmap caching are on, plus
 * optional decoder and bitmap caches. The Builder collects them, and build copies them into a new
 * params object.
 */
package jp.welvimex.android.chogazo.core.renderer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.welvimex.android.brdex.BitmapRegionDecoder;
import jp.welvimex.android.chogazo.core.util.BitmapCache;

public class NormalImageRendererParams {

    @Nullable public LruCacheWrapper<BitmapRegionDecoder> decoderCache;
    @Nullable public BitmapCache<String> bitmapCache;
    public boolean mimeCheckEnabled;
    public boolean cacheEnabled;

    /**
     * Built this way, both flags start false; through the Builder, both default to true.
     */
    public NormalImageRendererParams() {
    }

    @Nullable
    public LruCacheWrapper<BitmapRegionDecoder> getDecoderCache() {
        return decoderCache;
    }

    @Nullable
    public BitmapCache<String> getBitmapCache() {
        return bitmapCache;
    }

    public boolean isMimeCheckEnabled() {
        return mimeCheckEnabled;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /**
     * Setters return the builder for chaining. build can be called repeatedly, and each call makes
     * a new params object from the current values.
     */
    public static class Builder {

        @Nullable public LruCacheWrapper<BitmapRegionDecoder> decoderCache;
        @Nullable public BitmapCache<String> bitmapCache;

        /**
         * Both flags default to on, which is what the renderer's no-argument constructor receives;
         * the caches default to null.
         */
        public boolean mimeCheckEnabled = true;
        public boolean cacheEnabled = true;

        /**
         * @param enabled デコーダ以前の段階で MIME Type を事前にチェックする場合は true
         */
        @NonNull
        public Builder setMimeCheckEnabled(final boolean enabled) {
            mimeCheckEnabled = enabled;
            return this;
        }

        /**
         * @param enabled デコード済みの Bitmap のキャッシュを有効にする場合は true
         */
        @NonNull
        public Builder setCacheEnabled(final boolean enabled) {
            cacheEnabled = enabled;
            return this;
        }

        /**
         * @param cache BitmapRegionDecoder の LRU キャッシュ
         */
        @NonNull
        public Builder setDecoderCache(@Nullable final LruCacheWrapper<BitmapRegionDecoder> cache) {
            decoderCache = cache;
            return this;
        }

        /**
         * @param cache デコード済み Bitmap の LRU キャッシュ
         */
        @NonNull
        public Builder setBitmapCache(@Nullable final BitmapCache<String> cache) {
            bitmapCache = cache;
            return this;
        }

        @NonNull
        public NormalImageRendererParams build() {
            final NormalImageRendererParams params = new NormalImageRendererParams();
            params.mimeCheckEnabled = mimeCheckEnabled;
            params.cacheEnabled = cacheEnabled;
            params.decoderCache = decoderCache;
            params.bitmapCache = bitmapCache;
            return params;
        }
    }
}
