package jp.welvimex.android.mars.core.selection;

/**
 * テキスト選択のエッジ。
 */
public enum SelectionEdge {

    /**
     * アンカーエッジ。
     */
    ANCHOR,

    /**
     * フォーカスエッジ。
     */
    FOCUS
}
