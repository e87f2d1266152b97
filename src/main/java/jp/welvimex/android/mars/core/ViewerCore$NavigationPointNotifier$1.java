/*
 * Writes one command into the core's command buffer: the opcode byte 28, followed by the int
 * position held in this Runnable, in that order.
 */
package jp.welvimex.android.mars.core;

public class ViewerCore$NavigationPointNotifier$1 implements Runnable {
    public final ViewerCore.NavigationPointNotifier notifier;
    public final int position;

    public ViewerCore$NavigationPointNotifier$1(ViewerCore.NavigationPointNotifier navigationPointNotifier, int position) {
        this.notifier = navigationPointNotifier;
        this.position = position;
    }

    @Override
    public void run() {
        this.notifier.core.commandBuffer.put((byte) 28);
        this.notifier.core.commandBuffer.putInt(this.position);
    }
}
