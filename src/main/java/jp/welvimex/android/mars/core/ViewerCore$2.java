/*
 * Handles a critical failure: it calls clearError on the core's OPF and nav error handlers, then
 * calls onCriticalFailure on every state listener. The payload is not read.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;

public class ViewerCore$2 implements ViewerCore.MessageHandler {
    public final ViewerCore core;

    public ViewerCore$2(ViewerCore viewerCore) {
        this.core = viewerCore;
    }

    @Override
    public boolean handleMessage(DataInput dataInput) {
        this.core.internalOpfErrorHandler.clearError();
        this.core.internalNavErrorHandler.clearError();
        for (ViewerStateListener viewerStateListener : this.core.stateListeners) {
            viewerStateListener.onCriticalFailure();
        }
        return true;
    }
}
