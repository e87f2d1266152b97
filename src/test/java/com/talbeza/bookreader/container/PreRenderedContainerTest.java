/*
 * Checks that a pre-rendered container builds its spine from the "contents" array under
 * "configuration" in configuration_pack.json. The helper subclass serves only that one path, from
 * an in-memory string. The test pack adds a top-level "version" string and a per-file block
 * holding only "Linear", to show that those extra keys leave both listed pages in the spine.
 */
package com.talbeza.bookreader.container;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A pre-rendered book opened from its pack: the contents listed under the configuration become
 * the spine, whatever else the pack holds beside them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PreRenderedContainerTest {

    /**
     * Any other path throws FileNotFoundException, so the container sees no file but the pack
     * itself.
     */
    private static AbstractPreRenderedContainer container(final String pack) {
        return new AbstractPreRenderedContainer() {
            @Override
            public InputStream openContent(String path) throws FileNotFoundException {
                if (!"configuration_pack.json".equals(path)) {
                    throw new FileNotFoundException(path);
                }
                return new ByteArrayInputStream(pack.getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    /**
     * A pack with a version string beside the configuration, and a page's block that has no
     * FixedLayoutSpec, still gives both pages.
     */
    @Test
    public void packWithVersionAndPlainPageBlockGivesItsPages() {
        // Two entries with index 0 and 1 give the expected spine length of 2; the "p2.jpg" block
        // names the second page but has no FixedLayoutSpec.
        String pack = "{\"version\":\"2\","
                + "\"configuration\":{\"page-progression-direction\":\"rtl\",\"contents\":["
                + "{\"file\":\"p1.jpg\",\"index\":0,\"type\":\"jpeg\"},"
                + "{\"file\":\"p2.jpg\",\"index\":1,\"type\":\"jpeg\"}]},"
                + "\"p2.jpg\":{\"Linear\":1}}";
        EpubPublication publication = container(pack).getPublication();
        SpineItemRef[] spine = publication.getSpineList();
        assertEquals(2, spine.length);
    }
}
