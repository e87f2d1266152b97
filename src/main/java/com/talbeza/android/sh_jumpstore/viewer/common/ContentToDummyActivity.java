/*
 * A full-screen relay activity that turns its intent into a viewer URI and hands it to
 * ExtensionSchemeUtils.handleUri. onCreate builds an ExtendUriAction with the application's
 * managers and a callback. onStart registers that action with UriAction and onStop removes it, so
 * it only acts while this activity is started. onResume launches at most once, guarded by
 * viewerShown. A failed launch clears the flag so the next resume tries again, and a successful
 * one posts finish. The back key is ignored.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import app.common.util.log.LogHelper;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.talbeza.android.sh_jumpstore.ExtendUriAction;
import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.UriAction;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.ContentsInfo;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_jumpstore.store.ImplExtendActionInterfaceForActivity;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.util.WindowUtil;

/**
 * ビューアを起動するための中継用Activity。
 */
public class ContentToDummyActivity extends CustomActivity {
    public ExtendUriAction extendUriAction = null;
    public NetworkConnection networkConnection = null;
    public MGPurchaseContentsManager purchaseContentsManager = null;
    public SyncManager syncManager = null;
    
    /** ビューア起動済みフラグ。 */ 
    public boolean viewerShown = false;

    /**
     * Bound to the main looper so the finish runnable always runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** このActivityを終了する。 */
    public final Runnable finishRunnable = new Runnable() {

        @Override
        public void run() {
            // Skips the call when the activity is already finishing.
            if(!isFinishing()) {
                finish();
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowUtil.setFullScreen(getWindow(), true);

        purchaseContentsManager = ((PBApplication)getApplication()).getPurchaseContentsManager();
        MGDatabaseManager databaseManager = ((PBApplication)getApplication()).getDatabaseManager();
        MGDownloadManager downloadManager = ((PBApplication)getApplication()).getDownloadManager();
        MGDownloadServiceManager downloadServiceManager = ((PBApplication)getApplication()).getDownloadServiceManager();
        MGFileManager fileManager = ((PBApplication)getApplication()).getFileManager();
        MGAccountManager accountManager = ((PBApplication)getApplication()).getAccountManager();
        syncManager = ((PBApplication)getApplication()).getSyncManager();
        CoinManager coinManager = ((PBApplication)getApplication()).getCoinManager();
        networkConnection = ((PBApplication)getApplication()).getNetworkConnection();

        extendUriAction = new ExtendUriAction(this);
        // Gives the action all the managers it uses, taken from the application object.
        extendUriAction.setManagers(purchaseContentsManager, databaseManager, downloadManager, downloadServiceManager, fileManager, accountManager, syncManager, coinManager);
        extendUriAction.setExtendActionInterface(new ImplExtendActionInterfaceForActivity(this, purchaseContentsManager, coinManager));
        extendUriAction.setShowViewerInterface(new ExtendUriAction.ShowViewerInterface() {
            
            // Finish is posted through scheduleFinish instead of being called inside the callback.
            @Override
            public void onViewerStarted() {
                // 中継用Activityを終了する
                scheduleFinish(ContentToDummyActivity.this);
            }
            
            @Override
            public void onViewerStartFailed() {
                // Clearing the flag lets the next onResume start the viewer again.
                setViewerShown(false);
            }
        });
    }
    
    /**
     * super is not called, so the back key cannot close this activity.
     */
    @Override
    public void onBackPressed() {
        // 戻るキーでは何もしない
    }
    
    @Override
    public void onPause() {
        super.onPause();

        // Network, purchases and sync are paused together here and resumed together in onResume.
        purchaseContentsManager.pause();

        networkConnection.suspendConnection();

        syncManager.pauseSync();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears any current content before purchases resume.
        purchaseContentsManager.setCurrentContentsInfo((ContentsInfo) null);
        purchaseContentsManager.resume();
        
        networkConnection.resumeConnection();

        syncManager.resumeSync();

        Intent intent = getIntent();
        // With no intent there is nothing to launch.
        if(null == intent) {
            finish();
            return;
        }
        String contentId = intent.getStringExtra("contentId");
        String uri = intent.getStringExtra("url");
        if(null == contentId && null == uri) {
            // URIもコンテンツIDも取得できない場合はそのまま終了する
            finish();
            return;
        }

        // 既にビューアを起動済みの場合は何もしない
        if(viewerShown) {
            // Returning to this activity, for example from the viewer, does not start a second
            // launch.
            return;
        }

        // コンテンツIDの指定があった場合、それをURI形式に整形する
        if(null != contentId) {
            String page = intent.getStringExtra("startPosition");
            // contentId wins over url, and startPosition is added as a page query when present,
            // e.g. "12" appends "?page=12".
            StringBuilder uriBuilder = LogHelper.newBuilder("com-access-view:///", contentId);
            if(null != page) {
                uriBuilder.append("?page=");
                uriBuilder.append(page);
            }
            uri = uriBuilder.toString();
        }

        // The flag is set right after this call returns, whatever the launch outcome; only
        // onViewerStartFailed clears it.
        ExtensionSchemeUtils.handleUri(this, uri);
        
        // ビューア起動を実行した時点で起動済みフラグを立てる
        viewerShown = true;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Starts listening for connectivity changes; purchases are resumed here and again in
        // onResume.
        networkConnection.registerConnectivityReceiver();
        purchaseContentsManager.resume();

        // ExtendUriActionをUriActionに登録
        UriAction.addExtension(extendUriAction);
    }
    
    @Override
    public void onStop() {
        // Removing the action keeps UriAction from calling into this activity while it is stopped.
        super.onStop();
        // ExtendUriActionのUriActionへの登録を解消する
        UriAction.uriActionExtensions.remove(extendUriAction);
    }
    
    /** {@link #finishRunnable}の呼び出しをスケジュールする。 */
    private static void scheduleFinish(ContentToDummyActivity _this) {
        // Removing before posting keeps at most one finish pending, even if the viewer reports its
        // start more than once.
        _this.mainHandler.removeCallbacks(_this.finishRunnable);
        _this.mainHandler.post(_this.finishRunnable);
    }
    /** ビューア起動済みフラグのセッター。 */ 
    private void setViewerShown(boolean flag) {
        // Only cleared by the launch failure callback.
        viewerShown = flag;
    }
}
