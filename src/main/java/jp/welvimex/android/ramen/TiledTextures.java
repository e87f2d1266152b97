/*
 * Splits a document of a given size into a grid of overlapping tiles for a power-of-two sample
 * size. Each tile gets a TileInfo holding its document bounds, its downsampled size and trimmed
 * versions of both, plus a slot for a texture id. Tiles are stored row by row, so index = row *
 * columnCount + column, and every lookup here relies on that order. The visibility methods map
 * tile bounds to screen space with contentsLeft, contentsTop and scale, and the find methods scan
 * columns or rows from either end to bound the visible range.
 */
package jp.welvimex.android.ramen;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import jp.welvimex.android.mars.core.util.Size;

public class TiledTextures {

    public final int tileSize;
    public final Size size;
    public final int columnCount;
    public final int rowCount;
    /**
     * Starts zeroed, with one entry per tile in the same row-major order as tileInfos; nothing in
     * this class writes to it.
     */
    public final int[] textureIds;
    public final TileInfo[] tileInfos;

    public TiledTextures(@NonNull String documentKey, @NonNull final Size size,
                  final int originalTileSize, final int sampleSize) {
        if (!Calculator.isPowerOfTwo(sampleSize)) {
            throw new IllegalArgumentException("sampleSize is not a power of 2");
        }

        this.tileSize = originalTileSize;
        this.size = size;
        this.columnCount = computeTileCount(size.width, tileSize, sampleSize);
        this.rowCount = computeTileCount(size.height, tileSize, sampleSize);
        this.textureIds = new int[columnCount * rowCount];
        this.tileInfos = new TileInfo[columnCount * rowCount];

        // Each tile spans step document pixels, so it yields tileSize pixels after sampling, and
        // consecutive tiles start step - overlap apart, leaving neighbours a shared band of 2 *
        // sampleSize. Example: tileSize 256 and sampleSize 2 give step 512, with tiles starting at
        // 0, 508 and 1016.
        final int step = tileSize * sampleSize;
        final int overlap = sampleSize * 2;
        Rect tileBounds;
        Rect inSamples;
        for (int index = 0, count = tileInfos.length; index < count; index++) {
            final int left = (index % columnCount) * (step - overlap);
            final int top = (index / columnCount) * (step - overlap);
            // The last column and row stretch to the document edge instead of a full step;
            // computeTileCount guarantees that edge lies within one step, so they are never wider
            // than the other tiles.
            final int right = index % columnCount == columnCount - 1 ? size.width : left + step;
            final int bottom = index / columnCount == rowCount - 1 ? size.height : top + step;
            tileBounds = new Rect(left, top, right, bottom);
            // The downsampled size is the bounds divided by sampleSize and rounded, but never
            // below 1, so a sliver tile still has a pixel.
            final int inSampleWidth = Math.max(Math.round((float) tileBounds.width() / sampleSize), 1);
            final int inSampleHeight = Math.max(Math.round((float) tileBounds.height() / sampleSize), 1);
            inSamples = new Rect(0, 0, inSampleWidth, inSampleHeight);
            // The trimmed rects shave sampleSize document pixels, or one sampled pixel, off each
            // inner side, so neighbours meet exactly. With step 512 and sampleSize 2, tile 0 ends
            // at 512 - 2 = 510 and tile 1 starts at 508 + 2 = 510.
            tileInfos[index] = new TileInfo(documentKey,
                    originalTileSize,
                    tileBounds,
                    inSamples,
                    computeTileBounds(tileBounds, index, columnCount, rowCount, sampleSize),
                    computeTileBounds(inSamples, index, columnCount, rowCount, 1),
                    false);
        }
    }

    /**
     * Counts the tiles needed to cover {@code side}; neighbouring tiles overlap by
     * {@code sampleSize * 2}.
     */
    public static int computeTileCount(final int side, final int tileSize, final int sampleSize) {
        // Adds tiles until the reach of the last one covers side, starting from step and advancing
        // by step - overlap each time. With side 1000, tileSize 256 and sampleSize 1, the reach
        // goes 256, 510, 764, 1018 and 4 is returned. A side no larger than step gives 1, and the
        // advance must be positive for the loop to end.
        int count = 1;
        final int step = tileSize * sampleSize;
        final int overlap = sampleSize * 2;
        for (int current = step; current < side; ++count) {
            current += step - overlap;
        }
        return count;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getTextureCount() {
        return textureIds.length;
    }

    @NonNull
    public Size getSize() {
        return size;
    }

    /**
     * Returns the backing array itself, so writes by callers land in this object.
     */
    @NonNull
    public int[] getTextureIds() {
        return textureIds;
    }

    public int getTextureId(final int index) {
        return textureIds[index];
    }

    @NonNull
    public TileInfo getTileInfo(final int index) {
        return tileInfos[index];
    }

    /**
     * Returns the first column whose span intersects the view, or -1 when none does; together with
     * findLastColumnIndex it bounds the columns to draw.
     */
    public int findColumnIndex(final float contentsLeft, final float contentsTop,
                        final float scale, @NonNull final Size viewSize) {
        for (int i = 0; i < getColumnCount(); i++) {
            if (isColumnVisible(i, contentsLeft, contentsTop, scale, viewSize)) {
                return i;
            }
        }
        return -1;
    }

    public int findRowIndex(final float contentsLeft, final float contentsTop,
                     final float scale, @NonNull final Size viewSize) {
        for (int i = 0; i < getRowCount(); i++) {
            if (isRowVisible(i, contentsLeft, contentsTop, scale, viewSize)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isVisible(final float contentsLeft, final float contentsTop,
                      final float scale, @NonNull final Size viewSize) {
        // Strict comparisons mean a document whose edge only touches the view edge counts as not
        // visible.
        return contentsLeft < viewSize.width
                && 0.0F < size.width * scale + contentsLeft
                && contentsTop < viewSize.height
                && 0.0F < size.height * scale + contentsTop;
    }

    public int findLastColumnIndex(final float contentsLeft, final float contentsTop,
                            final float scale, @NonNull final Size viewSize) {
        // Scans from the right, so the first hit is the last visible column.
        for (int i = getColumnCount() - 1; i >= 0; --i) {
            if (isColumnVisible(i, contentsLeft, contentsTop, scale, viewSize)) {
                return i;
            }
        }
        return -1;
    }

    public int findLastRowIndex(final float contentsLeft, final float contentsTop,
                         final float scale, @NonNull final Size viewSize) {
        for (int i = getRowCount() - 1; i >= 0; --i) {
            if (isRowVisible(i, contentsLeft, contentsTop, scale, viewSize)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isColumnVisible(final int columnIndex, final float contentsLeft, final float contentsTop,
                            final float scale, @NonNull final Size viewSize) {
        if (columnIndex < 0 || columnIndex >= getColumnCount()) {
            throw new IllegalArgumentException("columnCount=" + getColumnCount()
                    + ", columnIndex=" + columnIndex);
        }

        // Index columnIndex is this column's tile in row 0. The column's height is taken as
        // rowCount times that tile's bottom, and the resulting span is tested against viewSize.
        final TileInfo info = getTileInfo(columnIndex);
        final Rect tileBounds = info.pageRect;
        final float left = contentsLeft + tileBounds.left * scale;
        final float right = contentsLeft + tileBounds.right * scale;
        final float bottom = contentsTop + getRowCount() * tileBounds.bottom * scale;
        return RectUtils.isVisible(viewSize, left, contentsTop, right, bottom);
    }

    public boolean isRowVisible(final int rowIndex, final float contentsLeft, final float contentsTop,
                         final float scale, @NonNull final Size viewSize) {
        if (rowIndex < 0 || rowIndex >= getRowCount()) {
            throw new IllegalArgumentException("rowCount=" + getRowCount()
                    + ", rowIndex=" + rowIndex);
        }

        // rowIndex * columnCount is the first tile of that row; the row's width is taken as
        // columnCount times that tile's right edge, measured from contentsLeft.
        final TileInfo info = getTileInfo(rowIndex * getColumnCount());
        final Rect tileBounds = info.pageRect;
        final float top = contentsTop + tileBounds.top * scale;
        final float right = contentsLeft + getColumnCount() * tileBounds.right * scale;
        final float bottom = contentsTop + tileBounds.bottom * scale;
        return RectUtils.isVisible(viewSize, contentsLeft, top, right, bottom);
    }

    /** Shrinks the bounds by {@code inset} on every side that touches a neighbouring tile. */
    @NonNull
    public static Rect computeTileBounds(
            @NonNull final Rect tileBounds, final int index, final int columns, final int rows,
            final int inset) {
        final int originalLeft = tileBounds.left;
        final int originalTop = tileBounds.top;
        final int originalRight = tileBounds.right;
        final int originalBottom = tileBounds.bottom;

        // The position comes from the row-major index. Sides on the document edge stay untouched,
        // so the grid still covers the whole document. Example: with 3 columns and 2 rows, index 4
        // is column 1 of the last row, so left, right and top move in by inset and bottom stays.
        final int column = index % columns;
        final int row = index / columns;

        final int left = column == 0 ? originalLeft : originalLeft + inset;
        final int right = column == columns - 1 ? originalRight : originalRight - inset;
        final int top = row == 0 ? originalTop : originalTop + inset;
        final int bottom = row == rows - 1 ? originalBottom : originalBottom - inset;

        return new Rect(left, top, right, bottom);
    }
}
