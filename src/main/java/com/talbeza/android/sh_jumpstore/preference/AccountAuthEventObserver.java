/*
 * Reacts to Integer notifications from an Observable, where 1 starts sign-in and 2 starts
 * sign-out. It records progress as a ProcessState ordinal in the settings database so that
 * resumeProcess can rerun a sign-in or sign-out that was interrupted. Sign-in refreshes billing
 * and the coin caches, then waits on purchase-contents notifications to show a toast and start a
 * content sync. Sign-out resets the shelves, sync info, coin cache and account data, waits on the
 * same notifications to start a main-shelf sync, and opens ContentsFileDeleteAllActivity while
 * listening for the delete-finished broadcast so it can reconnect the network. The context is held
 * only weakly, as the application context.
 */
package com.talbeza.android.sh_jumpstore.preference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.bookshelf.BookshelfDB;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.sync.SyncConfig;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

public class AccountAuthEventObserver implements Observer {
    /**
     * Stored by ordinal, so reordering these constants changes what already-saved values mean (0
     * is STARTED_SIGNIN_PROCESS through 3 is FINISHED_SIGNOUT_PROCESS).
     */
    public enum ProcessState {
        STARTED_SIGNIN_PROCESS,
        FINISHED_SIGNIN_PROCESS,
        STARTED_SIGNOUT_PROCESS,
        FINISHED_SIGNOUT_PROCESS,
    }
    
    /**
     * Runs after sign-in. It shows a toast once the contents list starts arriving, then starts a
     * content sync when the list finishes.
     */
    private class SignInEventIndicator{
        public final MGPurchaseContentsManager purchaseContentsManager;
        
        public SignInEventIndicator(MGPurchaseContentsManager pcm) {
            purchaseContentsManager = pcm;
        }
        
        public void start(){
            // One-shot observer: it fires on the first contents-list notification served from
            // cache, shows the indicator, and unregisters itself.
            purchaseContentsManager.addObserver(new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo) data;
                    if(notificationInfo.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER){
                        return;
                    }
                    
                    ObserverNotificationInfo.ContentsListReceivedInfo info = notificationInfo.contentsListReceivedInfo;
                    if(info.fromCache == true){
                        //コンテンツ一覧 取得開始
                        showIndicator();
                        purchaseContentsManager.deleteObserver(this);
                    }
                }
            });
            // If an update is already running, the indicator is shown right away instead of
            // waiting for the cached notification.
            if(purchaseContentsManager.isUpdatingContents() == true) {
                showIndicator();
            }
        }
        
        public final void showIndicator(){
            // When the context is gone, the method returns before registering the sync observer,
            // so no content sync is started from here.
            Context context = getValidContext();
            if (context == null) {
                return;
            }
            Toast.makeText(context, R.string.signin_indicator_msg, Toast.LENGTH_LONG).show();
            
            // コンテンツ一覧の受信完了を待ってコンテンツを同期する
            purchaseContentsManager.addObserver(new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    // Once the saved state is no longer FINISHED_SIGNIN_PROCESS (for example, a
                    // sign-out has started), the observer unregisters but still handles this one
                    // notification.
                    if(loadProcessState() != ProcessState.FINISHED_SIGNIN_PROCESS) {
                        purchaseContentsManager.deleteObserver(this);
                    }
                    ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo) data;
                    if(notificationInfo.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER){
                        return;
                    }
                    
                    ObserverNotificationInfo.ContentsListReceivedInfo info = notificationInfo.contentsListReceivedInfo;
                    // Only the last page of a contents list counts; pages with hasMore set are
                    // skipped.
                    if(info.hasMore == true){
                        //不要な通知.
                        return;
                    }
                    
                    // On a final page with request type 7 the observer stays registered for later
                    // lists; any other final page unregisters it. So type 7 returns while staying
                    // registered, and type 0 unregisters and then syncs.
                    if(info.requestType != 7) {
                        purchaseContentsManager.deleteObserver(this);
                    }
                    
                    // A content sync starts only for request type 0.
                    if(info.requestType != 0) {
                        return;
                    }
                    syncManager.startSync(SyncConfig.SyncType.CONTENT);
                }
            });
        }
    }

    
    /**
     * Keeps the application context weakly; getValidContext returns null once it has been cleared.
     */
    public final WeakReference<Context> contextRef;
    /**
     * Read and written by saveProcessState and loadProcessState, and cleared of account data on
     * sign-out.
     */
    public MGDatabaseManager databaseManager;
    /**
     * Used by the sign-out broadcast receiver to reconnect after content files are deleted.
     */
    public NetworkConnection networkConnection;
    public final SyncManager syncManager;
    public final MGPurchaseContentsManager purchaseContentsManager;
    public final CoinManager coinManager;

    public AccountAuthEventObserver(Context context, MGDatabaseManager databaseManager,
                                    NetworkConnection networkConnection, SyncManager syncManager,
                                    MGPurchaseContentsManager purchaseContentsManager,
                                    CoinManager coinManager){
        this.databaseManager = databaseManager;
        this.networkConnection = networkConnection;
        this.syncManager = syncManager;
        this.purchaseContentsManager = purchaseContentsManager;
        this.coinManager = coinManager;
        this.contextRef = new WeakReference<Context>(context.getApplicationContext());
    }
    
    @Override
    public void finalize() throws Throwable{
        // ネットワーク接続への参照を解放
        networkConnection = null;        
        super.finalize();
    }
    
	@Override
	public void update(Observable observable, Object data) {
        // Non-Integer payloads are ignored.
        if(data instanceof Integer == false) {
            return;
        }
        
        // 1: サインイン, 2: サインアウト
        int stateFlag = Integer.parseInt(data.toString());
		switch (stateFlag) {
        case 1:
          startSignIn();
          break;
        case 2:
            startSignOut();
            break;
        default:
            break;
        }
	}

    /**
     * Saves the ordinal as a decimal string under a fixed key; for example,
     * STARTED_SIGNOUT_PROCESS is saved as "2".
     */
    public final void saveProcessState(ProcessState processState){
        final String key = "AccountAuthProcessMediatorState";
        String value = String.valueOf(processState.ordinal());
        databaseManager.setSettingValue(key, value);
    }
    
    public final ProcessState loadProcessState(){
        final String key = "AccountAuthProcessMediatorState";
        // Missing or non-numeric values fall back to FINISHED_SIGNOUT_PROCESS, so "abc" loads as
        // that state. A numeric value outside 0..3, such as "7", matches no constant and throws
        // IllegalArgumentException.
        int ordinal = ProcessState.FINISHED_SIGNOUT_PROCESS.ordinal();
        String value = databaseManager.getSettingValue(key);
        if(value != null){
            try{
                ordinal = Integer.parseInt(value);
            }catch(NumberFormatException e){
                e.printStackTrace();
            }
        }
        for(ProcessState s : ProcessState.values()){
            if(s.ordinal() == ordinal){
                return s;
            }
        }
        throw new IllegalArgumentException("AccountAuthEventObserver:ProcessState:" +
                                           Integer.toString(ordinal) + "is illegal value.");
    }
    
    public final void startSignIn(){
        // STARTED is saved before any work, so an interruption leaves a state that makes
        // resumeProcess rerun the whole sign-in.
        saveProcessState(ProcessState.STARTED_SIGNIN_PROCESS);
        
        purchaseContentsManager.refreshBilling();
        if(coinManager != null){
            coinManager.resetCoinInfoCache();
            coinManager.resetRetryCount();
        }

        // FINISHED is saved before the indicator starts, because its sync observer unregisters as
        // soon as it reads any other state.
        saveProcessState(ProcessState.FINISHED_SIGNIN_PROCESS);
        
        new SignInEventIndicator(purchaseContentsManager).start();
    }

    public final void startSignOut(){
        // Same pattern as sign-in: STARTED first, so resumeProcess reruns every step if the
        // process dies midway.
        saveProcessState(ProcessState.STARTED_SIGNOUT_PROCESS);
        
        purchaseContentsManager.setResetRequired(true);
        
        BookshelfDB.getInstance().resetShelves();
        
        // 同期情報をクリア
        syncManager.clearSyncInfo(SyncConfig.SyncType.CONTENT);
        syncManager.clearSyncInfo(SyncConfig.SyncType.MAIN_SHELF);
        
        // coinManagerのキャッシュをクリア
        if(coinManager != null) {
            coinManager.resetCoinInfoCache();
        }

        databaseManager.clearAccountData();

        // FINISHED must be saved before the observer below is added, because that observer removes
        // itself whenever the state differs.
        saveProcessState(ProcessState.FINISHED_SIGNOUT_PROCESS);
        
        // コンテンツ一覧の受信完了を待って本棚を同期する
        purchaseContentsManager.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if(loadProcessState() != ProcessState.FINISHED_SIGNOUT_PROCESS) {
                    purchaseContentsManager.deleteObserver(this);
                }
                ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo) data;
                if(notificationInfo.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER){
                    return;
                }
                
                ObserverNotificationInfo.ContentsListReceivedInfo info = notificationInfo.contentsListReceivedInfo;
                if(info.hasMore == true){
                    //不要な通知.
                    return;
                }
                
                // Unlike the sign-in observer, this one unregisters on any final page, and only
                // request type 0 starts the main-shelf sync.
                purchaseContentsManager.deleteObserver(this);
                if(info.requestType != 0) {
                    return;
                }
                syncManager.startSync(SyncConfig.SyncType.MAIN_SHELF);
            }
        });
        
        MGDialogManager.dismissAllDialogs();
        
        final Context context = getValidContext();
        if(context == null) {
            return;
        }
        
        // コンテンツファイル削除完了の通知を受ける
        IntentFilter filter = new IntentFilter();
        filter.addAction("ContentsFileDeleteAllIntentServiceFinish");

        // When the delete-finished broadcast arrives, the network connection is reconnected
        // through the current networkConnection field.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                networkConnection.reconnect();
            }
        }, filter);

        Intent intent = new Intent(context, ContentsFileDeleteAllActivity.class);
        // NEW_TASK is needed because this is the application context, not an activity; SINGLE_TOP
        // reuses the activity if it is already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    
    public final Context getValidContext() {
        Context context = contextRef.get();
        // Returns null once the referent has been cleared or the reference has been queued.
        if ((context == null) || contextRef.isEnqueued()) {
            return null; // the context is expired
        }
        
        return context;
    }
    
	/**
	 * 処理の途中で終わってしまったイベントを途中から再開する.
	 */
	public void resumeProcess(){
	    // Only the two STARTED states are resumed, by rerunning the whole step from its start;
	    // FINISHED states do nothing.
	    ProcessState state = loadProcessState();
	    if(state == ProcessState.STARTED_SIGNIN_PROCESS){
	        startSignIn();
	    }else if(state == ProcessState.STARTED_SIGNOUT_PROCESS){
	        startSignOut();
	    }
	}
}
