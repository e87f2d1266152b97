/*
 * On the IntentService worker thread, deletes every subdirectory except tmp under each content
 * storage directory, then broadcasts a finish action.
 */
package com.talbeza.android.sh_jumpstore.util;

import android.app.IntentService;
import android.content.Intent;

import com.talbeza.android.sh_jumpstore.common.MGFileManager;

import java.io.File;

/**
 * 全てのコンテンツファイルを削除するためのIntentServiceです
 */
public class ContentsFileDeleteAllIntentService extends IntentService {

    public ContentsFileDeleteAllIntentService() {
        super("ContentsFileDeleteAllIntentService");
    }

    /**
     * コンテンツのファイルを全て削除します。
     */
    @Override
    public void onHandleIntent(Intent pIntent) {
        // 各保存先ディレクトリ直下の「tmp」以外のディレクトリを再帰的に削除する。
        try {
            for (String dirPath : MGFileManager.listExternalFiles()/*コンテンツ保存先ディレクトリを取得*/) {
                File[] fileList = new File(dirPath).listFiles();
                // listFiles returns null for a missing or unreadable directory, and that directory
                // is skipped.
                if (fileList == null) continue;
                for (File file : fileList) {
                    // Plain files directly under a storage directory are kept; only directories
                    // are removed.
                    if (file.isDirectory() && !file.getName().equals("tmp")) {
                        // ディレクトリ「tmp」は削除しないようにする
                        MGFileManager.deleteRecursively(file.getAbsolutePath());
                    }
                }
            }
        } finally {
            // Sent from finally, so listeners get the finish action even if the deletion throws.
            Intent finishIntent = new Intent();
            finishIntent.setAction("ContentsFileDeleteAllIntentServiceFinish");    // 終了通知を通知
            sendBroadcast(finishIntent);
        }
    }

}
