/*
 * Defines an empty public class that holds no state and no behaviour.
 */
package com.talbeza.android.util;

public class BuildUtils {
}
