/*
 * Decodes an int index followed by a boolean flag, then passes both to onStateChanged on every
 * registered feedback listener and returns true. The two values are read once, before the loop, so
 * all listeners receive the same pair. An IOException from either read is rethrown unchecked by
 * sneakyThrow, so it escapes handleMessage without being declared.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;
import java.io.IOException;
import java.util.Iterator;

public class ViewerCore$10 implements ViewerCore.MessageHandler {
    public final ViewerCore core;

    public ViewerCore$10(ViewerCore viewerCore) {
        this.core = viewerCore;
    }

    @Override
    public boolean handleMessage(DataInput dataInput) {
        try {
            int index = dataInput.readInt();
            boolean flag = dataInput.readBoolean();
            Iterator it = this.core.feedbackListeners.iterator();
            while (it.hasNext()) {
                ((ViewerFeedbackListener) it.next()).onStateChanged(index, flag);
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
