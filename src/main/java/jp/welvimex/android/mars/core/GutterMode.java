package jp.welvimex.android.mars.core;

/**
 * gutter描画方式を表します。
 */
public enum GutterMode {
    /**
     * gutterを描画しません
     */
    NONE,
    /**
     * スプレッドの状態に応じてgutterを描画します
     */
    SHOW_IF_BOTH_REFLOWABLE,
    /**
     * 読み込み済みのスプレッドに常にgutterを描画します
     */
    SHOW,
}
