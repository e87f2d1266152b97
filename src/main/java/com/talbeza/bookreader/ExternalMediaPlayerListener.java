/*
 * Callbacks that report play, pause and current-time changes for a media item identified by id.
 */
package com.talbeza.bookreader;

import android.net.Uri;

import androidx.annotation.NonNull;

public interface ExternalMediaPlayerListener {
    void onMediaPlay(@NonNull String id, @NonNull final Uri src);
    void onMediaPause(@NonNull String id, @NonNull final Uri src);
    void onMediaSetCurrentTime(@NonNull String id, float currentTime);
}
