/*
 * Factory that produces a new DocumentLoader each time a PDF needs to be opened or reopened.
 */
package jp.welvimex.android.chogazo.core.pdf;

import java.io.IOException;

import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.pdfium.DocumentLoader;

public interface DocumentLoaderCreator {
    DocumentLoader createLoader() throws CgvError, IOException;
}
