/*
 * Reads a PDF file read-only through one RandomAccessFile, with its length cached when the loader
 * is built. Blocks are served by seeking and then reading. getBlock is synchronized because seek
 * and read share the file's single pointer.
 */
package jp.welvimex.android.pdfium;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a PDF document from a file path.
 */
public class SimpleDocumentLoader implements DocumentLoader {

    public final RandomAccessFile file;

    public final long length;

    /**
     * @throws IOException when the file cannot be opened
     */
    public SimpleDocumentLoader(@NonNull String path) throws IOException {
        file = new RandomAccessFile(path, "r");
        // The length is read once, so the loader does not see any later change to the file's size.
        length = file.length();
    }

    @Override
    public long getFileLength() {
        return length;
    }

    @Override
    public synchronized int getBlock(byte[] buffer, long position, int size) throws IOException {
        file.seek(position);
        int total = 0;
        // A read may return fewer bytes than asked, so this loops. At end of file it stops early,
        // so 100 bytes asked for 40 bytes before the end returns 40.
        while (total < size) {
            int read = file.read(buffer, total, size - total);
            if (read < 0) {
                break;
            }
            total += read;
        }
        return total;
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
