/*
 * Declares a ranking entry type constructed from a plan serial, title, subtitle, thumbnail URL and
 * finish date.
 */
package com.talbeza.android.sh_jumpstore.store.model;

public class RankingItem {

    public RankingItem(String planSerial, String title, String subTitle, String thumbImageUrl, String finishDate) {
    }

}
