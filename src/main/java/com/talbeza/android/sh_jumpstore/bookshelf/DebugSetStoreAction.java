/*
 * Subclass of ShelfActivity$22 that passes its ShelfActivity straight to the inherited
 * constructor.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

/**
 * (デバッグ) 現在の本棚に本を追加するメニュー項目の処理。
 */
public class DebugSetStoreAction extends ShelfActivity$22 {
    public DebugSetStoreAction(final ShelfActivity activity) {
        super(activity);
    }
}
