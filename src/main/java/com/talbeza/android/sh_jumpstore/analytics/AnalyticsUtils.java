/*
 * Holds one public static flag, pendingOtherEvent, initially false.
 */
package com.talbeza.android.sh_jumpstore.analytics;

/**
 * アナリティクス用のユーティリティ。
 */
public class AnalyticsUtils {
    public static boolean pendingOtherEvent = false;
}
