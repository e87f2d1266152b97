/*
 * Abstract base for loading page images as bitmaps (whole images, fitted sizes or thumbnails) and
 * for serving tile requests through a TileLoader listener. Subclasses supply onGetSize and
 * onDrawTile. Every size lookup goes through getSize, which memoizes results in mSizeCache and
 * wraps failures in GetSizeError. Two optional memory caches, one for base images and one for
 * thumbnails, stay null until setBaseImageCache or setThumbnailCache enables them, and every
 * access checks for null first. The tile listener fills both caches as a side effect of drawing
 * base images, and loadThumbnail fills the thumbnail cache.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.welvimex.android.chogazo.core.error.DrawBaseTileError;
import jp.welvimex.android.chogazo.core.error.DrawTileError;
import jp.welvimex.android.chogazo.core.error.GetSizeError;
import jp.welvimex.android.chogazo.core.error.LoadError;
import jp.welvimex.android.chogazo.core.util.BitmapCache;
import jp.welvimex.android.chogazo.core.util.CgvLog;
import jp.welvimex.android.ramen.Calculator;
import jp.welvimex.android.ramen.CancelChecker;
import jp.welvimex.android.mars.core.util.Size;
import jp.welvimex.android.ramen.TileLoader;
import jp.welvimex.android.ramen.TileSize;

import lombok.SneakyThrows;

public abstract class BitmapLoader implements Closeable {


    /**
     * Options for load(key, options, checker). A width or height of zero or less means the image's
     * own size in that dimension. preferRgb565 takes effect only when rgb565Supported() returns
     * true. keepAspect chooses fitWithinBounds over scaleToFit. drawBaseImage sends drawing
     * through onDrawBaseImage instead of onDrawTile.
     */
    public static class LoadOptions {

        public int width = 0;

        public int height = 0;

        public boolean preferRgb565 = false;

        public boolean keepAspect = true;

        public boolean drawBaseImage = false;

    }


    /**
     * Bound for both sides of a thumbnail; decodeRegion also uses it as the destination width at
     * or below which a cached thumbnail may stand in for a base image.
     */
    public static final int THUMB_MAX_SIZE = TileSize.SMALL.pixelSize;


    /**
     * Null while disabled; replaced or set to null only by setBaseImageCache, and written only by
     * base image draws in decodeRegion.
     */
    public BitmapCache<String> mBaseImageCache;


    /**
     * Null while disabled; set by setThumbnailCache and filled by loadThumbnail and by base image
     * draws in decodeRegion.
     */
    public BitmapCache<String> mThumbnailCache;


    /**
     * Listener handed to TileLoader; both methods cut the load key down to the image key, and a
     * key without '_' is used whole, because indexOf returns -1 and substring(0) keeps everything.
     */
    public final TileLoader.TileLoadListener mTileLoadListener = new TileLoader.TileLoadListener() {

        // Draws one tile, or the whole base image when loadOnlyBaseImage is set, into destBitmap;
        // @SneakyThrows lets the checked DrawTileError and DrawBaseTileError leave this method.
        // Only a finished, uncancelled base image draw writes to the caches; tile draws return
        // right after drawing.
        @Override
        @SneakyThrows
        public void decodeRegion(
                @NonNull String loadKey,
                @NonNull Rect wantRegion,
                @NonNull Rect drawArea,
                @NonNull Bitmap destBitmap,
                boolean loadOnlyBaseImage,
                @NonNull CancelChecker cancelChecker
        ) {
            // The image key follows the first '_' of the load key
            final String key = loadKey.substring(loadKey.indexOf("_") + 1);

            if (loadOnlyBaseImage) {
                // Reuse a cached base image, or a cached thumbnail for small tiles
                predraw: {
                    Bitmap baseImage = getBaseImageFromCache(key);

                    if (baseImage == null) {
                        // A thumbnail is accepted only for destinations no wider than
                        // THUMB_MAX_SIZE; wider ones fall through to a full draw.
                        if (destBitmap.getWidth() <= THUMB_MAX_SIZE) {
                            baseImage = getThumbnailFromCache(key);

                            if (baseImage == null) {
                                break predraw;
                            }
                        } else {
                            break predraw;
                        }
                    }

                    // Copies the cached image unscaled to the top-left corner and returns,
                    // skipping both the subclass draw and the cache writes.
                    new Canvas(destBitmap).drawBitmap(baseImage, 0.0F, 0.0F, new Paint());
                    return;
                }
            }

            try {
                // Lets the checked catch clauses below compile
                if (false) {
                    throw (DrawTileError) null;
                }
                if (loadOnlyBaseImage) {
                    onDrawBaseImage(key, drawArea, destBitmap, cancelChecker);
                } else {
                    onDrawTile(key, wantRegion, drawArea, destBitmap, cancelChecker);
                }
            } catch (DrawTileError e) {
                throw loadOnlyBaseImage ? new DrawBaseTileError(e) : e;
            } catch (LoadError e) {
                // A LoadError is wrapped together with wantRegion, the error type chosen by draw
                // mode; exceptions of other types propagate unwrapped.
                throw loadOnlyBaseImage
                        ? new DrawBaseTileError(e, wantRegion)
                        : new DrawTileError(e, wantRegion);
            }

            // Returning here keeps a possibly incomplete drawing out of both caches.
            if (cancelChecker.isCancelled()) {
                return;
            }

            if (!loadOnlyBaseImage) {
                return;
            }

            Bitmap resizedBitmap = null;

            // Copies the top-left drawArea-sized part of destBitmap into a new ARGB_8888 bitmap,
            // so the cache holds its own bitmap rather than destBitmap.
            if (mBaseImageCache != null) {
                resizedBitmap = Bitmap.createBitmap(drawArea.width(), drawArea.height(),
                        Bitmap.Config.ARGB_8888);

                new Canvas(resizedBitmap).drawBitmap(destBitmap, 0.0F, 0.0F, new Paint());

                putBaseImageToCache(key, resizedBitmap);
            }

            if (mThumbnailCache != null) {
                Bitmap thumb = getThumbnailFromCache(key);

                // An existing thumbnail is kept; a new one is made only on a miss.
                if (thumb == null) {
                    if (resizedBitmap == null) {
                        // With no base cache copy, the drawArea region of destBitmap is scaled
                        // straight into a bitmap fitted within a THUMB_MAX_SIZE square.
                        Rect destRect = Calculator.fitWithinBounds(
                                drawArea.width(), drawArea.height(),
                                THUMB_MAX_SIZE, THUMB_MAX_SIZE);

                        thumb = Bitmap.createBitmap(destRect.width(), destRect.height(),
                                Bitmap.Config.ARGB_8888);

                        Canvas thumbCanvas = new Canvas(thumb);
                        thumbCanvas.drawBitmap(destBitmap, drawArea, destRect, new Paint());
                    } else {
                        // The width test uses destBitmap, not the copy; at or below THUMB_MAX_SIZE
                        // the copy itself becomes the thumbnail, so the same bitmap then sits in
                        // both caches.
                        if (destBitmap.getWidth() > THUMB_MAX_SIZE) {
                            Rect destRect = Calculator.fitWithinBounds(
                                    resizedBitmap.getWidth(), resizedBitmap.getHeight(),
                                    THUMB_MAX_SIZE, THUMB_MAX_SIZE);

                            thumb = Bitmap.createScaledBitmap(resizedBitmap, destRect.width(),
                                    destRect.height(), true);
                        } else {
                            thumb = resizedBitmap;
                        }
                    }

                    putThumbnailToCache(key, thumb);
                }
            }
        }

        // Routes tile size requests through getSize, so they share mSizeCache with loadSize and
        // load.
        @Override
        @Nullable
        public Size getTileSize(
                @NonNull String loadKey,
                @NonNull CancelChecker cancelChecker
        ) {
            return BitmapLoader.this.getSize(loadKey.substring(loadKey.indexOf("_") + 1),
                    cancelChecker);
        }

    };


    /**
     * Returns LARGE here; subclasses may override it.
     */
    @NonNull
    public TileSize getBaseTileSize() {
        return TileSize.LARGE;
    }


    @Nullable
    public Size loadSize(@NonNull String key) {
        return loadSize(key, null);
    }


    @Nullable
    public Size loadSize(
            @NonNull String key,
            @Nullable CancelChecker cancelChecker
    ) {
        return getSize(key, cancelChecker);
    }


    /**
     * Gives the same result as loadSize(key) in this class.
     */
    @Nullable
    public Size loadPseudoSize(@NonNull String key) {
        return loadSize(key);
    }


    @Nullable
    public Bitmap load(@NonNull String key) throws LoadError {
        return load(key, null);
    }


    @Nullable
    public Bitmap load(
            @NonNull String key,
            @Nullable CancelChecker cancelChecker
    ) throws LoadError {
        return load(key, new LoadOptions(), cancelChecker);
    }


    /**
     * Gets the size, works out the destination rectangle, allocates the bitmap and lets the
     * subclass draw into it. Returns null when the size is unknown or the draw was cancelled. Draw
     * failures of any type are wrapped by LoadError.wrap, while a failure in getSize is thrown as
     * GetSizeError, because it happens outside the try.
     */
    @Nullable
    public Bitmap load(
            @NonNull String key,
            @NonNull LoadOptions options,
            @Nullable CancelChecker cancelChecker
    ) throws LoadError {
        Size size = getSize(key, cancelChecker);

        if (size == null) {
            return null;
        }

        // Example: options of 0 x 600 on an 800 x 1200 image give bounds of 800 x 600 before
        // fitting.
        int maxWidth = options.width;
        int maxHeight = options.height;

        if (maxWidth <= 0) {
            maxWidth = size.width;
        }

        if (maxHeight <= 0) {
            maxHeight = size.height;
        }

        Rect drawArea = options.keepAspect
                ? Calculator.fitWithinBounds(size.width, size.height, maxWidth, maxHeight)
                : Calculator.scaleToFit(size.width, size.height, maxWidth, maxHeight);

        Bitmap.Config config = Bitmap.Config.ARGB_8888;

        if (options.preferRgb565 && rgb565Supported()) {
            config = Bitmap.Config.RGB_565;
        }

        // The bitmap is sized to drawArea, so createBitmap needs a drawArea with positive width
        // and height.
        Bitmap bitmap = Bitmap.createBitmap(drawArea.width(), drawArea.height(), config);

        try {
            if (options.drawBaseImage) {
                onDrawBaseImage(key, drawArea, bitmap, cancelChecker);
            } else {
                onDrawTile(key, new Rect(0, 0, size.width, size.height), drawArea,
                        bitmap, cancelChecker);
            }
        } catch (Throwable t) {
            throw LoadError.wrap(key, t);
        }

        // A cancelled draw returns null and drops the bitmap even though drawing ran.
        if (isCancelled(cancelChecker)) {
            return null;
        }

        return bitmap;
    }


    @Nullable
    public Bitmap loadThumbnail(@NonNull String key) throws LoadError {
        return loadThumbnail(key, false);
    }


    @Nullable
    public Bitmap loadThumbnail(
            @NonNull String key,
            boolean memoryCacheOnly
    ) throws LoadError {
        return loadThumbnail(key, memoryCacheOnly, null);
    }


    /**
     * Serves the thumbnail cache first; with memoryCacheOnly a miss returns null. Otherwise it
     * draws the whole image through onDrawTile into a bitmap fitted within THUMB_MAX_SIZE, and
     * caches it unless cancelled.
     */
    @Nullable
    public Bitmap loadThumbnail(
            @NonNull String key,
            boolean memoryCacheOnly,
            @Nullable CancelChecker cancelChecker
    ) throws LoadError {
        Bitmap bitmap = getThumbnailFromCache(key);
        if (bitmap != null) {
            return bitmap;
        }

        if (memoryCacheOnly) {
            return null;
        }

        Size size = getSize(key, cancelChecker);
        if (size == null) {
            return null;
        }

        Rect wantRegion = new Rect(0, 0, size.width, size.height);
        Rect drawArea = Calculator.fitWithinBounds(
                size.width, size.height,
                THUMB_MAX_SIZE, THUMB_MAX_SIZE);

        bitmap = Bitmap.createBitmap(drawArea.width(), drawArea.height(),
                Bitmap.Config.ARGB_8888);

        try {
            onDrawTile(key, wantRegion, drawArea, bitmap, cancelChecker);
        } catch (Throwable t) {
            throw LoadError.wrap(key, t);
        }

        if (isCancelled(cancelChecker)) {
            return null;
        }

        // Reads the field once into a local, so the null check and the put use the same cache even
        // if setThumbnailCache runs meanwhile.
        BitmapCache<String> thumbnailCache = mThumbnailCache;
        if (thumbnailCache != null) {
            thumbnailCache.put(key, bitmap);
        }

        return bitmap;
    }


    @NonNull
    public TileLoader.TileLoadListener getTileLoadListener() {
        return mTileLoadListener;
    }


    @Nullable
    public TileSize getTileSize() {
        return TileSize.LARGE;
    }


    /**
     * Returns the image size for key, or null when it is unavailable, which makes each caller
     * return null or draw nothing. It is called only through getSize, which caches non-null
     * results.
     */
    @Nullable
    public abstract Size onGetSize(
            @NonNull String key,
            @Nullable CancelChecker cancelChecker
    ) throws LoadError;


    /**
     * Draws the wantRegion part of the image, in image pixels, into the drawArea of destBitmap;
     * load, loadThumbnail and onDrawBaseImage pass the whole image as wantRegion. cancelChecker
     * may be null.
     */
    public abstract void onDrawTile(
            @NonNull String key,
            @NonNull Rect wantRegion,
            @NonNull Rect drawArea,
            @NonNull Bitmap destBitmap,
            @Nullable CancelChecker cancelChecker
    );


    /**
     * Default base image draw: the whole image into drawArea; draws nothing when the size is
     * unknown.
     */
    public void onDrawBaseImage(
            @NonNull String key,
            @NonNull Rect drawArea,
            @NonNull Bitmap destBitmap,
            @Nullable CancelChecker cancelChecker
    ) {
        Size size = getSize(key, cancelChecker);
        if (size == null) {
            return;
        }

        onDrawTile(key, new Rect(0, 0, size.width, size.height), drawArea, destBitmap,
                cancelChecker);
    }


    public boolean rgb565Supported() {
        return false;
    }


    /**
     * A null checker counts as never cancelled.
     */
    public boolean isCancelled(@Nullable CancelChecker cancelChecker) {
        return (cancelChecker != null) && (cancelChecker.isCancelled());
    }


    /**
     * Evicts the current cache before replacing it; a size of zero or less disables caching by
     * leaving the field null.
     */
    public void setBaseImageCache(int maxSizeKb) {
        clearBaseImageCache();

        if (maxSizeKb <= 0) {
            mBaseImageCache = null;
        } else {
            mBaseImageCache = new BitmapCache<>(maxSizeKb);
        }
    }


    public void clearBaseImageCache() {
        if (mBaseImageCache != null) {
            mBaseImageCache.evictAll();
        }
    }


    /**
     * Returns 0 while disabled.
     */
    public int getBaseImageCacheSize() {
        return mBaseImageCache != null ? mBaseImageCache.maxSize() : 0;
    }


    @Nullable
    private Bitmap getBaseImageFromCache(@NonNull String key) {
        return mBaseImageCache != null ? mBaseImageCache.get(key) : null;
    }


    private void putBaseImageToCache(@NonNull String key, @NonNull Bitmap bitmap) {
        if (mBaseImageCache != null) {
            mBaseImageCache.put(key, bitmap);
        }
    }


    /**
     * Same rules as setBaseImageCache, applied to the thumbnail cache.
     */
    public void setThumbnailCache(int maxSizeKb) {
        clearThumbnailCache();

        if (maxSizeKb <= 0) {
            mThumbnailCache = null;
        } else {
            mThumbnailCache = new BitmapCache<>(maxSizeKb);
        }
    }


    public void clearThumbnailCache() {
        if (mThumbnailCache != null) {
            mThumbnailCache.evictAll();
        }
    }


    public int getThumbnailCacheSize() {
        return mThumbnailCache != null ? mThumbnailCache.maxSize() : 0;
    }


    @Nullable
    private Bitmap getThumbnailFromCache(@NonNull String key) {
        return mThumbnailCache != null ? mThumbnailCache.get(key) : null;
    }


    private void putThumbnailToCache(@NonNull String key, @NonNull Bitmap bitmap) {
        if (mThumbnailCache != null) {
            mThumbnailCache.put(key, bitmap);
        }
    }


    /**
     * Closes the loader when it is collected. An IOException from close is logged, any other
     * failure propagates, and super.finalize runs in both cases.
     */
    @Override
    public void finalize() throws Throwable {
        try {
            close();
        } catch (IOException e) {
            CgvLog.log(e);
        } finally {
            super.finalize();
        }
    }


    /**
     * Sizes keyed by image key; nothing here removes entries, and null sizes are never stored, so
     * a null lookup is retried next time.
     */
    public final Map<String, Size> mSizeCache = new ConcurrentHashMap<>();


    @Nullable
    @SneakyThrows
    private Size getSize(
            @NonNull String key,
            @Nullable CancelChecker cancelChecker
    ) {
        Size size = mSizeCache.get(key);
        if (size != null) {
            return size;
        }

        try {
            size = onGetSize(key, cancelChecker);
        } catch (Throwable t) {
            throw GetSizeError.wrap(key, t);
        }

        if (size != null) {
            mSizeCache.put(key, size);
        }

        return size;
    }

}
