package jp.welvimex.android.pdfium;

/**
 * Base of the errors that the PDF layer reports while opening or reading a document.
 */
public class PdfiumException extends RuntimeException {

    /**
     * Unchecked, so callers of the PDF layer need not declare it.
     */
    public PdfiumException(String msg) {
        super(msg);
    }
}
