/*
 * Carries no payload: each feedback listener's onEvent is called once, and true is returned
 * without reading from the input.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;

public class ViewerCore$14 implements ViewerCore.MessageHandler {
    public final ViewerCore core;

    public ViewerCore$14(ViewerCore viewerCore) {
        this.core = viewerCore;
    }

    @Override
    public boolean handleMessage(DataInput dataInput) {
        for (ViewerFeedbackListener viewerFeedbackListener : this.core.feedbackListeners) {
            viewerFeedbackListener.onEvent();
        }
        return true;
    }
}
