package jp.welvimex.android.ramen;

import androidx.annotation.NonNull;

/**
 * Runs {@link GlRunnable}s on the GL thread, in the order they were posted.
 */
public interface GlHandler {

    /**
     * Draw work goes through here because GL calls are valid only on the thread that owns the
     * context.
     */
    void post(@NonNull GlRunnable runnable);
}
