/*
 * Single callback that the vsync handler calls on each registered listener.
 */
package jp.welvimex.android.mars.core;

public interface ViewerVsyncRequestListener {
    void onVsyncRequested();
}
