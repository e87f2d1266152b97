/*
 * Subclass of ShelfActivity$45 whose constructor forwards the given ShelfActivity to the
 * superclass unchanged.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

/**
 * 非表示シリーズの更新が終わったときの処理。
 */
public class HiddenSeriesUpdatedListener extends ShelfActivity$45 {
    public HiddenSeriesUpdatedListener(final ShelfActivity activity) {
        super(activity);
    }
}
