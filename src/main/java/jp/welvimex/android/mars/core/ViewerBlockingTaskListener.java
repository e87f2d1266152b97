/*
 * Notified when a blocking task starts and again when it finishes.
 */
package jp.welvimex.android.mars.core;

public interface ViewerBlockingTaskListener {
    /**
     * ブロッキングタスクが始まった際に呼ばれます。
     */
    void onBlockingTaskStarted();

    /**
     * ブロッキングタスクが終了した際に呼ばれます。
     */
    void onBlockingTaskFinished();
}
