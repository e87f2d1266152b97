/*
 * Fetches a message body from url on a background thread, then shows it in the AlertDialog held in
 * dialog. doInBackground keeps the body only for a non-empty HTTP 200 response and returns null
 * otherwise. onPostExecute runs on the UI thread and replaces a null result with the maintenance
 * string plus the detail "H503". dialog and context must be set before execute(). A
 * BadTokenException from show(), which happens once the window is gone, is caught and printed.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.WindowManager;

import com.talbeza.android.sh_jumpstore.R;

import java.net.HttpURLConnection;

public final class MGDialogManager$35 extends AsyncTask<Void, Void, String> {
    public AlertDialog dialog;
    public Context context;
    public String url;

    public String doInBackground(Void... params) {
        MGConnectionManager.MGResponse response = MGConnectionManager.sendRequest(this.url, null, false, false, 3000, 5000);
        String bodyStr = null;
        if (response != null) {
            byte[] messageBody = response.body;
            if (messageBody != null && response.statusCode == HttpURLConnection.HTTP_OK && messageBody.length != 0) {
                bodyStr = new String(messageBody);
            }
        }
        return bodyStr;
    }

    public void onPostExecute(String result) {
        if (result == null) {
            Log.e("PUBLIS", ">>>>> getMessageBodyAndShowDialog::result body == null!!");
            result = MGDialogManager.formatMessageWithDetail(this.context.getString(R.string.MGV_DLG_MSG_UNDERMAINTENANCE), "H503");
        }
        // Every <br>, <BR/> or <br /> tag becomes a line break, so "A<br/>B" is shown as two
        // lines.
        this.dialog.setMessage(result.replaceAll("<[Bb][Rr]\\s*/?>", "\n"));
        try {
            this.dialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }
}
