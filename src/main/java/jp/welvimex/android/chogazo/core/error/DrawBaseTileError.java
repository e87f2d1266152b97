/*
 * A DrawTileError subtype, built either from a LoadError plus the tile rectangle or by copying the
 * code, source, rectangle and cause of an existing DrawTileError.
 */
package jp.welvimex.android.chogazo.core.error;

import android.graphics.Rect;

import androidx.annotation.NonNull;

public class DrawBaseTileError extends DrawTileError {
    public DrawBaseTileError(@NonNull LoadError error, @NonNull Rect rect) {
        super(error, rect);
    }

    public DrawBaseTileError(@NonNull DrawTileError error) {
        super(error.errorCode, error.source, error.rect, error.getCause());
    }
}
