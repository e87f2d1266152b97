package jp.welvimex.android.pdfium;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * What a link does, and its value: a page index for the current document, a file path for
 * another document, or a URI.
 */
public class PdfiumAction {

    /**
     * Keep this order. The codes 0 to 4 returned by PdfiumCore.actionGetType equal these
     * constants' ordinals, so reordering would change what each code means.
     */
    public enum ActionType {
        UNSUPPORTED_ACTION,
        CURRENT_DOCUMENT_PAGE,
        ANOTHER_DOCUMENT_PAGE,
        URI_WEB_PAGE,
        LAUNCH_APP_OR_OPEN_FILE
    }

    public final ActionType type;

    @Nullable
    public final String value;

    public PdfiumAction(@NonNull ActionType type, @Nullable String value) {
        this.type = type;
        this.value = value;
    }

    @NonNull
    public ActionType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
