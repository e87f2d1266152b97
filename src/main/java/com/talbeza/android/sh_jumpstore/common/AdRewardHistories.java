/*
 * Declares only an empty inner class; it has no fields or methods.
 */
package com.talbeza.android.sh_jumpstore.common;

public class AdRewardHistories {
    public class CurrentCoin {
    }
}
