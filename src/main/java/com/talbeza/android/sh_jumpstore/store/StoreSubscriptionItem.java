/*
 * Pairs a subscription content with its billing SKU details. Each getter reads straight through to
 * one of the two parts, so calling getContentsId with a null item, or getProductId or getPrice
 * with a null skuDetail, throws NullPointerException.
 */
package com.talbeza.android.sh_jumpstore.store;

import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.inapp_billing.BillingSkuDetail;

/**
 * 定期購読コンテンツと、その定期購読の商品情報(SKU・価格)の組
 */
public class StoreSubscriptionItem {
    public final MGOnlineContentsListItem item;
    public final BillingSkuDetail skuDetail;

    public StoreSubscriptionItem(MGOnlineContentsListItem item, BillingSkuDetail skuDetail) {
        this.item = item;
        this.skuDetail = skuDetail;
    }

    /** 定期購読コンテンツのコンテンツID */
    public String getContentsId() {
        return item.contentsId;
    }

    /** 定期購読の商品ID(SKU) */
    public String getProductId() {
        return skuDetail.sku;
    }

    /** 表示用の価格 (BillingSkuDetail keeps the shown price, e.g. "¥480", as priceCurrency) */
    public String getPrice() {
        return skuDetail.getPriceCurrency();
    }
}
