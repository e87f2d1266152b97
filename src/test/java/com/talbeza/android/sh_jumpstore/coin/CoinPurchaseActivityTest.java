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
 * Coins: a purchase started as the coin screen starts it goes to Play billing, whose own client
 * (no Play Store here) ends it unpaid, with no coins given; and the refund page opens as a link
 * opens it (RefundPageActivity, no extras).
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
        // The main screen lies under the coin screens, and binds billing and the coin manager to it.
        app.getCoinManager().setMainActivity(Robolectric.buildActivity(MainActivity.class).get());
    }

    @After
    public void tearDown() {
        System.clearProperty("store.server.url");
        app.getCoinManager().setMainActivity(null);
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
    public void aPurchaseEndsUnpaidThroughBilling() throws Exception {
        // What the coin screen's buy button starts for a product (CoinPurchaseActivity#onStatusChanged).
        SkuDetails product = new SkuDetails("{\"productId\":\"coin_100\",\"type\":\"inapp\",\"price\":\"¥120\","
                + "\"price_amount_micros\":120000000,\"price_currency_code\":\"JPY\",\"title\":\"100 coins\"}");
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
        assertEquals(0, server.coins("device-1"));
        for (String request : server.requests()) {
            assertTrue(request, !request.contains("android_checkouts") && !request.contains("receipts"));
        }
        // The purchase is over: another one may start.
        final CoinManager.PurchaseProductResult[] again = new CoinManager.PurchaseProductResult[1];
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
    public void refundPageOpens() throws Exception {
        final RefundPageActivity page = Robolectric.buildActivity(RefundPageActivity.class,
                new Intent(app, RefundPageActivity.class)).setup().get();
        waitFor(() -> page.loadingProgress != null && page.loadingProgress.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, page.findViewById(R.id.refundpage_info_default).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.refundpage_error_view).getVisibility());
    }
}
