/*
 * Deferred task that asks the viewer core for one page image and hands the result to callback.
 */
package jp.welvimex.android.mars.core;

public class MarsView$3 implements Runnable {
    public ResultCallback callback;
    public int pageIndex;
    public String url;
    public MarsView marsView;

    public void run() {
        MarsView.getViewerCore(this.marsView).requestPageImage(this.pageIndex, this.url, this.callback);
    }
}
