/*
 * Each test writes a small zip into a JUnit temporary folder, opens it with ImageListZipContainer
 * and closes the container in a finally block, so the zip is released even when an assertion
 * fails. The first test reads the path list, the book built from it and entry contents. The second
 * expects getBook to throw CgvError with code 1007 for a zip that has no image entries.
 */
package com.talbeza.bookreader.container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.error.CgvError;

/**
 * An image-list zip opened as a book: its images in file-name order, other entries left out, the
 * reading direction and cover layout applied to the book.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ImageListZipContainerTest {

    /**
     * A fresh folder is created for each test and deleted after it, so file names can repeat
     * between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the entries in the given order. Each file entry holds its own name as UTF-8 bytes, so
     * a test can tell which entry openContent returned. A name ending in "/" becomes an empty
     * directory entry.
     */
    private File zip(String name, String... entries) throws IOException {
        File file = tmp.newFile(name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                if (!entry.endsWith("/")) {
                    out.write(entry.getBytes("UTF-8"));
                }
                out.closeEntry();
            }
        }
        return file;
    }

    @Test
    public void imageListZipOpensAsBookInFileNameOrder() throws Exception {
        // Sorting by full path would give "001.jpg", "a/003.jpeg", "b/002.PNG", because '0' < 'a'
        // < 'b'. The expected order differs from that, and upper-case ".PNG" and ".jpeg" both
        // count as images.
        File file = zip("pages.zip", "b/", "b/002.PNG", "a/003.jpeg", "001.jpg", "readme.txt", "jpg");
        ImageListZipContainer container = new ImageListZipContainer(file);
        try {
            // sorted by file name whatever the folder; the text file and the bare "jpg" are left out
            assertArrayEquals(new String[] {"001.jpg", "b/002.PNG", "a/003.jpeg"}, container.getPathList());
            // A plain image zip is expected to carry no publication metadata.
            assertNull(container.getPublication());

            // The direction is set before getBook, and the test expects the book to carry it
            // through isRtl.
            container.setPageProgressionDirection(PageProgressionDirection.RIGHT_TO_LEFT);
            Book book = container.getBook();
            assertEquals(3, book.getPageCount());
            // Page keys follow the sorted path list: index 1 is the second entry.
            assertEquals("b/002.PNG", book.getKey(1));
            assertTrue(book.isRtl());
            try (InputStream in = container.openContent("a/003.jpeg")) {
                // The bytes read back are the entry's own name, as the zip helper wrote them.
                assertEquals("a/003.jpeg", new String(in.readAllBytes(), "UTF-8"));
            }
            try {
                // A name that is not in the zip is expected to throw IOException rather than
                // return null.
                container.openContent("missing.jpg");
                fail();
            } catch (IOException expected) {
                // not in the zip
            }
        } finally {
            container.close();
        }
    }

    @Test
    public void zipWithoutImagesGivesNoBook() throws Exception {
        ImageListZipContainer container = new ImageListZipContainer(zip("empty.zip", "readme.txt"));
        try {
            assertEquals(0, container.getPathList().length);
            // With an empty path list getBook is expected to throw, so fail() is reached only if
            // it returns.
            container.getBook();
            fail();
        } catch (CgvError expected) {
            assertEquals(1007, expected.errorCode);
        } finally {
            container.close();
        }
    }
}
