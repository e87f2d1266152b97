package com.talbeza.android.sh_jumpstore.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.talbeza.android.sh_jumpstore.IMGDownloadManager;
import com.talbeza.android.sh_jumpstore.IMGDownloadService;
import com.talbeza.android.sh_jumpstore.PBApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import storeserver.StoreServer;

/**
 * The download job: a content's file list, handed to MGDownloadService the way
 * MGDownloadServiceManager hands it, is fetched from the store stand-in into the app's storage,
 * and the service reports the file and the content as done to its manager. A download asked of
 * MGDownloadManager needs the store's licence first; the stand-in grants none, so nothing is
 * stored.
 */
@RunWith(RobolectricTestRunner.class)
public class MGDownloadServiceTest {

    /**
     * Each test starts its own StoreServer on port 0 and reads the address back with baseUrl(), so
     * no port is fixed.
     */
    private StoreServer server;

    @Before
    public void setUp() throws Exception {
        server = StoreServer.start(0);
        // The app's server setting, read when PBApplication starts its managers.
        System.setProperty("store.server.url", server.baseUrl());
        // The simulated device has free storage (Robolectric reports none by default).
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
    }

    @After
    public void tearDown() {
        // The property is process-wide, so it is cleared before the next test reads it.
        System.clearProperty("store.server.url");
        // Connection state made against this test's server must not carry over to the next test's
        // server.
        MGConnectionManager.clearConnectionState();
        server.stop();
    }

    @Test
    public void contentFileIsDownloadedIntoStorage() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        // The service reports against content c101, so its item is fetched into the app first; 0
        // is the result this fetch must return.
        assertEquals(0, app.getPurchaseContentsManager().fetchContentsByIds(Collections.singletonList("c101"), null));
        byte[] served;
        // The file is read directly to learn its length: MGDLFileItem is given that size, and the
        // stored file is later compared against it.
        try (InputStream in = new URL(server.baseUrl() + "/files/c101.txt").openStream()) {
            served = in.readAllBytes();
        }
        ArrayList<MGContentsManager.MGDLFileItem> files = new ArrayList<>();
        files.add(new MGContentsManager.MGDLFileItem("c101.txt", served.length));
        byte[] fileList = app.getDownloadServiceManager().serializeFileList(files);

        MGDownloadService service = Robolectric.buildService(MGDownloadService.class).create().get();
        IMGDownloadService binder = IMGDownloadService.Stub.asInterface(
                service.onBind(new Intent(app, MGDownloadService.class)));
        Recorder manager = new Recorder();
        // The base URL ends in "/files/", so adding the file name gives the same URL read above.
        assertEquals(0, binder.startDownloadWithData(server.baseUrl() + "/files/", fileList, 1, "c101", "c101",
                false, manager, false, 0, 0));

        // The service works on its own thread, so each report is waited for up to 30 s; poll
        // returns null on timeout, which fails the assert rather than hanging.
        assertEquals("c101.txt:0", manager.files.poll(30, TimeUnit.SECONDS));
        assertEquals(Integer.valueOf(0), manager.results.poll(30, TimeUnit.SECONDS));
        // Files are stored under the content id as their folder.
        assertTrue(app.getFileManager().fileExists("c101/c101.txt"));
        assertEquals(served.length, app.getFileManager().getFileSize("c101/c101.txt"));
    }

    @Test
    public void aContentTheStoreGrantsNoLicenceForIsNotDownloaded() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        assertEquals(0, app.getPurchaseContentsManager().fetchContentsByIds(Collections.singletonList("c101"), null));
        final LinkedBlockingQueue<Integer> results = new LinkedBlockingQueue<>();
        // A plan that waits for the network asks the free-download licence, which the store refuses.
        app.getDownloadManager().enqueueDownload("c101", false, new MGTaskManager.ConnectionNotifyListener() {
            @Override
            public boolean onNotify(int type, int result, String contentId, MGLightContentsListItem item,
                    List<SubContent> subContents) {
                results.add(result);
                return true;
            }
        }, new DownloadPlan(false, true, false), false);

        Integer result = null;
        // Up to 300 rounds of 100 ms, about 30 s; the main looper is run each round because the
        // listener is reached through it.
        for (int i = 0; i < 300 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            result = results.poll(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(Integer.valueOf(-43), result);
        assertFalse(app.getDownloadManager().isContentsDownloaded("c101"));
        assertFalse(app.getFileManager().fileExists("c101"));
    }

    /** The manager side of the service: what it is told of each file and of the content. */
    private static class Recorder extends IMGDownloadManager.Stub {
        final LinkedBlockingQueue<String> files = new LinkedBlockingQueue<>();
        final LinkedBlockingQueue<Integer> results = new LinkedBlockingQueue<>();

        @Override
        public void startDownload(String id, int result, String extra) {
            results.add(result);
        }

        @Override
        public void cancelDownload(String id, int progress, String fileName) {
        }

        @Override
        public void updateDownloadProgress(String id, int result, int progress, String fileName) {
            files.add(fileName + ":" + result);
        }

        @Override
        public void removeDownload(String id, int progress) {
        }
    }
}
