/*
 * Reads two ints, first and then second, and passes them in that order to the core's
 * navigationPointNotifier through notifyResult, returning true. No listeners are called here. A
 * failed read escapes as an undeclared IOException through sneakyThrow.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;
import java.io.IOException;

public class ViewerCore$15 implements ViewerCore.MessageHandler {
    public final ViewerCore core;

    public ViewerCore$15(ViewerCore viewerCore) {
        this.core = viewerCore;
    }

    @Override
    public boolean handleMessage(DataInput dataInput) {
        try {
            int first = dataInput.readInt();
            int second = dataInput.readInt();
            this.core.navigationPointNotifier.notifyResult(first, second);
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
