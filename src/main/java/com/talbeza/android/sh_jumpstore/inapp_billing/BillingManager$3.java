package com.talbeza.android.sh_jumpstore.inapp_billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/** Google Playに商品情報の問い合わせ */
public class BillingManager$3 implements BillingManager.GetBillingClientListener {
    public final List skus;
    public final String skuType;
    public final SkuDetailsResponseListener skuListener;

    public BillingManager$3(
        BillingManager billingManager,
        List productIds,
        String type,
        SkuDetailsResponseListener listener
    ) {
        skus = productIds;
        skuType = type;
        skuListener = listener;
    }

    @Override
    public void onBillingClientReady(BillingClient client) {
        // 何らか失敗
        // A failed connection (null client) is answered as a failed query, so the caller ends its
        // wait (the coin list then shows its error).
        if (client == null) {
            skuListener.onSkuDetailsResponse(BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE).build(), null);
            return;
        }

        // Results go straight to the caller's listener.
        client.querySkuDetailsAsync(
            SkuDetailsParams.newBuilder()
                .setSkusList(skus)
                .setType(skuType)
                .build(),
                skuListener
        );
    }
}
