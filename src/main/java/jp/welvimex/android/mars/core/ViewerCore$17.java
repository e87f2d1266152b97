/*
 * Completes a text request. An int id selects a TextReceiver from the core's textReceivers, and a
 * status byte then decides the outcome: on success a string follows and goes to onGotText,
 * otherwise onFailGettingText is called and nothing more is read.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;
import java.io.IOException;

public class ViewerCore$17 implements ViewerCore.MessageHandler {
    public final ViewerCore core;

    public ViewerCore$17(ViewerCore viewerCore) {
        this.core = viewerCore;
    }

    @Override
    public boolean handleMessage(DataInput dataInput) {
        try {
            int receiverId = dataInput.readInt();
            TextReceiver textReceiver = this.core.textReceivers.lookup(receiverId);
            // Only the byte value 1 counts as success; 0, 2 or -1 all take the failure branch.
            boolean succeeded = dataInput.readByte() == 1;
            if (succeeded) {
                textReceiver.onGotText(this.core.readString(dataInput));
            } else {
                textReceiver.onFailGettingText();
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
