/*
 * Dialog listener whose callback receives the chosen index, reads its debug field into a local
 * variable, and does nothing else.
 */
package com.talbeza.android.sh_jumpstore.inapp_billing;

public class BillingDebugSelectionListener implements BillingDebugSelectionDialog.OnSelectionFinished {

    public BillingDebug debug;

    @Override
    public void onSelectionFinished(int selectedIndex) {
        // 何もしない
        BillingDebug debug = this.debug;
    }
}
