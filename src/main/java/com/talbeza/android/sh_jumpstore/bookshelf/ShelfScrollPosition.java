/*
 * Immutable snapshot of a shelf scroll point: the first visible item, its top offset, and whether
 * it was taken in grid layout. isStale compares that layout with the current one.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

/**
 * 本棚のスクロール位置。グリッド表示とリスト表示のどちらで保存したかも保持する。
 */
public class ShelfScrollPosition {
    public final int position;
    public final int offset;
    public final boolean grid;

    /**
     * @param position 先頭に表示されている項目の位置
     * @param offset 先頭の項目の上端のずれ
     * @param grid グリッド表示で保存した場合はtrue
     */
    public ShelfScrollPosition(int position, int offset, boolean grid) {
        this.position = position;
        this.offset = offset;
        this.grid = grid;
    }

    public int getPosition() {
        return position;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * 保存した表示形式と現在の表示形式が異なる場合はtrue。
     */
    public boolean isStale(boolean isGrid) {
        // A position saved with grid true and checked with false gives true; matching layouts give
        // false.
        return grid != isGrid;
    }
}
