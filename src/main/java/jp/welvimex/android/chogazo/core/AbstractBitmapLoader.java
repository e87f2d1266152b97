/*
 * Turns streams that a subclass opens by key into image sizes and drawn tiles for BitmapLoader.
 * Sizing reads only the image header. Drawing a tile picks a sample size from the wanted region
 * and the draw area, decodes the whole image at that size, and scales the matching part into the
 * destination bitmap. The last decode is kept and reused while the key and sample size stay the
 * same. Each decode opens and closes its own stream.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.error.LoadError;
import jp.welvimex.android.chogazo.core.util.IoUtils;
import jp.welvimex.android.mars.core.util.Size;
import jp.welvimex.android.ramen.Calculator;
import jp.welvimex.android.ramen.CancelChecker;

import lombok.SneakyThrows;

/**
 * A loader of images that a subclass opens as streams by key (files, zip entries…): sizes come
 * from the image header, tiles from decoding the image subsampled to the draw area.
 */
public abstract class AbstractBitmapLoader extends BitmapLoader {

    /** The last image decoded whole, reused while tiles of the same key are drawn. */
    @Nullable
    public String cachedKey;

    /**
     * Set together with cachedKey and cachedSampleSize, and only under this object's lock; a cache
     * hit needs all three to match.
     */
    @Nullable
    public Bitmap cachedBitmap;

    /**
     * Reset to 0 by clearCache, so an empty cache never matches a sample size from a real request.
     */
    public int cachedSampleSize;

    /**
     * Opens the image of the key, or returns null when there is none.
     */
    @Nullable
    public abstract InputStream getInputStream(@NonNull String key) throws IOException;

    /**
     * Drops the decoded image kept for tile drawing.
     */
    public synchronized void clearCache() {
        // Clearing under the same lock as decode means no other thread can see a key paired with
        // an image from a different decode.
        cachedKey = null;
        cachedBitmap = null;
        cachedSampleSize = 0;
    }

    @Nullable
    @Override
    public Size onGetSize(@NonNull String key, @Nullable CancelChecker cancelChecker)
            throws LoadError {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read: the decoder fills outWidth and outHeight and returns no bitmap,
        // which is why the result of decodeStream is ignored here.
        options.inJustDecodeBounds = true;
        decodeStream(key, options);
        // A header the decoder cannot read leaves the sizes at 0 or -1, so this check turns it
        // into LoadError code 1500 instead of returning an empty Size.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new LoadError(1500, key);
        }
        return new Size(options.outWidth, options.outHeight);
    }

    /**
     * Load failures are rethrown as LoadError without being declared, as BitmapLoader expects.
     */
    @Override
    @SneakyThrows
    public void onDrawTile(@NonNull String key, @NonNull Rect wantRegion, @NonNull Rect drawArea,
                           @NonNull Bitmap destBitmap, @Nullable CancelChecker cancelChecker) {
        // The decode can be long; a cancel seen after it skips drawing and leaves destBitmap
        // untouched, while the decoded image stays cached for the next tile.
        final int sampleSize = Calculator.calculateSampleSize(wantRegion, drawArea);
        final Bitmap image = decode(key, sampleSize);
        if (isCancelled(cancelChecker)) {
            return;
        }
        // The decoded image is 1/sampleSize of the original, so the wanted region in original
        // pixels is divided down, with integer division rounding toward zero. Example: sampleSize
        // 4 and wantRegion (400, 800, 1200, 1600) give src (100, 200, 300, 400).
        final Rect src = new Rect(
                wantRegion.left / sampleSize, wantRegion.top / sampleSize,
                wantRegion.right / sampleSize, wantRegion.bottom / sampleSize);
        // Bitmap filtering smooths the stretch from src to drawArea.
        new Canvas(destBitmap).drawBitmap(image, src, drawArea, new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    @NonNull
    private synchronized Bitmap decode(@NonNull String key, int sampleSize) throws LoadError {
        // Reuse needs the same key and the same sample size; any other request decodes again and
        // replaces the cache, so at most one image is held.
        if (key.equals(cachedKey) && cachedBitmap != null && cachedSampleSize == sampleSize) {
            return cachedBitmap;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = decodeStream(key, options);
        // decodeStream returns null for data it cannot decode, and that becomes code 1500, the
        // same code as an unreadable size.
        if (bitmap == null) {
            throw new LoadError(1500, key);
        }
        // The cache is filled only after a successful decode, so a failed decode leaves the
        // previous image in place.
        cachedKey = key;
        cachedBitmap = bitmap;
        cachedSampleSize = sampleSize;
        return bitmap;
    }

    /** Decodes the image of the key with options; a missing or unreadable image is a LoadError. */
    @Nullable
    private Bitmap decodeStream(@NonNull String key, @NonNull BitmapFactory.Options options)
            throws LoadError {
        InputStream in = null;
        try {
            in = getInputStream(key);
            // A subclass returning null means there is no image for the key, reported as code
            // 1010.
            if (in == null) {
                throw new LoadError(1010, key);
            }
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            // Stream read errors are wrapped with the cause kept.
            throw new LoadError(CgvError.ERROR_CODE_NETO_EXPIRED_OR_INCOMPLETE, key, e);
        } finally {
            // Runs on every path, including the LoadError thrown for a null stream, when in is
            // still null.
            IoUtils.closeQuietly(in);
        }
    }
}
