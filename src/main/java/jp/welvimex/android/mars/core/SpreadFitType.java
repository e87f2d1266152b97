package jp.welvimex.android.mars.core;

/**
 * スプレッドのフィッティングのタイプを表します。
 */
public enum SpreadFitType {

    /**
     * スプレッドをビューポート中央にフィッティングします。
     */
    CENTER,

    /**
     * スプレッドをビューポート幅にフィッティングします。
     */
    WIDTH,

    /**
     * スプレッドをビューポート高さにフィッティングします。
     */
    HEIGHT,

}
