package jp.welvimex.android.mars.core;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import jp.welvimex.android.mars.core.android.widget.OverScroller;
import jp.welvimex.android.mars.core.epub.PageSpread;
import jp.welvimex.android.mars.core.util.Size;

/**
 * Page scroller class. Manages scrolling and transition states.
 * Spread indices used with ViewerCore: 0 = previous, 1 = current, 2 = next.
 */
public class MarsScroller {

    public final ViewerCore viewerCore;
    public final MarsView.ContentViewStyle contentViewStyle;
    @Nullable
    public ScrollerSpreadStateListener spreadStateListener;
    public final OverScroller scroller;
    public int viewWidth, viewHeight;
    public boolean horizontal = false;
    public boolean scalingEnabled = false;
    public boolean needsRelayout;
    public MarsView.PageTransitionAnimation pageTransitionAnimation =
            MarsView.PageTransitionAnimation.SLIDE;
    public SpreadFitType spreadFitType = SpreadFitType.CENTER;
    public ScreenOrientation orientation;
    public boolean landscapeSpread = false;

    /**
     * Creates a MarsScroller instance.
     */
    public MarsScroller(
            @NonNull Context context,
            @NonNull ViewerCore viewerCore,
            @NonNull MarsView.ContentViewStyle contentViewStyle) {
        this.viewerCore = viewerCore;
        this.contentViewStyle = contentViewStyle;
        this.scroller = new OverScroller(context, new AccelerateDecelerateInterpolator());

        // All three spreads start with empty bounds. A width of 0 is what updatePages and scrollBy
        // treat as "not laid out yet", so this reset makes the first updatePages lay out the
        // adjacent spreads.
        this.viewerCore.setSpreadBounds(0, 0, 0, 0, 0);
        this.viewerCore.setSpreadBounds(1, 0, 0, 0, 0);
        this.viewerCore.setSpreadBounds(2, 0, 0, 0, 0);

        // Pushes the empty state to ViewerCore and asks for a render. The listener is still null
        // here, so it is not notified.
        notifyStateChanged();
    }

    /**
     * Returns the width of the current parent view.
     */
    public int getViewWidth() {
        return viewWidth;
    }

    /**
     * Lazy layout update method call.
     * Lays out the current spread if a relayout is pending,
     * otherwise lays out the adjacent spreads that have no width yet.
     */
    public void updatePages() {
        // A pending relayout rebuilds the current spread, which also lays out both neighbours.
        // Only when none is pending does this fill in neighbours that are still zero width.
        if (needsRelayout) {
            layoutCurrentPage();
        } else {
            boolean isReLayoutNeeded = false;
            if (viewerCore.getSpreadWidth(0) == 0) {
                isReLayoutNeeded = true;
                layoutFirstPage();
            }
            if (viewerCore.getSpreadWidth(2) == 0) {
                isReLayoutNeeded = true;
                layoutNextPage();
            }
            // Notifies only when something was actually laid out, so calling this every frame does
            // not trigger a render each time.
            if (isReLayoutNeeded) {
                notifyStateChanged();
            }
        }
    }

    /**
     * Returns whether a fling with the given velocities should flip the page.
     *
     * @param velocityX
     * @param velocityY
     * @return true if is able to flip the page.
     */
    public boolean shouldFlipPage(float velocityX, float velocityY) {
        if (!isSlideTransition()) {
            return false;
        }
        // Offsets are 0 at the resting position and negative once scrolled. The valid range is
        // [getMinScrollX(), 0], and likewise for Y.
        int offsetX = getHorizontalOffset();
        int minScrollX = getMinScrollX();
        int verticalOffset = getVerticalOffset();
        int minScrollY = getMinScrollY();
        // On the cross axis, an offset outside [min, 0] means the spread is overscrolled or
        // bouncing; a flip then would fight the bounce.
        if (isHorizontal()) {
            // No page flip while the vertical offset is outside the scroll range
            if (verticalOffset > 0 || verticalOffset < minScrollY) {
                return false;
            }
        } else {
            // No page flip while the horizontal offset is outside the scroll range
            if (offsetX > 0 || offsetX < minScrollX) {
                return false;
            }
        }
        // The fling is mainly along the flip axis. Flip only if the spread is not already pinned
        // at the edge in the fling direction. Otherwise the fling is mostly sideways and always
        // counts as a flip.
        if (isPrimaryAxisBeyond(velocityX, velocityY)) {
            if (isHorizontal()) {
                if (velocityY > 0) {
                    return verticalOffset < 0;
                } else {
                    return verticalOffset > minScrollY;
                }
            } else {
                if (velocityX > 0) {
                    return offsetX < 0;
                } else {
                    return offsetX > minScrollX;
                }
            }
        } else {
            return true;
        }
    }

    /**
     * Returns whether the scroller is horizontal.
     */
    public boolean isHorizontal() {
        return horizontal;
    }

    /**
     * Returns whether the fitted height is taller than the view height.
     */
    public boolean isTallerThanView() {
        // Compares at scale 1.0, so the current zoom does not affect the result.
        return computeHeightForFit(computeCurrentFitType(), getSpreadSize(1.0f)) > viewHeight;
    }

    /**
     * Returns whether the fitted width is wider than the view width.
     */
    public boolean isWiderThanView() {
        return computeWidthForFit(computeCurrentFitType(), getSpreadSize(1.0f)) > viewWidth;
    }

    /**
     * Returns whether the relayout of the page is needed.
     */
    public boolean isRelayoutNeeded() {
        return needsRelayout;
    }

    /**
     * Scales the current page.
     *
     * @param scale Scale factor.
     */
    public void applyScale(float scale) {
        SpreadFitType fitType = computeCurrentFitType();
        // The size is taken at the new total scale (current times the factor). The fitted size is
        // then multiplied by the factor again, relative to the fitted width at that scale. The
        // left and top stay fixed, so zooming grows toward the right and bottom.
        Size size = getSpreadSize(getCurrentScale() * scale);

        int currentLeft = getSpreadLeft();
        int currentTop = getSpreadTop();
        int currentRight = (int) (computeWidthForFit(fitType, size) * scale + currentLeft);
        int currentBottom = (int) (computeHeightForFit(fitType, size) * scale + currentTop);
        viewerCore.setSpreadBounds(1, currentLeft, currentTop, currentRight,
                currentBottom);

        // Neighbours are re-laid out so they follow the new size of the current spread.
        layoutAdjacentPages();
    }

    /**
     * Perform a single viewport update.
     *
     * @return true if the scroller is still moving.
     */
    public boolean updateScroll() {
        int oldX = scroller.getCurrX();
        int oldY = scroller.getCurrY();

        // Must read the old position before computeScrollOffset advances it. The scroller runs in
        // offset coordinates, so a move from -100 to -130 gives scrollBy(30, ...), and scrollBy
        // applies -dx to move the rect by -30.
        if (scroller.computeScrollOffset()) {
            scrollBy(oldX - scroller.getCurrX(), oldY - scroller.getCurrY());
            notifyStateChanged();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns whether the scroller is scrolling.
     */
    public boolean isScrollActive() {
        return scroller.isScrolling();
    }

    /**
     * Moves the scroller by given amounts.
     *
     * @param dx The amount of pixels to move in the x-direction.
     * @param dy The amount of pixels to move in the y-direction.
     */
    public void scrollBy(int dx, int dy) {
        // Zero movement returns early, so it neither flips nor notifies.
        if (dx == 0 && dy == 0) {
            return;
        }
        // In horizontal mode the vertical scroll flips the page
        if (isHorizontal()) {
            // The direction is mirrored for right-to-left content. In left-to-right mode a
            // negative dy moves back; in right-to-left mode a positive dy does.
            if ((!viewerCore.isRightToLeft() && dy < 0) ||
                    (viewerCore.isRightToLeft() && dy > 0)) {
                if (canFlipBackward(dx, dy)) {
                    viewerCore.shiftSpreadsBackward();
                    if (spreadStateListener != null) {
                        spreadStateListener.onScrollStarted();
                    }
                }
            } else if ((!viewerCore.isRightToLeft() && dy > 0) ||
                    (viewerCore.isRightToLeft() && dy < 0)) {
                if (canFlipForward(dx, dy)) {
                    viewerCore.shiftSpreadsForward();
                    if (spreadStateListener != null) {
                        spreadStateListener.onScrollFinished();
                    }
                }
            }
        } else {
            // Otherwise the horizontal scroll flips the page
            if (dx > 0) {
                if (canFlipForward(dx, dy)) {
                    viewerCore.shiftSpreadsForward();
                    if (spreadStateListener != null) {
                        spreadStateListener.onScrollFinished();
                    }
                }
            } else if (dx < 0) {
                if (canFlipBackward(dx, dy)) {
                    viewerCore.shiftSpreadsBackward();
                    if (spreadStateListener != null) {
                        spreadStateListener.onScrollStarted();
                    }
                }
            }
        }
        // Sampled before the move, to detect the spread leaving its resting position this step.
        int oldScrollOffset = getScrollOffset();
        viewerCore.offsetSpreadBounds(1, -dx, -dy);
        // Leaving rest lays the neighbours out fresh from the new position, instead of offsetting
        // stale rects.
        if (oldScrollOffset == 0 && getScrollOffset() != 0) {
            // The current spread left its resting position, so the adjacent spreads are laid out again
            layoutAdjacentPages();
        } else if (isSlideTransition()) {
            // Adjacent spreads only follow the movement along the flip axis
            if (isHorizontal()) {
                // Movement across the flip axis is dropped, so zooming-in panning does not drag
                // neighbours sideways.
                dx = 0;
            } else {
                dy = 0;
            }
            // Zero-width neighbours are not moved. They stay marked as unlaid, so updatePages
            // still lays them out later.
            if (viewerCore.getSpreadWidth(0) != 0) {
                viewerCore.offsetSpreadBounds(0, -dx, -dy);
            }
            if (viewerCore.getSpreadWidth(2) != 0) {
                viewerCore.offsetSpreadBounds(2, -dx, -dy);
            }
        }
    }

    /**
     * Returns whether a fling with the given velocities goes beyond the current spread.
     *
     * @param velocityX
     * @param velocityY
     */
    public boolean isOverScrolling(float velocityX, float velocityY) {
        // Only the slide transition has an overscroll that reaches into a neighbour. Curl and fade
        // always return false.
        if (!isSlideTransition()) {
            return false;
        }
        if (isHorizontal()) {
            int verticalOffset = getVerticalOffset();
            // Positive velocity with the spread scrolled past its start, or negative velocity past
            // its end. Either way the fling would move beyond the current spread.
            if ((velocityY > 0 && (verticalOffset < 0 || canScrollTowardEnd())) ||
                    (velocityY < 0 && (verticalOffset > getMinScrollY() || canScrollTowardStart()))) {
                return true;
            }
        } else {
            int offsetX = getHorizontalOffset();
            if ((velocityX > 0 && (offsetX < 0 || canFlipToNext())) ||
                    (velocityX < 0 && (offsetX > getMinScrollX() || canFlipToPrevious()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops the fling scroll animation.
     */
    public void stopScroll() {
        scroller.abortAnimation();
    }

    /**
     * Sets the listener for the scroller.
     *
     * @param listener
     */
    public void setSpreadStateListener(
            @Nullable ScrollerSpreadStateListener listener) {
        spreadStateListener = listener;
    }

    /**
     * Returns whether the curl transition is used.
     */
    public boolean isCurlTransition() {
        return resolveTransitionAnimation() == MarsView.PageTransitionAnimation.CURL;
    }

    /**
     * Perform a fling animation with given velocities.
     *
     * @param velocityX The initial horizontal velocity in pixels per second.
     * @param velocityY The initial vertical velocity in pixels per second.
     */
    public void fling(float velocityX, float velocityY) {
        // Fling bounds are [getMinScrollX(), 0] by [getMinScrollY(), 0], matching the offset
        // convention. When the spread fits the view, each min is 0 and there is no range on that
        // axis.
        scroller.fling(
                getHorizontalOffset(),
                getVerticalOffset(),
                (int) velocityX,
                (int) velocityY,
                getMinScrollX(),
                0,
                getMinScrollY(),
                0
        );
    }

    /**
     * Returns whether the scroller can flip to previous page.
     */
    public boolean canFlipToPrevious() {
        // In horizontal mode, flips run along the vertical axis and are handled by
        // canScrollTowardStart/canScrollTowardEnd instead.
        if (isHorizontal()) {
            return false;
        }
        return viewerCore.isResizing();
    }

    /**
     * Returns the current hit rectangle of the page on the screen.
     *
     * @param spread
     * @return null if the page is not on the screen.
     */
    @Nullable
    public final RectF getPageRect(@NonNull PageSpread spread) {
        // With no content there is no geometry to report, so every page counts as off-screen.
        if (isContentUnavailable()) {
            return null;
        }
        Rect spreadRect = viewerCore.getSpreadBounds(1);
        float fitScale = getFitScale();
        Size size = getSpreadSize(getCurrentScale() * fitScale);
        float spreadWidth = getSpreadWidth();
        float spreadHeight = getSpreadHeight();
        float deltaX = 0.0f;
        float deltaY = 0.0f;
        // In CENTER fit, the content is smaller than the spread rect on the axes where it does not
        // fill. The inset (deltaX, deltaY) removes the empty margin. Example: a spread 1000 wide
        // holding content 800 wide gives deltaX = 100.
        if (computeCurrentFitType() == SpreadFitType.CENTER) {
            if (size.width < spreadWidth) {
                deltaX = (spreadWidth - size.width) / 2.0f;
            }
            if (size.height < spreadHeight) {
                deltaY = (spreadHeight - size.height) / 2.0f;
            }
        }
        // The mapping depends on the PageSpread declaration order: ordinal 0 has no rect, 1 is the
        // left half, 2 the whole spread, 3 the right half. Any other ordinal throws.
        int ordinal = spread.ordinal();
        if (ordinal == 0) {
            return null;
        }
        float left;
        float top;
        float right;
        // Left half, whole spread or right half
        if (ordinal == 1) {
            left = spreadRect.left + deltaX;
            top = spreadRect.top + deltaY;
            right = spreadRect.centerX();
        } else if (ordinal == 2) {
            left = spreadRect.left + deltaX;
            top = spreadRect.top + deltaY;
            right = spreadRect.right - deltaX;
        } else if (ordinal == 3) {
            left = spreadRect.centerX();
            top = spreadRect.top + deltaY;
            right = spreadRect.right - deltaX;
        } else {
            throw new IllegalArgumentException();
        }
        float bottom = spreadRect.bottom - deltaY;
        // Returns null when the rect lies entirely outside the view, so callers only see visible
        // pages.
        if (left >= viewWidth || top >= viewHeight || right <= 0 || bottom <= 0) {
            return null;
        }
        return new RectF(left, top, right, bottom);
    }

    @NonNull
    public MarsView.PageTransitionAnimation getPageTransitionAnimation() {
        return pageTransitionAnimation;
    }

    /**
     * The horizontal offset of the current spread.
     */
    public int getHorizontalOffset() {
        int width = getSpreadWidth();
        if (width == 0) {
            return 0;
        }
        // A spread narrower than the view is centred, and that centring gap is not part of the
        // offset. Example: width 600 in a view 1000 wide gives a gap of 200, so a spread at left
        // 200 has offset 0.
        int offsetX = (Math.max(width, viewWidth) - width) / 2;
        return getSpreadLeft() - offsetX;
    }

    /**
     * Returns the height of the current parent view.
     */
    public int getViewHeight() {
        return viewHeight;
    }

    /**
     * Moves to the given location.
     *
     * @param endX
     * @param endY
     * @param duration
     */
    public void animateScrollTo(int endX, int endY, int duration) {
        int startX = getHorizontalOffset();
        int startY = getVerticalOffset();
        // Animates in offset space, from the current offset to (endX, endY). updateScroll turns
        // each step into a scrollBy.
        scroller.startScroll(startX, startY, endX - startX, endY - startY, duration);
    }

    @NonNull
    public PointF calculateScrollOffset(float centerX, float centerY) {
        PointF currentCenterOffset = getCenterOffset();
        float offsetX = getHorizontalOffset() - (centerX - currentCenterOffset.x);
        float offsetY = getVerticalOffset() - (centerY - currentCenterOffset.y);
        // Reuses the PointF from getCenterOffset as the return value, so there is no second
        // allocation.
        currentCenterOffset.set(offsetX, offsetY);
        return currentCenterOffset;
    }

    /**
     * Sets the screen orientation.
     *
     * @param orientation
     */
    public void setOrientation(@NonNull ScreenOrientation orientation) {
        this.orientation = orientation;
    }

    /**
     * Sets the scroller to be horizontal.
     *
     * @param horizontal
     */
    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }

    /**
     * Returns the clamped offset along the flip axis:
     * vertical if the scroller is horizontal, horizontal otherwise.
     */
    public int getScrollOffset() {
        // Zero means the spread rests inside its scroll range along the flip axis. Any other value
        // means it is pulled toward a neighbour.
        return isHorizontal() ? getClampedVerticalOffset() : getClampedHorizontalOffset();
    }

    /**
     * Sets the animation used for page transition.
     *
     * @param pageTransitionAnimation
     */
    public void setPageTransitionAnimation(
            @NonNull MarsView.PageTransitionAnimation pageTransitionAnimation) {
        this.pageTransitionAnimation = pageTransitionAnimation;
    }

    /**
     * Sets how the size of the spread is computed.
     *
     * @param fitType
     */
    public void setSpreadFitType(@NonNull SpreadFitType fitType) {
        this.spreadFitType = fitType;
    }

    /**
     * Sets the landscape spread mode.
     *
     * @param landscapeSpread
     */
    public void setLandscapeSpread(boolean landscapeSpread) {
        this.landscapeSpread = landscapeSpread;
    }

    /**
     * Notifies layout change.
     */
    public void notifyStateChanged() {
        // This runs on every layout change and every scroll step. It calls onSpreadFinished each
        // time, not only when a spread settles.
        viewerCore.updateSpreadState();
        viewerCore.requestRender();
        if (spreadStateListener != null) {
            spreadStateListener.onSpreadFinished();
        }
    }

    /**
     * Returns the current x-position of the spread outside the scroll range.
     * Returns 0 when the position is inside the scroll range.
     */
    public int getClampedHorizontalOffset() {
        int offset = getHorizontalOffset();
        // A positive value means the spread is pulled past its start. A value below min is
        // reported as the negative excess.
        if (offset > 0) {
            return offset;
        }
        int min = getMinScrollX();
        return offset < min ? offset - min : 0;
    }

    /**
     * Caps a scroll amount so the offset stays within [min, 0]: it never goes past the start
     * (returns the whole offset), and goes at most to min at the end.
     */
    public float clampHorizontalOffset(float scrollX) {
        float offsetX = getHorizontalOffset();
        float diffX = offsetX - scrollX;
        if (diffX > 0) {
            scrollX = offsetX;
        } else {
            int minX = getMinScrollX();
            if (diffX < minX) {
                scrollX = offsetX - minX;
            }
        }
        return scrollX;
    }

    /**
     * Limits the horizontal scroll distance so that the spread stays inside the scroll range
     * when there is no page to flip to in that direction.
     *
     * @param distanceX
     */
    public float limitHorizontalScroll(float distanceX) {
        // A negative distance raises the offset. With no next spread to flip to, the move is
        // capped at the current offset so the spread stops at 0.
        if (distanceX < 0.0f && !canFlipToNext()) {
            float offsetX = getHorizontalOffset();
            if (offsetX - distanceX > 0.0f) {
                return offsetX;
            }
        } else if (distanceX > 0.0f && !canFlipToPrevious()) {
            // A positive distance lowers the offset. With no previous spread, it is capped so the
            // offset stops at min.
            int offsetX = getHorizontalOffset();
            int minX = getMinScrollX();
            if (offsetX - distanceX < minX) {
                distanceX = offsetX - minX;
            }
        }
        return distanceX;
    }

    /**
     * Limits the vertical scroll distance so that the spread stays inside the scroll range
     * when there is no page to flip to in that direction.
     *
     * @param distanceY
     */
    public float limitVerticalScroll(float distanceY) {
        if (distanceY < 0.0f && !canScrollTowardEnd()) {
            float offsetY = getVerticalOffset();
            if (offsetY - distanceY > 0.0f) {
                return offsetY;
            }
        } else if (distanceY > 0.0f && !canScrollTowardStart()) {
            int offsetY = getVerticalOffset();
            int minY = getMinScrollY();
            if (offsetY - distanceY < minY) {
                distanceY = offsetY - minY;
            }
        }
        return distanceY;
    }

    /**
     * Returns horizontal minimum scroll value.
     */
    public int getMinScrollX() {
        // This is zero or negative. Example: a layout 1500 wide in a view 1000 wide gives -500,
        // and a spread narrower than the view gives 0.
        return viewWidth - getLayoutWidth();
    }

    /**
     * Returns vertical minimum scroll value.
     */
    public int getMinScrollY() {
        return viewHeight - getLayoutHeight();
    }

    /**
     * The vertical offset of the current spread.
     */
    public int getVerticalOffset() {
        int spreadHeight = getSpreadHeight();
        if (spreadHeight == 0) {
            return 0;
        }
        // Same centring rule as getHorizontalOffset: a spread shorter than the view counts its
        // centring gap as offset 0.
        int maxHeight = Math.max(spreadHeight, viewHeight);
        int spreadCenterOffsetY = (maxHeight - spreadHeight) / 2;
        return getSpreadTop() - spreadCenterOffsetY;
    }

    /**
     * Returns the current y-position of the spread outside the scroll range.
     * Returns 0 when the position is inside the scroll range.
     */
    public int getClampedVerticalOffset() {
        int offset = getVerticalOffset();
        if (offset > 0) {
            return offset;
        }
        int min = getMinScrollY();
        return offset < min ? offset - min : 0;
    }

    public float clampVerticalOffset(float distanceY) {
        float offsetY = getVerticalOffset();
        float diffY = offsetY - distanceY;
        if (diffY > 0) {
            distanceY = offsetY;
        } else {
            int minY = getMinScrollY();
            if (diffY < minY) {
                distanceY = offsetY - minY;
            }
        }
        return distanceY;
    }

    /**
     * Sets the size of the current parent view and marks the layout for update.
     *
     * @param width
     * @param height
     */
    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        // Layout is deferred. The next updatePages call rebuilds the spreads with the new size.
        needsRelayout = true;
    }

    /**
     * Returns the page statuses of the current spread.
     * Only pages that are visible on the screen are included.
     */
    @NonNull
    public List<MarsView.PageStatus> getPageStatuses() {
        List<MarsView.PageStatus> pageStatuses = new ArrayList<>();

        RectF leftRect = getPageRect(viewerCore.getLeftSpread());
        if (leftRect != null) {
            pageStatuses.add(
                    new MarsView.PageStatus(viewerCore.getLeftPage(), viewWidth, viewHeight, leftRect));
        }
        RectF rightRect = getPageRect(viewerCore.getRightSpread());
        if (rightRect != null) {
            pageStatuses.add(
                    new MarsView.PageStatus(viewerCore.getRightPage(), viewWidth, viewHeight, rightRect));
        }

        return pageStatuses;
    }

    /**
     * Returns the offset that centers the scaled spread in the view.
     */
    @NonNull
    public PointF getCenterOffset() {
        float spreadScale = getFitScale();
        SpreadFitType fitType = computeCurrentFitType();
        Size size = getSpreadSize(1.0f);
        // Uses the fit size at scale 1.0 multiplied by the fit scale. A dimension that already
        // fills the view gets no offset.
        int spreadWidth = (int) (computeWidthForFit(fitType, size) * spreadScale);
        int spreadHeight = (int) (computeHeightForFit(fitType, size) * spreadScale);
        float offsetX = spreadWidth < viewWidth
                ? (viewWidth - spreadWidth) / 2.0f
                : 0;
        float offsetY = spreadHeight < viewHeight
                ? (viewHeight - spreadHeight) / 2.0f
                : 0;
        return new PointF(offsetX, offsetY);
    }

    /**
     * Returns the scale factor to fit the view.
     */
    public float getFitScale() {
        if (isContentUnavailable()) {
            return 1.0f;
        }
        SpreadFitType fitType = computeCurrentFitType();
        Size size = getSpreadSize(getCurrentScale() * 1.0f);
        // The laid-out size divided by the fitted size at the current scale. Taking the larger of
        // the two ratios gives 1.0 when the spread rests fitted, and more than 1 after applyScale
        // zooms in.
        float wScale = (float) getSpreadWidth() / computeWidthForFit(fitType, size);
        float hScale = (float) getSpreadHeight() / computeHeightForFit(fitType, size);
        return Math.max(wScale, hScale);
    }

    /**
     * Sets whether the adjacent pages follow the scale of the current page.
     *
     * @param enabled
     */
    public void setScalingEnabled(boolean enabled) {
        scalingEnabled = enabled;
    }

    public final void layoutFirstPage() {
        if (isContentUnavailable()) {
            return;
        }
        float fitScale = getFitScale();
        // The previous spread's fit type comes from its own unscaled size. Its size is then scaled
        // by its own spread scale times the current fit scale, so it matches the zoom of the
        // current spread.
        SpreadFitType prevFitType = computeFitType(0, viewerCore.getSizeByScaling(0, 1.0f, viewWidth, viewHeight));
        Size size = viewerCore.getSizeByScaling(0, viewerCore.getSpreadScale(0) * fitScale, viewWidth, viewHeight);
        int spreadWidth = computeWidthForFit(prevFitType, size);
        int spreadHeight = computeHeightForFit(prevFitType, size);

        int newLeft;
        int newTop;
        // While zoomed with scaling enabled, the neighbour starts at the current spread's origin
        // at the same zoom. The offsets below then push it aside along the flip axis.
        if (scalingEnabled && fitScale > 1.0f) {
            newLeft = getSpreadLeft();
            newTop = getSpreadTop();
            spreadWidth = (int) (spreadWidth * fitScale);
            spreadHeight = (int) (spreadHeight * fitScale);
        } else if (isHorizontal()) {
            newLeft = viewWidth - spreadWidth;
            newTop = getVerticalOffset();
        } else {
            newLeft = getHorizontalOffset();
            newTop = 0;
        }

        if (isHorizontal()) {
            // Aligns to the far edge when larger: newLeft is kept at least viewWidth minus width,
            // so a wide spread never ends up further left than that edge.
            newLeft = Math.max(newLeft, viewWidth - spreadWidth);
        } else {
            newTop = Math.max(newTop, viewHeight - spreadHeight);
        }

        if (isHorizontal()) {
            if (isSlideTransition()) {
                if (!viewerCore.isRightToLeft()) {
                    // When sliding, the previous spread sits one page spacing before the current
                    // spread on the flip axis. The side depends on reading direction.
                    newTop = newTop - spreadHeight - contentViewStyle.getPageSpacing();
                } else {
                    newTop = newTop + getSpreadHeight() + contentViewStyle.getPageSpacing();
                }
            } else if (!viewerCore.isRightToLeft()) {
                // Without a slide, neighbours rest at a fixed edge of the view instead of next to
                // the current spread.
                newTop = viewHeight - spreadHeight;
            } else {
                newTop = 0;
            }
        } else {
            if (isSlideTransition()) {
                newLeft = newLeft - spreadWidth - contentViewStyle.getPageSpacing();
            } else {
                newLeft = viewWidth - spreadWidth;
            }
        }
        viewerCore.setSpreadBounds(0, newLeft, newTop, newLeft + spreadWidth, newTop + spreadHeight);
    }

    public final void layoutNextPage() {
        if (isContentUnavailable()) {
            return;
        }
        float fitScale = getFitScale();
        SpreadFitType fitType = computeFitType(2, viewerCore.getSizeByScaling(2, 1.0f, viewWidth, viewHeight));
        Size size = viewerCore.getSizeByScaling(2, viewerCore.getSpreadScale(2) * fitScale, viewWidth, viewHeight);
        int spreadWidth = computeWidthForFit(fitType, size);
        int spreadHeight = computeHeightForFit(fitType, size);

        int newLeft;
        int newTop;
        if (scalingEnabled && fitScale > 1.0f) {
            newLeft = getSpreadLeft();
            newTop = getSpreadTop();
            spreadWidth = (int) (spreadWidth * fitScale);
            spreadHeight = (int) (spreadHeight * fitScale);
        } else if (isHorizontal()) {
            newLeft = 0;
            newTop = getVerticalOffset();
        } else {
            newLeft = getHorizontalOffset();
            newTop = 0;
        }

        if (isHorizontal()) {
            newLeft = Math.max(newLeft, viewWidth - spreadWidth);
        } else {
            newTop = Math.max(newTop, viewHeight - spreadHeight);
        }

        if (isHorizontal()) {
            if (isSlideTransition()) {
                if (!viewerCore.isRightToLeft()) {
                    // Mirror of layoutFirstPage. The next spread follows the current spread's far
                    // edge plus the page spacing; note that getSpreadHeight is the current
                    // spread's height.
                    newTop = newTop + getSpreadHeight() + contentViewStyle.getPageSpacing();
                } else {
                    newTop = newTop - contentViewStyle.getPageSpacing() - spreadHeight;
                }
            } else if (!viewerCore.isRightToLeft()) {
                newTop = 0;
            } else {
                newTop = viewHeight - spreadHeight;
            }
        } else {
            if (isSlideTransition()) {
                newLeft = newLeft + getSpreadWidth() + contentViewStyle.getPageSpacing();
            } else {
                newLeft = 0;
            }
        }
        viewerCore.setSpreadBounds(2, newLeft, newTop, newLeft + spreadWidth, newTop + spreadHeight);
    }

    /**
     * Relayout the current page.
     */
    public void layoutCurrentPage() {
        if (isContentUnavailable()) {
            return;
        }
        SpreadFitType fitType = computeCurrentFitType();
        Size size = getSpreadSize(1.0f);
        int spreadWidth = computeWidthForFit(fitType, size);
        int spreadHeight = computeHeightForFit(fitType, size);

        int newLeft;
        int newTop;
        // Right-to-left content starts aligned to the right edge, so the spread's first side is
        // shown. Both directions start at the top.
        if (viewerCore.isRightToLeft()) {
            newLeft = viewWidth - spreadWidth;
            newTop = 0;
        } else {
            newLeft = 0;
            newTop = 0;
        }

        viewerCore.setSpreadBounds(1, newLeft, newTop, newLeft + spreadWidth, newTop + spreadHeight);

        if (spreadStateListener != null) {
            spreadStateListener.onSpreadStarted();
        }
        // Neighbours depend on the current spread's bounds, so this must come after
        // setSpreadBounds(1). The flag is cleared last, so a layout skipped because there is no
        // content stays pending.
        layoutAdjacentPages();
        notifyStateChanged();
        needsRelayout = false;
    }

    /**
     * Relayout the adjacent pages.
     */
    public void layoutAdjacentPages() {
        layoutFirstPage();
        layoutNextPage();
    }

    public final float getCurrentScale() {
        return viewerCore.getSpreadScale(1);
    }

    public final int getSpreadHeight() {
        return viewerCore.getSpreadHeight(1);
    }

    public final SpreadFitType computeCurrentFitType() {
        return computeFitType(1, getSpreadSize(1.0f));
    }

    public final int getSpreadWidth() {
        return viewerCore.getSpreadWidth(1);
    }

    public final int getSpreadLeft() {
        return viewerCore.getSpreadLeft(1);
    }

    public final int getSpreadTop() {
        return viewerCore.getSpreadTop(1);
    }

    public final boolean isContentUnavailable() {
        // Both BLANK and LOADING count as unavailable. Layout methods return early and the fit
        // scale falls back to 1.0.
        return viewerCore.getProcessingStage() == ViewerProcessingStage.BLANK ||
                viewerCore.getProcessingStage() == ViewerProcessingStage.LOADING;
    }

    /**
     * Returns the larger of the spread height and the view height.
     */
    public int getLayoutHeight() {
        return Math.max(getSpreadHeight(), viewHeight);
    }

    /**
     * Returns the larger of the spread width and the view width.
     */
    public int getLayoutWidth() {
        return Math.max(getSpreadWidth(), viewWidth);
    }

    /**
     * Returns the page transition animation actually used in the current state.
     * Falls back to SLIDE whenever the spread is not shown at its fitted resting position.
     */
    @NonNull
    public MarsView.PageTransitionAnimation resolveTransitionAnimation() {
        // The chosen animation is only used while the spread rests fitted. Zoom, an oversized
        // spread, or any offset along the flip axis falls back to SLIDE, which handles free
        // movement.
        if (isHorizontal() && pageTransitionAnimation == MarsView.PageTransitionAnimation.CURL) {
            // Curl is not used in horizontal mode
            return MarsView.PageTransitionAnimation.SLIDE;
        }
        if (isContentUnavailable()) {
            return MarsView.PageTransitionAnimation.SLIDE;
        }
        if (getFitScale() != 1.0f) {
            // non fit state
            return MarsView.PageTransitionAnimation.SLIDE;
        }
        if (getMinScrollX() < 0 || getMinScrollY() < 0) {
            // The spread is larger than the view
            return MarsView.PageTransitionAnimation.SLIDE;
        }
        if (getScrollOffset() != 0) {
            return MarsView.PageTransitionAnimation.SLIDE;
        }
        return pageTransitionAnimation;
    }

    @NonNull
    public final Size getSpreadSize(float scale) {
        return viewerCore.getSizeByScaling(1, scale, viewWidth, viewHeight);
    }

    public final SpreadFitType computeFitType(int spread, @NonNull Size source) {
        int offsetY = viewerCore.spreadMetrics[spread].getOrientationMode();
        int offsetX = viewerCore.spreadMetrics[spread].getScrollMode();
        // Compares aspect ratios. widthAdjusted means the source is narrower than the view,
        // relative to its height; heightAdjusted means it is flatter than the view.
        boolean widthAdjusted = (float) source.width / source.height < (float) viewWidth / viewHeight;
        boolean heightAdjusted = (float) source.height / source.width < (float) viewHeight / viewWidth;
        // The offset values select fit rules per spread. When none of them matches, the result is
        // CENTER.
        if (offsetX == 1) {
            return isLandscapeSpread(spread) ?
                    SpreadFitType.WIDTH : spreadFitType;
        } else if (orientation == ScreenOrientation.PORTRAIT && offsetY == 2) {
            return spreadFitType;
        } else if (orientation == ScreenOrientation.LANDSCAPE && offsetY == 3) {
            return isLandscapeSpread(spread) ?
                    SpreadFitType.WIDTH : spreadFitType;
        } else if (offsetX == 2) {
            return widthAdjusted ?
                    (isLandscapeSpread(spread) ?
                            SpreadFitType.WIDTH : spreadFitType) :
                    SpreadFitType.HEIGHT;
        } else if (offsetX == 3) {
            return SpreadFitType.WIDTH;
        } else if (offsetX == 4) {
            if (widthAdjusted) {
                return SpreadFitType.WIDTH;
            } else if (heightAdjusted) {
                return SpreadFitType.HEIGHT;
            }
            return SpreadFitType.CENTER;
        }
        return SpreadFitType.CENTER;
    }

    public final int computeHeightForFit(
            @NonNull SpreadFitType fitType, @NonNull Size size) {
        if (fitType == SpreadFitType.HEIGHT) {
            return viewHeight;
        } else if (fitType == SpreadFitType.WIDTH) {
            // WIDTH fills the view width and keeps the aspect ratio, but is never shorter than the
            // view. Example: 500x1000 in a 1000x800 view gives a scale of 2, so a height of 2000.
            float scale = (float) viewWidth / size.width;
            return (int) Math.max(size.height * scale, viewHeight);
        } else {
            return viewHeight;
        }
    }

    public final int computeWidthForFit(
            @NonNull SpreadFitType fitType, @NonNull Size size) {
        if (fitType == SpreadFitType.HEIGHT) {
            // HEIGHT fills the view height and is never narrower than the view. WIDTH and CENTER
            // both use the view width.
            float scale = (float) viewHeight / size.height;
            return (int) Math.max(size.width * scale, viewWidth);
        } else if (fitType == SpreadFitType.WIDTH) {
            return viewWidth;
        } else {
            return viewWidth;
        }
    }

    public final boolean isLandscapeSpread(int spread) {
        return landscapeSpread &&
                orientation == ScreenOrientation.LANDSCAPE &&
                viewerCore.isSpreadRendered(spread);
    }

    /**
     * Returns whether the movement is mainly along the flip axis.
     *
     * @param velocityX
     * @param velocityY
     */
    public boolean isPrimaryAxisBeyond(float velocityX, float velocityY) {
        float diffX = Math.abs(velocityX);
        float diffY = Math.abs(velocityY);
        if (isHorizontal()) {
            // Horizontal mode flips vertically, so the primary axis is Y there, and X otherwise.
            // Equal magnitudes count as not primary.
            return diffX < diffY;
        } else {
            return diffX > diffY;
        }
    }

    /**
     * Whether the frame can be scrolled downward.
     */
    public boolean canScrollTowardEnd() {
        if (!isHorizontal()) {
            return false;
        }
        if (viewerCore.isRightToLeft()) {
            return viewerCore.isResizing();
        } else {
            return viewerCore.isAutoPaging();
        }
    }

    /**
     * Whether the frame can be scrolled upward.
     */
    public boolean canScrollTowardStart() {
        if (!isHorizontal()) {
            return false;
        }
        if (viewerCore.isRightToLeft()) {
            return viewerCore.isAutoPaging();
        } else {
            return viewerCore.isResizing();
        }
    }

    /**
     * Returns whether the slide transition is used.
     */
    public boolean isSlideTransition() {
        return resolveTransitionAnimation() == MarsView.PageTransitionAnimation.SLIDE;
    }

    /**
     * Returns whether the fade transition is used.
     */
    public boolean isFadeTransition() {
        return resolveTransitionAnimation() == MarsView.PageTransitionAnimation.FADE;
    }

    public final boolean canFlipForward(int deltaX, int deltaY) {
        boolean canFlip = false;
        // Half the page spacing is added as slack. A flip happens in the step where the spread's
        // trailing edge crosses the view centre, so each crossing triggers exactly one flip.
        int blinkWidth = contentViewStyle.getPageSpacing();
        int blinkThreshold = blinkWidth / 2;
        if (isHorizontal()) {
            int centerX = viewHeight / 2;
            int currX = getVerticalOffset();
            int lastX = currX - deltaY;
            int spreadWidth = getLayoutHeight();
            if (viewerCore.isRightToLeft()) {
                if ((currX - blinkThreshold < centerX) && (lastX - blinkThreshold >= centerX)) {
                    canFlip = true;
                }
            } else {
                if ((currX + spreadWidth + blinkThreshold >= centerX) && (lastX + spreadWidth + blinkThreshold < centerX)) {
                    canFlip = true;
                }
            }
        } else {
            int centerX = viewWidth / 2;
            int currX = getHorizontalOffset();
            int lastX = currX - deltaX;
            int spreadWidth = getLayoutWidth();
            // Forward flips when the right end, which was left of the centre before the step
            // (lastX = currX - deltaX), is at or right of it after. Note that the current offset
            // here is the one before scrollBy applies the move.
            if ((currX + spreadWidth + blinkThreshold >= centerX) && (lastX + spreadWidth + blinkThreshold < centerX)) {
                canFlip = true;
            }
        }
        return canFlip;
    }

    public final boolean canFlipBackward(int deltaX, int deltaY) {
        boolean canFlip = false;
        int blinkWidth = contentViewStyle.getPageSpacing();
        int blinkThreshold = blinkWidth / 2;
        if (isHorizontal()) {
            int centerX = viewHeight / 2;
            int currY = getVerticalOffset();
            int lastY = currY - deltaY;
            int spreadHeight = getLayoutHeight();
            if (viewerCore.isRightToLeft()) {
                if ((currY + spreadHeight + blinkThreshold >= centerX) && (lastY + spreadHeight + blinkThreshold < centerX)) {
                    canFlip = true;
                }
            } else {
                if ((currY - blinkThreshold < centerX) && (lastY - blinkThreshold >= centerX)) {
                    canFlip = true;
                }
            }
        } else {
            int centerX = viewWidth / 2;
            int currX = getHorizontalOffset();
            // Backward flips when the left edge was at or right of the centre and has moved below
            // it in this step.
            if ((currX - blinkThreshold < centerX) && (currX - deltaX - blinkThreshold >= centerX)) {
                canFlip = true;
            }
        }
        return canFlip;
    }

    /**
     * Returns whether the scroller can flip to next page.
     */
    public boolean canFlipToNext() {
        if (isHorizontal()) {
            return false;
        }
        // Vertical flipping to the next spread is gated by isAutoPaging, and to the previous one
        // by isResizing.
        return viewerCore.isAutoPaging();
    }
}
