/*
 * Draws and sizes EPUB page content for a tiled bitmap viewer by routing each key either to an
 * image renderer or to a one-page PDF renderer. Both renderers read bytes through the subclass's
 * getInputStream. EpubKey parsing decides the route: error keys fail at once, PDF parts take
 * precedence over image parts, and keys with neither fall back to BitmapLoader or fail with code
 * 1010. Both renderers share one weighted decoder cache, and the image renderer also uses a
 * heap-sized bitmap cache. Sizes from onGetSize come back to onDrawTile through loadSize as the
 * viewport that tile rectangles are expressed in.
 */
package jp.welvimex.android.chogazo.core.epub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

import jp.welvimex.android.brdex.BitmapRegionDecoder;
import jp.welvimex.android.chogazo.core.BitmapLoader;
import jp.welvimex.android.chogazo.core.error.GetSizeError;
import jp.welvimex.android.chogazo.core.error.LoadError;
import jp.welvimex.android.chogazo.core.pdf.PdfDocumentWrapper;
import jp.welvimex.android.chogazo.core.renderer.AbstractNormalImageRenderer;
import jp.welvimex.android.chogazo.core.renderer.AbstractOnePagePdfRenderer;
import jp.welvimex.android.chogazo.core.renderer.LruCacheWrapper;
import jp.welvimex.android.chogazo.core.renderer.NormalImageRendererParams;
import jp.welvimex.android.chogazo.core.renderer.OnePagePdfRendererParams;
import jp.welvimex.android.chogazo.core.util.BitmapCache;
import jp.welvimex.android.ramen.Calculator;
import jp.welvimex.android.ramen.CancelChecker;
import jp.welvimex.android.mars.core.util.Size;

public abstract class AbstractEpubLoader extends BitmapLoader {

    /**
     * Holds both image region decoders and PDF documents under one total weight of 1000.
     */
    private static class DecoderCache extends LruCache<String, Object> {

        public DecoderCache() {
            super(1000);
        }

        /**
         * Non-PDF entries weigh 1000/10 = 100, so at most ten fit. A PDF document weighs 1000/15 =
         * 66 by default. When its cache capacity is below 15 it weighs 1000/capacity, so a
         * capacity of 4 gives 250. A capacity of 0 gives 1001, which alone exceeds the 1000 limit,
         * so the cache will not keep such a document.
         */
        @Override
        public int sizeOf(String key, Object item) {
            int divide = 10;
            if (item instanceof PdfDocumentWrapper) {
                divide = 15;
                PdfDocumentWrapper doc = (PdfDocumentWrapper) item;
                int map = doc.getCacheCapacity();
                if (map == 0) {
                    return 1001;
                }
                if (map < divide) {
                    divide = map;
                }
            }
            return 1000 / divide;
        }
    }

    public final DecoderCache mDecoderCache = new DecoderCache();
    /**
     * Passes one eighth of the maximum heap measured in kilobytes; a 256 MiB heap gives 32768.
     */
    public final BitmapCache<String> mBitmapCache = new BitmapCache<>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
    public final AbstractNormalImageRenderer mImageRenderer;
    public final AbstractOnePagePdfRenderer mPdfRenderer;

    /**
     * Both renderers wrap the same mDecoderCache, so decoders and PDF documents evict each other.
     * Each anonymous renderer opens streams only through getInputStream, so the subclass is the
     * single source of bytes.
     */
    public AbstractEpubLoader() {
        {
            NormalImageRendererParams params = new NormalImageRendererParams.Builder()
                    .setMimeCheckEnabled(true)
                    .setCacheEnabled(true)
                    .setDecoderCache(new LruCacheWrapper<BitmapRegionDecoder>(mDecoderCache) {
                    })
                    .setBitmapCache(mBitmapCache)
                    .build();
            mImageRenderer = new AbstractNormalImageRenderer(params) {
                @Nullable
                @Override
                public InputStream openStream(@NonNull String key) throws IOException {
                    return AbstractEpubLoader.this.getInputStream(key);
                }
            };
        }

        {
            OnePagePdfRendererParams params = new OnePagePdfRendererParams.Builder()
                    .setDocumentCache(new LruCacheWrapper<PdfDocumentWrapper>(mDecoderCache) {
                    })
                    .build();

            mPdfRenderer = new AbstractOnePagePdfRenderer(params) {
                @Nullable
                @Override
                public InputStream openStream(@NonNull String key) throws IOException {
                    return AbstractEpubLoader.this.getInputStream(key);
                }
            };
        }
    }

    /**
     * Returns the raw bytes for a renderer key and may return null.
     */
    @Nullable
    public abstract InputStream getInputStream(@NonNull String key) throws IOException;

    /**
     * Empties both shared caches, so later draws reopen streams and decode again.
     */
    public void clearCache() {
        mDecoderCache.evictAll();
        mBitmapCache.evictAll();
    }

    /**
     * Draws a whole-page preview only for keys that carry both a PDF part and an image part; those
     * keys use the image. The image is decoded with a power-of-two subsampling computed from its
     * full size and the destination region. The whole decoded bitmap is then stretched into
     * dstRegion, so the drawn size does not depend on the subsampling. A LoadError from the image
     * path falls back to the base drawing. Any other throwable leaves unchanged through
     * sneakyThrow.
     */
    @Override
    public void onDrawBaseImage(@NonNull String key, @NonNull Rect dstRegion, @NonNull Bitmap dstBitmap, @Nullable CancelChecker cancelChecker) {
        try {
            // Error keys are rejected before any stream is opened.
            ErrorKeyInfo errorKeyInfo = EpubKey.parseErrorKey(key);
            if (errorKeyInfo != null) {
                throw new LoadError(errorKeyInfo.errorCode, key);
            }

            String pdfKey = EpubKey.extractPdf(key);
            String imageKey = EpubKey.extractImage(key);
            if (pdfKey == null || imageKey == null) {
                super.onDrawBaseImage(key, dstRegion, dstBitmap, cancelChecker);
                return;
            }

            try {
                Size dstSize = mImageRenderer.getImageSize(imageKey);
                int scale = Calculator.largestPowerOfTwoScale(
                        dstSize.width,
                        dstSize.height,
                        dstRegion.width(),
                        dstRegion.height()
                );
                Bitmap srcBitmap = mImageRenderer.loadBitmap(imageKey, scale);
                Rect srcRegion = new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());

                Canvas canvas = new Canvas(dstBitmap);
                canvas.drawBitmap(srcBitmap, srcRegion, dstRegion, new Paint());
            } catch (LoadError e) {
                // fall back to the default drawing
                super.onDrawBaseImage(key, dstRegion, dstBitmap, cancelChecker);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * computedSrcRegion is in the coordinate space of the size from loadSize. scaleRect maps it
     * into the renderer's own page or image coordinates before drawing. A missing size fails with
     * code 1500, and a key with neither part fails with code 1010.
     */
    @Override
    public void onDrawTile(@NonNull String key, @NonNull Rect computedSrcRegion, @NonNull Rect computedDstRegion, @NonNull Bitmap dstBitmap, @Nullable CancelChecker cancelChecker) {
        try {
            ErrorKeyInfo errorKeyInfo = EpubKey.parseErrorKey(key);
            if (errorKeyInfo != null) {
                throw new LoadError(errorKeyInfo.errorCode, key);
            }

            Size viewportSize = loadSize(key, cancelChecker);
            if (viewportSize == null) {
                throw new LoadError(1500, key);
            }

            String pdfKey = EpubKey.extractPdf(key);
            if (pdfKey != null) {
                Rect srcRegion = mPdfRenderer.scaleRect(pdfKey, computedSrcRegion, viewportSize);
                mPdfRenderer.drawPage(pdfKey, srcRegion, computedDstRegion, dstBitmap);
            } else {
                String imageKey = EpubKey.extractImage(key);
                if (imageKey != null) {
                    Rect srcRegion = mImageRenderer.scaleRect(imageKey, computedSrcRegion, viewportSize);
                    mImageRenderer.drawRegion(imageKey, srcRegion, computedDstRegion, dstBitmap);
                } else {
                    throw new LoadError(1010, key);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * An error key throws GetSizeError with its own code. The optional VIEWPORT_SIZE value has the
     * form "width,height". For PDF keys it is enlarged 32 times, so "600,800" gives 19200x25600;
     * without it the renderer's page size is used. For image keys the viewport is returned as is,
     * otherwise the decoded image size. Keys with neither part throw code 1010.
     */
    @Nullable
    @Override
    public Size onGetSize(@NonNull String key, @Nullable CancelChecker cancelChecker) throws LoadError {
        ErrorKeyInfo errorKeyInfo = EpubKey.parseErrorKey(key);
        if (errorKeyInfo != null) {
            throw new GetSizeError(errorKeyInfo.errorCode, key);
        }

        String pdfKey = EpubKey.extractPdf(key);
        String pageSizeString = EpubKey.extractValue(key, "//VIEWPORT_SIZE:");
        Size viewportSize = null;
        if (pageSizeString != null) {
            // With limit 2, "600,800,9" leaves "800,9" in params[1], and parseInt throws
            // NumberFormatException. A value without a comma makes params[1] throw
            // ArrayIndexOutOfBoundsException.
            String[] params = pageSizeString.split(",", 2);
            viewportSize = new Size(Integer.parseInt(params[0]), Integer.parseInt(params[1]));
        }

        if (pdfKey != null) {
            if (viewportSize != null) {
                return new Size((int) (viewportSize.width * 32.0F), (int) (viewportSize.height * 32.0F));
            }

            return mPdfRenderer.getPageSize(pdfKey);
        }

        if (viewportSize != null) {
            return viewportSize;
        } else {
            String imageKey = EpubKey.extractImage(key);
            if (imageKey != null) {
                return mImageRenderer.getImageSize(imageKey);
            }
        }

        throw new GetSizeError(1010, key);
    }

    // Rethrows checked exceptions from overrides whose signatures don't declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the original throwable propagate unchanged. The RuntimeException
        // return type only lets callers write "throw sneakyThrow(...)" so the compiler treats the
        // branch as ending.
        throw (T) thrown;
    }
}
