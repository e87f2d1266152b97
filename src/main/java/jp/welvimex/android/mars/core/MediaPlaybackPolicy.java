package jp.welvimex.android.mars.core;

/**
 * メディア再生に関するポリシーを表します．
 */
public class MediaPlaybackPolicy {

    /**
     * インライン再生します．
     */
    public boolean inline;

    /**
     * 自動再生します．
     */
    public boolean autoPlay;

    /**
     * 無限ループ再生します．
     */
    public boolean loop;

    /**
     * バックグラウンド再生します．
     */
    public boolean background;

    /**
     * ミュートにして再生します．
     */
    public boolean muted;

    /**
     * コントロールを表示します．
     */
    public boolean controls;
}
