/*
 * Single callback that reports whether a page jump actually moved.
 */
package jp.welvimex.android.mars.core;

/**
 * MarsView から呼び出しが行われるページジャンプ完了リスナーです。
 */
@SuppressWarnings("unused")
public interface PageJumpListener {
    void onJumpToPageFinished(boolean jumped);
}
