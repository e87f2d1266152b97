package com.talbeza.bookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talbeza.bookreader.container.EpubPublication;
import com.talbeza.bookreader.container.ReflowableEpubZipContainer;
import com.talbeza.bookreader.container.SpineItemRef;
import com.talbeza.bookreader.container.cfi.CfiParser;
import com.talbeza.bookreader.container.cfi.CfiSyntaxException;
import com.talbeza.bookreader.container.cfi.StepsAndRemainder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * EPUB CFIs resolved against an EPUB the test writes: the spine item they name and the text
 * position inside its XHTML, as the highlight and page-jump converters do; malformed ones are
 * refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CfiResolveTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ReflowableEpubZipContainer openBook() throws Exception {
        String[] entries = {
                "META-INF/container.xml",
                "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                        + "<rootfiles><rootfile full-path=\"content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>",
                "content.opf",
                "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\">"
                        + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>T</dc:title></metadata>"
                        + "<manifest><item id=\"a\" href=\"a.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"b\" href=\"b.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                        + "<spine><itemref idref=\"a\"/><itemref idref=\"b\"/></spine></package>",
                "a.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>a</title></head><body><p>first</p></body></html>",
                "b.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>b</title></head>"
                        + "<body><p>Hello world</p><p id=\"two\">Second paragraph</p></body></html>",
        };
        File file = tmp.newFile("cfi.epub");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // The entries alternate name and content, so the loop steps by two. An odd-length
            // array would read past its end.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        // The caller owns the container and must close it.
        return new ReflowableEpubZipContainer(file.getPath());
    }

    /**
     * The book has two spine items, so the second one, "b.xhtml", is spine index 1 and CFI index
     * 4.
     */
    @Test
    public void cfiResolvesToSpineItemAndTextPosition() throws Exception {
        ReflowableEpubZipContainer container = openBook();
        try {
            EpubPublication publication = container.getPublication();
            SpineItemRef[] spine = publication.getSpineList();

            // "/6/4" is the second spine item, the one whose CFI index is 4
            String point = "epubcfi(/6/4[b]!/4/4[two]/1:7)";
            // "[b]" is an id assertion on the spine step; it is split off into the step, and
            // everything after the '!' is kept as the remainder.
            StepsAndRemainder beginning = CfiParser.parseBeginningStepsOfFragment(point);
            assertEquals(2, beginning.steps.size());
            assertEquals(6, beginning.steps.get(0).index);
            assertEquals(4, beginning.steps.get(1).index);
            assertEquals("b", beginning.steps.get(1).assertion);
            assertEquals("/4/4[two]/1:7", beginning.remainder);
            // Removing the assertions leaves only the numeric steps, which is the form
            // getSpineIndex is given here.
            String plain = CfiParser.removeAssertion(point);
            assertEquals("epubcfi(/6/4!/4/4[two]/1:7)", plain);
            // Spine step 4 gives 4 / 2 - 1 = 1. The CFI indices of the itemrefs run 2, 4, 6 and so
            // on.
            int spineIndex = CfiParser.getSpineIndex(plain);
            assertEquals(1, spineIndex);
            assertEquals(4, spine[spineIndex].getCfiIndex());
            assertEquals("b.xhtml", spine[spineIndex].getManifestItem().getPath());

            // the position inside that item: a range over the text of the second paragraph
            String range = "epubcfi(/6/4!/4/4,/1:0,/1:6)";
            // The commas split the range into a shared parent path, a start path and an end path.
            assertTrue(CfiParser.hasRange(range));
            List<String> parts = CfiParser.splitCfiRange(range);
            XhtmlDocument document = XhtmlDocument.parse(container.asFileProvider(null),
                    spine[CfiParser.getSpineIndex(range)].getManifestItem().getPath());
            // Each full point is the shared prefix followed by one local path. This one resolves
            // to /4/4/1: body (/4, after head at /2), the second p (/4), then its first text node
            // (/1).
            XhtmlDocument.Node start = document.getEpubCfiNode(parts.get(0) + parts.get(1));
            XhtmlDocument.Node end = document.getEpubCfiNode(parts.get(0) + parts.get(2));
            assertEquals("two", start.getParent().getId());
            // The text node holds all 16 characters of "Second paragraph", so offsets 0 to 16 lie
            // inside it.
            assertEquals("Second paragraph".length(), start.getTextLength());
            // Offsets 0 to 6 cover "Second". This is valid because 6 does not exceed the text
            // length of 16.
            assertTrue(XhtmlDocument.isValidRange(start, 0, end, 6));
            // an offset past the text, or an end before the start, is no range
            assertFalse(XhtmlDocument.isValidRange(start, 0, end, 99));
            assertFalse(XhtmlDocument.isValidRange(start, 6, end, 0));
            // a range made from the nodes again names the same text, with the paragraph's id
            assertEquals("/4/4[two]/1,:0,:6", XhtmlDocument.makeCfiRange(start, 0, end, 6));
            // a step past the last element resolves to nothing
            assertNull(document.getEpubCfiNode("/6/4!/4/8/1"));
        } finally {
            container.close();
        }
    }

    @Test
    public void malformedCfisAreRejected() {
        String[] badFragments = {
                "/6/4!/4/2/1:3",          // not wrapped in epubcfi(...)
                "epubcfi(/6/4)",          // no '!' after the spine step
                "epubcfi(!/4/2)",         // no step before the '!'
                "epubcfi(/6/x!/4)",       // a step without a number
                "epubcfi(/6/4[b!/4/2)",   // an assertion that is never closed
        };
        for (String bad : badFragments) {
            try {
                CfiParser.parseBeginningStepsOfFragment(bad);
                fail(bad);
            } catch (CfiSyntaxException expected) {
                // refused
            }
        }
        // In order: an empty path, an offset with no step, a step after an odd (text) step, and a
        // '^' with nothing after it.
        String[] badPaths = {"", ":10", "/4/3/2", "/4/2^"};
        for (String bad : badPaths) {
            try {
                CfiParser.parseStepsOfPath(bad);
                fail(bad);
            } catch (CfiSyntaxException expected) {
                // refused
            }
        }
        // an odd spine step names no spine item, and a non-CFI has no range
        assertEquals(-1, CfiParser.getSpineIndex("epubcfi(/6/3!/4/2)"));
        assertFalse(CfiParser.hasRange("/6/4!/4,/1:0,/1:6"));
    }
}
