/*
 * Shows the bulk-purchase ("まとめ買い") view for one title, or for the new-titles list, where no title
 * id is needed. onCreate reads the content id and the new-titles flag, builds the view through
 * StoreViewBuilder, adds it to the layout container and records a screen event. The later
 * lifecycle callbacks drive managers taken from the application object: the purchase manager,
 * network monitoring and sync are paused in onPause and resumed in onStart and onResume. The view
 * gets matching pause, resume and restart calls. Back presses go to the view while it reports
 * itself busy.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.ContentsInfo;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;

/**
 *  選択した作品の「まとめ買い」画面Activity
 */
public class SelectedBulkBuyingActivity extends CustomActivity {

    /**
     * Taken from the application object in onCreate, so it is shared with other screens; it is
     * paused in onPause and resumed in both onStart and onResume.
     */
    public MGPurchaseContentsManager purchaseContentsManager;
    public SyncManager syncManager;//同期の一時停止・再開用
	public NetworkConnection networkConnection;

	public String contentId;
	public boolean isFromNewlyTitlesScreen;
	/**
	 * Stays null when onCreate ends early because the id is missing, which is why each lifecycle
	 * callback checks it first.
	 */
	public SelectedBulkBuyingView bulkBuyingView;//onBackPressed()でViewに処理を委譲する為に保持

	@Override
    public void onBackPressed() {
        // Viewが戻る操作を処理する状態の場合は、Viewに委譲する
        if(bulkBuyingView !=null && bulkBuyingView.isBusy()){
            // While busy, the view handles the back press and the activity is not closed.
            bulkBuyingView.handleBackPress();
        }else{
            super.onBackPressed();
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selected_bulk_buying_view);

		((AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction).setLastContentId("bulk_purchase");

		PBApplication application = (PBApplication) getApplication();

        //purchaseContentsManager, syncManager, networkConnection を取得
        purchaseContentsManager = application.getPurchaseContentsManager();
        syncManager = application.getSyncManager();
        networkConnection = application.getNetworkConnection();

		Intent intent = getIntent();
		if (intent != null) {
			// The misspelled key "is_from_newly_tiltes_screen" must match the key written in
			// onSaveInstanceState and the one the launching screen puts in the Intent.
			contentId = intent.getStringExtra("content_id");
			isFromNewlyTitlesScreen = intent.getBooleanExtra("is_from_newly_tiltes_screen", false);
		} else if (savedInstanceState != null) {
			contentId = savedInstanceState.getString("content_id");
			isFromNewlyTitlesScreen = savedInstanceState.getBoolean("is_from_newly_tiltes_screen", false);
		}

		// 作品詳細画面の場合のみ、ContentIDが必要・ただし、新刊一覧の場合は、作品IDは不要
		if ((contentId != null && !contentId.isEmpty()) || isFromNewlyTitlesScreen) {
			StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(
					this,
					application.getDownloadManager(),
					application.getFileManager(),
					application.getDatabaseManager(),
					application.getPurchaseContentsManager(),
					application.getDownloadServiceManager(),
					application.getTaskManager(),
					application.getNetworkConnection(),
					application.getAccountManager(),
					application.getSyncManager(),
                    application.getCoinManager());
            info.setDataObject(application.getDid());

			info.setSecondaryText(contentId);
			// Auto-loading is turned on only for the new-titles case, where contentId may be null.
			info.setAutoLoad(isFromNewlyTitlesScreen);
			bulkBuyingView = (SelectedBulkBuyingView) StoreViewBuilder.instance.buildView(StoreConfig.StoreScreenType.SELECTED_BULK_BUYING, info);

			final ViewGroup mainParentLayout = (ViewGroup)this.findViewById(R.id.selected_bulk_buing_view_activity_container);
			ViewGroup.LayoutParams mainFrameLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mainParentLayout.addView(bulkBuyingView, mainFrameLayoutParams);
			ActivitySettingUtils.setUpActivity(this);
			// The item is used only when the flag is false. In that case it names the tracked
			// screen, and a null item means no screen event is sent.
			MGOnlineContentsListItem item = MGContentsManager.findItem(contentId);
			if (isFromNewlyTitlesScreen) {
				String activityTitle = "まとめ買い_" + getString(R.string.title_of_new_title_activity);
				KarteConfig.action.trackScreen(this, "lot_buying", activityTitle);
			} else if (item != null) {
				String activityTitle = "まとめ買い_" + item.getArtist();
				KarteConfig.action.trackScreen(this, "lot_buying", activityTitle);
			}
		}else{
			// Calling finish() here closes the activity without attaching a view, so
			// bulkBuyingView stays null.
			Log.e("PUBLIS", "SelectedBulkBuyingActivity: Content ID is not set on the detail screen.");
			finish();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
        //NWC監視の開始
        networkConnection.registerConnectivityReceiver();
        // On a fresh start this runs before the resume() call in onResume, so resume() is called
        // twice.
        purchaseContentsManager.resume();
	}

	@Override
	public void onResume() {
		super.onResume();
        //現在のコンテンツ情報をクリア
        purchaseContentsManager.setCurrentContentsInfo((ContentsInfo)null);
        purchaseContentsManager.resume();
        //NWC監視の再開
        networkConnection.resumeConnection();

        //同期の再開
        syncManager.resumeSync();

        //Viewの更新の再開
        if (bulkBuyingView != null) {
            bulkBuyingView.onResume();
        }
    }

	@Override
	public void onRestart() {
		super.onRestart();

        if (bulkBuyingView != null) {
            bulkBuyingView.onRestart();
        }

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores both values under the same keys that onCreate reads back.
        outState.putString("content_id", contentId);
		outState.putBoolean("is_from_newly_tiltes_screen", isFromNewlyTitlesScreen);
    }

	@Override
	public void onPause() {
		super.onPause();
        //サブタスク系の一時停止
        purchaseContentsManager.pause();
        //NWC監視の停止
        networkConnection.suspendConnection();

        //同期の一時停止
        syncManager.pauseSync();
        //アクティブViewのイベント停止
        if (bulkBuyingView != null) {
            bulkBuyingView.onPause();
        }

		// Teardown runs only when the activity is really closing, not on an ordinary pause. It
		// pairs with setUpActivity in onCreate.
		if (this.isFinishing()) {
			ActivitySettingUtils.tearDownActivity(this);
		}
	}

}
