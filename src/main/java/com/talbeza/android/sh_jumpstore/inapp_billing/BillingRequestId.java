/*
 * A serializable record of one purchase, built from a billing-library Purchase plus optional SKU
 * details, with a getter for each field. Order id, token, package name and the first SKU are
 * copied from the purchase. The price fields come from the SKU detail only when one is given.
 */
package com.talbeza.android.sh_jumpstore.inapp_billing;

import com.android.billingclient.api.Purchase;

import java.io.Serializable;

public class BillingRequestId implements Serializable {
    /**
     * Explicit serialization version; changing it makes previously serialized instances fail to
     * deserialize.
     */
    public static final long serialVersionUID = 5146493721418239465L;

    public final String requestId;
    public final String orderId;
    public final String purchaseToken;
    public final String packageName;
    public final String productId;
    public final boolean skuDetailPresent;
    public final String price;
    public final String priceCurrencyCode;

    public BillingRequestId(String requestId, Purchase purchase, BillingSkuDetail skuDetail) {
        this.requestId = requestId;
        this.orderId = purchase.getOrderId();
        this.purchaseToken = purchase.getPurchaseToken();
        this.packageName = purchase.getPackageName();
        // Only the first SKU is kept; get(0) throws if the purchase lists no SKUs.
        this.productId = purchase.getSkus().get(0);

        // Without SKU details, both price fields are null and hasSkuDetail returns false.
        if (skuDetail == null) {
            this.skuDetailPresent = false;
            this.price = null;
            this.priceCurrencyCode = null;
        } else {
            this.skuDetailPresent = true;
            // In BillingSkuDetail, getPriceCurrency holds the shown price (for example "¥120") and
            // getType holds the currency code, so price gets the shown price and priceCurrencyCode
            // gets the code.
            this.price = skuDetail.getPriceCurrency();
            this.priceCurrencyCode = skuDetail.getType();
        }
    }

    public String getPriceCurrencyCode() {
        return this.priceCurrencyCode;
    }

    public String getProductId() {
        return this.productId;
    }

    public String getPurchaseToken() {
        return this.purchaseToken;
    }

    public String getPrice() {
        return this.price;
    }

    public String getRequestId() {
        return this.requestId;
    }

    public String getOrderId() {
        return this.orderId;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public boolean hasSkuDetail() {
        return skuDetailPresent;
    }
}
