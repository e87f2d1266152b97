/*
 * Builds small EPUB 3 files as zip archives in a temporary folder and opens them through
 * EpubLoader and EpubBook. It checks metadata, page count, reading direction, navigation, spread
 * layout, non-linear page handling and an error for a missing rendition. The put helpers write one
 * entry each. putPackage writes the mimetype, the container and the start of OEBPS/content.opf,
 * and each caller supplies the rest of the package. open hands a ZipFile straight to the loader's
 * field and chooses how non-linear spine items are treated; each test closes the loader itself.
 */
package jp.welvimex.android.chogazo.core.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import jp.welvimex.android.chogazo.core.SheetItem;
import jp.welvimex.android.chogazo.core.SheetLayout;
import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.mars.core.util.Size;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EpubBookTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Encodes a blank RGB image of the given size as PNG bytes; pages differ only in width, so a
     * loaded size shows which page was read.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Each entry is closed before the next putNextEntry, so every call leaves the stream ready for
     * another entry.
     */
    private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        put(zip, name, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The mimetype, the container pointing at OEBPS/content.opf, and that package document (its metadata's inside and the rest). */
    private static void putPackage(ZipOutputStream zip, String opfBody) throws Exception {
        // The mimetype goes in first, as the EPUB container format expects of its first entry.
        put(zip, "mimetype", "application/epub+zip");
        put(zip, "META-INF/container.xml",
                "<?xml version=\"1.0\"?><container version=\"1.0\""
                + " xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                + "<rootfile full-path=\"OEBPS/content.opf\""
                + " media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
        // The package element is left open after the metadata start tag, so opfBody must close
        // metadata and supply the manifest, the spine and the closing package tag.
        put(zip, "OEBPS/content.opf",
                "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\""
                + " version=\"3.0\" prefix=\"rendition: http://www.idpf.org/vocab/rendition/#\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">" + opfBody);
    }

    /**
     * A right-to-left comic of four image pages: a cover alone (centre), two pages of a spread,
     * then a non-linear page; and a navigation document with a chapter and a sub-chapter.
     */
    private File writeEpub() throws Exception {
        // TemporaryFolder.newFile throws if the name already exists, so each test calls writeEpub
        // at most once.
        File file = folder.newFile("comic.epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The spread is "landscape" and the spine runs rtl: p0 is centred, p1 is on the right,
            // p2 is on the left, and p3 is non-linear with no spread property.
            putPackage(zip, "<dc:title>Test Comic</dc:title><dc:creator>A. Writer</dc:creator>"
                    + "<meta property=\"rendition:spread\">landscape</meta></metadata>"
                    + "<manifest>"
                    + "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\""
                    + " properties=\"nav\"/>"
                    + "<item id=\"p0\" href=\"img/p0.png\" media-type=\"image/png\"/>"
                    + "<item id=\"p1\" href=\"img/p1.png\" media-type=\"image/png\"/>"
                    + "<item id=\"p2\" href=\"img/p2.png\" media-type=\"image/png\"/>"
                    + "<item id=\"p3\" href=\"img/p3.png\" media-type=\"image/png\"/>"
                    + "</manifest><spine page-progression-direction=\"rtl\">"
                    + "<itemref idref=\"p0\" properties=\"rendition:page-spread-center\"/>"
                    + "<itemref idref=\"p1\" properties=\"page-spread-right\"/>"
                    + "<itemref idref=\"p2\" properties=\"page-spread-left\"/>"
                    + "<itemref idref=\"p3\" linear=\"no\"/>"
                    + "</spine></package>");
            // The nav holds three links, the cover, a chapter and a scene nested under it, and the
            // test expects three nav items, so nested entries count alongside top-level ones.
            put(zip, "OEBPS/nav.xhtml",
                    "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\""
                    + " xmlns:epub=\"http://www.idpf.org/2007/ops\"><body>"
                    + "<nav epub:type=\"toc\"><ol><li><a href=\"img/p0.png\">Cover</a></li>"
                    + "<li><a href=\"img/p1.png\">Chapter 1</a><ol>"
                    + "<li><a href=\"img/p2.png\">Scene 2</a></li></ol></li></ol></nav>"
                    + "</body></html>");
            for (int i = 0; i < 4; i++) {
                // Page i is (60 + i) x 80 pixels, so page 1 is 61 wide.
                put(zip, "OEBPS/img/p" + i + ".png", png(60 + i, 80));
            }
        }
        return file;
    }

    private EpubBook open(File file, EpubBook.NonLinearSpineItemMode mode) throws Exception {
        EpubLoader loader = new EpubLoader();
        loader.zipFile = new ZipFile(file);
        return new EpubBook(loader, new EpubBookParams.Builder()
                .setNonLinearSpineItemMode(mode).build());
    }

    @Test
    public void epubGivesPagesProgressionSpreadsAndNavigation() throws Exception {
        EpubBook book = open(writeEpub(), EpubBook.NonLinearSpineItemMode.SHOWN_AS_NORMAL_PAGES);

        assertEquals("Test Comic", book.getTitle());
        assertEquals("A. Writer", book.getAuthor());
        assertEquals(4, book.getPageCount());
        assertTrue(book.isRtl());
        assertEquals(3, book.getNavItems().size());

        // Each page's key leads the loader to its image.
        Size size = book.getLoader().loadSize(book.getKey(1));
        // A width of 61 matches only p1.png, showing that the key of page 1 reached that image.
        assertEquals(61, size.width);
        assertEquals(80, size.height);

        // Cover alone, then the right and left pages as one spread (right first), then the last
        // page on the right of the next spread.
        List<SheetItem> sheets = book.createSheetItems();
        // Trace: p0 sits centred on sheet 0; p1 on the right and p2 on the left share sheet 1; p3
        // opens sheet 2 on the right, the first side in a right-to-left book. So index is the
        // sheet number and not the page number.
        assertEquals(4, sheets.size());
        assertEquals(SheetLayout.CENTER, sheets.get(0).layout);
        assertEquals(0, sheets.get(0).index);
        assertEquals(SheetLayout.RIGHT, sheets.get(1).layout);
        assertEquals(SheetLayout.LEFT, sheets.get(2).layout);
        assertEquals(1, sheets.get(1).index);
        assertEquals(1, sheets.get(2).index);
        assertEquals(SheetLayout.RIGHT, sheets.get(3).layout);
        assertEquals(2, sheets.get(3).index);
        book.getLoader().close();
    }

    /**
     * A right-to-left comic whose first page is set on the left and whose next two pages carry no
     * page-spread property: those two start a new spread on its right side and fill it.
     */
    @Test
    public void pagesWithoutSpreadStartNewSpreadOnFirstSide() throws Exception {
        // A different name from writeEpub's, so both files can live in the same temporary folder.
        File file = folder.newFile("left-first.epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            putPackage(zip, "<dc:title>Left First</dc:title>"
                    + "<meta property=\"rendition:spread\">landscape</meta></metadata>"
                    + "<manifest>"
                    + "<item id=\"p0\" href=\"img/p0.png\" media-type=\"image/png\"/>"
                    + "<item id=\"p1\" href=\"img/p1.png\" media-type=\"image/png\"/>"
                    + "<item id=\"p2\" href=\"img/p2.png\" media-type=\"image/png\"/>"
                    + "</manifest><spine page-progression-direction=\"rtl\">"
                    + "<itemref idref=\"p0\" properties=\"page-spread-left\"/>"
                    + "<itemref idref=\"p1\"/>"
                    + "<itemref idref=\"p2\"/>"
                    + "</spine></package>");
            for (int i = 0; i < 3; i++) {
                put(zip, "OEBPS/img/p" + i + ".png", png(60, 80));
            }
        }
        EpubBook book = open(file, EpubBook.NonLinearSpineItemMode.SHOWN_AS_NORMAL_PAGES);
        assertTrue(book.isRtl());

        // The left page alone, then the next two pages as one spread, right first.
        List<SheetItem> sheets = book.createSheetItems();
        // Trace: p0 is alone on the left of sheet 0; p1 then opens sheet 1 on its right, the first
        // side for rtl, and p2 fills its left, giving three items on two sheets.
        assertEquals(3, sheets.size());
        assertEquals(SheetLayout.LEFT, sheets.get(0).layout);
        assertEquals(0, sheets.get(0).index);
        assertEquals(SheetLayout.RIGHT, sheets.get(1).layout);
        assertEquals(SheetLayout.LEFT, sheets.get(2).layout);
        assertEquals(1, sheets.get(1).index);
        assertEquals(1, sheets.get(2).index);
        book.getLoader().close();
    }

    @Test
    public void hiddenNonLinearItemsAndBrokenPackages() throws Exception {
        File file = writeEpub();
        // HIDDEN drops the non-linear p3, leaving 3 of the 4 spine items as pages.
        EpubBook hidden = open(file, EpubBook.NonLinearSpineItemMode.HIDDEN);
        assertEquals(3, hidden.getPageCount());
        hidden.getLoader().close();

        // A rendition that is not in the container.
        EpubLoader loader = new EpubLoader();
        // A new loader on the same file, because the previous one was closed.
        loader.zipFile = new ZipFile(file);
        try {
            // Rendition index 1 asks for a second rootfile but the container lists only one, so
            // construction must throw CgvError with code 3001; fail() catches the case where it
            // returns.
            new EpubBook(loader, new EpubBookParams.Builder().setRenditionIndex(1).build());
            fail();
        } catch (CgvError e) {
            assertEquals(3001, e.errorCode);
        }
        loader.close();
    }
}
