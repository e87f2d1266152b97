/*
 * Reads one string and broadcasts it to every feedback listener through onMessage, then returns
 * true; the string is read once and shared by all listeners.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;

public class ViewerCore$18 implements ViewerCore.MessageHandler {
    public final ViewerCore core;

    public ViewerCore$18(ViewerCore viewerCore) {
        this.core = viewerCore;
    }

    @Override
    public boolean handleMessage(DataInput dataInput) {
        String text = this.core.readString(dataInput);
        for (ViewerFeedbackListener viewerFeedbackListener : this.core.feedbackListeners) {
            viewerFeedbackListener.onMessage(text);
        }
        return true;
    }
}
