/*
 * Carries the purchases and the Play response code from onPurchasesUpdated until the coin product
 * info arrives. It then passes both to matchPurchases, along with a BillingManager$8$1 that acts
 * on the code.
 */
package com.talbeza.android.sh_jumpstore.inapp_billing;

import com.talbeza.android.sh_jumpstore.common.CoinManager;

import java.util.List;

public class BillingManager$8 implements CoinManager.GetCoinProductInfoListener {
    public final List purchases;
    public final BillingManager billingManager;
    public final int responseCode;

    public BillingManager$8(
        BillingManager manager,
        List skus,
        int response
    ) {
        billingManager = manager;
        purchases = skus;
        responseCode = response;
    }

    @Override
    public void onProductInfo(CoinManager.CoinManagerResponse result, List<BillingSkuDetail> skuDetails) {
        // With no product info the chain stops here, and no result of any kind is reported for
        // these purchases.
        if (skuDetails == null) {
            return;
        }

        BillingManager.matchPurchases(
            billingManager,
            purchases,
            skuDetails,
            new BillingManager$8$1(this)
        );
    }
}
