/*
 * Subclass of ShelfActivity$16 that hands its ShelfActivity to the inherited constructor.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

/**
 * 本棚編集画面で編集が終わったときの処理。
 */
public class EditListener extends ShelfActivity$16 {
    public EditListener(final ShelfActivity activity) {
        super(activity);
    }
}
