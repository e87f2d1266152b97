/*
 * Declares a final class with no fields or methods, so nothing can extend it.
 */
package com.talbeza.android.sh_jumpstore;

public final class WebViewWithFooterConfig {}
