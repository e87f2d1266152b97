/*
 * Screen that shows purchase history by building a PurchaseHistoryView, giving it the
 * application's shared managers and setting it as the content view. Its lifecycle callbacks pause
 * and resume the purchase contents manager, the network connection and sync, and also call into
 * the view. The back key goes to the view first. Setup from ActivitySettingUtils runs in onCreate
 * and its teardown runs when the activity is finishing.
 */
package com.talbeza.android.sh_jumpstore.preference;

import android.os.Bundle;
import android.view.KeyEvent;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_jumpstore.store.StoreViewBuilder;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;

/**
 * 購入履歴画面.
 *
 */
public class PurchaseHistoryActivity extends CustomActivity {
    /**
     * Set in onCreate; the key and lifecycle handlers dereference these fields and expect onCreate
     * to have run first.
     */
    public PurchaseHistoryView historyView = null;
    public MGPurchaseContentsManager contentsManager;
    /** ネットワークアクセスに使用するオブジェクト **/
	public NetworkConnection appNetworkConnection = null;
	public SyncManager syncManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // PurchaseHistoryViewの初期化
        this.historyView = new PurchaseHistoryView(this);
        // Requires the application object to be a PBApplication, because all the managers handed
        // to the view come from it.
        PBApplication app = (PBApplication) this.getApplication();
        this.historyView.setManagers(app.getPurchaseContentsManager(),
                                     app.getDatabaseManager(),
                                     app.getFileManager(),
                                     app.getDownloadServiceManager(),
                                     app.getSyncManager(),
                                     app.getCoinManager());

        // historyViewにlisterや初期化に必要なオブジェクトをセット
        StoreViewBuilder.BuildViewInfo buildViewInfo = new StoreViewBuilder.BuildViewInfo(
                this, app.getDownloadManager(), app.getFileManager(), app.getDatabaseManager(),
                app.getPurchaseContentsManager(), app.getDownloadServiceManager(),
                app.getTaskManager(), app.getNetworkConnection(), app.getAccountManager(),
                app.getSyncManager(), app.getCoinManager());

        // Set before the view goes on screen, so that it already holds the objects it needs.
        this.historyView.setBuildViewInfo(buildViewInfo);

        setContentView(this.historyView);

        // Kept so the lifecycle callbacks reach the same application-wide managers that were given
        // to the view.
        this.contentsManager = app.getPurchaseContentsManager();
		this.appNetworkConnection = app.getNetworkConnection();
		this.syncManager = app.getSyncManager();

		// Paired with tearDownActivity in onPause, which runs only once the activity is finishing.
		ActivitySettingUtils.setUpActivity(this);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When the view returns true it has used the key itself. Otherwise the default
            // handling runs and usually closes the screen.
            if (this.historyView.onBackKey() == true) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Suspends the shared contents manager, the network connection and sync while the screen
        // is in the background.
        this.contentsManager.pause();
        this.appNetworkConnection.suspendConnection();
        this.syncManager.pauseSync();
        this.historyView.onResume();

        // isFinishing is true only when the activity is closing, so teardown happens at exit and
        // not on every pause.
        if (this.isFinishing()) {
            ActivitySettingUtils.tearDownActivity(this);
        }
    }



    @Override
    public void onResume() {
        super.onResume();
        // Clears the current contents info before resuming the contents manager.
        this.contentsManager.setCurrentContentsInfo(null);
        this.contentsManager.resume();
        this.appNetworkConnection.resumeConnection();
        this.syncManager.resumeSync();
        this.historyView.onPause();
    }


    @Override
    public void onStart() {
        super.onStart();
        // onResume follows onStart, so contentsManager.resume() is called in both on a normal
        // start. The connectivity receiver is registered here, not in onResume.
        this.contentsManager.resume();
        this.appNetworkConnection.registerConnectivityReceiver();
    }
}
