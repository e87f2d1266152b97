/*
 * The three outcomes a Renderer reports through getRenderingSignal.
 */
package jp.welvimex.android.mars.core;

public enum RenderingSignal {

    PASS,

    RESTART,

    CANCEL
}
