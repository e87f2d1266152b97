package com.talbeza.android.sh_jumpstore.adjust_analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnDeeplinkResponseListener;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Single implementation behind AdjustAnalyticsConfig.adjustAction. It holds the hashed user id, the
 * one-time "first" flags mirrored in SharedPreferences, and the start times used for
 * elapsed-second values.
 */
public class AdjustAnalyticsAction implements AdjustAnalyticsConfig.AdjustAnalyticsActionInterface {

    /**
     * Null until initialize() runs. saveFirstFlag() skips writing while it is null.
     */
    public SharedPreferences prefs;

    public OnViewerStartListener viewerStartListener = null;
    public OnCoinPurchaseStartListener coinPurchaseStartListener = null;

    // Use SharedPreferences to count coin charging for once
    public boolean firstCoinCharged = true;

    // Use SharedPreferences to count purchasing for once
    public boolean firstContentPurchase = true;
    // Use SharedPreferences to count purchasing for once
    public boolean firstPpvPurchase = true;

    public boolean firstNormalView = true;
    public boolean firstPreviewViewer = true;
    public boolean firstPpvViewer = true;

    public boolean firstDandanFreeViewer = true;

    /**
     * Starts as the empty string, not null, so callers comparing ids can call equals on it before
     * any id is set.
     */
    public String lastContentId = "";

    /**
     * Epoch milliseconds from System.currentTimeMillis(). The value stays 0 until the matching
     * start...Timer() call.
     */
    public long contentStartTime;
    public long previewStartTime;
    public long purchaseStartTime;

    // Hashed user id and login state ("0": not logged in, "1": logged in)
    public String userId;
    public String userType;
    /**
     * Only stored and returned here. No tracking method in this class reads it.
     */
    public boolean adjustEnabled = false;

    /**
     * Start tracking
     */
    @Override
    public void initialize(Context context) {
        // Get user ID
        final PBApplication app = (PBApplication) context.getApplicationContext();
        MGAccountManager manager = app.getAccountManager();
        // A device without a logged-in account is keyed by sha256 of app.getDid(). A logged-in one
        // is keyed by the account id. userType records which of the two was used.
        if (manager.getAccount() == null) {
            // 未ログイン
            userId = sha256(app.getDid()) + "YOUR_USER_ID_SALT";
            userType = "0";
        } else {
            // ログイン済み
            userId = sha256(manager.getAccount()) + "YOUR_USER_ID_SALT";
            userType = "1";
        }

        String appToken = "YOUR_ADJUST_APP_TOKEN";
        String environment = AdjustAnalyticsConfig.environment;
        AdjustConfig config =
                new AdjustConfig(context, appToken, environment);
        // VERBOSE applies in both environments chosen by AdjustAnalyticsConfig.environment.
        config.setLogLevel(LogLevel.VERBOSE);
        config.setEventBufferingEnabled(true);
        // Returning true lets the Adjust SDK open a deferred deeplink itself. A null link is
        // declined.
        config.setOnDeeplinkResponseListener(new OnDeeplinkResponseListener() {
            @Override
            public boolean launchReceivedDeeplink(Uri deeplink) {
                if (deeplink != null) {
                    return true;
                } else
                    return false;
            }
        });
        // Adjust.onCreate must run before any Adjust.trackEvent call made through this class.
        Adjust.onCreate(config);

        // Initialize preferences instance
        String KEY_FILENAME = "com.talbeza.android.sh_jumpstore";
        // The file is the app package name plus ".GMO". Changing either part starts all
        // first-flags over at true.
        prefs = context.getSharedPreferences(KEY_FILENAME + ".GMO", Context.MODE_PRIVATE);

        // Getting value of the first visit at each function
        firstCoinCharged = prefs.getBoolean("first_coin_charged", true);
        firstContentPurchase = prefs.getBoolean("first_content_purchase", true);
        firstPpvPurchase = prefs.getBoolean("first_ppv_purchase", true);
        firstNormalView = prefs.getBoolean("first_normal_view", true);
        firstPreviewViewer = prefs.getBoolean("first_preview_viewer", true);
        firstPpvViewer = prefs.getBoolean("first_ppv_viewer", true);

        firstDandanFreeViewer = prefs.getBoolean("first_dandan_free_viewer", true);
    }

    /**
     * Recompute hashed user id and user type from the current login state
     */
    public void updateUserInfo(Context context) {
        final PBApplication app = (PBApplication) context.getApplicationContext();
        MGAccountManager manager = app.getAccountManager();
        if (manager.getAccount() == null) {
            // 未ログイン
            userId = sha256(app.getDid()) + "YOUR_USER_ID_SALT";
            userType = "0";
        } else {
            // ログイン済み
            userId = sha256(manager.getAccount()) + "YOUR_USER_ID_SALT";
            userType = "1";
        }
    }

    /**
     * Send event for Purchase Or Action
     * @param eventId
     * @param  parameter
     */
    @Override
    public void trackAdjustEvent(String eventId, AdjustEventParameter parameter) {
        if(userId == null){
            Log.e("PUBLIS","Adjust:trackAdjustEvent(): User id is null");
            return;
        }
        // Save log
        StringBuilder logFormat = new StringBuilder();
        logFormat.append("Event Name: " + eventId + ", ");

        // Get event token from configuration file
        String eventToken = AdjustAnalyticsConfig.eventTokens.get(eventId);
        logFormat.append("Event token: " + eventToken + ", ");

        AdjustEvent event = new AdjustEvent(eventToken);

        // Set Callback Parameter for event
        parameter.setCallbackParam1(userId).setCallbackParam2(userType);
        // Only non-null slots are sent. Each one goes out under the fixed key "ParameterN", so
        // slot numbers are part of the server-side contract.
        if(parameter.callbackParam1!=null){
            event.addCallbackParameter("Parameter1", parameter.callbackParam1);
            logFormat.append("Parameter1: " + parameter.callbackParam1 + ", ");
        }
        if(parameter.callbackParam2!=null){
            event.addCallbackParameter("Parameter2", parameter.callbackParam2);
            logFormat.append("Parameter2: " + parameter.callbackParam2 + ", ");
        }
        if(parameter.callbackParam3!=null){
            event.addCallbackParameter("Parameter3", parameter.callbackParam3);
            logFormat.append("Parameter3: " + parameter.callbackParam3 + ", ");
        }
        if(parameter.callbackParam4!=null){
            event.addCallbackParameter("Parameter4", parameter.callbackParam4);
            logFormat.append("Parameter4: " + parameter.callbackParam4 + ", ");
        }
        if(parameter.callbackParam5!=null){
            event.addCallbackParameter("Parameter5", parameter.callbackParam5);
            logFormat.append("Parameter5: " + parameter.callbackParam5 + ", ");
        }
        if(parameter.callbackParam6!=null){
            event.addCallbackParameter("Parameter6", parameter.callbackParam6);
            logFormat.append("Parameter6: " + parameter.callbackParam6 + ", ");
        }
        if(parameter.callbackParam7!=null){
            event.addCallbackParameter("Parameter7", parameter.callbackParam7);
            logFormat.append("Parameter7: " + parameter.callbackParam7 + ", ");
        }
        if(parameter.callbackParam8!=null){
            event.addCallbackParameter("Parameter8", parameter.callbackParam8);
            logFormat.append("Parameter8: " + parameter.callbackParam8 + ", ");
        }
        if(parameter.callbackParam9!=null){
            event.addCallbackParameter("Parameter9", parameter.callbackParam9);
            logFormat.append("Parameter9: " + parameter.callbackParam9 + ", ");
        }
        if(parameter.callbackParam10!=null){
            event.addCallbackParameter("Parameter10", parameter.callbackParam10);
            logFormat.append("Parameter10: " + parameter.callbackParam10 + ", ");
        }
        if(parameter.callbackParam11!=null){
            event.addCallbackParameter("Parameter11", parameter.callbackParam11);
            logFormat.append("Parameter11: " + parameter.callbackParam11 + ", ");
        }
        if(parameter.callbackParam12 !=null){
            event.addCallbackParameter("Parameter12", parameter.callbackParam12);
            logFormat.append("Parameter12: " + parameter.callbackParam12 + ", ");
        }
        if(parameter.callbackParam13 !=null){
            event.addCallbackParameter("Parameter13", parameter.callbackParam13);
            logFormat.append("Parameter13: " + parameter.callbackParam13 + ", ");
        }
        if(parameter.callbackParam14 !=null){
            event.addCallbackParameter("Parameter14", parameter.callbackParam14);
            logFormat.append("Parameter14: " + parameter.callbackParam14 + ", ");
        }
        if(parameter.callbackParam15 !=null){
            event.addCallbackParameter("Parameter15", parameter.callbackParam15);
            logFormat.append("Parameter15: " + parameter.callbackParam15 + ", ");
        }
        if(parameter.callbackParam16 !=null){
            event.addCallbackParameter("Parameter16", parameter.callbackParam16);
            // The last entry gets no ", " separator. Any other slot that ends the set leaves a
            // trailing separator in the log text.
            logFormat.append("Parameter16: " + parameter.callbackParam16);
        }

        // Send event
        Adjust.trackEvent(event);
    }

    /**
     * function to encode string by sha-256
     */
    public final String sha256(String value) {
        String strHex = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(value.getBytes());
            byte[] hash = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                // Masking with 0xff makes negative bytes positive: byte -1 becomes "ff" rather
                // than "ffffffff".
                String hex = Integer.toHexString(0xff & hash[i]);
                // Pads single digits so every byte is two characters: 0x0a gives "a", which is
                // padded to "0a".
                if (hex.length() == 1) {
                    hexString.append('0' + hex);
                } else {
                    hexString.append(hex);
                }
            }
            strHex = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return strHex;
    }

    /**
     * get the seconds count since user opens contents view
     */
    public String getSecondsSinceContentStart() {
        return  String.valueOf((System.currentTimeMillis() - contentStartTime) / 1000);
    }

    /**
     * get the seconds count since user opens preview view
     */
    public String getSecondsSincePreviewStart() {
        // Same truncation and zero-start behaviour as getSecondsSinceContentStart().
        return  String.valueOf((System.currentTimeMillis() - previewStartTime) / 1000);
    }

    /**
     * get the seconds count since purchase start
     */
    public String getSecondsSincePurchaseStart() {
        // Same truncation and zero-start behaviour as getSecondsSinceContentStart().
        return  String.valueOf((System.currentTimeMillis() - purchaseStartTime) / 1000);
    }

    /**
     * Mark first coin charge
     */
    public void markFirstCoinCharged() {
        // The in-memory flag is cleared even when prefs is null. In that case it reverts to true
        // on the next initialize().
        firstCoinCharged = false;
        saveFirstFlag("first_coin_charged");
    }

    /**
     * get first coin charge
     */
    public boolean getFirstCoinCharged() {
        return firstCoinCharged;
    }
    /**
     * Mark first content purchase
     */
    public void markFirstContentPurchase() {
        firstContentPurchase = false;
        saveFirstFlag("first_content_purchase");
    }

    /**
     * Mark first normal view
     */
    public void markFirstNormalView() {
        firstNormalView = false;
        saveFirstFlag("first_normal_view");
    }

    /**
     * get first normal view
     */
    public boolean getFirstNormalView() {
        return firstNormalView;
    }

    /**
     * get first content purchase
     */
    public boolean getFirstContentPurchase() {
        return firstContentPurchase;
    }

    /**
     * Mark first Dandan free viewer
     */
    public void markFirstDandanFreeViewer() {
        firstDandanFreeViewer = false;
        saveFirstFlag("first_dandan_free_viewer");
    }

    /**
     * get first Dandan free viewer
     */
    public boolean getFirstDandanFreeViewer() {
        return firstDandanFreeViewer;
    }

    /**
     * Mark Event Ppv purchase first
     */
    public void markFirstPpvPurchase() {
        firstPpvPurchase = false;
        saveFirstFlag("first_ppv_purchase");
    }

    /**
     * get first ppv purchase
     */
    public boolean getFirstPpvPurchase() {
        return firstPpvPurchase;
    }

    /**
     * Mark Event Ppv view first
     */
    public void markFirstPpvViewer() {
        firstPpvViewer = false;
        saveFirstFlag("first_ppv_viewer");
    }

    /**
     * get first ppv viewer
     */
    public boolean getFirstPpvViewer() {
        return firstPpvViewer;
    }

    /**
     * Mark Event Preview content view first
     */
    public void markFirstPreviewViewer() {
        firstPreviewViewer = false;
        saveFirstFlag("first_preview_viewer");
    }

    /**
     * get first preview viewer
     */
    public boolean getFirstPreviewViewer() {
        return firstPreviewViewer;
    }

    /**
     * Mark last content id
     */
    public void setLastContentId(String contentId) {
        lastContentId = contentId;
    }

    /**
     * get last content id
     */
    public String getLastContentId() {
        return lastContentId;
    }

    /**
     * Only ever writes false, so a first-flag can go from true to false and never back through
     * this class. commit() writes synchronously on the calling thread.
     */
    public void saveFirstFlag(String s) {
        // return when preferences doesn't initialized
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(s, false);
        editor.commit();
    }

    public boolean getAdjustEnabled() {
        return adjustEnabled;
    }

    /**
     * Login state sent with events: "0" not logged in, "1" logged in (see updateUserInfo).
     */
    public String getUserStatus() {
        return userType;
    }

    /**
     * Adjust's device id, or null while Adjust has not handed one out.
     */
    public String getAdid() {
        return Adjust.getAdid();
    }
    public void setAdjustEnabled(boolean enabled) {
        adjustEnabled = enabled;
    }

    /**
     * Restart timer for content
     */
    public void startContentTimer() {
        contentStartTime = System.currentTimeMillis();
    }

    /**
     * Restart timer for purchase
     */
    public void startPurchaseTimer() {
        purchaseStartTime = System.currentTimeMillis();
    }

    /**
     * Restart timer for preview
     */
    public void startPreviewTimer() {
        previewStartTime = System.currentTimeMillis();
    }

    /**
     * Track event with revenue
     * @param eventTokenKey event token
     * @param amount revenue amount
     * @param currency currency
     */
    @Override
    public void trackRevenue(String eventTokenKey, double amount, String currency) {
        // The argument is passed to Adjust as a raw event token, not looked up in eventTokens the
        // way trackAdjustEvent does.
        AdjustEvent adjustEvent = new AdjustEvent(eventTokenKey);
        adjustEvent.setRevenue(amount, currency);
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * Enum for action type
     */
    public enum ActionType {
        RETURN("return"),
        PAUSE("pause"),
        VIEWER("viewer"),

        WHOLE_VOLUME("whole_volume"),
        SAME_WRITER("same_writer"),
        LIST("list"),
        OTHER("other"),
        TOPPAGE("toppage"),

        // 一括購入 bulk purchase
        BULK_PURCHASE("bulk_purchase"),
        // その他の巻を見る another volume
        ANOTHER_VOLUME("another_volume"),

        RECOMMEND("recommend"),

        // 検索 search
        SEARCH("search"),

        AUTHOR("author"),

        SAME_MAGAZINE("same_magazine"),

        RECENTLY_CHECK("recently_check");

        public String label;

        ActionType(String labelText) {
            this.label = labelText;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Remove the viewer start and coin purchase start listeners
     */
    public void resetListeners() {
        viewerStartListener = null;
        coinPurchaseStartListener = null;
    }

    /**
     * Id of this run of the app, sent with events so that the events of one session can be told
     * apart from the next. Made on first use.
     */
    public String sessionId = null;

    public synchronized String getSessionId() {
        if (sessionId == null) {
            sessionId = java.util.UUID.randomUUID().toString();
        }
        return sessionId;
    }

    /**
     * Set viewer start listener
     */
    public void setViewerStartListener(OnViewerStartListener viewerStartListener) {
        this.viewerStartListener = viewerStartListener;
    }

    /**
     * Run event for viewer starts
     * @param ctx - Referer context
     */
    public void notifyViewerStart(String ctx) {
        // Only one listener is held, and a later set replaces it. With none set, the notify call
        // does nothing.
        if (viewerStartListener != null) {
            viewerStartListener.onViewerStart(ctx);
        }
    }

    /**
     * Set coin purchase start listener
     */
    public void setCoinPurchaseStartListener(OnCoinPurchaseStartListener coinPurchaseStartListener) {
        this.coinPurchaseStartListener = coinPurchaseStartListener;
    }

    /**
     * Run event for coin purchase start
     */
    public void notifyCoinPurchaseStart() {
        // Same single-listener, no-op-when-null rule as notifyViewerStart().
        if (coinPurchaseStartListener != null) {
            coinPurchaseStartListener.onCoinPurchaseStart();
        }
    }

    /**
     * Interface for on viewer start
     */
    public interface OnViewerStartListener {
        void onViewerStart(String source);
    }

    /**
     * Interface for on coin purchase start
     */
    public interface OnCoinPurchaseStartListener {
        void onCoinPurchaseStart();
    }

    /**
     * Track event product purchase 商品購入
     * @param productId
     * @param price
     */
    @Override
    public void trackCoinPurchase(String productId, String price) {
        // 商品購入
        AdjustEvent event = new AdjustEvent("fs8a3t");

        // for Facebook Request
        // Set content
        String strEventFbContent = "[{\"id\":\"" + productId + "\",\"quantity\":1,\"item_price\":" + price + "}]";
        event.addPartnerParameter("fb_content", strEventFbContent);

        // Set content type
        event.addPartnerParameter("fb_content_type", "product");

        // Set value and currency
        event.addPartnerParameter("_valueToSum", price);
        // The currency is fixed to JPY whatever the price source.
        event.addPartnerParameter("fb_currency", "JPY");

        // Finally, send adjust event
        Adjust.trackEvent(event);
    }

    /**
     * Track content purchase
     * @param conversionDetail content id
     */
    @Override
    public void trackContentPurchase(String conversionDetail) {
        // Create adjust event with Facebook partner parameters
        AdjustEvent event = new AdjustEvent("f3g4d0");

        // for Facebook Request
        // Set content id
        String strEventFbContent = "[\"" + conversionDetail + "\"]";
        event.addPartnerParameter("fb_content_id", strEventFbContent);

        // Set content type
        event.addPartnerParameter("fb_content_type", "product");

        // Finally, send adjust event
        Adjust.trackEvent(event);
    }
}
