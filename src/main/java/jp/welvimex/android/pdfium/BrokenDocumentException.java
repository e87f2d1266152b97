/*
 * PdfiumException subtype carrying a message for a damaged PDF document.
 */
package jp.welvimex.android.pdfium;

/**
 * PDF 文書の内容が破損した際に送出される例外.
 */
public class BrokenDocumentException extends PdfiumException {

    @UsedByNative
    public BrokenDocumentException(String msg) {
        super(msg);
    }
}
