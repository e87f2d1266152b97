/*
 * Three ways to fix a selection's bounds: none, clear or adjust.
 */
package jp.welvimex.android.mars.core.selection;

/**
 * テキスト選択範囲の修正方法を表す値。
 */
public enum SelectionBoundsFixBehavior {
    NONE,
    CLEAR,
    ADJUST,
}
