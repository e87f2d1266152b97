/*
 * Declares MGActivity, an empty interface with no methods.
 */
package com.talbeza.android.sh_jumpstore.viewer.magazine;

public interface MGActivity {
}
