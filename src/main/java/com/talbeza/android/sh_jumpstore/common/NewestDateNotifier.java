/*
 * Handles the first step of the new-title check, the response that carries the newest title date.
 * A valid response is parsed and its newest date compared by the manager. When that date counts as
 * new, a persistent badge flag is set and the badge is shown at once. The follow-up new-title
 * request is then issued with the same activity, request container and badge listener. An invalid
 * response shows an error dialog and stops the chain there.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.app.Activity;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.main.MainActivity;

import java.util.Map;

/**
 * 新着タイトルの最新日付の取得結果を処理するリスナ
 *
 */
public class NewestDateNotifier implements MGPurchaseContentsManager.ListenerForNewestDateOfNewTitle{
    public final MGPurchaseContentsManager manager;
    public final Activity activity;
    public final MainActivity.ListenerForShowBadgeOfNewTitle titleListener;
    public final MainActivity.ConstContainerForRequest requestContainer;

    public NewestDateNotifier(MGPurchaseContentsManager manager, Activity activity,
            MainActivity.ListenerForShowBadgeOfNewTitle titleListener,
            MainActivity.ConstContainerForRequest requestContainer) {
        this.manager = manager;
        this.activity = activity;
        this.titleListener = titleListener;
        this.requestContainer = requestContainer;
    }

    @Override
    public void onNewestDateResponse(MGConnectionManager.MGResponse response) {
        if(!MGPurchaseContentsManager.isValidResponse(manager, response)) {
            Log.e("PUBLIS", "MGPurchaseContentsManager:notifyNewestDate response is not valid.");
            // エラーがあった場合はエラーメッセージ表示を行う
            MGPurchaseContentsManager.showErrorDialog(manager, activity, response);
            return;
        } else {
            // getNewestDate reads the date from the parsed map, and isNewDate decides from that
            // string alone whether the badge is needed.
            Map<String, Object> order = manager.parseResponse(response);
            String newest_date = MGPurchaseContentsManager.getNewestDate(manager, order);
            // 取得できた日付データから新着フラグの判定を行う
            boolean result = MGPurchaseContentsManager.isNewDate(manager, newest_date);
            if(result) {
                // The flag is stored as the string "true" in the settings table, so the badge need
                // survives beyond this callback, and it is written before onShowBadge runs.
                MGPurchaseContentsManager.getDatabaseManager(manager).setSettingValue("KEY_NEED_TO_SHOW_NEW_TITLE_BADGE", String.valueOf(true));
                titleListener.onShowBadge();
            }

            // The new-title request runs for every valid response, whether or not the date was
            // new.
            MGPurchaseContentsManager.requestNewTitle(manager, activity, requestContainer, titleListener);
        }
    }
}
