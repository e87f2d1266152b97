package com.talbeza.android.sh_jumpstore.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.aigent.AigentConfig;
import com.talbeza.android.sh_jumpstore.coin.CoinPurchaseActivity;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.main.MainActivity;
import com.talbeza.android.sh_jumpstore.store.screen.StoreTopView;
import com.talbeza.android.sh_jumpstore.store.view.CoverImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import storeserver.StoreServer;

/**
 * A volume bought with coins from its detail screen, opened with the extra its callers put
 * (MainActivity.triggerContentsDetail): the price button asks to confirm, the store's order check
 * answers "not bought", and the coins are checked out (MGPurchaseContentsManager$23). With enough
 * coins they go down and the right is given; with too few the coin purchase screen opens instead.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentsDetailViewActivityTest {

    private static final String VOLUME = "c211";

    private StoreServer server;
    private String oldBaseUrl;
    private String oldRecommendUrl;
    private PBApplication app;

    @Before
    public void setUp() throws Exception {
        // The simulated device has free storage (Robolectric reports none by default).
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        server = StoreServer.start(0);
        oldBaseUrl = MGConnectionManager.baseUrl;
        System.setProperty("store.server.url", server.baseUrl());
        MGConnectionManager.baseUrl = server.baseUrl();
        // The detail's recommendations come from the recommendation server: the stand-in too.
        oldRecommendUrl = AigentConfig.baseUrl;
        AigentConfig.baseUrl = server.baseUrl();
        app = (PBApplication) RuntimeEnvironment.getApplication();
        // The detail screen is reached after the main screen, which marks the app ready.
        app.setReady();
        MGConnectionManager.authenticate(null, "AUTH", app.getDid(), "secret", null, null, null, null);
    }

    @After
    public void tearDown() {
        System.clearProperty("store.server.url");
        MGConnectionManager.baseUrl = oldBaseUrl;
        AigentConfig.baseUrl = oldRecommendUrl;
        MGConnectionManager.clearConnectionState();
        server.stop();
    }

    @Test
    public void theVolumeIsBoughtWithCoinsFromItsDetailScreen() throws Exception {
        server.giveCoins(app.getDid(), 150);
        openDetailAndBuy(VOLUME, "Iron Garden Vol. 1", "120");

        waitFor(() -> server.hasRight(app.getDid(), VOLUME));
        assertEquals(30, server.coins(app.getDid()));
        waitFor(() -> shownDialogSaying(app.getString(R.string.content_purchased, "Iron Garden Vol. 1")));
        // The order check came first and answered "not bought"; then the coins were checked out.
        List<String> requests = server.requests();
        int check = indexOf(requests, "/licenses/check_order");
        assertTrue(check >= 0);
        assertTrue(indexOf(requests, "/coin_checkouts") > check);
        // Each cover on the screen is fetched once, then read from storage: not again and again.
        assertTrue(requests.stream().filter(r -> r.contains("/covers/"))
                .allMatch(r -> Collections.frequency(requests, r) <= 2));
    }

    @Test
    public void tooFewCoinsOpenTheCoinPurchaseInstead() throws Exception {
        server.giveCoins(app.getDid(), 50);
        ContentsDetailViewActivity activity = openDetailAndBuy(VOLUME, "Iron Garden Vol. 1", "120");

        // The store's refusal (-28) opens the coin purchase screen, told of the coins lacking.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CoinPurchaseActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("KEY_SHOW_COIN_LACK_MESSAGE", false));
        assertEquals("120", next.getStringExtra("KEY_CONTENT_COIN"));
        assertEquals(50, server.coins(app.getDid()));
        assertFalse(server.hasRight(app.getDid(), VOLUME));
        // The volume is for sale again: its button shows the price.
        String price = app.getString(R.string.store_price_button_coin, "120");
        waitFor(() -> price.contentEquals(activity.detailView.detail.priceButton.getText()));
    }

    /** A volume with a look inside (a wait-for-free work's) is for sale too: confirmed and bought. */
    @Test
    public void aVolumeWithALookInsideIsBoughtWithCoins() throws Exception {
        server.giveCoins(app.getDid(), 150);
        openDetailAndBuy("c111", "Harbor Lights Vol. 1", "100");

        waitFor(() -> server.hasRight(app.getDid(), "c111"));
        assertEquals(50, server.coins(app.getDid()));
        waitFor(() -> shownDialogSaying(app.getString(R.string.content_purchased, "Harbor Lights Vol. 1")));
    }

    /**
     * From the launcher: a cover on the store top opens its detail on the main screen (in the
     * overlay, on screen); its price button buys it with coins as the detail screen does, and Back
     * closes it.
     */
    @Test
    public void aStoreTopCoverIsBoughtWithCoinsOnTheMainScreen() throws Exception {
        server.giveCoins(app.getDid(), 150);
        MainActivity main = StoreListScreensTest.startMainActivity();
        StoreTopView top = (StoreTopView) main.pagerAdapter.getFragment(0).getPagerView();
        waitFor(() -> findCover(top, "Iron Garden Vol. 1") != null);
        findCover(top, "Iron Garden Vol. 1").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ContentsDetailView detailView = top.detailView;
        assertTrue(detailView.getParent() == main.overlayLayout);
        assertTrue(detailView.getWidth() > 0 && detailView.getHeight() > 0);

        final String price = app.getString(R.string.store_price_button_coin, "120");
        waitFor(() -> detailView.detail != null && !detailView.loadingDetail
                && price.contentEquals(detailView.detail.priceButton.getText()));
        detailView.detail.priceButton.performClick();
        waitFor(() -> shownDialogSaying(app.getString(R.string.store_purchase_confirm, "Iron Garden Vol. 1", "120")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> server.hasRight(app.getDid(), VOLUME));
        assertEquals(30, server.coins(app.getDid()));

        // Back closes the detail, not the main screen.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(detailView.getParent() == null);
        assertFalse(main.isFinishing());
    }

    /**
     * A series of 63 contents lists its first 50 (without the one shown) in the detail's
     * all-series row; scrolled to the row's end, the row loads the second page.
     */
    @Test
    public void theAllSeriesRowLoadsItsSecondPageAtItsEnd() throws Exception {
        ContentsDetailView view = openDetailOfALongSeries();
        view.allSeriesRecycler.scrollBy(100000, 0);
        waitFor(() -> view.allSeriesAdapter.getContentItemCount() == 62);
        assertEquals(3, view.allSeriesPage);
    }

    /** The all-series row's endless-scroll listener asks for the second of two pages too. */
    @Test
    public void theAllSeriesEndlessScrollListenerLoadsTheSecondPage() throws Exception {
        ContentsDetailView view = openDetailOfALongSeries();
        new ContentsDetailView$ContentsDetail$7(view.detail,
                (androidx.recyclerview.widget.LinearLayoutManager) view.allSeriesRecycler.getLayoutManager(), view).onLoadMore();
        waitFor(() -> view.allSeriesAdapter.getContentItemCount() == 62);
    }

    /** Opens c211's detail in a store whose Iron Garden has 60 more volumes (63 contents, 2 pages). */
    private ContentsDetailView openDetailOfALongSeries() throws Exception {
        java.nio.file.Path data = java.nio.file.Files.createTempDirectory("store-data");
        java.nio.file.Path catalogue = StoreServer.defaultDataDir().resolve("catalogue.json");
        com.google.gson.JsonObject root = com.google.gson.JsonParser.parseString(
                new String(java.nio.file.Files.readAllBytes(catalogue), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        com.google.gson.JsonArray contents = root.getAsJsonArray("contents");
        com.google.gson.JsonObject volume = null;
        for (com.google.gson.JsonElement c : contents) {
            if (VOLUME.equals(c.getAsJsonObject().get("content_id").getAsString())) {
                volume = c.getAsJsonObject();
            }
        }
        for (int i = 2; i <= 61; i++) {
            com.google.gson.JsonObject more = volume.deepCopy();
            more.addProperty("content_id", "c2v" + i);
            more.addProperty("name", "Iron Garden Vol. " + i);
            more.addProperty("serial_volume", i);
            contents.add(more);
        }
        java.nio.file.Files.write(data.resolve("catalogue.json"), root.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        server.stop();
        server = StoreServer.start(0, data);
        System.setProperty("store.server.url", server.baseUrl());
        MGConnectionManager.baseUrl = server.baseUrl();
        AigentConfig.baseUrl = server.baseUrl();
        MGConnectionManager.authenticate(null, "AUTH", app.getDid(), "secret", null, null, null, null);

        Intent intent = new Intent(app, ContentsDetailViewActivity.class);
        intent.putExtra("content_id", VOLUME);
        ContentsDetailView view = Robolectric.buildActivity(ContentsDetailViewActivity.class, intent).setup().get().detailView;
        waitFor(() -> view.allSeriesPage == 2 && view.allSeriesLoader.getLoadStatus() == android.os.AsyncTask.Status.FINISHED);
        assertEquals(2, view.allSeriesTotal);
        return view;
    }

    private static CoverImageView findCover(View v, String name) {
        if (v instanceof CoverImageView) {
            CoverImageView cover = (CoverImageView) v;
            return cover.getContents() != null && name.equals(cover.getContents().getTitle()) ? cover : null;
        }
        if (v instanceof StoreTopView) {
            StoreTopView top = (StoreTopView) v;
            for (int i = 0; top.adapter != null && i < top.adapter.getCount(); i++) {
                CoverImageView cover = findCover(top.adapter.getView(i, null, top.listView), name);
                if (cover != null) {
                    return cover;
                }
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                CoverImageView cover = findCover(((ViewGroup) v).getChildAt(i), name);
                if (cover != null) {
                    return cover;
                }
            }
        }
        return null;
    }

    /** Opens the volume's detail, presses its price button and agrees to the purchase. */
    private ContentsDetailViewActivity openDetailAndBuy(String volume, String title, String coins) throws Exception {
        Intent intent = new Intent(app, ContentsDetailViewActivity.class);
        intent.putExtra("content_id", volume);
        final ContentsDetailViewActivity activity =
                Robolectric.buildActivity(ContentsDetailViewActivity.class, intent).setup().get();
        final String price = app.getString(R.string.store_price_button_coin, coins);
        waitFor(() -> activity.detailView.detail != null && !activity.detailView.loadingDetail
                && MGContentsManager.findItem(volume) != null
                && price.contentEquals(activity.detailView.detail.priceButton.getText()));

        activity.detailView.detail.priceButton.performClick();
        String confirm = app.getString(R.string.store_purchase_confirm, title, coins);
        waitFor(() -> shownDialogSaying(confirm));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return activity;
    }

    private static boolean shownDialogSaying(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            if (d.isShowing() && message != null && text.contentEquals(message.getText())) {
                return true;
            }
        }
        return false;
    }

    private static int indexOf(List<String> requests, String path) {
        for (int i = 0; i < requests.size(); i++) {
            if (requests.get(i).contains(path)) {
                return i;
            }
        }
        return -1;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }
}
