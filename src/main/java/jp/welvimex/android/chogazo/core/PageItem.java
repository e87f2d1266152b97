/*
 * Supplies a page's key, location, Cfi and optional ClickableMap; Page matches reloads by key or
 * location.
 */
package jp.welvimex.android.chogazo.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface PageItem {

    @NonNull
    String getKey();

    @NonNull
    String getLocation();

    @NonNull
    Cfi getCfi();

    @Nullable
    ClickableMap getClickableMap();
}
