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

    /** Audio starts by itself. */
    public boolean audioAutoplay;

    /** Audio plays again from the start when it ends. */
    public boolean audioLoop;

    /** Audio plays without sound. */
    public boolean audioMuted;

    /** Video starts by itself. */
    public boolean videoAutoplay;

    /** Video plays again from the start when it ends. */
    public boolean videoLoop;

    /** Video plays without sound. */
    public boolean videoMuted;
}
