package jp.welvimex.android.mars.core.selection;

/**
 * テキスト選択ハンドルの方向を表す値。
 */
public enum SelectionHandleDirection {

    /**
     * 左から右。
     */
    LeftToRight,

    /**
     * 右から左。
     */
    RightToLeft,

    /**
     * 不明。
     */
    Unknown,
}
