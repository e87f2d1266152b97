/*
 * Lists three cull modes to choose from: NONE, CW and CCW.
 */
package jp.welvimex.android.mars.core;

public enum CullMode {
    NONE,
    CW,
    CCW,
}
