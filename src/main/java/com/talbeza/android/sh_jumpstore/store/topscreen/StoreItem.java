/*
 * Holds one store content item, either filled by Gson from the annotated JSON fields or built in
 * code. priority, position, sequence and recommendation have no annotation and are set through the
 * constructor or the setters.
 */
package com.talbeza.android.sh_jumpstore.store.topscreen;

import com.talbeza.android.sh_jumpstore.aigent.AigentRecommendItem;
import com.google.gson.annotations.SerializedName;

public class StoreItem {

    @SerializedName("content_id")
    public String contentId; // コンテンツID
    @SerializedName("name")
    public String name; // コンテンツ名
    @SerializedName("cover_url")
    public String coverUrl; // 表紙URL
    @SerializedName("cover_timestamp")
    public String coverTimestamp; // 表紙更新時刻
    /**
     * Has no SerializedName, so Gson maps it only under its own field name.
     */
    public AigentRecommendItem recommendation; // レコメンド情報
    public int priority;
    public int position;
    public int sequence;

    public StoreItem() {

    }

    /**
     * Copies the four strings, priority and position. sequence stays 0 until setSequence is
     * called, and in_recommend is not stored.
     */
    public StoreItem(String contentId, String name, String coverUrl, String coverTimestamp, int priority, int position, int sequence, boolean in_recommend) {
        this.contentId = contentId;
        this.name = name;
        this.coverUrl = coverUrl;
        this.coverTimestamp = coverTimestamp;

        this.priority = priority;
        this.position = position;
    }

    public String getContentId() {
        return this.contentId;
    }

    public void setPosition(int posit) {
        this.position = posit;
    }

    public void setSequence(int seq) {
        this.sequence = seq;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPosition() {
        return this.position;
    }

    public int getSequence() {
        return this.sequence;
    }

    public String getName() {
        return this.name;
    }

    public AigentRecommendItem getRecommendation() {
        return recommendation;
    }

    public void setSelected(boolean selected) {
    }

    public void setIndex(int index) {
    }

    public void setContentId(String string) {
        this.contentId = string;
    }

    public String getCoverTimestamp() {
        return coverTimestamp;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setCoverTimestamp(String coverTimestamp) {
        this.coverTimestamp = coverTimestamp;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setRecommendation(AigentRecommendItem recommendation) {
        this.recommendation = recommendation;
    }
}
