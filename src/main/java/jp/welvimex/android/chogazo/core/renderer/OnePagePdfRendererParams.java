/*
 * Carries the optional document cache for a one-page PDF renderer, set through its Builder.
 */
package jp.welvimex.android.chogazo.core.renderer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.welvimex.android.chogazo.core.pdf.PdfDocumentWrapper;

public class OnePagePdfRendererParams {

    /**
     * Null means no caching, so the renderer reads and parses the file on every getDocument call.
     */
    @Nullable public LruCacheWrapper<PdfDocumentWrapper> documentCache;

    public OnePagePdfRendererParams() {
    }

    @Nullable
    public LruCacheWrapper<PdfDocumentWrapper> getDocumentCache() {
        return documentCache;
    }

    public static class Builder {

        @Nullable public LruCacheWrapper<PdfDocumentWrapper> documentCache;

        @NonNull
        public Builder setDocumentCache(@Nullable final LruCacheWrapper<PdfDocumentWrapper> cache) {
            documentCache = cache;
            return this;
        }

        @NonNull
        public OnePagePdfRendererParams build() {
            final OnePagePdfRendererParams params = new OnePagePdfRendererParams();
            params.documentCache = documentCache;
            return params;
        }
    }
}
