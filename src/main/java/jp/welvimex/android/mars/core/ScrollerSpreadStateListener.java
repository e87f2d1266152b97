/*
 * Paired start and finish callbacks for scrolling and for spreading.
 */
package jp.welvimex.android.mars.core;

public interface ScrollerSpreadStateListener {

    void onScrollStarted();

    void onScrollFinished();

    void onSpreadStarted();

    void onSpreadFinished();
}
