/*
 * Exercises BookView with a five-page image book shown right to left. It lays the view out at 1000
 * x 800, attaches a listener that records page changes and sets the content. It then checks the
 * spread layout, hit testing, page turning, lookup by location and asynchronous bitmap loading.
 * The listener's list and flag are the test's only view of notifications, and the test idles the
 * main looper after setContent and while waiting for the bitmap, so that work posted there runs.
 */
package jp.welvimex.android.chogazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import jp.welvimex.android.chogazo.core.img.ImgLoader;
import jp.welvimex.android.chogazo.core.imagelist.ImageListBook;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BookViewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each page is a blank 500 x 800 PNG in the temporary folder, so two pages side by side fill
     * the 1000 x 800 view exactly; the paths reach ImageListBook in page order.
     */
    private ImageListBook writeBook(int pages) throws Exception {
        String[] paths = new String[pages];
        for (int i = 0; i < pages; i++) {
            File file = folder.newFile("page" + i + ".png");
            ImageIO.write(new BufferedImage(500, 800, BufferedImage.TYPE_INT_RGB), "png", file);
            paths[i] = file.getAbsolutePath();
        }
        return new ImageListBook(new ImgLoader(), paths);
    }

    /**
     * Records every onPageChanged page index in order and whether the view tried to move past the
     * last page; moves before the first page are ignored.
     */
    private static class PageChanges implements BookView.OnPageChangedListener {
        final List<Integer> pages = new ArrayList<>();
        boolean afterLast;

        @Override
        public void onPageChanged(int pageIndex, int firstVisibleIndex, int lastVisibleIndex,
                                  boolean isFirstPage, boolean isLastPage) {
            pages.add(pageIndex);
        }

        @Override
        public void onMoveToAfterLastPage(@NonNull BookView.ProgressionDirection direction,
                                          boolean animated) {
            afterLast = true;
        }

        @Override
        public void onMoveToBeforeFirstPage(@NonNull BookView.ProgressionDirection direction,
                                            boolean animated) {
        }
    }

    @Test
    public void showsSpreadsTurnsPagesAndLoadsBitmaps() throws Exception {
        ImageListBook book = writeBook(5);
        book.setRtl(true);
        BookView view = new BookView(RuntimeEnvironment.getApplication(), null);
        // The view has no parent, so it is given its size by hand before content is set; the
        // drawing areas asserted below depend on this 1000-pixel width.
        view.layout(0, 0, 1000, 800);
        PageChanges changes = new PageChanges();
        view.setOnPageChangedListener(changes);
        // The layout mode is set before setContent, so the first sheet is built with it.
        view.setLayoutMode(true, BookView.ScaleType.FIT_CENTER);
        view.setContent(book);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(5, view.getPageCount());
        // Setting the content produced exactly one change, reporting page 0, while the first sheet
        // holds pages 0 and 1.
        assertEquals(Arrays.asList(0), changes.pages);
        assertEquals(Arrays.asList(0, 1), view.getCurrentPages());
        assertEquals(BookView.ProgressionDirection.RIGHT_TO_LEFT, view.getProgressionDirection());

        // Right to left: the first page on the right half, the second on the left.
        List<BookView.PageStatus> shown = view.getPageStatuses();
        assertEquals(2, shown.size());
        // Each page gets half of the 1000-pixel width: right to left puts page 0 at left 500 and
        // page 1 at left 0, so the point (100, 400) lands on page 1, where there is no link.
        assertEquals(500f, shown.get(0).getDrawingArea().left, 0.01f);
        assertEquals(0f, shown.get(1).getDrawingArea().left, 0.01f);
        assertEquals(1, view.getPageStatusAt(100, 400).getPageIndex());
        assertNull(view.hitTestLink(100, 400));

        // Left is forward in a right-to-left book; the last sheet holds one page.
        assertTrue(view.showLeftSheet((Runnable) null));
        assertEquals(Arrays.asList(2, 3), view.getCurrentPages());
        assertTrue(view.showLeftSheet((Runnable) null));
        assertEquals(Arrays.asList(4), view.getCurrentPages());
        // With page 4 shown there is no further sheet: the call returns false and
        // onMoveToAfterLastPage sets the listener's flag instead.
        assertFalse(view.showLeftSheet((Runnable) null));
        assertTrue(changes.afterLast);
        // Turning right goes back one sheet, to pages 2 and 3.
        assertTrue(view.showRightSheet((Runnable) null));
        assertEquals(Arrays.asList(2, 3), view.getCurrentPages());

        // A page by its location, and its bitmap through the book's loader.
        assertEquals(3, view.indexOfLocation(book.getKey(3)));
        // The one-element array lets the anonymous callback hand its bitmap back to the test.
        final Bitmap[] result = new Bitmap[1];
        view.loadPageBitmap(3, 100, 100, false, new LoadExecutor.ResultCallback<Bitmap>() {
            @Override
            public void accept(@Nullable Bitmap bitmap) {
                result[0] = bitmap;
            }
        });
        // The load finishes off the calling thread, so the test polls up to 100 times, 20 ms apart
        // (about two seconds), idling the main looper each time so the callback can run.
        for (int i = 0; i < 100 && result[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(result[0]);
        // A 500 x 800 page fitted into 100 x 100 keeps its aspect: the height is 100 and the width
        // is 100 x 500 / 800 = 62.5, which comes out as 63.
        assertEquals(63, result[0].getWidth());
        assertEquals(100, result[0].getHeight());
        view.destroy();
    }
}
