/*
 * Declares an empty public class with no members; only the implicit default constructor exists.
 */
package com.talbeza.android.sh_jumpstore;

public class WebViewUtil {

}
