/*
 * An empty class with no fields or methods.
 */
package com.talbeza.android.sh_jumpstore.common;

public class CoinDebugUtil {
}
