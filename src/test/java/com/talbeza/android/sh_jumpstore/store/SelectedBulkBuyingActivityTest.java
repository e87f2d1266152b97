package com.talbeza.android.sh_jumpstore.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storeserver.StoreServer;

/** The bulk buying screen, opened as its callers open it, against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SelectedBulkBuyingActivityTest {

    private StoreServer server;
    private String oldBaseUrl;

    @Before
    public void setUp() throws Exception {
        server = StoreServer.start(0);
        oldBaseUrl = MGConnectionManager.baseUrl;
        System.setProperty("store.server.url", server.baseUrl());
        MGConnectionManager.baseUrl = server.baseUrl();
        ((PBApplication) RuntimeEnvironment.getApplication()).setReady();
        MGConnectionManager.authenticate(null, "AUTH", ((PBApplication) RuntimeEnvironment.getApplication()).getDid(), "secret", null, null, null, null);
    }

    @After
    public void tearDown() {
        System.clearProperty("store.server.url");
        MGConnectionManager.baseUrl = oldBaseUrl;
        MGConnectionManager.clearConnectionState();
        server.stop();
    }

    @Test
    public void newlyTitles() {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SelectedBulkBuyingActivity.class);
        intent.putExtra("is_from_newly_tiltes_screen", true);
        SelectedBulkBuyingActivity activity = Robolectric.buildActivity(SelectedBulkBuyingActivity.class, intent).setup().get();
        StoreListScreensTest.waitFor(() -> SelectedNewlyTitlesView.adapter2 != null && SelectedNewlyTitlesView.adapter2.getCount() > 0);
        SelectedSubContentsListAdapter adapter = SelectedNewlyTitlesView.adapter2;
        for (int i = 0; i < adapter.getCount(); i++) {
            com.talbeza.android.sh_jumpstore.store.view.StoreProductListItemView row = (com.talbeza.android.sh_jumpstore.store.view.StoreProductListItemView) adapter.getView(i, null, ((ContentsListBaseView) activity.bulkBuyingView.childView).listView);
            System.out.println("ROW " + i + " " + ((com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem) adapter.getItem(i)).contentsId + " " + row.title.getText() + " price " + row.coinPrice.getText() + " checked " + row.checkBox.isChecked());
        }
        SelectedNewlyTitlesView view = (SelectedNewlyTitlesView) activity.bulkBuyingView.childView;
        view.selectedAllText.performClick();
        for (int i = 0; i < adapter.getCount(); i++) {
            String id = ((com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem) adapter.getItem(i)).contentsId;
            if (id.equals("c111") || id.equals("c211")) {
                ((com.talbeza.android.sh_jumpstore.store.view.StoreProductListItemView) adapter.getView(i, null, view.listView)).productListArea.performClick();
            }
        }
        System.out.println("TOTAL " + view.totalInfoText.getText() + " enabled " + view.bulkBuyingButton.isEnabled());
        server.giveCoins(app.getDid(), 300);
        view.bulkBuyingButton.performClick();
        StoreListScreensTest.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        System.out.println("GUIDE " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        StoreListScreensTest.waitFor(() -> view.bulkBuyingButton.isEnabled());
        view.bulkBuyingButton.performClick();
        StoreListScreensTest.waitFor(() -> server.rights(app.getDid()).size() >= 2);
        StoreListScreensTest.waitFor(() -> false);
        System.out.println("REQ " + server.requests());
        System.out.println("COINS " + server.coins(app.getDid()) + " " + server.rights(app.getDid()));
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("LATEST " + d + " showing=" + (d != null && d.isShowing()));
        if (d instanceof android.app.AlertDialog) System.out.println("MSG " + org.robolectric.Shadows.shadowOf((android.app.AlertDialog) d).getMessage());
        System.out.println("TOTAL " + view.totalInfoText.getText() + " enabled " + view.bulkBuyingButton.isEnabled());
        for (int i = 0; i < adapter.getCount(); i++) {
            com.talbeza.android.sh_jumpstore.store.view.StoreProductListItemView row = (com.talbeza.android.sh_jumpstore.store.view.StoreProductListItemView) adapter.getView(i, null, view.listView);
            System.out.println("ROW " + i + " " + row.title.getText() + " price " + row.coinPrice.getText() + " checked " + row.checkBox.isChecked());
        }
    }
}
