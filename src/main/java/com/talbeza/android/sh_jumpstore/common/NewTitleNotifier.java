/*
 * Handles the new-title request's response. An invalid response is logged and shown to the user as
 * an error dialog through the activity. A valid one updates the badge through titleListener and
 * then stores the new-title date taken from the response.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.app.Activity;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.main.MainActivity;

/**
 *  新着タイトルの取得結果を処理するリスナ
 */
public class NewTitleNotifier implements MGPurchaseContentsManager.ListenerForNewTitle {
    /**
     * All three references are fixed at construction and passed straight to the manager's static
     * helpers.
     */
    public final MGPurchaseContentsManager manager;
    public final Activity activity;
    public final MainActivity.ListenerForShowBadgeOfNewTitle titleListener;

    public NewTitleNotifier(MGPurchaseContentsManager manager, Activity activity,
            MainActivity.ListenerForShowBadgeOfNewTitle titleListener) {
        this.manager = manager;
        this.activity = activity;
        this.titleListener = titleListener;
    }

    @Override
    public void onNewTitleResponse(MGConnectionManager.MGResponse response) {

        if(!MGPurchaseContentsManager.isValidResponse(manager, response)) {
            Log.e("PUBLIS", "MGPurchaseContentsManager:notifyNewTitle response is not valid.");
            // エラーがあった場合はエラーメッセージ表示を行う
            MGPurchaseContentsManager.showErrorDialog(manager, activity, response);
            return;
        } else {
            // The badge is updated and the date stored only on the valid path; the error path
            // leaves both untouched.
            MGPurchaseContentsManager.updateNewTitleBadge(manager, titleListener, response);
            MGPurchaseContentsManager.storeNewTitleDate(manager, response);
        }
    }
}
