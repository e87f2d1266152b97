/*
 * Consumes one server-verified purchase. For requests that carry SKU details, it then reports the
 * revenue to the e-commerce analytics and to a revenue-tracking event. handleVerifiedPurchases
 * creates one of these for each verified purchase token and hands it to ensureConnected. A missing
 * client or a failed consume reports code 114 for every request in the job's map, not only this
 * one. Tracking is skipped when the request has no SKU detail or the activity is gone or
 * finishing, so such a purchase ends up consumed but untracked.
 */
package com.talbeza.android.sh_jumpstore.inapp_billing;

import android.app.Activity;

import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;

public class BillingManager$PurchaseStateChangedJob$2 implements BillingManager.GetBillingClientListener {
    /**
     * The request that handleVerifiedPurchases looked up in the job's map by purchase token.
     */
    public final BillingRequestId requestId;
    public final BillingManager.PurchaseStateChangedJob job;

    public BillingManager$PurchaseStateChangedJob$2(BillingManager.PurchaseStateChangedJob lJob, BillingRequestId lRequestId) {
        job = lJob;
        requestId = lRequestId;
    }

    @Override
    public void onBillingClientReady(BillingClient client) {
        if (client == null) {
            // 114 goes through createResult, which gives result 1100 because it is not 4, 6 or 12.
            // showResultDialog has no text for 114, so no dialog appears.
            BillingManager.sendRequestResults(job.getOuter(), 114, job.requestIdMap);
            return;
        }

        client.consumeAsync(
            ConsumeParams.newBuilder().setPurchaseToken(requestId.getOrderId()).build(),
            new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult br, String outToken) {
                    // A non-OK consume is reported the same way as a missing client. The token
                    // Play returns is not used.
                    if (br.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        BillingManager.sendRequestResults(job.getOuter(), 114, job.requestIdMap);
                        return;
                    }

                    // When hasSkuDetail() is false, the flow stops here after a successful
                    // consume, so revenue is tracked only for requests with SKU details.
                    if (!requestId.hasSkuDetail()) {
                        return;
                    }

                    // 消費に成功したコイン購入を解析サービスへ送信する
                    final Activity activity = (Activity) BillingManager.getActivityRef(job.getOuter()).get();
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }

                    // price に通貨情報が含まれている。
                    double price = 0;
                    try {
                        price = Double.parseDouble(requestId.getPrice().replaceAll("[^0-9.]", ""));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    // The request ID serves as the SKU both in the analytics call and in choosing
                    // the event token below; the product ID is sent as the payment ID.
                    final String skuId = requestId.getRequestId();
                    final String paymentId = requestId.getProductId();
                    final String currencyCode = requestId.getPriceCurrencyCode();

                    // The item name is the whole-number price followed by コイン, so a price of
                    // 1200.0 gives "1200コイン". The price is passed both as the item price and as
                    // revenue, with quantity 1 and the NORMAL purchase process.
                    AnalyticsConfig.analyticsAction.sendEcommerce(
                        skuId,
                        (int) price + "コイン",
                        "coin",
                        price,
                        1,
                        MGPurchaseContentsManager.PurchaseProcess.NORMAL.toString(),
                        paymentId,
                        price,
                        currencyCode
                    );

                    // 商品IDごとのAdjustイベントトークン
                    final String eventToken = (skuId.equals("coin_100_shst01a")) ? "8npivs" :
                        (skuId.equals("coin_300_shst01a")) ? "95ypxb" :
                            (skuId.equals("coin_330_shst01a")) ? "6oqmak" :
                                (skuId.equals("coin_400_shst01a")) ? "yksxle" :
                                    (skuId.equals("coin_500_shst01a")) ? "fnk5hq" :
                                        (skuId.equals("coin_600_shst01a")) ? "f5upg7" :
                                            (skuId.equals("coin_1000_shst01a")) ? "5mnryu" :
                                                (skuId.equals("coin_1000c01_shst01a")) ? "ay9ync" :
                                                    (skuId.equals("coin_2000_shst01a")) ? "fpa6qw" :
                                                        (skuId.equals("coin_3000_shst01a")) ? "186uxt" :
                                                            (skuId.equals("coin_5000_shst01a")) ? "psmgq3" :
                                                                (skuId.equals("coin_5000c01_shst01a")) ? "7j48r8" :
                                                                    (skuId.equals("coin_9800_shst01a")) ? "y7o1mf" :
                                                                        (skuId.equals("coin_9800c01_shst01a")) ? "nglesu" :
                                                                            (skuId.equals("coin_19800_shst01a")) ? "iy83ry" :
                                                                                (skuId.equals("coin_29800_shst01a")) ? "lr302b" :
                                                                                    (skuId.equals("special_coin_100_shst01a")) ? "d50fu4" :
                                                                                        (skuId.equals("special_coin_300_shst01a")) ? "3spccg" :
                                                                                            (skuId.equals("special_coin_400_shst01a")) ? "ixd1fh" :
                                                                                                (skuId.equals("special_coin_500_shst01a")) ? "t32r9h" :
                                                                                                    (skuId.equals("special_coin_600_shst01a")) ? "aflx1r" :
                                                                                                        (skuId.equals("special_coin_1000_shst01a")) ? "t527tx" :
                                                                                                            (skuId.equals("special_coin_2000_shst01a")) ? "skp8k0" :
                                                                                                                (skuId.equals("special_coin_3000_shst01a")) ? "dkn098" :
                                                                                                                    (skuId.equals("special_coin_5000_shst01a")) ? "z0m129" :
                                                                                                                        (skuId.equals("special_coin_9800_shst01a")) ? "ckdcu1" :
                                                                                                                            (skuId.equals("special_coin_19800_shst01a")) ? "3xsgti" :
                                                                                                                                (skuId.equals("special_coin_29800_shst01a")) ? "g0ycyu" :
                                                                                                                                    (skuId.equals("newcoin_340_shst01a")) ? "8rnun8" :
                                                                                                                                        (skuId.equals("newcoin_410_shst01a")) ? "own431" :
                                                                                                                                            (skuId.equals("newcoin_530_shst01a")) ? "1hpard" :
                                                                                                                                                (skuId.equals("newcoin_630_shst01a")) ? "e33ry5" :
                                                                                                                                                    (skuId.equals("newcoin_1050_shst01a")) ? "v3j2t4" :
                                                                                                                                                        (skuId.equals("newcoin_2150_shst01a")) ? "doqnfw" :
                                                                                                                                                            (skuId.equals("newcoin_3250_shst01a")) ? "lynpm9" :
                                                                                                                                                                (skuId.equals("newcoin_5450_shst01a")) ? "pmodkh" :
                                                                                                                                                                    (skuId.equals("newcoin_10800_shst01a")) ? "iz8y4x" :
                                                                                                                                                                        (skuId.equals("newcoin_20900_shst01a")) ? "j6bb00" :
                                                                                                                                                                            (skuId.equals("newcoin_21900_shst01a")) ? "v3xjk3" :
                                                                                                                                                                                (skuId.equals("newcoin_33050_shst01a")) ? "k1f2pl" : "qyoevw";

                    // Revenue uses the same parsed price and the currency code from Play. A price
                    // that failed to parse is tracked as 0 in that currency.
                    AdjustAnalyticsConfig.adjustAction.trackRevenue(
                        eventToken,
                        price,
                        currencyCode
                    );
                }
            }
        );
    }
}
