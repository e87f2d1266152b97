/*
 * Plain data models for top-screen banners, grouped as static nested classes so they can be passed
 * around as Serializable objects. BannerElement is the single image-plus-link unit, and the three
 * banner kinds each hold a list of those elements. ScrollSampleImagesBanner and ScrollBanner keep
 * the list as given, while GridBannerElement copies only usable entries. Fields marked with
 * SerializedName map to snake_case JSON keys when read with Gson.
 */
package com.talbeza.android.sh_jumpstore.store.topscreen;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BannerList {

    public static class BannerElement implements Serializable {
        public static final long serialVersionUID = 2896905052450940808L;

        @SerializedName("image_url")
        public String imageUrl;

        /**
         * GridBannerSection uses width and height as an aspect ratio, while ScrollBannerView also
         * derives its row height from the smallest height among the elements.
         */
        @SerializedName("image_width")
        public int imageWidth;

        @SerializedName("image_height")
        public int imageHeight;

        @SerializedName("title")
        public String title;

        /**
         * Has no SerializedName, so Gson matches it by the field name itself.
         */
        public String description;

        @SerializedName("url")
        public String linkUrl;

        public BannerElement(String imageUrl, int imageWidth, int imageHeight, String title, String description,String linkUrl) {
            this.imageUrl = imageUrl;
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            this.title = title;
            this.description = description;
            this.linkUrl = linkUrl;
        }
    }

    public static class ScrollSampleImagesBanner implements Serializable {
        public static final long serialVersionUID = 1547892228633922497L;

        public List<BannerElement> elements;
        public String title;
        public int columns;
        public float widthRatio;
        public float heightRatio;
        public String headline;
        public String subtitle;
        public String moreUrl;

        /**
         * 横スクロールバナーを生成
         *
         * @param elements バナーの要素部分
         */
        public ScrollSampleImagesBanner(List<BannerElement> elements, String title, int columns, float widthRatio, float heightRatio, String headline, String subtitle, String moreUrl) {
            // Keeps the caller's list reference, so later changes the caller makes to that list
            // show up here.
            this.elements = elements;
            this.title = title;
            this.columns = columns;
            this.widthRatio = widthRatio;
            this.heightRatio = heightRatio;
            this.headline = headline;
            this.subtitle = subtitle;
            this.moreUrl = moreUrl;

        }
    }

    public static class GridBannerElement implements Serializable {
        public static final long serialVersionUID = 5091456380332384123L;

        /**
         * Initialized here so the list exists even when every input element is filtered out.
         */
        public List<BannerElement> elements = new ArrayList<>();
        public int order;
        public String type;

        /**
         * @param elements バナーの要素部分
         */
        public GridBannerElement(List<BannerElement> elements, String type, int order) {
            this.order = order;
            this.type = type;
            // The argument must be non-null. Only elements with a non-empty image URL and positive
            // width and height are kept, in input order; for example, an element sized 340x0 or
            // one with an empty URL is dropped.
            for (BannerElement element : elements) {
                if (TextUtils.isEmpty(element.imageUrl) || element.imageHeight <= 0 || element.imageWidth <= 0) {
                    continue;
                }
                this.elements.add(element);
            }
        }
    }

    public static class ScrollBanner implements Serializable {
        public static final long serialVersionUID = 8156851184397528438L;

        public List<BannerElement> elements;

        /**
         * Kept as text; ScrollBannerView parses it as an integer and clamps it to 0..100, using
         * 100 when it isn't a number.
         */
        public String startPercent;
        public int itemCount;

        public ScrollBanner(List<BannerElement> elements, String startPercent, int itemCount) {
            this.elements = elements;
            this.startPercent = startPercent;
            this.itemCount = itemCount;
        }
    }
}
