/*
 * Gson-mapped reward settings: an optional ad block with two provider sections holding identifier
 * and URL strings, plus a label. The label has no SerializedName, so Gson maps it under its field
 * name, and setLabel lets code set it directly. Every getter returns the stored field, which is
 * null when the JSON lacks that key.
 */
package com.talbeza.android.sh_jumpstore.common;

import com.google.gson.annotations.SerializedName;

public final class RewardInfo {
    /**
     * Null when the JSON has no "ad" object, so callers must check before reaching a provider
     * section.
     */
    @SerializedName("ad") public RewardInfo.Ad ad;
    public String label;

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setRewardEnabled(boolean rewardEnabled) {
    }

    public RewardInfo.Ad getAd() {
        return this.ad;
    }

    public class AdIronSource {
        public AdIronSource() {
        }
    }

    /**
     * Inner class holding the two provider sections; either one may be null when its key is
     * missing.
     */
    public class Ad {
        @SerializedName("ca_reward") public RewardInfo.Ad.CaReward caReward;
        @SerializedName("app_driver") public RewardInfo.Ad.AppDriver appDriver;

        public RewardInfo.Ad.AppDriver getAppDriver() {
            return this.appDriver;
        }

        public RewardInfo.Ad.CaReward getCaReward() {
            return this.caReward;
        }

        public class AdStir {
            public AdStir() {
            }
        }

        /**
         * Four string values read from the identifier, site_id, media_id and digest keys.
         */
        public class AppDriver {
            @SerializedName("identifier") public String identifier;
            @SerializedName("site_id") public String siteId;
            @SerializedName("media_id") public String mediaId;
            @SerializedName("digest") public String digest;

            public AppDriver() {
            }

            public String getIdentifier() {
                return this.identifier;
            }

            public String getSiteId() {
                return this.siteId;
            }

            public String getMediaId() {
                return this.mediaId;
            }

            public String getDigest() {
                return this.digest;
            }
        }

        /**
         * User identifiers in plain and hashed form, plus three URL strings read from the
         * offerwall_url, detail_url and anywall_url keys.
         */
        public class CaReward {
            @SerializedName("user_id") public String userId;
            @SerializedName("hashed_user_id") public String hashedUserId;
            @SerializedName("offerwall_url") public String offerwallUrl;
            @SerializedName("detail_url") public String detailUrl;
            @SerializedName("anywall_url") public String anywallUrl;

            public CaReward() {
            }

            public String getAnywallUrl() {
                return this.anywallUrl;
            }

            public String getDetailUrl() {
                return this.detailUrl;
            }

            public String getHashedUserId() {
                return this.hashedUserId;
            }

            public String getOfferwallUrl() {
                return this.offerwallUrl;
            }

            public String getUserId() {
                return this.userId;
            }
        }
    }
}
