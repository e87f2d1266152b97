package jp.welvimex.android.mars.core;

/**
 * 画面の向きを表します．
 */
public enum ScreenOrientation {

    /**
     * 縦向きを表します．
     */
    PORTRAIT,

    /**
     * 横向きを表します．
     */
    LANDSCAPE
}
