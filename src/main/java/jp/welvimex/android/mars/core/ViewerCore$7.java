/*
 * Finishes a book load. The first boolean sets the core's page progression: true means
 * LEFT_TO_RIGHT and false means RIGHT_TO_LEFT. Next, each of the OPF and nav error handlers whose
 * errorOccurred is set is cleared, and the error is reported to every error listener as
 * EPUB_BROKEN_OPF or EPUB_BROKEN_NAV.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;
import java.io.IOException;
import java.util.Iterator;

import jp.welvimex.android.mars.core.epub.PageProgression;

public class ViewerCore$7 implements ViewerCore.MessageHandler {
    public final ViewerCore core;

    public ViewerCore$7(ViewerCore viewerCore) {
        this.core = viewerCore;
    }

    @Override
    public boolean handleMessage(DataInput dataInput) {
        try {
            this.core.pageProgression = dataInput.readBoolean() ? PageProgression.LEFT_TO_RIGHT : PageProgression.RIGHT_TO_LEFT;
            ViewerCore.InternalOpfErrorHandler internalOpfErrorHandler = this.core.internalOpfErrorHandler;
            // If both handlers have errors, each error listener receives two onError calls, the
            // OPF error first and then the nav error.
            if (internalOpfErrorHandler.errorOccurred) {
                internalOpfErrorHandler.clearError();
                Iterator it = this.core.errorListeners.iterator();
                while (it.hasNext()) {
                    ((ViewerErrorListener) it.next()).onError(new ViewerError(ViewerError.ErrorCodeType.EPUB_BROKEN_OPF));
                }
            }
            ViewerCore.InternalNavErrorHandler internalNavErrorHandler = this.core.internalNavErrorHandler;
            if (internalNavErrorHandler.errorOccurred) {
                internalNavErrorHandler.clearError();
                Iterator it2 = this.core.errorListeners.iterator();
                while (it2.hasNext()) {
                    ((ViewerErrorListener) it2.next()).onError(new ViewerError(ViewerError.ErrorCodeType.EPUB_BROKEN_NAV));
                }
            }
            // State listeners are notified last, so any broken-OPF or broken-nav error has already
            // gone to the error listeners by the time onLoadBook fires.
            Iterator it3 = this.core.stateListeners.iterator();
            while (it3.hasNext()) {
                ((ViewerStateListener) it3.next()).onLoadBook();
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
