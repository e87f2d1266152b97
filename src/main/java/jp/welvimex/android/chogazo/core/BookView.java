/*
 * Holds a Book's sheet items, the current page and display settings, and answers questions about
 * the current sheet: which pages it holds, where they sit on the view at the pager's scale and
 * position, and which page or link lies under a point. Touches feed a gesture detector and a pinch
 * detector, which pass taps and scale changes on to listeners. Every page change goes through
 * showPageAt, which sets currentPage, resets the scale unless it is kept, and notifies listeners.
 * Bitmaps are loaded through the LoadExecutor, and callbacks are posted to the main-looper
 * handler.
 */
package jp.welvimex.android.chogazo.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.util.CgvLog;
import jp.welvimex.android.mars.core.util.Size;

/**
 * Shows a {@link Book} sheet by sheet: the book's sheet items are grouped into sheets (one page,
 * or the two pages of a spread), and the view keeps the current sheet, lays its pages out over
 * the view, finds pages and links under a point, turns pages and loads page bitmaps through the
 * book's loader. Drawing the pages on screen (the GL tiles) is left to the renderer and is not
 * done by this view.
 */
public class BookView extends View {

    /**
     * Chooses how layoutSheet fits a page: FIT_CENTER inside both the slot width and the view
     * height, FIT_WIDTH to the slot width, FIT_HEIGHT to the view height.
     */
    public enum ScaleType {
        FIT_CENTER,
        FIT_WIDTH,
        FIT_HEIGHT
    }

    public enum PageTransitionAnimation {
        SLIDE,
        SCROLL
    }

    public enum PageChangingGesture {
        DISABLE,
        FLICK,
        SWIPE,
        FLICK_AND_SWIPE
    }

    public enum PageDrawingStyle {
        PER_LAYER,
        ALL_AT_ONCE
    }

    /** In the order of their ordinals: 0 left to right, 1 right to left, 2 top to bottom. */
    public enum ProgressionDirection {
        LEFT_TO_RIGHT,
        RIGHT_TO_LEFT,
        TOP_TO_BOTTOM
    }

    /** In the order of their ordinals: 0 analysis started, 1 analysing, 2 analysis finished. */
    public enum ViewerStage {
        ANALYSIS_STARTED,
        ANALYZING,
        ANALYSIS_FINISHED
    }

    public interface OnAccessScrollListener {
        void onPageShown(@NonNull String key, boolean reachedToLeft, boolean reachedToRight);
    }

    public interface OnDrawListener {
        void onPageDrawMiss();

        void onPageDrawFinished();
    }

    public interface OnDrawingAreaChangedListener {
        void onDrawingAreaChanged(@NonNull List<PageStatus> pageStatuses);
    }

    public interface OnErrorListener {
        void onError(@NonNull CgvError error, int pageIndex);
    }

    public interface OnPageChangedListener {
        void onPageChanged(int pageIndex, int firstVisibleIndex, int lastVisibleIndex,
                           boolean isFirstPage, boolean isLastPage);

        void onMoveToAfterLastPage(@NonNull ProgressionDirection direction, boolean animated);

        void onMoveToBeforeFirstPage(@NonNull ProgressionDirection direction, boolean animated);
    }

    public interface PageManipulationCompleteListener {
        void onScrollComplete(@NonNull List<PageStatus> pageStatuses);

        void onZoomComplete(@NonNull List<PageStatus> pageStatuses);
    }

    public interface PinchGestureListener {
        void onPinchBegin(float pinchScale);

        void onPinch(float pinchScale);

        void onPinchEnd(float pinchScale);
    }

    public interface TapEventListener {
        void onSingleTapConfirmed(@NonNull MotionEvent e);

        void onDoubleTap(@NonNull MotionEvent e);

        void onLongPress(@NonNull MotionEvent e);
    }

    public interface ViewerStageChangeListener {
        void onStageChanged(@NonNull ViewerStage stage);
    }

    /** Where one shown page stands on the view. */
    public static class PageStatus {

        /**
         * An index into the view's sheet items, not the index of the sheet.
         */
        public final int pageIndex;

        @NonNull
        public final SheetItem sheetItem;

        /** The page on the view. */
        @NonNull
        public final RectF drawingArea;

        /** The page's size in page pixels. */
        @NonNull
        public final Size size;

        /** The part of the page inside the view, in percent of the page. */
        @NonNull
        public final RectF displayedArea;

        public final boolean blankPage;

        public PageStatus(int pageIndex, @NonNull SheetItem sheetItem, @NonNull RectF drawingArea,
                          @NonNull Size size, @NonNull RectF displayedArea, boolean blankPage) {
            this.pageIndex = pageIndex;
            this.sheetItem = sheetItem;
            this.drawingArea = drawingArea;
            this.size = size;
            this.displayedArea = displayedArea;
            this.blankPage = blankPage;
        }

        public int getPageIndex() {
            return pageIndex;
        }

        @NonNull
        public String getKey() {
            return sheetItem.pageItem.getKey();
        }

        @NonNull
        public RectF getDrawingArea() {
            return drawingArea;
        }

        /** View pixels per page pixel. */
        public float getDrawingWidthRatio() {
            // Example: a 1000 px wide page drawn 500 px wide gives 0.5, and dividing view
            // distances by it turns them into page pixels, as hitTestLink does.
            return drawingArea.width() / size.width;
        }

        @NonNull
        public Size getSize() {
            return size;
        }

        @NonNull
        public RectF getDisplayedArea() {
            return displayedArea;
        }

        public boolean isBlankPage() {
            return blankPage;
        }

        /** The bounds of the page's links, in page pixels. */
        @NonNull
        public List<RectF> getLinkBoundingBoxes() {
            List<RectF> boxes = new ArrayList<>();
            ClickableMap map = sheetItem.pageItem.getClickableMap();
            if (map != null) {
                for (ClickableMap.Anchor anchor : map.getAnchors()) {
                    RectF box = null;
                    for (float[] s : anchor.shapes) {
                        RectF r;
                        // Shape type 0 is read as x, y, width, height.
                        if (s[0] == 0) {
                            r = new RectF(s[1], s[2], s[1] + s[3], s[2] + s[4]);
                        } else if (s[0] == 1) {
                            r = new RectF(s[1] - s[3], s[2] - s[3], s[1] + s[3], s[2] + s[3]);
                        } else {
                            // Any other type is a list of x, y pairs after the type: the box
                            // starts as the first point and grows by each pair, and a trailing odd
                            // value is skipped.
                            r = new RectF(s[1], s[2], s[1], s[2]);
                            for (int i = 1; i + 1 < s.length; i += 2) {
                                r.union(s[i], s[i + 1]);
                            }
                        }
                        // All shapes of an anchor merge into one box; an anchor with no shapes
                        // adds nothing.
                        if (box == null) {
                            box = r;
                        } else {
                            box.union(r);
                        }
                    }
                    if (box != null) {
                        boxes.add(box);
                    }
                }
            }
            return boxes;
        }
    }

    /** Tells the drawing-area listener that the shown pages moved. */
    public class DrawingAreaChangedNotifier {
        /**
         * Recomputes the statuses on each call, which runs the layout and asks the loader for each
         * page's size.
         */
        public void notifyChanged() {
            if (drawingAreaChangedListener != null) {
                drawingAreaChangedListener.onDrawingAreaChanged(getPageStatuses());
            }
        }
    }

    /** Tells the manipulation listener that a zoom has ended. */
    public class PageManipulationCompleteNotifier {
        /**
         * Sends the page statuses as they stand when the zoom ends.
         */
        public void notifyComplete() {
            if (pageManipulationCompleteListener != null) {
                pageManipulationCompleteListener.onZoomComplete(getPageStatuses());
            }
        }
    }

    /**
     * Bound to the main looper, so posted callbacks run on the UI thread whichever thread posts
     * them.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final BookPager pager = new BookPager(this);
    public final ZoomAnimation zoomAnimation = new ZoomAnimation(this);
    public final LoadExecutor loadExecutor = new LoadExecutor(2);
    public final DrawingAreaChangedNotifier drawingAreaChangedNotifier = new DrawingAreaChangedNotifier();
    public final PageManipulationCompleteNotifier pageManipulationCompleteNotifier =
            new PageManipulationCompleteNotifier();
    /**
     * Indexes of pages marked as failed; cleared on each setContent and by reloadFailedPages.
     */
    public final Set<Integer> failedPages = new HashSet<>();

    @Nullable
    public Book book;
    @NonNull
    public List<SheetItem> sheetItems = Collections.emptyList();
    /**
     * Index into sheetItems of the page being shown, or -1 when there are none; in a spread it can
     * be either page of the sheet.
     */
    public int currentPage = -1;

    public boolean spread;
    public ScaleType scaleType = ScaleType.FIT_CENTER;
    public boolean verticalScroll;
    /**
     * Upper bound applied by BookPager.setScale.
     */
    public float maxScale = 4.0f;
    public boolean keepScale;
    public int slideAnimationDuration;
    @ColorInt
    public int linkRectColor;
    public float pageTransitionThreshold;
    public int pageGap;
    @ColorInt
    public int pageLayoutAreaBackgroundColor;
    public float gutterScale = 1.0f;
    public boolean lockScrollDirection;
    @Nullable
    public Bitmap[] errorImages;
    @Nullable
    public BlankPageData[] blankPageData;
    public PageTransitionAnimation pageTransitionAnimation = PageTransitionAnimation.SLIDE;
    public PageChangingGesture pageChangingGesture = PageChangingGesture.FLICK_AND_SWIPE;
    public PageDrawingStyle pageDrawingStyle = PageDrawingStyle.ALL_AT_ONCE;
    public boolean paused;
    /**
     * True between onScaleBegin and onScaleEnd.
     */
    public boolean pinching;
    /**
     * Once set, the end-of-analysis notice posted by setContent is skipped.
     */
    public boolean destroyed;

    public TapEventListener tapEventListener;
    public OnDrawListener onDrawListener;
    public OnPageChangedListener onPageChangedListener;
    public OnAccessScrollListener onAccessScrollListener;
    public OnErrorListener onErrorListener;
    public PinchGestureListener pinchGestureListener;
    public PageManipulationCompleteListener pageManipulationCompleteListener;
    public OnDrawingAreaChangedListener drawingAreaChangedListener;
    public ViewerStageChangeListener viewerStageChangeListener;

    public final GestureDetector gestureDetector;
    public final ScaleGestureDetector scaleGestureDetector;

    public BookView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The tap callbacks return true and so claim the event even when no listener is set.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (tapEventListener != null) {
                    tapEventListener.onSingleTapConfirmed(e);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (tapEventListener != null) {
                    tapEventListener.onDoubleTap(e);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (tapEventListener != null) {
                    tapEventListener.onLongPress(e);
                }
            }
        });
        scaleGestureDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        pinching = true;
                        if (pinchGestureListener != null) {
                            pinchGestureListener.onPinchBegin(pager.scale);
                        }
                        return true;
                    }

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // Each step multiplies the scale by the step's factor under the pager
                        // lock, and setScale clamps it; the listener receives the clamped value.
                        synchronized (BookPager.lock) {
                            pager.setScale(pager.scale * detector.getScaleFactor());
                        }
                        if (pinchGestureListener != null) {
                            pinchGestureListener.onPinch(pager.scale);
                        }
                        // The drawing-area listener hears of every pinch step, not only the last
                        // one.
                        drawingAreaChangedNotifier.notifyChanged();
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                        pinching = false;
                        if (pinchGestureListener != null) {
                            pinchGestureListener.onPinchEnd(pager.scale);
                        }
                        pageManipulationCompleteNotifier.notifyComplete();
                    }
                });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees each event first, both detectors always receive it, and
        // returning true keeps the rest of the gesture coming to this view.
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    // ---- content ----

    public void setContent(@NonNull Book book) {
        // Starts from the first page.
        setContent(book, 0);
    }

    /** Shows the book from the page at startIndex (0 when out of range). */
    public void setContent(@NonNull Book book, int startIndex) {
        this.book = book;
        // Cleared before the new layout because the old indexes referred to the previous sheet
        // items.
        failedPages.clear();
        notifyStage(ViewerStage.ANALYSIS_STARTED);
        try {
            // A runtime failure while building the sheet items is logged and treated as an empty
            // book rather than thrown.
            sheetItems = book.createSheetItems();
        } catch (RuntimeException e) {
            CgvLog.log(e);
            sheetItems = Collections.emptyList();
        }
        // Example: startIndex 5 in a 3-page book falls back to 0, and an empty book ends at -1.
        currentPage = (startIndex >= 0 && startIndex < sheetItems.size()) ? startIndex : 0;
        if (sheetItems.isEmpty()) {
            currentPage = -1;
        }
        // The finishing notices run after the caller returns. The uri overload relies on this to
        // move currentPage before listeners hear which page is shown.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    notifyStage(ViewerStage.ANALYSIS_FINISHED);
                    notifyPageChanged();
                }
            }
        });
    }

    /** Shows the book from the page whose location or key is uri. */
    public void setContent(@NonNull Book book, @Nullable String uri) {
        // Lays out from page 0 first and then moves; a location match is used before a key match.
        setContent(book, 0);
        if (uri != null) {
            int index = indexOfLocation(uri);
            if (index == -1) {
                index = indexOfKey(uri);
            }
            if (index != -1) {
                currentPage = index;
            }
        }
    }

    /** The book shown. */
    @Nullable
    public Book getBook() {
        return book;
    }

    /** Lays the book out again from the current page. */
    public void refreshContent() {
        if (book != null) {
            // A currentPage of -1 falls back to page 0 in setContent.
            setContent(book, currentPage);
        }
    }

    // ---- settings ----

    public void setLayoutMode(boolean spread, @NonNull ScaleType scaleType) {
        this.spread = spread;
        this.scaleType = scaleType;
        // Statuses are recomputed straight away for the listener; this method does not request a
        // redraw.
        drawingAreaChangedNotifier.notifyChanged();
    }

    public void setVerticalScroll(boolean verticalScroll) {
        this.verticalScroll = verticalScroll;
    }

    /** Whether pages scroll vertically. */
    public boolean isVerticalScroll() {
        return verticalScroll;
    }

    public boolean isScrollTransition() {
        return pageTransitionAnimation == PageTransitionAnimation.SCROLL;
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public float getMaxScale() {
        return maxScale;
    }

    public void setKeepScale(boolean keepScale) {
        this.keepScale = keepScale;
    }

    public void setSlideAnimationDuration(int duration) {
        this.slideAnimationDuration = duration;
    }

    public void setLinkRectColor(@ColorInt int color) {
        this.linkRectColor = color;
    }

    public void setPageTransitionThreshold(float threshold) {
        this.pageTransitionThreshold = threshold;
    }

    public void setPageGap(int pageGap) {
        this.pageGap = pageGap;
    }

    public void setPageLayoutAreaBackgroundColor(@ColorInt int color) {
        this.pageLayoutAreaBackgroundColor = color;
    }

    public void setGutterScale(float gutterScale) {
        this.gutterScale = gutterScale;
    }

    public void setLockScrollDirection(boolean lock) {
        this.lockScrollDirection = lock;
    }

    public void setErrorImages(@Nullable Bitmap[] errorImages) {
        this.errorImages = errorImages;
    }

    /** Marks the page as failed, to be shown with error image imageIndex until reloaded. */
    public void setErrorImage(int pageIndex, int imageIndex) {
        failedPages.add(pageIndex);
        // invalidate must run on the UI thread, unlike the postInvalidate of requestRender.
        invalidate();
    }

    /** Marks the page as failed with no error image. */
    public void markPageFailed(int pageIndex) {
        failedPages.add(pageIndex);
        invalidate();
    }

    public void setBlankPageData(@Nullable BlankPageData[] blankPageData) {
        this.blankPageData = blankPageData;
    }

    public void setPageTransitionAnimation(@NonNull PageTransitionAnimation animation) {
        this.pageTransitionAnimation = animation;
    }

    public PageTransitionAnimation getPageTransitionAnimation() {
        return pageTransitionAnimation;
    }

    public void setPageChangingGesture(@NonNull PageChangingGesture gesture) {
        this.pageChangingGesture = gesture;
    }

    public PageChangingGesture getPageChangingGesture() {
        return pageChangingGesture;
    }

    public void setPageDrawingStyle(@NonNull PageDrawingStyle style) {
        this.pageDrawingStyle = style;
    }

    public void setTapEventListener(@Nullable TapEventListener listener) {
        tapEventListener = listener;
    }

    public void setOnDrawListener(@Nullable OnDrawListener listener) {
        onDrawListener = listener;
    }

    public void setOnPageChangedListener(@Nullable OnPageChangedListener listener) {
        onPageChangedListener = listener;
    }

    public void setOnAccessScrollListener(@Nullable OnAccessScrollListener listener) {
        onAccessScrollListener = listener;
    }

    public void setOnErrorListener(@Nullable OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setPinchGestureListener(@Nullable PinchGestureListener listener) {
        pinchGestureListener = listener;
    }

    public void setPageManipulationCompleteListener(@Nullable PageManipulationCompleteListener listener) {
        pageManipulationCompleteListener = listener;
    }

    public void setOnDrawingAreaChangedListener(@Nullable OnDrawingAreaChangedListener listener) {
        drawingAreaChangedListener = listener;
    }

    public void setViewerStageChangeListener(@Nullable ViewerStageChangeListener listener) {
        viewerStageChangeListener = listener;
    }

    // ---- life cycle ----

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    /** Releases the view: no more loads or notifications. */
    public void destroy() {
        // Set first so that a pending end-of-analysis notice from setContent is dropped.
        destroyed = true;
        zoomAnimation.cancelAnimation();
        loadExecutor.shutdown();
    }

    public void requestRender() {
        postInvalidate();
    }

    // ---- pages ----

    /** The number of pages shown by the view. */
    public int getPageCount() {
        return sheetItems.size();
    }

    /** The number of pages of the book. */
    public int getBookPageCount() {
        return book != null ? book.getPageCount() : 0;
    }

    /** The view index of the book's page, or -1. */
    public int getViewPageIndex(int bookPageIndex) {
        // Book and view indexes are the same here; only the range is checked, and it is checked
        // against the view's page count.
        return (bookPageIndex >= 0 && bookPageIndex < getPageCount()) ? bookPageIndex : -1;
    }

    /** The current page, or -1 without pages. */
    public int getCurrentPage() {
        return currentPage;
    }

    /** The pages of the current sheet, in reading order; null without pages. */
    @Nullable
    public List<Integer> getCurrentPages() {
        // This also covers the -1 of an empty book.
        if (currentPage < 0 || currentPage >= sheetItems.size()) {
            return null;
        }
        List<Integer> pages = new ArrayList<>();
        if (!spread) {
            pages.add(currentPage);
            return pages;
        }
        // In spread mode pages are grouped by their SheetItem index, and scanning every item keeps
        // them in item order, so the first and last entries are the ends of the sheet. Example:
        // items with indexes 0, 1, 1, 2 put page 2 on a sheet with page 1, giving [1, 2].
        int sheetIndex = sheetItems.get(currentPage).index;
        for (int i = 0; i < sheetItems.size(); i++) {
            if (sheetItems.get(i).index == sheetIndex) {
                pages.add(i);
            }
        }
        return pages;
    }

    /** The pages that failed to load and wait for a reload. */
    @NonNull
    public List<Integer> getFailedPages() {
        // Returns a sorted copy, so callers may change it, and reloadFailedPages may remove from
        // the set while it iterates the copy.
        List<Integer> pages = new ArrayList<>(failedPages);
        Collections.sort(pages);
        return pages;
    }

    /** Whether nothing of the book could be laid out yet. */
    public boolean isLayoutEmpty() {
        return sheetItems.isEmpty();
    }

    /** Reloads the failed pages whose location or key is uri, or all of them for null. */
    public void reloadFailedPages(@Nullable String uri) {
        // A null uri clears every failure.
        if (uri == null) {
            failedPages.clear();
        } else {
            for (Integer page : getFailedPages()) {
                SheetItem item = sheetItems.get(page);
                // A page is matched by either its location or its key.
                if (uri.equals(item.pageItem.getLocation()) || uri.equals(item.pageItem.getKey())) {
                    failedPages.remove(page);
                }
            }
        }
        // Listeners and a redraw follow even when nothing was removed.
        drawingAreaChangedNotifier.notifyChanged();
        invalidate();
    }

    @Nullable
    private PageItem pageItem(int pageIndex) {
        return (pageIndex >= 0 && pageIndex < sheetItems.size())
                ? sheetItems.get(pageIndex).pageItem : null;
    }

    /** The location of the page. */
    @Nullable
    public String getPageLocation(int pageIndex) {
        PageItem item = pageItem(pageIndex);
        return item != null ? item.getLocation() : null;
    }

    /** The CFI of the page. */
    @Nullable
    public String getPageCfi(int pageIndex) {
        PageItem item = pageItem(pageIndex);
        return item != null ? item.getCfi().get() : null;
    }

    /** The loader key of the page. */
    @Nullable
    public String getPageKey(int pageIndex) {
        PageItem item = pageItem(pageIndex);
        return item != null ? item.getKey() : null;
    }

    /** The first page whose location is uri, or -1. */
    public int indexOfLocation(@Nullable String uri) {
        for (int i = 0; i < sheetItems.size(); i++) {
            // getLocation() is the receiver of equals, so a null uri never matches.
            if (sheetItems.get(i).pageItem.getLocation().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The first page whose key is key, or -1. */
    public int indexOfKey(@Nullable String key) {
        for (int i = 0; i < sheetItems.size(); i++) {
            if (sheetItems.get(i).pageItem.getKey().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /** The direction in which the pages follow. */
    @NonNull
    public ProgressionDirection getProgressionDirection() {
        // Vertical scrolling takes priority over the book's reading direction.
        if (verticalScroll) {
            return ProgressionDirection.TOP_TO_BOTTOM;
        }
        return book != null && book.isRtl()
                ? ProgressionDirection.RIGHT_TO_LEFT : ProgressionDirection.LEFT_TO_RIGHT;
    }

    // ---- moving ----

    /** Shows the sheet of the page. */
    public void showPageAt(int pageIndex) {
        // An index out of range, or the current page, does nothing at all: no scale reset and no
        // notification.
        if (pageIndex < 0 || pageIndex >= sheetItems.size() || pageIndex == currentPage) {
            return;
        }
        currentPage = pageIndex;
        // Unless keepScale is set, each page change returns to the fitted scale; the pager's
        // position is not touched.
        if (!keepScale) {
            pager.scale = 1.0f;
        }
        notifyPageChanged();
    }

    /** The next sheet; false (after telling the listener) at the end of the book. */
    public boolean showNextSheet(@Nullable Runnable callback) {
        List<Integer> pages = getCurrentPages();
        if (pages == null) {
            return false;
        }
        // The next page comes after the last page of the current sheet, so a two-page spread moves
        // on by two. Example: sheet [3, 4] of a 10-page book moves to 5.
        int next = pages.get(pages.size() - 1) + 1;
        // At the end of the book the listener is told, with animated true, and nothing moves.
        if (next >= sheetItems.size()) {
            if (onPageChangedListener != null) {
                onPageChangedListener.onMoveToAfterLastPage(getProgressionDirection(), true);
            }
            return false;
        }
        showPageAt(next);
        runCallback(callback);
        return true;
    }

    /** The previous sheet; false (after telling the listener) at the start of the book. */
    public boolean showPreviousSheet(@Nullable Runnable callback) {
        List<Integer> pages = getCurrentPages();
        if (pages == null) {
            return false;
        }
        // Example: from sheet [3, 4] the previous page is 2.
        int previous = pages.get(0) - 1;
        if (previous < 0) {
            if (onPageChangedListener != null) {
                onPageChangedListener.onMoveToBeforeFirstPage(getProgressionDirection(), true);
            }
            return false;
        }
        showPageAt(previous);
        // showPageAt lands on the last page of the earlier sheet. This moves currentPage to that
        // sheet's first page without a second notification, so listeners were told the index
        // passed to showPageAt.
        List<Integer> shown = getCurrentPages();
        if (shown != null) {
            currentPage = shown.get(0);
        }
        runCallback(callback);
        return true;
    }

    /** The sheet on the left: the next one in a right-to-left book. */
    public boolean showLeftSheet(@Nullable Runnable callback) {
        // In a vertical book the direction is TOP_TO_BOTTOM, so left means previous and right
        // means next.
        return getProgressionDirection() == ProgressionDirection.RIGHT_TO_LEFT ? showNextSheet(callback) : showPreviousSheet(callback);
    }

    /** The sheet on the right: the next one in a left-to-right book. */
    public boolean showRightSheet(@Nullable Runnable callback) {
        return getProgressionDirection() == ProgressionDirection.RIGHT_TO_LEFT ? showPreviousSheet(callback) : showNextSheet(callback);
    }

    private void runCallback(@Nullable Runnable callback) {
        if (callback != null) {
            // Posting the callback means it runs after the page change and its notifications have
            // finished.
            handler.post(callback);
        }
    }

    // ---- zoom ----

    /** The scale of the current sheet (1 = fitted). */
    public float getScale() {
        return pager.scale;
    }

    /** Zooms to scale around (x, y). */
    public void zoomTo(float x, float y, float scale, boolean animated) {
        // zoomIn is true when the target scale is above the current one; if zoomAnimation.zoomTo
        // returns false, the listener is not told.
        if (!zoomAnimation.zoomTo(x, y, scale, scale > pager.scale)) {
            return;
        }
        drawingAreaChangedNotifier.notifyChanged();
    }

    /** Whether a zoom animation runs. */
    public boolean isZoomAnimating() {
        return zoomAnimation.isAnimating();
    }

    /** Whether the user is pinching. */
    public boolean isPinching() {
        return pinching;
    }

    @Nullable
    public BookPager getPager() {
        return pager;
    }

    @NonNull
    public DrawingAreaChangedNotifier getDrawingAreaChangedNotifier() {
        return drawingAreaChangedNotifier;
    }

    @NonNull
    public PageManipulationCompleteNotifier getPageManipulationCompleteNotifier() {
        return pageManipulationCompleteNotifier;
    }

    // ---- layout ----

    @Nullable
    private Size pageSize(@NonNull SheetItem item) {
        // Returns null for empty sheet items or when there is no book, so layoutSheet leaves those
        // pages out.
        if (book == null || item.isEmpty()) {
            return null;
        }
        // Any failure, errors included, only drops the page from the layout.
        try {
            return book.getLoader().loadPseudoSize(item.pageItem.getKey());
        } catch (Throwable t) {
            CgvLog.logSuppressed(t);
            return null;
        }
    }

    /**
     * The fitted rectangle of each page of the current sheet on the view, before zoom: a centred
     * page uses the whole view, the pages of a spread one half each, meeting at the centre.
     */
    @NonNull
    public List<PageStatus> layoutSheet() {
        List<PageStatus> statuses = new ArrayList<>();
        List<Integer> pages = getCurrentPages();
        final float viewWidth = getWidth();
        final float viewHeight = getHeight();
        // Before the view is measured its width and height are 0, and no page is laid out.
        if (pages == null || viewWidth <= 0 || viewHeight <= 0) {
            return statuses;
        }
        for (int page : pages) {
            SheetItem item = sheetItems.get(page);
            Size size = pageSize(item);
            if (size == null) {
                continue;
            }
            // Outside spread mode every page is centred on the whole view.
            SheetLayout layout = spread ? item.layout : SheetLayout.CENTER;
            boolean half = layout == SheetLayout.LEFT || layout == SheetLayout.RIGHT;
            // A page of a spread fits into half the view width.
            float slotWidth = half ? viewWidth / 2 : viewWidth;
            float fit;
            switch (scaleType) {
                case FIT_WIDTH:
                    fit = slotWidth / size.width;
                    break;
                case FIT_HEIGHT:
                    fit = viewHeight / size.height;
                    break;
                default:
                    // Example: a 1000x1500 page in a 1080x1920 view gives min(1.08, 1.28) = 1.08,
                    // so it is drawn at 1080x1620.
                    fit = Math.min(slotWidth / size.width, viewHeight / size.height);
                    break;
            }
            float w = size.width * fit;
            float h = size.height * fit;
            // LEFT pages end at the centre line, RIGHT pages start there, and all others are
            // centred. Every page is centred vertically, and under FIT_WIDTH or FIT_HEIGHT a page
            // may overflow the view.
            float left = layout == SheetLayout.LEFT ? viewWidth / 2 - w
                    : layout == SheetLayout.RIGHT ? viewWidth / 2 : (viewWidth - w) / 2;
            float top = (viewHeight - h) / 2;
            RectF area = new RectF(left, top, left + w, top + h);
            // Before zoom the whole page counts as shown, 0 to 100 percent on each axis.
            statuses.add(new PageStatus(page, item, area, size, new RectF(0, 0, 100, 100),
                    isBlank(item)));
        }
        return statuses;
    }

    private boolean isBlank(@NonNull SheetItem item) {
        if (item.isEmpty()) {
            return true;
        }
        if (blankPageData != null) {
            for (BlankPageData data : blankPageData) {
                // A page is blank when any BlankPageData entry has its key.
                if (data.key.equals(item.pageItem.getKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    public float getFittedSheetWidth() {
        RectF union = fittedSheet();
        // Without laid-out pages the whole view width is used instead.
        return union != null ? union.width() : getWidth();
    }

    public float getFittedSheetHeight() {
        RectF union = fittedSheet();
        return union != null ? union.height() : getHeight();
    }

    @Nullable
    private RectF fittedSheet() {
        RectF union = null;
        // Each call runs layoutSheet again, and so asks the loader for each page's size again.
        for (PageStatus status : layoutSheet()) {
            if (union == null) {
                union = new RectF(status.drawingArea);
            } else {
                union.union(status.drawingArea);
            }
        }
        return union;
    }

    /**
     * The pages of the current sheet as shown: the fitted rectangles scaled by the zoom, the
     * sheet placed where the pager keeps it, and the part of each page inside the view.
     */
    @NonNull
    public List<PageStatus> getPageStatuses() {
        List<PageStatus> fitted = layoutSheet();
        // At scale 1 the fitted layout is returned as is, and sheetLeft and sheetTop are not
        // applied.
        if (pager.scale == 1.0f || fitted.isEmpty()) {
            return fitted;
        }
        // Not null here, since fitted is not empty.
        RectF sheet = fittedSheet();
        List<PageStatus> statuses = new ArrayList<>();
        for (PageStatus status : fitted) {
            RectF a = status.drawingArea;
            // Each page keeps its offset from the sheet's corner, scaled, measured from where the
            // pager places the sheet. Example: scale 2, sheet left 40, page left 540 and sheetLeft
            // -200 give -200 + 500 x 2 = 800.
            float left = pager.sheetLeft + (a.left - sheet.left) * pager.scale;
            float top = pager.sheetTop + (a.top - sheet.top) * pager.scale;
            RectF area = new RectF(left, top, left + a.width() * pager.scale,
                    top + a.height() * pager.scale);
            // The visible part as a percentage of the page. Example: a page 2000 wide at left -500
            // on a 1000 wide view shows 25 to 75.
            RectF shown = new RectF(
                    Math.max(0, -area.left) * 100 / area.width(),
                    Math.max(0, -area.top) * 100 / area.height(),
                    Math.min(area.width(), getWidth() - area.left) * 100 / area.width(),
                    Math.min(area.height(), getHeight() - area.top) * 100 / area.height());
            statuses.add(new PageStatus(status.pageIndex, status.sheetItem, area, status.size,
                    shown, status.blankPage));
        }
        return statuses;
    }

    /** The shown page under the point, or null. */
    @Nullable
    public PageStatus getPageStatusAt(float x, float y) {
        // Pages are checked in sheet order, and the first that contains the point is returned.
        for (PageStatus status : getPageStatuses()) {
            if (status.drawingArea.contains(x, y)) {
                return status;
            }
        }
        return null;
    }

    /** The link under the point, or null. */
    @Nullable
    public ClickableMap.HitTestResult hitTestLink(float x, float y) {
        PageStatus status = getPageStatusAt(x, y);
        if (status == null) {
            return null;
        }
        ClickableMap map = status.sheetItem.pageItem.getClickableMap();
        if (map == null) {
            return null;
        }
        // The point is moved into page pixels before the map's hit test, with the width ratio used
        // for both axes.
        float ratio = status.getDrawingWidthRatio();
        return map.hitTest((x - status.drawingArea.left) / ratio,
                (y - status.drawingArea.top) / ratio);
    }

    /**
     * Loads the page as a bitmap fitted within width x height and hands it to the callback on
     * the main thread (null when it cannot be loaded).
     */
    public void loadPageBitmap(int pageIndex, final int width, final int height, final boolean preferRgb565,
                  @NonNull LoadExecutor.ResultCallback<Bitmap> callback) {
        final PageItem item = pageItem(pageIndex);
        // Taken now so that a later setContent does not change which book this load reads from.
        final Book shown = book;
        if (item == null || shown == null) {
            // Even with nothing to load, the callback comes later on the main thread and never
            // during this call.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.accept(null);
                }
            });
            return;
        }
        loadExecutor.submit(new LoadExecutor.LoadRequest<Bitmap>(handler, callback) {
            @Override
            public void load() {
                // The loader is asked for a bitmap within width x height, with preferRgb565 as
                // given and no cancel checker.
                BitmapLoader.LoadOptions options = new BitmapLoader.LoadOptions();
                options.width = width;
                options.height = height;
                options.preferRgb565 = preferRgb565;
                try {
                    deliver(shown.getLoader().load(item.getKey(), options, null));
                } catch (CgvError e) {
                    if (onErrorListener != null) {
                        final CgvError error = e;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onErrorListener.onError(error, -1);
                            }
                        });
                    }
                    deliver(null);
                }
            }
        });
    }

    // ---- notifications ----

    private void notifyStage(@NonNull ViewerStage stage) {
        if (viewerStageChangeListener != null) {
            viewerStageChangeListener.onStageChanged(stage);
        }
    }

    public void notifyPageChanged() {
        List<Integer> pages = getCurrentPages();
        // Nothing is sent when there is no current page.
        if (pages == null) {
            return;
        }
        int first = pages.get(0);
        int last = pages.get(pages.size() - 1);
        if (onPageChangedListener != null) {
            // isFirstPage and isLastPage describe the ends of the sheet, so a spread whose last
            // item is the book's last page reports the last page.
            onPageChangedListener.onPageChanged(currentPage, first, last, first == 0,
                    last == sheetItems.size() - 1);
        }
        if (onAccessScrollListener != null) {
            // The reached-left and reached-right flags are always true.
            onAccessScrollListener.onPageShown(sheetItems.get(currentPage).pageItem.getKey(),
                    true, true);
        }
        // The drawing-area listener and a redraw follow every page change.
        drawingAreaChangedNotifier.notifyChanged();
        invalidate();
    }
}
