/*
 * Holds one content entry of a parsed list. It carries identifiers, versions, a per-key resolution
 * map, names, authors, description, price, purchase state, genre, series, sort code, delivery
 * date, availability, cover and preview data. toString joins every field as "name:value" pairs
 * separated by ", ", for logging.
 */
package com.talbeza.android.sh_jumpstore.common.connect.listjson;

import java.util.HashMap;

/**
 * ListJsonパースデータのコンテンツ情報をセットするクラス
 *
 */
public class ListJsonContents {

    public String mContentId;

    public String mItunesProductId;

    public String mAndroidProductId;

    public String mContentVersion;

    /**
     * Maps a string key to a resolution set; this class neither reads nor checks the keys.
     */
    public HashMap<String, ListJsonResolution> mLatestVersions;

    public String mContentName;

    public String mContentName2;

    public String mContentVolume;

    public String mContentAuthor;

    public String mContentAuthor2;

    public String mContentIsbn;

    public String mContentDescription;

    public String mContentDescription2;

    public String mContentPrice;

    public String mContentCurrency;

    public String mContentPurchased;

    public String mContentPurchasedDate;

    public String mContentGenre;

    public String mContentSeries;

    /**
     * Primitive int, so it reads 0 when never set, where the String fields read null.
     */
    public int mContentSortCode;

    public String mContentDeliverStartDate;

    /**
     * Reads false when never set.
     */
    public boolean mAvailable;

    public String mContentCoverUrl;

    public String mContentCoverTimestamp;

    public String mContentPreview;

    public String mContentLookInside;

    /**
     * @return オブジェクトの情報を文字列化したものを返す
     */
    @Override
    public String toString() {
        // StringBuilder.append writes null strings as the text "null", so every string field
        // always appears in the dump.
        StringBuilder sb = new StringBuilder();
        sb.append("mContentId:").append(mContentId).append(", ");
        sb.append("mItunesProductId:").append(mItunesProductId).append(", ");
        sb.append("mAndroidProductId:").append(mAndroidProductId).append(", ");
        sb.append("mContentVersion:").append(mContentVersion).append(", ");
        // Only this field is skipped when null. HashMap.toString renders each value through
        // ListJsonResolution.toString, as "{key=mHVGA:..., ...}".
        if (mLatestVersions != null) {
            sb.append("mLatestVersions:").append(mLatestVersions.toString()).append(", ");
        }
        sb.append("mContentName:").append(mContentName).append(", ");
        sb.append("mContentName2:").append(mContentName2).append(", ");
        sb.append("mContentVolume:").append(mContentVolume).append(", ");
        sb.append("mContentAuthor:").append(mContentAuthor).append(", ");
        sb.append("mContentAuthor2:").append(mContentAuthor2).append(", ");
        sb.append("mContentIsbn:").append(mContentIsbn).append(", ");
        sb.append("mContentDescription:").append(mContentDescription).append(", ");
        sb.append("mContentDescription2:").append(mContentDescription2).append(", ");
        sb.append("mContentPrice:").append(mContentPrice).append(", ");
        sb.append("mContentCurrency:").append(mContentCurrency).append(", ");
        sb.append("mContentPurchased:").append(mContentPurchased).append(", ");
        sb.append("mContentPurchasedDate:").append(mContentPurchasedDate).append(", ");
        sb.append("mContentGenre:").append(mContentGenre).append(", ");
        sb.append("mContentSeries:").append(mContentSeries).append(", ");
        // For example, a sort code of 5 gives "mContentSortCode:5".
        sb.append("mContentSortCode:").append(String.valueOf(mContentSortCode)).append(", ");
        sb.append("mContentDeliverStartDate:").append(mContentDeliverStartDate).append(", ");
        sb.append("mAvailable:").append(String.valueOf(mAvailable)).append(", ");
        sb.append("mContentCoverUrl:").append(mContentCoverUrl).append(", ");
        sb.append("mContentCoverTimestamp:").append(mContentCoverTimestamp).append(", ");
        sb.append("mContentPreview:").append(mContentPreview).append(", ");
        // The last field has no trailing separator, so the result never ends with ", ".
        sb.append("mContentLookInside:").append(mContentLookInside);

        return sb.toString();
    }
}
