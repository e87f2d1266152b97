/*
 * Reads an int index and then a string, and passes the pair to onIndexedText on every feedback
 * listener before returning true. IOException from the int read is rethrown unchecked through
 * sneakyThrow.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;
import java.io.IOException;
import java.util.Iterator;

public class ViewerCore$19 implements ViewerCore.MessageHandler {
    public final ViewerCore core;

    public ViewerCore$19(ViewerCore viewerCore) {
        this.core = viewerCore;
    }

    @Override
    public boolean handleMessage(DataInput dataInput) {
        try {
            int index = dataInput.readInt();
            // The string follows the index in the payload, so these two reads must stay in this
            // order or the text would be decoded from the index bytes.
            String text = this.core.readString(dataInput);
            Iterator it = this.core.feedbackListeners.iterator();
            while (it.hasNext()) {
                ((ViewerFeedbackListener) it.next()).onIndexedText(index, text);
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
