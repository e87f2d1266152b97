/*
 * Drawing contract: initialize, render into a GraphicsContext, expose a RenderingSignal, dispose.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

public interface Renderer {

    void initialize();

    @NonNull RenderingSignal getRenderingSignal();

    void render(@NonNull GraphicsContext g);

    void dispose();
}
