/*
 * Hosts the author-works search screen. onCreate reads the search wording from the intent's "uri"
 * extra, or from saved state when there is no intent. StoreViewBuilder then builds a
 * StoreSearchAuthorsListViewWithTabs with every application manager, and the view is added
 * full-size to the base container. Lifecycle callbacks forward to that view and pause or resume
 * the purchase manager, network connection and sync manager, and back presses first pop the view's
 * child screens.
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
 * 検索「作家の作品一覧」View を表示するActivityです。<br>
 */

public class AuthorsListViewActivity extends CustomActivity {
	public String				uri = null;
	public MGPurchaseContentsManager		purchaseManager;
	public SyncManager		syncManager;
	public NetworkConnection				networkConnection7;
	public StoreSearchAuthorsListViewWithTabs searchView;

	@Override
	public void onBackPressed() {
		// Back first pops a nested child screen inside the search view; the activity handles back
		// only when there is nothing to pop.
		if(searchView != null && searchView.canHandleBack()){
			searchView.popChildView();
		}else{
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// Viewを表示します。
		setContentView(R.layout.store_activity_base_view);
		
		PBApplication mgApplication=(PBApplication)getApplication();
		purchaseManager = mgApplication.getPurchaseContentsManager();
		syncManager = mgApplication.getSyncManager();
		networkConnection7 = mgApplication.getNetworkConnection();
		Intent intent = getIntent();
		if (intent != null) {
			// The intent is checked first; saved state is read only when there is no intent.
			uri = intent.getStringExtra("uri");
		}
		else if (savedInstanceState != null)
			uri = savedInstanceState.getString("uri");
		StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(this, mgApplication.getDownloadManager(), mgApplication.getFileManager()
				, mgApplication.getDatabaseManager(), mgApplication.getPurchaseContentsManager(), mgApplication.getDownloadServiceManager()
				, mgApplication.getTaskManager(), mgApplication.getNetworkConnection(), mgApplication.getAccountManager(), mgApplication.getSyncManager(),mgApplication.getCoinManager());

		// The "uri" string is passed as the search wording; it is not parsed as a URI here.
		info.setWording(uri);
		// The cast relies on the builder returning this type for this screen type; any other type
		// throws ClassCastException.
		searchView = (StoreSearchAuthorsListViewWithTabs) StoreViewBuilder.instance.buildView(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_AUTHORS_LIST_VIEW_WITH_TABS, info);

		ViewGroup vg = (ViewGroup)findViewById(R.id.store_activity_base_view_container);
		vg.addView(searchView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// Activityの設定
		ActivitySettingUtils.setUpActivity(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		// --- 表紙画像作成タスク停止制御 ---
		purchaseManager.pause();
		// Suspends network and sync work while the screen is hidden; onResume resumes both.
		networkConnection7.suspendConnection();

		syncManager.pauseSync();

		if(searchView != null) {
			searchView.onPause();
		}

		if (isFinishing()) {
			ActivitySettingUtils.tearDownActivity(this);
		}

	}

	@Override
	public void onRestart() {
		super.onRestart();

		if(searchView != null) {
			searchView.onRestart();
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// --- 現在処理選択中の表示個別コンテンツ無効化 ---
		purchaseManager.setCurrentContentsInfo((ContentsInfo)null);
		// Clears the selected content and then refreshes delayed evaluation each time the screen
		// comes back.
		purchaseManager.refreshDelayEvaluation();
		networkConnection7.resumeConnection();

		syncManager.resumeSync();

		if(searchView != null) {
			searchView.onResume();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// Stores the wording so onCreate can restore it when there is no intent.
		outState.putString("uri", uri);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The connectivity receiver is registered on start, before onResume resumes the
		// connection.
		networkConnection7.registerConnectivityReceiver();
		// --- サブハンドラスタート ---
		purchaseManager.resume();
	}

}
