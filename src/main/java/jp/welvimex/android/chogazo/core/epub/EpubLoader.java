/*
 * Serves EPUB entries from the zip archive held in the public zipFile field, which must be set
 * before getInputStream is called. A path with no matching entry yields null rather than an
 * exception.
 */
package jp.welvimex.android.chogazo.core.epub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * EPUBローダクラス
 */
public class EpubLoader extends AbstractEpubLoader {

    public ZipFile zipFile;

    @Override
    public void close() throws IOException {
        // clearCache runs in finally, so the cache is dropped even when closing the archive
        // throws.
        try {
            if (zipFile != null) {
                zipFile.close();
            }
        } finally {
            clearCache();
        }
    }

    @Nullable
    @Override
    public InputStream getInputStream(@NonNull String path) throws IOException {
        ZipEntry entry = zipFile.getEntry(path);
        if (entry != null) {
            return zipFile.getInputStream(entry);
        }

        return null;
    }
}
