/*
 * Declares an empty public class that has no fields or methods.
 */
package com.talbeza.android.util;

public class ActivityManagerUtil {
}
