/*
 * Drops everything up to the first underscore; keys without one stay whole.
 */
package jp.welvimex.android.chogazo.core.util;

import androidx.annotation.NonNull;

public class RamenKey {
    public static String stripPrefix(@NonNull String key) {
        return key.substring(key.indexOf("_") + 1);
    }
}
