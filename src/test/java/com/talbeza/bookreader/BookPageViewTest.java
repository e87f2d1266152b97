/*
 * Drives BookPageView inside a plain Robolectric activity in two tests. One writes a three-page
 * fixed-layout EPUB into a temporary folder, opens it, turns pages and jumps to a
 * table-of-contents entry. The other opens a zip holding only a mimetype entry and expects an
 * error report and no pages. The view's page work is posted to the main looper, so every action
 * that changes the page is followed by idling that looper before its result is asserted. Both
 * tests destroy the view and close the container in a finally block, so a failed assertion still
 * releases them.
 */
package com.talbeza.bookreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.bookreader.container.EpubNavigationItem;
import com.talbeza.bookreader.container.EpubPublication;
import com.talbeza.bookreader.container.FixedLayoutEpubZipContainer;
import com.talbeza.bookreader.container.ReflowableEpubZipContainer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * BookPageView as ReaderActivity drives it: a fixed-layout EPUB opened into the view, its first
 * page shown through the engine, pages turned, and a jump to an entry of the table of contents.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BookPageViewTest {

    /**
     * Gives each test a fresh directory that JUnit deletes afterwards, so the EPUB files written
     * here never outlive the run.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a minimal fixed-layout EPUB with three identical pages and a nav document whose
     * contents list points at the first and third page, and returns the zip file.
     */
    private File writeBook() throws Exception {
        String page = "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>p</title></head><body><p>page</p></body></html>";
        // Names and contents alternate: an even index is a zip entry path and the next index holds
        // that entry's text. The package is pre-paginated with rendition:spread none, and the
        // assertions below expect one page number at a time.
        String[] entries = {
                "mimetype", "application/epub+zip",
                "META-INF/container.xml",
                "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                        + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>",
                "OEBPS/content.opf",
                "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\">"
                        + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Pictures</dc:title>"
                        + "<meta property=\"rendition:layout\">pre-paginated</meta><meta property=\"rendition:spread\">none</meta></metadata>"
                        + "<manifest><item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
                        + "<item id=\"p1\" href=\"p1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"p2\" href=\"p2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"p3\" href=\"p3.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                        + "<spine><itemref idref=\"p1\"/><itemref idref=\"p2\"/><itemref idref=\"p3\"/></spine></package>",
                "OEBPS/nav.xhtml",
                "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><body>"
                        + "<nav epub:type=\"toc\"><ol><li><a href=\"p1.xhtml\">Cover</a></li><li><a href=\"p3.xhtml\">Last</a></li></ol></nav></body></html>",
                "OEBPS/p1.xhtml", page,
                "OEBPS/p2.xhtml", page,
                "OEBPS/p3.xhtml", page,
        };
        File file = tmp.newFile("pictures.epub");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // The array is walked two entries at a time, so an odd length would make entries[i +
            // 1] run past the end and throw ArrayIndexOutOfBoundsException.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    @Test
    public void fixedLayoutBookIsShownTurnedAndJumpedToByItsContents() throws Exception {
        // A plain Activity, set up through its lifecycle, hosts the view; the class-level Config
        // supplies a bare Application, so no app-specific setup runs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BookPageView view = new BookPageView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(600, 800));
        // An explicit measure and layout give the view its 600 by 800 size at once, before a book
        // is opened, instead of waiting for a layout pass.
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 600, 800);

        // Records every new page number the view reports, so the jump further down is checked
        // through the listener as well as through getCurrentPageNumbers.
        final List<Integer> shownPages = new ArrayList<>();
        view.setPageChangeListener(new PageChangeListener() {
            @Override
            public void onPageChanged(PageChangeListener.PageChangeEvent event) {
                shownPages.add(event.mNewPageNumber);
            }
        });

        // The fixed-layout container takes the File itself, while the reflowable container in the
        // other test takes a path string.
        FixedLayoutEpubZipContainer container = new FixedLayoutEpubZipContainer(writeBook());
        try {
            view.openBook(container, null);
            // openBook gets null as its second argument, and the first page is only in place once
            // the queued main-looper tasks have run.
            shadowOf(Looper.getMainLooper()).idle();

            // the first page is shown through the engine's view
            assertEquals(3, view.getTotalPageCount());
            assertArrayEquals(new int[] {1}, view.getCurrentPageNumbers());
            assertEquals(1, view.getTopPageInfo().getPageNumber());

            // turning pages
            assertTrue(view.goNextPage(null));
            // From page 1 of 3, goNextPage reports true, but the move to page 2 is only seen after
            // the looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
            assertArrayEquals(new int[] {2}, view.getCurrentPageNumbers());
            // Page numbers count from 1, so 1 brings the view back to the first page after the
            // step to page 2.
            view.goPageAtNumber(1, null);
            shadowOf(Looper.getMainLooper()).idle();
            assertArrayEquals(new int[] {1}, view.getCurrentPageNumbers());

            // the index lists the table of contents with the pages its entries start on, and a
            // chosen entry is jumped to as ReaderActivity does it
            EpubNavigationItem[] items = ((EpubPublication) container.getPublication()).getNavigationItems();
            assertEquals("Last", items[1].getCaption());
            // Each contents entry comes back with the page its target starts on: Cover points at
            // p1.xhtml and gives page 1, and Last points at p3.xhtml and gives page 3, one page
            // per spine item here.
            List<SectionData> sections = view.listSectionInfoWithPageData();
            assertEquals(2, sections.size());
            assertEquals(1, sections.get(0).getPageNumber());
            assertEquals(3, sections.get(1).getPageNumber());
            // (ReaderActivity's index jumps to an entry with a page number by that page's resume
            // string)
            view.jumpToResumePos(MGDatabaseManager.makeResumeStringFromPageNum(sections.get(1).getPageNumber(),
                    activity.getString(R.string.position_before), activity.getString(R.string.position_after)));
            // The jump alone does not move the view in this test: a page analysis and a draw are
            // run by hand and the looper idled, and only then does the view report page 3 and the
            // listener record it.
            view.asyncPageAnalysis();
            view.draw();
            shadowOf(Looper.getMainLooper()).idle();
            assertArrayEquals(new int[] {3}, view.getCurrentPageNumbers());
            assertTrue(shownPages.contains(3));

            // a reference that names no page leaves the page where it is
            final boolean[] jumped = {true};
            // jumped starts true, so the false seen right after the call, with no looper idle in
            // between, shows the callback has already run and reported a failed jump.
            view.goPageAtReference(Uri.parse("OEBPS/missing.xhtml"), result -> jumped[0] = result);
            assertEquals(false, jumped[0]);
            assertArrayEquals(new int[] {3}, view.getCurrentPageNumbers());
        } finally {
            // destroy comes before close, matching the order in the other test.
            view.destroy();
            container.close();
        }
    }

    @Test
    public void brokenReflowableBookIsReportedNotShown() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BookPageView view = new BookPageView(activity);
        final List<ViewerError> errors = new ArrayList<>();
        // errors::add collects each ViewerError the view reports, and the test expects exactly
        // one.
        view.setViewerErrorListener(errors::add);
        // The zip holds only the mimetype entry, so it has no META-INF/container.xml and no
        // package document to read.
        File file = tmp.newFile("broken.epub");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("mimetype"));
            out.write("application/epub+zip".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        // Building the container does not throw even though the zip holds no book; the failure
        // only shows once the view opens it.
        ReflowableEpubZipContainer container = new ReflowableEpubZipContainer(file.getPath());
        try {
            view.openBook(container, null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, errors.size());
            assertEquals(ViewerError.ErrorType.EPUB_BROKEN_CONTAINER, errors.get(0).errorType);
            // -1 stands for no page count at all, distinct from a book of zero pages, and the
            // section list is empty, not null.
            assertEquals(-1, view.getTotalPageCount());
            assertEquals(0, view.listSectionInfoWithPageData().size());
        } finally {
            view.destroy();
            container.close();
        }
    }
}
