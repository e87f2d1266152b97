/*
 * Gson model for one coin history entry: an id, a date, a transaction id, an optional event
 * describing what happened, and a diff of coin changes by category. HistoryType maps the numeric
 * type codes in the JSON to enum constants through SerializedName. toCoinInfo repackages the diff
 * as a CoinInfo so a change can be read with CoinInfo's getters.
 */
package com.talbeza.android.sh_jumpstore.common;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * コインの使用履歴情報です。
 */
public final class CoinHistory {

    /**
     * イベントです。
     */
    @SuppressWarnings({"unused", "RedundantSuppression"})
    public class HistoryEvent {

        /**
         * イベントが発生した Cid です。
         */
        @SerializedName("cid")
        private String cid;

        /**
         * イベントの種類です。
         */
        @SerializedName("type")
        private HistoryType type;

        /**
         * イベントの説明です。
         */
        @SerializedName("description")
        private String description;

        /**
         * イベントIDトークンです。
         */
        @SerializedName("event_id_token")
        private String eventIdToken;

        /**
         * 件数です。
         */
        @SerializedName("count")
        private int count;

        /**
         * イベントが発生した cid を取得します。
         *
         * @return イベントが発生した cid。
         */
        public String getCid() {
            return cid;
        }

        /**
         * 履歴の種類を取得します。
         *
         * @return 履歴の種類。
         */
        public HistoryType getType() {
            // Gson leaves an enum null when the code matches no constant, so codes with no entry,
            // such as 7 or 17, give null here, as does a missing type.
            return type;
        }

        /**
         * イベントの説明を返します。
         *
         * @return イベントの説明。
         */
        public String getDescription() {
            return description;
        }

        /**
         * イベントIDトークンを取得します。
         *
         * @return イベントIDトークン。
         */
        public String getEventIdToken() {
            return eventIdToken;
        }

        /**
         * 件数を取得します。
         *
         * @return 件数。
         */
        public int getCount() {
            // A primitive int, so a count missing from the JSON reads as 0.
            return count;
        }
    }

    /**
     * 履歴の種類です。
     */
    @SuppressWarnings({"SpellCheckingInspection", "unused", "RedundantSuppression"})
    public enum HistoryType {
        // コインの購入時の履歴
        @SerializedName("1") PURCHASE_COIN,
        // 何かしらのイベントが発生した履歴
        @SerializedName("2") CUSTOM_EVENT,
        // 連続ログインイベント
        @SerializedName("3") SEQUENCE_LOGIN,
        // 読了イベント
        @SerializedName("4") FINISH_READING,
        // サブスクリプション利用開始
        @SerializedName("5") APPLY_SUBSCRIPTION,
        // サブスクリプション更新
        @SerializedName("6") RENEW_SUBSCRIPTION,
        // 有料コンテンツ購入時の履歴
        @SerializedName("8") PURCHASE_CONTENT,
        // コイン付与
        @SerializedName("9") PRESENT_COIN,
        // 回収
        @SerializedName("10") COLLECT_COIN,
        // オーバーリミット
        @SerializedName("11") OVER_LIMIT,
        // 退会
        @SerializedName("12") UNREGISTER,
        // Pay per View
        @SerializedName("13") PAY_PER_VIEW,
        // 引き継ぎの取得
        @SerializedName("14") GET_TAKEOVER,
        // 引き継ぎの登録
        @SerializedName("15") POST_TAKEOVER,
        // アンケートに回答
        @SerializedName("16") ANSWER_ENQUETE,
        // コンテンツのレンタルを購入
        @SerializedName("18") PURCHASE_RENTAL_RIGHT_OF_READING_CONTENT,
        // 広告クリック
        @SerializedName("101") CLICK_ADVERTISEMENT,
        // AdStir報酬
        @SerializedName("102") REWARD_FOR_AD_STIR,
        // ironSource報酬
        @SerializedName("103") REWARD_FOR_IRON_SOURCE,
        // App Driver報酬
        @SerializedName("105") REWARD_FOR_APP_DRIVER,
        ;
    }

    /**
     * 履歴のID。
     */
    @SerializedName("id")
    private int historyId;

    /**
     * 履歴が発生した時刻。
     */
    @SerializedName("date")
    private Date date;

    /**
     * 履歴の補足情報。
     */
    @SerializedName("event")
    private HistoryEvent event;

    /**
     * 履歴に対応した取引のID。
     */
    @SerializedName("transaction_id")
    private int transactionId;

    /**
     * コインの増減の内訳です。
     */
    @SerializedName("diff")
    private CoinManager.CoinInfoBody diff;

    /**
     * 増減の内訳をコイン情報に変換します。
     *
     * @return CoinInfoに変換した値。
     */
    public CoinInfo toCoinInfo() {
        // Arguments are positional: the ten diff values fill freeCoins, purchasedCoins,
        // rentalCoins, adCoins, bonusCoins, expiringCoins, missionCoins, rewardCoins,
        // collectedCoins and subscriptionCoins in the order written. presentedCoins is 0, medals
        // and refunds are null, and locked is false. diff must not be null.
        return new CoinInfo(diff.getPayCoin(), diff.getFreeBonusCoin(), diff.getFreeAdCoin(), diff.getPayBonusCoin(), diff.getPayLogBonusCoin(), diff.getGameFirstBonusCoin(), diff.getGameSecondBonusCoin(), diff.getLogMenuBonusCoin(), 0, diff.getPayGiftCoin(), diff.getRewardVideoAdCoin(), null, false, null);
    }

    /**
     * コイン履歴IDを取得します。
     *
     * @return コイン履歴ID。
     */
    public int getId() {
        return historyId;
    }

    /**
     * 取引のIDを取得します。
     *
     * @return 取引のID。
     */
    public int getTransactionId() {
        // A primitive int, so a transaction_id missing from the JSON reads as 0.
        return transactionId;
    }

    /**
     * 履歴が発生した日時を取得します。
     *
     * @return 履歴が発生した日時。
     */
    public Date getDate() {
        // Returns a new Date so callers cannot change the stored time; a missing date stays null.
        return date == null ? null : new Date(this.date.getTime());
    }

    /**
     * 履歴の詳細情報を取得します。
     *
     * @return 履歴の詳細情報。
     */
    public HistoryEvent getEvent() {
        // Returned as stored, not copied; null when the entry has no event.
        return event;
    }
}
