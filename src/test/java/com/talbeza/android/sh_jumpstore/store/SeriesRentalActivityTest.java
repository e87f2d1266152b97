package com.talbeza.android.sh_jumpstore.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.coin.CoinPurchaseActivity;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.store.model.EpisodeItem;
import com.talbeza.android.sh_jumpstore.store.view.CoinConsumptionDialog;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import storeserver.StoreServer;

/** The rental work screen, opened as the store's work links open it, against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SeriesRentalActivityTest {

    private StoreServer server;
    private String oldBaseUrl;

    @Before
    public void setUp() throws Exception {
        server = StoreServer.start(0);
        oldBaseUrl = MGConnectionManager.baseUrl;
        System.setProperty("store.server.url", server.baseUrl());
        MGConnectionManager.baseUrl = server.baseUrl();
        ((PBApplication) RuntimeEnvironment.getApplication()).setReady();
    }

    @After
    public void tearDown() {
        System.clearProperty("store.server.url");
        MGConnectionManager.baseUrl = oldBaseUrl;
        server.stop();
    }

    /**
     * A work link opens SeriesRentalActivity with KEY_WORK_ID_TOKEN: a coin episode of the rental
     * work is tapped; with no coins the dialog offers the coin purchase, with enough the read right
     * is bought and the coins go down.
     */
    @Test
    public void rentalWorksEpisodeIsRentedWithCoins() {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        String did = app.getDid();
        Intent intent = new Intent(app, SeriesRentalActivity.class);
        intent.putExtra("KEY_WORK_ID_TOKEN", "w1");
        SeriesRentalActivity activity = Robolectric.buildActivity(SeriesRentalActivity.class, intent).setup().get();
        waitFor(() -> activity.adapter.items.contains("c102"));
        assertEquals(EpisodeItem.PriceStatus.COIN, activity.adapter.episodesById.get("c102").priceStatus);

        CoinConsumptionDialog dialog = tapEpisode(activity, "c102");
        assertEquals(0, dialog.getOwnCoin());
        assertEquals(View.GONE, dialog.positiveButton.getVisibility());
        dialog.purchaseButton.performClick();
        Intent coinPurchase = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(CoinPurchaseActivity.class.getName(), coinPurchase.getComponent().getClassName());
        assertTrue(coinPurchase.getBooleanExtra("KEY_SHOW_COIN_LACK_MESSAGE", false));
        assertTrue(server.ppvRights(did).isEmpty());

        server.giveCoins(did, 100);
        dialog = tapEpisode(activity, "c102");
        assertEquals(100, dialog.getOwnCoin());
        dialog.positiveButton.performClick();
        waitFor(() -> server.ppvRights(did).contains("c102")
                && "c102".equals(ViewerUtil.getCanceledPpvContentId(activity.databaseManager)));
        assertEquals(java.util.Collections.singletonList("c102"), server.ppvRights(did));
        assertEquals(70, server.coins(did));
        assertNull(activity.seriesCommon.coinDialog);
        assertFalse(dialog.isVisible());
        // the read right is kept as the episode being read until the viewer closes it
        assertEquals("c102", ViewerUtil.getCanceledPpvContentId(activity.databaseManager));
        // on its way to the viewer the episode just paid for is not offered for sale again
        android.app.AlertDialog shown = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shown != null && String.valueOf(Shadows.shadowOf(shown).getMessage()).endsWith("coins?"));
    }

    /** Taps the episode's row and waits for the coin dialog to know the balance. */
    static CoinConsumptionDialog tapEpisode(SeriesRentalActivity activity, String contentId) {
        View row = activity.adapter.getView(activity.adapter.items.indexOf(contentId), null, activity.listView);
        row.performClick();
        waitFor(() -> activity.seriesCommon.coinDialog != null && activity.seriesCommon.coinDialog.getOwnCoin() >= 0);
        return activity.seriesCommon.coinDialog;
    }

    /** Runs the main looper until done holds, for at most 20 s (the stand-in answers on its own threads). */
    static void waitFor(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /**
     * A link to a work without wait-for-free (w2) shows the full-screen error; a next link to the
     * rental work (onNewIntent) hides it again and fills in the title and header.
     */
    @Test
    public void newIntentAfterFullScreenErrorShowsTheWork() {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SeriesRentalActivity.class);
        intent.putExtra("KEY_WORK_ID_TOKEN", "w1");
        SeriesRentalActivity activity = Robolectric.buildActivity(SeriesRentalActivity.class, intent).setup().get();
        waitFor(() -> activity.adapter.items.contains("c102"));

        Intent other = new Intent(app, SeriesRentalActivity.class);
        other.putExtra("KEY_WORK_ID_TOKEN", "w2");
        activity.onNewIntent(other);
        waitFor(() -> activity.errorView.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.errorView.getVisibility());

        activity.onNewIntent(intent);
        waitFor(() -> activity.adapter.items.contains("c102"));
        assertEquals(View.GONE, activity.errorView.getVisibility());
        assertEquals("Harbor Lights", activity.titleView.getText().toString());
        assertTrue(activity.headerHolder.titleView.isShown());
        assertEquals("Harbor Lights", activity.headerHolder.titleView.getText().toString());
    }
}
