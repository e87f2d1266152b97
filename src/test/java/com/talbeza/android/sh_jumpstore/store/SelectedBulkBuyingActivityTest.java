package com.talbeza.android.sh_jumpstore.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.coin.CoinPurchaseActivity;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.store.view.StoreProductListItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import storeserver.StoreServer;

/** The bulk buying screen, opened as its callers open it, against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SelectedBulkBuyingActivityTest {

    private StoreServer server;
    private String oldBaseUrl;
    private PBApplication app;

    @Before
    public void setUp() throws Exception {
        server = StoreServer.start(0);
        // MGConnectionManager.baseUrl is static and shared by all tests, so it is saved here and
        // restored in tearDown.
        oldBaseUrl = MGConnectionManager.baseUrl;
        System.setProperty("store.server.url", server.baseUrl());
        MGConnectionManager.baseUrl = server.baseUrl();
        app = (PBApplication) RuntimeEnvironment.getApplication();
        app.setReady();
        // as the app's start does: later requests name the account by the key it answers
        MGConnectionManager.authenticate(null, "AUTH", app.getDid(), "secret", null, null, null, null);
    }

    @After
    public void tearDown() {
        System.clearProperty("store.server.url");
        MGConnectionManager.baseUrl = oldBaseUrl;
        // Drops the key that authenticate gave in setUp, so the next test starts unauthenticated.
        MGConnectionManager.clearConnectionState();
        server.stop();
    }

    /**
     * The new-titles screen's bulk button opens SelectedBulkBuyingActivity with
     * "is_from_newly_tiltes_screen": two volumes picked from the server's new titles are bought in
     * one coin checkout; with too few coins nothing is bought and the coin shortage is shown.
     */
    @Test
    public void selectedVolumesAreBoughtAtOnce() {
        Intent intent = new Intent(app, SelectedBulkBuyingActivity.class);
        intent.putExtra("is_from_newly_tiltes_screen", true);
        SelectedBulkBuyingActivity activity = Robolectric.buildActivity(SelectedBulkBuyingActivity.class, intent).setup().get();
        // adapter2 is a static field of SelectedNewlyTitlesView, so the wait reads it there rather
        // than from the view instance.
        waitFor(() -> SelectedNewlyTitlesView.adapter2 != null && SelectedNewlyTitlesView.adapter2.displayInfos.size() > 0);
        SelectedNewlyTitlesView view = (SelectedNewlyTitlesView) activity.bulkBuyingView.childView;
        SelectedSubContentsListAdapter adapter = SelectedNewlyTitlesView.adapter2;
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(((MGOnlineContentsListItem) adapter.getItem(i)).contentsId);
        }
        // the server's new titles: the volumes among them, not the episode out only next year
        assertTrue(ids.containsAll(Arrays.asList("c111", "c211")));
        assertFalse(ids.contains("c104"));

        // After the select-all tap and the two row taps, exactly c111 and c211 count as selected,
        // as the total text below shows.
        view.selectedAllText.performClick();
        for (String id : Arrays.asList("c111", "c211")) {
            ((StoreProductListItemView) adapter.getView(ids.indexOf(id), null, view.listView)).productListArea.performClick();
        }
        // Arguments: the total price as the string "220", 2 selected, and the count of all rows
        // listed.
        assertEquals(app.getString(R.string.selected_bulk_buying_button_text, "220", 2, adapter.getCount()), view.totalInfoText.getText().toString());

        view.bulkBuyingButton.performClick();
        Intent[] next = new Intent[1];
        // The array lets the lambda keep the intent it found. getNextStartedActivity hands each
        // started intent out once.
        waitFor(() -> (next[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(CoinPurchaseActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(next[0].getBooleanExtra("KEY_SHOW_COIN_LACK_MESSAGE", false));
        // With zero coins nothing is bought partly: the balance and the rights are both untouched.
        assertEquals(0, server.coins(app.getDid()));
        assertTrue(server.rights(app.getDid()).isEmpty());

        // The next attempt is made only after the first one has finished and the button is enabled
        // again.
        waitFor(() -> view.bulkBuyingButton.isEnabled() && !view.purchaseInProgress);
        server.giveCoins(app.getDid(), 300);
        view.bulkBuyingButton.performClick();
        // not signed in, with coins enough: the sign-in guidance comes first (once a day)
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        waitFor(() -> view.bulkBuyingButton.isEnabled());
        view.bulkBuyingButton.performClick();
        waitFor(() -> server.rights(app.getDid()).size() == 2);
        assertEquals(Arrays.asList("c111", "c211"), server.rights(app.getDid()));
        // 300 given minus 220 for the two volumes leaves 80.
        assertEquals(80, server.coins(app.getDid()));
    }

    /** Runs the main looper until done holds, for at most 20 s (the stand-in answers on its own threads). */
    static void waitFor(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Turns an interruption into a test failure, so callers need not declare
                // InterruptedException.
                throw new AssertionError(e);
            }
        }
        // One last idle runs what the final check's round left posted. A timeout is not reported
        // here; the caller's assertions catch it.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }
}
