/*
 * Fetches one online contents item by id on a background thread while a spinner dialog is shown,
 * then passes the result to the listener on the UI thread. The listener receives null both when no
 * item is found and when the item is locked by required contents.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;

public class GetItemFromServerTask extends AsyncTask<Void, Void, MGOnlineContentsListItem> {
    public MGPurchaseContentsManager purchaseManager = null;
    public String contentId = null;
    public Activity activity = null;
    public GetItemFromServerListener listener = null;
    public ProgressDialog progressDialog;

    public GetItemFromServerTask(Activity activity_, String contentId_, MGPurchaseContentsManager purchaseMgr_, GetItemFromServerListener listener_) {
        activity = activity_;
        contentId = contentId_;
        listener = listener_;
        purchaseManager = purchaseMgr_;
    }

    @Override
    public MGOnlineContentsListItem doInBackground(Void... params) {
        // purchaseManager is called on the worker thread.
        MGOnlineContentsListItem ret = purchaseManager.getOnlineContentsListItem(contentId);
        if (ret == null || StoreConfig.isLockedByRequiredContents(ret)) {
            ret = null;
        }
        return ret;
    }

    @Override
    public void onPreExecute() {
        progressDialog = MGDialogManager.createMessageProgressDialog(activity,
                activity.getString(R.string.contents_downloading_getting_content_list), false, null);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    @Override
    public void onPostExecute(MGOnlineContentsListItem item) {
        MGOnlineContentsListItem retval = item;
        // When the activity is finishing, the dialog is not dismissed, but its reference is still
        // cleared.
        if (!activity.isFinishing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        // The listener is called even when the activity is finishing and even when the result is
        // null.
        listener.onContentsItemLoaded(retval);
    }

}
