/*
 * Listener that, once a book has loaded, applies the stored initial reference, marks the viewer
 * ready and runs the actions that were queued before it was ready.
 */
package jp.welvimex.android.mars.core;

import java.util.ArrayList;
import java.util.Iterator;

public class MarsView$2 extends SimpleViewerStateListener {
    public final MarsView.InitialReference initialReference;
    public final MarsView marsView;

    @Override
    public void onLoadBook() {
        MarsView.setRestoringInitialReference(this.marsView, true);
        // Removing itself first keeps this from running again on a later load.
        this.marsView.removeStateListener(this);
        MarsView.applyInitialReference(this.marsView, this.initialReference, false);
        MarsView.getViewerCore(this.marsView).loadBytecode();
        MarsView.setViewerReady(this.marsView, true);
        // The list is copied and then cleared, so actions queued while these run go to the live
        // list and wait for a later drain.
        ArrayList<Runnable> pendingActions = new ArrayList<>(MarsView.getPendingActions(this.marsView));
        MarsView.getPendingActions(this.marsView).clear();
        Iterator it = pendingActions.iterator();
        while (it.hasNext()) {
            ((Runnable) it.next()).run();
        }
    }

    public MarsView$2(MarsView marsView, MarsView.InitialReference initialReference) {
        this.marsView = marsView;
        this.initialReference = initialReference;
    }
}
