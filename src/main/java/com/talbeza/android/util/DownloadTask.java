/*
 * Runs a file download on a background thread through AsyncTask and reports start, percentage
 * progress, cancellation and a 1/0/-1 result to an OnDownloadListener. execute takes the URL and
 * then the target path. MGConnectionManager.downloadFile pushes progress back through publish and
 * polls isCancelled to stop. The listener is dropped after onCancel or onResult, so only one of
 * these two reaches it.
 */
package com.talbeza.android.util;

import android.os.AsyncTask;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;

public class DownloadTask extends AsyncTask<String, Integer, Integer> {

    public final MGFileManager fileManager;
    public OnDownloadListener listener = null;
    /**
     * This flag is read only once, when downloadFile is called. Cancelling a running download goes
     * through the Cancellable, which checks isCancelled.
     */
    public boolean cancelRequested = false;

    /**
     * コンストラクタ
     * 
     * @param listener イベントに対するリスナ
     * @throws IllegalArgumentException 引数にnullが指定された場合
     */
    public DownloadTask(final MGFileManager pFileManager, final OnDownloadListener listener) {
        // Both arguments are required; a null for either throws before any field is set.
        if (pFileManager == null || listener == null) throw new IllegalArgumentException();
        fileManager = pFileManager;
        this.listener = listener;
    }
    
    /**
     * 経過を知らせるための補助メソッド。
     * publishProgressはprotectedなので、外部から呼び出すために補助メソッドを用意した。
     * 
     * @param progresses 呼び出し元に渡される経過情報
     */
    public static void publish(final DownloadTask task, final Integer... progresses) {
        task.publishProgress(progresses);
    }
    
    @Override
    public void onCancelled() {
        if (listener != null) {
            listener.onCancel();
            listener = null;
        }
    }

    @Override
    public void onPreExecute() {
        if (listener != null) listener.onStart();
    }

    /**
     * ダウンロード処理(サブスレッドで実行される)
     */
    @Override
    public Integer doInBackground(final String... params) {
        int result = -1;
        // Fewer than two parameters, or an empty URL or path, yields -1 without any network call.
        if (params == null || params.length < 2) return result;
        
        String url  = params[0];
        String path = params[1];
        
        if ((url != null && !url.equals("")) && (path != null && !path.equals(""))) {
            final MGConnectionManager.MGResponse response = MGConnectionManager.downloadFile(url, path,
                null, false, false,
                new MGConnectionManager.DownloadProgressNotifycationListener() {
                    @Override
                    public void notifyProgress(final int percent) {
                        publish(DownloadTask.this, percent);
                    }},
                new MGTaskManager.Cancellable() {
                    @Override
                    public boolean isCancelRequested() {
                        return DownloadTask.this.isCancelled();
                    }},
                fileManager,
                60000, 60000,
                null, cancelRequested);
            // A null response is replaced by a new MGResponse so that getResultCode still receives
            // a status code.
            result = MGConnectionManager.getResultCode((response == null ? new MGConnectionManager.MGResponse() : response).statusCode);
            // 結果コードを 1 / 0 / -1 に変換する
            if (result == -7) {
                result = 1;
            } else if (result != 0) {
                result = -1;
            }
        }
        return result;
    }

    /**
     * ダウンロードの途中経過を呼び出し元に知らせる
     * (本クラスから呼び出される)
     */
    public void onProgressUpdate(final Integer... progresses) {
        // Only the first progress value is forwarded, and an empty call is ignored.
        if (progresses == null || progresses.length < 1) return;
        if (listener != null) listener.onProgress(progresses[0]);
    }

    /**
     * ダウンロード処理(doInBackground)の終了後に実行される
     */
    @Override
    public void onPostExecute(final Integer result) {
        if (listener != null) {
            listener.onResult(result);
            listener = null;
        }
    }
    
    public void requestCancel() {
        cancelRequested = true;
    }
    
    public interface OnDownloadListener {
        public void onStart();
        public void onProgress(final int percent);
        public void onCancel();
        public void onResult(final int result);
    }
}
