/*
 * Final holder class whose only member is the empty inner class EventReward.
 */
package com.talbeza.android.sh_jumpstore.common;

public final class CoinUserEventHistory {
    public class EventReward {
    }
}
