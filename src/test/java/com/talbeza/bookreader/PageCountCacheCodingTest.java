/*
 * Decodes a stored JSON page-count cache with CacheDecoder, checks the fields of the one entry it
 * keeps, then encodes that entry with CacheEncoder and compares the written JSON key by key with
 * the stored text. The stored text holds three entries. The second has width 0 and the third has
 * the font family comic, and decoding drops both and keeps the first. Decoding the encoder's
 * output again must still yield that one entry.
 */
package com.talbeza.bookreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.welvimex.android.mars.core.AuxiliaryPresentationType;
import jp.welvimex.android.mars.core.PageCountCache;
import jp.welvimex.android.mars.core.ScreenOrientation;
import jp.welvimex.android.mars.core.SynthesisType;
import jp.welvimex.android.mars.core.setting.FontFamily;

/**
 * The page-count cache BookPageView keeps between openings of a reflowable book: what the
 * decoder reads, the encoder writes back the same; entries it cannot use are dropped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PageCountCacheCodingTest {

    @Test
    public void storedCacheComesBackAndUnusableEntriesAreDropped() throws Exception {
        // The version is built from CacheDecoder.CACHE_VERSION, so the stored text stays current
        // when that constant changes, while version 1 below is expected to be refused.
        String stored = "{\"version\":" + CacheDecoder.CACHE_VERSION + ",\"pagecache\":["
                + "{\"rfi\":1,\"nlm\":\"h\",\"width\":600,\"height\":800,\"is\":12,\"do\":\"landscape\","
                + "\"tps\":true,\"st\":\"join_center\",\"fs\":20,\"ff\":\"serif\",\"lh\":1.5,\"ruby\":true,"
                + "\"mt\":1,\"mb\":2,\"ml\":3,\"mr\":4,\"uss\":\"p { color: red; }\",\"pn\":[3,5,8]},"
                + "{\"width\":0,\"height\":800,\"pn\":[]},"
                + "{\"width\":600,\"height\":800,\"ff\":\"comic\",\"pn\":[]}"
                + "]}";
        assertTrue(CacheDecoder.hasApplicableCacheVersion(stored));
        assertFalse(CacheDecoder.hasApplicableCacheVersion("{\"version\":1}"));

        // Unusable entries are dropped one by one instead of failing the whole cache: three
        // entries go in and one comes out.
        PageCountCache[] caches = CacheDecoder.decode(stored);
        // the entry without a width and the one with an unknown font family are dropped
        assertEquals(1, caches.length);
        PageCountCache cache = caches[0];
        assertEquals(1, cache.getIndex());
        assertEquals(AuxiliaryPresentationType.HIDDEN, cache.getAuxiliaryPresentation());
        assertEquals(ScreenOrientation.LANDSCAPE, cache.getOrientation());
        assertEquals(SynthesisType.JOIN_CENTER, cache.getSynthesisType());
        assertEquals(FontFamily.SERIF, cache.getFontFamily());
        assertEquals(20, cache.getFontSize());
        assertArrayEquals(new int[] {3, 5, 8}, cache.getPageCounts());

        // written back, every stored value is the same, and the user's style without the defaults
        JSONObject written = new JSONObject(CacheEncoder.encode(caches)).getJSONArray("pagecache").getJSONObject(0);
        JSONObject read = new JSONObject(stored).getJSONArray("pagecache").getJSONObject(0);
        for (String key : new String[] {"rfi", "nlm", "width", "height", "is", "do", "tps", "st", "fs", "ff",
                "ruby", "mt", "mb", "ml", "mr", "uss"}) {
            // Values are compared through toString, so ints, booleans and strings are checked the
            // same way; lh is kept out of this loop and compared as a double with a tolerance.
            assertEquals(key, read.get(key).toString(), written.get(key).toString());
        }
        assertEquals(1.5, written.getDouble("lh"), 0.0001);
        assertEquals("[3,5,8]", written.getJSONArray("pn").toString());
        // The written form passes the decoder's own filters, so a cache saved by the encoder can
        // be loaded again.
        assertEquals(1, CacheDecoder.decode(CacheEncoder.encode(caches)).length);
    }
}
