/*
 * String form of a reading location, with a test for matching another.
 */
package jp.welvimex.android.chogazo.core;

import androidx.annotation.NonNull;

public interface Cfi {


    @NonNull
    String get();


    boolean matches(@NonNull String cfi);


}
