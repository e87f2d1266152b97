/*
 * Subclass of ShelfActivity$21 that passes its ShelfActivity straight to the inherited
 * constructor.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

/**
 * グリッド表示とリスト表示を切り替えるメニュー項目の処理。
 */
public class SwitchViewAction extends ShelfActivity$21 {
    public SwitchViewAction(final ShelfActivity activity) {
        super(activity);
    }
}
