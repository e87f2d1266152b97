/*
 * Immutable PDF rectangle in points, given as four edge coordinates.
 */
package jp.welvimex.android.pdfium;

/**
 * A rectangle on a PDF page, in points.
 */
public class PdfRect {

    public final double left;

    public final double top;

    public final double right;

    public final double bottom;

    public PdfRect(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public double getLeft() {
        return left;
    }

    public double getTop() {
        return top;
    }

    public double getRight() {
        return right;
    }

    public double getBottom() {
        return bottom;
    }

    @Override
    public String toString() {
        // For example, new PdfRect(0, 10, 20, 0) prints as "PdfRect(0.0, 10.0, 20.0, 0.0)", with
        // the edges in constructor order.
        return "PdfRect(" + left + ", " + top + ", " + right + ", " + bottom + ")";
    }
}
