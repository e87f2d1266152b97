/*
 * Runs a wrapped command-writing Runnable against the core's command buffer and then calls
 * loadBytecode. Nothing happens if the core has no native context. The buffer position is saved
 * before the first attempt and passed to growCommandBuffer after each BufferOverflowException. The
 * wrapped Runnable is then run again in full, so it must tolerate being repeated.
 */
package jp.welvimex.android.mars.core;

import java.nio.BufferOverflowException;

public class ViewerCore$27 implements Runnable {
    public final ViewerCore core;
    public final Runnable runnable;

    public ViewerCore$27(ViewerCore viewerCore, Runnable runnable) {
        this.core = viewerCore;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        if (this.core.nativeContext == null) {
            return;
        }
        int position = this.core.commandBuffer.position();
        // Retries after growing the buffer whenever the command does not fit.
        while (true) {
            try {
                this.runnable.run();
                break;
            } catch (BufferOverflowException e) {
                this.core.growCommandBuffer(position);
            }
        }
        this.core.loadBytecode();
    }
}
