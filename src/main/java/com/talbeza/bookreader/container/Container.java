package com.talbeza.bookreader.container;

import androidx.annotation.Nullable;

import java.io.Closeable;

/**
 * Abstraction of an arbitrary container file.
 */

public interface Container extends Closeable {

    /**
     * Returns an instance of Publication.
     * If there are several Publications in the container, this method will choose one.
     * This method will return null when the container is in broken state.
     *
     * @return An instance of Publication or null.
     */
    @Nullable
    Publication getPublication();
}
