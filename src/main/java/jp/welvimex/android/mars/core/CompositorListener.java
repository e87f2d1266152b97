/*
 * Callback notified when rendering starts and again when it finishes.
 */
package jp.welvimex.android.mars.core;

@UsedByNative
public interface CompositorListener {
    void onStartRendering();

    void onFinishRendering();
}
