/*
 * Holds one shared zero-length int array that code can reuse.
 */
package com.talbeza.android.sh_jumpstore.common;

public class CombinedDelivery {
    public static final int[] EMPTY_INT_ARRAY = new int[0];
}
