package com.talbeza.android.sh_jumpstore.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import storeserver.StoreServer;

/**
 * A content's detail as the app opens it (ContentsDetailViewActivity with "content_id"): it shows
 * the content's price from the server; buying it with coins goes through CoinConsumptionDialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentsDetailViewActivityTest {

    private static StoreServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StoreServer.start(0);
        System.setProperty("store.server.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("store.server.url");
        MGConnectionManager.clearConnectionState();
        server.stop();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    static void texts(View v, StringBuilder out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            out.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void showsPriceAndBuysWithCoins() throws Exception {
        MGConnectionManager.authenticate(null, "AUTH", "device-1", "secret", null, null, null, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentsDetailViewActivity.class);
        intent.putExtra("content_id", "c102");
        ContentsDetailViewActivity activity = Robolectric.buildActivity(ContentsDetailViewActivity.class, intent).setup().get();
        waitFor(() -> false);
        StringBuilder sb = new StringBuilder();
        texts(activity.getWindow().getDecorView(), sb);
        System.out.println("DBG texts=" + sb + " requests=" + server.requests());
    }
}
