/*
 * Names three synthesis options; how each is applied depends on the code that reads them.
 */
package jp.welvimex.android.mars.core;

public enum SynthesisType {
    FILL_EACH_HALF,
    EQUAL_SCALE,
    JOIN_CENTER,
}
