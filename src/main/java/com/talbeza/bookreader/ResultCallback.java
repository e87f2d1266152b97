/*
 * Receives one result, possibly null, through accept.
 */
package com.talbeza.bookreader;

import androidx.annotation.Nullable;

public interface ResultCallback<T> {
    void accept(@Nullable T result);
}
