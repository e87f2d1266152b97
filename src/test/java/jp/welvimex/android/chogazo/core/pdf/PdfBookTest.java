/*
 * Makes a two-page PDF with PDFBox and opens it through PdfLoader and PdfBook. It checks page
 * sizes, link hit testing, rendering, text search and refusal of missing, damaged and encrypted
 * files. openBook fills every field by hand: the path creator, the loader and its link cache, the
 * opened document, then one item per page with its key and cfi. search drives a PdfTextSearcher on
 * the calling thread through run() and collects results through its callback. Each test closes the
 * loader when done.
 */
package jp.welvimex.android.chogazo.core.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.welvimex.android.chogazo.core.BitmapLoader;
import jp.welvimex.android.chogazo.core.ClickableMap;
import jp.welvimex.android.chogazo.core.PageItem;
import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.mars.core.util.Size;
import jp.welvimex.android.pdfium.PdfTextSearchResult;
import jp.welvimex.android.pdfium.PdfTextSearcher;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PdfBookTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Page 1: 200 x 300 pt, the top half black, the text "Hello engines", a link to page 2 at
     * (20, 20)-(80, 60) pt from the top left and a web link below it. Page 2: 400 x 300 pt.
     */
    private File writePdf() throws Exception {
        File file = folder.newFile("book.pdf");
        try (PDDocument document = new PDDocument()) {
            PDPage first = new PDPage(new PDRectangle(200, 300));
            PDPage second = new PDPage(new PDRectangle(400, 300));
            document.addPage(first);
            document.addPage(second);
            try (PDPageContentStream content = new PDPageContentStream(document, first)) {
                content.setNonStrokingColor(0f, 0f, 0f);
                // PDF y grows upward, so the band from y 150 to 300 is the top half of the 300 pt
                // page.
                content.addRect(0, 150, 200, 150);
                content.fill();
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                content.newLineAtOffset(10, 100);
                content.showText("Hello engines");
                content.endText();
            }
            PDAnnotationLink toPage = new PDAnnotationLink();
            // Lower-left (20, 240), 60 x 40: y 240 to 280 from the bottom is y 20 to 60 from the
            // top of the 300 pt page, as in the method comment.
            toPage.setRectangle(new PDRectangle(20, 240, 60, 40));
            PDPageFitDestination destination = new PDPageFitDestination();
            destination.setPage(second);
            toPage.setDestination(destination);
            PDAnnotationLink toWeb = new PDAnnotationLink();
            // y 20 to 60 from the bottom is y 240 to 280 from the top, below the page link.
            toWeb.setRectangle(new PDRectangle(20, 20, 60, 40));
            PDActionURI uri = new PDActionURI();
            uri.setURI("https://example.com/more");
            toWeb.setAction(uri);
            // The annotations are attached before save, so they are written into the file.
            first.getAnnotations().add(toPage);
            first.getAnnotations().add(toWeb);
            document.save(file);
        }
        return file;
    }

    /** Assembles the book as its fields say: all of them set after construction. */
    private PdfBook openBook(File file) throws CgvError {
        // The creator and the link cache are set before createDocument runs, and the document must
        // exist before the loop reads its pageCount.
        PathDocumentLoaderCreator creator = new PathDocumentLoaderCreator();
        creator.path = file.getAbsolutePath();
        PdfLoader loader = new PdfLoader();
        loader.documentLoaderCreator = creator;
        loader.linkCache = new HashMap<>();
        loader.document = loader.createDocument();
        PdfBook book = new PdfBook();
        book.loader = loader;
        book.navItems = new ArrayList<>();
        book.items = new ArrayList<>();
        for (int i = 0; i < loader.document.pageCount; i++) {
            PdfItem item = new PdfItem();
            // Keys are the page indices as strings, "0" and "1"; loadSize, load and the internal
            // link path below all use them.
            item.key = String.valueOf(i);
            item.loader = loader;
            // The item and its cfi refer to each other.
            PdfItemCfi cfi = new PdfItemCfi();
            cfi.item = item;
            item.cfi = cfi;
            book.items.add(item);
        }
        return book;
    }

    @Test
    public void pdfOpensAsBookWithSizesLinksTextAndPixels() throws Exception {
        PdfBook book = openBook(writePdf());

        assertEquals(2, book.getPageCount());
        // 16 pixels per point.
        Size first = book.getLoader().loadSize("0");
        // 200 x 300 pt at 16 pixels per point gives 3200 x 4800.
        assertEquals(3200, first.width);
        assertEquals(4800, first.height);

        // Links in page pixels, from the top left: (20, 20)-(80, 60) pt leads to page index 1.
        ClickableMap map = book.items.get(0).getClickableMap();
        // Hit points are in page pixels, so points are scaled by 16; (50, 40) pt from the top lies
        // inside the 20 to 80 by 20 to 60 box, and "1" is the key of the second page.
        ClickableMap.HitTestResult internal = map.hitTest(50 * 16, 40 * 16);
        assertNotNull(internal);
        assertEquals("1", internal.getInternalPath());
        // (50, 260) pt from the top lies inside the web link's band from 240 to 280.
        ClickableMap.HitTestResult external = map.hitTest(50 * 16, 260 * 16);
        assertNotNull(external);
        assertEquals("https://example.com/more", external.getUri().toString());
        // (150, 150) pt lies outside both link boxes.
        assertNull(map.hitTest(150 * 16, 150 * 16));

        // The page is drawn: black above the middle, white below.
        BitmapLoader.LoadOptions options = new BitmapLoader.LoadOptions();
        // 100 x 150 is half of 200 x 300, so the aspect is kept; y 10 falls in the black top half
        // and y 140 in the white bottom half.
        options.width = 100;
        options.height = 150;
        Bitmap bitmap = book.getLoader().load("0", options, null);
        assertEquals(100, bitmap.getWidth());
        // Alpha is forced to opaque before comparing, so only the colour channels must be black;
        // the white check below needs a fully opaque white pixel.
        assertEquals(Color.BLACK, bitmap.getPixel(50, 10) | 0xFF000000);
        assertEquals(Color.WHITE, bitmap.getPixel(50, 140));

        book.getLoader().close();
    }

    @Test
    public void textSearchFindsMatchesOnlyOnTheirPage() throws Exception {
        PdfBook book = openBook(writePdf());
        // The range from 0 to 1 takes in the first page, and the upper-case query still matches
        // "Hello engines" once, so matching ignores case.
        assertEquals(1, search(book, "ENGINES", 0, 1).size());
        // Starting at page index 1 searches only the second page, which has no text, so the
        // lower-case query finds nothing.
        assertEquals(0, search(book, "engines", 1, 1).size());
        book.getLoader().close();
    }

    /**
     * Runs only createDocument and returns its CgvError code, or 0 if the document opened.
     */
    private static int openError(File file) {
        try {
            PathDocumentLoaderCreator creator = new PathDocumentLoaderCreator();
            creator.path = file.getAbsolutePath();
            PdfLoader loader = new PdfLoader();
            loader.documentLoaderCreator = creator;
            loader.createDocument();
            return 0;
        } catch (CgvError e) {
            return e.errorCode;
        }
    }

    @Test
    public void missingDamagedAndEncryptedPdfsAreRefused() throws Exception {
        // A path that was never created gives 5001.
        assertEquals(5001, openError(new File(folder.getRoot(), "absent.pdf")));

        File damaged = folder.newFile("damaged.pdf");
        // A bare header with no body gives 5002.
        java.nio.file.Files.write(damaged.toPath(), "%PDF-1.4 nothing else".getBytes("US-ASCII"));
        assertEquals(5002, openError(damaged));

        // Encrypted with an empty user password: PDFBox could open it, but nothing is decrypted.
        File encrypted = folder.newFile("encrypted.pdf");
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            // The owner password is "owner" and the user password is empty.
            document.protect(new org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy(
                    "owner", "", new org.apache.pdfbox.pdmodel.encryption.AccessPermission()));
            document.save(encrypted);
        }
        // 5004 is expected for the encrypted file even though its user password is empty.
        assertEquals(5004, openError(encrypted));
    }

    /**
     * run() works on the calling thread, so every callback has fired when it returns. The searcher
     * holds the document and the callback only through weak references, and the local variables
     * keep both reachable for the run.
     */
    private static List<PdfTextSearchResult> search(PdfBook book, String query, int from, int to) {
        final List<PdfTextSearchResult> found = new ArrayList<>();
        final List<PdfTextSearchResult[]> completed = new ArrayList<>();
        PdfTextSearcher.SearchCallback callback = new PdfTextSearcher.SearchCallback() {
            @Override
            public void onSearchStart(String q) {
            }

            @Override
            public boolean onResultFound(PdfTextSearchResult result) {
                found.add(result);
                return true;
            }

            @Override
            public void onSearchComplete(PdfTextSearchResult[] results) {
                completed.add(results);
            }
        };
        PdfTextSearcher searcher = new PdfTextSearcher();
        searcher.documentRef = new WeakReference<>(book.loader.document);
        searcher.callbackRef = new WeakReference<>(callback);
        searcher.query = query;
        searcher.startPage = from;
        searcher.endPage = to;
        searcher.contextLength = 5;
        searcher.results = new ArrayList<>();
        // After run there must be exactly one completion, its array must match the results found
        // one by one, and searcher.results must be empty.
        searcher.run();
        assertEquals(1, completed.size());
        assertEquals(found.size(), completed.get(0).length);
        assertTrue(searcher.results.isEmpty());
        return found;
    }
}
