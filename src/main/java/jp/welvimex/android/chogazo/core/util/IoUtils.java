package jp.welvimex.android.chogazo.core.util;

import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;

public final class IoUtils {

    private IoUtils() {
    }

    /**
     * Closes the stream, if any, and logs a failure to close instead of throwing it.
     */
    public static void closeQuietly(@Nullable Closeable closeable) {
        // A null closeable is allowed, so callers need not check before closing.
        if (closeable == null) {
            return;
        }
        // Only IOException is logged and swallowed; a RuntimeException from close still
        // propagates.
        try {
            closeable.close();
        } catch (IOException e) {
            CgvLog.logSuppressed(e);
        }
    }
}
