package jp.welvimex.android.ramen;

import android.graphics.Rect;

import androidx.annotation.NonNull;

/**
 * One tile of a page: the page region it shows, where that lands in its square texture of
 * {@link #size} pixels, and the inset parts of both that are drawn.
 */
public final class TileInfo {

    /** The layer name of the page, as the tile loader's listener takes it. */
    public final String documentKey;

    /** Edge of the square texture in pixels. */
    public final int size;

    /** Region of the page, in page pixels. */
    public final Rect pageRect;

    /** Where pageRect lands in the texture. */
    public final Rect viewRect;

    /** The part of pageRect that is drawn (not shared with a neighbour). */
    public final Rect clipPageRect;

    /** The part of viewRect that is drawn. */
    public final Rect clipRect;

    /** True for the base tile that holds the whole page. */
    public final boolean edgeExtend;

    /**
     * The rects are kept by reference, not copied, so a caller that later changes one changes this
     * tile too. Nothing here checks that viewRect fits the size or that the clip rects lie inside
     * their rects.
     */
    public TileInfo(@NonNull String documentKey, int size, @NonNull Rect pageRect,
                    @NonNull Rect viewRect, @NonNull Rect clipPageRect, @NonNull Rect clipRect,
                    boolean edgeExtend) {
        this.documentKey = documentKey;
        this.size = size;
        this.pageRect = pageRect;
        this.viewRect = viewRect;
        this.clipPageRect = clipPageRect;
        this.clipRect = clipRect;
        this.edgeExtend = edgeExtend;
    }
}
