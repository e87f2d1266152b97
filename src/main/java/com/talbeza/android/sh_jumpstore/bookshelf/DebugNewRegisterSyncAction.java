/*
 * Subclass of ShelfActivity$26 whose constructor forwards the given ShelfActivity to the
 * superclass unchanged.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

/**
 * (デバッグ) 2秒後に本棚同期を要求するメニュー項目の処理。
 */
public class DebugNewRegisterSyncAction extends ShelfActivity$26 {
    public DebugNewRegisterSyncAction(final ShelfActivity activity) {
        super(activity);
    }
}
