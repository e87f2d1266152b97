/*
 * An empty class with no fields or methods.
 */
package jp.welvimex.android.pdfium;

public class PdfTextSearchBuilder {
}
