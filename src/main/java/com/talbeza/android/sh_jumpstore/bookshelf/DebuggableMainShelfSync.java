/*
 * Subclass of ShelfActivity$25 whose constructor forwards the given ShelfActivity to the
 * superclass unchanged.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

/**
 * (デバッグ) 2秒後にコンテンツ同期を要求するメニュー項目の処理。
 */
public class DebuggableMainShelfSync extends ShelfActivity$25 {
    public DebuggableMainShelfSync(final ShelfActivity activity) {
        super(activity);
    }
}
