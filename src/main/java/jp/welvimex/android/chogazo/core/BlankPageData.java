/*
 * Pairs a page key with a code, where -1 marks a blank page and -2 a dummy page.
 */
package jp.welvimex.android.chogazo.core;

import androidx.annotation.NonNull;

public class BlankPageData {


    public final String key;


    public final int code;


    public BlankPageData(@NonNull String key, int code) {
        this.key = key;
        this.code = code;
    }


    public boolean isBlankPage() {
        return code == -1;
    }


    public boolean isDummyPage() {
        return code == -2;
    }


}
