/*
 * Renders and measures the pages of one PDF document for the bitmap loader framework, where each
 * key is a page index written as a decimal string. openDocument is the gate for every size, tile
 * and link request: it rejects calls after close and rejects invalid page indexes. It also loads a
 * page into the shared document on first use, and reopens the document through
 * documentLoaderCreator after more than twenty page loads. openDocument, getLinks, close,
 * onDrawTile and onGetSize are synchronized on the loader, so a document swap in openDocument
 * cannot overlap work done through these methods. Page sizes are points multiplied by 16, and tile
 * rectangles are divided by 16 back into points.
 */
package jp.welvimex.android.chogazo.core.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.welvimex.android.chogazo.core.BitmapLoader;
import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.error.GetSizeError;
import jp.welvimex.android.chogazo.core.error.LoadError;
import jp.welvimex.android.chogazo.core.util.CgvLog;
import jp.welvimex.android.pdfium.BrokenDocumentException;
import jp.welvimex.android.pdfium.BrokenPageException;
import jp.welvimex.android.pdfium.InvalidPasswordException;
import jp.welvimex.android.pdfium.PdfDocument;
import jp.welvimex.android.pdfium.PdfLink;
import jp.welvimex.android.ramen.CancelChecker;

import lombok.SneakyThrows;
import jp.welvimex.android.mars.core.util.Size;

public class PdfLoader extends BitmapLoader {
    /**
     * Source of fresh DocumentLoader instances; createDocument asks it for a new one each time the
     * document is reopened.
     */
    public DocumentLoaderCreator documentLoaderCreator;
    public PdfDocument document;
    /**
     * Link lists from getLinks, stored per key and kept even when empty. Must be non-null before
     * getLinks is called.
     */
    public HashMap<String, List<PdfLink>> linkCache;
    /**
     * Counts pages loaded into the current document. openDocument increments it after each
     * successful ensurePageLoaded and resets it to zero when it reopens the document.
     */
    public int loadFailures;
    public boolean closed;

    @NonNull
    public final synchronized PdfDocument openDocument(@NonNull String key, int pageNo)
            throws LoadError {
        if (this.closed) {
            throw new LoadError(CgvError.ERROR_CODE_NETO_EXPIRED_OR_INCOMPLETE, key);
        }
        if (!this.document.isPageIndexValid(pageNo)) {
            throw new LoadError(1010, key);
        }

        // Only a page that is not yet loaded triggers the reopen check and the count; already
        // loaded pages return at once. Trace: after 21 loads the counter is 21, so the next new
        // page closes and reopens the document, sets the counter to 0, loads that page and leaves
        // the counter at 1.
        if (!this.document.isPageLoaded(pageNo)) {
            if (this.loadFailures > 20) {
                // pdfiumにpageが加えられたらそのメモリを解放することがメモリリーク防止になっている
                // 関係がありそうなため、ドキュメントを閉じてリーク量を０にする
                // 再読み込みでpageの入っていないPdfDocumentが得られる。
                this.loadFailures = 0;
                try {
                    // A failure to close is only logged, so the reopen still goes ahead.
                    this.document.close();
                } catch (IOException e) {
                    CgvLog.log(e);
                }

                try {
                    this.document = createDocument();
                } catch (CgvError e) {
                    // A CgvError from reopening is wrapped in a LoadError that keeps it as the
                    // cause.
                    throw new LoadError(CgvError.ERROR_CODE_NETO_EXPIRED_OR_INCOMPLETE, key, e);
                }
            }

            try {
                this.document.ensurePageLoaded(pageNo);
            } catch (BrokenPageException e) {
                throw new LoadError(1500, key, e);
            }
            // The counter goes up only after a successful load; a BrokenPageException leaves it
            // unchanged.
            this.loadFailures++;
        }

        return this.document;
    }

    @NonNull
    public synchronized List<PdfLink> getLinks(@NonNull String key) {
        // Cached links are returned first. Otherwise the key is parsed into a page index, the page
        // is opened and its links are read.
        List<PdfLink> list = this.linkCache.get(key);
        if (list != null) {
            return list;
        }

        int pageNo = Integer.valueOf(key);
        try {
            PdfDocument document = openDocument(key, pageNo);
            list = document.getPageLinks(pageNo);
        } catch (Exception e) {
            // Any exception inside the try is logged, and an empty list is cached for the key, so
            // later calls for that key return the empty list without retrying.
            CgvLog.log(e);
            list = new ArrayList<>();
        }
        this.linkCache.put(key, list);
        return list;
    }

    @Override
    public synchronized void close() throws IOException {
        // closed is set before the document is closed, so every later openDocument call throws
        // LoadError instead of using the closed document.
        this.closed = true;
        this.document.close();
    }

    @NonNull
    public final PdfDocument createDocument() throws CgvError {
        try {
            // Maps open failures to CgvError codes, logging each cause first: IOException maps to
            // the temporary code, a broken document to 5002 and a wrong password to 5004.
            return PdfDocument.open(
                    this.documentLoaderCreator.createLoader(),
                    "");

        } catch (IOException e) {
            CgvLog.logSuppressed(e);
            throw new CgvError(CgvError.ERROR_CODE_NETO_TEMPORARY, null);

        } catch (BrokenDocumentException e) {
            CgvLog.logSuppressed(e);
            throw new CgvError(5002, null);

        } catch (InvalidPasswordException e) {
            CgvLog.logSuppressed(e);
            throw new CgvError(5004, null);
        }
    }

    /**
     * Load failures are rethrown as LoadError without being declared, as BitmapLoader expects.
     */
    @Override
    @SneakyThrows
    public synchronized void onDrawTile(@NonNull String key,
                           @NonNull Rect srcRect,
                           @NonNull Rect dstRect,
                           @NonNull Bitmap dstBitmap,
                           @Nullable CancelChecker checker) {
        long time = System.currentTimeMillis();
        try {
            int pageNo = Integer.valueOf(key);
            PdfDocument document = openDocument(key, pageNo);

            // When the target bitmap is not exactly dstRect's size, the page is rendered into a
            // temporary ARGB_8888 bitmap of dstRect's size. That bitmap is then drawn at the
            // top-left corner of dstBitmap, not at dstRect's offset.
            if (dstBitmap.getWidth() != dstRect.width() || dstBitmap.getHeight() != dstRect.height()) {
                Bitmap b = Bitmap.createBitmap(
                        dstRect.width(),
                        dstRect.height(),
                        Bitmap.Config.ARGB_8888);

                // srcRect is in the pixel space of onGetSize, scaled by 16, so dividing by 16
                // turns it back into points; for example, a left edge of 1600 px becomes 100 pt.
                document.renderPageToBitmap(
                        pageNo,
                        b,
                        srcRect.left / 16.0d,
                        srcRect.top / 16.0d,
                        srcRect.right / 16.0d,
                        srcRect.bottom / 16.0d);

                (new Canvas(dstBitmap)).drawBitmap(b, 0, 0, new Paint());

            } else {
                document.renderPageToBitmap(
                        pageNo,
                        dstBitmap,
                        srcRect.left / 16.0d,
                        srcRect.top / 16.0d,
                        srcRect.right / 16.0d,
                        srcRect.bottom / 16.0d);
            }
        } catch (IOException e) {
            // I/O failures during rendering are logged and surfaced as LoadError with the
            // expired-or-incomplete code.
            CgvLog.logSuppressed(e);
            throw new LoadError(CgvError.ERROR_CODE_NETO_EXPIRED_OR_INCOMPLETE, key, e);
        }
    }

    @Nullable
    @Override
    public synchronized Size onGetSize(@NonNull String key, @Nullable CancelChecker checker) throws LoadError {
        int pageNo = Integer.valueOf(key);
        PdfDocument document = openDocument(key, pageNo);

        double pageHeightPt = document.getPageHeight(pageNo);
        double pageWidthPt = document.getPageWidth(pageNo);
        // A zero width or height is reported as GetSizeError with code 1010, the same code
        // openDocument uses for an invalid page index.
        if (pageHeightPt == 0.0d || pageWidthPt == 0.0d) {
            throw new GetSizeError(1010, key);
        }
        // Points are scaled by 16; for example, a 612 × 792 pt page gives 9792 × 12672 px.
        int pageWidthPx = (int) (pageWidthPt * 16.0d);
        int pageHeightPx = (int) (pageHeightPt * 16.0d);
        return new Size(pageWidthPx, pageHeightPx);
    }
}
