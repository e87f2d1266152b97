/*
 * Subclass of ShelfActivity$23 whose constructor forwards the given ShelfActivity to the
 * superclass unchanged.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

/**
 * (デバッグ) 同期のファンクションテストを行うメニュー項目の処理。
 */
public class DebugSyncFunctionTestAction extends ShelfActivity$23 {
    public DebugSyncFunctionTestAction(final ShelfActivity activity) {
        super(activity);
    }
}
