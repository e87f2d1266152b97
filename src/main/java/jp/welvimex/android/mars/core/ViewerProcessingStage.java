/*
 * Six processing stage constants, declared in order from BLANK to IDLE.
 */
package jp.welvimex.android.mars.core;

public enum ViewerProcessingStage {
    BLANK,
    LOADING,
    INTERNAL_BUSY,
    FORMATTING,
    COUNTING,
    IDLE
}
