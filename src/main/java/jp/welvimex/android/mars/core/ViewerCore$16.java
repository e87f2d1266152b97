/*
 * Accepts any message without reading its payload, changes nothing and returns true.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;

public class ViewerCore$16 implements ViewerCore.MessageHandler {
    public ViewerCore$16(ViewerCore viewerCore) {
    }

    @Override
    public boolean handleMessage(DataInput dataInput) {
        return true;
    }
}
