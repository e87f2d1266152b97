/*
 * Subclass of ShelfActivity$40 that passes its ShelfActivity straight to the inherited
 * constructor.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

/**
 * オフライン表示モードの切り替え後に本棚を生成し直すTask。
 */
public class OfflineModeShelfTask extends ShelfActivity$40 {
    public OfflineModeShelfTask(final ShelfActivity activity) {
        super(activity);
    }
}
