/*
 * Subclass of ShelfActivity$27 whose constructor forwards the given ShelfActivity to the
 * superclass unchanged.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

/**
 * (デバッグ) 同期間隔を切り替えるメニュー項目の処理。
 */
public class DebuggableSetSyncIntervalAction extends ShelfActivity$27 {
    public DebuggableSetSyncIntervalAction(final ShelfActivity activity) {
        super(activity);
    }
}
