/*
 * Subclass of ShelfActivity$6 that passes its ShelfActivity straight to the inherited constructor.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

/**
 * 本棚を読み込み直すTask。終了後にスクロール位置を戻して表示を更新する。
 */
public class ReloadShelfTask extends ShelfActivity$6 {
    public ReloadShelfTask(final ShelfActivity activity) {
        super(activity);
    }
}
