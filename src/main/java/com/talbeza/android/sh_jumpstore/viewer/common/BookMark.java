/*
 * Declares an empty class with no fields, methods or constructors.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

public class BookMark {}
