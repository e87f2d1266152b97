/*
 * Declares an empty class with no fields or methods of its own.
 */
package jp.welvimex.android.chogazo.core.pdf;

public class Pdf {
}
