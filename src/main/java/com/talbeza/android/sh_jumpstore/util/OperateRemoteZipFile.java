package com.talbeza.android.sh_jumpstore.util;

import android.os.AsyncTask;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a ZIP file of web contents and extracts it beside itself, for the store web views.
 */
public class OperateRemoteZipFile {

    /** A running download, as the web views hold it to cancel it. */
    public interface TaskInterface {
        boolean cancel(boolean mayInterruptIfRunning);
    }

    /** Told each step of a download; every call comes from a worker thread. */
    public interface ReceiveAndExtractZipListener {
        void onStart();

        void onDownloaded();

        /** The server's answer: 200 with a new file, 304 when lastModified is still current. */
        void onResponse(MGConnectionManager.MGResponse response);

        /** Called only after a 200 answer, once the file has been extracted (or failed to). */
        void onExtracted(boolean succeeded);
    }

    /**
     * Fetches url into zipPath, sending lastModified (when not null) as If-Modified-Since. A 200
     * answer's file is extracted into zipPath's directory; deleteArchive removes the ZIP file
     * afterwards.
     */
    public TaskInterface startDownload(final MGFileManager fileManager, final String url,
            final String zipPath, final String lastModified, final boolean deleteArchive,
            final ReceiveAndExtractZipListener listener) {
        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Inside the anonymous Cancellable, "this" would mean the Cancellable itself, so
                // the task is captured here for the cancel check.
                final AsyncTask<Void, Void, Void> self = this;
                MGTaskManager.Cancellable cancellable = new MGTaskManager.Cancellable() {
                    @Override
                    public boolean isCancelRequested() {
                        return self.isCancelled();
                    }
                };
                // Every listener call, this one included, runs on the AsyncTask worker thread,
                // before any connection is made.
                listener.onStart();
                MGConnectionManager.MGResponse response = new MGConnectionManager.MGResponse();
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(MGConnectionManager.resolveUrl(url)).openConnection();
                    // With lastModified null no If-Modified-Since is sent, so the server should
                    // answer 200 with the full file rather than 304.
                    if (lastModified != null) {
                        conn.setRequestProperty("If-Modified-Since", lastModified);
                    }
                    try {
                        response.statusCode = conn.getResponseCode();
                        response.lastModified = conn.getHeaderField("Last-Modified");
                        // Only a 200 answer has a body to save; a 304 or an error leaves whatever
                        // file is already at zipPath untouched.
                        if (response.statusCode == HttpURLConnection.HTTP_OK) {
                            InputStream in = conn.getInputStream();
                            try {
                                // The saving is handed the task's cancel check, so a cancel can
                                // reach it while the body is being read.
                                fileManager.saveDownload(in, zipPath, true, cancellable);
                            } finally {
                                // The stream is closed before the connection is disconnected in
                                // the outer finally.
                                in.close();
                            }
                        }
                    } finally {
                        conn.disconnect();
                    }
                    // 304 is a successful answer here: the cached contents are current.
                    response.resultCode = (response.statusCode == HttpURLConnection.HTTP_OK
                            || response.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED)
                            ? "000" : String.valueOf(MGConnectionManager.getResultCode(response.statusCode));
                } catch (IOException e) {
                    Log.e("PUBLIS", "OperateRemoteZipFile:startDownload failed " + url + " : " + e);
                    // A null resultCode marks a failed request. statusCode may already read 200 if
                    // the save failed midway, which is why extraction below also checks
                    // resultCode.
                    response.resultCode = null;
                }
                // A cancelled task reports nothing further, not even onDownloaded or onResponse.
                if (isCancelled()) {
                    return null;
                }
                listener.onDownloaded();
                listener.onResponse(response);
                if (response.resultCode != null && response.statusCode == HttpURLConnection.HTTP_OK) {
                    // The archive's own directory is the target: "/data/web/store.zip" extracts
                    // into "/data/web". A bare file name has no parent, and getParent gives null.
                    String outDir = new File(zipPath).getParent();
                    boolean extracted = MGFileManager.unzipFile(zipPath, outDir, cancellable);
                    if (deleteArchive) {
                        // The archive is deleted whether or not extraction succeeded.
                        new File(zipPath).delete();
                    }
                    // A cancel during extraction is reported as a failure even when unzipFile
                    // returned true.
                    listener.onExtracted(extracted && !isCancelled());
                }
                return null;
            }
        };
        // execute() queues the task on AsyncTask's serial executor, so it waits behind other tasks
        // started the same way.
        task.execute();
        return new TaskInterface() {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                // This returns false when the task has already finished or was already cancelled.
                return task.cancel(mayInterruptIfRunning);
            }
        };
    }
}
