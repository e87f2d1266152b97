/*
 * Draws a region of a PNG or JPEG image, read through the subclass's openStream, into a caller's
 * bitmap, and reports image sizes. getImageSize reads only the header and records each path's size
 * and MIME type. drawRegion reads that recorded type, so unless getImageSize ran first for the
 * path and the MIME check is on, the draw takes the full-decode branch. Recognised types are cut
 * out with the region decoder from getDecoder, decoding straight into the destination when the
 * scale is an exact power of two. Other images are decoded whole by loadBitmap and decodeBitmap
 * and scaled with a Canvas. Per-path locks from LockObject serialise stream work on one path.
 */
package jp.welvimex.android.chogazo.core.renderer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.welvimex.android.brdex.BitmapRegionDecoder;
import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.error.GetSizeError;
import jp.welvimex.android.chogazo.core.error.LoadError;
import jp.welvimex.android.chogazo.core.util.BitmapCache;
import jp.welvimex.android.chogazo.core.util.CgvLog;
import jp.welvimex.android.chogazo.core.util.IoUtils;
import jp.welvimex.android.ramen.Calculator;
import jp.welvimex.android.mars.core.util.Size;

public abstract class AbstractNormalImageRenderer {

    /**
     * MIME types that drawRegion cuts with the region decoder; anything else, including a path
     * with no recorded type, is decoded whole.
     */
    public static final String[] supportedMimeTypes = {"image/png", "image/jpeg"};

    public final BitmapCache<String> bitmapCache;
    /**
     * Either cache may be null; getDecoder then builds a new decoder on every call, and drawRegion
     * skips the bitmap cache.
     */
    public final LruCacheWrapper<BitmapRegionDecoder> decoderCache;
    public final boolean cacheBitmaps;
    public final boolean checkMimeType;

    // NOTE: BitmapFactory のデコード処理周辺に排他ロックをかける。
    public static final Object decodeLock = new Object();

    /**
     * Filled only by getImageSize, keyed by path, and read by drawRegion to decide whether the
     * region decoder may be used.
     */
    public final Map<String, String> mimeTypes = new ConcurrentHashMap<>();
    /**
     * getImageSize results keyed by path; a hit skips opening the stream.
     */
    public final Map<String, Size> sizes = new ConcurrentHashMap<>();

    /**
     * Subclasses return a fresh stream for the path, or null, which callers turn into LoadError
     * code 1010 through checkStream; callers close the stream.
     */
    @Nullable
    public abstract InputStream openStream(@NonNull String path) throws IOException;

    public AbstractNormalImageRenderer() {
        this(new NormalImageRendererParams.Builder().build());
    }

    public AbstractNormalImageRenderer(@NonNull final NormalImageRendererParams params) {
        this.checkMimeType = params.isMimeCheckEnabled();
        this.cacheBitmaps = params.isCacheEnabled();
        this.decoderCache = params.getDecoderCache();
        this.bitmapCache = params.getBitmapCache();
    }

    /**
     * Draws the src rectangle, in image pixels, scaled into the dstViewport area of dstBitmap;
     * failures to open or decode, and null results, surface as LoadError.
     */
    @SuppressWarnings("SpellCheckingInspection")
    public void drawRegion(@NonNull final String path,
                           @NonNull final Rect src,
                           @NonNull final Rect dstViewport,
                           @NonNull final Bitmap dstBitmap) throws LoadError {
        final long startTime = System.currentTimeMillis();
        // Stays false when the MIME check is off or no type is recorded yet for the path, since
        // mimeTypes.get then returns null.
        boolean supported = false;
        if (checkMimeType) {
            for (final String mime : supportedMimeTypes) {
                if (mime.equals(mimeTypes.get(path))) {
                    supported = true;
                    break;
                }
            }
        }
        boolean reuse;
        if (supported) {
            // Decoding into dstBitmap fills it from its top-left corner, so reuse needs the
            // viewport to start at the origin.
            reuse = dstViewport.left == 0 && dstViewport.top == 0;
        } else {
            reuse = false;
        }
        // NOTE: width や height の割り算は結果が同じものが現れるため、順番に注意。
        if (reuse) {
            final int rw = src.width() % dstViewport.width();
            final int rh = src.height() % dstViewport.height();
            final int dw = src.width() / dstViewport.width();
            final int dh = src.height() / dstViewport.height();
            // Both axes must shrink by the same whole factor that passes Calculator.isPowerOfTwo:
            // src 800x600 into a 400x300 viewport gives remainders 0 and 0 and factors 2 and 2, so
            // reuse holds; src 801x600 leaves remainder 1 and falls back to the copying branch.
            reuse = rw == 0 && rh == 0 && dw == dh && Calculator.isPowerOfTwo(dw);
        }
        if (supported) {
            if (reuse) {
                // inSampleSize を 2 のべき乗に限る場合はすべての SDK バージョンでこちらを使う。
                final BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inMutable = true;
                opts.inBitmap = dstBitmap;
                // When the decoder accepts dstBitmap as inBitmap, pixels land in it directly; the
                // returned bitmap is compared below to catch the case where it did not.
                opts.inSampleSize = Calculator.calculateSampleSize(src, dstViewport);
                final Bitmap decoded = getDecoder(path).decodeRegion(src, opts);
                checkResult(path, decoded);
                if (decoded != dstBitmap) {
                    // NOTE: reuse できなかった場合も例外は投げず、コピーして処理を継続。
                    new Canvas(dstBitmap).drawBitmap(decoded, 0, 0, new Paint());
                }
            } else {
                final BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = Calculator.calculateSampleSize(src, dstViewport);
                final Bitmap decoded = getDecoder(path).decodeRegion(src, opts);
                checkResult(path, decoded);
                // Sampling can make the decoded bitmap smaller than src, so its whole bounds are
                // stretched onto the viewport.
                final Rect rect = new Rect(0, 0, decoded.getWidth(), decoded.getHeight());
                new Canvas(dstBitmap).drawBitmap(decoded, rect, dstViewport, new Paint());
            }
        } else {
            // Branch for unrecognised types. With bitmap caching on, the image is decoded at full
            // size (sample 1) so that the cached copy can serve any later src, which becomes the
            // source rectangle. With caching off, the image is decoded at the computed sample size
            // and its full bounds are drawn.
            int sampleSize = 1;
            Bitmap lockedBitmap = null;
            if (cacheBitmaps) {
                if (bitmapCache != null) {
                    lockedBitmap = bitmapCache.get(path);
                }
            } else {
                sampleSize = Calculator.calculateSampleSize(src, dstViewport);
            }
            if (lockedBitmap == null) {
                lockedBitmap = loadBitmap(path, sampleSize);
            }
            final Bitmap decoded = lockedBitmap;
            Rect rect;
            if (cacheBitmaps) {
                if (bitmapCache != null) {
                    bitmapCache.put(path, decoded);
                }
                rect = src;
            } else {
                rect = new Rect(0, 0, decoded.getWidth(), decoded.getHeight());
            }
            new Canvas(dstBitmap).drawBitmap(decoded, rect, dstViewport, new Paint());
        }
        final long loadTime = System.currentTimeMillis() - startTime;
    }

    /**
     * Tries ARGB_8888 first; on OutOfMemoryError it retries as RGB_565, which takes 2 bytes per
     * pixel instead of 4. A second OutOfMemoryError becomes LoadError code 1.
     */
    @NonNull
    public Bitmap loadBitmap(@NonNull final String path, final int sampleSize) throws LoadError {
        Bitmap bitmap;
        try {
            bitmap = decodeBitmap(path, Bitmap.Config.ARGB_8888, sampleSize);
        } catch (OutOfMemoryError e) {
            CgvLog.logSuppressed(e);
            try {
                bitmap = decodeBitmap(path, Bitmap.Config.RGB_565, sampleSize);
            } catch (OutOfMemoryError e2) {
                CgvLog.logSuppressed(e2);
                throw new LoadError(1, path, e2);
            }
        }
        return bitmap;
    }

    /**
     * Holds the path's lock from open to close, so two decodes of one path never overlap; the
     * inner decodeLock also keeps decodes of different paths apart. An IOException becomes
     * ERROR_CODE_NETO_EXPIRED_OR_INCOMPLETE, and a null bitmap becomes code 1500.
     */
    @NonNull
    public Bitmap decodeBitmap(@NonNull final String path,
                               @NonNull final Bitmap.Config config,
                               final int sampleSize) throws LoadError {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        options.inSampleSize = sampleSize;
        synchronized (LockObject.getLock(path)) {
            Bitmap bitmap = null;
            InputStream in = null;
            try {
                in = openStream(path);
                checkStream(path, in);
                synchronized (decodeLock) {
                    bitmap = BitmapFactory.decodeStream(in, null, options);
                }
                checkResult(path, bitmap);
            } catch (IOException e) {
                CgvLog.logSuppressed(e);
                throw new LoadError(CgvError.ERROR_CODE_NETO_EXPIRED_OR_INCOMPLETE, path, e);
            } finally {
                IoUtils.closeQuietly(in);
            }
            return bitmap;
        }
    }

    /**
     * Maps a rectangle given against refSize onto the real image, using the width ratio alone for
     * both axes and truncating each edge. With image width 2000 and ref width 1000 the ratio is
     * 2.0, so (10, 20, 30, 40) becomes (20, 40, 60, 80). A ratio of exactly 1.0 returns the same
     * Rect instance.
     */
    @NonNull
    public Rect scaleRect(@NonNull final String path,
                          @NonNull final Rect in,
                          @NonNull final Size refSize) throws LoadError {
        final Size imageSize = getImageSize(path);
        final float ratio = (float)imageSize.width / refSize.width;
        return ratio == 1.0f ? in : new Rect((int)(in.left * ratio),
                                             (int)(in.top * ratio),
                                             (int)(in.right * ratio),
                                             (int)(in.bottom * ratio));
    }

    /**
     * Returns the cached size, or reads only the header under the path's lock. No bitmap comes
     * back from that read, so success is judged by outMimeType: a null type throws code 1500 and
     * records nothing. Two threads that miss the cache together both read the header and store
     * equal values.
     */
    @NonNull
    public Size getImageSize(@NonNull final String path) throws LoadError {
        Size cached = sizes.get(path);
        if (cached != null) {
            return cached;
        }
        final long startTime = System.currentTimeMillis();
        final BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        synchronized (LockObject.getLock(path)) {
            InputStream in = null;
            try {
                in = openStream(path);
                checkStream(path, in);
                BitmapFactory.decodeStream(in, null, opt);
            } catch (IOException e) {
                CgvLog.logSuppressed(e);
                throw new GetSizeError(CgvError.ERROR_CODE_NETO_EXPIRED_OR_INCOMPLETE, path, e);
            } finally {
                IoUtils.closeQuietly(in);
                final long loadTime = System.currentTimeMillis() - startTime;
            }
        }
        checkResult(path, opt.outMimeType);
        mimeTypes.put(path, opt.outMimeType);
        Size newSize = new Size(opt.outWidth, opt.outHeight);
        sizes.put(path, newSize);
        return newSize;
    }

    /**
     * Lookup and creation share the path's lock, so when a cache is set each path gets a single
     * decoder even under concurrent calls; without a cache every call opens the stream and builds
     * a new decoder.
     */
    @NonNull
    public final BitmapRegionDecoder getDecoder(@NonNull final String path) throws LoadError {
        BitmapRegionDecoder decoder;
        synchronized (LockObject.getLock(path)) {
            decoder = decoderCache != null ? decoderCache.get(path) : null;
            if (decoder == null) {
                InputStream in = null;
                try {
                    in = openStream(path);
                    checkStream(path, in);
                    decoder = BitmapRegionDecoder.newInstance(in, false);
                    checkResult(path, decoder);
                } catch (IOException e) {
                    CgvLog.logSuppressed(e);
                    throw new LoadError(CgvError.ERROR_CODE_NETO_EXPIRED_OR_INCOMPLETE, path, e);
                } finally {
                    IoUtils.closeQuietly(in);
                }
                if (decoderCache != null) {
                    decoderCache.put(path, decoder);
                }
            }
        }
        return decoder;
    }

    /**
     * Turns a null stream from openStream into LoadError code 1010.
     */
    @SuppressWarnings("SameParameterValue")
    public static void checkStream(@NonNull final String path, @Nullable final InputStream stream) throws LoadError {
        if (stream == null) {
            throw new LoadError(1010, path);
        }
    }

    /**
     * Turns any null decode or lookup result into LoadError code 1500.
     */
    public static void checkResult(@NonNull final String path, @Nullable final Object result) throws LoadError {
        if (result == null) {
            throw new LoadError(1500, path);
        }
    }
}
