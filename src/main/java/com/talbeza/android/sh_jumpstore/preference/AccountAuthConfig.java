/*
 * Declares an empty final class with no fields, methods or constants.
 */
package com.talbeza.android.sh_jumpstore.preference;

public final class AccountAuthConfig {
}
