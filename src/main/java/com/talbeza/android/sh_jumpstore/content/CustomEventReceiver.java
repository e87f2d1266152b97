/*
 * Relays selected broadcasts to the Activity that owns this receiver. register() builds an
 * IntentFilter from the static actions list and registers this receiver on the activity, and
 * unregister() undoes that. onReceive() checks each incoming action against the same list. It asks
 * the activity through CustomEventInterface.inquire only when the action is listed and the
 * activity implements that interface; the answer is read with InquiryResult.isOk.
 */
package com.talbeza.android.sh_jumpstore.content;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;

/**
 * 受け取ったブロードキャストをActivityに伝達するクラス
 * 登録したアクションを受信するとActivityへ問い合わせる
 */
public class CustomEventReceiver extends BroadcastReceiver {
    public enum InquiryResult {
        RESULT_OK,
        RESULT_NG;

        /**
         * Only RESULT_OK maps to true, and every other constant falls to the default branch. A
         * null result throws NullPointerException when the switch reads it.
         */
        public static boolean isOk(InquiryResult result) {
            boolean is;
            switch (result) {
                case RESULT_OK:
                    is = true;
                    break;
                default:
                    is = false;
                    break;
            }
            return is;
        }
    }

    public interface CustomEventInterface {

        /** @param action ブロードキャストされたアクション */
        InquiryResult inquire(String action);
    }

    /**
     * Fixed set of actions used both to build the filter in register() and to match incoming
     * intents in onReceive().
     */
    public static final String[] actions = new String[0];

    public final Activity activity;

    public CustomEventReceiver(Activity activity, MGDatabaseManager databaseManager, MGAccountManager accountManager) {
        this.activity = activity;
    }

    public void register() {
        // Registration is skipped when the list is empty, so no receiver is added in that case.
        if (actions.length > 0) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            activity.registerReceiver(this, filter);
        }
    }

    public void unregister() {
        // Guarded by the same emptiness check as register(), so unregister only runs in the case
        // where registration happened.
        if (actions.length > 0) {
            activity.unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean isRegisteredAction = false;
        for (String registeredAction : actions) {
            if (registeredAction.equals(action)) {
                isRegisteredAction = true;
                break;
            }
        }
        if (isRegisteredAction) {
            if (activity instanceof CustomEventInterface) {
                CustomEventInterface inquiryListener = (CustomEventInterface) activity;
                InquiryResult result = inquiryListener.inquire(action);
                if (InquiryResult.isOk(result)) {

                }
            }
        }
    }
}
