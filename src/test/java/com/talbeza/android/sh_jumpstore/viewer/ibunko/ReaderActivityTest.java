package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.ContentsInfo;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.util.BookInfoUtils;
import com.talbeza.android.sh_jumpstore.viewer.ViewerStarter;
import com.talbeza.android.sh_jumpstore.viewer.ViewerStarterDummyActivity;
import com.talbeza.android.sh_jumpstore.viewer.common.IndexDialog;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.container.PublisPreRenderedContainer;
import com.talbeza.bookreader.SectionData;
import com.talbeza.bookreader.container.AbstractPreRenderedContainer;
import com.talbeza.bookreader.container.EpubPublication;
import com.talbeza.bookreader.container.ReflowableEpubZipContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import storeserver.StoreServer;

/**
 * ReaderActivity started the way the app starts a viewer (ViewerStarterDummyActivity with the
 * intent ViewerStarter builds for a content of the store's list). The one content the reader takes
 * as plain is a whole-file EPUB (the "epub" format): it opens the EPUB lying in its file
 * (ReaderUtils.getTempPath) as a zip, with no licence. Every other format is read only through
 * decryption, so protected content stays closed.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StoreServer server;

    @Before
    public void setUp() throws Exception {
        // The store's catalogue with two contents more: one free, delivered in the whole-file "epub"
        // format ...
        Path data = tmp.newFolder("store").toPath();
        // The default data is copied, so rewriting catalogue.json here leaves the shared files
        // other tests use untouched.
        Path source = StoreServer.defaultDataDir();
        try (Stream<Path> files = Files.walk(source)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // The path is resolved through a string because Path.resolve(Path) rejects a path
                // from another file system provider.
                Path target = data.resolve(source.relativize(p).toString());
                // Files.walk lists a directory before its contents, so each directory exists
                // before files are copied into it.
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target);
                }
            }
        }
        JsonObject catalogue = JsonParser.parseString(
                new String(Files.readAllBytes(data.resolve("catalogue.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        // c121 borrows c101's cover and file entries. The reader opens the EPUB written at
        // ReaderUtils.getTempPath, not the store file.
        JsonObject content = JsonParser.parseString("{\"content_id\":\"c121\",\"work\":\"w1\",\"name\":\"Harbor Lights Extra\","
                + "\"serial_volume\":1,\"free\":true,\"price_in_coin\":0,\"format\":\"epub\",\"version\":100,"
                + "\"deliver_start_date\":\"2021-01-05T00:00:00+0900\",\"sort_code\":9,\"cover\":\"covers/c101.png\","
                + "\"file\":\"files/c101.txt\"}").getAsJsonObject();
        JsonArray contents = catalogue.getAsJsonArray("contents");
        contents.add(content);
        // ... and one paid like #2, delivered protected in the pre-rendered "epub_jpeg_omf" format.
        for (int i = 0; i < contents.size(); i++) {
            JsonObject paid = contents.get(i).getAsJsonObject();
            if (paid.get("content_id").getAsString().equals("c102")) {
                // deepCopy leaves the original c102 entry unchanged.
                JsonObject copy = paid.deepCopy();
                copy.addProperty("content_id", "c122");
                copy.addProperty("name", "Harbor Lights Extra 2");
                copy.addProperty("sort_code", 10);
                contents.add(copy);
                // The loop stops after one copy. Without the break, the growing array would still
                // be walked to its new end.
                break;
            }
        }
        Files.write(data.resolve("catalogue.json"), catalogue.toString().getBytes(StandardCharsets.UTF_8));
        server = StoreServer.start(0, data);
        System.setProperty("store.server.url", server.baseUrl());
        // This reports 1 << 20 blocks total, free and available at "/", so any free-space check
        // the app makes finds room.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
    }

    @After
    public void tearDown() {
        System.clearProperty("store.server.url");
        // Connection state is static and would otherwise carry into the next test.
        MGConnectionManager.clearConnectionState();
        server.stop();
    }

    /** A reflowable EPUB with two chapters and a table of contents naming both. */
    private static void writeEpub(File file) throws Exception {
        // The array holds name and content in pairs. "mimetype" comes first, as the EPUB container
        // format asks.
        String[] entries = {
                "mimetype", "application/epub+zip",
                "META-INF/container.xml",
                "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                        + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>",
                "OEBPS/content.opf",
                "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\">"
                        + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Harbor Lights Extra</dc:title></metadata>"
                        + "<manifest><item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
                        + "<item id=\"ch1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"ch2\" href=\"ch2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                        + "<spine><itemref idref=\"ch1\"/><itemref idref=\"ch2\"/></spine></package>",
                "OEBPS/nav.xhtml",
                "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><body>"
                        + "<nav epub:type=\"toc\"><ol><li><a href=\"ch1.xhtml\">Night</a></li><li><a href=\"ch2.xhtml\">Morning</a></li></ol></nav></body></html>",
                "OEBPS/ch1.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>The lamp is lit.</p></body></html>",
                "OEBPS/ch2.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>A ship comes in.</p></body></html>",
        };
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // The loop steps by two: entries[i] is the entry name and entries[i + 1] is its text.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
    }

    /**
     * Leaves the state a finished download leaves (the content's info in the database, the
     * download's progress at its end), then starts the waiting activity with the intent
     * ViewerStarter builds for it, and the reader with the intent that activity sends.
     */
    private static ActivityController<ReaderActivity> startReader(PBApplication app, MGOnlineContentsListItem item) {
        String id = item.getContentsId();
        ContentsInfo info = new ContentsInfo("1", id, "1", 1, false, null, false, null, false, null, null, 0,
                2, 0, id, ".xhtml", ".txt", ".json", 0, 600, 800, 1200, 1600, new Date());
        ArrayList<ContentsInfo> list = new ArrayList<ContentsInfo>();
        list.add(info);
        app.getDatabaseManager().addContentsInfoList(list);
        item.setProgressCountSafe(100);

        Bundle extras = new Bundle();
        Intent intent = ViewerStarter.createViewerIntent(app, item, BookInfoUtils.getFileMode(item, item.sortOrder), extras,
                app.getDatabaseManager(), app.getPurchaseContentsManager());
        // The intent is redirected to the waiting activity, which starts the reader with an intent
        // of its own.
        intent.setClass(app, ViewerStarterDummyActivity.class);
        // The waiting activity finds the extras that createViewerIntent filled in on the item.
        item.setExtrasSafe(extras);
        ViewerStarterDummyActivity starter = Robolectric.buildActivity(ViewerStarterDummyActivity.class, intent).setup().get();
        // Idling lets the waiting activity's start of the reader run, so getNextStartedActivity
        // sees it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent readerIntent = shadowOf(starter).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), readerIntent.getComponent().getClassName());
        assertEquals(id, readerIntent.getStringExtra("CONTENT_ID"));

        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, readerIntent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** A single tap at (x, y) of the view, confirmed once the double-tap time has passed. */
    private static void tap(View view, float x, float y) {
        // Down and up come at the same point 50 ms apart, which makes a tap rather than a move.
        // Idling for 1 s lets the double-tap window lapse, so the tap is handled as a single tap.
        long time = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The plain EPUB c121 opened in the reader from the viewer start. */
    private static ActivityController<ReaderActivity> startPlainEpub() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        app.setReady();
        // A return of 0 means the fetch succeeded and c121 is now in MGContentsManager, so
        // findItem can return it.
        assertEquals(0, app.getPurchaseContentsManager().fetchContentsByIds(Collections.singletonList("c121"), null));
        MGOnlineContentsListItem item = MGContentsManager.findItem("c121");
        assertEquals(BookInfoUtils.FileMode.FILEMODE_EPUB, BookInfoUtils.getFileMode(item, item.sortOrder));

        // The content as the reader takes it: the whole EPUB in the file the reader opens for it.
        writeEpub(new File(ReaderUtils.getTempPath("c121", BookInfoUtils.FileMode.FILEMODE_EPUB)));
        // The two font files are created at fixed lengths, with nothing written into them.
        try (RandomAccessFile font = new RandomAccessFile(new File(DownloadFont.getFontDir(app), "libOTFRyumin.otf.enc"), "rw")) {
            font.setLength(9446108L);
        }
        try (RandomAccessFile font = new RandomAccessFile(new File(DownloadFont.getFontDir(app), "libOTFShinGo.otf.enc"), "rw")) {
            font.setLength(5093560L);
        }
        return startReader(app, item);
    }

    @Test
    public void plainEpubIsOpenedFromTheViewerStartWithoutALicence() throws Exception {
        ActivityController<ReaderActivity> controller = startPlainEpub();
        ReaderActivity reader = controller.get();
        try {
            assertFalse(reader.isFinishing());
            assertEquals("Harbor Lights Extra", reader.titleView.getText().toString());
            // The book is read from its file as a plain EPUB and handed to the page view ...
            assertTrue(reader.container instanceof ReflowableEpubZipContainer);
            EpubPublication publication = (EpubPublication) reader.container.getPublication();
            assertEquals(2, publication.getSpineList().length);
            // ... whose index lists the book's chapters.
            List<SectionData> sections = reader.bookPageView.listSectionInfoWithPageData();
            assertEquals(2, sections.size());
            assertEquals("Night", sections.get(0).getTitle());
            assertEquals("Morning", sections.get(1).getTitle());
            // The renderer has laid the book out, one page a chapter, and shows the first page.
            assertFalse(reader.bookPageView.isAnalyzing());
            assertEquals(2, reader.bookPageView.getTotalPageCount());
            // One entry means a single page is shown, and that page is page 1.
            assertArrayEquals(new int[] {1}, reader.bookPageView.getCurrentPageNumbers());
            // A tap in the right side area turns the (left-to-right) book to the next page.
            int width = reader.bookPageView.getWidth();
            // The tap lands 5 px inside the right edge, halfway down the view.
            tap(reader.bookPageView, width - 5, reader.bookPageView.getHeight() / 2);
            assertArrayEquals(new int[] {2}, reader.bookPageView.getCurrentPageNumbers());
            // The index, opened from the reader's menu, jumps to the chapter of the entry tapped
            // (its href, OEBPS/ch1.xhtml).
            reader.onOptionsItemSelected(new RoboMenuItem(R.id.reader_index));
            IndexDialog index = (IndexDialog) ShadowDialog.getLatestDialog();
            // Entry 0 is "Night", which points at ch1, the first page.
            shadowOf((ListView) index.findViewById(R.id.index_list)).performItemClick(0);
            shadowOf(Looper.getMainLooper()).idle();
            // The reader was on page 2, so landing on 1 shows that the index jump took effect.
            assertArrayEquals(new int[] {1}, reader.bookPageView.getCurrentPageNumbers());
            // No licence was asked of the store for it.
            for (String request : server.requests()) {
                // The request text is used as the failure message, naming the request that asked
                // for a licence.
                assertFalse(request, request.contains("licenses") || request.contains("look_inside"));
            }
        } finally {
            // The reader is torn down even when a check fails, so the next test does not start
            // with a live reader.
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A content the store delivers protected (its files encrypted, read only with the licence the
     * store grants) stays closed: the reader does not decrypt, so the book shows no page.
     */
    @Test
    public void protectedContentIsNotShown() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        app.setReady();
        assertEquals(0, app.getPurchaseContentsManager().fetchContentsByIds(Collections.singletonList("c122"), null));
        MGOnlineContentsListItem item = MGContentsManager.findItem("c122");
        assertEquals(BookInfoUtils.FileMode.FILEMODE_EPUB_JPEG_OMF, BookInfoUtils.getFileMode(item, item.sortOrder));
        // Its pack as a download stores it (named as encrypted, with its storage digest), here
        // holding one plain page.
        String pack = "{\"configuration\":{\"page-progression-direction\":\"rtl\","
                + "\"contents\":[{\"file\":\"p1.jpg\",\"index\":0,\"type\":\"jpeg\"}]}}";
        File packFile = new File(MGFileManager.resolveAbsolutePath("c122/configuration_pack.json.enc", false));
        packFile.getParentFile().mkdirs();
        Files.write(packFile.toPath(), pack.getBytes(StandardCharsets.UTF_8));
        // The pack is encrypted in place under the same name.
        assertTrue(app.getFileManager().encryptFile("c122/configuration_pack.json.enc"));
        // Read as it lies, the pack holds its page.
        AbstractPreRenderedContainer asStored = new AbstractPreRenderedContainer() {
            @Override
            public InputStream openContent(String path) throws IOException {
                return new FileInputStream(MGFileManager.resolveAbsolutePath("c122/" + path + ".enc", false));
            }
        };
        // A one-page result shows the stored file holds a readable pack. The empty result below
        // then comes from the reader's path, not from a bad file.
        assertEquals(1, asStored.getPublication().getSpineList().length);

        ActivityController<ReaderActivity> controller = startReader(app, item);
        ReaderActivity reader = controller.get();
        try {
            // The reader, which reads the pack only through decryption, gets no page of it.
            assertFalse(reader.isFinishing());
            assertTrue(reader.container instanceof PublisPreRenderedContainer);
            // Zero spine items and a total page count of -1 mean the reader got nothing it could
            // lay out.
            assertEquals(0, ((EpubPublication) reader.container.getPublication()).getSpineList().length);
            assertEquals(-1, reader.bookPageView.getTotalPageCount());
        } finally {
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The reader's bookmark list, opened from its menu (the list is a screen of its own). */
    private static ActivityController<EpubBookMarkDialog> openBookmarks(ReaderActivity reader) {
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.reader_bookmark));
        // The bookmark list is started for a result, and that result is handed back by hand at the
        // end of the test.
        Intent intent = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals(EpubBookMarkDialog.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(EpubBookMarkDialog.class, intent).setup();
    }

    /**
     * A bookmark added from the reader's bookmark list at the page shown is listed, and picking it
     * later takes the reader back to that page.
     */
    @Test
    public void bookmarkIsAddedListedAndJumpedTo() throws Exception {
        ActivityController<ReaderActivity> controller = startPlainEpub();
        ReaderActivity reader = controller.get();
        try {
            int width = reader.bookPageView.getWidth();
            tap(reader.bookPageView, width - 5, reader.bookPageView.getHeight() / 2);
            assertArrayEquals(new int[] {2}, reader.bookPageView.getCurrentPageNumbers());

            ActivityController<EpubBookMarkDialog> marks = openBookmarks(reader);
            marks.get().findViewById(R.id.bookmark_add_bookmark).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The memo is saved empty; only the page matters in this test.
            ShadowDialog.getLatestDialog().findViewById(R.id.bookmarkmemo_button_save).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ListView list = marks.get().findViewById(R.id.bookmark_bookmark_list);
            assertEquals(1, list.getAdapter().getCount());
            marks.pause().stop().destroy();

            // A tap near the left edge turns this left-to-right book back one page.
            tap(reader.bookPageView, 5, reader.bookPageView.getHeight() / 2);
            assertArrayEquals(new int[] {1}, reader.bookPageView.getCurrentPageNumbers());
            marks = openBookmarks(reader);
            list = marks.get().findViewById(R.id.bookmark_bookmark_list);
            assertEquals(1, list.getAdapter().getCount());
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            assertTrue(marks.get().isFinishing());
            // Activities built separately are not connected, so the list's result is passed to the
            // reader as onActivityResult would receive it.
            shadowOf(reader).receiveResult(marks.get().getIntent(), shadowOf(marks.get()).getResultCode(),
                    shadowOf(marks.get()).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
            // The reader is back on page 2, where the bookmark was added.
            assertArrayEquals(new int[] {2}, reader.bookPageView.getCurrentPageNumbers());
        } finally {
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
