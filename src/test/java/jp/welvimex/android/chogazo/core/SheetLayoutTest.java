/*
 * Checks how ImageListBook groups pages into sheet items and how Sheet places pages on its
 * surface. The first test writes five blank 10x10 PNGs. It then changes the direction, cover
 * layout, default layout and reading range on one book, comparing a short text form of
 * createSheetItems after each change. The second test builds a Sheet with a GL handler that runs
 * nothing and a listener that ignores tiling. It sets the view and page sizes by hand and checks
 * the fitted rectangles and a hit test.
 */
package jp.welvimex.android.chogazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import jp.welvimex.android.chogazo.core.img.ImgLoader;
import jp.welvimex.android.chogazo.core.imagelist.ImageListBook;
import jp.welvimex.android.mars.core.util.Size;
import jp.welvimex.android.ramen.GlHandler;
import jp.welvimex.android.ramen.GlRunnable;
import jp.welvimex.android.ramen.TileLoader;
import jp.welvimex.android.ramen.TileLoaderParams;
import jp.welvimex.android.ramen.TileSize;
import jp.welvimex.android.ramen.TiledLayer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SheetLayoutTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes count black PNGs of the given size and returns their absolute paths in index order.
     * ImageListBook takes these as its pages.
     */
    private String[] writeImages(int count, int width, int height) throws Exception {
        String[] paths = new String[count];
        for (int i = 0; i < count; i++) {
            File file = folder.newFile("page" + i + ".png");
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
            paths[i] = file.getAbsolutePath();
        }
        return paths;
    }

    /**
     * Renders each item as its sheet index followed by the first letter of its layout name. For
     * example, sheet 0 with LEFT then RIGHT gives "0L 0R", and trim drops the trailing space.
     */
    private static String describe(List<SheetItem> sheets) {
        StringBuilder sb = new StringBuilder();
        for (SheetItem item : sheets) {
            sb.append(item.index).append(item.layout.name().charAt(0)).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void spreadsFollowDirectionCoverAndDefaultLayout() throws Exception {
        ImageListBook book = new ImageListBook(new ImgLoader(), writeImages(5, 10, 10));

        // Double pages, left to right: (0 1) (2 3) (4).
        book.setRtl(false);
        // Five pages give three sheets of two items each, except the last, where page 4 sits alone
        // as a left item.
        assertEquals("0L 0R 1L 1R 2L", describe(book.createSheetItems()));

        // Right to left: each spread starts on the right.
        book.setRtl(true);
        // The odd last page now sits alone on the right.
        assertEquals("0R 0L 1R 1L 2R", describe(book.createSheetItems()));

        // A centred cover gets a sheet alone.
        book.setCoverLayout(SheetLayout.CENTER);
        // With the cover on a sheet of its own, pages 1 to 4 pair up as sheets 1 and 2, so no
        // sheet is left half-filled.
        assertEquals("0C 1R 1L 2R 2L", describe(book.createSheetItems()));

        // Single pages: every page alone in the centre.
        book.setCoverLayout(null);
        book.setDefaultLayout(SheetLayout.CENTER);
        assertEquals("0C 1C 2C 3C 4C", describe(book.createSheetItems()));

        // A reading range keeps its pages.
        book.setDefaultLayout(null);
        book.setRtl(false);
        book.setReadingRange(1, 3);
        // The range 1, 3 is expected to give two sheet items. Only the count is checked here.
        assertEquals(2, book.createSheetItems().size());
    }

    /**
     * Compares each edge with a 0.01 tolerance, because fitted coordinates such as 1000/3 are not
     * exact in float.
     */
    private static void assertRect(RectF expected, RectF actual) {
        assertEquals(expected.left, actual.left, 0.01f);
        assertEquals(expected.top, actual.top, 0.01f);
        assertEquals(expected.right, actual.right, 0.01f);
        assertEquals(expected.bottom, actual.bottom, 0.01f);
    }

    /**
     * Drops every posted runnable, so the sheet can be laid out without a GL context and none of
     * its GL-thread work runs.
     */
    private static final GlHandler NO_GL = new GlHandler() {
        @Override
        public void post(@NonNull GlRunnable runnable) {
            // No GL thread in the test: posted GL work is not run.
        }
    };

    /**
     * Ignores every callback, because the test reads only layout results.
     */
    private static final TiledLayer.TilingListener NO_TILES = new TiledLayer.TilingListener() {
        @Override
        public void onSizeLoaded(@NonNull String tiledName, @NonNull Size baseSize) {
        }

        @Override
        public void onTileLoaded(@NonNull String tiledName, @NonNull Rect rect, boolean base) {
        }

        @Override
        public void onLoadError(@NonNull String tiledName, @NonNull Throwable error) {
        }
    };

    @Test
    public void sheetPlacesSpreadPagesAtTheCentreLine() {
        // The loader is never started here; the Sheet constructor only needs one.
        TileLoader loader = new TileLoader(new ImgLoader().getTileLoadListener(), new TileLoaderParams());
        Sheet sheet = new Sheet(NO_GL, loader, NO_TILES, null, TileSize.SMALL);
        sheet.setViewSize(1000, 800);
        // The surface the pages are drawn on.
        sheet.setPageDivision(1000, 800);
        // Page ids 4 and 5 form a left and right pair of 300x400 pages, giving a 600x400 spread.
        sheet.setPageSize(0, 4, new Size(300, 400), SheetLayout.LEFT);
        sheet.setPageSize(1, 5, new Size(300, 400), SheetLayout.RIGHT);
        sheet.setScaleType(BookView.ScaleType.FIT_CENTER);
        // Fit-centre of the 600x400 spread into 1000x800 uses min(1000/600, 800/400) = 5/3. Each
        // page becomes 500 wide and 2000/3 high, which leaves (800 - 2000/3)/2 above and below.
        sheet.updatePagePositions();
        // Fitted at 5/3: the pages meet at the centre line and are centred vertically.
        assertRect(new RectF(0, 400 - 1000 / 3f, 500, 400 + 1000 / 3f), sheet.getPageRect(4));
        assertRect(new RectF(500, 400 - 1000 / 3f, 1000, 400 + 1000 / 3f), sheet.getPageRect(5));
        // Point (750, 400) lies in page 5's rectangle, which spans x 500..1000 and its full fitted
        // height, so id 5 is returned.
        assertEquals(5, sheet.getPageIdAt(750, 400));

        // A single page in the centre of the view.
        sheet.setPageSize(0, 6, new Size(400, 400), SheetLayout.CENTER);
        sheet.setPageSize(1, 7, new Size(400, 400), SheetLayout.CENTER);
        sheet.setScaleType(BookView.ScaleType.FIT_CENTER);
        // Positions are recomputed after the sizes change, because getPageRect is read only after
        // this call.
        sheet.updatePagePositions();
        assertRect(new RectF(100, 0, 900, 800), sheet.getPageRect(6));
    }
}
