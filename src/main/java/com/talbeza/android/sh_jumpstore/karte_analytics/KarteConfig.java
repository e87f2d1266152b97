/*
 * Defines the analytics action interface, several empty nested classes that serve only as names,
 * and one shared static KarteAction returned by getAction. Every call made through that shared
 * instance does nothing, because KarteAction's overrides are empty and each default method in the
 * interface also has an empty body. The instance is created when the class loads, so getAction
 * never returns null.
 */
package com.talbeza.android.sh_jumpstore.karte_analytics;

import android.content.Context;

import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;

public class KarteConfig {
    /**
     * These are non-static inner classes nested four deep; they have no fields or methods, so they
     * only form a naming hierarchy.
     */
    public class ViewEvent {
        public class Field {
            public class Value {
                public class Title {
                }

                public class ViewName {
                }
            }
        }
    }

    /**
     * Like ViewEvent, this class and its nested classes carry no members.
     */
    public class IdentifyEvent {
        public class Field {
            public class Name {
            }
        }
    }

    public class CustomEvent {
        public class Name {
        }
    }

    /**
     * KarteAction implements this interface, so any new abstract method added here must also be
     * added there, while default methods need not be.
     */
    public interface KarteActionInterface {
        // Karteの初期設定
        public void initialize(Context context);

        /**
         * This parameter is named currency here and coinEventType in KarteAction; parameter names
         * do not have to match between an interface and its implementation.
         */
        public void sendCoinEvent(Context context, CoinInfo coinInfo, String currency, MGDatabaseManager dbManager,
                                  MGAccountManager accountManager);

        public void sendScreenEvent(Context context, String vName);

        public void sendActionEvent(Context context, String category, String action);

        public void sendActionEventWithLabel(Context context, String category, String action, String label);

        /**
         * The three purchase methods share these nine parameters; WithCount adds an Integer that
         * may be null, and WithDetail adds a detail string after it.
         */
        public void sendPurchaseEvent(Context context, String product_id, String product_title, String action,
                                      String action_label, String request_id, String list_name, String viewname, String riyoucoin);

        public void sendPurchaseEventWithCount(Context context, String product_id, String product_title, String action,
                                               String action_label, String request_id, String list_name, String viewname, String riyoucoin,
                                               Integer last_non_read_volume_number);


        public void sendPurchaseEventWithDetail(Context context, String product_id, String product_title, String action,
                                                String action_label, String request_id, String list_name, String viewname, String riyoucoin,
                                                Integer last_non_read_volume_number, String detailString);

        /**
         * The parameter names here differ from KarteAction's (action, flag); only their order and
         * types bind the override.
         */
        public void sendFlagEvent(Context context, String category, String flag, String label, boolean addFlag);

        public void sendFlagEventWithValue(Context context, String category, String flagLabel, String label, boolean addFlag, int value);

        public void sendBooleanEvent(Context context, String category, String action, boolean value, int value2);

        /**
         * The database variants take a manager in place of a Context.
         */
        public void sendDatabaseEvent(MGDatabaseManager dbManager, String action);

        public void sendDatabaseFlagEvent(MGDatabaseManager dbManager, boolean action, String action2);

        public void sendLoginEvent(Context context, String category, String str);

        public void sendLoginEventWithDetail(Context context, String category, String str, String str2);

        public void sendDatabaseStateEvent(MGDatabaseManager dbManager, boolean action, String action2);

        public void sendSignupEvent(Context context, String string, String emailaddress);

        public void sendRssEvent(Context context, String action, String rssLabel);

        public void sendNotificationEvent(Context context, String string, String yobiLabel);

        public void sendFcmEvent(Context context, String category, String fcmToken);

        // The events below are the ones screens send by name. Like every Karte call here, they
        // are accepted and not sent anywhere.

        /** 画面表示 (画面名と表示名) */
        default void trackView(Context context, String viewName, String title) { }

        /** 画面を離れた */
        default void trackScreenPause(Context context, String viewName, String title) { }

        /** 画面の状態 */
        default void trackScreen(Context context, String viewName, String title) { }

        /** 名前つきのイベント (値は可変個) */
        default void trackEvent(Context context, String name, Object... values) { }

        /** 画面と動作のイベント (値は可変個) */
        default void track(Context context, String viewName, Object... values) { }

        /** ビューアでのイベント (値は可変個) */
        default void trackViewerEvent(Context context, String name, Object... values) { }

        /** キー操作のイベント */
        default void trackKeyEvent(Context context, String category, String label, boolean send, int keyAction) { }

        /** キー操作のイベント (対象のIDつき) */
        default void sendKeyEvent(Context context, String category, String label, String id, boolean send, int keyAction) { }

        /** 試し読みの作品 */
        default void trackLookInside(MGDatabaseManager dbManager, String artist) { }

        /** 購入済み作品の閲覧 */
        default void trackPaidRead(MGDatabaseManager dbManager, boolean released, String artist) { }

        /** ユーザーの属性 */
        default void trackUserAttributes(Context context, Object userId, String did, MGDatabaseManager dbManager,
                                         MGAccountManager accountManager) { }

        /** プッシュ通知のトークン */
        default void registerToken(Context context, String token) { }
    }

    /**
     * Created once when KarteConfig loads; getAction hands out this same instance to every caller.
     */
    public final static KarteConfig.KarteActionInterface action = new KarteAction();

    static public KarteConfig.KarteActionInterface getAction() {
        return action;
    }
}
