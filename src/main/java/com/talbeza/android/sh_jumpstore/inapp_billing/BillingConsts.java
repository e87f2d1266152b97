/*
 * Holds the three end states of a purchase as an enum.
 */
package com.talbeza.android.sh_jumpstore.inapp_billing;

public class BillingConsts {

    public enum PurchaseState {
        PURCHASED,  // 支払い終了
        CANCELED,   // キャンセル
        REFUNDED    // 返金済み
    }
}
