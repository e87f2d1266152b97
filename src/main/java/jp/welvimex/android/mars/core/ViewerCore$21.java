/*
 * Reads a listener id and a boolean flag, then looks up the matching PageJumpListener in the
 * core's pageJumpListeners. When one is found, it is passed with the flag to onPageJump on every
 * feedback listener. A null lookup ends handling early, but the method still returns true, so the
 * message counts as handled in both cases.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;
import java.io.IOException;
import java.util.Iterator;

public class ViewerCore$21 implements ViewerCore.MessageHandler {
    public final ViewerCore core;

    public ViewerCore$21(ViewerCore viewerCore) {
        this.core = viewerCore;
    }

    @Override
    public boolean handleMessage(DataInput dataInput) {
        try {
            int listenerId = dataInput.readInt();
            boolean flag = dataInput.readBoolean();
            PageJumpListener pageJumpListener = this.core.pageJumpListeners.lookup(listenerId);
            if (pageJumpListener == null) {
                return true;
            }
            Iterator it = this.core.feedbackListeners.iterator();
            while (it.hasNext()) {
                ((ViewerFeedbackListener) it.next()).onPageJump(pageJumpListener, flag);
            }
            return true;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
