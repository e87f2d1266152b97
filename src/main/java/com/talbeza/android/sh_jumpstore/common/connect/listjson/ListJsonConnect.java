/*
 * Declares a public class that has no fields or methods.
 */
package com.talbeza.android.sh_jumpstore.common.connect.listjson;

public class ListJsonConnect {

}
