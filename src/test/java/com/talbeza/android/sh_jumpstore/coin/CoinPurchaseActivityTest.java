package com.talbeza.android.sh_jumpstore.coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.inapp_billing.BillingManager;
import com.talbeza.android.sh_jumpstore.inapp_billing.BillingSkuDetail;
import com.talbeza.android.sh_jumpstore.main.MainActivity;
import com.talbeza.android.sh_jumpstore.refundpage.RefundPageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import storeserver.StoreServer;

/**
 * Coins: the coin screen, opened as the drawer's coin button opens it (no extras), lists the
 * store's coin products with the details Play billing gives for them (a test's billing client
 * that answers the product query and sells nothing), and shows its error where no Play Store
 * answers; a purchase started as the coin screen starts it goes to Play billing, whose own client
 * (no Play Store here) ends it unpaid, with no coins given; and the refund page opens as a link
 * opens it (RefundPageActivity, no extras).
 */
@RunWith(RobolectricTestRunner.class)
public class CoinPurchaseActivityTest {

    /**
     * One server for each test, started fresh in setUp, so the coin count and the request list
     * begin empty in every test.
     */
    private StoreServer server;
    private PBApplication app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; the property points the app's requests at
        // this server until tearDown clears it.
        server = StoreServer.start(0);
        System.setProperty("store.server.url", server.baseUrl());
        app = (PBApplication) RuntimeEnvironment.getApplication();
        // The device id here is the one whose coins are read back from the server below.
        MGConnectionManager.authenticate(null, "AUTH", "device-1", "secret", null, null, null, null);
        // The main screen lies under the coin screens, and binds billing and the coin manager to it;
        // its start made the app ready (MainActivity#onCreate).
        app.getCoinManager().setMainActivity(Robolectric.buildActivity(MainActivity.class).get());
        app.setReady();
    }

    @After
    public void tearDown() {
        // Drops any billing client a test put in, so the next test does not inherit the
        // StoreProductsClient.
        app.getCoinManager().billingManager.billingClient = null;
        System.clearProperty("store.server.url");
        // Unbinding the main screen and clearing the connection state come before the server
        // stops, so nothing left over from this test reaches a stopped server.
        app.getCoinManager().setMainActivity(null);
        MGConnectionManager.clearConnectionState();
        server.stop();
    }

    /**
     * Idles the main looper and sleeps between checks, up to 400 × 25 ms (about 10 s, plus looper
     * work). The final assert makes a timeout fail the test instead of returning quietly.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void aPurchaseEndsUnpaidThroughBilling() throws Exception {
        // What the coin screen's buy button starts for a product (CoinPurchaseActivity#onStatusChanged).
        SkuDetails product = new SkuDetails("{\"productId\":\"coin_100\",\"type\":\"inapp\",\"price\":\"¥120\","
                + "\"price_amount_micros\":120000000,\"price_currency_code\":\"JPY\",\"title\":\"100 coins\"}");
        // A one-element array, because the anonymous listener can only capture final locals; null
        // means no answer yet.
        final CoinManager.PurchaseProductResult[] result = new CoinManager.PurchaseProductResult[1];
        app.getCoinManager().purchaseCoinProduct2(new BillingSkuDetail(product), new CoinManager.PurchaseCoinProductListener() {
            @Override
            public void onPurchaseResult(CoinManager.PurchaseProductResult r, String reason) {
                result[0] = r;
            }
        });
        waitFor(() -> result[0] != null);
        // Play billing's own client finds no Play Store: the purchase ends unpaid.
        assertEquals(CoinManager.PurchaseProductResult.RESULT_FAILED_PURCHASE, result[0]);
        // No coins given and no checkout or receipt request sent: the purchase fails before the
        // server is asked.
        assertEquals(0, server.coins("device-1"));
        // Every request the server saw is checked, not only the last one.
        for (String request : server.requests()) {
            assertTrue(request, !request.contains("android_checkouts") && !request.contains("receipts"));
        }
        // The purchase is over: another one may start.
        final CoinManager.PurchaseProductResult[] again = new CoinManager.PurchaseProductResult[1];
        // The same product again must also reach a result. If the first purchase were still marked
        // in progress, waitFor would time out here.
        app.getCoinManager().purchaseCoinProduct2(new BillingSkuDetail(product), new CoinManager.PurchaseCoinProductListener() {
            @Override
            public void onPurchaseResult(CoinManager.PurchaseProductResult r, String reason) {
                again[0] = r;
            }
        });
        waitFor(() -> again[0] != null);
        assertEquals(CoinManager.PurchaseProductResult.RESULT_FAILED_PURCHASE, again[0]);
    }

    @Test
    public void coinProductsAreListed() throws Exception {
        // The Play Store's side of the product query, as a device with the store answers it.
        BillingManager billing = app.getCoinManager().billingManager;
        // Set before the activity is built, so the screen's product query goes to this client.
        billing.billingClient = new StoreProductsClient();

        final CoinPurchaseActivity activity = Robolectric.buildActivity(CoinPurchaseActivity.class,
                new Intent(app, CoinPurchaseActivity.class)).setup().get();
        // The list becomes visible only once products have arrived.
        waitFor(() -> activity.purchaseList.getVisibility() == View.VISIBLE);
        ListView list = activity.purchaseList;
        // Headers and footers share the adapter, so the first product sits at position headers and
        // the product count excludes both.
        int headers = list.getHeaderViewsCount();
        // The store's two products, in the store's order: the coins of billing's title, and its
        // price on the buy button.
        assertEquals(2, list.getAdapter().getCount() - headers - list.getFooterViewsCount());
        View first = list.getAdapter().getView(headers, null, list);
        assertEquals("100", ((TextView) first.findViewById(R.id.coin_purchase_price)).getText().toString());
        assertEquals("¥120", ((TextView) first.findViewById(R.id.coin_purchase_btn)).getText().toString());
        View second = list.getAdapter().getView(headers + 1, null, list);
        assertEquals("330", ((TextView) second.findViewById(R.id.coin_purchase_price)).getText().toString());
        assertEquals("¥360", ((TextView) second.findViewById(R.id.coin_purchase_btn)).getText().toString());
        // A successful query leaves the error text hidden.
        assertEquals(View.GONE, activity.productGetErrorText.getVisibility());
    }

    @Test
    public void withoutAPlayStoreTheListShowsItsError() throws Exception {
        // Play billing's own client finds no Play Store here: the product query fails, and the
        // screen says so instead of waiting on.
        final CoinPurchaseActivity activity = Robolectric.buildActivity(CoinPurchaseActivity.class,
                new Intent(app, CoinPurchaseActivity.class)).setup().get();
        // Here the error text is the only sign that the query has ended; the progress layout and
        // the list must both be hidden.
        waitFor(() -> activity.productGetErrorText.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.progressLayout.getVisibility());
        assertEquals(View.GONE, activity.purchaseList.getVisibility());
    }

    @Test
    public void refundPageOpens() throws Exception {
        final RefundPageActivity page = Robolectric.buildActivity(RefundPageActivity.class,
                new Intent(app, RefundPageActivity.class)).setup().get();
        // loadingProgress may still be null early on, so it is checked before its visibility is
        // read.
        waitFor(() -> page.loadingProgress != null && page.loadingProgress.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, page.findViewById(R.id.refundpage_info_default).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.refundpage_error_view).getVisibility());
    }

    /** Answers the product query with the store's coin products priced in yen; it sells nothing. */
    private class StoreProductsClient extends BillingClient {
        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            // One entry for each requested sku found in the server's coin products, in request
            // order. Unknown skus are skipped, and a sku asked twice gives two entries.
            List<SkuDetails> details = new ArrayList<>();
            for (String sku : params.getSkusList()) {
                for (com.google.gson.JsonElement e : server.catalogue().coinProducts) {
                    com.google.gson.JsonObject p = e.getAsJsonObject();
                    if (sku.equals(p.get("product_id").getAsString())) {
                        try {
                            // The yen price becomes micros: a price of 120 gives "¥120" and
                            // 120000000.
                            details.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"¥"
                                    + p.get("price").getAsInt() + "\",\"price_amount_micros\":" + p.get("price").getAsInt() * 1000000L
                                    + ",\"price_currency_code\":\"JPY\",\"title\":\"" + p.get("name").getAsString() + "\"}"));
                        } catch (org.json.JSONException ex) {
                            // A product whose JSON does not parse fails the test instead of
                            // disappearing from the list.
                            throw new AssertionError(ex);
                        }
                    }
                }
            }
            // Always answers OK, even when details is empty. The listener is called at once on the
            // caller's thread.
            listener.onSkuDetailsResponse(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), details);
        }

        /**
         * Reports ready and connected, so the screen can query without startConnection, which does
         * nothing here.
         */
        @Override public boolean isReady() { return true; }
        @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
        /**
         * Every other call answers BILLING_UNAVAILABLE or does nothing, so no purchase can succeed
         * through this client.
         */
        @Override public BillingResult isFeatureSupported(String feature) { return unavailable(); }
        @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) { return unavailable(); }
        @Override public Purchase.PurchasesResult queryPurchases(String type) { return new Purchase.PurchasesResult(unavailable(), null); }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) { }
        @Override public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) { }
        @Override public void endConnection() { }
        @Override public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p, PriceChangeConfirmationListener l) { }
        @Override public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener l) { }
        @Override public void queryPurchasesAsync(String type, PurchasesResponseListener l) {
            // Even the unavailable answer comes with a non-null empty list.
            l.onQueryPurchasesResponse(unavailable(), new ArrayList<Purchase>());
        }
        @Override public void startConnection(BillingClientStateListener l) { }

        private BillingResult unavailable() {
            return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE).build();
        }
    }
}
