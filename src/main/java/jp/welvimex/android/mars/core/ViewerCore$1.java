/*
 * Reads nothing from the message and returns false; it is the only handler among these that does
 * not return true.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;

public class ViewerCore$1 implements ViewerCore.MessageHandler {
    public ViewerCore$1(ViewerCore viewerCore) {
    }

    @Override
    public boolean handleMessage(DataInput dataInput) {
        return false;
    }
}
