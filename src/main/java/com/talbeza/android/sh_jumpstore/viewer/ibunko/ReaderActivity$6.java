/*
 * Background job that fetches one file of the current content. It announces the start, then stops
 * early if the file is already in the download cache. Otherwise it fills the URL prefix from the
 * license if unset, downloads, and may retry. It then reports the finish and hands the result to
 * content request handling. Depending on the outcome it queues the file for a later connection,
 * shows a notice, or reports an event.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;

import java.io.File;

public class ReaderActivity$6 implements Runnable {
    public final ReaderActivity activity;
    public final String fileName;

    public ReaderActivity$6(ReaderActivity activity, String fileName) {
        this.activity = activity;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        String contentsId = this.activity.getContentId();
        // Without a content id nothing is announced or downloaded; the error is only logged.
        if (contentsId == null) {
            Log.e("PUBLIS", "ReaderActivity:getContentsByHttpGet() contentId is null");
            return;
        }
        ReaderActivity.callNotifyDownloadStart(this.activity, contentsId, this.fileName);
        // The cache key and save path are the id, a separator and the file name. For example, id
        // "abc" and file "p.xhtml" give "abc/p.xhtml" on Android.
        String requestPath = new StringBuilder(contentsId).append(File.separatorChar).append(this.fileName).toString();
        if (ReaderActivity.getDownloadCache(this.activity).contains(requestPath)) {
            // A cached file is reported as finished with result 0, and nothing else is done.
            ReaderActivity.callNotifyDownloadFinish(this.activity, contentsId, this.fileName, 0);
            return;
        }
        // The prefix is loaded from the content's license only while unset, and is then stored on
        // the activity for later runs.
        if (ReaderActivity.getUrlPrefix(this.activity) == null) {
            MGContentsManager.MGLicense license = ReaderActivity.getPurchaseContentsManager(this.activity)
                    .loadLicenseFor(contentsId, MGContentsManager.LoadLicenseSortMode.NONE);
            ReaderActivity.setUrlPrefix(this.activity, license.urlPrefix);
        }
        // The file name is appended straight to the prefix, so the prefix must end with any
        // separator it needs.
        String url = new StringBuilder(ReaderActivity.getUrlPrefix(this.activity)).append(this.fileName).toString();
        MGConnectionManager.MGResponse response = MGConnectionManager.downloadFile(url,
                requestPath, false, ReaderActivity.getFileManager(this.activity));
        // A null response becomes result -4. Otherwise the response's code is converted by
        // getResultCode.
        int resultCode = response == null ? -4 : MGConnectionManager.getResultCode(response.resultCode);
        if (ReaderActivity.needsRetry(this.activity, resultCode)) {
            resultCode = ReaderActivity.retryDownload(this.activity, requestPath);
        }
        // A network error skips the finish notification and is handled below instead.
        if (!MGConnectionManager.isNetworkError(resultCode)) {
            ReaderActivity.callNotifyDownloadFinish(this.activity, contentsId, this.fileName, resultCode);
        }
        // If the result still calls for a retry after the single retry attempt, the job ends here
        // with no further handling.
        if (ReaderActivity.needsRetry(this.activity, resultCode)) {
            return;
        }
        ReaderActivity.callHandleContentRequest(this.activity, contentsId, this.fileName, resultCode);
        if (MGConnectionManager.isNetworkError(resultCode)) {
            // The lock on the pending list makes the check and the add one step for any code that
            // synchronizes on the same list.
            synchronized (ReaderActivity.getPendingFileNames(this.activity)) {
                if (MGConnectionManager.isWaitingForConnection()) {
                    // Duplicates are skipped, so each file name is queued at most once.
                    if (!ReaderActivity.getPendingFileNames(this.activity).contains(this.fileName)) {
                        ReaderActivity.getPendingFileNames(this.activity).add(this.fileName);
                    }
                } else {
                    // When no connection is being waited for, the user gets a notice for this file
                    // instead.
                    ReaderActivity.accessShowNotice(this.activity, this.fileName);
                }
            }
            return;
        }
        // Outcomes that are not network errors end with an event report that carries the result
        // code.
        ReaderActivity.accessReportEvent(this.activity, contentsId, this.fileName, resultCode);
    }
}
