/*
 * Holds the shared Adjust setup used by the analytics action: the SDK environment, the table that
 * turns event names into Adjust event tokens, and the one action object behind
 * AdjustAnalyticsActionInterface. trackAdjustEvent in AdjustAnalyticsAction looks up its eventId
 * in eventTokens and passes the token it finds to Adjust. The other static helpers turn the
 * current activity or a content item into short type strings. screenName is static state that each
 * updateScreenName call overwrites, so it always reflects the last context passed in.
 */
package com.talbeza.android.sh_jumpstore.adjust_analytics;

import android.content.Context;

import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.store.SeriesActivity;
import com.talbeza.android.sh_jumpstore.store.SeriesListActivity;
import com.talbeza.android.sh_jumpstore.store.SeriesRentalActivity;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.ReaderActivity;
import com.talbeza.android.sh_jumpstore.viewer.magazine.MGViewerActivity;
import com.adjust.sdk.AdjustConfig;

import java.util.HashMap;

public class AdjustAnalyticsConfig {

    // Adjust environment
    public static final String environment =
            (SLIM_CONFIG.SERVER_CONNECTION_TYPE == 1)
                    ? AdjustConfig.ENVIRONMENT_PRODUCTION : AdjustConfig.ENVIRONMENT_SANDBOX;

    // Event token
    public static HashMap<String, String> eventTokens = new HashMap<>();
    static {
        // Tutorial
        eventTokens.put("Tutorial_start", "m6bq7f");
        // Keys must equal, character for character, the eventId strings given to trackAdjustEvent,
        // because lookup is a plain HashMap.get; a name not listed here gives a null token, and
        // that null is what gets passed to new AdjustEvent. A repeated put for the same key would
        // keep only the last token.
        eventTokens.put("Tutorial_skip", "mb1l99");
        eventTokens.put("Tutorial_complete", "vg4zbr");

        // Registration start
        eventTokens.put("Registration_start", "5imafw");
        eventTokens.put("Registration_send_mail", "lix2yp");

        // Register event token for contents detail
        eventTokens.put("contents_detail_display", "dpg5kw");
        eventTokens.put("work_detail_display", "6shu6q");
        eventTokens.put("work_detail_action_share", "q55f91");
        eventTokens.put("work_detail_action", "85irad");
        eventTokens.put("viewer_action_configuration", "xf0m8c");

        // Register event token for viewer starting
        eventTokens.put("viewer_starting_view", "cybhst");
        eventTokens.put("viewer_starting_ppv", "f0ilzj");
        eventTokens.put("viewer_starting_preview", "c1ljpy");

        eventTokens.put("viewer_action_share_ppv", "8cvk77");
        eventTokens.put("viewer_action_previousstroy_ppv", "93s506");
        eventTokens.put("viewer_action_nextstroy_ppv", "bk3ic6");
        eventTokens.put("viewer_action_thumbnail", "uvu1ga");
        eventTokens.put("viewer_action_nextcomic", "1i3ekn");
        eventTokens.put("viewer_action_maker", "xklnbf");
        eventTokens.put("viewer_action_contents", "6xa2yi");
        eventTokens.put("launch", "aneve7");
        eventTokens.put("contents_detail_action", "8v3mmy");

        eventTokens.put("viewer_action_tweet", "8dpz63");

        // 段階無料
        eventTokens.put("viewer_action_nextstroy_stepwise_free", "vig28v");
        eventTokens.put("viewer_action_previousstroy_stepwise_free", "i0kaxw");
        eventTokens.put("viewer_action_recommend", "fvc3x3");

        eventTokens.put("viewer_starting_stepwise_free", "s7d5q4");
        eventTokens.put("viewer_action_share_stepwise_free", "q60e4v");

        eventTokens.put("coin_productlist_display", "xbu6ke");

        eventTokens.put("first_coin_charge_complete", "syb95r");
        eventTokens.put("coin_charge_complete", "scq87c");

        eventTokens.put("first_purchase_c", "cxe695");
        eventTokens.put("purchase_c", "7o8ovk");

        eventTokens.put("first_purchase_p", "c5vmtz");
        eventTokens.put("purchase_p", "uliut9");

        eventTokens.put("kw_search_action_complete", "olkh9k");

        eventTokens.put("list_search_action_choise", "nw8265");
        eventTokens.put("list_search_action_work", "vgvlvj");
        eventTokens.put("list_search_action_writer", "ipk5tc");

        eventTokens.put("contents_detail_action_charge", "navc9p");
        eventTokens.put("work_detail_action_charge", "icu5za");
        eventTokens.put("viewer_action_charge", "wx6ck5");

        eventTokens.put("first_viewer_starting_view", "8nlbox");
        eventTokens.put("first_viewer_starting_preview", "s8hqcu");
        eventTokens.put("viewer_action_purchase", "xte0tg");
        eventTokens.put("first_viewer_starting_ppv", "ftcqzk");

        eventTokens.put("viewer_action_needcoin_ppv", "hwy4yy");

        eventTokens.put("stepwise_free_detail_display", "1eqjq8");
        eventTokens.put("stepwise_free_detail_action_share", "j6jeiw");
        eventTokens.put("stepwise_free_detail_action", "qdxo62");
        eventTokens.put("first_viewer_starting_stepwise_free", "ofnvz4");
        eventTokens.put("viewer_action_needcoin_stepwise_free", "o3u6mh");

        eventTokens.put("seriesshelf_display", "hnq0x5");
        eventTokens.put("top_action_banner_center", "phqn5c");
        eventTokens.put("top_action_banner_middle", "u0a5c1");

        eventTokens.put("webview_display", "nr3lw1");
        eventTokens.put("top_action_mottomiru", "x0y46v");
    }

    // Interface
    public interface AdjustAnalyticsActionInterface {
        /**
         * Must run before trackAdjustEvent can send anything, since it is what sets the hashed
         * user id; until then trackAdjustEvent logs an error and returns.
         */
        void initialize(Context context);
        /**
         * The first argument is handed to Adjust as the event token itself and is not looked up in
         * eventTokens.
         */
        void trackRevenue(String tokenEvent, double amount, String currency);
        void trackContentPurchase(String conversionDetail);
        void trackCoinPurchase(String productName, String price);

        /**
         * eventId is a key into eventTokens; slots 1 and 2 of param are overwritten with the user
         * id and login state before sending.
         */
        void trackAdjustEvent(String eventId, AdjustEventParameter param);
    }

    /**
     * Starts as "other" and keeps its last value until updateScreenName is called again with a
     * non-null context.
     */
    public static String screenName = "other";

    // Shared action instance
    public static final AdjustAnalyticsActionInterface adjustAction = new AdjustAnalyticsAction();

    /**
     * A null context returns early and leaves screenName as it was, rather than resetting it to
     * "other".
     */
    public static void updateScreenName(Context ctx) {
        if (ctx == null) return;
        // Check current screen
        if (ctx instanceof SeriesActivity) {
            // 作品詳細
            screenName = "work_detail";
        } else if (ctx instanceof SeriesListActivity) {
            // 作品リスト
            screenName = "contents_list";
        } else if (ctx instanceof ReaderActivity
                || ctx instanceof MGViewerActivity) {
            // Both viewer activities get "preview_viewer", "ppv_viewer" or "contents_viewer" from
            // getViewerType instead of a fixed name.
            screenName = getViewerType(ctx);

        } else if (ctx instanceof SeriesRentalActivity) {
            screenName = "stepwise_free_detail";
        } else {
            // Any activity not matched above resets the name, so a stale viewer or detail name
            // does not carry over.
            screenName = "other";
        }
    }

    public static String getViewerType(Context ctx) {
        boolean isPreview;
        boolean isPpvMode;
        // ReaderActivity reports PPV through isPpvMode and MGViewerActivity through isPpvContent;
        // both feed the same isPpvMode flag.
        if (ctx instanceof ReaderActivity) {
            ReaderActivity readerActivity = (ReaderActivity)ctx;
            isPreview = readerActivity.isPreview();
            isPpvMode = readerActivity.isPpvMode();
        } else if (ctx instanceof MGViewerActivity) {
            MGViewerActivity mgViewerActivity = (MGViewerActivity)ctx;
            isPreview = mgViewerActivity.isPreview();
            isPpvMode = mgViewerActivity.isPpvContent();
        } else {
            // Non-viewer contexts give an empty string; updateScreenName only calls this for the
            // two viewer classes, so "" does not reach screenName from there.
            return "";
        }

        String contentType = "contents_viewer";
        // Preview is checked before PPV, so a context where both flags are true yields
        // "preview_viewer"; with neither flag set the default "contents_viewer" stays.
        if (isPreview) {
            // プレビュー
            contentType = "preview_viewer";
        } else if (isPpvMode) {
            // ppv（ビューア上の個別購入モード）
            contentType = "ppv_viewer";
        }
        return contentType;
    }

    public static String getContentsType(MGOnlineContentsListItem contentData) {
        if (contentData == null) {
            return "";
        }

        String contentsType = "";
        // The checks run in this order and the first true one wins; for example an item that is in
        // a collection and also has a parent id gives "subscription", not "bulk_buying".
        if (contentData.isInCollection()) {
            // 定額
            contentsType = "subscription";

        } else if (contentData.hasParentId()) {
            // 一括購入分冊
            contentsType = "bulk_buying";
            
        } else if (contentData.hasPreview()) {
            // プレビュー可能な分冊
            contentsType = contentData.getNumber();

        } else if (contentData.isPayable()) {
            // コイン購入分冊
            contentsType = contentData.getIssueSafe();

        } else if (contentData.isFreeSafe()) {
            // 無料分冊
            contentsType = contentData.getVolume();
        }

        // Stays "" when none of the five checks holds, the same value returned for a null item.
        return contentsType;
    }
}
