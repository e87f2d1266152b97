/*
 * Matches a string by equality with the value the subclass's get() returns.
 */
package jp.welvimex.android.chogazo.core;

import androidx.annotation.NonNull;

public abstract class SimpleCfi implements Cfi {
    @Override
    public boolean matches(@NonNull String string) {
        return get().equals(string);
    }
}
