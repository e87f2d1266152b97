/*
 * Decodes a single string with readString and forwards it to onReport on each listener in the
 * core's feedbackListeners, then returns true.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;
import java.util.Iterator;

public class ViewerCore$13 implements ViewerCore.MessageHandler {
    public final ViewerCore core;

    public ViewerCore$13(ViewerCore viewerCore) {
        this.core = viewerCore;
    }

    @Override
    public boolean handleMessage(DataInput dataInput) {
        String text = this.core.readString(dataInput);
        Iterator it = this.core.feedbackListeners.iterator();
        while (it.hasNext()) {
            ((ViewerFeedbackListener) it.next()).onReport(text);
        }
        return true;
    }
}
