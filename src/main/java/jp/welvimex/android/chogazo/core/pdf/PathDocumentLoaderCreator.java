/*
 * Creates a DocumentLoader that reads the PDF at path, which must be set before createLoader is
 * called.
 */
package jp.welvimex.android.chogazo.core.pdf;

import java.io.IOException;

import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.util.CgvLog;
import jp.welvimex.android.pdfium.DocumentLoader;
import jp.welvimex.android.pdfium.SimpleDocumentLoader;

public class PathDocumentLoaderCreator implements DocumentLoaderCreator {
    public String path;

    @Override
    public DocumentLoader createLoader() throws CgvError {
        try {
            return new SimpleDocumentLoader(this.path);

        } catch (IOException e) {
            // An IOException while opening is logged and rethrown as a CgvError with the
            // temporary-error code.
            CgvLog.logSuppressed(e);
            throw new CgvError(CgvError.ERROR_CODE_NETO_TEMPORARY, null);
        }
    }
}
