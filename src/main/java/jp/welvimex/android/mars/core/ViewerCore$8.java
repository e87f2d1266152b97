/*
 * Decodes two reading position identifiers for a request id and hands them to every state
 * listener. After the int id come exactly two slots, each starting with a boolean presence flag. A
 * present slot holds an int index, an int position and three strings; these give a filled
 * ReadingPositionIdentifier with a CssSelectorContainer built from index and selector. An absent
 * slot reads nothing more and gives an empty identifier.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class ViewerCore$8 implements ViewerCore.MessageHandler {
    public final ViewerCore core;

    public ViewerCore$8(ViewerCore viewerCore) {
        this.core = viewerCore;
    }

    @Override
    public boolean handleMessage(DataInput dataInput) {
        try {
            int id = dataInput.readInt();
            ArrayList arrayList = new ArrayList();
            // The list always holds two entries in slot order, so flags false then true produce an
            // empty identifier followed by a filled one.
            for (int i = 0; i < 2; i++) {
                if (dataInput.readBoolean()) {
                    int index = dataInput.readInt();
                    int position = dataInput.readInt();
                    String selector = this.core.readString(dataInput);
                    String label = this.core.readString(dataInput);
                    String detail = this.core.readString(dataInput);
                    Object[] args = {index, position, selector, label, detail};
                    MarsView.CssSelectorContainer cssSelectorContainer = new MarsView.CssSelectorContainer(index, selector);
                    arrayList.add(new ReadingPositionIdentifier(index, position, selector, label, detail, cssSelectorContainer));
                } else {
                    arrayList.add(new ReadingPositionIdentifier());
                }
            }
            Iterator it = this.core.stateListeners.iterator();
            while (it.hasNext()) {
                ((ViewerStateListener) it.next()).onReceiveReadingPositionIds(id, arrayList);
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
