package jp.welvimex.android.mars.core;

import androidx.annotation.Nullable;

/**
 * Listener may be cleared by passing null.
 */
public interface Compositor {
    void render();
    void setOptions(int width);
    void destroy();
    void setListener(@Nullable CompositorListener listener);

    /** Adds spread index (0 to 2) to what the compositor draws. */
    void attachSpread(int index);
}
