/*
 * Runs a real TileLoader, with one thread for each pool, against a 600x300 PNG on disk, and waits
 * on latches for its callbacks. It asks first for the page size, then for a base tile whose bitmap
 * is returned through the release listener, then for a tile of a file that does not exist. The
 * loader is started before any request and stopped in finally. Each wait is capped at 10 seconds,
 * so a callback that never comes fails the test instead of hanging it.
 */
package jp.welvimex.android.ramen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import jp.welvimex.android.chogazo.core.img.ImgLoader;
import jp.welvimex.android.mars.core.util.Size;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TileLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void tileLoaderLoadsSizeAndBaseTileOfAPage() throws Exception {
        File page = folder.newFile("page0.png");
        ImageIO.write(new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB), "png", page);
        TileLoaderParams params = new TileLoaderParams.Builder()
                .setSizeThreads(1).setPrimaryThreads(1).setSecondaryThreads(1).build();
        final TileLoader loader = new TileLoader(new ImgLoader().getTileLoadListener(), params);
        // stop sits in finally, so it runs even when an assertion fails.
        loader.start();
        try {
            // The page is named "0_" followed by its absolute path. The last request appends
            // ".gone" to that path to name a file that does not exist.
            final String name = "0_" + page.getAbsolutePath();
            final AtomicReference<Size> size = new AtomicReference<>();
            // The latch is counted down on success and on error alike, so await returns either way
            // and the size assertion tells the two cases apart.
            final CountDownLatch sized = new CountDownLatch(1);
            loader.requestSize(new SizeRequest(name) {
                @Override
                public void onSizeLoaded(@NonNull Size loaded) {
                    size.set(loaded);
                    sized.countDown();
                }

                @Override
                public void onError(@NonNull Throwable throwable) {
                    sized.countDown();
                }
            });
            // await returns false on timeout, which fails here instead of hanging.
            assertTrue(sized.await(10, TimeUnit.SECONDS));
            assertEquals(new Size(600, 300), size.get());

            // The whole page fitted into one 256 tile, as TiledLayer asks for its base tile.
            Rect pageRect = new Rect(0, 0, 600, 300);
            Rect viewRect = Calculator.fitWithinBounds(600, 300, 256, 256);
            final AtomicReference<Bitmap> tile = new AtomicReference<>();
            final AtomicReference<Throwable> error = new AtomicReference<>();
            final CountDownLatch loaded = new CountDownLatch(1);
            // TileInfo gets the page name, tile size 256, the page and view rectangles twice and a
            // true flag, as the base-tile request is built.
            loader.requestTile(new TileRequest(1, 1,
                    new TileInfo(name, 256, pageRect, viewRect, pageRect, viewRect, true)) {
                @Override
                public void deliverBitmap(@NonNull Bitmap bitmap,
                                          @NonNull OnBitmapReleaseListener listener) {
                    tile.set(bitmap);
                    // The bitmap is released inside the callback; the pool check below counts on
                    // this release.
                    listener.onBitmapReleased();
                    // The latch is counted down only after the release, so once await returns the
                    // bitmap is already back in its pool.
                    loaded.countDown();
                }

                @Override
                public void onError(@NonNull Throwable throwable) {
                    error.set(throwable);
                    loaded.countDown();
                }
            });
            assertTrue(loaded.await(10, TimeUnit.SECONDS));
            assertEquals(null, error.get());
            assertNotNull(tile.get());
            // The bitmap takes the 256 tile size in both sides, not the page's 600x300.
            assertEquals(256, tile.get().getWidth());
            assertEquals(256, tile.get().getHeight());
            // The released bitmap went back to the pool of its size.
            assertEquals(1, loader.bitmapPools.get(256).size());

            // A page whose file is missing reports an error instead of a tile.
            final AtomicReference<Throwable> missing = new AtomicReference<>();
            final CountDownLatch failed = new CountDownLatch(1);
            // Any small rectangle serves here, because only the error path is checked.
            Rect some = new Rect(0, 0, 10, 10);
            loader.requestTile(new TileRequest(1, 2,
                    new TileInfo("0_" + page.getAbsolutePath() + ".gone", 256, some, some, some, some, true)) {
                @Override
                public void deliverBitmap(@NonNull Bitmap bitmap,
                                          @NonNull OnBitmapReleaseListener listener) {
                    // If a bitmap arrives anyway it is released and the latch still counts down,
                    // so the null check on missing then fails the test.
                    listener.onBitmapReleased();
                    failed.countDown();
                }

                @Override
                public void onError(@NonNull Throwable throwable) {
                    missing.set(throwable);
                    failed.countDown();
                }
            });
            // A timeout or a delivered bitmap both fail one of the next two assertions.
            assertTrue(failed.await(10, TimeUnit.SECONDS));
            assertNotNull(missing.get());
        } finally {
            loader.stop();
        }
    }
}
