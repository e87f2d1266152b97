/*
 * Renders the first page of a PDF into a caller's bitmap and reports that page's size, reading the
 * whole file into memory through the subclass's openStream. getDocument is the shared path: under
 * the per-path lock it takes a PdfDocumentWrapper from the optional cache, or builds one from
 * readBytes and a DocumentLoaderImpl over those bytes, loading page 0 up front. readBytes reuses
 * this instance's two buffers behind renderLock, so file reads on one renderer run one at a time.
 * drawPage and getPageSize turn library exceptions into LoadError or GetSizeError codes.
 */
package jp.welvimex.android.chogazo.core.renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.error.GetSizeError;
import jp.welvimex.android.chogazo.core.error.LoadError;
import jp.welvimex.android.chogazo.core.pdf.PdfDocumentWrapper;
import jp.welvimex.android.chogazo.core.util.CgvLog;
import jp.welvimex.android.chogazo.core.util.IoUtils;
import jp.welvimex.android.pdfium.BrokenDocumentException;
import jp.welvimex.android.pdfium.BrokenPageException;
import jp.welvimex.android.pdfium.DocumentLoader;
import jp.welvimex.android.pdfium.InvalidPasswordException;
import jp.welvimex.android.mars.core.util.Size;

public abstract class AbstractOnePagePdfRenderer {

    /**
     * Guards buffer and readBuffer, which readBytes shares across every path of this renderer.
     */
    @NonNull public final Object renderLock = new Object();
    /**
     * Starts at 512 KiB and grows as needed; it is reset before each read, so it holds only the
     * latest file.
     */
    @NonNull public final ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024 * 512);
    @NonNull public final byte[] readBuffer = new byte[1024 * 4];

    @Nullable public final LruCacheWrapper<PdfDocumentWrapper> documentCache;

    @Nullable
    public abstract InputStream openStream(@NonNull String path) throws IOException;

    public AbstractOnePagePdfRenderer() {
        this(new OnePagePdfRendererParams.Builder().build());
    }

    public AbstractOnePagePdfRenderer(@NonNull final OnePagePdfRendererParams params) {
        this.documentCache = params.getDocumentCache();
    }

    /**
     * Renders page 0, with srcRegion selecting the part of the page. When dstBitmap has exactly
     * the viewport's size, the page renders straight into it; otherwise it renders into a
     * temporary ARGB_8888 bitmap of the viewport's size, drawn at (0, 0) of dstBitmap. Errors map
     * as follows: IOException to ERROR_CODE_NETO_TEMPORARY, a broken document or page to 5002, a
     * password failure to 5004, and OutOfMemoryError to 1.
     */
    public void drawPage(@NonNull final String path,
                         @NonNull final Rect srcRegion,
                         @NonNull final Rect dstViewport,
                         @NonNull final Bitmap dstBitmap) throws LoadError {
        try {
            final PdfDocumentWrapper documentWrapper = getDocument(path);
            if (dstBitmap.getWidth() == dstViewport.width()
                && dstBitmap.getHeight() == dstViewport.height()) {
                documentWrapper.renderPage(0, dstBitmap, srcRegion);
            } else {
                final Bitmap pageBitmap = Bitmap.createBitmap(dstViewport.width(),
                                                              dstViewport.height(),
                                                              Bitmap.Config.ARGB_8888);
                documentWrapper.renderPage(0, pageBitmap, srcRegion);
                new Canvas(dstBitmap).drawBitmap(pageBitmap, 0, 0, new Paint());
            }
        } catch (IOException e) {
            CgvLog.logSuppressed(e);
            throw new LoadError(CgvError.ERROR_CODE_NETO_TEMPORARY, path, e);
        } catch (BrokenDocumentException | BrokenPageException e) {
            CgvLog.logSuppressed(e);
            throw new LoadError(5002, path, e);
        } catch (InvalidPasswordException e) {
            CgvLog.logSuppressed(e);
            throw new LoadError(5004, path, e);
        } catch (OutOfMemoryError e) {
            CgvLog.logSuppressed(e);
            throw new LoadError(1, path, e);
        }
    }

    /**
     * Uses the same error mapping as drawPage, except that OutOfMemoryError is not caught; a null
     * size from the wrapper becomes GetSizeError code 1010.
     */
    @NonNull
    public Size getPageSize(@NonNull final String path) throws GetSizeError {
        try {
            final PdfDocumentWrapper documentWrapper = getDocument(path);
            final Size pageSize = documentWrapper.getPageSize(0);
            if (pageSize == null) {
                throw new GetSizeError(1010, path);
            }
            return pageSize;
        } catch (IOException e) {
            CgvLog.logSuppressed(e);
            throw new GetSizeError(CgvError.ERROR_CODE_NETO_TEMPORARY, path, e);
        } catch (BrokenDocumentException | BrokenPageException e) {
            CgvLog.logSuppressed(e);
            throw new GetSizeError(5002, path, e);
        } catch (InvalidPasswordException e) {
            CgvLog.logSuppressed(e);
            throw new GetSizeError(5004, path, e);
        }
    }

    /**
     * Width-ratio scaling against page 0's size: page width 600 with ref width 1200 gives 0.5, so
     * (100, 50, 300, 250) becomes (50, 25, 150, 125).
     */
    @NonNull
    public Rect scaleRect(@NonNull final String path,
                          @NonNull final Rect in,
                          @NonNull final Size refSize) throws GetSizeError {
        final Size pageSize = getPageSize(path);
        final float ratio = (float)pageSize.width / refSize.width;
        return ratio == 1.0f ? in : new Rect((int)(in.left * ratio),
                                             (int)(in.top * ratio),
                                             (int)(in.right * ratio),
                                             (int)(in.bottom * ratio));
    }

    /**
     * The path's lock is held across lookup, read and put, so concurrent calls for one path build
     * only one wrapper when a cache is set; with no cache, every call reads and parses the file
     * again.
     */
    @NonNull
    public final PdfDocumentWrapper getDocument(@NonNull final String path) throws IOException {
        synchronized (LockObject.getLock(path)) {
            PdfDocumentWrapper documentWrapper
                = documentCache == null ? null : documentCache.get(path);
            if (documentWrapper == null) {
                final byte[] data = readBytes(path);
                final DocumentLoader origLoader = new DocumentLoaderImpl(data);
                documentWrapper = new PdfDocumentWrapper(origLoader);
                // 先頭ページを事前に読み込む。
                documentWrapper.getDocument().loadPage(0);
                if (documentCache != null) {
                    documentCache.put(path, documentWrapper);
                }
            }
            return documentWrapper;
        }
    }

    /**
     * A null stream throws FileNotFoundException. toByteArray returns a copy, so the result stays
     * valid after the next call resets the shared buffer. The stream is closed whether or not the
     * read succeeds.
     */
    @NonNull
    public final byte[] readBytes(@NonNull final String path) throws IOException {
        final InputStream in = openStream(path);
        if (in == null) {
            throw new FileNotFoundException();
        }
        try {
            // 並列の読み込みを排除。
            synchronized (renderLock) {
                final ByteArrayOutputStream bos = buffer;
                final byte[] buffer = readBuffer;
                bos.reset();
                if (buffer.length == 0) {
                    throw new IllegalArgumentException("buffer size is 0.");
                }
                int len;
                while ((len = in.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                return bos.toByteArray();
            }
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    /**
     * Serves the PDF library's block reads from the in-memory bytes; close has nothing to release.
     */
    private static class DocumentLoaderImpl implements DocumentLoader {

        public final byte[] data;

        public DocumentLoaderImpl(@NonNull final byte[] data) {
            this.data = data;
        }

        @Override
        public int getBlock(final byte[] buffer, final long position, final int size) {
            // Copies exactly size bytes from position and reports that count; a range past the end
            // of data makes arraycopy throw rather than return a short read.
            System.arraycopy(data, (int)position, buffer, 0, size);
            return size;
        }

        @Override
        public long getFileLength() {
            return data.length;
        }

        @Override
        public void close() {
            // NOP
        }
    }
}
