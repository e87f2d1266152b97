/*
 * A LoadError that also records the rectangle of the tile being drawn.
 */
package jp.welvimex.android.chogazo.core.error;

import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class DrawTileError extends LoadError {
    public final Rect rect;

    public DrawTileError(@NonNull LoadError error, @NonNull Rect rect) {
        // Copies code, source and cause out of the given error instead of nesting it, so that
        // LoadError itself is not kept as the cause.
        super(error.errorCode, error.source, error.getCause());
        this.rect = rect;
    }

    public DrawTileError(int errorCode, @NonNull String source, @NonNull Rect rect, @Nullable Throwable cause) {
        super(errorCode, source, cause);
        this.rect = rect;
    }
}
