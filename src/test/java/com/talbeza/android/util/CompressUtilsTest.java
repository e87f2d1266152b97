/*
 * Compresses a repetitive UTF-8 string with CompressUtils and expects the exact bytes back,
 * expects null for five arbitrary bytes, and reads the app name from resources to confirm
 * Robolectric sees the app's strings.
 */
package com.talbeza.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talbeza.android.sh_jumpstore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CompressUtilsTest {

    @Test
    public void compressedDataComesBackAndCorruptDataIsRefused() {
        byte[] src = "the same line again and again, the same line again and again".getBytes(StandardCharsets.UTF_8);
        byte[] packed = CompressUtils.compress(src);
        assertArrayEquals(src, CompressUtils.decompress(packed));
        // These five bytes are no valid compressed stream, and decompress returns null for them
        // instead of throwing, so callers must check the result for null.
        assertNull(CompressUtils.decompress(new byte[] {1, 2, 3, 4, 5}));
        // the resource apk made by aapt is the one Robolectric reads
        assertEquals("Jump Store", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
