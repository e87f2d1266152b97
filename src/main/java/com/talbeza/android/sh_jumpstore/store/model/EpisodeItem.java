/*
 * Holds one immutable row of an episode list. Three screen-specific constructors each pass to the
 * full constructor, filling fields their screen does not supply with 0, null, false or
 * PriceStatus.NONE, so readers must expect those defaults depending on the source. Only the
 * rental-screen constructor sets rentalPrice, rewardCoin, previewUrl, priceStatus and
 * rentalEndDate. Only the work-screen one sets linkUrl, and it derives isNew from a badge.
 */
package com.talbeza.android.sh_jumpstore.store.model;

import com.talbeza.android.sh_jumpstore.R;

import java.util.Date;

/**
 * 作品画面の話一覧の1行
 */
public class EpisodeItem {

    /** 話の購入・レンタル状況 */
    public enum PriceStatus {
        /**
         * The series-list and work-screen constructors always store NONE; only the rental-screen
         * constructor stores a caller's status.
         */
        NONE,
        FREE,
        COIN,
        ENABLE_RENTAL,
        DISABLE_RENTAL,
        ALRADY_RENTAL
    }

    /** バッジ種別の「NEW」、状態の「無料」を表す値 */
    public static final int FLAG_ON = 1;

    public final String episodeId;
    public final String title;
    public final String episodeTitle;
    public final String thumbnailUrl;
    /** サムネイルがないときの表紙画像 */
    public final int coverResId = R.drawable.store_episode_default_cover;
    public final int coinPrice;
    public final int rentalPrice;
    public final boolean free;
    public final String releaseDate;
    public final boolean isNew;
    public final int rewardCoin;
    public final String linkUrl;
    public final String serialVolume;
    public final int number;
    public final String rentalPeriod;
    public final String description;
    public final String version;
    public final String previewUrl;
    public final PriceStatus priceStatus;
    public final Date rentalEndDate;

    /** 話一覧(シリーズ一覧画面) */
    public EpisodeItem(String episodeId, String title, String episodeTitle, String thumbnailUrl, int price, String releaseDate,
                       int episodeNumber, int status, String rentalPeriod, String description, String version) {
        // free is true when status equals FLAG_ON or price is 0 or below: price 0 with status 0
        // gives true, price 100 with status 1 gives true, and price 100 with status 0 gives false.
        // price becomes coinPrice while rentalPrice stays 0.
        this(episodeId, title, episodeTitle, thumbnailUrl, price, 0, status == FLAG_ON || price <= 0, releaseDate, false, 0, null,
                null, episodeNumber, rentalPeriod, description, version, null, PriceStatus.NONE, null);
    }

    /** 話一覧(作品画面) */
    public EpisodeItem(String episodeId, String title, String thumbnailUrl, String episodeTitle, String releaseDate, int price,
                       int status, int badgeType, String rentalPeriod, int volumeNumber, String linkUrl) {
        // Parameter order differs from the series-list constructor (thumbnailUrl before
        // episodeTitle, releaseDate before price), yet both map to the same fields. isNew is true
        // only when badgeType equals FLAG_ON, and volumeNumber becomes number.
        this(episodeId, title, episodeTitle, thumbnailUrl, price, 0, status == FLAG_ON || price <= 0, releaseDate, badgeType == FLAG_ON, 0, linkUrl,
                null, volumeNumber, rentalPeriod, null, null, null, PriceStatus.NONE, null);
    }

    /** 話一覧(レンタル作品画面) */
    public EpisodeItem(String episodeId, String title, String serialVolume, int coinPrice, int rentalPrice, boolean free,
                       int volume, int rewardCoin, String previewUrl, String updatedAt, String thumbnailUrl, int number,
                       PriceStatus priceStatus, Date rentalEndDate) {
        // serialVolume fills both episodeTitle and serialVolume, and updatedAt is stored as
        // releaseDate; free is taken as given instead of being derived from the price.
        this(episodeId, title, serialVolume, thumbnailUrl, coinPrice, rentalPrice, free, updatedAt, false, rewardCoin, null,
                serialVolume, number, null, null, null, previewUrl, priceStatus, rentalEndDate);
    }

    /**
     * Stores every argument as-is, with no null checks or range checks.
     */
    public EpisodeItem(String episodeId, String title, String episodeTitle, String thumbnailUrl, int coinPrice, int rentalPrice,
                       boolean free, String releaseDate, boolean isNew, int rewardCoin, String linkUrl, String serialVolume,
                       int number, String rentalPeriod, String description, String version, String previewUrl,
                       PriceStatus priceStatus, Date rentalEndDate) {
        this.episodeId = episodeId;
        this.title = title;
        this.episodeTitle = episodeTitle;
        this.thumbnailUrl = thumbnailUrl;
        this.coinPrice = coinPrice;
        this.rentalPrice = rentalPrice;
        this.free = free;
        this.releaseDate = releaseDate;
        this.isNew = isNew;
        this.rewardCoin = rewardCoin;
        this.linkUrl = linkUrl;
        this.serialVolume = serialVolume;
        this.number = number;
        this.rentalPeriod = rentalPeriod;
        this.description = description;
        this.version = version;
        this.previewUrl = previewUrl;
        this.priceStatus = priceStatus;
        this.rentalEndDate = rentalEndDate;
    }
}
