/*
 * Shows a list of recommended products. onCreate reads the page wording, spec id, category,
 * excluded category and content id from the launching intent, or from saved state when there is no
 * intent. It passes them into a build info with the RECOMMEND list type and builds the list view
 * through StoreViewBuilder inside the base container. The lifecycle callbacks pause and resume the
 * purchase manager, the network connection and sync, and also forward to the list view.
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
import com.talbeza.android.sh_jumpstore.store.screen.StoreProductListView;
import com.talbeza.android.sh_jumpstore.store.screen.StoreRecommendProductListView;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;

/**
 * おすすめ作品一覧のActivity
 */
public class RecommendListActivity extends CustomActivity {
	
	/**
	 * The cast to this subclass is needed because the builder returns the base view type and the
	 * activity calls isBusy on it.
	 */
	public StoreRecommendProductListView productListView;
    public MGPurchaseContentsManager purchaseContentsManager;
	public SyncManager syncManager;
	public NetworkConnection networkConnection;

	/**
	 * These five values are written in onSaveInstanceState under the same keys onCreate reads, so
	 * they survive the activity being recreated.
	 */
	public String wording;
	public String specId;
	public String category;
	public String xcategory;
	public String contentId;

	@Override
	public void onBackPressed() {
		// While the list view is busy, the back press goes only to the view and the activity stays
		// open.
		if (productListView != null && productListView.isBusy()) {
			productListView.handleBackPress();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_activity_base_view);
		
		PBApplication application = (PBApplication)getApplication();
		//各種マネージャ取得。
		purchaseContentsManager = application.getPurchaseContentsManager();
		syncManager = application.getSyncManager();
		networkConnection = application.getNetworkConnection();
		
		// リスト一覧取得用の値
		Intent intent = getIntent();
		// The intent always wins. Saved state is consulted only when getIntent returns null, and
		// any missing extra is left null.
		if(intent != null) {
			wording = intent.getStringExtra("wording");
			specId = intent.getStringExtra("spec_id");
			category = intent.getStringExtra("cat");
			xcategory = intent.getStringExtra("xcat");
			contentId = intent.getStringExtra("content_id");
		} else if(savedInstanceState != null) {
			wording = savedInstanceState.getString("wording");
			specId = savedInstanceState.getString("spec_id");
			category = savedInstanceState.getString("cat");
			xcategory = savedInstanceState.getString("xcat");
			contentId = savedInstanceState.getString("content_id");
		}
		
		StoreProductListView.StoreProductListViewBuildInfo info = new StoreProductListView.StoreProductListViewBuildInfo(this,
				application.getDownloadManager(), application.getFileManager(), application.getDatabaseManager(),
				application.getPurchaseContentsManager(), application.getDownloadServiceManager(),
				application.getTaskManager(), networkConnection,
				application.getAccountManager(), syncManager, application.getCoinManager(), null);

		info.setListCreateType(StoreContentsArrayListCreater.ListCreateType.RECOMMEND);
		// The wording passed in by the caller is used as the page title.
		info.setPageTitle(wording);
		// Read back as the recommendation request's product id, spec, category and excluded category.
		info.setSecondaryText(contentId);
		info.setKarteListId(specId);
		info.setSectionName(category);
		info.setPageSource(xcategory);

		// The cast only works because this screen type produces a StoreRecommendProductListView.
		productListView = (StoreRecommendProductListView) StoreViewBuilder.instance.buildView(StoreConfig.StoreScreenType.STORE_RECOMMEND_LIST_VIEW, info);

		ViewGroup layout = (ViewGroup) findViewById(R.id.store_activity_base_view_container);
		layout.addView(productListView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		ActivitySettingUtils.setUpActivity(this);

	}

	@Override
	public void onPause() {
		super.onPause();
		
		// The managers are paused first, then the list view's onStop runs, and teardown happens
		// last and only when the activity is finishing.
		purchaseContentsManager.pause();
		networkConnection.suspendConnection();
		syncManager.pauseSync();
		
		if (productListView != null) {
			productListView.onStop();
		}

		if(isFinishing()){
			ActivitySettingUtils.tearDownActivity(this);
		}
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		
		if(productListView != null){
			// After a restart the list view's onPause is called here. onResume then calls its
			// onResume before the screen is shown again.
			productListView.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		//現在表示アイテムを空に
		purchaseContentsManager.setCurrentContentsInfo((ContentsInfo) null);
		purchaseContentsManager.resume();
		networkConnection.resumeConnection();
		syncManager.resumeSync();
		if (productListView != null) {
			productListView.onResume();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Uses the same keys that onCreate reads from the intent and from the saved Bundle.
		super.onSaveInstanceState(outState);
		outState.putString("wording", wording);
		outState.putString("spec_id", specId);
		outState.putString("cat", category);
		outState.putString("xcat", xcategory);
		outState.putString("content_id", contentId);	
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registers the connectivity receiver in onStart, which runs before onResume calls
		// resumeConnection.
		networkConnection.registerConnectivityReceiver();
		purchaseContentsManager.resume();
	}
}
