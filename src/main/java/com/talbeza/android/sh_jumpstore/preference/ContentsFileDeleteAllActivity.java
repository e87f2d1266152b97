/*
 * Blocking screen that shows a progress dialog, starts ContentsFileDeleteAllIntentService, and
 * closes itself 500 ms after the service's finish broadcast arrives. The back key and
 * finishActivity do nothing, so the screen leaves only through that broadcast. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.talbeza.android.sh_jumpstore.preference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.util.ContentsFileDeleteAllIntentService;

public class ContentsFileDeleteAllActivity extends CustomActivity {

    public MGDialogManager dialogManager;
    public BroadcastReceiver receiver;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogManager = new MGDialogManager(this);
        
        //プログレスダイアログ表示
        String message = getString(R.string.content_delete_all_progress);
        dialogManager.showProgressDialog(null, message, true);
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("ContentsFileDeleteAllIntentServiceFinish");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //サービス：ContentsFileDeleteAllIntentService終了Broadcastを受けて、この画面を終了
                //500ms表示し、finish
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialogManager.dismissProgressDialog();
                        ContentsFileDeleteAllActivity.this.finish();
                    }
                }, 500);
            }
        };
        
        // Registered before the service starts, so a quick finish broadcast is not missed.
        registerReceiver(receiver, filter);
        
        //コンテンツファイル削除サービスを起動
        Intent intent = new Intent(this, ContentsFileDeleteAllIntentService.class);
        try {
            // An IllegalStateException from starting the service is caught and ignored, leaving
            // the dialog on screen.
            startService(intent);
        } catch (IllegalStateException e) {
            //起動に失敗
        }
    }

    @Override
    public void onBackPressed() {
        //this back key operation is forbidden
    }
    
    @Override
    public void finishActivity() {
        //intentionally does nothing
    }
    
    @Override
    public void onDestroy() {
        // Balances the registration made in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

}
