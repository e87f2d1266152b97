/*
 * Checks the two-way bookshelf sync that runs inside the app's contents list update, using HTTP
 * calls made straight to the server. The first update must push this device's shelves, which the
 * test confirms by pulling them directly. The test then pushes, as another device would, a shelf
 * list that adds a second shelf holding c101. A second update must pull that shelf into
 * BookshelfDB with its name and contents. Finally the server's shelf JSON is parsed with the app's
 * own parser to confirm it still reads whole. The `update` and `waitUntilIdle` helpers keep the
 * two updates from overlapping each other or one already running.
 */
package com.talbeza.android.sh_jumpstore.sync.contents.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.bookshelf.Bookshelf;
import com.talbeza.android.sh_jumpstore.bookshelf.BookshelfDB;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import storeserver.StoreServer;

/**
 * The bookshelf syncs with the server where the app syncs it, in the contents list update
 * (UpdateContentsListExecutor: BookShelfSync's pull and apply, then its push and pull again): this
 * device's shelves reach the server on the first sync; a shelf that another device of the account
 * adds on the server comes back to this device's bookshelf with its contents.
 */
@RunWith(RobolectricTestRunner.class)
public class BookShelfSyncTest {

    /**
     * The id of the shelf pushed as the other device's. It is matched case-insensitively against
     * the stored UUID string.
     */
    private static final String OTHER_SHELF = "11111111-2222-3333-4444-555555555555";

    private static StoreServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StoreServer.start(0);
        // Points the app's store requests at this server for all tests in the class.
        System.setProperty("store.server.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("store.server.url");
        // Clears connection state the update may have left, so later classes start fresh.
        MGConnectionManager.clearConnectionState();
        server.stop();
    }

    @Test
    public void theShelfReachesTheServerAndTheServersChangeComesBack() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        MGPurchaseContentsManager manager = app.getPurchaseContentsManager();
        // The application may start an update of its own. Waiting for it first keeps it from
        // overlapping the test's update.
        waitUntilIdle(manager);

        // The first update pushes the local shelves, since the server has none yet.
        update(manager);
        // The first sync pushed this device's shelves: the server now holds its main shelf.
        String held = get("/account_shelf_info/pull?DID=" + URLEncoder.encode(app.getDid(), "UTF-8"));
        // The pull answer must contain the main shelf's id in quotes and the "main_shelf" type.
        assertTrue(held, held.contains("\"00000000-0000-0000-0000-000000000000\"") && held.contains("\"main_shelf\""));

        // Another device of the account adds a shelf of its own holding c101.
        Thread.sleep(1100);
        // Two shelves, each marked changed and holding c101: the main one and OTHER_SHELF named
        // "Other" of type "my_shelf", both sorted by "recent_buy" ascending.
        String shelves = "{\"timestamp\":\"\",\"sync_interval\":600,\"shelves\":["
                + "{\"id\":\"00000000-0000-0000-0000-000000000000\",\"changed\":1,\"name\":\"\",\"description\":\"\","
                + "\"type\":\"main_shelf\",\"contents\":[\"c101\"],\"sort_mode\":\"recent_buy\",\"sort_ascending\":\"1\"},"
                + "{\"id\":\"" + OTHER_SHELF
                + "\",\"changed\":1,\"name\":\"Other\",\"description\":\"\",\"type\":\"my_shelf\","
                + "\"contents\":[\"c101\"],\"sort_mode\":\"recent_buy\",\"sort_ascending\":\"1\"}]}";
        // Sent as a form body with the device id and the URL-encoded JSON, the same account the
        // app syncs as.
        post("/account_shelf_info/push", "DID=" + URLEncoder.encode(app.getDid(), "UTF-8")
                + "&json=" + URLEncoder.encode(shelves, "UTF-8"));

        // This update pulls the server's change and applies it to the local bookshelf.
        update(manager);
        Bookshelf other = null;
        // Scans all local shelves and keeps the last one whose UUID matches OTHER_SHELF. It stays
        // null when none does, which fails the next assertion.
        for (Bookshelf shelf : BookshelfDB.getInstance().loadShelvesFromDb()) {
            if (OTHER_SHELF.equalsIgnoreCase(shelf.getUuidString())) {
                other = shelf;
            }
        }
        assertNotNull(other);
        assertEquals("Other", other.getName());
        // The shelf must arrive with its contents, not just its name.
        assertTrue(BookshelfDB.getInstance().getShelfBookIds(other).contains("c101"));

        // The shelves this device then pushed unchanged keep the server's version: the pull answer
        // reads whole.
        BookShelfJsonTools.BookShelfJsonData pulled = BookShelfJsonTools.parseShelfJson2(
                get("/account_shelf_info/pull?DID=" + URLEncoder.encode(app.getDid(), "UTF-8")).getBytes(StandardCharsets.UTF_8),
                null, BookshelfDB.getInstance(), true);
        // Two shelves, the main one and OTHER_SHELF; parsing the whole answer shows the later push
        // left it readable.
        assertEquals(2, pulled.shelves.size());
    }

    /** Runs the app's contents list update, with its bookshelf sync, to its end. */
    private static void update(MGPurchaseContentsManager manager) throws Exception {
        // Holds the reply so it can be checked after the looper has run the callback.
        final MGConnectionManager.MGResponse[] answer = new MGConnectionManager.MGResponse[1];
        // The test requires updateContentsList to return true, since the reply and the wait below
        // depend on the update actually starting.
        assertTrue(manager.updateContentsList(new MGPurchaseContentsManager.GetConnectionReply() {
            @Override
            public void onResponse(MGConnectionManager.MGResponse response, boolean lessThan30) {
                answer[0] = response;
            }
        }, false));
        waitUntilIdle(manager);
        assertNotNull(answer[0]);
        // Result code 0 means the update, bookshelf sync included, succeeded.
        assertEquals(0, MGConnectionManager.getResultCode(answer[0].resultCode));
    }

    /**
     * Idles the main looper every 50 ms, for at most 400 passes (about 20 s). It stops only after
     * more than ten passes with no update running and no executor set, so an update that registers
     * after a few looper passes is still waited for. It does not fail on timeout.
     */
    private static void waitUntilIdle(MGPurchaseContentsManager manager) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (!manager.isUpdatingContents() && manager.updateExecutor == null && i > 10) {
                break;
            }
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    private static String get(String path) throws Exception {
        // Calls the server directly, bypassing the app, so the test sees exactly what the server
        // holds.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            // Reads the whole body as UTF-8; disconnect runs in the finally block even when
            // reading throws.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    private static void post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        // setDoOutput is required before getOutputStream can send a POST body.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code completes the request after the body is written; anything
        // other than 200 fails the test.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            in.readAllBytes();
        }
        c.disconnect();
    }
}
