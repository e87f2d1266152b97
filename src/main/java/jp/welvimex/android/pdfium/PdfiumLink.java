package jp.welvimex.android.pdfium;

/**
 * The position of a link enumeration over a page: where the next search starts (flags) and the
 * handle of the link found last (actionHandle).
 */
public class PdfiumLink {

    /**
     * Public and mutable, so each step of the enumeration reads and updates the same instance.
     */
    public int flags;

    public long actionHandle;
}
