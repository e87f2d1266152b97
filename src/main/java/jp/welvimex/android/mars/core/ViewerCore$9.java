/*
 * Reads an int index and a boolean flag right away, then posts a task that calls onStatusChanged
 * on every feedback listener about 5 milliseconds later. The method returns true before any
 * listener runs. The listener set is iterated when the task runs, not when the message arrives.
 */
package jp.welvimex.android.mars.core;

import android.os.Handler;

import java.io.DataInput;
import java.io.IOException;
import java.util.Iterator;

public class ViewerCore$9 implements ViewerCore.MessageHandler {
    public final ViewerCore core;

    public ViewerCore$9(ViewerCore viewerCore) {
        this.core = viewerCore;
    }

    @Override
    public boolean handleMessage(DataInput dataInput) {
        try {
            final int index = dataInput.readInt();
            final boolean flag = dataInput.readBoolean();
            // The no-argument Handler binds to the calling thread's Looper, so this must run on a
            // thread that has one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Iterator it = ViewerCore$9.this.core.feedbackListeners.iterator();
                    while (it.hasNext()) {
                        ((ViewerFeedbackListener) it.next()).onStatusChanged(index, flag);
                    }
                }
            }, 5L);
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
