/*
 * Hosts the store's content detail screen: onCreate reads a content ID, builds a detail view
 * through StoreViewBuilder with the application's shared managers, and adds it to the layout
 * container. Lifecycle callbacks forward to that view and pause or resume the purchase manager,
 * network connection and sync manager taken from the application object. Back presses go to the
 * view first while it reports itself busy.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.ContentsInfo;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;

/**
 * ストアのコンテンツ詳細画面を表示
 */
public class ContentsDetailViewActivity extends CustomActivity {
    
    public MGPurchaseContentsManager purchaseContentsManager;
    public NetworkConnection networkConnection;
    public SyncManager syncManager;

    public ContentsDetailView detailView;

    public String contentId;

    @Override
    public void onBackPressed() {
        // While the view is busy it handles the back press and the activity stays open; otherwise
        // a RETURN action event is sent before the default back handling.
        if ((detailView != null) && detailView.isBusy()) {
            detailView.handleBackPress();
            return;
        }
        if (detailView != null) {
            detailView.sendActionEvent(AdjustAnalyticsAction.ActionType.RETURN);
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contents_detail_view);

        PBApplication app = (PBApplication) getApplication();

        purchaseContentsManager = app.getPurchaseContentsManager();
        syncManager = app.getSyncManager();

        networkConnection = app.getNetworkConnection();

        // The saved bundle is read only when getIntent returns null, so an intent that lacks the
        // extra leaves contentId null even when saved state exists.
        Intent intent = getIntent();
        if (intent != null) {
            contentId = intent.getStringExtra("content_id");
        }
        else {
            if (savedInstanceState != null) {
                contentId = savedInstanceState.getString("content_id");
            }
        }

        // Without an ID the screen cannot be built, so it logs and finishes; the early return
        // leaves detailView null, which is why the other callbacks check it before use.
        if (contentId == null || contentId.isEmpty()) {
            Log.e("PUBLIS", "ContentsDetailViewActivity: Content ID is not set on the detail screen.");
            finish();
            return;
        }

        StoreViewBuilder.BuildViewInfo buildViewInfo = new StoreViewBuilder.BuildViewInfo(this, app.getDownloadManager(),
                app.getFileManager(), app.getDatabaseManager(),
                app.getPurchaseContentsManager(),
                app.getDownloadServiceManager(),
                app.getTaskManager(), app.getNetworkConnection(), app.getAccountManager(), app.getSyncManager(), app.getCoinManager());
        // The app's did is passed as the data object and the content ID as secondary text for the
        // builder to use.
        buildViewInfo.setDataObject(app.getDid());
        buildViewInfo.setSecondaryText(contentId);

        StoreScreenBaseView storeScreenView = StoreViewBuilder.instance.buildView(StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW,
                buildViewInfo);

        // The cast requires the builder to return a ContentsDetailView for CONTENTS_DETAIL_VIEW;
        // any other view type throws ClassCastException here.
        detailView = (ContentsDetailView) storeScreenView;

        ViewGroup topWrapperView = (ViewGroup) findViewById(R.id.contents_detail_view_activity_container);

        topWrapperView.addView(detailView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        ActivitySettingUtils.setUpActivity(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        purchaseContentsManager.pause();
        networkConnection.suspendConnection();
        syncManager.pauseSync();

        if (detailView != null) {
            detailView.onPause();
        }

        // Teardown runs only when the activity is really finishing, not on a temporary pause, and
        // pairs with setUpActivity in onCreate.
        if (isFinishing()) {
            ActivitySettingUtils.tearDownActivity(this);
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();

        if (detailView != null) {
            detailView.onRestart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears the current contents info before the purchase manager resumes.
        purchaseContentsManager.setCurrentContentsInfo((ContentsInfo) null);

        purchaseContentsManager.resume();
        networkConnection.resumeConnection();
        syncManager.resumeSync();

        if (detailView != null) {
            detailView.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under the same key that onCreate reads back.
        outState.putString("content_id", contentId);
    }
    
    @Override
    public void onStart() {
        super.onStart();

        // The purchase manager is resumed here and again in onResume, so a normal start resumes it
        // twice.
        networkConnection.registerConnectivityReceiver();

        purchaseContentsManager.resume();
    }
}
