package jp.welvimex.android.mars.core;

/**
 * フォント割り当て時に使用する文字種別を表します。
 */
public enum FontAssignment {
    /**
     * 標準
     */
    STANDARD,
    /**
     * 明朝
     */
    SERIF,
    /**
     * ゴシック体
     */
    SANS_SERIF,
    /**
     * 草書体
     */
    CURSIVE,
    /**
     * 装飾体
     */
    FANTASY,
    /**
     * 等幅
     */
    FIXED,
}
