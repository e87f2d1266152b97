/*
 * Builds EPUB zips from string constants in a temporary folder, opens them with
 * ReflowableEpubZipContainer or FixedLayoutEpubZipContainer, and asserts what each container
 * exposes through its EpubPublication. The reflowable book carries both a nav document and an NCX,
 * so both navigation paths are read from one file. The fixed-layout book carries spread and layout
 * settings at package and itemref level. Two broken zips check that a missing container.xml, or a
 * preview id no rootfile carries, yields no publication instead of an exception. Each test closes
 * its container in a finally block.
 */
package com.talbeza.bookreader.container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * EPUB zips, reflowable and fixed layout, opened into their containers as ReaderActivity does:
 * metadata, spine, navigation (nav document and NCX), page progression and rendition spread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EpubZipContainerTest {

    /**
     * A fresh directory per test that JUnit removes afterwards; zip() writes into files created
     * here.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Points at OEBPS/content.opf, so the paths the publication reports are resolved against
     * OEBPS/; for example, the nav.xhtml href becomes OEBPS/nav.xhtml.
     */
    static final String CONTAINER_XML =
            "<?xml version=\"1.0\"?>\n"
            + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
            + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
            + "</rootfiles></container>";

    /**
     * Reflowable package: the title is padded with spaces that the assertions expect trimmed, the
     * spine runs right to left, names the NCX through its toc attribute and marks the note item
     * linear=no, and the cover is the manifest item with the cover-image property.
     */
    static final String REFLOWABLE_OPF =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">"
            + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
            + "<dc:identifier id=\"id\">urn:uuid:1</dc:identifier>"
            + "<dc:title> Night Train </dc:title><dc:creator>A. Writer</dc:creator><dc:creator>B. Painter</dc:creator>"
            + "<dc:language>ja</dc:language><dc:date>2012-03-04</dc:date>"
            + "</metadata>"
            + "<manifest>"
            + "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
            + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
            + "<item id=\"cover\" href=\"images/cover.png\" media-type=\"image/png\" properties=\"cover-image\"/>"
            + "<item id=\"c1\" href=\"text/ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
            + "<item id=\"c2\" href=\"text/ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
            + "<item id=\"note\" href=\"text/note.xhtml\" media-type=\"application/xhtml+xml\"/>"
            + "</manifest>"
            + "<spine toc=\"ncx\" page-progression-direction=\"rtl\">"
            + "<itemref idref=\"c1\"/><itemref idref=\"c2\"/><itemref idref=\"note\" linear=\"no\"/>"
            + "</spine></package>";

    /**
     * The toc's second entry is nested, and its captions hold a newline with spaces and a b
     * element, which the assertions expect collapsed and stripped. A separate landmarks nav with
     * the hidden attribute gives the publication a second navigation list.
     */
    static final String NAV =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><body>"
            + "<nav epub:type=\"toc\"><h1>Contents</h1><ol>"
            + "<li><a href=\"text/ch1.xhtml\">Chapter\n  One</a>"
            + "<ol><li><a href=\"text/ch1.xhtml#s2\">Section <b>Two</b></a></li></ol></li>"
            + "<li><a href=\"text/ch2.xhtml\">Chapter Two</a></li>"
            + "</ol></nav>"
            + "<nav epub:type=\"landmarks\" hidden=\"\"><ol>"
            + "<li><a epub:type=\"bodymatter\" href=\"text/ch1.xhtml\">Start</a></li></ol></nav>"
            + "</body></html>";

    /**
     * The navPoints are written in reverse play order, and getNavPoints is expected to return them
     * sorted by playOrder, so One comes first.
     */
    static final String NCX =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/>"
            + "<docTitle><text>Night Train</text></docTitle><navMap>"
            + "<navPoint id=\"p2\" playOrder=\"2\"><navLabel><text>Two</text></navLabel><content src=\"text/ch2.xhtml\"/></navPoint>"
            + "<navPoint id=\"p1\" playOrder=\"1\"><navLabel><text>One</text></navLabel><content src=\"text/ch1.xhtml\"/></navPoint>"
            + "</navMap></ncx>";

    /**
     * Minimal XHTML used for every content document of both books.
     */
    static final String PAGE = "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>x</p></body></html>";

    /**
     * Fixed-layout package: pre-paginated layout and landscape spread at package level and one
     * itemref per page side, the last of which also overrides the spread with
     * rendition:spread-none. The left and right sides are written without the rendition prefix and
     * are still read as LEFT and RIGHT.
     */
    static final String FIXED_OPF =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">"
            + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
            + "<dc:identifier id=\"id\">urn:uuid:2</dc:identifier><dc:title>Picture Book</dc:title>"
            + "<meta property=\"rendition:layout\">pre-paginated</meta>"
            + "<meta property=\"rendition:spread\">landscape</meta>"
            + "</metadata>"
            + "<manifest>"
            + "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
            + "<item id=\"p1\" href=\"p1.xhtml\" media-type=\"application/xhtml+xml\"/>"
            + "<item id=\"p2\" href=\"p2.xhtml\" media-type=\"application/xhtml+xml\"/>"
            + "<item id=\"p3\" href=\"p3.xhtml\" media-type=\"application/xhtml+xml\"/>"
            + "</manifest>"
            + "<spine page-progression-direction=\"ltr\">"
            + "<itemref idref=\"p1\" properties=\"rendition:page-spread-center\"/>"
            + "<itemref idref=\"p2\" properties=\"page-spread-left\"/>"
            + "<itemref idref=\"p3\" properties=\"page-spread-right rendition:spread-none\"/>"
            + "</spine></package>";

    /**
     * A nav with a single entry, pointing at the second page; this manifest lists no NCX.
     */
    static final String FIXED_NAV =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><body>"
            + "<nav epub:type=\"toc\"><ol><li><a href=\"p2.xhtml\">Spread</a></li></ol></nav></body></html>";

    /**
     * Writes the alternating entry names and UTF-8 texts into the given file as a zip and returns
     * that file; an odd number of arguments makes the last name's text index run past the array
     * and throw.
     */
    static File zip(File file, String... namesAndTexts) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    @Test
    public void reflowableEpubOpensWithMetadataSpineAndBothNavigations() throws Exception {
        // The cover entry holds the three ASCII letters png instead of image data, and the test
        // reads them back to check the cover stream.
        File file = zip(tmp.newFile("book.epub"),
                "mimetype", "application/epub+zip",
                "META-INF/container.xml", CONTAINER_XML,
                "OEBPS/content.opf", REFLOWABLE_OPF,
                "OEBPS/nav.xhtml", NAV,
                "OEBPS/toc.ncx", NCX,
                "OEBPS/images/cover.png", "png",
                "OEBPS/text/ch1.xhtml", PAGE,
                "OEBPS/text/ch2.xhtml", PAGE,
                "OEBPS/text/note.xhtml", PAGE);
        // The reflowable container takes a path string, the fixed-layout one below a File.
        ReflowableEpubZipContainer container = new ReflowableEpubZipContainer(file.getPath());
        try {
            // Index 0 is the first and only rootfile in container.xml; the last test shows -1 when
            // no rootfile matches.
            assertEquals(0, container.getRootFileIndex());
            EpubPublication publication = container.getPublication();
            assertNotNull(publication);
            // getPath gives the package document's full path inside the zip, not a path relative
            // to OEBPS/.
            assertEquals("OEBPS/content.opf", publication.getPath());

            // metadata
            assertArrayEquals(new String[] {"Night Train"}, publication.getTitles());
            assertArrayEquals(new String[] {"A. Writer", "B. Painter"}, publication.getCreators());
            assertArrayEquals(new String[] {"ja"}, publication.getLanguages());
            // The fields are read in UTC, not the machine's default zone, and Calendar months
            // count from 0, which is why the month is compared with Calendar.MARCH.
            Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            date.setTime(publication.getDefaultDate());
            assertEquals(2012, date.get(Calendar.YEAR));
            assertEquals(Calendar.MARCH, date.get(Calendar.MONTH));
            assertEquals(4, date.get(Calendar.DAY_OF_MONTH));
            // The stream from getCoverImage is closed by the try-with-resources block once its
            // bytes are compared.
            try (InputStream cover = publication.getCoverImage()) {
                assertEquals("png", new String(cover.readAllBytes(), StandardCharsets.UTF_8));
            }

            // spine
            SpineItemRef[] spine = publication.getSpineList();
            // All three itemrefs are listed, including the note: linear=no marks an item but does
            // not remove it from the spine.
            assertEquals(3, spine.length);
            assertEquals("OEBPS/text/ch1.xhtml", spine[0].getHref());
            assertEquals("OEBPS/text/ch2.xhtml", spine[1].getManifestItem().getPath());
            // CFI steps for child elements are even and start at 2, so spine position i has CFI
            // index 2 * (i + 1): position 0 gives 2 and position 2 gives 6.
            assertEquals(2, spine[0].getCfiIndex());
            assertEquals(6, spine[2].getCfiIndex());
            assertTrue(spine[1].isLinear());
            assertFalse(spine[2].isLinear());
            assertEquals(0, publication.getStartSpineIndex());
            // Read from the spine's page-progression-direction attribute, which is rtl in this
            // package.
            assertEquals(PageProgressionDirection.RIGHT_TO_LEFT, publication.getPageProgressionDirection());

            // navigation document
            assertEquals("OEBPS/nav.xhtml", publication.getNavigationDocumentPath());
            // The heading of the toc list is the text of the nav's h1.
            EpubNavigationList toc = publication.getEpubNavigationList(EpubPublication.NAVIGATION_TYPE_TOC);
            assertEquals("Contents", toc.getHeading());
            EpubNavigationItem[] items = publication.getNavigationItems();
            // The nested entry is flattened into the list between its parent and the next
            // top-level entry, so three items come back in document order with nest levels 0, 1
            // and 0.
            assertEquals(3, items.length);
            // The newline and the spaces after it inside the caption collapse to a single space.
            assertEquals("Chapter One", items[0].getCaption());
            assertEquals("OEBPS/text/ch1.xhtml", items[0].getUri().toString());
            assertEquals(0, items[0].getNestLevel());
            // The text inside the b element is kept and the tag dropped, giving Section Two.
            assertEquals("Section Two", items[1].getCaption());
            // The href is resolved against the nav document's folder, OEBPS/, and its #s2 fragment
            // is kept.
            assertEquals("OEBPS/text/ch1.xhtml#s2", items[1].getUri().toString());
            assertEquals(1, items[1].getNestLevel());
            assertEquals(0, items[2].getNestLevel());
            assertFalse(items[0].isHidden());
            EpubNavigationList landmarks = publication.getEpubNavigationList(EpubPublication.NAVIGATION_TYPE_LANDMARKS);
            // The hidden attribute on the landmarks nav marks its items hidden, while the toc
            // items are not.
            assertTrue(landmarks.getItems()[0].isHidden());
            // The link's epub:type value comes back as the item's types.
            assertArrayEquals(new String[] {"bodymatter"}, landmarks.getItems()[0].getTypes());
            // The toc and landmarks nav elements give two lists.
            assertEquals(2, publication.getEpubNavigationLists().length);

            // NCX, in play order
            NavPoint[] navPoints = publication.getNavPoints();
            assertEquals(2, navPoints.length);
            // The navPoints come back ordered by playOrder, not in the order the NCX file lists
            // them.
            assertEquals("One", navPoints[0].getDefaultLabel());
            assertEquals(1, navPoints[0].getPlayOrder());
            assertEquals("OEBPS/text/ch1.xhtml", navPoints[0].getUri().toString());
            // For a navPoint the caption is its navLabel text, the same as the default label here.
            assertEquals("Two", navPoints[1].getCaption());

            // the reader's file provider serves entries and reports a missing one as absent
            assertEquals(PAGE.length(), container.getContentSize("OEBPS/text/ch1.xhtml"));
            // A path with no zip entry gives a null stream instead of an exception.
            assertNull(container.asFileProvider(null).getInputStream("OEBPS/missing.xhtml"));
        } finally {
            container.close();
        }
    }

    @Test
    public void fixedLayoutEpubOpensWithRenditionSpreadAndPageSides() throws Exception {
        File file = zip(tmp.newFile("fixed.epub"),
                "mimetype", "application/epub+zip",
                "META-INF/container.xml", CONTAINER_XML,
                "OEBPS/content.opf", FIXED_OPF,
                "OEBPS/nav.xhtml", FIXED_NAV,
                "OEBPS/p1.xhtml", PAGE,
                "OEBPS/p2.xhtml", PAGE,
                "OEBPS/p3.xhtml", PAGE);
        // The fixed-layout container takes the File object, unlike the reflowable one.
        FixedLayoutEpubZipContainer container = new FixedLayoutEpubZipContainer(file);
        try {
            EpubPublication publication = container.getPublication();
            assertNotNull(publication);
            assertArrayEquals(new String[] {"Picture Book"}, publication.getTitles());
            // Read from the spine's ltr page-progression-direction.
            assertEquals(PageProgressionDirection.LEFT_TO_RIGHT, publication.getPageProgressionDirection());
            // The package-wide values come from the meta elements with the rendition:spread and
            // rendition:layout properties.
            assertEquals(SpreadLayoutSpec.RenditionSpread.LANDSCAPE,
                    publication.getOpfPackageDocument().getGlobalRenditionSpread());
            assertEquals(SpreadLayoutSpec.RenditionLayout.PREPAGINATED,
                    publication.getOpfPackageDocument().getGlobalRenditionLayout());

            SpineItemRef[] spine = publication.getSpineList();
            assertEquals(3, spine.length);
            // Page sides come from the itemref properties: the prefixed
            // rendition:page-spread-center and the unprefixed page-spread-left and
            // page-spread-right are all recognised.
            assertEquals(SpreadLayoutSpec.PageSide.CENTER, spine[0].getSpreadLayoutSpec().getPageSide());
            assertEquals(SpreadLayoutSpec.PageSide.LEFT, spine[1].getSpreadLayoutSpec().getPageSide());
            assertEquals(SpreadLayoutSpec.PageSide.RIGHT, spine[2].getSpreadLayoutSpec().getPageSide());
            // An itemref without its own layout or spread value takes the package's pre-paginated
            // layout and landscape spread.
            assertEquals(SpreadLayoutSpec.RenditionLayout.PREPAGINATED, spine[1].getSpreadLayoutSpec().getRenditionLayout());
            assertEquals(SpreadLayoutSpec.RenditionSpread.LANDSCAPE, spine[1].getSpreadLayoutSpec().getRenditionSpread());
            // an itemref's own spread overrides the package's
            assertEquals(SpreadLayoutSpec.RenditionSpread.NONE, spine[2].getSpreadLayoutSpec().getRenditionSpread());

            EpubNavigationItem[] items = publication.getNavigationItems();
            assertEquals(1, items.length);
            // As in the reflowable book, the nav href is resolved against OEBPS/.
            assertEquals("OEBPS/p2.xhtml", items[0].getUri().toString());
            // no NCX in this book
            assertEquals(0, publication.getNavPoints().length);

            // the book the fixed-layout viewer shows has one page per spine item
            assertEquals(3, container.getBook().getPageCount());
        } finally {
            container.close();
        }
    }

    @Test
    public void brokenContainersGiveNoPublication() throws Exception {
        // no container.xml at all
        File noContainer = zip(tmp.newFile("none.epub"), "mimetype", "application/epub+zip");
        // A zip with only a mimetype entry: building the container does not throw, but no rootfile
        // can be found.
        ReflowableEpubZipContainer container = new ReflowableEpubZipContainer(noContainer.getPath());
        try {
            // With no rootfile, getPublication is null and getPublications is an empty array, not
            // null.
            assertNull(container.getPublication());
            assertEquals(0, container.getPublications().length);
        } finally {
            container.close();
        }
        // a preview id that no rootfile carries
        File book = zip(tmp.newFile("book2.epub"),
                "META-INF/container.xml", CONTAINER_XML,
                "OEBPS/content.opf", REFLOWABLE_OPF);
        // The same container.xml and package as the reflowable book but without content files, so
        // only the rootfile lookup is exercised.
        container = new ReflowableEpubZipContainer(book.getPath());
        try {
            // Setting a preview id that no rootfile carries turns the lookup into a miss: the
            // index is -1 and there is no publication, even though a valid package exists.
            container.setPreviewId("sample");
            assertEquals(-1, container.getRootFileIndex());
            assertNull(container.getPublication());
        } finally {
            container.close();
        }
    }
}
