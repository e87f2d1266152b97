/*
 * Declares an empty class with no fields or methods.
 */
package com.talbeza.android.sh_jumpstore.preference;

public class InquiryConfig {
}
