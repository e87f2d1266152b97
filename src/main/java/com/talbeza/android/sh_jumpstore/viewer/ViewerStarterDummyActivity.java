/*
 * Shows a blank full-screen activity until a content item can be opened offline, then hands it to
 * ViewerStarter.openContent and closes. launchDummyViewer starts it with the viewer extras.
 * onResume finds the item by CONTENT_ID, copies the look-inside, streaming and start-position
 * extras back into the item's extras bundle, and starts a polling loop on the shared handler.
 * onPause clears that handler, so polling runs only while the activity is in the foreground, and
 * back presses are ignored while waiting.
 */
package com.talbeza.android.sh_jumpstore.viewer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.util.WindowUtil;

/**
 * コンテンツが閲覧可能になるまで待ってからViewerを起動するActivity
 */
public class ViewerStarterDummyActivity extends CustomActivity {
    /**
     * Single handler for the polling loop; onPause removes every callback and message posted to
     * it.
     */
    public final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ステータスバー表示関連の設定
        WindowUtil.setFullScreen(getWindow(), true);
    }

    @Override
    public void onResume() {
        super.onResume();
        final PBApplication application = (PBApplication) getApplication();
        final MGDatabaseManager databaseManager = application.getDatabaseManager();
        final MGContentsManager contentsManager = application.getPurchaseContentsManager();
        final MGDownloadManager downloadManager = application.getDownloadManager();
        final SyncManager syncManager = application.getSyncManager();

        Intent intent = getIntent();
        // Any missing piece, whether intent, content ID, item from the contents manager or extras
        // bundle, closes the activity without opening anything.
        if (intent == null) {
            finish();
            return;
        }

        String contentId = intent.getStringExtra("CONTENT_ID");
        if (contentId == null) {
            finish();
            return;
        }

        final MGOnlineContentsListItem item = MGContentsManager.findItem(contentId);
        if (item == null) {
            finish();
            return;
        }

        final Bundle bundle = item.getExtrasSafe();
        if (bundle == null) {
            finish();
            return;
        }
        // These values go into the item's own bundle, which openContent keeps and then clears on
        // the item before startViewer reads the kept copy.
        bundle.putBoolean("isLookInside", intent.getBooleanExtra("isLookInside", false));
        bundle.putBoolean("IsStreaming", intent.getBooleanExtra("IsStreaming", false));
        bundle.putString("START_INDEX", intent.getStringExtra("START_INDEX"));
        bundle.putInt("START_POS", intent.getIntExtra("START_POS", -1));

        // 閲覧可能になるまで100msごとに確認する
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checks every 100 ms and has no limit on attempts. It stops when the activity pauses
                // or once the content can be opened, then opens it and finishes the activity.
                if (ViewerStarter.canOpenOffline(item, contentsManager, downloadManager)) {
                    // This activity is passed as the context, which startViewer's analytics paths
                    // cast to Activity.
                    ViewerStarter.openContent(ViewerStarterDummyActivity.this, item, databaseManager, contentsManager, syncManager);
                    finish();
                } else {
                    getHandler(ViewerStarterDummyActivity.this).postDelayed(this, 100L);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResumeで確認を再開する
        handler.removeCallbacksAndMessages(null);
    }

    public static Handler getHandler(ViewerStarterDummyActivity activity) {
        return activity.handler;
    }

    @Override
    public void onBackPressed() {
        // バックキー、戻るキーを無効化
        return;
    }
}
