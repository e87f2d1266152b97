/*
 * Its constructor builds five stop-point labels, one for each named billing step, in a local
 * array.
 */
package com.talbeza.android.sh_jumpstore.inapp_billing;

public class BillingDebug {

    public BillingDebug() {
        String[] items = {
                "GenerateNonceで停止",
                "GetPurchaseInformationで停止",
                "Verifyで停止",
                "ConfirmNotificationで停止",
                "RestoreTransactionで停止"
        };
    }
}
