/*
 * Reads nothing from the message; every listener in the core's vsyncRequestListeners gets
 * onVsyncRequested, and the handler returns true.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;

public class ViewerCore$4 implements ViewerCore.MessageHandler {
    public final ViewerCore core;

    public ViewerCore$4(ViewerCore viewerCore) {
        this.core = viewerCore;
    }

    @Override
    public boolean handleMessage(DataInput dataInput) {
        for (ViewerVsyncRequestListener viewerVsyncRequestListener : this.core.vsyncRequestListeners) {
            viewerVsyncRequestListener.onVsyncRequested();
        }
        return true;
    }
}
