/*
 * Models one two-page spread and lays it out, scales it and draws it with OpenGL. It keeps two
 * Page slots and the view size, base bounds, translation and offsets that position them.
 * setViewSize must run with positive sizes before setScaleType; setScaleType then gives each page
 * a fit scale, repositions and lays out the pages, and sets the laidOut and pagesSized flags. Most
 * size and geometry getters return 0, -1 or null until those flags are set. updateOrigin moves
 * pending offsets into the applied ones and copies pagesSized into wasSized, which the scaled
 * getters and getSheetRect use.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import javax.microedition.khronos.opengles.GL10;

import jp.welvimex.android.chogazo.core.util.Gl;
import jp.welvimex.android.chogazo.core.util.GlPaint;
import jp.welvimex.android.ramen.GlHandler;
import jp.welvimex.android.mars.core.util.Size;
import jp.welvimex.android.ramen.TileLoader;
import jp.welvimex.android.ramen.TileSize;
import jp.welvimex.android.ramen.TiledLayer;

public class Sheet {
    /**
     * Two slots, filled by the constructor. Slot 0 alone supplies the scale ratio, the first page
     * size, the visibility bounds and the edge-spread test.
     */
    public final Page[] pages = new Page[2];

    /** true if the sheet is loaded */
    public boolean loaded;
    /** Scaling type; */
    public BookView.ScaleType scaleType = BookView.ScaleType.FIT_CENTER;
    /** X coordinate of the origin */
    public float originX;
    /** Y coordinate of the origin */
    public float originY;
    /** Offset X coordinate for drawing */
    public float appliedOffsetX;
    /** Offset Y coordinate for drawing */
    public float appliedOffsetY;
    /** Base X coordinate */
    public float baseX;
    /** Base Y coordinate */
    public float baseY;
    /**
     * Multiplied by getScale() in computeOriginX, so this part of the origin grows with the page
     * scale while baseX stays fixed.
     */
    public float baseScaleX;
    public float baseScaleY;
    /**
     * Added on top of the computed origin, both when pages are positioned and when the origin is
     * snapshotted in updateOrigin.
     */
    public float translateX;
    public float translateY;
    /** Offset X coordinate not yet applied for drawing */
    public float pendingOffsetX;
    /** Offset Y coordinate not yet applied for drawing */
    public float pendingOffsetY;
    /**
     * setScaleType, layoutPages and getSheetRect do nothing (or return null) while this or
     * viewHeight is zero or negative.
     */
    public float viewWidth;
    public float viewHeight;
    /** Whether the sheet is previously sized */
    public boolean wasSized;
    /** Whether the sheet has gotten pages sized */
    public boolean pagesSized;
    /** Whether the sheet has been laid out */
    public boolean laidOut;
    /** true if the sheet is locked */
    public boolean locked;

    public Sheet(@NonNull GlHandler handler,
          @NonNull TileLoader loader,
          @NonNull TiledLayer.TilingListener listener,
          @Nullable TileSize baseTileSize,
          @NonNull TileSize detailTileSize) {
        // getPageCount() always returns 2, the length of pages, so every slot gets its own Page
        // and TiledLayer and no slot is null afterwards.
        for (int i = 0; i < getPageCount(); ++i) {
            pages[i] = new Page(
                    new TiledLayer(handler, loader, listener, 8), baseTileSize, detailTileSize);
        }
    }

    /**
     * Gets if the Sheet is laid out.
     *
     * @return {@code true} if the Sheet instance has been laid out
     */
    public boolean isLaidOut() { return laidOut; }

    public boolean isLoaded() { return loaded; }

    /**
     * Unloads every page first, then takes a snapshot. The origin gets base plus translation but
     * no pending offset, and the pending offset moves into the applied one. wasSized copies
     * pagesSized, and getScaleRatio(true) reads wasSized.
     */
    public void updateOrigin() {
        for (Page page : pages) {
            page.unload();
        }
        originX = computeOriginX() + translateX;
        originY = computeOriginY() + translateY;
        appliedOffsetX = pendingOffsetX;
        appliedOffsetY = pendingOffsetY;
        wasSized = pagesSized;
    }

    /**
     * Throws unless the scale type is FIT_HEIGHT, so callers must check the type first;
     * getSheetWidthScaled and layoutPages call it only in their FIT_HEIGHT branches. It is true
     * when slot 0 has a size and a LEFT or RIGHT layout and slot 1 is empty.
     */
    public final boolean isEdgeSpread() {
        if (scaleType != BookView.ScaleType.FIT_HEIGHT) {
            throw new IllegalStateException();
        }

        Size firstPageSize = pages[0].getPageSize();
        SheetLayout firstPageArrayType = pages[0].getSheetLayout();
        return firstPageSize != null &&
                (firstPageArrayType == SheetLayout.LEFT || firstPageArrayType == SheetLayout.RIGHT) &&
                pages[1].isEmpty();
    }

    /**
     * Clearing laidOut and pagesSized makes the geometry getters return 0, -1 or null again until
     * setScaleType succeeds once more.
     */
    public final void resetOffsets() {
        pendingOffsetX = 0;
        pendingOffsetY = 0;
        laidOut = false;
        pagesSized = false;
    }

    public void drawShadow(@NonNull GL10 gl, @NonNull Shadow shadow) {
        gl.glColor4f(1f, 1f, 1f, 1f);
        // The last argument comes from getMaxWidth(true), which yields the largest scaled page
        // height.
        shadow.draw(gl,
                getFirstPageSize(),
                getMinPageWidth(), getMinPageHeight(),
                getTotalWidth(true), getMaxWidth(true));
    }

    public void setBaseBounds(float x, float y, float scaleX, float scaleY) {
        baseX = x;
        baseY = y;
        baseScaleX = scaleX;
        baseScaleY = scaleY;
    }

    public void setViewSize(float width, float height) {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Pages move at once through updatePagePositions, but originX and originY keep their old
     * values until updateOrigin runs.
     */
    public void setTranslation(float tx, float ty) {
        translateX = tx;
        translateY = ty;
        updatePagePositions();
    }

    public void reset() {
        resetOffsets();
        for (Page page : pages) {
            page.clear();
        }
    }

    public void release() {
        for (Page page : pages) {
            page.invalidateTiles();
        }
    }

    public void destroy() {
        for (Page page : pages) {
            page.requestTiles();
        }
    }

    @Nullable
    public Image getPageImage(int pageIndex) {
        for (Page page : pages) {
            if (page.matchesIndex(pageIndex)) {
                return page.getImage();
            }
        }
        return null;
    }

    public int getPageId(int page) {
        return pages[page].getIndex();
    }

    /**
     * visibleIndex is an array slot, 0 or 1, not a page index. The result is -1 when the slot has
     * a zero width or height, or when its rect does not overlap the area that isRectVisible
     * checks.
     */
    public int getVisiblePageId(int visibleIndex) {
        final Page page = pages[visibleIndex];
        final float pageWidth = page.getWidth();
        final float pageHeight = page.getHeight();
        if (pageWidth == 0 || pageHeight == 0) {
            return -1;
        } else {
            final float pageLeft = page.getLayerOffsetX();
            final float pageTop = page.getLayerOffsetY();
            if (isRectVisible(
                    pageLeft, pageTop,
                    pageLeft + pageWidth, pageTop + pageHeight)) {
                return page.getIndex();
            } else {
                return -1;
            }
        }
    }

    @Nullable
    public PageItem getPageItem(int pageArrayIndex) {
        return pages[pageArrayIndex].getItem();
    }

    public float getOriginX() {
        return originX;
    }

    public float getOriginY() {
        return originY;
    }

    @Nullable
    public PointF getOriginalPointOf(int page, float targetX, float targetY) {
        if (!isPagesSized()) return null;
        for (Page pageInstance : pages) {
            if (pageInstance.matchesIndex(page)) {
                final float scale = pageInstance.getFitScale() * pageInstance.getZoom();
                return new PointF(
                        (targetX - pageInstance.getLayerOffsetX()) / scale,
                        (targetY - pageInstance.getLayerOffsetY()) / scale);
            }
        }
        return null;
    }

    /**
     * Places both pages at origin plus translation plus the pending offset. The pending offset is
     * included here even though the applied fields change only in updateOrigin.
     */
    public final void updatePagePositions() {
        for (Page page : pages) {
            page.translate(
                    computeOriginX() + translateX + pendingOffsetX,
                    computeOriginY() + translateY + pendingOffsetY);
        }
    }

    public float getPendingOffsetXValue() {
        return pendingOffsetX;
    }

    public float getPendingOffsetYValue() {
        return pendingOffsetY;
    }

    /**
     * Pages are repositioned right away, while appliedOffsetX and appliedOffsetY, which
     * getSheetRect uses, keep their old values.
     */
    public void setPendingOffsetTo(float pendingX, float pendingY) {
        pendingOffsetX = pendingX;
        pendingOffsetY = pendingY;
        updatePagePositions();
    }

    public float getMinPageWidth() {
        // Takes the minimum over the non-empty slots only, or 0 when both are empty. Example:
        // layer widths 400 and 300 give 300, and 400 with an empty slot 1 gives 400.
        if (!pages[0].isEmpty() && !pages[1].isEmpty()) {
            return Math.min(pages[0].getLayerWidth(), pages[1].getLayerWidth());
        } else if (!pages[0].isEmpty()) {
            return pages[0].getLayerWidth();
        } else if (!pages[1].isEmpty()) {
            return pages[1].getLayerWidth();
        } else {
            return 0;
        }
    }

    public float getMinPageHeight() {
        if (!pages[0].isEmpty() && !pages[1].isEmpty()) {
            return Math.min(pages[0].getLayerHeight(), pages[1].getLayerHeight());
        } else if (!pages[0].isEmpty()) {
            return pages[0].getLayerHeight();
        } else if (!pages[1].isEmpty()) {
            return pages[1].getLayerHeight();
        } else {
            return 0;
        }
    }

    public float getScale() {
        return getScaleRatio(false);
    }

    public float getSheetWidth() {
        return getSheetWidthScaled(false);
    }

    /** Gets the scaled display width of one sheet */
    public float getSheetWidthScaled(boolean scaled) {
        // Before layout the width is 0. FIT_WIDTH counts slot 0 only. FIT_HEIGHT doubles slot 0
        // for an edge spread and otherwise sums both widths.
        if (!isLaidOut()) return 0;
        if (scaleType == BookView.ScaleType.FIT_WIDTH) {
            return pages[0].getWidth(scaled);
        } else if (scaleType == BookView.ScaleType.FIT_HEIGHT) {
            return isEdgeSpread() ? pages[0].getWidth(scaled) * 2 : getTotalWidth(scaled);
        } else {
            // Covers the other scale types. A nonzero CENTER page's width is returned as it is;
            // otherwise the widest nonzero page is doubled. Example: LEFT 300 and RIGHT 400 give
            // 800.
            float pageWidth, maxPageWidth = 0;
            for (Page page : pages) {
                if ((pageWidth = page.getWidth(scaled)) != 0) {
                    if (page.getSheetLayout() == SheetLayout.CENTER) {
                        return pageWidth;
                    } else if (maxPageWidth < pageWidth) {
                        maxPageWidth = pageWidth;
                    }
                }
            }
            return maxPageWidth * 2;
        }
    }

    /** Gets the maximum of display heights among all pages of the sheet */
    public float getMaxWidth(boolean scaled) {
        // Returns the largest nonzero page height from getHeight(scaled), not a width. Example:
        // heights 600 and 500 give 600, and it is 0 before layout.
        if (!isLaidOut()) return 0;
        float pageHeight, maxPageHeight = 0;
        for (Page page : pages) {
            if ((pageHeight = page.getHeight(scaled)) != 0) {
                if (maxPageHeight < pageHeight) {
                    maxPageHeight = pageHeight;
                }
            }
        }
        return maxPageHeight;
    }

    /** Gets the maximum of display heights among all pages of the sheet */
    public float getMaxPageWidth() {
        // Unscaled form of getMaxWidth, so it returns the largest unscaled page height.
        return getMaxWidth(false);
    }

    /** Gets the total width of the pages */
    public float getTotalWidth(boolean scaled) {
        // Sums both slots, so an empty slot with width 0 adds nothing. Example: 300 + 0 = 300.
        if (!isLaidOut()) return 0;
        float pageWidth = 0;
        for (Page page : pages) {
            pageWidth += page.getWidth(scaled);
        }
        return pageWidth;
    }

    @Nullable
    public Size getPageSizeOrig(int pageIndex) {
        for (Page page : pages) {
            if (page.matchesIndex(pageIndex)) {
                return page.getLayerSize();
            }
        }
        return null;
    }

    @Nullable
    public Size getPageSize(int pageIndex) {
        for (Page page : pages) {
            if (page.matchesIndex(pageIndex)) {
                return page.getSize();
            }
        }
        return null;
    }

    /**
     * Gives 0 both before layout and when neither slot holds pageIndex, so a 0 result does not
     * tell those cases apart.
     */
    public float getPageWidth(int pageIndex, boolean scaled) {
        if (!isLaidOut()) return 0;
        for (Page page : pages) {
            if (page.matchesIndex(pageIndex)) {
                return page.getWidth(scaled);
            }
        }
        return 0;
    }

    public float getHeightOfPage(int pageIndex, boolean scaled) {
        if (!isLaidOut()) return 0;
        for (Page page : pages) {
            if (page.matchesIndex(pageIndex)) {
                return page.getHeight(scaled);
            }
        }
        return 0;
    }

    /**
     * Takes an array slot, not a page index, and returns that slot's layer width.
     */
    public float getPageHeight(int pageArrayIndex) {
        return pages[pageArrayIndex].getLayerWidth();
    }

    /**
     * Takes an array slot and returns that slot's layer height.
     */
    public float getPageTop(int pageArrayIndex) {
        return pages[pageArrayIndex].getLayerHeight();
    }

    /** Returns {@code true} if any page is not empty */
    public boolean hasUnloadedPages() {
        // True as soon as one slot is not empty. getSheetRect uses this to return null for a sheet
        // with no pages.
        for (Page page : pages) {
            if (!page.isEmpty()) return true;
        }
        return false;
    }

    /** Returns {@code true} if all pages are displayable */
    public boolean isAllPagesLoaded() {
        for (Page page : pages) {
            if (!page.isDisplayable()) return false;
        }
        return true;
    }

    /** Returns {@code true} if all pages are ready */
    public boolean isAllPagesReady() {
        for (Page page : pages) {
            if (!page.isReady()) return false;
        }
        return true;
    }

    @Nullable
    public RectF getSheetRect() {
        // Null when the sheet has no page or the view is unsized.
        if (!hasUnloadedPages() || viewWidth <= 0 || viewHeight <= 0) return null;

        final float scale = getScaleRatio(true);

        // The rect starts at the origin shifted by the applied offset
        final float left = getOriginX() + appliedOffsetX;
        final float top = getOriginY() + appliedOffsetY;
        // The rect is at least the scaled view in size. Example: view width 1000, scale 1 and a
        // scaled sheet width of 800 give a width of 1000. The bottom uses the largest scaled page
        // height from getMaxWidth(true).
        final float right = Math.max(viewWidth * scale, getSheetWidthScaled(true)) + left;
        final float bottom = Math.max(viewHeight * scale, getMaxWidth(true)) + top;
        return isRectVisible(left, top, right, bottom) ? new RectF(left, top, right, bottom) : null;
    }

    /**
     * Returns the first page whose horizontal span holds half of its layer max width. Example:
     * width 1000 gives 500, and a page at offset 200 with width 400 spans 200 to 600, so it
     * matches.
     */
    public int getCenterPageId() {
        if (!isLaidOut()) return -1;
        for (Page page : pages) {
            final Size layerSize = page.getLayerMaxSize();
            final float pageWidth = page.getWidth();
            if (layerSize == null || pageWidth == 0) continue;
            final float layerOffsetX = page.getLayerOffsetX();
            if (layerOffsetX <= layerSize.width / 2f &&
                    layerOffsetX + pageWidth >= layerSize.width / 2f) {
                return page.getIndex();
            }
        }
        return -1;
    }

    public void recyclePage(int pageArrayIndex) {
        pages[pageArrayIndex].clear();
    }

    /**
     * With scaled false the ratio is 1 until pagesSized is set. With scaled true it is 1 until
     * updateOrigin has copied a true pagesSized into wasSized. After that, slot 0's scale is used
     * for the whole sheet.
     */
    public float getScaleRatio(boolean scaled) {
        return ((!scaled && !isPagesSized() || scaled && !isPreviouslySized()) ?
                1.0f : pages[0].getScale(scaled));
    }

    /**
     * Multiplies the page's scale by its zoom. The result is 0 before pages are sized or when no
     * slot holds the page.
     */
    public float getScaleFactorOf(int pageIndex, boolean scaled) {
        if (!isPagesSized()) return 0;
        for (Page page : pages) {
            if (page.matchesIndex(pageIndex)) {
                return page.getScale(scaled) * page.getZoom();
            }
        }
        return 0;
    }

    /**
     * Every matching slot gets the image, unlike the getters, which stop at the first match.
     */
    public void setPageImage(int pageIndex, @Nullable Image image) {
        for (Page page : pages) {
            if (page.matchesIndex(pageIndex)) {
                page.setImage(image);
            }
        }
    }

    @Nullable
    public final Size getFirstPageSize() {
        return pages[0].getLayerMaxSize();
    }

    /**
     * Offsets and sized flags reset only when setItem returns true, so a call that changes nothing
     * keeps the current layout.
     */
    public void setPage(int pageArrayIndex, int pageIndex, @NonNull PageItem item,
                    @Nullable Size layerMaxSize, @NonNull SheetLayout sheetLayout) {
        if (pages[pageArrayIndex].setItem(pageIndex, item, layerMaxSize, sheetLayout)) {
            resetOffsets();
        }
    }

    /**
     * Always resets, before the slot is turned into a blank page with the given size.
     */
    public void setPageSize(int pageArrayIndex, int pageIndex,
                     @NonNull Size layerMaxSize, @NonNull SheetLayout sheetLayout) {
        resetOffsets();
        pages[pageArrayIndex].showBlank(pageIndex, layerMaxSize, sheetLayout);
    }

    public void setPageDivision(int horizontalCount, int verticalCount) {
        for (Page page : pages) {
            page.setLayerSize(horizontalCount, verticalCount);
        }
    }

    public void setTitle(@Nullable String title) {
        for (Page page : pages) {
            page.reloadItem(title);
        }
    }

    public void setLocked(boolean isLocked) { locked = isLocked; }

    public boolean isLocked() { return locked; }

    public void setLoadedFlag(boolean isLoaded) {
        loaded = isLoaded;
    }

    public void setAllPagesEnabled(boolean isEnabled) {
        for (Page page : pages) {
            page.setVisible(isEnabled);
        }
    }

    /** Sets the scale type and fits every page to the view */
    public void setScaleType(@NonNull BookView.ScaleType scaleType) {
        // The type is stored even when the view is unsized. In that case the method returns with
        // fit scales, positions and flags unchanged.
        this.scaleType = scaleType;
        if (viewWidth <= 0 || viewHeight <= 0) return;

        boolean sized = false;
        boolean allSizesKnown = true;
        for (final Page page : pages) {
            final Size layerSize = page.getLayerSize();
            // A slot without a layer size is skipped when it is not an item. When it is an item,
            // the whole method returns: slots fitted earlier in the loop keep their new fit scale,
            // but no layout happens and no flag is set.
            if (layerSize == null) {
                if (page.isItem()) {
                    return;
                }
                continue;
            }
            if (page.getSize() == null) {
                allSizesKnown = false;
            }
            final float fitScale;
            switch (scaleType) {
                case FIT_WIDTH:
                    // Example: view width 1080 and layer width 1440 give 0.75.
                    fitScale = viewWidth / layerSize.width;
                    break;
                case FIT_HEIGHT:
                    fitScale = viewHeight / layerSize.height;
                    break;
                default:
                    final SheetLayout sheetLayout = page.getSheetLayout();
                    // LEFT and RIGHT pages get half the view width. Example: view 1000x800 and a
                    // LEFT layer of 600x900 give min(500/600, 800/900) ≈ 0.833.
                    final float width = (sheetLayout != SheetLayout.LEFT && sheetLayout != SheetLayout.RIGHT)
                            ? viewWidth : viewWidth / 2f;
                    fitScale = Math.min(width / layerSize.width, viewHeight / layerSize.height);
                    break;
            }
            page.setFitScale(fitScale);
            sized = true;
        }

        // laidOut is set once at least one slot got a fit scale. pagesSized also needs every
        // fitted slot to have a non-null getSize().
        if (sized) {
            updatePagePositions();
            layoutPages();
            laidOut = true;
            if (allSizesKnown) {
                pagesSized = true;
            }
        }
    }

    /** Layouts all the pages */
    public final void layoutPages() {
        // The first pass records the LEFT and RIGHT widths and the tallest page for the second
        // pass. An item page with no dimensions stops the method before any offset is set.
        if (viewWidth <= 0 || viewHeight <= 0) return;

        float leftPageWidth = 0, rightPageWidth = 0, maxScaledPageHeight = 0;
        for (final Page page : pages) {
            final float pageWidth = page.getWidth();
            final float pageHeight = page.getHeight();
            if (pageWidth == 0 || pageHeight == 0) {
                if (page.isItem()) {
                    // If the page sheetType is item but the dimensions haven't been decided yet,
                    // do nothing and halt.
                    return;
                } else {
                    continue;
                }
            }
            if (page.getSheetLayout() == SheetLayout.LEFT) {
                leftPageWidth = pageWidth;
            } else if (page.getSheetLayout() == SheetLayout.RIGHT) {
                rightPageWidth = pageWidth;
            }
            if (maxScaledPageHeight < pageHeight) {
                maxScaledPageHeight = pageHeight;
            }
        }

        // Y: Align in the vertical center
        // X: Place the pages according to the scale type
        for (final Page page : pages) {
            // horizontalOffset stays 0 for scale types other than FIT_HEIGHT and FIT_CENTER, such
            // as FIT_WIDTH.
            float horizontalOffset = 0, verticalOffset;
            final float pageWidth = page.getWidth();
            final float pageHeight = page.getHeight();
            if (pageWidth == 0 || pageHeight == 0) {
                continue;
            }
            // The page sizes already include the fit scale, so the view is scaled by the zoom only.
            float scaledViewWidth = viewWidth * page.getZoom();
            float scaledViewHeight = viewHeight * page.getZoom();

            /** Y */
            verticalOffset = (Math.max(scaledViewHeight, maxScaledPageHeight) - pageHeight) / 2;

            if (scaleType == BookView.ScaleType.FIT_HEIGHT) {
                /** X */
                // Empty sheet or an single edge page
                boolean showOnlySpreadOrEdge = isEdgeSpread();

                final SheetLayout sheetLayout = page.getSheetLayout();
                if (sheetLayout == SheetLayout.RIGHT) {
                    // A RIGHT page starts after the left page, or after its own width when it is
                    // the lone edge page.
                    horizontalOffset = showOnlySpreadOrEdge ? pageWidth : leftPageWidth;
                }
                if (sheetLayout == SheetLayout.CENTER) {
                    horizontalOffset = (scaledViewWidth - pageWidth) / 2;
                } else if (!showOnlySpreadOrEdge) {
                    // Centres the pair in a wider view. Example: view 1000, left 300 and right 400
                    // give a pair width of 700 and a shift of 150, so LEFT starts at 150 and RIGHT
                    // at 450.
                    float pairWidth = leftPageWidth + rightPageWidth;
                    if (scaledViewWidth > pairWidth) {
                        horizontalOffset += ((scaledViewWidth - pairWidth) / 2);
                    }
                }
            } else if (scaleType == BookView.ScaleType.FIT_CENTER) {
                if (page.getSheetLayout() == SheetLayout.LEFT) {
                    // The LEFT page ends at max(view/2, widest page). Example: view 1000, left 300
                    // and right 400 give 500 - 300 = 200, so it spans 200 to 500, and the RIGHT
                    // page starts at 500.
                    horizontalOffset = Math.max(scaledViewWidth / 2, Math.max(pageWidth, rightPageWidth)) - pageWidth;
                } else if (page.getSheetLayout() == SheetLayout.RIGHT) {
                    horizontalOffset = Math.max(Math.max(leftPageWidth, pageWidth), scaledViewWidth / 2);
                } else {
                    horizontalOffset = (scaledViewWidth - pageWidth) / 2;
                }
            }

            // Offsets are clamped to 0, so a page larger than the view is placed at the top or
            // left edge.
            if (horizontalOffset < 0) horizontalOffset = 0;
            if (verticalOffset < 0) verticalOffset = 0;
            page.setOffset(horizontalOffset, verticalOffset);
        }
    }

    /**
     * Example: baseX 10, baseScaleX 20 and a scale of 0.5 give 20. While pagesSized is false the
     * scale is 1, so the result is 30.
     */
    public final float computeOriginX() {
        return baseX + baseScaleX * getScale();
    }

    public final float computeOriginY() {
        return baseY + baseScaleY * getScale();
    }

    @Nullable
    public RectF getPageRect(int pageIndex) {
        if (!isLaidOut()) return null;
        for (Page page : pages) {
            if (page.matchesIndex(pageIndex)) {
                float pageWidth = page.getWidth();
                float pageHeight = page.getHeight();
                if (pageWidth == 0 || pageHeight == 0) return null;
                float top = page.getLayerOffsetY();
                float left = page.getLayerOffsetX();
                float right = left + pageWidth;
                float bottom = top + pageHeight;
                if (isRectVisible(left, top, right, bottom)) {
                    return new RectF(left, top, right, bottom);
                }
            }
        }
        return null;
    }

    /**
     * The overlap test uses strict comparisons against 0 and the first page's layer max size. A
     * rect ending exactly at 0, such as right == 0, counts as not visible, and with no first page
     * size nothing is visible.
     */
    public final boolean isRectVisible(float left, float top, float right, float bottom) {
        Size firstPageSize = getFirstPageSize();
        return firstPageSize != null &&
                (left < firstPageSize.width && right > 0) &&
                (top < firstPageSize.height && bottom > 0);
    }

    /**
     * Both pages get the same zoom, then they are repositioned and laid out again, since
     * layoutPages scales the view by each page's zoom.
     */
    public void setScaleFactorFromPages(float scaleFactor) {
        for (Page page : pages) {
            page.setZoom(scaleFactor);
        }
        updatePagePositions();
        layoutPages();
    }

    /** Whether the sizes of all pages have been decided. */
    public boolean isPagesSized() { return pagesSized; }

    /** Detects the page id at the given point */
    public int getPageIdAt(float x, float y) {
        if (!isLaidOut()) return -1;
        float pageX, pageY, pageWidth, pageHeight;
        for (Page page : pages) {
            pageWidth = page.getWidth();
            pageHeight = page.getHeight();
            if (pageWidth == 0 || pageHeight == 0) continue;
            pageX = page.getLayerOffsetX();
            pageY = page.getLayerOffsetY();
            // The bounds are half-open, so a point on a shared edge belongs to the page that
            // starts there. Slot 0 wins when the rects overlap.
            if (x >= pageX && x < pageX + pageWidth &&
                    y >= pageY && y < pageY + pageHeight) {
                return page.getIndex();
            }
        }
        return -1;
    }

    public int getPageCount() { return 2; }

    /**
     * Gets whether it has the page.
     *
     * @param pageIndex the index of page
     * @return {@code true} if it has the page
     */
    public boolean hasPage(int pageIndex) {
        for (Page page : pages) {
            if (page.matchesIndex(pageIndex)) return true;
        }
        return false;
    }

    /**
     * Moves the pages by the given translation.
     *
     * @param tx translation of X axis
     * @param ty translation of Y axis
     * @param slidePower the power of slide
     * @param pagesVisible the visible for pages
     */
    public void movePages(float tx, float ty, float slidePower, boolean pagesVisible) {
        // tx and ty stand in for the pending offset and are not stored, so a later
        // updatePagePositions puts the pages back at their pending positions.
        for (Page page : pages) {
            page.drawAt(
                    computeOriginX() + translateX + tx,
                    computeOriginY() + translateY + ty,
                    slidePower,
                    pagesVisible);
        }
    }

    /**
     * Draws the load indicator.
     *
     * @param gl the device
     * @param loadIndicator the load indicator
     * @return the result of the load indicator's drawing, {@code false} without a page size
     */
    public boolean drawLoadIndicator(@NonNull GL10 gl, @NonNull LoadIndicator loadIndicator) {
        // Returns false without drawing when slot 0 has no size. Otherwise the indicator is drawn
        // at the current origin over slot 0's full width and height.
        final Size size = getFirstPageSize();
        if (size == null) return false;
        gl.glColor4f(1f, 1f, 1f, 1f);
        return loadIndicator.draw(
                gl,
                size,
                getOriginX(),
                getOriginY(),
                size.width,
                size.height);
    }

    /**
     * Draws the gutter of sheet.
     *
     * @param gl the device
     * @param gutter the gutter drawer
     */
    public void drawGutter(@NonNull GL10 gl, @NonNull Gutter gutter) {
        final RectF sheetRect = getSheetRect();
        if (sheetRect == null) return;

        // Draws at most one gutter, for the first nonzero page narrower than the scaled sheet. A
        // single page as wide as the sheet draws none.
        final float sheetWidthScaled = getSheetWidthScaled(true);

        for (final Page page : pages) {
            final float pageWidth = page.getWidth(true);
            if (pageWidth == 0 || pageWidth >= sheetWidthScaled) continue;

            final SheetLayout sheetLayout = page.getSheetLayout();
            if (sheetLayout == SheetLayout.LEFT) {
                // For a LEFT page, the position passed is its layer width plus its scaled width;
                // for a RIGHT page, it is its layer width alone.
                gutter.draw(gl,
                        getFirstPageSize(), page.getLayerWidth() + pageWidth,
                        sheetRect.top, getScale(), sheetWidthScaled);
                return;
            } else if (sheetLayout == SheetLayout.RIGHT) {
                gutter.draw(gl,
                        getFirstPageSize(), page.getLayerWidth(),
                        sheetRect.top, getScale(), sheetWidthScaled);
                return;
            }
        }
    }

    /**
     * Draws the pages.
     *
     * @param gl the device
     */
    public void drawPages(@NonNull GL10 gl) {
        // Skips all drawing when there is no sheet rect, that is, with no pages, an unsized view
        // or a sheet that is not visible. Otherwise both slots draw against the same rect.
        final RectF sheetRect = getSheetRect();
        if (sheetRect == null) return;
        gl.glColor4f(1f, 1f, 1f, 1f);
        for (Page page : pages) {
            page.drawImage(gl, sheetRect);
        }
    }

    /**
     * Draws the tiles of the page at the given array index.
     *
     * @param gl the device
     * @param pageIndex the array index of page
     * @return the result of the page's drawing
     */
    public boolean drawPage(@NonNull GL10 gl, int pageIndex) {
        gl.glColor4f(1f, 1f, 1f, 1f);
        // pageIndex here is an array slot, 0 or 1, not a page id.
        return pages[pageIndex].drawTiles(gl);
    }

    /**
     * Draws page frame.
     *
     * @param gl the device
     * @param color the color of the page frame. It wouldn't draw if the color was zero
     */
    public void drawPageFrame(@NonNull GL10 gl, @ColorInt int color) {
        // Color 0 is fully transparent ARGB, so the frame is skipped. A frame also needs a first
        // page size and a sheet rect, and each call makes its own GlPaint.
        if (color == 0) return;

        final Size size = getFirstPageSize();
        final RectF sheetRect = getSheetRect();
        if (size == null || sheetRect == null) return;

        final GlPaint paint = new GlPaint();
        paint.setColor(color);
        Gl.drawPaintedRectBounds(gl, size, sheetRect, paint);
    }

    /**
     * Returns the pagesSized snapshot taken by updateOrigin, not the current value.
     */
    public boolean isPreviouslySized() { return wasSized; }
}
