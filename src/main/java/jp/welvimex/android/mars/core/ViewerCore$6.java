/*
 * Re-renders into the existing graphics context without creating a new one. The message is ignored
 * unless both renderer and graphicsContext are non-null, and no end command is added.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;

public class ViewerCore$6 implements ViewerCore.MessageHandler {
    public final ViewerCore core;

    public ViewerCore$6(ViewerCore viewerCore) {
        this.core = viewerCore;
    }

    @Override
    public boolean handleMessage(DataInput dataInput) {
        if (this.core.renderer != null && this.core.graphicsContext != null) {
            this.core.renderer.render(this.core.graphicsContext);
        }
        return true;
    }
}
