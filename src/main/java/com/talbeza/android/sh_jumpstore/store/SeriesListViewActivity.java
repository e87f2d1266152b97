/*
 * Hosts a tabbed series search list inside a container layout. StoreViewBuilder builds the list,
 * using the "uri" string from the intent, or from the saved state, as its wording. Back presses
 * first pop child views inside the list and only then close the activity. The pause, restart and
 * resume callbacks are passed on to the list view, along with the shared purchase, network and
 * sync managers. The setup done by ActivitySettingUtils is torn down only when the activity is
 * finishing.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.ContentsInfo;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;

/**
 * Hosts the series search list view with tabs.
 */
public class SeriesListViewActivity extends CustomActivity {
    public MGPurchaseContentsManager purchaseContentsManager;
    public SyncManager               syncManager;
    public NetworkConnection         networkConnection;

    public String  uri;

    public StoreSearchSeriesListViewWithTabs seriesListView;

    @Override
    public void onBackPressed() {
        // Lets the list step back through its own nested views before the activity itself is
        // closed.
        if (seriesListView != null  &&  seriesListView.canHandleBack()) {
            seriesListView.popChildView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.store_activity_base_view);

        PBApplication application = (PBApplication) getApplication();

        purchaseContentsManager   = application.getPurchaseContentsManager();
        syncManager               = application.getSyncManager();
        networkConnection         = application.getNetworkConnection();

        Intent intent = getIntent();
        // The saved value is read only when there is no intent. If neither source is available,
        // uri stays null and is passed on as it is.
        if(intent != null){
            uri = intent.getStringExtra("uri");
        }else if(savedInstanceState != null){
            uri = savedInstanceState.getString("uri");
        }

        StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(this,
                 application.getDownloadManager(), application.getFileManager(), application.getDatabaseManager(),
                application.getPurchaseContentsManager(), application.getDownloadServiceManager(),
                application.getTaskManager(), application.getNetworkConnection(),
                application.getAccountManager(), application.getSyncManager(), application.getCoinManager());
        // The uri string becomes the search wording for the built view.
        info.setWording(uri);
        seriesListView = (StoreSearchSeriesListViewWithTabs) StoreViewBuilder.instance.buildView(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW_WITH_TABS, info);
        ((ViewGroup) findViewById(R.id.store_activity_base_view_container))
                .addView(seriesListView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                         ViewGroup.LayoutParams.MATCH_PARENT));

        ActivitySettingUtils.setUpActivity(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        purchaseContentsManager.pause();
        networkConnection.suspendConnection();
        syncManager.pauseSync();

        BaseSearchProgressView view;
        view = seriesListView;
        if(view != null){
            view.onPause();
        }

        // Tear-down runs only when the activity is really closing, so a temporary pause keeps the
        // setup made in onCreate.
        if (isFinishing()) {
            ActivitySettingUtils.tearDownActivity(this);
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();

        BaseSearchProgressView view;
        view = seriesListView;
        if(view != null){
            view.onRestart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears any content selection left from another screen before the manager resumes.
        purchaseContentsManager.setCurrentContentsInfo((ContentsInfo) null);
        purchaseContentsManager.resume();
        networkConnection.resumeConnection();
        syncManager.resumeSync();

        BaseSearchProgressView view;
        view = seriesListView;
        if(view != null){
            view.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so that onCreate can restore the wording when there is no intent.
        outState.putString("uri", uri);
    }

    @Override
    public void onStart() {
        super.onStart();

        networkConnection.registerConnectivityReceiver();
        purchaseContentsManager.resume();
    }
}
