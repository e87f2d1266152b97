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
import com.talbeza.android.sh_jumpstore.inapp_billing.BillingManager;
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
 * The coin screen as the main screen opens it (CoinPurchaseActivity, no extras): the store's coin
 * products are listed with the prices billing gives; a purchase started there goes to Play
 * billing, whose own client (no Play Store here) ends it unpaid; and the refund page opens.
 */
@RunWith(RobolectricTestRunner.class)
public class CoinPurchaseActivityTest {

    private StoreServer server;
    private PBApplication app;

    @Before
    public void setUp() throws Exception {
        server = StoreServer.start(0);
        System.setProperty("store.server.url", server.baseUrl());
        app = (PBApplication) RuntimeEnvironment.getApplication();
        MGConnectionManager.authenticate(null, "AUTH", "device-1", "secret", null, null, null, null);
    }

    @After
    public void tearDown() {
        System.clearProperty("store.server.url");
        MGConnectionManager.clearConnectionState();
        server.stop();
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void productsAreListedAndAPurchaseEndsUnpaid() throws Exception {
        BillingManager billing = app.getCoinManager().billingManager;
        // The Play Store's side of the product query, as a device with the store would answer it.
        billing.billingClient = new StoreProductsClient();

        final CoinPurchaseActivity activity = Robolectric.buildActivity(CoinPurchaseActivity.class,
                new Intent(app, CoinPurchaseActivity.class)).setup().get();
        waitFor(() -> activity.purchaseList.getVisibility() == View.VISIBLE);
        ListView list = activity.purchaseList;
        int headers = list.getHeaderViewsCount();
        assertEquals(2, list.getAdapter().getCount() - headers - list.getFooterViewsCount());
        View first = list.getAdapter().getView(headers, null, list);
        assertEquals("¥120", ((TextView) first.findViewById(R.id.coin_purchase_price)).getText().toString());

        // The purchase goes to Play billing's own client, bound to the main screen as the app binds it.
        billing.billingClient = null;
        Activity main = Robolectric.buildActivity(MainActivity.class).get();
        app.getCoinManager().setMainActivity((MainActivity) main);
        Dialog before = ShadowDialog.getLatestDialog();
        first.findViewById(R.id.coin_purchase_btn).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, server.coins("device-1"));
        for (String request : server.requests()) {
            assertTrue(request, !request.contains("android_checkouts") && !request.contains("receipts"));
        }
        app.getCoinManager().setMainActivity(null);
    }

    @Test
    public void refundPageOpens() throws Exception {
        final RefundPageActivity page = Robolectric.buildActivity(RefundPageActivity.class,
                new Intent(app, RefundPageActivity.class)).setup().get();
        waitFor(() -> page.loadingProgress != null && page.loadingProgress.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, page.findViewById(R.id.refundpage_info_default).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.refundpage_error_view).getVisibility());
    }

    /** Answers the product query with the store's coin products priced in yen; it sells nothing. */
    private class StoreProductsClient extends BillingClient {
        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            List<SkuDetails> details = new ArrayList<>();
            for (String sku : params.getSkusList()) {
                for (com.google.gson.JsonElement e : server.catalogue().coinProducts) {
                    com.google.gson.JsonObject p = e.getAsJsonObject();
                    if (sku.equals(p.get("product_id").getAsString())) {
                        try {
                            details.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"¥"
                                    + p.get("price").getAsInt() + "\",\"price_amount_micros\":" + p.get("price").getAsInt() * 1000000L
                                    + ",\"price_currency_code\":\"JPY\",\"title\":\"" + p.get("name").getAsString()
                                    + "\",\"description\":\"\"}"));
                        } catch (org.json.JSONException ex) {
                            throw new AssertionError(ex);
                        }
                    }
                }
            }
            listener.onSkuDetailsResponse(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), details);
        }

        @Override public boolean isReady() { return true; }
        @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
        @Override public BillingResult isFeatureSupported(String feature) { return unavailable(); }
        @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) { return unavailable(); }
        @Override public Purchase.PurchasesResult queryPurchases(String type) { return new Purchase.PurchasesResult(unavailable(), null); }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) { }
        @Override public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) { }
        @Override public void endConnection() { }
        @Override public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p, PriceChangeConfirmationListener l) { }
        @Override public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener l) { }
        @Override public void queryPurchasesAsync(String type, PurchasesResponseListener l) {
            l.onQueryPurchasesResponse(unavailable(), new ArrayList<Purchase>());
        }
        @Override public void startConnection(BillingClientStateListener l) { }

        private BillingResult unavailable() {
            return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE).build();
        }
    }
}
