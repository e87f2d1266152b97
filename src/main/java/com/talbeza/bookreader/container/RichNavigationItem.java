/*
 * Describes an entry by title, creators, identifier, target URI and thumbnail URI, all declared
 * non-null.
 */
package com.talbeza.bookreader.container;

import android.net.Uri;

import androidx.annotation.NonNull;

public interface RichNavigationItem {
    @NonNull String getTitle();
    @NonNull String[] getCreators();
    @NonNull Uri getUri();
    @NonNull Uri getThumbnailUri();
    @NonNull String getIdentifier();
}
