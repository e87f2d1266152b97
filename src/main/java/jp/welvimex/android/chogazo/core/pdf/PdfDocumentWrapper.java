/*
 * Opens a PDF document and exposes page sizes and rendering in a pixel space scaled by 32 from PDF
 * points. It also gives each document a cache capacity sized to its file. The static block picks a
 * process-wide cache budget from the heap limit once, at class load, and each wrapper divides that
 * budget by its own file length. getPageSize multiplies points by 32 and renderPage divides source
 * rectangles by 32, so the two must use the same factor.
 */
package jp.welvimex.android.chogazo.core.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

import jp.welvimex.android.pdfium.DocumentLoader;
import jp.welvimex.android.pdfium.PdfDocument;
import jp.welvimex.android.mars.core.util.Size;

public class PdfDocumentWrapper {
    private static final int PT_TO_PX = 32;
    public static int maxCacheBytes;

    static {
        // Heap limit in MiB. For example, a 200 MiB heap falls in the 192 tier and gets a 40 MiB
        // budget.
        int memNum = (int) (Runtime.getRuntime().maxMemory() / 1024 / 1024);
        if (memNum >= 256) {
            maxCacheBytes = 50 * 1024 * 1024;
        } else if (memNum >= 192) {
            maxCacheBytes = 40 * 1024 * 1024;
        } else {
            maxCacheBytes = 30 * 1024 * 1024;
        }
    }

    @NonNull
    public final PdfDocument document;
    public final int cacheCapacity;

    public PdfDocumentWrapper(@NonNull DocumentLoader loader) {
        this.document = PdfDocument.open(loader, "");
        // 全体で使用していいメモリと、ファイルサイズからキャッシュ可能な数を計算。
        this.cacheCapacity = (int) ((maxCacheBytes) / loader.getFileLength());
    }

    @Nullable
    public Size getPageSize(int pageNo) {
        final double pageHeightPt = this.document.getPageHeight(pageNo);
        final double pageWidthPt = this.document.getPageWidth(pageNo);
        // Returns null rather than a zero-sized Size when either dimension is 0. Otherwise, for
        // example, a page 612 pt wide becomes 19584 px.
        if (pageHeightPt != 0.0d && pageWidthPt != 0.0d) {
            final int pageWidthPx = (int) (pageWidthPt * PT_TO_PX);
            final int pageHeightPx = (int) (pageHeightPt * PT_TO_PX);
            return new Size(pageWidthPx, pageHeightPx);
        } else {
            return null;
        }
    }

    public int getCacheCapacity() {
        return this.cacheCapacity;
    }

    public void renderPage(int pageIndex,
                           @NonNull Bitmap dst,
                           @NonNull Rect srcRect) throws IOException {
        this.document.renderPageToBitmap(
                pageIndex,
                dst,
                srcRect.left / (float) PT_TO_PX,
                srcRect.top / (float) PT_TO_PX,
                srcRect.right / (float) PT_TO_PX,
                srcRect.bottom / (float) PT_TO_PX);
    }

    @NonNull
    public PdfDocument getDocument() {
        return this.document;
    }
}
