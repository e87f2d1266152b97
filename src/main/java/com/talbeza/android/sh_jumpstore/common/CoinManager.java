/*
 * Keeps the user's coin balance and reward-wall data in step with the server and runs the in-app
 * coin purchase flow. Each server call runs in its own AsyncTask, which checks connectivity, sends
 * the request, parses the JSON body with Gson and reports a CoinManagerResponse to a listener. A
 * result code of -5 triggers re-authentication and a fresh task with a raised retry count. Balance
 * and reward data are cached for ten minutes, and concurrent loads of either share one running
 * task. Purchases are tracked through one pending PurchaseInfo, which billingObserver settles when
 * the billing manager reports a result.
 */
package com.talbeza.android.sh_jumpstore.common;

import app.common.util.log.LogHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.RewardActivity;
import com.talbeza.android.sh_jumpstore.coin.CoinConfig;
import com.talbeza.android.sh_jumpstore.coin.CoinUtils;
import com.talbeza.android.sh_jumpstore.coin.MedalRecoveryCheckManager;
import com.talbeza.android.sh_jumpstore.inapp_billing.BillingConsts;
import com.talbeza.android.sh_jumpstore.inapp_billing.BillingManager;
import com.talbeza.android.sh_jumpstore.inapp_billing.BillingPurchaseResult;
import com.talbeza.android.sh_jumpstore.inapp_billing.BillingSkuDetail;
import com.talbeza.android.sh_jumpstore.main.MainActivity;
import com.talbeza.android.sh_jumpstore.util.StringUtils;
import com.talbeza.android.util.DateUtils;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * コイン関連の処理を行うクラスです。
 */
public class CoinManager {

    /**
     * Wraps the SHST01I balance object nested inside refund data; buildCoinInfo reads only its
     * payCoin and payGiftCoin, which it adds to the refund total.
     */
    public class CurrentForOtherApps {
        @SerializedName("SHST01I")
        public CoinInfoBody coinInfo;
    }

    /**
     * Gson target for every coin-history style reply: balance fetch, history query, login bonus,
     * reading completion and custom-event completion. The serialized fields mirror the JSON.
     * coinInfo has no SerializedName, so a freshly parsed instance holds null there until
     * buildCoinInfo fills it; parseCoinHistories makes that call right after parsing.
     */
    private class CoinHistoriesResponseBody {
        @SerializedName("current")
        public CoinInfoBody current;
        @SerializedName("recovery_coin_infos")
        public RecoveryCoinInfoBody         recoveryCoinInfos;
        @SerializedName("work_coin_infos")
        public List<WorkMedalInfoBody>      workCoinInfos;
        @SerializedName("history")
        public List<CoinHistory> history;
        @SerializedName("refund_info")
        public RefundInfoBody refundInfo;
        /**
         * Derived view filled by buildCoinInfo; it stays null when the reply had no current block.
         */
        public CoinInfo coinInfo;

        /**
         * Flattens the parsed reply into one CoinInfo. The ten balance counters come from current,
         * recoveryCoin comes from recoveryCoinInfos, each work_coin_infos entry becomes one
         * WorkMedalInfo, and refund entries are added when refund_info is present. It must run
         * after Gson has filled the fields and before anyone reads coinInfo.
         */
        public static void buildCoinInfo(CoinHistoriesResponseBody coinHistoriesResponseBody) {
            // Without a current block there is no balance to report, so coinInfo is cleared and
            // the recovery, medal and refund data are ignored.
            if (coinHistoriesResponseBody.current == null) {
                coinHistoriesResponseBody.coinInfo = null;
                return;
            }

            int payCoin = coinHistoriesResponseBody.current.getPayCoin();
            int freeBonusCoin = coinHistoriesResponseBody.current.getFreeBonusCoin();
            int freeAdCoin = coinHistoriesResponseBody.current.getFreeAdCoin();
            int payBonusCoin = coinHistoriesResponseBody.current.getPayBonusCoin();
            int payLogBonusCoin = coinHistoriesResponseBody.current.getPayLogBonusCoin();
            int gameFirstBonusCoin = coinHistoriesResponseBody.current.getGameFirstBonusCoin();
            int gameSecondBonusCoin = coinHistoriesResponseBody.current.getGameSecondBonusCoin();
            int logMenuBonusCoin = coinHistoriesResponseBody.current.getLogMenuBonusCoin();
            int payGiftCoin = coinHistoriesResponseBody.current.getPayGiftCoin();
            int rewardVideoAdCoin = coinHistoriesResponseBody.current.getRewardVideoAdCoin();
            // Defaults to zero, so a reply without recovery_coin_infos still yields a complete
            // CoinInfo.
            int recoveryCoin = 0;
            if (coinHistoriesResponseBody.recoveryCoinInfos != null) {
                recoveryCoin = coinHistoriesResponseBody.recoveryCoinInfos.getCurrent();
            }
            List<CoinInfo.WorkMedalInfo> workMedalInfos = new ArrayList<>();
            if (coinHistoriesResponseBody.workCoinInfos != null) {
                // Entries keep server order. A missing work object leaves workIdToken and title
                // null rather than dropping the medal.
                for (WorkMedalInfoBody workMedalInfoBody : coinHistoriesResponseBody.workCoinInfos) {
                    String medalIdToken = workMedalInfoBody.idToken;
                    String coinType = workMedalInfoBody.coinType;
                    int amount = workMedalInfoBody.amount;
                    String workIdToken = null;
                    String title = null;
                    if (workMedalInfoBody.work != null) {
                        workIdToken = workMedalInfoBody.work.workIdToken;
                        title = workMedalInfoBody.work.title;
                    }
                    String nextRecoveryTime = workMedalInfoBody.nextRecoveryTime;
                    workMedalInfos.add(new CoinInfo.WorkMedalInfo(medalIdToken, coinType, amount, workIdToken, title, nextRecoveryTime));
                }
            }
            // The list holds the current user's paid coins first, followed by each user from
            // refund_info_for_users, in that order.
            List<CoinInfo.RefundInfo> refunds = new ArrayList<>();
            //コイン返金待ち情報
            boolean isRefunding = false;
            // isRefunding becomes true as soon as refund_info exists, even when refund_code is
            // empty and refunds stays empty.
            if (coinHistoriesResponseBody.refundInfo != null){
                isRefunding = true;
                if(!TextUtils.isEmpty(coinHistoriesResponseBody.refundInfo.refundCode)){
                    //最初に自身の有償コインを格納
                    int refundCoin = payCoin+payGiftCoin;
                    //SHST01Iアプリも返金待ちだった時はそのコインも追加
                    if(coinHistoriesResponseBody.refundInfo.currentForOtherApps != null &&
                            coinHistoriesResponseBody.refundInfo.currentForOtherApps.coinInfo != null) {
                        // Example: payCoin 300 and payGiftCoin 50 here, plus payCoin 100 and
                        // payGiftCoin 0 on the SHST01I entry, give a refundCoin of 450 under this
                        // user's refund code.
                        refundCoin +=coinHistoriesResponseBody.refundInfo.currentForOtherApps.coinInfo.payCoin + coinHistoriesResponseBody.refundInfo.currentForOtherApps.coinInfo.payGiftCoin;
                    }
                    // A zero total adds no entry, for example when the user holds only free coins.
                    // The list can therefore be empty while isRefunding is true.
                    if(refundCoin>0){
                        refunds.add(new CoinInfo.RefundInfo(coinHistoriesResponseBody.refundInfo.refundCode, refundCoin));
                    }
                    //全ユーザのコイン返金待ち情報を格納
                    if(coinHistoriesResponseBody.refundInfo.refundInfoForUsers != null){
                        // Each other user's entry needs both a non-empty refund code and a current
                        // block, and it counts only pay_coin plus pay_gift_coin. Totals of zero or
                        // less are dropped.
                        for(RefundInfoForUser refundInfoForUser : coinHistoriesResponseBody.refundInfo.refundInfoForUsers){
                            String refundCodeTemp = refundInfoForUser.refundCode;
                            CoinInfoBody coinInfoTemp = refundInfoForUser.current;
                            if(!TextUtils.isEmpty(refundCodeTemp) && coinInfoTemp != null){
                                int coinTemp = coinInfoTemp.payCoin+coinInfoTemp.payGiftCoin;
                                if(coinTemp>0){
                                    refunds.add(new CoinInfo.RefundInfo(refundCodeTemp, coinTemp));
                                }
                            }
                        }
                    }
                }
            }

            // Argument order must match the CoinInfo constructor: recoveryCoin sits between
            // logMenuBonusCoin and payGiftCoin, and the refund flag and list come last.
            coinHistoriesResponseBody.coinInfo = new CoinInfo(payCoin, freeBonusCoin, freeAdCoin,
                payBonusCoin, payLogBonusCoin, gameFirstBonusCoin, gameSecondBonusCoin,
                logMenuBonusCoin, recoveryCoin, payGiftCoin, rewardVideoAdCoin, workMedalInfos,isRefunding,refunds);
        }
    }

    /**
     * Holds recovery_coin_infos.current, which buildCoinInfo copies into CoinInfo as recoveryCoin.
     */
    public class RecoveryCoinInfoBody {
        @SerializedName("current")
        public int current;
        public int getCurrent() { return current; }
    }

    /**
     * Balance counters as sent by the server, one int per coin kind; a key missing from the JSON
     * leaves its counter at 0. The same shape is reused for the user's own balance, the SHST01I
     * balance and each refund user's balance.
     */
    public class CoinInfoBody {
        @SerializedName("pay_coin")
        public int payCoin;
        @SerializedName("free_bonus_coin")
        public int freeBonusCoin;
        @SerializedName("free_ad_coin")
        public int freeAdCoin;
        @SerializedName("pay_bonus_coin")
        public int payBonusCoin;
        @SerializedName("pay_log_bonus_coin")
        public int payLogBonusCoin;
        @SerializedName("game_first_bonus_coin")
        public int gameFirstBonusCoin;
        @SerializedName("game_second_bonus_coin")
        public int gameSecondBonusCoin;
        @SerializedName("log_menu_bonus_coin")
        public int logMenuBonusCoin;
        @SerializedName("pay_gift_coin")
        public int payGiftCoin; // ギフトコイン
        @SerializedName("reward_video_ad_coin")
        public int rewardVideoAdCoin;

        public int getPayBonusCoin() { return payBonusCoin; }
        public int getPayCoin() { return payCoin; }
        public int getFreeBonusCoin() { return freeBonusCoin; }
        public int getFreeAdCoin() { return freeAdCoin; }
        public int getGameSecondBonusCoin() { return gameSecondBonusCoin; }
        public int getPayLogBonusCoin() { return payLogBonusCoin; }
        public int getLogMenuBonusCoin() { return logMenuBonusCoin; }
        public int getPayGiftCoin() {return payGiftCoin;}
        public int getRewardVideoAdCoin() {return rewardVideoAdCoin;}
        public int getGameFirstBonusCoin() { return gameFirstBonusCoin; }
    }

    /** 返金待ち表示用パース後クラス*/
    public class RefundInfoBody{
        /**
         * An empty or missing refund_code makes buildCoinInfo skip every refund amount, including
         * those listed for other users.
         */
        @SerializedName("refund_code")
        public String refundCode;
        /**
         * Optional; when present, its SHST01I paid coins are added to this user's refund total.
         */
        @SerializedName("current_for_other_apps")
        public CurrentForOtherApps currentForOtherApps;
        @SerializedName("refund_info_for_users")
        public List<RefundInfoForUser> refundInfoForUsers;
    }


    /** 全ユーザの返金待ち情報パース用クラス*/
    public class RefundInfoForUser{
        /**
         * buildCoinInfo skips any entry that lacks either refund_code or current.
         */
        @SerializedName("refund_code")
        public String refundCode;
        @SerializedName("current")
        public CoinInfoBody current;
    }

    /**
     * One work-bound medal from work_coin_infos, copied field by field into
     * CoinInfo.WorkMedalInfo.
     */
    private static class WorkMedalInfoBody {
        @SerializedName("id_token")
        public String idToken;
        @SerializedName("coin_type")
        public String coinType;
        @SerializedName("amount")
        public int amount;
        @SerializedName("work")
        public WorkMedalInfoWorkBody work;
        /**
         * Kept as the raw string from the JSON; nothing here parses it as a date.
         */
        @SerializedName("next_recovery_time")
        public String nextRecoveryTime;
    }

    private static class WorkMedalInfoWorkBody {
        @SerializedName("work_id_token")
        public String workIdToken;
        @SerializedName("title")
        public String title;
    }

    /**
     * Reply to the already-achieves query; a missing key parses as false.
     */
    private class AlreadyAchievesResponseBody {
        @SerializedName("already_achieves")
        public boolean alreadyAchieves;
    }

    /**
     * One page of user event histories. GetCustomEventHistoriesTask passes total_entries to its
     * listener as both totalEntries and entryCount.
     */
    private class UserEventHistoriesBody {
        @SerializedName("total_entries")
        public int totalEntries;
        @SerializedName("user_event_histories")
        public List<CoinUserEventHistory> userEventHistories;

        public int getTotalEntries() {
            return totalEntries;
        }
        public List<CoinUserEventHistory> getUserEventHistories() {
            return userEventHistories;
        }
    }

    /**
     * Shared by the login-bonus, reading-completion and custom-event tasks. coinInfo and histories
     * are null whenever the result is not RESULT_OK.
     */
    public interface NotificationForBonusCoinListener {
        void onBonusCoin(CoinManagerResponse response, CoinInfo coinInfo, List<CoinHistory> histories);
    }

    public interface NotificationForAlreadyAchievesListener {
        void onAlreadyAchieves(CoinManagerResponse response, boolean alreadyAchieves);
    }

    /**
     * entryCount carries the same number as totalEntries, because the task sets both from
     * total_entries.
     */
    public interface GetCustomEventHistoriesListener {
        void onCustomEventHistories(CoinManagerResponse response, int totalEntries, int entryCount, List<CoinUserEventHistory> histories);
    }

    /**
     * billingSkuDetails is null whenever the response result is not RESULT_OK.
     */
    public interface GetCoinProductInfoListener {
        void onProductInfo(CoinManagerResponse response, List<BillingSkuDetail> billingSkuDetails);
    }

    /**
     * Last product list received from the server; getCoinProductInfo reuses it when it is
     * non-empty. querySkuDetails removes entries without a product id from this same list.
     */
    private class CoinProductInfoCache {
        public final List<StoreCoinProductInfo> products;

        public CoinProductInfoCache(List<StoreCoinProductInfo> products) {
            this.products = products;
        }
    }

    /**
     * products is null on every failure; on success it is the list parsed from the server reply.
     */
    public interface GetStoreCoinProductInfoListener {
        void onStoreProductInfo(CoinManagerResponse response, List<StoreCoinProductInfo> products);
    }

    public enum AdRewardCoinHistoriesResult {
        RESULT_OK, // 成功
        RESULT_ALREADY_GET_COIN_TODAY, // 本日すでにコインを取得済み
        RESULT_RESOURCE_NOT_FOUND, // リソースが存在しない
        RESULT_FAILED_OFFLINE, // オフライン
        RESULT_FAILED_PARSE_ERROR, // 取得したデータの解析に失敗
        RESULT_FAILED_HTTP_ERROR, // サーバとの通信に失敗
    }

    public static class AdRewardCoinHistoriesResponse {

        public AdRewardCoinHistoriesResponse(AdRewardCoinHistoriesResult result, int code) {
        }
    }

    /**
     * histories is null whenever the task did not parse a body, including the path where
     * re-authentication fails.
     */
    public interface GetAdRewardHistoriesListener {
        void onAdRewardHistories(AdRewardCoinHistoriesResponse response, AdRewardHistories histories);
    }

    /**
     * coinInfo and histories are null whenever the result is not RESULT_OK; on success coinInfo
     * may still be null if the reply had no current block.
     */
    public interface GetCoinHistoriesListener {
        void onCoinHistories(CoinManagerResponse response, CoinInfo coinInfo, List<CoinHistory> histories);
    }

    /**
     * The single purchase in progress. While the manager's purchaseInfo field is non-null,
     * purchaseCoinProduct2 refuses new purchases; finishPurchase clears it once the listener has
     * been told the outcome.
     */
    private class PurchaseInfo {
        public final BillingSkuDetail skuDetail;
        public final PurchaseCoinProductListener listener;
        /**
         * The restore branches in billingObserver and finishRestore act only when this is
         * non-null.
         */
        public RestoreInfo restoreInfo = null;

        public PurchaseInfo(BillingSkuDetail skuDetail, PurchaseCoinProductListener listener) {
            this.skuDetail = skuDetail;
            this.listener = listener;
        }

        public PurchaseCoinProductListener getListener() {
            return listener;
        }

        public RestoreInfo getRestoreInfo() { return restoreInfo; }

        public BillingSkuDetail getSkuDetail() { return skuDetail;}
    }

    /**
     * Carries a billing result code, which finishRestore maps through toPurchaseResult.
     */
    private class RestoreInfo {
        public int code;

        public int getCode() {
            return code;
        }
    }

    public enum PurchaseProductResult {
        RESULT_OK, // 成功
        RESULT_FAILED, // 失敗
        RESULT_FAILED_OFFLINE, // オフライン
        RESULT_FAILED_ALREADY_RUNNING_PURCHASE_PROCESS, // すでに課金処理が動作中
        RESULT_FAILED_PURCHASE, // 購入エラー
        RESULT_FAILED_VERIFY, // ベリファイエラー
        RESULT_FAILED_CONSUME, // 購入成功、消費エラー
        RESULT_CANCEL, // キャンセル
        RESULT_FAILED_UNAVAILABLE; // 現在ご購入や復元できません
    }

    /**
     * message carries the purchase payload on success and is null on every other path in this
     * class.
     */
    public interface PurchaseCoinProductListener {
        void onPurchaseResult(PurchaseProductResult result, String message);
    }

    /**
     * Pairs a coarse CoinManagerResult with the raw code of the call. That code is the server
     * result code, -1 when offline or when re-authentication failed, or 0 when the answer came
     * from cache.
     */
    public static class CoinManagerResponse {
        public final CoinManagerResult result;
        public final int                      code;

        public CoinManagerResponse(CoinManagerResult result, int code) {
            this.result = result;
            this.code   = code;
        }

        /**
         * リクエストの結果
         * @return 結果
         */
        public CoinManagerResult getResult() {
            return result;
        }

        /**
         * リクエストの結果のコード
         * @return コード
         */
        public int getCode() {
            return code;
        }
    }

    public enum CoinManagerResult {
        RESULT_OK,                                       // 成功
        RESULT_FAILED_OFFLINE,                           // オフライン
        RESULT_FAILED_HTTP_ERROR,                        // リクエストエラー
        RESULT_FAILED_PARSE_ERROR,                       // パースエラー
        RESULT_FAILED_BILLING_SERVICE_API_ERROR,         // 課金APIエラー
        RESULT_FAILED_ALREADY_RUNNING_PROCESS;           // 既に動作中の処理があるためリクエスト不能
    }

    /**
     * coinInfo is null on any failure, and it can also be null together with RESULT_OK.
     */
    public interface GetCoinInfoListener {
        void onCoinInfo(CoinManagerResponse response, CoinInfo coinInfo);
    }

    /**
     * timestamp is the epoch time in milliseconds of the last successful fetch. A value of -1
     * marks an empty cache: now minus -1 always exceeds the ten-minute window, so the first lookup
     * always misses.
     */
    private class CoinInfoCache {
        public final long     timestamp;
        public final CoinInfo coinInfo;

        public CoinInfoCache(long timestamp, CoinInfo coinInfo) {
            this.timestamp = timestamp;
            this.coinInfo  = coinInfo;
        }
    }

    /**
     * Same scheme as CoinInfoCache, but for reward info. It is replaced only when the server reply
     * contains a CaReward block.
     */
    private class RewardInfoCache {
        public final long       timestamp;
        public final RewardInfo rewardInfo;

        public RewardInfoCache(long timestamp, RewardInfo rewardInfo) {
            this.timestamp = timestamp;
            this.rewardInfo = rewardInfo;
        }
    }

    /**
     * rewardInfo can be null together with RESULT_OK when the reply lacked an ad or CaReward
     * block.
     */
    public interface GetRewardInfoListener {
        void onRewardInfo(CoinManagerResponse response, RewardInfo rewardInfo);
    }

    /**
     * Counter exposed through resetRetryCount, incrementRetryCount and getRetryCount; it is
     * separate from the per-task counters used for re-authentication.
     */
    public int                    retryCount     = 0;
    /**
     * Volatile so that a cache replaced on an AsyncTask worker thread is seen by getCoinInfo on
     * the main thread. The whole object is swapped rather than mutated, so timestamp and coinInfo
     * always belong together.
     */
    public volatile CoinInfoCache coinInfoCache  = new CoinInfoCache(-1L, null);
    /**
     * Starts with a null list, which getCoinProductInfo treats as empty, so the first request
     * loads products from the server.
     */
    public volatile CoinProductInfoCache productInfoCache = new CoinProductInfoCache(null);
    /**
     * The balance fetch currently in flight, or null. It is read and written under the CoinManager
     * lock, so concurrent callers of loadCoinInfoFromServer join the same task.
     */
    public GetCoinInfoFromServerTask coinInfoTask                 = null;
    /**
     * Used to post cached results and dialogs onto the main thread.
     */
    public final Handler                     mainHandler          = new Handler(Looper.getMainLooper());
    public final MGAccountManager            accountManager;
    /**
     * Configured with the ISO date pattern from DateUtils so that Date fields in history replies
     * parse. parseCoinProducts uses its own default Gson instead.
     */
    public final Gson                        gson                 = new GsonBuilder().setDateFormat(DateUtils.isoFormat.toPattern()).create();
    public final String userId;
    public final MedalRecoveryCheckManager medalRecoveryCheckManager;

    // 表示に使うActivityを管理するための配列。
    // 配列の先頭ほど、表示に使用するActivityとして優先される。
    public final ArrayList<Activity> activities  = new ArrayList<>();
    // 表示に使うActivityの参照を保存する。nullでないなら優先して表示に使用する
    public MainActivity              mainActivity = null;

    /**
     * Starts expired (timestamp -1), so the first getRewardInfo call fetches from the server.
     */
    public volatile RewardInfoCache rewardInfoCache = new RewardInfoCache(-1L, null);
    /**
     * Reward-info fetch in flight, or null; coalesced the same way as coinInfoTask.
     */
    public GetRewardInfoFromServerTask rewardInfoTask = null;
    /**
     * Set by showAnyRewardWall from its query string and read later, inside its reward-info
     * callback.
     */
    public List<String> queryParams = null;

    /**
     * Delivers purchase results to billingObserver, and launches purchase flows and SKU queries.
     */
    public final BillingManager billingManager;
    /**
     * Guarded by the CoinManager lock in the observer, in purchaseCoinProduct2 and in
     * finishPurchase.
     */
    public PurchaseInfo         purchaseInfo = null;

    // 結果を処理するObserver
    public final Observer billingObserver = new Observer() {
        // Receives each BillingPurchaseResult from billingManager and settles the pending purchase
        // according to errorCode. Codes not listed fall through to default and change nothing.
        // Every branch that reads or clears purchaseInfo does so under the CoinManager lock.
        @Override
        public void update(Observable observable, Object o) {
            BillingPurchaseResult result = (BillingPurchaseResult) o;
            switch (result.errorCode) {
                case 4: // 成功
                    synchronized (CoinManager.this) {
                        if (purchaseInfo == null) {
                            return;
                        }
                        // Matches the billing result against the product of the pending purchase.
                        // If no entry matches, the method returns and the purchase stays pending
                        // until another result arrives.
                        String token = purchaseInfo.getSkuDetail().getSku();
                        BillingPurchaseResult.PurchasedData data = findPurchasedData( result, token);
                        if (data == null) {
                            return;
                        }

                        int state = data.purchaseState;
                        BillingConsts.PurchaseState[] states = BillingConsts.PurchaseState.values();
                        // Maps the numeric purchase state to the enum by ordinal. An index outside
                        // the enum, such as -1 or a value past the last constant, is treated as
                        // CANCELED.
                        BillingConsts.PurchaseState purchaseState = state >= 0 && state < states.length
                                ? states[state] : BillingConsts.PurchaseState.CANCELED;
                        // 先頭の状態以外はキャンセル扱い
                        if (purchaseState.ordinal() != 0) {
                            finishPurchase(PurchaseProductResult.RESULT_CANCEL, null);
                            return;
                        }
                        // Success path: finishPurchase refreshes the balance before calling the
                        // listener, and it passes the purchase payload as the message.
                        finishPurchase(PurchaseProductResult.RESULT_OK, data.payload);
                    }
                    break;

                // No pending-purchase check is needed here, because finishPurchase returns early
                // when purchaseInfo is null.
                case 5: { // ユーザーキャンセル
                    synchronized (CoinManager.this) {
                        finishPurchase(PurchaseProductResult.RESULT_CANCEL, null);
                    }
                }
                break;

                case 106: { // 現在ご購入や復元できません
                    synchronized (CoinManager.this) {
                        finishPurchase(PurchaseProductResult.RESULT_FAILED_UNAVAILABLE, null);
                    }
                }
                break;

                // For these error codes the offline check and the missing-activity check come
                // first, so the listener gets RESULT_FAILED_OFFLINE or RESULT_FAILED before the
                // code itself is mapped. Only after both checks pass does toPurchaseResult turn
                // 105, 109 and 114 into their own results.
                case 105:
                case 109:
                case 114: { // 購入エラー
                    synchronized (CoinManager.this) {
                        if (purchaseInfo == null) {
                            return;
                        }

                        // オフラインの確認
                        if (MGConnectionManager.isNetworkOffline()) {
                            Log.e("PUBLIS", "CoinManager::mBillingManagerObserver$update() offline");
                            finishPurchase(PurchaseProductResult.RESULT_FAILED_OFFLINE, null);
                            return;
                        }

                        if (getCurrentActivity() == null) {
                            Log.e("PUBLIS", "CoinManager::mBillingManagerObserver$update() activity is null");
                            finishPurchase(PurchaseProductResult.RESULT_FAILED, null);
                            return;
                        }

                        finishPurchase(toPurchaseResult(result.errorCode), null);
                    }
                }
                break;

                // finishRestore takes the lock itself, and it does nothing unless restore info is
                // attached to the pending purchase.
                case 6:
                case 12:
                    finishRestore();
                    break;

                case 107:
                case 113:  { // 復元のメッセージを表示
                    synchronized (CoinManager.this) {
                        if (purchaseInfo == null) {
                            return;
                        }

                        if (purchaseInfo.getRestoreInfo() == null) {
                            return;
                        }

                        // The message is built on this thread, but the dialog is shown from
                        // mainHandler. With no current activity the message is null.
                        String message = buildRestoreMessage(getCurrentActivity(), result.errorCode, purchaseInfo.getSkuDetail());

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                billingManager.showResultDialog(result.errorCode, message);
                            }
                        });

                        // finishRestore runs immediately, without waiting for the posted dialog to
                        // appear.
                        finishRestore();
                    }
                }
                break;

                default: break;
            }
        }
    };

    /**
     * Registers billingObserver with the billing manager first, so every purchase result from then
     * on is routed to this instance. The medal recovery manager is then given this instance.
     */
    public CoinManager(BillingManager billingManager, MGAccountManager accountManager, String userId) {
        this.billingManager = billingManager;
        // Observerを設定
        billingManager.addObserver(billingObserver);

        this.accountManager = accountManager;
        this.userId = userId;
        medalRecoveryCheckManager = new MedalRecoveryCheckManager(this);
    }

    /**
     * Fetches the balance through the coin-histories endpoint with no paging and a sinceId of "0",
     * then refreshes coinInfoCache. Several callers share one instance: loadCoinInfoFromServer
     * appends to listeners while the task runs, and notifyListeners drains them.
     */
    private class GetCoinInfoFromServerTask extends AsyncTask<Void, Void, Integer> {

        public CoinManagerResult result;
        public CoinInfo          coinInfo;
        public int               retryCount = 0;
        public final List<GetCoinInfoListener> listeners = new ArrayList<>();

        public GetCoinInfoFromServerTask(GetCoinInfoListener listener) {
            listeners.add(listener);
        }

        /**
         * Used for re-authentication retries: it copies the listener list of the failed task and
         * carries the raised retry count.
         */
        public GetCoinInfoFromServerTask(int retryCount, List<GetCoinInfoListener> listeners) {
            this.retryCount = retryCount;
            this.listeners.addAll(listeners);
        }

        @Override
        public Integer doInBackground(Void... voids) {
            // Lowers the worker thread's priority so that background fetches compete less with the
            // UI thread.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            // オフラインの確認
            if (MGConnectionManager.isNetworkOffline()) {
                result   = CoinManagerResult.RESULT_FAILED_OFFLINE;
                coinInfo = null;
                return -1;
            }

            MGConnectionManager.MGResponse res = MGConnectionManager.requestCoinHistories(SLIM_CONFIG.productCode, "3.5.5", userId, null, null, "0");
            // A null response is replaced by an empty MGResponse, so the code below never
            // dereferences null.
            if (res == null) {
                res = new MGConnectionManager.MGResponse();
            }
            int httpStatusCode = MGConnectionManager.getResultCode(res.statusCode);
            // 0 is the success code from getResultCode. Any other value, including -5 for an
            // authentication error, is reported as RESULT_FAILED_HTTP_ERROR with that code.
            if (httpStatusCode == 0) {
                // JSONデータを解析
                CoinHistoriesResponseBody coinHistoriesResponseBody = parseCoinHistories(res.body);
                if (coinHistoriesResponseBody == null) {
                    result   = CoinManagerResult.RESULT_FAILED_PARSE_ERROR;
                    coinInfo = null;
                    return httpStatusCode;
                }

                result   = CoinManagerResult.RESULT_OK;
                // May be null when the reply had no current block. Even then it is cached with a
                // fresh timestamp and reported as RESULT_OK.
                coinInfo = coinHistoriesResponseBody.coinInfo;

                // Karteへコイン情報を送信
                Activity activity = getCurrentActivity();
                CoinInfo prevCoinInfo = coinInfoCache.coinInfo;
                CoinUtils.sendCoinInfoToKarte(activity, coinInfo);

                // キャッシュ時間の更新
                coinInfoCache = new CoinInfoCache(System.currentTimeMillis(), coinInfo);
            } else {
                result   = CoinManagerResult.RESULT_FAILED_HTTP_ERROR;
                coinInfo = null;
            }

            return httpStatusCode;
        }

        @Override
        public void onPostExecute(Integer code) {
            super.onPostExecute(code);
            // On an authentication error, the task re-authenticates and starts a new task, up to
            // four times. Starting from retryCount 0, retries run at counts 0, 1, 2 and 3; the
            // task created with count 4 falls through and notifies with -5.
            if (code == -5) { // 認証エラー
                if (retryCount <= 3) {
                    retryCount += 1;
                    // The replacement task is built and stored in coinInfoTask inside the lock.
                    // loadCoinInfoFromServer takes the same lock, so any listener it added to the
                    // old task before this point is copied into the new one.
                    accountManager.enqueueAuth(accountManager.getAccount(), accountManager.getPassword(), new MGAccountManager.AccountManagerAuthListener() {
                        @Override
                        public void onResult(boolean succeeded, int statusCode, String message) {
                            if (succeeded) {
                                synchronized (CoinManager.this) {
                                    coinInfoTask = new GetCoinInfoFromServerTask(retryCount, listeners);
                                    coinInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            } else {
                                // When re-authentication fails, listeners get code -1 together
                                // with the HTTP-error result left by doInBackground.
                                notifyListeners(-1);
                            }
                        }

                        @Override
                        public boolean onError(int statusCode, String message) {
                            return false;
                        }
                    });
                    return;
                }
            }

            notifyListeners(code);
        }

        /**
         * Calls each waiting listener once, then clears the list and releases coinInfoTask so that
         * the next load starts a new request. Holding the lock stops loadCoinInfoFromServer from
         * adding a listener to a list that is being discarded.
         */
        public final void notifyListeners(int code) {
            synchronized (CoinManager.this) {
                for (GetCoinInfoListener listener : listeners) {
                    listener.onCoinInfo(new CoinManagerResponse(result, code), coinInfo);
                }
                listeners.clear();
                coinInfoTask = null;
            }
        }
    }

    /**
     * Fetches the reward-wall settings, attaches the device's advertising id and caches the
     * result. It is coalesced through rewardInfoTask in the same way as the balance fetch.
     */
    private class GetRewardInfoFromServerTask extends AsyncTask<Void, Void, Integer> {
        public CoinManagerResult result;
        public RewardInfo        rewardInfo;
        public int               retryCount = 0;
        public final List<GetRewardInfoListener> listeners = new ArrayList<>();

        public GetRewardInfoFromServerTask(GetRewardInfoListener listener) {
            listeners.add(listener);
        }

        public GetRewardInfoFromServerTask(int retryCount, List<GetRewardInfoListener> listeners) {
            this.retryCount = retryCount;
            this.listeners.addAll(listeners);
        }

        @Override
        public Integer doInBackground(Void... voids) {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            // オフラインの確認
            if (MGConnectionManager.isNetworkOffline()) {
                result   = CoinManagerResult.RESULT_FAILED_OFFLINE;
                rewardInfo = null;
                return -1;
            }

            // Reward info comes from its own endpoint and is requested by product code and user
            // id.
            MGConnectionManager.MGResponse res = MGConnectionManager.requestRewardInfo(SLIM_CONFIG.productCode, "3.5.5", userId);
            if (res == null) {
                res = new MGConnectionManager.MGResponse();
            }
            int httpStatusCode = MGConnectionManager.getResultCode(res.statusCode);
            if (httpStatusCode == 0) {
                AdvertisingIdClient.Info adInfo;
                String aId;
                boolean rewardEnabled;
                // AdvertisingIdClient blocks, which is why this call sits in doInBackground. Any
                // exception, including the one from a null current activity, ends the task as an
                // HTTP error with code -1 and leaves the cache untouched.
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getCurrentActivity().getApplicationContext());
                    aId = adInfo.getId();
                    // The stored flag is the limit-ad-tracking setting reported by
                    // AdvertisingIdClient.
                    rewardEnabled = adInfo.isLimitAdTrackingEnabled();
                } catch (Exception e) {
                    Log.e("PUBLIS", "CoinManager::GetRewardInfoFromServerTask could not get the GAID.");
                    e.printStackTrace();
                    result   = CoinManagerResult.RESULT_FAILED_HTTP_ERROR;
                    rewardInfo = null;
                    return -1;
                }

                // JSONデータを解析
                RewardInfo rewardInfoBody = parseRewardInfo(res.body);
                if (rewardInfoBody == null) {
                    result   = CoinManagerResult.RESULT_FAILED_PARSE_ERROR;
                    rewardInfo = null;
                    return httpStatusCode;
                } else if (rewardInfoBody.getAd() == null || rewardInfoBody.getAd().getCaReward() == null) {
                    result   = CoinManagerResult.RESULT_OK;
                    rewardInfo = null;
                    return httpStatusCode;
                }

                result   = CoinManagerResult.RESULT_OK;
                rewardInfo = rewardInfoBody;

                // The advertising id is stored as the label; the reward screens later send it as
                // the dpid query parameter.
                rewardInfo.setLabel(aId);
                rewardInfo.setRewardEnabled(rewardEnabled);

                // キャッシュ時間の更新
                rewardInfoCache = new RewardInfoCache(System.currentTimeMillis(), rewardInfo);
            } else {
                result   = CoinManagerResult.RESULT_FAILED_HTTP_ERROR;
                rewardInfo = null;
            }

            return httpStatusCode;
        }

        @Override
        public void onPostExecute(Integer code) {
            super.onPostExecute(code);
            // Same re-authentication scheme as the balance fetch: up to four retries, after which
            // listeners get -5.
            if (code == -5) { // 認証エラー
                if (retryCount <= 3) {
                    retryCount += 1;
                    accountManager.enqueueAuth(accountManager.getAccount(), accountManager.getPassword(), new MGAccountManager.AccountManagerAuthListener() {
                        @Override
                        public void onResult(boolean succeeded, int statusCode, String message) {
                            if (succeeded) {
                                synchronized (CoinManager.this) {
                                    rewardInfoTask = new GetRewardInfoFromServerTask(retryCount, listeners);
                                    rewardInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            } else {
                                notifyListeners(-1);
                            }
                        }

                        @Override
                        public boolean onError(int statusCode, String message) {
                            return false;
                        }
                    });
                    return;
                }
            }

            notifyListeners(code);
        }

        /**
         * Drains the listeners and clears rewardInfoTask under the lock, in the same way as
         * GetCoinInfoFromServerTask.notifyListeners.
         */
        public final void notifyListeners(int code) {
            synchronized (CoinManager.this) {
                for (GetRewardInfoListener listener : listeners) {
                    listener.onRewardInfo(new CoinManagerResponse(result, code), rewardInfo);
                }
                listeners.clear();
                rewardInfoTask = null;
            }
        }
    }

    /**
     * One-off history query. Unlike the balance fetch it is not coalesced, so every
     * getCoinHistories call makes its own request. It also refreshes coinInfoCache from the
     * balance in the reply.
     */
    private class GetCoinHistoriesTask extends AsyncTask<Void, Void, Integer> {
        public CoinManagerResult result;
        public CoinInfo          coinInfo;
        public int               retryCount = 0;
        public final Integer     offset;
        public final Integer     limit;
        public final Integer     sinceId;
        public final GetCoinHistoriesListener listener;
        public List<CoinHistory> histories;

        public GetCoinHistoriesTask(Integer offset, Integer limit, Integer sinceId, GetCoinHistoriesListener listener) {
            this.offset = offset;
            this.limit = limit;
            this.sinceId = sinceId;
            this.listener = listener;
        }

        public GetCoinHistoriesTask(int retryCount, Integer offset, Integer limit, Integer sinceId, GetCoinHistoriesListener listener) {
            this.retryCount = retryCount;
            this.offset = offset;
            this.limit = limit;
            this.sinceId = sinceId;
            this.listener = listener;
        }

        @Override
        public Integer doInBackground(Void... voids) {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            // オフラインの確認
            if (MGConnectionManager.isNetworkOffline()) {
                result  = CoinManagerResult.RESULT_FAILED_OFFLINE;
                coinInfo    = null;
                histories   = null;
                return -1;
            }

            // Each null paging argument stays null instead of becoming the text "null", which
            // String.valueOf would produce for a null object.
            MGConnectionManager.MGResponse res = MGConnectionManager.requestCoinHistories(
                SLIM_CONFIG.productCode,
                "3.5.5",
                userId,
                offset == null ? null : String.valueOf(offset),
                limit == null ? null : String.valueOf(limit),
                sinceId == null ? null : String.valueOf(sinceId)
            );
            if (res == null) {
                res = new MGConnectionManager.MGResponse();
            }
            int httpStatusCode = MGConnectionManager.getResultCode(res.statusCode);
            if (httpStatusCode == 0) {
                // JSONデータを解析
                CoinHistoriesResponseBody coinHistoriesResponseBody = parseCoinHistories(res.body);
                if (coinHistoriesResponseBody == null) {
                    result   = CoinManagerResult.RESULT_FAILED_PARSE_ERROR;
                    coinInfo = null;
                    histories = null;
                    return httpStatusCode;
                }

                result   = CoinManagerResult.RESULT_OK;
                coinInfo = coinHistoriesResponseBody.coinInfo;
                histories = coinHistoriesResponseBody.history;

                // Karteへコイン情報を送信
                Activity activity = getCurrentActivity();
                CoinInfo prevCoinInfo = coinInfoCache.coinInfo;
                CoinUtils.sendCoinInfoToKarte(activity, coinInfo);

                // キャッシュ時間の更新
                coinInfoCache = new CoinInfoCache(System.currentTimeMillis(), coinInfo);
            } else {
                result   = CoinManagerResult.RESULT_FAILED_HTTP_ERROR;
                coinInfo = null;
                histories = null;
            }

            return httpStatusCode;
        }

        @Override
        public void onPostExecute(Integer code) {
            super.onPostExecute(code);
            // Results are cleared before re-authenticating, so a failed re-authentication reports
            // a null balance and null histories. The same four-retry limit applies.
            if (code == -5) { // 認証エラー
                if (retryCount <= 3) {
                    coinInfo = null;
                    histories = null;
                    retryCount += 1;
                    accountManager.enqueueAuth(accountManager.getAccount(), accountManager.getPassword(), new MGAccountManager.AccountManagerAuthListener() {
                        @Override
                        public void onResult(boolean succeeded, int statusCode, String message) {
                            if (succeeded) {
                                // The retry carries the same offset, limit, sinceId and listener,
                                // so the caller is answered by the last task in the chain.
                                new GetCoinHistoriesTask(retryCount, offset, limit, sinceId, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                if (listener != null) {
                                    listener.onCoinHistories(new CoinManagerResponse(result, -1), coinInfo, histories);
                                }
                            }
                        }

                        @Override
                        public boolean onError(int statusCode, String message) {
                            return false;
                        }
                    });
                    return;
                }
            }

            if (listener != null) {
                listener.onCoinHistories(new CoinManagerResponse(result, code), coinInfo, histories);
            }
        }
    }

    /**
     * Queries ad-reward history for a date range and a page token. Unlike the other tasks, it
     * gives two server codes results of their own and sends no user id.
     */
    private class GetAdRewardHistoriesTask extends AsyncTask<Void, Void, Integer> {
        public AdRewardCoinHistoriesResult result;
        public AdRewardHistories histories;
        public int               retryCount = 0;
        public String startDate;
        public String endDate;
        public String pageToken;
        public GetAdRewardHistoriesListener listener;

        public GetAdRewardHistoriesTask(String startDate, String endDate, String pageToken, int retryCount, GetAdRewardHistoriesListener listener) {
            this.startDate = startDate;
            this.endDate = endDate;
            this.pageToken = pageToken;
            this.retryCount = retryCount;
            this.listener = listener;
        }

        @Override
        public Integer doInBackground(Void... voids) {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            // オフラインの確認
            if (MGConnectionManager.isNetworkOffline()) {
                result  = AdRewardCoinHistoriesResult.RESULT_FAILED_OFFLINE;
                histories   = null;
                return -1;
            }

            // startDate, endDate and pageToken go to the request call exactly as given, including
            // null.
            MGConnectionManager.MGResponse res = MGConnectionManager.requestAdRewardHistories(startDate, SLIM_CONFIG.productCode, endDate, pageToken);
            if (res == null) {
                res = new MGConnectionManager.MGResponse();
            }
            int httpStatusCode = MGConnectionManager.getResultCode(res.statusCode);
            if (httpStatusCode == 0) {
                // JSONデータを解析
                histories = parseAdRewardHistories(res.body);
                if (histories == null) {
                    result   = AdRewardCoinHistoriesResult.RESULT_FAILED_PARSE_ERROR;
                    return httpStatusCode;
                }

                result   = AdRewardCoinHistoriesResult.RESULT_OK;
            } else {
                // Only -29 and -39 get results of their own; every other non-zero code is an HTTP
                // error.
                if (httpStatusCode == -29) {
                    result   = AdRewardCoinHistoriesResult.RESULT_ALREADY_GET_COIN_TODAY;
                    histories = null;
                } else if (httpStatusCode == -39) {
                    result   = AdRewardCoinHistoriesResult.RESULT_RESOURCE_NOT_FOUND;
                    histories = null;
                } else {
                    result = AdRewardCoinHistoriesResult.RESULT_FAILED_HTTP_ERROR;
                    histories = null;
                }
            }

            return httpStatusCode;
        }

        @Override
        public void onPostExecute(Integer code) {
            super.onPostExecute(code);
            if (code == -5) { // 認証エラー
                if (retryCount <= 3) {
                    histories = null;
                    retryCount += 1;
                    accountManager.enqueueAuth(accountManager.getAccount(), accountManager.getPassword(), new MGAccountManager.AccountManagerAuthListener() {
                        @Override
                        public void onResult(boolean succeeded, int statusCode, String message) {
                            if (succeeded) {
                                new GetAdRewardHistoriesTask(startDate, endDate, pageToken, retryCount, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                if (listener != null) {
                                    listener.onAdRewardHistories(new AdRewardCoinHistoriesResponse(result, -1), histories);
                                }
                            }
                        }

                        // Unlike the other tasks, this error hook also notifies the listener with
                        // code -1.
                        @Override
                        public boolean onError(int statusCode, String message) {
                            if (listener != null) {
                                listener.onAdRewardHistories(new AdRewardCoinHistoriesResponse(result, -1), histories);
                            }
                            return false;
                        }
                    });
                    return;
                }
            }

            if (listener != null) {
                listener.onAdRewardHistories(new AdRewardCoinHistoriesResponse(result, code), histories);
            }
        }
    }

    /**
     * Fetches one page of a user's event history. The fields are volatile because doInBackground
     * writes them on a worker thread and onPostExecute reads them on the main thread.
     */
    private class GetCustomEventHistoriesTask extends AsyncTask<Void, Void, Integer> {
        public volatile CoinManagerResult result;
        public int               retryCount = 0;
        public final String eventId;
        public final Integer offset;
        public final Integer limit;
        public volatile int totalEntries = 0;
        public volatile int entryCount = 0;
        public volatile List<CoinUserEventHistory> histories = null;
        public final GetCustomEventHistoriesListener listener;

        public GetCustomEventHistoriesTask(int retryCount, String eventId, Integer offset, Integer limit, GetCustomEventHistoriesListener listener) {
            this.retryCount = retryCount;
            this.eventId = eventId;
            this.offset = offset;
            this.limit = limit;
            this.listener = listener;
        }

        @Override
        public Integer doInBackground(Void... voids) {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            // Without a listener, nothing could receive the data, so no request is made.
            if (listener == null) {
                Log.e("PUBLIS",  "CoinManager::GetCustomEventHistoriesTask mListener is null");
                result = CoinManagerResult.RESULT_FAILED_HTTP_ERROR;
                return -1;
            }

            // オフラインの確認
            if (MGConnectionManager.isNetworkOffline()) {
                // Offline is reported as -12 here, not -1 as in the other tasks.
                result  = CoinManagerResult.RESULT_FAILED_OFFLINE;
                return -12;
            }

            MGConnectionManager.MGResponse res = MGConnectionManager.requestUserEventHistories(
                SLIM_CONFIG.productCode,
                userId,
                eventId,
                offset == null ? null : String.valueOf(offset),
                limit == null ? null : String.valueOf(limit)
            );
            if (res == null) {
                res = new MGConnectionManager.MGResponse();
            }
            // Uses getEventResultCode, the event-specific mapping, instead of getResultCode.
            int httpStatusCode = MGConnectionManager.getEventResultCode(res.statusCode);
            if (httpStatusCode != 0) {
                result = CoinManagerResult.RESULT_FAILED_HTTP_ERROR;
                return httpStatusCode;
            }

            // JSONデータを解析
            UserEventHistoriesBody histories = parseUserEventHistories(res.body);
            if (histories == null) {
                result = CoinManagerResult.RESULT_FAILED_PARSE_ERROR;
                return httpStatusCode;
            }

            result = CoinManagerResult.RESULT_OK;
            totalEntries = histories.getTotalEntries();
            // entryCount also receives total_entries, not the size of the returned list.
            entryCount = histories.getTotalEntries();
            this.histories = histories.getUserEventHistories();

            return httpStatusCode;
        }

        @Override
        public void onPostExecute(Integer code) {
            if (listener == null) {
                return;
            }

            if (code == -5) {
                // 認証エラー
                if (retryCount < 3) {
                    retryCount += 1;
                    accountManager.enqueueAuth(accountManager.getAccount(), accountManager.getPassword(), new MGAccountManager.AccountManagerAuthListener() {
                        @Override
                        public void onResult(boolean succeeded, int statusCode, String message) {
                            if (succeeded) {
                                new GetCustomEventHistoriesTask(retryCount, eventId, offset, limit, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                // When re-authentication fails, the code passed on is the auth
                                // call's statusCode, not -1.
                                listener.onCustomEventHistories(new CoinManagerResponse(result, statusCode), totalEntries, entryCount, histories);
                            }
                        }

                        @Override
                        public boolean onError(int statusCode, String message) {
                            return false;
                        }
                    });
                    return;
                }
            }

            listener.onCustomEventHistories(new CoinManagerResponse(result, code), totalEntries, entryCount, histories);
        }
    }

    /**
     * Reports that a custom event, identified by contentId and eventKey, was completed. The server
     * answers with a coin-history body, from which the new balance and histories are taken and the
     * balance cache is refreshed.
     */
    private class NotifyTheCompletionOfCustomEventTask extends AsyncTask<Void, Void, Integer> {
        public CoinManagerResult result;
        public CoinInfo          coinInfo;
        public int               retryCount = 0;
        public final String contentId;
        public final String eventKey;
        public List<CoinHistory> histories;
        public final NotificationForBonusCoinListener listener;

        public NotifyTheCompletionOfCustomEventTask(String contentId, String eventKey, NotificationForBonusCoinListener listener) {
            this.contentId = contentId;
            this.eventKey = eventKey;
            this.listener = listener;
        }

        public NotifyTheCompletionOfCustomEventTask(int retryCount, String contentId, String eventKey, NotificationForBonusCoinListener listener) {
            this.retryCount = retryCount;
            this.contentId = contentId;
            this.eventKey = eventKey;
            this.listener = listener;
        }

        @Override
        public Integer doInBackground(Void... voids) {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            // オフラインの確認
            if (MGConnectionManager.isNetworkOffline()) {
                // When offline, no request is sent, and the listener later gets -1 with null
                // balance and histories.
                result   = CoinManagerResult.RESULT_FAILED_OFFLINE;
                coinInfo = null;
                histories = null;
                return -1;
            }

            MGConnectionManager.MGResponse res = MGConnectionManager.requestCustomEventCompletion(SLIM_CONFIG.productCode,
                "3.5.5", userId, contentId, eventKey);
            if (res == null) {
                res = new MGConnectionManager.MGResponse();
            }
            int httpStatusCode = MGConnectionManager.getResultCode(res.statusCode);
            if (httpStatusCode == 0) {
                // JSONデータを解析
                CoinHistoriesResponseBody coinHistoriesResponseBody = parseCoinHistories(res.body);
                if (coinHistoriesResponseBody == null) {
                    result   = CoinManagerResult.RESULT_FAILED_PARSE_ERROR;
                    coinInfo = null;
                    histories = null;
                    return httpStatusCode;
                }

                result   = CoinManagerResult.RESULT_OK;
                coinInfo = coinHistoriesResponseBody.coinInfo;
                histories = coinHistoriesResponseBody.history;

                // Karteへコイン情報を送信
                Activity activity = getCurrentActivity();
                CoinInfo prevCoinInfo = coinInfoCache.coinInfo;
                CoinUtils.sendCoinInfoToKarte(activity, coinInfo);

                // キャッシュ時間の更新
                coinInfoCache = new CoinInfoCache(System.currentTimeMillis(), coinInfo);
            } else {
                result   = CoinManagerResult.RESULT_FAILED_HTTP_ERROR;
                coinInfo = null;
                histories = null;
            }

            return httpStatusCode;
        }

        @Override
        public void onPostExecute(Integer code) {
            super.onPostExecute(code);
            if (code == -5) { // 認証エラー
                // Same four-retry re-authentication as the balance fetch; the retry keeps
                // contentId, eventKey and the listener.
                if (retryCount <= 3) {
                    retryCount += 1;
                    accountManager.enqueueAuth(accountManager.getAccount(), accountManager.getPassword(), new MGAccountManager.AccountManagerAuthListener() {
                        @Override
                        public void onResult(boolean succeeded, int statusCode, String message) {
                            if (succeeded) {
                                new NotifyTheCompletionOfCustomEventTask(retryCount, contentId, eventKey, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                if (listener != null) {
                                    listener.onBonusCoin(new CoinManagerResponse(result, -1), coinInfo, histories);
                                }
                            }
                        }

                        @Override
                        public boolean onError(int statusCode, String message) {
                            return false;
                        }
                    });
                    return;
                }
            }

            if (listener != null) {
                listener.onBonusCoin(new CoinManagerResponse(result, code), coinInfo, histories);
            }
        }
    }

    /**
     * Asks the server for the continuous-login bonus. The reply is handled like the other bonus
     * tasks, including the balance cache refresh.
     */
    private class NotificationForBonusCoinByContinuousLoginTask extends AsyncTask<Void, Void, Integer> {
        public CoinManagerResult result;
        public CoinInfo          coinInfo;
        public int               retryCount = 0;
        public List<CoinHistory> histories;
        public final NotificationForBonusCoinListener listener;

        public NotificationForBonusCoinByContinuousLoginTask(NotificationForBonusCoinListener listener) {
            this.listener = listener;
        }

        public NotificationForBonusCoinByContinuousLoginTask(int retryCount, NotificationForBonusCoinListener listener) {
            this.retryCount = retryCount;
            this.listener = listener;
        }

        @Override
        public Integer doInBackground(Void... voids) {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            // オフラインの確認
            if (MGConnectionManager.isNetworkOffline()) {
                result   = CoinManagerResult.RESULT_FAILED_OFFLINE;
                coinInfo = null;
                histories = null;
                return -1;
            }

            MGConnectionManager.MGResponse res = MGConnectionManager.requestContinuousLoginBonus(SLIM_CONFIG.productCode, "3.5.5", userId);
            if (res == null) {
                res = new MGConnectionManager.MGResponse();
            }
            int httpStatusCode = MGConnectionManager.getResultCode(res.statusCode);
            if (httpStatusCode == 0) {
                // JSONデータを解析
                CoinHistoriesResponseBody coinHistoriesResponseBody = parseCoinHistories(res.body);
                if (coinHistoriesResponseBody == null) {
                    result   = CoinManagerResult.RESULT_FAILED_PARSE_ERROR;
                    coinInfo = null;
                    histories = null;
                    return httpStatusCode;
                }

                result   = CoinManagerResult.RESULT_OK;
                coinInfo = coinHistoriesResponseBody.coinInfo;
                histories = coinHistoriesResponseBody.history;

                // Karteへコイン情報を送信
                Activity activity = getCurrentActivity();
                CoinInfo prevCoinInfo = coinInfoCache.coinInfo;
                CoinUtils.sendCoinInfoToKarte(activity, coinInfo);

                // キャッシュ時間の更新
                coinInfoCache = new CoinInfoCache(System.currentTimeMillis(), coinInfo);
            } else {
                result   = CoinManagerResult.RESULT_FAILED_HTTP_ERROR;
                coinInfo = null;
                histories = null;
            }

            return httpStatusCode;
        }

        @Override
        public void onPostExecute(Integer code) {
            super.onPostExecute(code);
            if (code == -5) { // 認証エラー
                if (retryCount <= 3) {
                    retryCount += 1;
                    accountManager.enqueueAuth(accountManager.getAccount(), accountManager.getPassword(), new MGAccountManager.AccountManagerAuthListener() {
                        @Override
                        public void onResult(boolean succeeded, int statusCode, String message) {
                            if (succeeded) {
                                new NotificationForBonusCoinByContinuousLoginTask(retryCount, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                if (listener != null) {
                                    listener.onBonusCoin(new CoinManagerResponse(result, -1), coinInfo, histories);
                                }
                            }
                        }

                        @Override
                        public boolean onError(int statusCode, String message) {
                            return false;
                        }
                    });
                    return;
                }
            }

            listener.onBonusCoin(new CoinManagerResponse(result, code), coinInfo, histories);
        }
    }

    /**
     * Reports that the user finished reading contentId, and returns the resulting balance and
     * histories.
     */
    private class NotifyTheCompletionOfReadingContentTask extends AsyncTask<Void, Void, Integer> {
        public CoinManagerResult result;
        public CoinInfo          coinInfo;
        public int               retryCount = 0;
        public final String contentId;
        public List<CoinHistory> histories;
        public final NotificationForBonusCoinListener listener;

        public NotifyTheCompletionOfReadingContentTask(String contentId, NotificationForBonusCoinListener listener) {
            this.contentId = contentId;
            this.listener = listener;
        }

        public NotifyTheCompletionOfReadingContentTask(int retryCount, String contentId, NotificationForBonusCoinListener listener) {
            this.retryCount = retryCount;
            this.contentId = contentId;
            this.listener = listener;
        }

        @Override
        public Integer doInBackground(Void... voids) {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            // オフラインの確認
            if (MGConnectionManager.isNetworkOffline()) {
                result   = CoinManagerResult.RESULT_FAILED_OFFLINE;
                coinInfo = null;
                histories = null;
                return -1;
            }

            MGConnectionManager.MGResponse res = MGConnectionManager.requestReadingContentCompletion(SLIM_CONFIG.productCode, "3.5.5", userId, contentId);
            if (res == null) {
                res = new MGConnectionManager.MGResponse();
            }
            int httpStatusCode = MGConnectionManager.getResultCode(res.statusCode);
            if (httpStatusCode == 0) {
                // JSONデータを解析
                CoinHistoriesResponseBody coinHistoriesResponseBody = parseCoinHistories(res.body);
                if (coinHistoriesResponseBody == null) {
                    result   = CoinManagerResult.RESULT_FAILED_PARSE_ERROR;
                    coinInfo = null;
                    histories = null;
                    return httpStatusCode;
                }

                result   = CoinManagerResult.RESULT_OK;
                coinInfo = coinHistoriesResponseBody.coinInfo;
                histories = coinHistoriesResponseBody.history;

                // Karteへコイン情報を送信
                Activity activity = getCurrentActivity();
                CoinInfo prevCoinInfo = coinInfoCache.coinInfo;
                CoinUtils.sendCoinInfoToKarte(activity, coinInfo);

                // キャッシュ時間の更新
                coinInfoCache = new CoinInfoCache(System.currentTimeMillis(), coinInfo);
            } else {
                result   = CoinManagerResult.RESULT_FAILED_HTTP_ERROR;
                coinInfo = null;
                histories = null;
            }

            return httpStatusCode;
        }

        @Override
        public void onPostExecute(Integer code) {
            super.onPostExecute(code);
            if (code == -5) { // 認証エラー
                if (retryCount <= 3) {
                    retryCount += 1;
                    accountManager.enqueueAuth(accountManager.getAccount(), accountManager.getPassword(), new MGAccountManager.AccountManagerAuthListener() {
                        @Override
                        public void onResult(boolean succeeded, int statusCode, String message) {
                            if (succeeded) {
                                new NotifyTheCompletionOfReadingContentTask(retryCount, contentId, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                if (listener != null) {
                                    listener.onBonusCoin(new CoinManagerResponse(result, -1), coinInfo, histories);
                                }
                            }
                        }

                        @Override
                        public boolean onError(int statusCode, String message) {
                            return false;
                        }
                    });
                    return;
                }
            }

            if (listener != null) {
                listener.onBonusCoin(new CoinManagerResponse(result, code), coinInfo, histories);
            }
        }
    }

    /**
     * Asks whether the achievement for contentId was already recorded. alreadyAchieved stays false
     * on every failure, so callers must check the result before relying on it.
     */
    private class NotifyContentAlreadyAchievesTask extends AsyncTask<Void, Void, Integer> {
        public CoinManagerResult result;
        public int               retryCount = 0;
        public boolean           alreadyAchieved = false;
        public final NotificationForAlreadyAchievesListener listener;
        public final String contentId;

        public NotifyContentAlreadyAchievesTask(int retryCount, String contentId, NotificationForAlreadyAchievesListener listener) {
            this.retryCount = retryCount;
            this.listener = listener;
            this.contentId = contentId;
        }

        @Override
        public Integer doInBackground(Void... voids) {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            // オフラインの確認
            if (MGConnectionManager.isNetworkOffline()) {
                result   = CoinManagerResult.RESULT_FAILED_OFFLINE;
                return -1;
            }

            MGConnectionManager.MGResponse res = MGConnectionManager.requestAlreadyAchieves(SLIM_CONFIG.productCode, "3.5.5", userId, contentId);
            if (res == null) {
                res = new MGConnectionManager.MGResponse();
            }
            int httpStatusCode = MGConnectionManager.getResultCode(res.statusCode);
            if (httpStatusCode == 0) {
                // JSONデータを解析
                AlreadyAchievesResponseBody alreadyAchievesResponseBody = parseAlreadyAchieves(res.body);
                if (alreadyAchievesResponseBody == null) {
                    // A parse failure leaves alreadyAchieved false and sets
                    // RESULT_FAILED_PARSE_ERROR.
                    result   = CoinManagerResult.RESULT_FAILED_PARSE_ERROR;
                } else {
                    result   = CoinManagerResult.RESULT_OK;
                    alreadyAchieved = alreadyAchievesResponseBody.alreadyAchieves;
                }
            } else {
                result   = CoinManagerResult.RESULT_FAILED_HTTP_ERROR;
            }

            return httpStatusCode;
        }

        @Override
        public void onPostExecute(Integer code) {
            super.onPostExecute(code);
            if (code == -5) { // 認証エラー
                // On re-authentication success, the callback returns right after starting the
                // retry, so the listener hears only from the retry.
                if (retryCount <= 3) {
                    retryCount += 1;
                    accountManager.enqueueAuth(accountManager.getAccount(), accountManager.getPassword(), new MGAccountManager.AccountManagerAuthListener() {
                        @Override
                        public void onResult(boolean succeeded, int statusCode, String message) {
                            if (succeeded) {
                                new NotifyContentAlreadyAchievesTask(retryCount, contentId, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                return;
                            }
                            if (listener != null) {
                                listener.onAlreadyAchieves(new CoinManagerResponse(result, -1), alreadyAchieved);
                            }
                        }

                        @Override
                        public boolean onError(int statusCode, String message) {
                            return false;
                        }
                    });
                    return;
                }
            }

            if (listener != null) {
                listener.onAlreadyAchieves(new CoinManagerResponse(result, code), alreadyAchieved);
            }
        }
    }

    /**
     * Parses a coin-history body and derives coinInfo at once, so callers can read coinInfo
     * directly. It returns null for a null body, or when Gson throws a syntax or I/O error; the
     * error is logged rather than rethrown.
     */
    public final CoinHistoriesResponseBody parseCoinHistories(byte[] data) {
        if (data == null) {
            Log.w("PUBLIS", "CoinManager::parseCoinHistoriesResponseBody() byte[] data is null.");
            return null;
        }

        try {
            // InputStreamReader without a charset uses the platform default, which is UTF-8 on
            // Android.
            CoinHistoriesResponseBody coinHistoriesResponseBody = gson.fromJson(new InputStreamReader(new ByteArrayInputStream(data)), CoinHistoriesResponseBody.class);
            CoinHistoriesResponseBody.buildCoinInfo(coinHistoriesResponseBody);
            return coinHistoriesResponseBody;
        } catch (JsonSyntaxException e) {
            Log.e("PUBLIS", "CoinManager::parseCoinHistoriesResponseBody() JsonSyntaxException.");
            e.printStackTrace();
            return null;
        } catch (JsonIOException e2) {
            Log.e("PUBLIS", "CoinManager::parseCoinHistoriesResponseBody() JsonIOException.");
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * Same null-on-failure behaviour as parseCoinHistories, without any post-processing.
     */
    public final AdRewardHistories parseAdRewardHistories(byte[] data) {
        if (data == null) {
            Log.w("PUBLIS", "CoinManager::parseAdRewardHistoriesResponseBody() byte[] data is null.");
            return null;
        }

        try {
            return gson.fromJson(new InputStreamReader(new ByteArrayInputStream(data)), AdRewardHistories.class);
        } catch (JsonSyntaxException e) {
            Log.e("PUBLIS", "CoinManager::parseAdRewardHistoriesResponseBody() JsonSyntaxException.");
            e.printStackTrace();
            return null;
        } catch (JsonIOException e2) {
            Log.e("PUBLIS", "CoinManager::parseAdRewardHistoriesResponseBody() JsonIOException.");
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the RewardInfo as parsed; the task sets the label and the tracking flag afterwards.
     */
    public final RewardInfo parseRewardInfo(byte[] data) {
        if (data == null) {
            Log.w("PUBLIS", "CoinManager::parseGetCoinInfoResponseBody() byte[] data is null.");
            return null;
        }

        try {
            return gson.fromJson(new InputStreamReader(new ByteArrayInputStream(data)), RewardInfo.class);
        } catch (JsonSyntaxException e) {
            Log.e("PUBLIS", "CoinManager::parseGetCoinInfoResponseBody() JsonSyntaxException.");
            e.printStackTrace();
            return null;
        } catch (JsonIOException e2) {
            Log.e("PUBLIS", "CoinManager::parseGetCoinInfoResponseBody() JsonIOException.");
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * Null means a missing or unparseable body, which NotifyContentAlreadyAchievesTask turns into
     * RESULT_FAILED_PARSE_ERROR.
     */
    public final AlreadyAchievesResponseBody parseAlreadyAchieves(byte[] data) {
        if (data == null) {
            Log.w("PUBLIS", "CoinManager::parseAlreadyAchievesResponseBody() byte[] data is null.");
            return null;
        }

        try {
            return gson.fromJson(new InputStreamReader(new ByteArrayInputStream(data)), AlreadyAchievesResponseBody.class);
        } catch (JsonSyntaxException e) {
            Log.e("PUBLIS", "CoinManager::parseAlreadyAchievesResponseBody() JsonSyntaxException.");
            e.printStackTrace();
            return null;
        } catch (JsonIOException e2) {
            Log.e("PUBLIS", "CoinManager::parseAlreadyAchievesResponseBody() JsonIOException.");
            e2.printStackTrace();
            return null;
        }
    }

    public final UserEventHistoriesBody parseUserEventHistories(byte[] data) {
        if (data == null) {
            Log.w("PUBLIS", "CoinManager::parseUserEventHistoriesBody() byte[] data is null.");
            return null;
        }

        try {
            return gson.fromJson(new InputStreamReader(new ByteArrayInputStream(data)), UserEventHistoriesBody.class);
        } catch (JsonSyntaxException e) {
            Log.e("PUBLIS", "CoinManager::parseUserEventHistoriesBody() JsonSyntaxException.");
            e.printStackTrace();
            return null;
        } catch (JsonIOException e2) {
            Log.e("PUBLIS", "CoinManager::parseUserEventHistoriesBody() JsonIOException.");
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * Parses a JSON array of products using a default Gson rather than the date-configured gson
     * field.
     */
    public final List<StoreCoinProductInfo> parseCoinProducts(byte[] data) {
        if (data == null) {
            Log.w("PUBLIS", "CoinManager::parseCoinProducts() byte[] data is null.");
            return null;
        }

        try {
            Gson gson = new Gson();
            // The TypeToken keeps the element type at runtime, so Gson builds StoreCoinProductInfo
            // objects rather than generic maps.
            Type collectionType = new TypeToken<Collection<StoreCoinProductInfo>>(){}.getType();
            return gson.fromJson(new InputStreamReader(new ByteArrayInputStream(data)), collectionType);
        } catch (JsonSyntaxException e) {
            Log.e("PUBLIS", "CoinManager::parseCoinInfo() JsonSyntaxException.");
            e.printStackTrace();
            return null;
        } catch (JsonIOException e2) {
            Log.e("PUBLIS", "CoinManager::parseCoinInfo JsonIOException.");
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the text for the restore dialog. Code 113 gets a fixed rejection string; any other
     * code gets a message formatted with the price number and the coin currency unit. Returns null
     * if context or detail is missing.
     */
    public final String buildRestoreMessage(Context context, int billingResult, BillingSkuDetail detail) {
        if (context == null || detail == null) {
            return null;
        }

        String message;
        if (billingResult != 113) {
            // 価格の文字列から最初の数字部分を取り出す
            String price = detail.getPrice();
            String priceNumber = "";
            if (price != null) {
                // Every character other than a digit or comma becomes a space, and the first
                // non-empty piece is used. Example: "$1,200.00" becomes " 1,200 00", which splits
                // into "", "1,200" and "00", so priceNumber is "1,200". With a null price, or one
                // with no digits, it stays empty.
                for (String part : price.replaceAll("[^0-9,]", " ").split(" ")) {
                    if (part.length() > 0) {
                        priceNumber = part;
                        break;
                    }
                }
            }
            message = String.format(
                    context.getString(R.string.billing_failed_restore_transaction_for_coin),
                    priceNumber,
                    context.getString(R.string.coin_currency_unit)
            );
        } else {
            message = context.getString(R.string.billing_failed_reject_restore_transaction);
        }

        return message;
    }

    /**
     * Returns the first purchased entry whose purchaseToken equals the given string. Returns null
     * when result is null, when the list is null or empty, or when nothing matches.
     */
    public final BillingPurchaseResult.PurchasedData findPurchasedData(BillingPurchaseResult result, String sku) {
        if (result != null) {
            ArrayList<BillingPurchaseResult.PurchasedData> purchasedDataList = result.purchasedDataList;
            if (purchasedDataList != null && !purchasedDataList.isEmpty()) {
                for (BillingPurchaseResult.PurchasedData data : result.purchasedDataList) {
                    String dataSku = data.purchaseToken;
                    if (dataSku == null || !dataSku.equals(sku)) {
                        continue;
                    }
                    return data;
                }
            }
        }
        return null;
    }

    /**
     * Starts a new task on each call; the answer arrives through listener.
     */
    public void notifyBonusCoinByContinuousLogin(NotificationForBonusCoinListener listener) {
        new NotificationForBonusCoinByContinuousLoginTask(listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void notifyCustomEventCompletion(String contentId, String eventKey, NotificationForBonusCoinListener listener) {
        new NotifyTheCompletionOfCustomEventTask(contentId, eventKey, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void notifyReadingContentCompletion(String contentId, NotificationForBonusCoinListener listener) {
        new NotifyTheCompletionOfReadingContentTask(contentId, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // 購入フローを開始する
    synchronized public void purchaseCoinProduct2(BillingSkuDetail skuDetail, PurchaseCoinProductListener listener) {
        // Runs these checks in order under the lock: missing arguments (logged, with no callback),
        // a purchase already pending, offline, and no activity. Only when all pass is purchaseInfo
        // set, and that blocks further purchases until finishPurchase clears it.
        if (skuDetail == null || listener == null) {
            Log.e("PUBLIS", "CoinManager::purchaseCoinProduct some parameters are null");
            return;
        }

        if (purchaseInfo != null) {
            listener.onPurchaseResult(PurchaseProductResult.RESULT_FAILED_ALREADY_RUNNING_PURCHASE_PROCESS, null);
            return;
        }

        // オフラインの確認
        if (MGConnectionManager.isNetworkOffline()) {
            Log.e("PUBLIS", "CoinManager::purchaseCoinProduct() offline");
            listener.onPurchaseResult(PurchaseProductResult.RESULT_FAILED_OFFLINE, null);
            return;
        }

        if (getCurrentActivity() == null) {
            Log.e("PUBLIS", "CoinManager::purchaseCoinProduct() activity is null");
            listener.onPurchaseResult(PurchaseProductResult.RESULT_FAILED, null);
            return;
        }

        purchaseInfo = new PurchaseInfo(skuDetail, listener);
        // Handed to launchPurchaseFlow: the sku as the second field and -1 as the state, with the
        // other fields null.
        BillingPurchaseResult.PurchasedData purchasedData = new BillingPurchaseResult.PurchasedData(
                null,
                skuDetail.getSku(),
                -1,
                null,
                null
        );

        // 購入フローの開始
        billingManager.launchPurchaseFlow(skuDetail.getSkuDetails(), purchasedData);
    }

    /**
     * Runs on a plain low-priority thread rather than an AsyncTask, so the listener is called on
     * that background thread for every outcome. A null listener ends the thread without making a
     * request.
     */
    public void requestStoreCoinProducts(final GetStoreCoinProductInfoListener listener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }

                // オフラインの確認
                if (MGConnectionManager.isNetworkOffline()) {
                    // Offline is reported with code -1 and no products.
                    listener.onStoreProductInfo(new CoinManagerResponse(CoinManagerResult.RESULT_FAILED_OFFLINE, -1), null);
                    return;
                }

                MGConnectionManager.MGResponse res = MGConnectionManager.requestCoinProducts(SLIM_CONFIG.productCode, "3.5.5");
                if (res == null) {
                    res = new MGConnectionManager.MGResponse();
                }
                int httpStatusCode = MGConnectionManager.getResultCode(res.statusCode);
                if (httpStatusCode != 0) {
                    listener.onStoreProductInfo(new CoinManagerResponse(CoinManagerResult.RESULT_FAILED_HTTP_ERROR, httpStatusCode), null);
                    return;
                }

                // JSONデータを解析
                List<StoreCoinProductInfo> data = parseCoinProducts(res.body);
                if (data == null) {
                    listener.onStoreProductInfo(new CoinManagerResponse(CoinManagerResult.RESULT_FAILED_PARSE_ERROR, httpStatusCode), null);
                    return;
                }

                listener.onStoreProductInfo(new CoinManagerResponse(CoinManagerResult.RESULT_OK, httpStatusCode), data);
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Fetches the product list from the server. On success it caches the list before querying SKU
     * details, so later getCoinProductInfo calls can skip the server.
     */
    public void loadCoinProductInfo(final GetCoinProductInfoListener listener) {
        requestStoreCoinProducts(new GetStoreCoinProductInfoListener() {
            @Override
            public void onStoreProductInfo(final CoinManagerResponse response, final List<StoreCoinProductInfo> products) {
                if (listener == null) {
                    return;
                }

                // A failure passes the server response through unchanged, with null details.
                if (response.getResult() != CoinManagerResult.RESULT_OK) {
                    listener.onProductInfo(response, null);
                    return;
                }

                // querySkuDetails then trims products without an id from this cached list itself.
                productInfoCache = new CoinProductInfoCache(products);
                querySkuDetails(response.getCode(), products, listener);
            }
        });
    }

    /**
     * Uses the cached product list when it has entries, and reports code 0 in that case; otherwise
     * it loads from the server. The product cache has no expiry check here.
     */
    public void getCoinProductInfo(GetCoinProductInfoListener listener) {
        List<StoreCoinProductInfo> products = productInfoCache.products;
        if (products != null && products.size() != 0) {
            querySkuDetails(0, products, listener);
        } else {
            loadCoinProductInfo(listener);
        }
    }

    /**
     * Removes products without an id from products itself, which may be the cached list. It then
     * asks the billing manager for details of the remaining products, using lowercased ids.
     */
    public final void querySkuDetails(final int code, final List<StoreCoinProductInfo> products, final GetCoinProductInfoListener listener) {
        List<String> skuList = new ArrayList<>();
        Iterator<StoreCoinProductInfo> itr = products.iterator();
        while(itr.hasNext()) {
            StoreCoinProductInfo info = itr.next();
            String productId = info.getProductId();
            if (productId == null || productId.isEmpty()) {
                itr.remove();
                continue;
            }
            skuList.add(productId.toLowerCase());
        }

        billingManager.querySkuDetails(skuList, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                CoinManagerResult result;
                List<BillingSkuDetail> billingSkuDetails = null;
                // Response code 0 is the billing library's OK. Details are emitted in the order of
                // products, and a product the store did not return is left out. Example: products
                // a, b and c with details only for a and c yield two entries, a then c.
                if (billingResult.getResponseCode() == 0) { // OK
                    result = CoinManagerResult.RESULT_OK;

                    billingSkuDetails = new ArrayList<>();
                    Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
                    // Keys are the SKUs as the store returns them; if a SKU appears twice, the
                    // last entry is kept.
                    for (SkuDetails sd : skuDetailsList) {
                        skuDetailsMap.put(sd.getSku(), sd);
                    }

                    for (StoreCoinProductInfo product : products) {
                        String productId = product.getProductId();
                        if (skuDetailsMap.containsKey(productId)) {
                            billingSkuDetails.add(new BillingSkuDetail(skuDetailsMap.get(productId)));
                        }
                    }
                } else {
                    result = CoinManagerResult.RESULT_FAILED_BILLING_SERVICE_API_ERROR;
                }

                // The listener is called directly from this callback, without posting to
                // mainHandler. code is the one passed in: the store request's result code, or 0
                // when the product list came from cache.
                listener.onProductInfo(new CoinManagerResponse(result, code), billingSkuDetails);
            }
        });
    }

    public void getCoinHistories(Integer offset, Integer limit, Integer sinceId, GetCoinHistoriesListener listener) {
        new GetCoinHistoriesTask(offset, limit, sinceId, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts a reward-info fetch or, if one is already running, adds listener to it, so all
     * waiting callers get the same result.
     */
    synchronized public void loadRewardInfoFromServer(final GetRewardInfoListener listener) {
        if (rewardInfoTask == null) {
            rewardInfoTask = new GetRewardInfoFromServerTask(listener);
            rewardInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            rewardInfoTask.listeners.add(listener);
        }
    }

    public void getRewardInfo(GetRewardInfoListener listener) {
        long now = System.currentTimeMillis();
        // Ten-minute cache: 1000 * 60 * 10 = 600000 ms. A cache written at time t and read at t +
        // 599999 is served from cache; at t + 600001 the server is asked again. A null listener
        // always takes the server path.
        if ((now - rewardInfoCache.timestamp) <= (1000 * 60 * 10) && listener != null) {
            final GetRewardInfoListener finalListener = listener;
            // Handler経由でイベント通知させる
            mainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The cached value is read when the runnable runs, so if a refresh
                            // finishes in between, the listener sees the refreshed value.
                            finalListener.onRewardInfo(new CoinManagerResponse(CoinManagerResult.RESULT_OK, 0), rewardInfoCache.rewardInfo);
                        }
                    }
            );
        } else {
            loadRewardInfoFromServer(listener);
        }
    }

    /**
     * Same coalescing as loadRewardInfoFromServer, applied to coinInfoTask.
     */
    synchronized public void loadCoinInfoFromServer(GetCoinInfoListener listener) {
        if (coinInfoTask == null) {
            coinInfoTask = new GetCoinInfoFromServerTask(listener);
            coinInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            coinInfoTask.listeners.add(listener);
        }
    }

    /**
     * コインの情報を取得する
     * @param listener コールバックリスナー
     */
    public void getCoinInfo(GetCoinInfoListener listener) {
        long now = System.currentTimeMillis();
        // Same ten-minute rule as getRewardInfo. A fresh cache can still hold a null CoinInfo when
        // the last reply had no current block, and that null is delivered with RESULT_OK.
        if ((now - coinInfoCache.timestamp) <= (1000 * 60 * 10) && listener != null) {
            final GetCoinInfoListener finalListener = listener;
            // Handler経由でイベント通知させる
            mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        finalListener.onCoinInfo(new CoinManagerResponse(CoinManagerResult.RESULT_OK, 0), getCachedCoinInfo());
                    }
                }
            );
        } else {
            loadCoinInfoFromServer(listener);
        }
    }

    public CoinInfo getCachedCoinInfo() {
        return coinInfoCache.coinInfo;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Tells its observers that the coin balance may have changed; the cached CoinInfo (or null)
     * is passed as the notification's data.
     */
    public class CoinInfoNotifier extends Observable {
        /**
         * setChanged must come first, because Observable.notifyObservers does nothing while the
         * changed flag is clear.
         */
        public void notifyCoinInfoChanged() {
            setChanged();
            notifyObservers(getCachedCoinInfo());
        }
    }

    public final CoinInfoNotifier coinInfoNotifier = new CoinInfoNotifier();

    public CoinInfoNotifier getCoinInfoNotifier() {
        return coinInfoNotifier;
    }

    /**
     * Setting the timestamp to -1 makes the next getCoinInfo call go to the server.
     */
    public void resetCoinInfoCache() {
        coinInfoCache = new CoinInfoCache(-1L, null);
    }

    public MedalRecoveryCheckManager getMedalRecoveryCheckManager() {
        return medalRecoveryCheckManager;
    }

    public void resetRetryCount() {
        retryCount = 0;
    }

    public void incrementRetryCount() {
        retryCount++;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Opens the wall of the default ad network.
     */
    public void showRewardWall(Activity activity) {
        showRewardWallOfAdNetwork(activity, "cawise");
    }

    /**
     * Fetches reward info, possibly from cache, then opens the wall for the requested network in
     * RewardActivity. Nothing happens if the activity is finishing, and a failed or empty fetch
     * shows a toast.
     */
    public void showRewardWallOfAdNetwork(final Activity activity, final String adNetwork) {
        getRewardInfo(new GetRewardInfoListener() {
            @Override
            public void onRewardInfo(CoinManagerResponse response, RewardInfo rewardInfo) {
                if (activity.isFinishing()) {
                    return;
                }
                if (response != null && response.getResult() == CoinManagerResult.RESULT_OK && rewardInfo != null) {
                    Uri uri;
                    // For the special network value, the URL is built from the site id plus the
                    // identifier, media_id and digest parameters. Every other value uses the
                    // offer-wall URL with user_id, crypt and dpid.
                    if (adNetwork != null && adNetwork.equals("appdriver")) {
                        RewardInfo.Ad.AppDriver driver = rewardInfo.getAd().getAppDriver();
                        uri = Uri.parse(LogHelper.newBuilder("https://dummy_address/").append(driver.getSiteId()).toString()).buildUpon()
                                .appendQueryParameter("identifier", driver.getIdentifier())
                                .appendQueryParameter("media_id", driver.getMediaId()).appendQueryParameter("digest", driver.getDigest())
                                .build();
                    } else {
                        RewardInfo.Ad.CaReward reward = rewardInfo.getAd().getCaReward();
                        String wallUrl = reward.getOfferwallUrl();
                        // Without an offer-wall URL, the method logs and returns without showing a
                        // toast.
                        if (wallUrl == null || wallUrl.isEmpty()) {
                            Log.e("PUBLIS", "CoinManager::onGetRewardInfo() wallUrl is null.");
                            return;
                        }
                        uri = Uri.parse(wallUrl).buildUpon().appendQueryParameter("user_id", reward.getUserId())
                                .appendQueryParameter("crypt", reward.getHashedUserId()).appendQueryParameter("dpid", rewardInfo.getLabel())
                                .build();
                    }
                    startRewardActivityWithAdNetwork(uri.toString(), activity, adNetwork);
                    return;
                }
                Toast.makeText(activity, R.string.MGV_DLG_MSG_HTTPFAILED, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Opens a reward detail page; ad and lp_id are appended only when they are non-empty.
     */
    public void showRewardDetail(final Activity activity, final String ad, final String lpId) {
        getRewardInfo(new GetRewardInfoListener() {
            @Override
            public void onRewardInfo(CoinManagerResponse response, RewardInfo rewardInfo) {
                if (activity.isFinishing()) {
                    return;
                }
                if (response != null && response.getResult() == CoinManagerResult.RESULT_OK && rewardInfo != null) {
                    RewardInfo.Ad.CaReward reward = rewardInfo.getAd().getCaReward();
                    String detailUrl = reward.getDetailUrl();
                    if (detailUrl != null && !detailUrl.isEmpty()) {
                        Uri.Builder builder = Uri.parse(detailUrl).buildUpon().appendQueryParameter("user_id", reward.getUserId())
                                .appendQueryParameter("crypt", reward.getHashedUserId()).appendQueryParameter("dpid", rewardInfo.getLabel());
                        if (ad != null && !ad.isEmpty()) {
                            builder.appendQueryParameter("ad", ad);
                        }
                        if (lpId != null && !lpId.isEmpty()) {
                            builder.appendQueryParameter("lp_id", lpId);
                        }
                        startRewardActivity(builder.build().toString(), activity);
                        return;
                    }
                    Log.e("PUBLIS", "CoinManager::onGetRewardInfo() detailUrl is null.");
                    return;
                }
                Toast.makeText(activity, R.string.MGV_DLG_MSG_HTTPFAILED, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Splits query on '&' and stores the pieces in queryParams before fetching reward info. The
     * callback reads the field, so a second call made before the first callback arrives replaces
     * those pieces.
     */
    public void showAnyRewardWall(final Activity activity, String query) {
        queryParams = new ArrayList<>();
        queryParams.addAll(Arrays.asList(query.split("&")));
        getRewardInfo(new GetRewardInfoListener() {
            @Override
            public void onRewardInfo(CoinManagerResponse response, RewardInfo rewardInfo) {
                if (activity.isFinishing()) {
                    return;
                }
                if (response != null && response.getResult() == CoinManagerResult.RESULT_OK && rewardInfo != null) {
                    RewardInfo.Ad.CaReward reward = rewardInfo.getAd().getCaReward();
                    String anyWallUrl = reward.getAnywallUrl();
                    if (anyWallUrl != null && !anyWallUrl.isEmpty()) {
                        Uri uri = Uri.parse(anyWallUrl).buildUpon().appendQueryParameter("user_id", reward.getUserId())
                                .appendQueryParameter("crypt", reward.getHashedUserId()).appendQueryParameter("dpid", rewardInfo.getLabel())
                                .build();
                        // The extra parameters are appended as raw text after the already-built
                        // URL, so they are not encoded again.
                        StringBuilder builder = new StringBuilder(uri.toString());
                        String targetPhp = null;
                        // target_php以外のクエリをURLに追加する
                        for (String param : queryParams) {
                            if (param.startsWith("target_php")) {
                                targetPhp = param;
                                continue;
                            }
                            builder.append("&");
                            builder.append(param);
                        }
                        if (targetPhp == null) {
                            Log.e("PUBLIS", "CoinManager::target_php is not included in url query.");
                            return;
                        }
                        String[] keyValue = targetPhp.split("=");
                        // Requires exactly one '=' and a non-empty value. "target_php=x" splits
                        // into two parts and passes, while "target_php=" splits into one part and
                        // is rejected.
                        if (keyValue != null && keyValue.length == 2 && !keyValue[1].isEmpty()) {
                            startRewardActivity(builder.toString(), activity);
                            return;
                        }
                        Log.e("PUBLIS", "CoinManager::target_php is incorrect.");
                        return;
                    }
                    Log.e("PUBLIS", "CoinManager::onGetRewardInfo() anyWallUrl is null.");
                    return;
                }
                Toast.makeText(activity, R.string.MGV_DLG_MSG_HTTPFAILED, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void startRewardActivity(String url, Context context) {
        startRewardActivityWithAdNetwork(url, context, "cawise");
    }

    /**
     * Packs viewer options into a Bundle under the "extra" key. The blocked-domain list is added
     * for every network except the special one.
     */
    public void startRewardActivityWithAdNetwork(String url, Context context, String adNetwork) {
        Intent intent = new Intent();
        intent.setClass(context, RewardActivity.class);
        intent.setData(Uri.parse(url));
        Bundle bundle = new Bundle();
        bundle.putBoolean("withoutHeader", true);
        bundle.putBoolean("layerTypeHardware", true);
        if (adNetwork == null || !adNetwork.equals("appdriver")) {
            bundle.putStringArray("invalidLaunchBrowserDomains", CoinConfig.invalidLaunchBrowserDomains.toArray(new String[0]));
        }
        intent.putExtra("extra", bundle);
        context.startActivity(intent);
    }

    /**
     * A subscription item was bought (from the screen named by source): shows the coins it granted
     * over the current screen.
     */
    public void onAutoRenewablePurchased(String source, MGOnlineContentsListItem item) {
        requestShowBuyingSubscriptionBonusDialog(getCurrentActivity(), item);
    }

    /**
     * Acts only on a purchased auto-renewable item. It fetches histories with a sinceId of 50 and,
     * when they arrive, shows a dialog with the coins granted by the subscription plus any
     * over-limit entry for the same transaction.
     */
    public void requestShowBuyingSubscriptionBonusDialog(final Context context, final MGOnlineContentsListItem item) {
        if (item != null && item.isAutoRenewable() && item.isPurchased()) {
            getCoinHistories(null, null, Integer.valueOf(50), new GetCoinHistoriesListener() {
                @Override
                public void onCoinHistories(CoinManagerResponse response, CoinInfo coinInfo, List<CoinHistory> histories) {
                    // A dialog needs a live Activity, so any other context is dropped without a
                    // message.
                    if (!(context instanceof Activity)) {
                        return;
                    }
                    if (((Activity) context).isFinishing()) {
                        return;
                    }
                    if (response == null) {
                        Log.e("PUBLIS", "CoinManager::requestShowBuyingSubscriptionBonusDialog response is null");
                        return;
                    }
                    CoinManagerResult result = response.result;
                    if (result != CoinManagerResult.RESULT_OK) {
                        LogHelper.logWithValue("CoinManager::requestShowBuyingSubscriptionBonusDialog coinManagerResult = ", result,
                                "PUBLIS");
                        return;
                    }
                    CoinHistory history = findSubscriptionHistory(item.contentsId, item.getDate(), histories);
                    if (history == null) {
                        Log.e("PUBLIS",
                                "CoinManager::requestShowBuyingSubscriptionBonusDialog subscription is not applied");
                        return;
                    }
                    // amount is the coin total of the subscription entry's CoinInfo.
                    int amount = history.toCoinInfo().getTotalCoins();
                    CoinHistory overLimitHistory = findOverLimitHistory(history.getTransactionId(), histories);
                    // Example: a subscription grant of 500 coins and an over-limit entry of 100
                    // under the same transaction id give a total of 600. With a total of 0, the
                    // no-coin message is shown instead.
                    int total = amount + (overLimitHistory != null ? overLimitHistory.toCoinInfo().getTotalCoins() : 0);
                    String message = total > 0
                            ? context.getString(R.string.events_get_coin_apply_subscription_message, StringUtils.formatNumber(total))
                            : context.getString(R.string.events_get_coin_completion_non_get_coin_message);
                    String ok = context.getString(R.string.MGV_DLG_LABEL_OK);
                    MGDialogManager.showMessageDialog(context, message, ok, null);
                }
            });
            return;
        }
        Log.e("PUBLIS", "CoinManager::requestShowBuyingSubscriptionBonusDialog item is invalid");
    }

    /**
     * Scans in list order and returns the first APPLY_SUBSCRIPTION entry for contentId whose date
     * is on or after date. Any null argument gives null.
     */
    public final CoinHistory findSubscriptionHistory(String contentId, Date date, List<CoinHistory> histories) {
        if (contentId != null && date != null && histories != null) {
            for (CoinHistory history : histories) {
                CoinHistory.HistoryEvent event = history.getEvent();
                if (event != null && event.getType() == CoinHistory.HistoryType.APPLY_SUBSCRIPTION && event.getCid() != null
                        && event.getCid().equals(contentId)) {
                    Date historyDate = history.getDate();
                    if (historyDate != null && !historyDate.before(date)) {
                        return history;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the OVER_LIMIT entry with the given transaction id, or null. histories must be
     * non-null; its caller in this class reaches here only after findSubscriptionHistory has found
     * a match in the same list.
     */
    public final CoinHistory findOverLimitHistory(int transactionId, List<CoinHistory> histories) {
        for (CoinHistory history : histories) {
            if (history.getTransactionId() != transactionId) {
                continue;
            }
            CoinHistory.HistoryEvent event = history.getEvent();
            if (event != null && event.getType() == CoinHistory.HistoryType.OVER_LIMIT) {
                return history;
            }
        }
        return null;
    }

    // Activityの参照を保持します。
    public void setMainActivity(MainActivity mainActivity) {
        // The billing manager receives the same activity, and getCurrentActivity prefers it over
        // every entry in activities.
        this.mainActivity = mainActivity;
        billingManager.setActivity(mainActivity);
    }

    public void addActivity(Activity activity) {
        // Inserted at index 0, so the most recently added activity is checked first.
        activities.add(0, activity);
    }

    public boolean removeActivity(Activity activity) {
        return activities.remove(activity);
    }

    /**
     * Returns mainActivity when it is set, even if it is finishing. Otherwise it returns the first
     * entry in activities that is not finishing, or null.
     */
    public final Activity getCurrentActivity() {
        Activity currentActivity = null;
        // 最優先としてMainActivityが登録されれば、それがcurrentActivityとして使用される
        if (mainActivity != null) {
            currentActivity = mainActivity;
        } else {
            // MainActivityの登録がない場合は、先頭にあるものから順番に検証していく
            for (Activity activity : activities) {
                if (!activity.isFinishing()) {
                    // isFinishing()がfalseのものの中から、一番先頭のものをcurrentActiviとして設定する
                    currentActivity = activity;
                    // Stops at the first usable activity, so older entries further down the list
                    // are never considered while a newer one is alive.
                    break;
                }
            }
        }

        return currentActivity;
    }

    /**
     * Ends the pending purchase using the code stored in its RestoreInfo. It does nothing when
     * there is no pending purchase or no restore info.
     */
    public final synchronized void finishRestore() {
        if (purchaseInfo == null) {
            return;
        }

        RestoreInfo restoreInfo = purchaseInfo.getRestoreInfo();
        if (restoreInfo == null) {
            return;
        }

        // The restore code is mapped like a purchase error code, so any code not listed in
        // toPurchaseResult becomes RESULT_FAILED_PURCHASE.
        finishPurchase(toPurchaseResult(restoreInfo.getCode()), null);
    }

    /**
     * A non-OK result notifies the listener and clears purchaseInfo at once. RESULT_OK first
     * reloads the balance and notifies only when that load reports back, whatever its outcome.
     * purchaseInfo stays set in the meantime, so new purchases are refused until then.
     */
    public final synchronized void finishPurchase(PurchaseProductResult result, String message) {
        if (purchaseInfo == null) {
            return;
        }

        PurchaseCoinProductListener listener = purchaseInfo.getListener();

        if (result != PurchaseProductResult.RESULT_OK) {
            listener.onPurchaseResult(result, message);
            purchaseInfo = null;
        } else {
            loadCoinInfoFromServer(new GetCoinInfoListener() {
                @Override
                public void onCoinInfo(CoinManagerResponse response, CoinInfo coinInfo) {
                    // Runs inside the balance task's notifyListeners, which holds the CoinManager
                    // lock, so purchaseInfo is still cleared under that lock.
                    listener.onPurchaseResult(result, message);
                    purchaseInfo = null;
                }
            });
        }
    }

    /**
     * Maps a billing code to a purchase result. Any code not listed, such as 106 or 113, falls
     * back to RESULT_FAILED_PURCHASE.
     */
    public final PurchaseProductResult toPurchaseResult(int code) {
        PurchaseProductResult result = PurchaseProductResult.RESULT_FAILED_PURCHASE;
        switch (code) {
            case 4:               // 成功
                result = PurchaseProductResult.RESULT_OK;
                break;

            case 5:               // ユーザーキャンセル
                result = PurchaseProductResult.RESULT_CANCEL;
                break;

            case 105:             // 購入エラー
                result = PurchaseProductResult.RESULT_FAILED_PURCHASE;
                break;

            case 114:             // 購入成功、消費エラー
                result = PurchaseProductResult.RESULT_FAILED_CONSUME;
                break;

            case 109:             // ベリファイエラー
                result = PurchaseProductResult.RESULT_FAILED_VERIFY;
                break;
        }

        return result;
    }
}
