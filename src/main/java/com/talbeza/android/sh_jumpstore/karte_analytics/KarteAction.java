/*
 * Implements the analytics interface with empty method bodies, so every event method accepts its
 * arguments and returns without doing anything, and initialize does nothing either. KarteConfig
 * creates one shared instance of this class, so every call made through KarteConfig.getAction
 * reaches these empty methods. The interface's default methods are not overridden here, and their
 * bodies are empty as well.
 */
package com.talbeza.android.sh_jumpstore.karte_analytics;

import android.content.Context;

import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;

public class KarteAction implements KarteConfig.KarteActionInterface {
    @Override
    public void initialize(Context context) {

    }

    /**
     * The interface names the third parameter currency, while here it is coinEventType; neither is
     * read.
     */
    @Override
    public void sendCoinEvent(Context context, CoinInfo coinInfo, String coinEventType, MGDatabaseManager dbManager, MGAccountManager accountManager) {

    }

    @Override
    public void sendScreenEvent(Context context, String vName) {

    }

    @Override
    public void sendActionEvent(Context context, String category, String action) {

    }

    @Override
    public void sendActionEventWithLabel(Context context, String category, String action, String label) {

    }

    /**
     * The three purchase methods share their first nine parameters; WithCount adds a count, and
     * WithDetail adds a detail string after that count. All of them are ignored.
     */
    @Override
    public void sendPurchaseEvent(Context context, String product_id, String product_title, String action, String action_label,
                                  String request_id, String list_name, String viewname, String riyoucoin) {

    }

    @Override
    public void sendPurchaseEventWithCount(Context context, String product_id, String product_title, String action, String action_label,
                                           String request_id, String list_name, String viewname, String riyoucoin, Integer last_non_read_volume_number) {

    }

    @Override
    public void sendPurchaseEventWithDetail(Context context, String product_id, String product_title, String action, String action_label,
                                            String request_id, String list_name, String viewname, String riyoucoin, Integer last_non_read_volume_number, String detailString) {

    }

    /**
     * The interface names these parameters flag and addFlag; here they are action and flag. Only
     * their order and types bind the override.
     */
    @Override
    public void sendFlagEvent(Context context, String category, String action, String label, boolean flag) {

    }

    @Override
    public void sendFlagEventWithValue(Context context, String category, String action, String label, boolean flag, int value) {

    }

    @Override
    public void sendBooleanEvent(Context context, String category, String action, boolean flag, int value) {

    }

    /**
     * The database variants take a manager instead of a Context and do nothing, like the rest.
     */
    @Override
    public void sendDatabaseEvent(MGDatabaseManager dbManager, String action) {

    }

    @Override
    public void sendDatabaseFlagEvent(MGDatabaseManager dbManager, boolean flag, String action) {

    }

    @Override
    public void sendLoginEvent(Context context, String category, String loginType) {

    }

    @Override
    public void sendLoginEventWithDetail(Context context, String category, String loginType, String detail) {

    }

    @Override
    public void sendDatabaseStateEvent(MGDatabaseManager dbManager, boolean flag, String action) {

    }

    @Override
    public void sendSignupEvent(Context context, String category, String action) {

    }

    @Override
    public void sendRssEvent(Context context, String category, String action) {

    }

    @Override
    public void sendNotificationEvent(Context context, String category, String action) {

    }

    /**
     * The token value passed here is dropped.
     */
    @Override
    public void sendFcmEvent(Context context, String category, String action) {

    }
}
