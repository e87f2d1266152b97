/*
 * Three reading directions, each paired with the lowercase text it is written as.
 */
package jp.welvimex.android.chogazo.core.epub;

import androidx.annotation.NonNull;

public enum PageDirection {
    RTL("rtl"),
    LTR("ltr"),
    DEFAULT("default");

    public final String value;

    PageDirection(@NonNull String value) {
        this.value = value;
    }
}
