/*
 * Downloads an image from a URL for the user's album, showing a horizontal progress dialog and a
 * result message. downloadImageToAlbum requires an Activity context and a supported file
 * extension. On Android 10 and later it runs a DownloadTask with the file name directly; on older
 * versions it first requests the storage permission and hands off to downloadToPictures, which
 * writes into the public Pictures directory and runs the media scanner. Both listeners skip UI
 * work once the Activity is finishing, and cancelling the progress dialog cancels the task.
 */
package com.talbeza.android.sh_jumpstore.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.permission.PermissionConfig;
import com.talbeza.android.util.DownloadTask;

import java.io.File;

public class DownloadImageToAlbumUtils {
    /**
     * Matched against the lower-cased file name, so "Photo.JPG" matches ".jpg".
     */
    public static final String[] IMAGE_EXTENSIONS = {".jpeg", ".jpg", ".gif", ".png"};
    /**
     * Shared handler that moves media-scanner callbacks onto the UI thread.
     */
    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public static void downloadImageToAlbum(final Context context, final String imageUrl, final String imageFileName) {
        // An Activity is needed to reach the application's file manager and to check isFinishing
        // in the callbacks.
        if (!(context instanceof Activity)) {
            Log.e("PUBLIS", "DownloadImageUtils:downloadImageToAlbum fail to start to download because context is not activity.");
            return;
        }

        // A null file name counts as unsupported, so the user gets the format message instead of a
        // download.
        boolean supportedImageFileType = false;
        if (imageFileName != null) {
            String targetFileName = imageFileName.toLowerCase();

            for (String ext : IMAGE_EXTENSIONS) {
                if (targetFileName.endsWith(ext)) {
                    supportedImageFileType = true;
                    break;
                }
            }
        }
        if (!supportedImageFileType) {
            String message = context.getString(R.string.webview_non_supported_image_file_format);
            String buttonTitle = context.getString(R.string.MGV_DLG_LABEL_OK);
            MGDialogManager.showMessageDialog(context, message, buttonTitle, null);
            return;
        }

        // From Android 10 the task receives imageFileName itself as its second argument instead of
        // a Pictures path, and no storage permission is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MGFileManager fileManager = ((PBApplication) ((Activity) context).getApplication()).getFileManager();
            final ProgressDialog dialog = createProgressDialog(context);
            DownloadTask.OnDownloadListener listener = new DownloadTask.OnDownloadListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onProgress(int value) {
                    if (isActivityFinishing(context)) {
                        return;
                    }
                    updateProgress(dialog, value);
                }

                @Override
                public void onCancel() {
                    if (isActivityFinishing(context)) {
                        return;
                    }
                    dismissDialog(dialog);
                }

                @Override
                public void onResult(int statusCode) {
                    if (isActivityFinishing(context)) {
                        return;
                    }
                    dismissDialog(dialog);
                    // Status 0 shows the completion message, 1 shows nothing, and any other value
                    // shows the error message; the progress dialog is dismissed first in every
                    // case.
                    switch (statusCode) {
                        case 0:
                            String message = context.getString(R.string.webview_complete_downloading_image);
                            String buttonTitle = context.getString(R.string.MGV_DLG_LABEL_OK);
                            MGDialogManager.showMessageDialog(context, message, buttonTitle, null);
                            break;
                        case 1:
                            // do nothing
                            break;
                        default:
                            message = context.getString(R.string.webview_download_image_error);
                            buttonTitle = context.getString(R.string.MGV_DLG_LABEL_OK);
                            MGDialogManager.showMessageDialog(context, message, buttonTitle, null);
                            break;
                    }
                }
            };
            final DownloadTask task = new DownloadTask(fileManager, listener);
            task.requestCancel();
            // Cancelling the progress dialog interrupts the running task through cancel(true).
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    task.cancel(true);
                }
            });

            // The thread pool executor lets this download run alongside other AsyncTasks instead
            // of queuing behind them on the serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl, imageFileName);
        } else {
            // Before Android 10, writing to public external storage needs the storage permission;
            // the download starts only from onGranted, and a refusal does nothing.
            PermissionUtils.requestPermission(context, PermissionConfig.permissionStorage, new PermissionUtils.CheckPermissionListener() {
                @Override
                public void onGranted() {
                    downloadToPictures(context, imageUrl, imageFileName);
                }

                @Override
                public void cancel() {
                    // It do not download the image.
                }
            });
        }
    }

    /**
     * Casts context to Activity, so it relies on the check already made by downloadImageToAlbum.
     */
    public static void downloadToPictures(final Context context, final String imageUrl, final String imageFileName) {
        MGFileManager fileManager = ((PBApplication) ((Activity) context).getApplication()).getFileManager();
        File imageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), imageFileName);
        // The same absolute path is the task's destination and the file handed to the media
        // scanner.
        final String targetPath = imageFile.getAbsolutePath();

        final ProgressDialog dialog = createProgressDialog(context);

        DownloadTask.OnDownloadListener listener = new DownloadTask.OnDownloadListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int value) {
                if (isActivityFinishing(context)) {
                    return;
                }
                updateProgress(dialog, value);
            }

            @Override
            public void onCancel() {
                if (isActivityFinishing(context)) {
                    return;
                }
                dismissDialog(dialog);
            }

            @Override
            public void onResult(int satausCode) {
                if (isActivityFinishing(context)) {
                    return;
                }
                // On success the progress dialog stays up until the media scan finishes, so the
                // completion message appears only after the image is indexed.
                switch (satausCode) {
                    case 0:
                        String[] paths = new String[]{targetPath};
                        MediaScannerConnection.scanFile(context, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                // MediaScannerConnection.OnScanCompletedListener#onScanCompleted could be executed in background thread.
                                MAIN_HANDLER.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isActivityFinishing(context)) {
                                            return;
                                        }
                                        dismissDialog(dialog);
                                        String message = context.getString(R.string.webview_complete_downloading_image);
                                        String buttonTitle = context.getString(R.string.MGV_DLG_LABEL_OK);
                                        MGDialogManager.showMessageDialog(context, message, buttonTitle, null);
                                    }
                                });
                            }
                        });
                        break;

                    case 1:
                        dismissDialog(dialog);
                        break;

                    default:
                        dismissDialog(dialog);
                        String message = context.getString(R.string.webview_download_image_error);
                        String buttonTitle = context.getString(R.string.MGV_DLG_LABEL_OK);
                        MGDialogManager.showMessageDialog(context, message, buttonTitle, null);
                        break;
                }
            }
        };
        final DownloadTask task = new DownloadTask(fileManager, listener);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                task.cancel(true);
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl, targetPath);
    }

    /**
     * With a maximum of 100, progress values from the task are shown on a 0 to 100 scale; the
     * dialog is already visible when returned.
     */
    public static ProgressDialog createProgressDialog(Context context) {
        ProgressDialog progressDialog = MGDialogManager.createMessageProgressDialog(context, context.getString(R.string.webview_downloading_image), true, null);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.show();
        return progressDialog;
    }

    public static boolean isActivityFinishing(Context context) {
        if (context instanceof Activity) {
            // Non-Activity contexts are never treated as finishing.
            return ((Activity) context).isFinishing();
        }
        return false;
    }

    public static void dismissDialog(ProgressDialog dialog) {
        // Skips a dialog that was already dismissed, for example by the cancel path.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static void updateProgress(ProgressDialog dialog, int progress) {
        // Progress only moves forward: with the bar at 40, a report of 30 is ignored and 55 is
        // applied.
        if (dialog != null && dialog.isShowing() && dialog.getProgress() < progress) {
            dialog.setProgress(progress);
        }
    }
}
