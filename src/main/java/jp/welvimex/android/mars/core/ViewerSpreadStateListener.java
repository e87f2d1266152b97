/*
 * Callback interface with two no-argument notifications, onSpreadStart and onSpreadEnd.
 */
package jp.welvimex.android.mars.core;

public interface ViewerSpreadStateListener {
    void onSpreadEnd();

    void onSpreadStart();
}
