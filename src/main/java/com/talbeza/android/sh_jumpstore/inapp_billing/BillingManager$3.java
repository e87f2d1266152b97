package com.talbeza.android.sh_jumpstore.inapp_billing;

import com.android.billingclient.api.BillingClient;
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
        if (client == null) {
            return;
        }

        // Results go straight to the caller's listener. A failed connection (null client) produces
        // no callback.
        client.querySkuDetailsAsync(
            SkuDetailsParams.newBuilder()
                .setSkusList(skus)
                .setType(skuType)
                .build(),
                skuListener
        );
    }
}
