/*
 * Empty class with no members, holding no state or behaviour.
 */
package com.talbeza.android.sh_jumpstore.util;

public class ExtendDidGenerator {
}
