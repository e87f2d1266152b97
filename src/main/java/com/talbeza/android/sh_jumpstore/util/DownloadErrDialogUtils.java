/*
 * Shows an error dialog for a finished download whose result code is not on an ignore list, doing
 * the dialog work on the main thread through a Handler. showDownloadError filters the notification
 * and sends message 1 carrying the Context and the code, and handleMessage keeps at most one
 * visible dialog per error code by tracking weak references in dialogRefs.
 */
package com.talbeza.android.sh_jumpstore.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class DownloadErrDialogUtils {

    /**
     * Keyed by error code and touched only by handleMessage on the main thread; weak references
     * let a dismissed dialog be collected.
     */
    public final Map<Integer, WeakReference<Dialog>> dialogRefs = new HashMap<>();

    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only messages with what set to 1, as sent by showDownloadError, are handled.
            if (msg.what != 1) {
                return;
            }
            int errorType = msg.arg1;
            WeakReference<Dialog> dialogRef = dialogRefs.get(errorType);
            if (dialogRef != null) {
                Dialog dialog = dialogRef.get();
                // A dialog for the same code still on screen suppresses a duplicate; a collected
                // or hidden one is replaced by a new dialog.
                if (dialog != null && dialog.isShowing()) {
                    return;
                }
            }
            dialogRefs.remove(errorType);
            AlertDialog dialog = MGDialogManager.showErrorDialog((Context) msg.obj, errorType,
                    (MGDialogManager.SingleBtnAlertDlgListener) null);
            dialogRefs.put(errorType, new WeakReference<Dialog>(dialog));
        }
    };

    public void showDownloadError(Context context, ObserverNotificationInfo.DownloadingInfo info, MGOnlineContentsListItem item){
        if(info == null || item == null){
            Log.w("PUBLIS", "DownloadErrDialogUtils:DownloadingInfo or MGOnlineContentsListItem is null");
            return;
        }

        if(info.notifyType != ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED){
            return;
        }

        if(!item.isEnabled()){
            return;
        }

        final int errorType = info.resultCode;
        // These result codes never produce a dialog; any other value, for example -1, is posted.
        if(errorType == 0 || 3 == errorType || 5 == errorType ||
           -11 == errorType || 6 == errorType || -7 == errorType ||
           -100 == errorType || -101 == errorType){
            return;
        }

        Message message = handler.obtainMessage(1);
        // obj carries the Context used to build the dialog and arg1 the error code it shows.
        message.obj = context;
        message.arg1 = errorType;
        handler.sendMessage(message);
    }
}
