/*
 * Subclass of ShelfActivity$24; its constructor forwards the given ShelfActivity to the superclass
 * and adds nothing.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

/**
 * (デバッグ) コンテンツ情報同期のテストを行うメニュー項目の処理。
 */
public class DebuggableTestContentsListSyncViewAction extends ShelfActivity$24 {
    public DebuggableTestContentsListSyncViewAction(final ShelfActivity activity) {
        super(activity);
    }
}
