/*
 * Holds one section of the store top screen, either read from JSON by Gson through the
 * SerializedName annotations or built by the two constructors. Fields without an annotation
 * (selected, order, spanCount, itemCount) are matched by Gson under their own field names and are
 * otherwise set in code. The slice strings are parsed to floats on demand by parseSize.
 */
package com.talbeza.android.sh_jumpstore.store.topscreen;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SectionItem {

    @SerializedName("slice_phone")
    public String slicePhone;
    @SerializedName("slice_tablet")
    public String sliceTablet;
    @SerializedName("section_type")
    public String sectionType;
    @SerializedName("spec_id")
    public String specId;
    @SerializedName("tag_group")
    public String tagGroup;
    @SerializedName("tag_name")
    public String tagName;
    @SerializedName("title")
    public String title;
    @SerializedName("text_color")
    public String textColor;
    @SerializedName("bgcolor")
    public String bgcolor;
    @SerializedName("band_bgcolor")
    public String bandBgcolor;
    @SerializedName("url")
    public String url;
    @SerializedName("xcat")
    public String xcat;
    public boolean selected = false;
    public int order;
    @SerializedName("auto_scroll_speed")
    public String autoScrollSpeed;
    @SerializedName("banner_width_size")
    public String bannerWidthSize;
    @SerializedName("cat")
    public String cat;
    /**
     * Set only by the second constructor or by setSpanCount.
     */
    public int spanCount;

    public SectionItem() {}

    /**
     * Returns the phone slice as a float, or 0 when it is missing or not a number.
     */
    public float getSlicePhoneSize(){
        return this.parseSize(this.slicePhone);
    }

    public float getSliceTabletSize(){
        return this.parseSize(this.sliceTablet);
    }

    public String getSpecId() {
        return specId;
    }
    public String getTagGroup() {
        return tagGroup;
    }

    public String getTagName() {
        return tagName;
    }

    public String getTitle() {
        return title;
    }

    public String getTextColor() {
        return textColor;
    }

    /**
     * Returns 0 for null, empty or unparseable text; a parse failure is printed, not thrown.
     * Example: "2.5" gives 2.5, while "abc" and "" give 0.
     */
    public final float parseSize(String sizeString){
        if(sizeString != null && sizeString.isEmpty() == false){
            try {
                return Float.parseFloat(sizeString);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getBgcolor() {
        return bgcolor;
    }

    public String getBandBgcolor() {
        return bandBgcolor;
    }

    /**
     * Set by the constructors or by setItemCount. It has no SerializedName, so JSON maps it only
     * under its own field name.
     */
    public int itemCount;

    public int getItemCount() {
        return this.itemCount;
    }

    /**
     * The three lists start empty, so an object made by a constructor never has null lists. Gson
     * may still replace them with what the JSON holds.
     */
    @SerializedName("content_images")
    public ArrayList<BannerList.BannerElement> contentImages = new ArrayList<>();

    @SerializedName("banners")
    public ArrayList<BannerList.BannerElement> banners = new ArrayList<>();

    @SerializedName("contents")
    public ArrayList<StoreItem> contents = new ArrayList<>();

    public ArrayList<StoreItem> getContents() {
        return contents;
    }

    public String getSectionType() {
        return sectionType;
    }

    public int getSpanCount() {
        return spanCount;
    }
    public String getUrl() {
        return url;
    }

    public String getXcat() {
        return xcat;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSectionType(String sectionType) {
        this.sectionType = sectionType;
    }

    public void setTagGroup(String tagGroup) {
        this.tagGroup = tagGroup;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public void setBgcolor(String bgcolor) {
        this.bgcolor = bgcolor;
    }

    public void setBandBgcolor(String bandBgcolor) {
        this.bandBgcolor = bandBgcolor;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }

    public String getBannerWidthSize() {
        return bannerWidthSize;
    }

    public ArrayList<BannerList.BannerElement> getBanners() {
        return banners;
    }

    public String getAutoScrollSpeed() {
        return autoScrollSpeed;
    }

    public String getCat() {
        return cat;
    }

    public ArrayList<BannerList.BannerElement> getContentImages() {
        return contentImages;
    }

    /**
     * Leaves spanCount at 0; the second constructor differs only in setting it. Neither
     * constructor sets the slice, url, cat or banner fields.
     */
    public SectionItem(String sectionType, String title, String tagGroup, String tagName, int order, int itemCount, String bgcolor, String textColor, String bandBgcolor) {
        this.sectionType = sectionType;
        this.title = title;
        this.tagGroup = tagGroup;
        this.tagName = tagName;
        this.order = order;
        this.itemCount = itemCount;

        this.bgcolor = bgcolor;
        this.textColor = textColor;
        this.bandBgcolor = bandBgcolor;
    }

    public SectionItem(String sectionType, String title, String tagGroup, String tagName, int order, int itemCount, int spanCount, String bgcolor, String textColor, String bandBgcolor) {
        this.sectionType = sectionType;
        this.title = title;
        this.tagGroup = tagGroup;
        this.tagName = tagName;
        this.order = order;
        this.itemCount = itemCount;
        this.spanCount = spanCount;

        this.bgcolor = bgcolor;
        this.textColor = textColor;
        this.bandBgcolor = bandBgcolor;
    }
}
