/*
 * Holds one constant flag, ENABLE, which is set to true.
 */
package com.talbeza.bookreader;

public class Reflowable {
    public static final boolean ENABLE = true;
}
