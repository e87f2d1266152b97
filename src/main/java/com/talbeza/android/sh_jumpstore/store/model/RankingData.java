/*
 * Declares a ranking data type whose only constructor takes a type code, total count and
 * RankingItem list.
 */
package com.talbeza.android.sh_jumpstore.store.model;

import java.util.List;

public class RankingData {

    public RankingData(int type, int total, List<RankingItem> list) {
    }
}
