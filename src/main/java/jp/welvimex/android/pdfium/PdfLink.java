/*
 * Pairs a link's PdfiumAction with its PdfRect position; PdfDocument.getPageLinks builds one for
 * each kept link, and getActionValue reads the value straight from the action.
 */
package jp.welvimex.android.pdfium;

import androidx.annotation.NonNull;

public class PdfLink {

    public final PdfiumAction action;

    public final PdfRect rect;

    public PdfLink(@NonNull PdfiumAction action, @NonNull PdfRect rect) {
        this.action = action;
        this.rect = rect;
    }

    @NonNull
    public PdfiumAction getAction() {
        return action;
    }

    @NonNull
    public String getActionValue() {
        return action.getValue();
    }

    public PdfRect getRect() {
        return rect;
    }
}
