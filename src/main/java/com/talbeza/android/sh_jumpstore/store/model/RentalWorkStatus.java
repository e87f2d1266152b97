/*
 * Immutable record of one work's rental state: what is rented and being read, the next episode
 * that can be rented, its release time, the alarm request code and the latest episode's read
 * position. The constructor stores its thirteen arguments unchanged, and each getter returns the
 * matching public final field, so fields and getters always agree.
 */
package com.talbeza.android.sh_jumpstore.store.model;

/**
 * レンタル作品の状態(作品ごとに保存される、レンタル中・次にレンタルできる話など)
 */
public class RentalWorkStatus {
    /** 作品ID */
    public final String workId;
    /** レンタル中(閲覧中)の話のコンテンツID */
    public final String contentsId;
    /** レンタル済みの話数 */
    public final int rentedVolume;
    /** 次にレンタルできる話のID */
    public final String nextEpisodeId;
    /** 次にレンタルできる話数 */
    public final int nextVolume;
    /** 次の話の表示名 */
    public final String nextEpisodeLabel;
    /** 次の話の公開日時 */
    public final String publishAt;
    /** 作品の話数 */
    public final int episodeCount;
    /** 通知アラームのリクエストコード */
    public final int alarmRequestCode;
    /** 最後に読んだ日時 */
    public final String lastReadDate;
    /** 最新話の話数 */
    public final String latestVolumeNumber;
    /** 最新話のURL */
    public final String latestEpisodeUrl;
    /** 最新話の既読位置 */
    public final int latestIndexProgress;

    /**
     * Stores each argument unchanged with no null or range checks, so a null workId or a negative
     * volume passes straight through to the getters.
     */
    public RentalWorkStatus(String workId, String contentsId, int rentedVolume, String nextEpisodeId, int nextVolume,
                            String nextEpisodeLabel, String publishAt, int episodeCount, int alarmRequestCode,
                            String lastReadDate, String latestVolumeNumber, String latestEpisodeUrl, int latestIndexProgress) {
        this.workId = workId;
        this.contentsId = contentsId;
        this.rentedVolume = rentedVolume;
        this.nextEpisodeId = nextEpisodeId;
        this.nextVolume = nextVolume;
        this.nextEpisodeLabel = nextEpisodeLabel;
        this.publishAt = publishAt;
        this.episodeCount = episodeCount;
        this.alarmRequestCode = alarmRequestCode;
        this.lastReadDate = lastReadDate;
        this.latestVolumeNumber = latestVolumeNumber;
        this.latestEpisodeUrl = latestEpisodeUrl;
        this.latestIndexProgress = latestIndexProgress;
    }

    public String getWorkId() {
        return workId;
    }

    public String getContentsId() {
        return contentsId;
    }

    public int getRentedVolume() {
        return rentedVolume;
    }

    public String getNextEpisodeId() {
        return nextEpisodeId;
    }

    public int getNextVolume() {
        return nextVolume;
    }

    public String getNextEpisodeLabel() {
        return nextEpisodeLabel;
    }

    /**
     * Returns the release time as the stored string; no date parsing happens here.
     */
    public String getPublishAt() {
        return publishAt;
    }

    public int getEpisodeCount() {
        return episodeCount;
    }

    public int getAlarmRequestCode() {
        return alarmRequestCode;
    }

    public String getLastReadDate() {
        return lastReadDate;
    }

    /**
     * Returns the latest episode number as text, unlike the int rentedVolume and nextVolume, so
     * comparing it with those needs parsing.
     */
    public String getLatestVolumeNumber() {
        return latestVolumeNumber;
    }

    public String getLatestEpisodeUrl() {
        return latestEpisodeUrl;
    }

    public int getLatestIndexProgress() {
        return latestIndexProgress;
    }
}
