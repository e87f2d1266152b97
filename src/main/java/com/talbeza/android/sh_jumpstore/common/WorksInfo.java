/*
 * Holds the works API answers as three immutable records: WorkData for a work, EpisodeData for one
 * episode and VolumeData for one volume. Every field is public and final and is set once by a
 * constructor, so a record never changes after it is built. Several getters read a field stored
 * under another name: getFreeRange reads priceLimitedUntil, getAge reads rewardCoin and getVersion
 * reads includedVolumeContent. Check the field behind a getter before changing either one. Only
 * WorkData implements Serializable, and VolumeData has no getters, so callers read its fields
 * directly.
 */
package com.talbeza.android.sh_jumpstore.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Works (series), their episodes and volumes, as the store's works API answers them
 * (WorksInfoConnect, WorksInfoConnectTools, WorksVolumeListTask).
 */
public class WorksInfo {

    /** 作品情報 */
    public static class WorkData implements java.io.Serializable {
        /**
         * The identifying token of the work, kept exactly as given and returned unchanged by
         * getWorkIdToken.
         */
        public final String workIdToken;
        public final String title;
        public final String titlePronunciation;
        public final String description;
        public final boolean concluded;
        public final String landscapeImageUrl;
        /**
         * The period strings are stored as the server sent them and are never parsed here;
         * getFreeRange returns priceLimitedUntil and getRentalRange returns priceBeginDate.
         */
        public final String priceLimitedUntil;
        public final String priceBeginDate;
        public final String lastSerialVolume;
        /**
         * Neither author list is null after construction, because the constructor replaces a null
         * list with an empty one; only authorNames is read by any getter.
         */
        public final List<String> authorNames;
        public final List<String> authorNameKanas;
        public final String colorWorkIdToken;
        public final String monochromeWorkIdToken;
        public final String shareText;
        public final String footerBannerUrl;
        public final String bottomItemImageUrl;
        public final String catchphrase;
        public final String overlayBannerUrl;
        public final String imageUrl;
        public final int episodeCount;
        public final boolean showListFromFirst;
        /**
         * This field is not what getFreeRange returns; callers only see it as the single entry of
         * getGenres.
         */
        public final String freeRange;
        public final boolean freeRangeCompleted;
        public final String startDate;
        public final String shareBanner;

        public WorkData(String workIdToken, String title, String titlePronunciation, String description,
                boolean concluded, String landscapeImageUrl, String priceLimitedUntil, String priceBeginDate,
                String lastSerialVolume, List<String> authorNames, List<String> authorNameKanas,
                String colorWorkIdToken, String monochromeWorkIdToken, String shareText, String footerBannerUrl,
                String bottomItemImageUrl, String catchphrase, String overlayBannerUrl, String imageUrl,
                int episodeCount, boolean showListFromFirst, String freeRange, boolean freeRangeCompleted,
                String startDate, String shareBanner) {
            this.workIdToken = workIdToken;
            this.title = title;
            this.titlePronunciation = titlePronunciation;
            this.description = description;
            this.concluded = concluded;
            this.landscapeImageUrl = landscapeImageUrl;
            this.priceLimitedUntil = priceLimitedUntil;
            this.priceBeginDate = priceBeginDate;
            this.lastSerialVolume = lastSerialVolume;
            // A null list becomes a new empty ArrayList, so getAuthorNames joins to an empty
            // string instead of failing. A non-null list is stored as the same reference, so later
            // changes to the caller's list show through.
            this.authorNames = authorNames != null ? authorNames : new ArrayList<String>();
            this.authorNameKanas = authorNameKanas != null ? authorNameKanas : new ArrayList<String>();
            this.colorWorkIdToken = colorWorkIdToken;
            this.monochromeWorkIdToken = monochromeWorkIdToken;
            this.shareText = shareText;
            this.footerBannerUrl = footerBannerUrl;
            this.bottomItemImageUrl = bottomItemImageUrl;
            this.catchphrase = catchphrase;
            this.overlayBannerUrl = overlayBannerUrl;
            this.imageUrl = imageUrl;
            this.episodeCount = episodeCount;
            this.showListFromFirst = showListFromFirst;
            this.freeRange = freeRange;
            this.freeRangeCompleted = freeRangeCompleted;
            this.startDate = startDate;
            this.shareBanner = shareBanner;
        }

        public String getWorkIdToken() {
            return workIdToken;
        }

        public String getTitle() {
            return title;
        }

        public String getTitlePronunciation() {
            return titlePronunciation;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Named for completion, but it reads the concluded flag.
         */
        public boolean isCompleted() {
            return concluded;
        }

        /** Authors joined with "、". */
        public String getAuthorNames() {
            // The names are joined in list order with the Japanese comma and no spaces. For
            // example, ["A", "B"] gives "A、B", and an empty list gives "".
            return android.text.TextUtils.join("、", authorNames);
        }

        /**
         * The cover is the landscape image. imageUrl is a separate image that only getImageUrl
         * returns.
         */
        public String getCoverUrl() {
            return landscapeImageUrl;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        /**
         * The icon is the bottom item image.
         */
        public String getIconUrl() {
            return bottomItemImageUrl;
        }

        public String getFooterBannerUrl() {
            return footerBannerUrl;
        }

        public String getOverlayBannerUrl() {
            return overlayBannerUrl;
        }

        public String getShareText() {
            return shareText;
        }

        public String getShareBanner() {
            return shareBanner;
        }

        /**
         * The summary is the catchphrase, not description; getDescription returns description.
         */
        public String getSummary() {
            return catchphrase;
        }

        public int getEpisodeCount() {
            return episodeCount;
        }

        /** Period in which the coin price is zero. */
        public String getFreeRange() {
            // Returns priceLimitedUntil, not the freeRange field, despite the name.
            return priceLimitedUntil;
        }

        /** Period in which medals can be used. */
        public String getRentalRange() {
            return priceBeginDate;
        }

        /** The last serial volume. */
        public String getEpisodeRange() {
            // The range is the lastSerialVolume string, returned unparsed.
            return lastSerialVolume;
        }

        /** Episodes are listed from the first one. */
        public boolean isAscendingOrder() {
            return showListFromFirst;
        }

        /**
         * Reads freeRangeCompleted.
         */
        public boolean hasAllEpisodes() {
            return freeRangeCompleted;
        }

        /**
         * startDate is returned as the raw server string; no date formatting happens here.
         */
        public String getNewArrivalDateString() {
            return startDate;
        }

        /** Genres: the free-reading text of the work, one entry. */
        public List<String> getGenres() {
            // A new list is built on each call, so a caller may change it without touching this
            // record. A null freeRange gives an empty list, and any other value gives a list with
            // that one entry.
            List<String> genres = new ArrayList<String>();
            if (freeRange != null) {
                genres.add(freeRange);
            }
            return genres;
        }
    }

    /** エピソード情報 */
    public static class EpisodeData {
        /**
         * Paging totals of the list answer, stored on every episode. getEpisodeCount returns
         * totalEntries and getTotalPages returns totalPages, so each episode of one page carries
         * the same totals.
         */
        public final int totalEntries;
        public final int totalPages;
        public final int volumeNumber;
        public final String contentsId;
        public final String thumbnailUrl;
        public final String title;
        public final String displayName;
        /**
         * The price in coins, kept as an int; isFree is a separate flag and is not derived from a
         * zero price.
         */
        public final int coinPrice;
        public final boolean isNew;
        public final boolean isFree;
        public final String rentalPeriod;
        public final String releaseDate;
        public final int rewardCoin;
        public final String name;
        public final String linkUrl;
        public final String includedVolumeContent;

        public EpisodeData(int totalEntries, int totalPages, int volumeNumber, String contentsId, String thumbnailUrl,
                String title, String displayName, int coinPrice, boolean isNew, boolean isFree, String rentalPeriod,
                String releaseDate, int rewardCoin, String name, String linkUrl, String includedVolumeContent) {
            this.totalEntries = totalEntries;
            this.totalPages = totalPages;
            this.volumeNumber = volumeNumber;
            this.contentsId = contentsId;
            this.thumbnailUrl = thumbnailUrl;
            this.title = title;
            this.displayName = displayName;
            this.coinPrice = coinPrice;
            this.isNew = isNew;
            this.isFree = isFree;
            this.rentalPeriod = rentalPeriod;
            this.releaseDate = releaseDate;
            this.rewardCoin = rewardCoin;
            this.name = name;
            this.linkUrl = linkUrl;
            this.includedVolumeContent = includedVolumeContent;
        }

        public String getContentsId() {
            return contentsId;
        }

        /** The "[...]" part of the name. */
        public String getTitle() {
            return title;
        }

        /** The name after the "[...]" part. */
        public String getDisplayName() {
            return displayName;
        }

        public String getName() {
            return name;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }

        public int getCoinPrice() {
            return coinPrice;
        }

        public String getReleaseDate() {
            return releaseDate;
        }

        public int getVolumeNumber() {
            return volumeNumber;
        }

        /** Until when the episode is free before it costs coins. */
        public String getRentalPeriod() {
            return rentalPeriod;
        }

        public boolean isFree() {
            return isFree;
        }

        /** 1 for a new episode, else 0. */
        public int getBadgeType() {
            // Maps the boolean to a badge code: an episode with isNew true gives 1, and any other
            // episode gives 0.
            return isNew ? 1 : 0;
        }

        /** 1 for a free episode, else 0. */
        public int getStatus() {
            // Maps isFree to a status code in the same way: a free episode gives 1, and any other
            // episode gives 0.
            return isFree ? 1 : 0;
        }

        /** Coins given for reading it. */
        public int getAge() {
            // Despite the name, this returns rewardCoin.
            return rewardCoin;
        }

        public String getLinkUrl() {
            return linkUrl;
        }

        /** The volume the episode is part of. */
        public String getVersion() {
            // Returns includedVolumeContent as a string.
            return includedVolumeContent;
        }

        public String getDescription() {
            // Returns name, the same value as getName.
            return name;
        }

        public int getEpisodeCount() {
            return totalEntries;
        }

        public int getTotalPages() {
            return totalPages;
        }
    }

    /** 巻情報 */
    public static class VolumeData {
        /**
         * Plain fields with no accessors; totalPages is the paging total of the volume list answer
         * that this record came from.
         */
        public final int totalPages;
        public final String contentsId;
        public final String coverUrl;
        public final int volumeNumber;
        public final String name;
        public final int coinPrice;

        public VolumeData(int totalPages, String contentsId, String coverUrl, int volumeNumber, String name,
                int coinPrice) {
            this.totalPages = totalPages;
            this.contentsId = contentsId;
            this.coverUrl = coverUrl;
            this.volumeNumber = volumeNumber;
            this.name = name;
            this.coinPrice = coinPrice;
        }
    }
}
