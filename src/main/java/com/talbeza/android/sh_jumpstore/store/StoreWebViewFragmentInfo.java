/*
 * A fragment info type whose protected constructor passes null for all eight parent arguments.
 */
package com.talbeza.android.sh_jumpstore.store;

public class StoreWebViewFragmentInfo extends StoreFragmentInfo {
    protected StoreWebViewFragmentInfo() {
        super(null, null, null, null, null, null, null, null);
    }
}
