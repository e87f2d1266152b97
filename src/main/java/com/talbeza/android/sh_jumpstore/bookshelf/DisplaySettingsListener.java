/*
 * Subclass of ShelfActivity$46 that passes its ShelfActivity straight to the inherited
 * constructor.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

/**
 * 表示設定ダイアログで設定が変わったときの処理。
 */
public class DisplaySettingsListener extends ShelfActivity$46 {
    public DisplaySettingsListener(final ShelfActivity activity) {
        super(activity);
    }
}
