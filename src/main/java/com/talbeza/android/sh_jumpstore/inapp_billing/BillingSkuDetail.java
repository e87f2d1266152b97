package com.talbeza.android.sh_jumpstore.inapp_billing;

import com.android.billingclient.api.SkuDetails;

final public class BillingSkuDetail {

    public final SkuDetails skuDetails;
    public final String sku;
    public final String price;
    public final String priceCurrency;
    public final String type;
    public final String description;

    /**
     * skuDetails must be non-null. The fields hold what the other constructor's callers put there:
     * price the title ("100 coins"), priceCurrency the shown price ("¥120"), type the currency code.
     * The item type and original JSON are read but not kept.
     */
    public BillingSkuDetail(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
        this.sku = skuDetails.getSku();
        skuDetails.getType();
        this.price = skuDetails.getTitle();
        this.priceCurrency = skuDetails.getPrice();
        this.type = skuDetails.getPriceCurrencyCode();
        this.description = skuDetails.getDescription();

        skuDetails.getOriginalJson();
    }

    /**
     * The ignore-named parameters are never stored, and skuDetails stays null, so getSkuDetails()
     * returns null for objects built this way.
     */
    public BillingSkuDetail(String sku, String purchaseTokenIgnore, String price, String priceCurrency, String type, String description, String requestIdIgnore) {
        skuDetails = null;
        this.sku = sku;
        this.price = price;
        this.priceCurrency = priceCurrency;
        this.type = type;
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public String getPriceCurrency() {
        return priceCurrency;
    }

    public String getSku() {
        return sku;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public String getPrice() {
        return price;
    }

}
