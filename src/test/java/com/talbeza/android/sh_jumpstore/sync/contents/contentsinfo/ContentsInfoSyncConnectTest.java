/*
 * Pushes one read position through ContentsInfoSyncConnect to the server and pulls it back. It
 * checks the server's stored position, and that ContentsInfoJsonTools parses the pulled body to
 * the same content id and position. Each test gets its own server, and setUp and tearDown swap
 * MGConnectionManager.baseUrl to that server and back.
 */
package com.talbeza.android.sh_jumpstore.sync.contents.contentsinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import storeserver.StoreServer;

/**
 * Read positions sync with the store stand-in: a position pushed in the app's JSON is kept by the
 * server and comes back on a pull, parsed by the app's own reader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ContentsInfoSyncConnectTest {

    private StoreServer server;
    /**
     * Keeps the previous static base URL so tearDown can restore it for other tests.
     */
    private String oldBaseUrl;

    @Before
    public void setUp() throws Exception {
        server = StoreServer.start(0);
        oldBaseUrl = MGConnectionManager.baseUrl;
        // Both push and pull below go through this static URL.
        MGConnectionManager.baseUrl = server.baseUrl();
    }

    @After
    public void tearDown() {
        MGConnectionManager.baseUrl = oldBaseUrl;
        server.stop();
    }

    @Test
    public void pushedReadPositionIsPulledBack() {
        // One entry for c101 with position "12,3,40", a fixed timestamp, MAGAZINE format and no
        // bookmarks. The data's own timestamp is the epoch date.
        ContentsInfoJsonTools.ContentsInfoJsonData data = new ContentsInfoJsonTools.ContentsInfoJsonData(
                ContentsInfoJsonTools.ContentsInfoJsonData.epochDate,
                Collections.singletonList(new ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo(
                        "c101", true, "12,3,40", new Date(1700000000000L),
                        ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.FormatType.MAGAZINE, false, 0,
                        new ArrayList<ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.BookmarkInfo>())));
        ContentsInfoSyncConnect connect = new ContentsInfoSyncConnect();

        // Sends the JSON built by toJson for device "dev-s"; result code 0 means the server
        // accepted it.
        MGConnectionManager.MGResponse pushed = connect.pushBookmarks("dev-s", SLIM_CONFIG.productCode, "3.5.5",
                ContentsInfoJsonTools.toJson(data), true);
        assertEquals(0, MGConnectionManager.getResultCode(pushed.resultCode));
        // Looks at the server's stored record directly, apart from the app's pull.
        assertTrue(server.readPosition("dev-s", "c101").contains("12,3,40"));

        // The pull passes null and "1" as its last two arguments.
        MGConnectionManager.MGResponse pulled = connect.pullBookmarks("dev-s", SLIM_CONFIG.productCode, "3.5.5", null, "1");
        assertEquals(0, MGConnectionManager.getResultCode(pulled.resultCode));
        // Parsed with the app's reader, so a format mismatch between push and pull would show
        // here.
        ContentsInfoJsonTools.ContentsInfoJsonData back = ContentsInfoJsonTools.parseContentsInfoBytes(pulled.body);
        assertNotNull(back);
        assertEquals(1, back.contents.size());
        assertEquals("c101", back.contents.get(0).contentsId);
        assertEquals("12,3,40", back.contents.get(0).position);
    }
}
