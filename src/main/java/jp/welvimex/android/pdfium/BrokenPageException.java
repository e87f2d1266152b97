/*
 * PdfiumException subtype carrying a message; PdfTextSearcher skips any page that raises it.
 */
package jp.welvimex.android.pdfium;

public class BrokenPageException extends PdfiumException {

    @UsedByNative
    public BrokenPageException(String msg) {
        super(msg);
    }
}
