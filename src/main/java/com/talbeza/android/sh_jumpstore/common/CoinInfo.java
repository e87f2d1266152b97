/*
 * Snapshot of a coin balance split into categories, with all fields final, plus medal states, a
 * lock flag and refunds. The categories are summed three ways. getTotalCoins adds every category
 * except presentedCoins. getUsableCoins adds purchased, rental, expiring, mission, reward, bonus
 * and subscription. getSpendableCoins adds free, ad and collected. Each Formatted variant passes
 * its sum to StringUtils.formatNumber. WorkMedalInfo holds each medal's progress and its scheduled
 * date text, and findWorkMedal looks a medal up by key.
 */
package com.talbeza.android.sh_jumpstore.common;

import com.talbeza.android.sh_jumpstore.util.StringUtils;
import com.talbeza.android.util.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * コインの残高情報です。
 */
public final class CoinInfo {

    /**
     * 無料で付与されたコインの残高。
     */
    private final int freeCoins;

    /**
     * 購入されたコインの残高。
     */
    private final int purchasedCoins;

    /**
     * レンタルのコインの残高。
     */
    private final int rentalCoins;

    /**
     * 広告を視聴して入手したコインの残高。
     */
    private final int adCoins;

    /**
     * ボーナスとして付与されたコインの残高。
     */
    private final int bonusCoins;

    /**
     * 有効期限ありのコイン残高。
     */
    private final int expiringCoins;

    /**
     * ミッションを達成して付与されたコイン残高。
     */
    private final int missionCoins;

    /**
     * 報酬として付与されたコイン残高。
     */
    private final int rewardCoins;

    /**
     * プレゼントにより付与されたコインの残高。
     */
    private final int presentedCoins;

    /**
     * 集計不明のコインの残高。
     */
    private final int collectedCoins;

    /**
     * 作品メダルの情報。
     */
    private final List<WorkMedalInfo> workMedals;

    /**
     * サブスクリプションの残高
     */
    private final int subscriptionCoins;

    /**
     * Only stored and returned by isLocked; no sum in this class depends on it.
     */
    private final boolean locked;

    /**
     * 返金情報。
     */
    private final List<RefundInfo> refunds;

    /**
     * 初期化を行います。
     *
     * @param freeCoins         無料で付与されたコインの残高。
     * @param purchasedCoins    購入されたコインの残高。
     * @param rentalCoins       レンタルのコインの残高。
     * @param adCoins           広告を視聴して入手したコインの残高。
     * @param bonusCoins        ボーナスとして付与されたコインの残高。
     * @param expiringCoins     有効期限ありのコイン残高。
     * @param missionCoins      ミッションを達成して付与されたコイン残高。
     * @param rewardCoins       報酬として付与されたコイン残高。
     * @param presentedCoins    プレゼントとして付与されたコイン残高。
     * @param collectedCoins    集計不明のコイン残高。
     * @param subscriptionCoins サブスクリプションの残高。
     * @param workMedals        作品メダルの獲得状態。
     * @param locked            コインがロックされている場合
     * @param refunds           返金情報
     */
    public CoinInfo(final int freeCoins, final int purchasedCoins, final int rentalCoins,
                    final int adCoins, final int bonusCoins, final int expiringCoins, final int missionCoins,
                    final int rewardCoins, final int presentedCoins, final int collectedCoins, final int subscriptionCoins,
                    final List<WorkMedalInfo> workMedals, final boolean locked, final List<RefundInfo> refunds) {
        this.freeCoins = freeCoins;
        this.purchasedCoins = purchasedCoins;
        this.rentalCoins = rentalCoins;
        this.adCoins = adCoins;
        this.bonusCoins = bonusCoins;
        this.expiringCoins = expiringCoins;
        this.missionCoins = missionCoins;
        this.rewardCoins = rewardCoins;
        this.presentedCoins = presentedCoins;
        this.collectedCoins = collectedCoins;
        this.subscriptionCoins = subscriptionCoins;
        // Stored as passed, not copied. getWorkMedals copies it on each read, while findWorkMedal
        // scans this stored list directly.
        this.workMedals = workMedals;
        this.locked = locked;
        // Stored as passed and returned unchanged by getRefunds, null included.
        this.refunds = refunds;
    }

    /**
     * 返金情報。
     */
    public static class RefundInfo {
        /**
         * 返金ID。
         */
        private final String refundId;
        /**
         * 返金数。
         */
        private final int refundAmount;

        /**
         * 初期化を行います。
         *
         * @param refundId     返金ID。
         * @param refundAmount 返金数。
         */
        public RefundInfo(final String refundId, final int refundAmount) {
            this.refundId = refundId;
            this.refundAmount = refundAmount;
        }

        /**
         * 返金IDを取得します。
         *
         * @return 返金ID。
         */
        public String getRefundId() {
            return refundId;
        }

        /**
         * 返金数を取得します。
         *
         * @return 返金数。
         */
        public int getRefundAmount() {
            return refundAmount;
        }
    }

    /**
     * 作品メダルの獲得状況を保持します。
     */
    public static class WorkMedalInfo {

        /**
         * Every WorkMedalInfo parses with this one formatter taken from DateUtils.isoFormat, so
         * its pattern decides which dateText values parse.
         */
        private static final SimpleDateFormat dateFormat = DateUtils.isoFormat;

        /**
         * メダルのID。
         */
        final private String medalId;
        /**
         * 進捗度を表す値。0は未獲得を意味します。
         */
        final private int progress;
        /**
         * メダルのキー。
         */
        final private String medalKey;
        /**
         * メダルの予定日時を表す文字列。
         */
        final private String dateText;

        /**
         * 初期化を行います。
         *
         * @param medalId   メダルのID。
         * @param progress  進捗率。
         * @param medalKey  メダルのキー。
         * @param dateText  予定日時を表す値。
         */
        public WorkMedalInfo(final String medalId, final String name, final int progress, final String medalKey, final String type, final String dateText) {
            // name and type are accepted but not stored; only id, progress, key and date text are
            // kept.
            this.medalId = medalId;
            this.progress = progress;
            this.medalKey = medalKey;
            this.dateText = dateText;
        }

        /**
         * メダルのIDを取得します。
         *
         * @return メダルのID。
         */
        public String getMedalId() {
            return medalId;
        }

        /**
         * メダルのキーを取得します。
         *
         * @return メダルのキー。
         */
        public String getMedalKey() {
            return this.medalKey;
        }

        /**
         * メダルの進捗率を取得します。0は未獲得を意味します。
         *
         * @return 進捗率。
         */
        public int getProgress() {
            return this.progress;
        }

        /**
         * メダルの予定日時を取得します。存在しない場合や解析できない場合は null が返ります。
         *
         * @return メダルの予定日時。
         */
        public Date parseDate() {
            // A missing date yields null; MedalRecoveryCheckManager skips such medals when it
            // picks the next check time.
            if (this.dateText == null) {
                return null;
            }

            Date date = null;
            try {
                // Unparseable text prints the stack trace and returns null, the same result as a
                // missing date.
                date = WorkMedalInfo.dateFormat.parse(this.dateText);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return date;
        }
    }

    /**
     * 購入済みのコインの残高を取得します。
     *
     * @return 購入済みのコインの残高。
     */
    public int getPurchasedCoins() {
        return purchasedCoins;
    }

    /**
     * プレゼントで付与されたコインの残高を取得します。
     *
     * @return プレゼントで付与されたコインの残高。
     */
    public int getPresentedCoins() {
        return presentedCoins;
    }

    /**
     * 集計不明のコインの残高を取得します。
     *
     * @return 集計不明コインの残高。
     */
    public int getCollectedCoins() {
        return collectedCoins;
    }

    /**
     * コインの総残高を算出して取得します。
     * <p>プレゼントで付与されたコインを除く各コインの残高を足し合わせたものです。</p>
     *
     * @return コインの総残高。
     */
    public int getTotalCoins() {
        // Example: free 10, ad 5, bonus 3, purchased 100, presented 50 and every other category 0
        // give 118; the 50 presented coins never count.
        int total = 0;

        total += this.getFreeCoins();
        total += this.getAdCoins();
        total += this.getBonusCoins();
        total += this.getPurchasedCoins();
        total += this.getRentalCoins();
        total += this.getExpiringCoins();
        total += this.getMissionCoins();
        total += this.getRewardCoins();
        total += this.getCollectedCoins();
        total += this.getSubscriptionCoins();

        return total;
    }

    /**
     * 無料で付与されたコインの残高を取得します。
     *
     * @return 無料で付与されたコインの残高。
     */
    public int getFreeCoins() {
        return freeCoins;
    }

    /**
     * ボーナスとして付与されたコインの残高を取得します。
     *
     * @return ボーナスとして付与されたコインの残高。
     */
    public int getBonusCoins() {
        return bonusCoins;
    }

    /**
     * 広告で付与されたコインの残高を取得します。
     *
     * @return 広告で付与されたコインの残高。
     */
    public int getAdCoins() {
        return adCoins;
    }

    /**
     * 有効期限付きコインの残高を取得します。
     *
     * @return 有効期限付きコインの残高。
     */
    public int getExpiringCoins() {
        return expiringCoins;
    }

    /**
     * ミッションを達成して付与されたコインの残高を取得します。
     *
     * @return ミッションを達成して付与されたコインの残高。
     */
    public int getMissionCoins() {
        return missionCoins;
    }

    /**
     * 報酬として付与されたコインの残高を取得します。
     *
     * @return 報酬として付与されたコインの残高。
     */
    public int getRewardCoins() {
        return rewardCoins;
    }

    /**
     * 返金情報
     *
     * @return 返金情報
     */
    public List<RefundInfo> getRefunds() {
        return refunds;
    }

    /**
     * サブスクリプションのコイン残高を取得します。
     * @return サブスクリプションのコイン残高
     */
    public int getSubscriptionCoins() {
        return subscriptionCoins;
    }

    /**
     * レンタルのコインの残高を取得します。
     *
     * @return レンタルのコインの残高。
     */
    public int getRentalCoins() {
        return rentalCoins;
    }

    /**
     * 使用可能なコインの残高を算出して取得します。
     * <p>購入・レンタル・有効期限付き・ミッション・報酬・ボーナス・サブスクリプションのコインの残高を足し合わせたものです。</p>
     *
     * @return 使用可能なコインの残高。
     */
    public int getUsableCoins() {
        // With the same balances, purchased 100 plus bonus 3 gives 103; free, ad, collected and
        // presented coins are left out.
        int usable = this.getPurchasedCoins();

        usable += this.getRentalCoins();
        usable += this.getExpiringCoins();
        usable += this.getMissionCoins();
        usable += this.getRewardCoins();
        usable += this.getBonusCoins();
        usable += this.getSubscriptionCoins();

        return usable;
    }

    /**
     * 使用可能なコインの残高の表記を取得します。
     *
     * @return 使用可能なコインの残高の表記。
     * @see CoinInfo#getUsableCoins()
     */
    public String getFormattedUsableCoins() {
        return StringUtils.formatNumber(getUsableCoins());
    }

    /**
     * 無料・広告・集計不明のコインの残高を足し合わせて取得します。
     *
     * @return 無料・広告・集計不明のコインの残高の合計。
     */
    public int getSpendableCoins() {
        // With the same balances, free 10 plus ad 5 gives 15, and 103 + 15 = 118 matches
        // getTotalCoins, because the usable and spendable categories together cover exactly the
        // total's categories.
        int spendable = this.getFreeCoins();

        spendable += this.getAdCoins();
        spendable += this.getCollectedCoins();
        return spendable;
    }

    /**
     * 無料・広告・集計不明のコインの残高の合計の表記を取得します。
     *
     * @return 無料・広告・集計不明のコインの残高の合計の表記。
     * @see CoinInfo#getSpendableCoins()
     */
    public String getFormattedSpendableCoins() {
        return StringUtils.formatNumber(getSpendableCoins());
    }

    /**
     * 総残高の表記を取得します。
     *
     * @return 総残高の表記。
     * @see CoinInfo#getTotalCoins()
     */
    public String getFormattedTotalCoins() {
        return StringUtils.formatNumber(this.getTotalCoins());
    }

    /**
     * メダルの一覧を取得する。
     * @return メダルの一覧のコピー。未設定なら null 。
     */
    public List<WorkMedalInfo> getWorkMedals() {
        // A new list on each call, so callers may reorder or remove items without affecting this
        // object; the WorkMedalInfo elements themselves are shared.
        return (this.workMedals == null) ? null : new ArrayList<>(this.workMedals);
    }

    /**
     * ロック状態の判定。
     * @return 状態がロックされていれば true 、そうでなければ false 。
     */
    public boolean isLocked() {
        return this.locked;
    }

    /**
     * メダルのキーに一致するメダル情報を取得する。
     * @param itemKey 取得するメダルのキー。
     * @return キーが一致するメダル情報。不一致ならnullが返る。
     */
    public WorkMedalInfo findWorkMedal(final String itemKey) {
        // A null key returns null even if some medal has a null key.
        if (this.workMedals == null || itemKey == null) {
            // とりあえずnullチェック
            return null;
        }
        // If keys repeat, the first match in stored order is returned.
        for (WorkMedalInfo medal : this.workMedals) {
            if (medal.medalKey != null && medal.medalKey.equals(itemKey)) {
                return medal; // Keyが一致すればそれを返す
            }
        }
        return null;
    }
}
