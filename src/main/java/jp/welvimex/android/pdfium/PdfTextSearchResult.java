/*
 * Created by PdfTextSearcher once for each text match found.
 */
package jp.welvimex.android.pdfium;

public class PdfTextSearchResult {

    public PdfTextSearchResult(String query, String context, int pageIndex, PdfRect[] rects, int resultIndex) {
    }
}
