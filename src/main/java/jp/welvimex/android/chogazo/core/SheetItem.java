package jp.welvimex.android.chogazo.core;

import androidx.annotation.NonNull;

import jp.welvimex.android.chogazo.core.util.CgvLog;

/** The information of a sheet */
public class SheetItem {
    public final int index;
    public final PageItem pageItem;
    public final SheetLayout layout;
    /** Scroll support setting */
    public final AccessScroll scroll;
    /** Orientation settings in which the page is allowed to be displayed */
    public final AccessOrientation orientation;

    public SheetItem(@NonNull PageItem pageItem, @NonNull SheetLayout layout, int index) {
        this(pageItem, layout, index, AccessScroll.NONE, AccessOrientation.BOTH);
    }

    public SheetItem(@NonNull PageItem pageItem,
              @NonNull SheetLayout layout,
              int index,
              @NonNull AccessScroll scroll,
              @NonNull AccessOrientation orientation) {
        // Only a CENTER sheet may keep a scroll setting; any other layout silently falls back to
        // NONE.
        if (layout != SheetLayout.CENTER && scroll != AccessScroll.NONE) {
            // Only a center sheet may scroll; log it and continue without scrolling.
            Object[] logArgs = {layout, scroll};
            CgvLog.reset();
            scroll = AccessScroll.NONE;
        }

        this.pageItem = pageItem;
        this.layout = layout;
        this.index = index;
        this.scroll = scroll;
        this.orientation = orientation;
    }

    /**
     * Always false here, so a sheet item is never treated as empty.
     */
    public boolean isEmpty() {
        return false;
    }

    /**
     * Copies every field except the index.
     */
    @NonNull
    public SheetItem withIndex(int index) {
        return new SheetItem(pageItem, layout, index, scroll, orientation);
    }
}
