/*
 * Declares the ThreadUtils class, which has no members.
 */
package jp.welvimex.android.chogazo.core.util;

public class ThreadUtils {
}
