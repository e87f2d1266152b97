/*
 * Holds the zoom scale and position of a BookView's current sheet, plus the scroll offset of the
 * pages. Sizes are the view's fitted sheet size times scale. Positions are clamped so that a sheet
 * smaller than the view is centred and a larger one leaves no gap at either edge. Setting an
 * offset works out the page under it and asks the view to show that page.
 */
package jp.welvimex.android.chogazo.core;

import androidx.annotation.NonNull;

/**
 * Keeps where the current sheet of a {@link BookView} stands: its position and size on the view,
 * its scale (1 = fitted), and the offset of the pages along the scroll direction. Callers change
 * it under {@link #lock}.
 */
public class BookPager {

    /**
     * Static, so one lock is shared by every pager in the process.
     */
    public static final Object lock = new Object();

    @NonNull
    public final BookView view;

    /**
     * setScale keeps this between 1 and the view's maximum, but other code also writes it
     * directly, as BookView.showPageAt does when it resets to 1.
     */
    public float scale = 1.0f;

    /** Position of the current sheet on the view. */
    public float sheetLeft;

    public float sheetTop;

    /** Offset of the pages along the scroll direction, in view pixels. */
    public float offsetX;

    public float offsetY;

    public boolean settled = true;

    public BookPager(@NonNull BookView view) {
        this.view = view;
    }

    public boolean isSettled() {
        return settled;
    }

    /** The scale of the current sheet. */
    public float getCurrentSheetOffset() {
        return scale;
    }

    public float getCurrentSheetLeft() {
        return sheetLeft;
    }

    public float getCurrentSheetTop() {
        return sheetTop;
    }

    /** The width of the current sheet on the view at the current scale. */
    public float getCurrentMinScale() {
        return view.getFittedSheetWidth() * scale;
    }

    /** The height of the current sheet on the view at the current scale. */
    public float getCurrentSheetBound() {
        return view.getFittedSheetHeight() * scale;
    }

    public void setScale(float scale) {
        // Example: with a maximum of 4, a request of 6 gives 4 and a request of 0.5 gives 1.
        this.scale = Math.max(1.0f, Math.min(scale, view.getMaxScale()));
    }

    /** Keeps the sheet over the view horizontally: centred when narrower, else no gap. */
    public float clampCurrentX(float left) {
        return clamp(left, getCurrentMinScale(), view.getWidth());
    }

    /** Keeps the sheet over the view vertically. */
    public float clampCurrentSheetX(float top) {
        return clamp(top, getCurrentSheetBound(), view.getHeight());
    }

    private static float clamp(float position, float size, float viewSize) {
        // Example: a 500 px wide sheet on a 1000 px view is placed at 250 whatever position is
        // asked, while a 1500 px sheet may lie anywhere from -500 to 0.
        if (size <= viewSize) {
            return (viewSize - size) / 2.0f;
        }
        return Math.max(viewSize - size, Math.min(0, position));
    }

    public void scrollCurrentSheet(float left, float top, float scale, boolean zoomIn) {
        // The scale is set first because both clamps use the sheet size at the new scale.
        setScale(scale);
        sheetLeft = clampCurrentX(left);
        sheetTop = clampCurrentSheetX(top);
    }

    public void scrollTo(float x, float y, boolean animated) {
        sheetLeft = clampCurrentX(x);
        sheetTop = clampCurrentSheetX(y);
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    /** The distance from the start of the pages to the current page along the scroll axis. */
    public float getPageIndexAt(float x, float y) {
        // Without a current page (-1) index 0 is used, and x and y are not read.
        int index = Math.max(0, view.getCurrentPage());
        return view.isVerticalScroll() ? index * view.getHeight() * scale : index * view.getWidth() * scale;
    }

    /** Moves to the page under the offset along the scroll axis. */
    public void updatePageFromOffset(float x, float y) {
        offsetX = x;
        offsetY = y;
        // Example: horizontal scroll, view width 1000 and scale 2 give an extent of 2000, so an
        // offset x of 4500 shows page 2.
        float extent = view.isVerticalScroll() ? view.getHeight() * scale : view.getWidth() * scale;
        if (extent > 0) {
            // The cast truncates toward zero, so an offset between -extent and 0 still gives page
            // 0; showPageAt ignores indexes out of range.
            int page = (int) ((view.isVerticalScroll() ? y : x) / extent);
            view.showPageAt(page);
        }
    }

    public void hideSheets() {
        // The sheets are drawn again by refreshSheets.
    }

    public void refreshSheets() {
        // postInvalidate can be called from any thread, unlike invalidate.
        view.postInvalidate();
    }
}
