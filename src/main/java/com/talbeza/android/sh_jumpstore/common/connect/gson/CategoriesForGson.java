/*
 * Maps category JSON into two lists, plain categories and recommended ones, and converts their
 * string fields into typed values when asked. RecommendCategory reuses every Category field and
 * getter and adds three more string fields. getSortOrders and getTagPairs parse on each call. They
 * resolve text against the SortOrder and TagGroupType enum constants by comparing
 * case-insensitively with each constant's toString, and a name that matches no constant becomes
 * null rather than throwing.
 */
package com.talbeza.android.sh_jumpstore.common.connect.gson;

import android.util.Pair;

import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.store.screen.ServerContentListLoader;
import com.talbeza.android.sh_jumpstore.store.screen.ServerContentListLoader.SortOrder;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 返却されたjsonをGsonにマッピングするためのクラス。
 */
public class CategoriesForGson {

    @SerializedName("categories")
    public List<Category> mCategories;
    @SerializedName("recommend")
    public List<RecommendCategory> mRecommedList;

    @SuppressWarnings("unused")
    public class Category {

        @SerializedName("name")
        public String mName;
        @SerializedName("category_order")
        public String mCategoryOrder;
        @SerializedName("image_url")
        public String mImageUrl;
        @SerializedName("within_days_from_start_date")
        public String mWhithinDaysFromStartDate;
        @SerializedName("within_days_before_stop_date")
        public String mWhithinDaysBeforeStopDate;
        /**
         * Comma-separated entries, each a sort key and a direction separated by one space, parsed
         * by getSortOrders.
         */
        @SerializedName("order")
        public String mOrder;
        @SerializedName("tags")
        public Tag[] mTags;

        public String getName() {
            return mName;
        }

        public String getCategoryOrder() {
            return mCategoryOrder;
        }

        public String getImageUrl() {
            return mImageUrl;
        }

        /**
         * Returns null when the field is absent, otherwise parses it as a decimal int, e.g. "7"
         * gives 7; non-numeric text throws NumberFormatException.
         */
        public Integer getWithinDaysFromStartDate() {
            return mWhithinDaysFromStartDate == null ? null : Integer.parseInt(mWhithinDaysFromStartDate);
        }

        public Integer getWithinDaysBeforeStopDate() {
            return mWhithinDaysBeforeStopDate == null ? null : Integer.parseInt(mWhithinDaysBeforeStopDate);
        }

        /**
         * Example: order "A X,B Y" gives two SortOrders in that order. A space after a comma turns
         * " B Y" into ["", "B", "Y"], so the key is matched against an empty string and the
         * direction against "B", and both come out null.
         */
        public ServerContentListLoader.SortOrder[] getSortOrders() {
            SortOrder.SortKey[] sortKeys = SortOrder.SortKey.values();
            SortOrder.Direction[] directions = SortOrder.Direction.values();
            List<SortOrder> sortOrders = new ArrayList<>();
            String[] orders = mOrder.split(",");
            for (String order : orders) {
                String[] splittedOrder = order.split(" ");
                SortOrder.SortKey sortKey = null;
                for (SortOrder.SortKey key : sortKeys) {
                    if (splittedOrder[0].equalsIgnoreCase(key.toString())) {
                        sortKey = key;
                        break;
                    }
                }
                SortOrder.Direction direction = null;
                for (SortOrder.Direction cDirection : directions) {
                    if (splittedOrder[1].equalsIgnoreCase(cDirection.toString())) {
                        direction = cDirection;
                        break;
                    }
                }
                sortOrders.add(new SortOrder(sortKey, direction));
            }

            return sortOrders.toArray(new SortOrder[sortOrders.size()]);
        }

        /**
         * Returns at least three pairs so callers can read indexes 0 to 2; all tags beyond three
         * are kept.
         */
        public
        List<Pair<SLIM_CONFIG.TagGroupType, String>> getTagPairs() {
            List<Pair<SLIM_CONFIG.TagGroupType, String>> pairs = new ArrayList<>();

            for (Tag tag : mTags) {
                pairs.add(tag.resolveTagGroup());
            }

            // 3件に満たない場合は空のペアで埋める
            int size = pairs.size();
            // Cases fall through with no break: size 0 adds three empty pairs, 1 adds two, 2 adds
            // one, and 3 or more adds none.
            switch (size) {
                case 0:
                    pairs.add(new Pair<SLIM_CONFIG.TagGroupType, String>(null, null));
                case 1:
                    pairs.add(new Pair<SLIM_CONFIG.TagGroupType, String>(null, null));
                case 2:
                    pairs.add(new Pair<SLIM_CONFIG.TagGroupType, String>(null, null));
                default:
                    break;
            }

            return pairs;
        }
    }

    /**
     * Inherits every Category field and getter, so sort orders and tag pairs work the same way for
     * recommended entries.
     */
    @SuppressWarnings("unused")
    public class RecommendCategory extends Category {

        @SerializedName("xcat")
        public String mXCat;
        @SerializedName("cat")
        public String mCat;
        @SerializedName("spec_id")
        public String mSpecId;

    }

    @SuppressWarnings("unused")
    public class Tag {

        @SerializedName("taggroup")
        public String mTaggroup;
        @SerializedName("tag_android")
        public String mTagAndroid;

        /**
         * Returns the first TagGroupType whose toString equals taggroup ignoring case, paired with
         * the Android tag value. No match gives (null, null), the same pair used for padding in
         * getTagPairs.
         */
        public Pair<SLIM_CONFIG.TagGroupType, String> resolveTagGroup() {
            for (SLIM_CONFIG.TagGroupType tagType : SLIM_CONFIG.TagGroupType.values()) {
                if (mTaggroup.equalsIgnoreCase(tagType.toString())) {
                    return new Pair<>(tagType, mTagAndroid);
                }
            }
            return new Pair<>(null, null);
        }
    }

}
