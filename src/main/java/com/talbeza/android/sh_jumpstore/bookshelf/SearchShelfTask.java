/*
 * Subclass of ShelfActivity$7 that hands its ShelfActivity to the inherited constructor.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

/**
 * 検索文字列で本棚を生成し直すTask。
 */
public class SearchShelfTask extends ShelfActivity$7 {
    public SearchShelfTask(final ShelfActivity activity) {
        super(activity);
    }
}
