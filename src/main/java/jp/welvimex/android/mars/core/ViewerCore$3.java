/*
 * Reads an int error code and gives each error listener its own new ViewerError, built from
 * ErrorCodeType.fromCode. Codes with no matching constant become OTHER_ERROR. Because fromCode is
 * called inside the loop, a code of 0 throws IllegalArgumentException only when at least one
 * listener is registered.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;
import java.io.IOException;
import java.util.Iterator;

public class ViewerCore$3 implements ViewerCore.MessageHandler {
    public final ViewerCore core;

    public ViewerCore$3(ViewerCore viewerCore) {
        this.core = viewerCore;
    }

    @Override
    public boolean handleMessage(DataInput dataInput) {
        try {
            int code = dataInput.readInt();
            Iterator it = this.core.errorListeners.iterator();
            while (it.hasNext()) {
                ((ViewerErrorListener) it.next()).onError(new ViewerError(ViewerError.ErrorCodeType.fromCode(code)));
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
