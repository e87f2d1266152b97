/*
 * Shows the store's product list for one tag within one tag group. The tag group, tag and title
 * wording come from the launching intent, or from saved state when there is no intent. The tag
 * group is resolved to a type, and a sort order is chosen. A progressive product list view is then
 * built through StoreViewBuilder and placed in the base container. The lifecycle callbacks pause
 * and resume the application's shared purchase, connection and sync managers, and forward those
 * events to the list view.
 */
package com.talbeza.android.sh_jumpstore.store;

import app.common.util.log.LogHelper;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.ContentsInfo;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_jumpstore.store.screen.ContentListLoadingParams;
import com.talbeza.android.sh_jumpstore.store.screen.ServerContentListLoader;
import com.talbeza.android.sh_jumpstore.store.screen.StoreProductListView;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;

public class TagListViewActivity extends CustomActivity {
    public NetworkConnection connection;
    public MGPurchaseContentsManager contentsManager;
    public StoreProductListView productListView;
    public SyncManager syncManager;
    public String tag;
    public String tagGroup;
    public String wording;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_activity_base_view);
        PBApplication app = (PBApplication) getApplication();
        this.contentsManager = app.getPurchaseContentsManager();
        this.syncManager = app.getSyncManager();
        this.connection = app.getNetworkConnection();
        Intent it = getIntent();
        // Saved state is read only when there is no intent. An intent without these extras leaves
        // the fields null.
        if (it != null) {
            this.tagGroup = it.getStringExtra("tag_group");
            this.tag = it.getStringExtra("tag");
            this.wording = it.getStringExtra("wording");
        } else if (savedInstanceState != null) {
            this.tagGroup = savedInstanceState.getString("tag_group");
            this.tag = savedInstanceState.getString("tag");
            this.wording = savedInstanceState.getString("wording");
        }
        // The tag group and tag are required. Wording may be null and becomes a null page title.
        if (this.tagGroup == null || this.tag == null) {
            Log.e("PUBLIS", "TagListViewActivity:onCreate some parameters are not set");
            finish();
            return;
        }
        SLIM_CONFIG.TagGroupType type;
        // Any exception from fromString is treated the same as an unknown group: logged, then the
        // activity finishes.
        try {
            type = SLIM_CONFIG.TagGroupType.fromString(this.tagGroup);
        } catch (Exception e) {
            e.printStackTrace();
            type = null;
        }
        if (type == null) {
            Log.e("PUBLIS", LogHelper.newBuilder("TagListViewActivity:onCreate invalid tag group : ").append(this.tagGroup).toString());
            finish();
            return;
        }
        ServerContentListLoader.SortOrder[] orders;
        // Only STORE_FRONT with the tag "New", in any letter case such as "new", gets the default
        // sort orders. Every other pair uses the tag sort orders.
        if (type == SLIM_CONFIG.TagGroupType.STORE_FRONT && this.tag.equalsIgnoreCase("New")) {
            orders = StoreConfig.defaultSortOrders;
        } else {
            orders = StoreConfig.tagSortOrders;
        }
        StoreViewBuilder.BuildViewInfo buildinfo = new StoreProductListView.StoreProductListViewBuildInfo(this, app.getDownloadManager(), app.getFileManager(), app.getDatabaseManager(), app.getPurchaseContentsManager(), app.getDownloadServiceManager(), app.getTaskManager(), this.connection, app.getAccountManager(), this.syncManager, app.getCoinManager(), new ContentListLoadingParams(type, this.tag, null, null, orders, 50));
        buildinfo.setListCreateType(StoreContentsArrayListCreater.ListCreateType.TAGGROUP);
        buildinfo.setDataObject(type);
        buildinfo.setPageTitle(this.wording);
        // The builder registered for this screen type must return a StoreProductListView, or the
        // cast throws ClassCastException.
        this.productListView = (StoreProductListView) StoreViewBuilder.instance.buildView(StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW, buildinfo);
        ((ViewGroup) findViewById(R.id.store_activity_base_view_container)).addView(this.productListView, new ViewGroup.LayoutParams(-1, -1));
        // Paired with tearDownActivity in onPause, which runs once the activity is finishing.
        ActivitySettingUtils.setUpActivity(this);
    }

    @Override
    public void onBackPressed() {
        // While the list view is busy, back is handed to it instead of closing the activity.
        if (this.productListView == null || !this.productListView.isBusy()) {
            super.onBackPressed();
        } else {
            this.productListView.handleBackPress();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The shared managers are suspended here and resumed in onResume.
        this.contentsManager.pause();
        this.connection.suspendConnection();
        this.syncManager.pauseSync();
        // Null when onCreate returned before building the list.
        if (this.productListView != null) {
            // The list view gets onStop when the activity pauses, onPause when it restarts, and
            // onResume when it resumes.
            this.productListView.onStop();
        }
        if (isFinishing()) {
            ActivitySettingUtils.tearDownActivity(this);
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        if (this.productListView != null) {
            this.productListView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the current contents selection each time the activity comes to the front.
        this.contentsManager.setCurrentContentsInfo((ContentsInfo) null);
        this.contentsManager.resume();
        this.connection.resumeConnection();
        this.syncManager.resumeSync();
        if (this.productListView != null) {
            this.productListView.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match those read back in onCreate.
        outState.putString("tag_group", this.tagGroup);
        outState.putString("tag", this.tag);
        outState.putString("wording", this.wording);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The contents manager is resumed in both onStart and onResume.
        this.connection.registerConnectivityReceiver();
        this.contentsManager.resume();
    }
}
