/*
 * Runs one contents-list request against a local StoreServer started on a free port and checks the
 * three places its result lands: the result code, the response body and the file at the given
 * path. MGConnectionManager.baseUrl is a static shared by every test in the same JVM, so setUp
 * saves it before pointing it at the server and tearDown puts it back.
 */
package com.talbeza.android.sh_jumpstore.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import storeserver.StoreServer;

/**
 * The contents list travels as a file: MGConnectionManager#requestContentsList writes the store's
 * answer to the path it is given and answers that path, which UpdateContentsListExecutor hands on
 * to ContentsV1Tool.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ContentsListRequestTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StoreServer server;
    private String oldBaseUrl;

    @Before
    public void setUp() throws Exception {
        server = StoreServer.start(0);
        // Kept so tearDown can restore the static; otherwise later tests in the same JVM would
        // keep calling this test's server after it stops.
        oldBaseUrl = MGConnectionManager.baseUrl;
        MGConnectionManager.baseUrl = server.baseUrl();
    }

    @After
    public void tearDown() {
        MGConnectionManager.baseUrl = oldBaseUrl;
        server.stop();
    }

    @Test
    public void theListIsWrittenToThePathAndThePathAnswered() throws Exception {
        // The file sits under the TemporaryFolder rule, so JUnit deletes it after the test.
        String path = new File(folder.getRoot(), "list.json").getAbsolutePath();

        MGConnectionManager.MGResponse res = MGConnectionManager.requestContentsList(
                MGConnectionManager.contentsListUrl + "?AID=" + SLIM_CONFIG.productCode + "&CID=c101,c102,",
                path, null, true, true, null, -1, -1);

        assertEquals(0, MGConnectionManager.getResultCode(res.resultCode));
        // The body holds the path itself rather than the list, which is why the list is then read
        // from the file on disk.
        assertEquals(path, new String(res.body, StandardCharsets.UTF_8));
        JSONObject list = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        // One entry for each of the two ids in the CID query; the trailing comma after c102 adds
        // no third.
        assertEquals(2, list.getJSONArray("contents").length());
        // The first request the server logged is this list fetch, sent as a GET.
        assertTrue(server.requests().get(0).startsWith("GET "));
    }
}
