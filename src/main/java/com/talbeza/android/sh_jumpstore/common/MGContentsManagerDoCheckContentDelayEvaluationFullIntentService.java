/*
 * Background worker that runs a full delayed evaluation for one content ID. It lowers its thread
 * priority, reads the "CID" string extra and passes it to the application's purchase contents
 * manager; an intent without a CID is logged and dropped.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.PBApplication;

public class MGContentsManagerDoCheckContentDelayEvaluationFullIntentService extends IntentService {

    public MGContentsManagerDoCheckContentDelayEvaluationFullIntentService() {
        super("MGContentsManagerDoCheckContentDelayEvaluationFullIntentService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Keeps the evaluation from competing with UI work.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        MGPurchaseContentsManager purchaseContentsManager = ((PBApplication)getApplication()).getPurchaseContentsManager();
        String cid = intent.getStringExtra("CID");
        // Without a CID there is nothing to evaluate, so the manager is never called.
        if (cid == null) {
            Log.e("PUBLIS", "MGContentsManagerIntentService#onHandleIntent() cid=null");
            return;
        }

        purchaseContentsManager.runDelayEvaluationFull(cid);
    }

}
