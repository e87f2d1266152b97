/*
 * Shows the list of newly released titles. onCreate takes the shared managers from PBApplication
 * and builds the list view through StoreViewBuilder with the NEWLY_TITLES list type. It shows a
 * bulk-buying header button only when the purchase manager reports at least one newly released
 * entry, then places the view inside the newly_title_body layout. The lifecycle callbacks pause
 * and resume the purchase manager and the network connection, and each back key press goes to the
 * list view first.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.ContentsInfo;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;
import com.talbeza.android.sh_jumpstore.store.screen.StoreNewlyTitlesListView;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;

/**
 * 新刊のお知らせ画面のActivity
 */
public class NewlyTitlesActivity extends CustomActivity {

	/**
	 * These manager references are copied from PBApplication in onCreate and passed to the view
	 * builder. They stay null until onCreate runs, and the later lifecycle methods dereference
	 * purchaseManager and networkConnection without a null check.
	 */
	public MGFileManager fileManager;
	public MGDatabaseManager databaseManager;
	public MGTaskManager taskManager;
	public MGPurchaseContentsManager purchaseManager;
	public SyncManager syncManager;
	public MGAccountManager accountManager;
	public CoinManager coinManager;
	public MGDownloadManager downloadManager;
	public MGDownloadServiceManager downloadServiceManager;

	public NetworkConnection networkConnection = null;

	/**
	 * Built in onCreate. onKeyDown sets it to null once the view declines a back press, and every
	 * later back press then returns false without reaching the superclass.
	 */
	public StoreScreenBaseView storeView;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		PBApplication application = (PBApplication) getApplication();

		//各種マネージャ取得。
		databaseManager = application.getDatabaseManager();
		fileManager = application.getFileManager();
		purchaseManager = application.getPurchaseContentsManager();
		downloadManager = application.getDownloadManager();
		downloadServiceManager = application.getDownloadServiceManager();
		networkConnection = application.getNetworkConnection();
		taskManager = application.getTaskManager();
		syncManager = application.getSyncManager();
		accountManager = application.getAccountManager();
		coinManager = application.getCoinManager();

		//実画面描画。
		setContentView(R.layout.activity_newly_titles);

		// The fragment info is cast to the _V2 type because only that type offers createBuildViewInfo.
		// The screen type passed here must match the one passed to buildView below.
		StoreViewBuilder.BuildViewInfo info =
				((StoreNewlyTitlesListView.StoreNewlyTitlesListViewFragmentInfo_V2) StoreNewlyTitlesListView.createFragmentInfo(StoreConfig.StoreScreenType.STORE_NEWLY_TITLES_LIST_VIEW))
				.createBuildViewInfo(this, downloadManager, fileManager, databaseManager, purchaseManager,
						downloadServiceManager, taskManager,
						networkConnection, accountManager, syncManager, coinManager);

		// Selects the newly-titles data source, so the built view lists new releases rather than
		// another kind of list.
		info.setListCreateType(StoreContentsArrayListCreater.ListCreateType.NEWLY_TITLES);

		info.setPageTitle(getString(R.string.title_of_new_title_activity));

		// buildView must receive the same screen type that created the fragment info above. The
		// view it returns supplies the header button area and is added to the layout further down.
		storeView = StoreViewBuilder.instance.buildView(StoreConfig.StoreScreenType.STORE_NEWLY_TITLES_LIST_VIEW, info);

		//一括購入。
		LinearLayout rightButtonArea = (LinearLayout) storeView.findViewById(R.id.flick_scroll_header_rightarea);
		TextView rightButton = (TextView) storeView.findViewById(R.id.right_text);

		// 1件未満の場合は非表示
		int listCount = 0;
		// The total entry count decides the bulk-buy button. For example, 3 entries make the area
		// visible with the bulk_buying label and a click handler, while 0 entries set the area to
		// GONE so it takes no space in the header.
		listCount = purchaseManager.getNewlyLightContentsList().getTotalEntries();
		if (listCount > 0) {
			rightButtonArea.setVisibility(View.VISIBLE);
			rightButton.setText(getString(R.string.bulk_buying));
			rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//一括購入へ遷移

					// 一括クリックしたボタンからの遷移は新刊のお知らせ一覧を指定する
					Intent intent = new Intent(NewlyTitlesActivity.this, SelectedBulkBuyingActivity.class);
					// 一括クリックしたボタンからの遷移フラグを持つ
					intent.putExtra("is_from_newly_tiltes_screen",true);
					// SelectedBulkBuyingActivity must read the boolean extra under exactly this
					// key string, or it will not know the request came from this screen.
					startActivity(intent);
				}
			});
		}
		else {
			rightButtonArea.setVisibility(View.GONE);
		}

		LinearLayout newlyTitleLayout = (LinearLayout) findViewById(R.id.newly_title_body);
		LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// The store view is added with MATCH_PARENT in both directions, so it fills the
		// newly_title_body container.
		newlyTitleLayout.addView(storeView,new ViewGroup.LayoutParams(pp));

		// This setup is paired with tearDownActivity in onPause, which runs only when the activity
		// is finishing.
		ActivitySettingUtils.setUpActivity(this);

	}

	/**
	 * For the back key there are three outcomes: it returns false while storeView is null, returns
	 * true when the view consumed the press, and otherwise clears storeView and defers to the
	 * superclass. Other keys go straight to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// 端末の戻るタップ時
		if (keyCode == KeyEvent.KEYCODE_BACK){
			//画面側で戻る操作を処理した場合はここで終了
			if (storeView == null){
				return false;
			}
			if (storeView.handleBackPress() == true) {
				return true;
			}
			storeView = null;
		}

		return super.onKeyDown(keyCode, event);

	}

	@Override
	public void onPause() {
		super.onPause();

		// Teardown runs only when the activity is really finishing, so a pause caused by opening
		// another screen keeps the setup in place.
		if(isFinishing()){
			ActivitySettingUtils.tearDownActivity(this);
		}

		// Both calls are reversed in onResume, which resumes the purchase manager and the
		// connection.
		purchaseManager.pause();
		networkConnection.suspendConnection();

	}

	@Override
	public void onResume() {

		// First clears the current contents info so no item selected on another screen stays
		// current here. It then resumes the purchase manager and the connection and records a
		// screen-view event.
		super.onResume();

		//現在表示アイテムを空に
		purchaseManager.setCurrentContentsInfo((ContentsInfo) null);
		purchaseManager.resume();

		networkConnection.resumeConnection();

		// Karte 画面表示
		KarteConfig.action.trackView(this, "new_book", "\u65b0\u520a\u306e\u304a\u77e5\u3089\u305b\u753b\u9762");
	}

	@Override
	public void onStart() {
		// Runs before onResume, so the connectivity receiver is registered before resumeConnection
		// is called.
		super.onStart();
		purchaseManager.resume();
		networkConnection.registerConnectivityReceiver();
	}

}
