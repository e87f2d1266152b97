/*
 * Holds the outcome of a purchase request: a response code, an error code and a list of purchased
 * items. Each item holds a product id, token, state, order id and payload.
 */
package com.talbeza.android.sh_jumpstore.inapp_billing;

import java.util.ArrayList;

/**
 * 商品の購入結果を保持するクラス
 */
public class BillingPurchaseResult {
    public final int responseCode;
    public final int errorCode;
    /**
     * Not final, so the list can be replaced after construction; it is null when the caller passes
     * null.
     */
    public ArrayList<PurchasedData> purchasedDataList;

    public BillingPurchaseResult(int responseCode, int errorCode, ArrayList<PurchasedData> purchasedDataList) {
        this.responseCode = responseCode;
        this.errorCode = errorCode;
        this.purchasedDataList = purchasedDataList;
    }

    /**
     * 購入データ
     */
    public static class PurchasedData {
        public final String productId;
        public final String purchaseToken;
        public final int purchaseState;
        public final String orderId;
        /**
         * Filled from the developerPayload constructor argument.
         */
        public final String payload;

        public PurchasedData(String productId, String purchaseToken, int purchaseState, String orderId, String developerPayload) {
            this.productId = productId;
            this.purchaseToken = purchaseToken;
            this.purchaseState = purchaseState;
            this.orderId = orderId;
            this.payload = developerPayload;
        }
    }
}
