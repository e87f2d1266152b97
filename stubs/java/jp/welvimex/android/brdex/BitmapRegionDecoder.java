package jp.welvimex.android.brdex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the outside region decoder library "brdex": the members the engines call, handed
 * on to the host's {@link android.graphics.BitmapRegionDecoder}.
 */
public final class BitmapRegionDecoder {

    public final android.graphics.BitmapRegionDecoder decoder;

    private BitmapRegionDecoder(@NonNull android.graphics.BitmapRegionDecoder decoder) {
        this.decoder = decoder;
    }

    /**
     * Reads the image from the stream; null when it cannot be decoded.
     */
    @Nullable
    public static BitmapRegionDecoder newInstance(@NonNull InputStream in, boolean isShareable)
            throws IOException {
        android.graphics.BitmapRegionDecoder decoder =
                android.graphics.BitmapRegionDecoder.newInstance(in, isShareable);
        return decoder != null ? new BitmapRegionDecoder(decoder) : null;
    }

    @Nullable
    public Bitmap decodeRegion(@NonNull Rect rect, @Nullable BitmapFactory.Options options) {
        return decoder.decodeRegion(rect, options);
    }

    public int getWidth() {
        return decoder.getWidth();
    }

    public int getHeight() {
        return decoder.getHeight();
    }

    public void recycle() {
        decoder.recycle();
    }
}
