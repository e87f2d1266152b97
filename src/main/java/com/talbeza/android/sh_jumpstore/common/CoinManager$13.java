/*
 * Builds a lookup table from BillingConsts.PurchaseState ordinals to case numbers: PURCHASED maps
 * to 1, CANCELED to 2, REFUNDED to 3, and every other state stays 0.
 */
package com.talbeza.android.sh_jumpstore.common;

import com.talbeza.android.sh_jumpstore.inapp_billing.BillingConsts;

public class CoinManager$13 {
    public static final int[] $SwitchMap$com$talbeza$android$sh_jumpstore$inapp_billing$BillingConsts$PurchaseState = new int[BillingConsts.PurchaseState.values().length];

    static {
        // Each entry is set in its own try, so a constant missing from the loaded enum raises
        // NoSuchFieldError and leaves only that slot at 0.
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$inapp_billing$BillingConsts$PurchaseState[BillingConsts.PurchaseState.PURCHASED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$inapp_billing$BillingConsts$PurchaseState[BillingConsts.PurchaseState.CANCELED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$android$sh_jumpstore$inapp_billing$BillingConsts$PurchaseState[BillingConsts.PurchaseState.REFUNDED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
