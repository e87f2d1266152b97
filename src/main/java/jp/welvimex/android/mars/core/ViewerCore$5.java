/*
 * Stores a fresh GraphicsContextImpl on the core, replacing any earlier one even when no renderer
 * is set. When a renderer is set, it renders into the new context and then calls putEndCommand.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;

public class ViewerCore$5 implements ViewerCore.MessageHandler {
    public final ViewerCore core;

    public ViewerCore$5(ViewerCore viewerCore) {
        this.core = viewerCore;
    }

    @Override
    public boolean handleMessage(DataInput dataInput) {
        this.core.graphicsContext = this.core.new GraphicsContextImpl();
        if (this.core.renderer != null) {
            this.core.renderer.render(this.core.graphicsContext);
            this.core.putEndCommand();
        }
        return true;
    }
}
