/*
 * Declares a series-end entry type constructed from an ID, name, author and image URL.
 */
package com.talbeza.android.sh_jumpstore.store.model;

public class SeriesEndItem {

    public SeriesEndItem(String seriesEndItemId, String seriesEndItemName, String seriesEndItemAuthor,
            String seriesEndItemImageUrl) {
    }

}
