/*
 * Reports the location of the linked PdfItem, which is its page key; item must be set before get
 * is called.
 */
package jp.welvimex.android.chogazo.core.pdf;

import androidx.annotation.NonNull;

import jp.welvimex.android.chogazo.core.SimpleCfi;

public class PdfItemCfi extends SimpleCfi {
    public PdfItem item;

    @NonNull
    @Override
    public String get() {
        return item.getLocation();
    }
}
