/*
 * Declares an empty class with no fields, methods or Serializable marker.
 */
package com.talbeza.android.ibunko;

public class BookFontInfo {
}
