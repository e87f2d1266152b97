/*
 * Immutable work entry for the series list and the work-screen header. Three constructors all end
 * in the one taking totalEpisodes as a String. The short one leaves every rental field null and
 * completed false, and the int one converts the episode count to text.
 */
package com.talbeza.android.sh_jumpstore.store.model;

/**
 * 作品(シリーズ)一覧・作品画面のヘッダーの1作品
 */
public class SeriesItem {
    public final String workIdToken;
    public final String coverImageUrl;
    public final String title;
    public final String author;
    /** 作品の補足(ジャンルなど) */
    public final String subText;
    public final String description;
    /** 期間限定レンタルの表示文言 */
    public final String limitedRental;
    /** レンタル期間の表示文言 */
    public final String rentalPeriod;
    /** 無料の話の範囲("1-5" や "7") */
    public final String freeRange;
    /** 話数(不明なら null) */
    public final String totalEpisodes;
    public final boolean completed;

    public SeriesItem(String workIdToken, String coverImageUrl, String title, String author, String subText, String description) {
        // The cast picks the String overload explicitly, leaving totalEpisodes null, which the
        // field comment reads as an unknown count.
        this(workIdToken, coverImageUrl, title, author, subText, description, null, null, null, (String) null, false);
    }

    public SeriesItem(String workIdToken, String coverImageUrl, String title, String author, String subText, String description,
                      String limitedRental, String rentalPeriod, String freeRange, int totalEpisodes, boolean completed) {
        // String.valueOf never yields null, so 12 becomes "12" and even 0 becomes "0" rather than
        // unknown.
        this(workIdToken, coverImageUrl, title, author, subText, description, limitedRental, rentalPeriod, freeRange,
                String.valueOf(totalEpisodes), completed);
    }

    public SeriesItem(String workIdToken, String coverImageUrl, String title, String author, String subText, String description,
                      String limitedRental, String rentalPeriod, String freeRange, String totalEpisodes, boolean completed) {
        // Stores each argument as-is; freeRange and totalEpisodes are kept as text without
        // parsing.
        this.workIdToken = workIdToken;
        this.coverImageUrl = coverImageUrl;
        this.title = title;
        this.author = author;
        this.subText = subText;
        this.description = description;
        this.limitedRental = limitedRental;
        this.rentalPeriod = rentalPeriod;
        this.freeRange = freeRange;
        this.totalEpisodes = totalEpisodes;
        this.completed = completed;
    }
}
