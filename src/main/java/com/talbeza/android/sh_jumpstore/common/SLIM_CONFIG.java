/*
 * Build-time configuration: app identifiers, the tag group enum and its display names, host names
 * chosen from SERVER_CONNECTION_TYPE, list keys that depend on test mode, device id types chosen
 * by SDK level, and lists of featured sections, formats and media extensions. The static blocks
 * run in the order they appear, so hosts and the label list are ready before any other class reads
 * them.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.os.Build;
import android.util.Pair;

import com.talbeza.android.sh_jumpstore.util.DidUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public final class SLIM_CONFIG {
    public static final String placeholderString = null;

    //アプリケーションに割り当てられている識別子
    public static final String[] appIdentifiers = {
            "YOUR_BASE_APP_ID",
            "YOUR_APP_ID",
            "YOUR_AFFILIATE_APP_ID",
	};

    public static final String[] nullableNames = {
            null,
    };

    public enum TagGroupType {
        NONE,
        STORE_FRONT,
        CONTENT_TYPE,
        SERIAL,
        REQUIRED_CONTENTS,
        /**
         * This constant returns a fixed name and skips the label lookup below.
         */
        SEARCH_LIST_ITEMS {
            @Override
            public String getDisplayName(){
                return "search_list_items_SHST01";
            }
        },
        /**
         * Still included in tagGroupTypes, so it is still in use.
         */
        @Deprecated
        SERIES_SHELF,
        HIDDEN_CONTENT,
        AUTO_RENEWABLE,
        BANNER_URL_IN_DETAILVIEW,
        KEEP_METADATA,
        PAGE_ALIGNMENT_DIRECTION,
        URL_LINK,
        AD_URL_FRONT_VIEWER,
        AD_URL_FIRST_PAGE_IN_VIEWER,
        AD_URL_IN_VIEWER,
        CONTENT_KOUKOKU,
        ENDPAGE_AD_ANDROID,
        JBS_SHARE_COMMENT,
        CONTENT_ATTRIBUTE,
        JBS_CONTENT_ATTRIBUTE,
        TOP_SECTIONS,
        SHSA_SERIAL,
        FIRST,
        AUTHOR,
        YEAR,
        MAGAZINE,
        JBS_CATEGORY,
        JBS_BANNER_URL_IN_DETAILVIEW,
        JBS_ATTRIBUTE,
        JBS_SURVEY_URL,
        PR_CONTENT_ID,
        PR_CONTENT_DESCRIPTION,
        PR_BUTTON_TEXT,
        JBS_JUMP_BANNER;

        public static TagGroupType fromString(String tagGroupType) {
            // Null maps to NONE. Any other string is upper-cased with Locale.US so that locale
            // case rules cannot change letters, then passed to valueOf, which throws
            // IllegalArgumentException for an unknown name. For example, "author" gives AUTHOR.
            return (tagGroupType != null ? TagGroupType.valueOf(tagGroupType.toUpperCase(Locale.US)) : NONE);
        }

        public String getDisplayName() {
            // Does a linear search of the label list, comparing by enum identity. FIRST gives
            // "First", while AUTHOR has no label and falls back to "author".
            for (Pair<TagGroupType, String> entry : SLIM_CONFIG.labeledTagGroups) {
                if (super.equals(entry.first)) {
                    return entry.second.toString();
                }
            }
            return super.toString().toLowerCase(Locale.US);
        }
    }

    /**
     * Chooses which host set the static block below assigns; the value 1 picks the main hosts.
     */
    public static final int SERVER_CONNECTION_TYPE = 1;

    public static String productCode = "SHST01A";

    //サーバーの接続先
    public static final int CONFIG_SERVER_CONNECTION_TYPE_SHSTORE = 1;
    public static final int CONFIG_SERVER_CONNECTION_TYPE_CLONE = 2;
    public static final int CONFIG_SERVER_CONNECTION_TYPE_STAGE = 3;
    public static final int CONFIG_SERVER_CONNECTION_TYPE_DEV = 4;
    public static final int CONFIG_SERVER_CONNECTION_TYPE_TEST = 5;
    public static final int CONFIG_SERVER_CONNECTION_TYPE_FUNCCHECKSTORE = 6;

    //httpサーバ接続時のホスト名
    public static String storeHost = null;
    public static String cdnHost = null;
    public static String lightApiHost = null;

    static {
        // Test mode uses the main hosts, and dev and funccheck share the staging light API host.
        // An unknown type throws during class setup, so the first use of this class fails with
        // ExceptionInInitializerError.
        if (SERVER_CONNECTION_TYPE == CONFIG_SERVER_CONNECTION_TYPE_SHSTORE) {
            storeHost = "main.example";
            cdnHost = "cdn-main.example";
            lightApiHost = "api-main.example";
        }else if (SERVER_CONNECTION_TYPE == CONFIG_SERVER_CONNECTION_TYPE_CLONE) {
            //接続先：clone
            storeHost = "clone.example";
            cdnHost = "cdn-clone.example";
            lightApiHost = "api-clone.example";
        }else if (SERVER_CONNECTION_TYPE == CONFIG_SERVER_CONNECTION_TYPE_STAGE) {
            //接続先：stage
            storeHost = "staging.example";
            cdnHost = "cdn-staging.example";
            lightApiHost ="api-staging.example";
        } else if (SERVER_CONNECTION_TYPE == CONFIG_SERVER_CONNECTION_TYPE_FUNCCHECKSTORE) {
            //接続先：funccheck
            storeHost = "funccheck.example";
            cdnHost = "cdn-funccheck.example";
            lightApiHost ="api-staging.example";
        }else if (SERVER_CONNECTION_TYPE == CONFIG_SERVER_CONNECTION_TYPE_DEV) {
            //接続先：dev
            storeHost = "dev.example";
            cdnHost = "cdn-dev.example";
            lightApiHost ="api-staging.example";
        } else if (SERVER_CONNECTION_TYPE == CONFIG_SERVER_CONNECTION_TYPE_TEST) {
            storeHost = "main.example";
            cdnHost = "cdn-main.example";
            lightApiHost = "api-main.example";
        } else {
            throw new RuntimeException("SLIM_CONFIG::CONFIG_SERVER_CONNECTION unknown SERVER_CONNECTION_TYPE");
        }
    }

    //テスト接続
    public static final String storeTopKey = SERVER_CONNECTION_TYPE == CONFIG_SERVER_CONNECTION_TYPE_TEST ? "TEST_SHST01_STORE_TOP" : "SHST01_STORE_TOP_ANDROID";
    public static final String dandanTopKey = SERVER_CONNECTION_TYPE == CONFIG_SERVER_CONNECTION_TYPE_TEST ? "TEST_SHST01_DANDAN_TOP" : "SHST01_DANDAN_TOP_ANDROID";
    public static final String searchBottomKey = SERVER_CONNECTION_TYPE == CONFIG_SERVER_CONNECTION_TYPE_TEST ? "TEST_SHST01_SEARCH_BOTTOM_ANDROID" : "SHST01_SEARCH_BOTTOM_ANDROID";

    /**
     * Lists every tag group except NONE and KEEP_METADATA, which is held separately below.
     * CONTENT_ATTRIBUTE and JBS_CONTENT_ATTRIBUTE come after MAGAZINE here, unlike their order in
     * the enum.
     */
    public static final TagGroupType[] tagGroupTypes = {
            TagGroupType.STORE_FRONT,
            TagGroupType.CONTENT_TYPE,
            TagGroupType.SERIAL,
            TagGroupType.REQUIRED_CONTENTS,
            TagGroupType.SEARCH_LIST_ITEMS,
            TagGroupType.SERIES_SHELF,
            TagGroupType.HIDDEN_CONTENT,
            TagGroupType.AUTO_RENEWABLE,
            TagGroupType.BANNER_URL_IN_DETAILVIEW,
            TagGroupType.PAGE_ALIGNMENT_DIRECTION,
            TagGroupType.URL_LINK,
            TagGroupType.AD_URL_FRONT_VIEWER,
            TagGroupType.AD_URL_FIRST_PAGE_IN_VIEWER,
            TagGroupType.AD_URL_IN_VIEWER,
            TagGroupType.CONTENT_KOUKOKU,
            TagGroupType.ENDPAGE_AD_ANDROID,
            TagGroupType.JBS_SHARE_COMMENT,
            TagGroupType.TOP_SECTIONS,
            TagGroupType.SHSA_SERIAL,
            TagGroupType.FIRST,
            TagGroupType.AUTHOR,
            TagGroupType.YEAR,
            TagGroupType.MAGAZINE,
            TagGroupType.CONTENT_ATTRIBUTE,
            TagGroupType.JBS_CONTENT_ATTRIBUTE,
            TagGroupType.JBS_CATEGORY,
            TagGroupType.JBS_BANNER_URL_IN_DETAILVIEW,
            TagGroupType.JBS_ATTRIBUTE,
            TagGroupType.JBS_SURVEY_URL,
            TagGroupType.PR_CONTENT_ID,
            TagGroupType.PR_CONTENT_DESCRIPTION,
            TagGroupType.PR_BUTTON_TEXT,
            TagGroupType.JBS_JUMP_BANNER,
    };

    //TagGroupTypeの表示名を指定するときに使用
    public static final ArrayList<Pair<TagGroupType, String>> labeledTagGroups = new ArrayList<Pair<TagGroupType, String>>();

    static {
        // Only these three constants get a custom label; every other constant without an override
        // uses its lower-cased name.
        labeledTagGroups.add(new Pair<TagGroupType, String>(TagGroupType.FIRST, "First"));
        labeledTagGroups.add(new Pair<TagGroupType, String>(TagGroupType.YEAR, "Year"));
        labeledTagGroups.add(new Pair<TagGroupType, String>(TagGroupType.MAGAZINE, "Magazine"));
    }

    public static final TagGroupType keepMetadataTagGroup = TagGroupType.KEEP_METADATA;

    public static DidUtils.DidType primaryDidType;
    public static DidUtils.DidType secondaryDidType;

    static {
        // SDK levels below 26 use the UDID pass-filter type; 26 and above use the SSAID type.
        if (Build.VERSION.SDK_INT < 26) {  //API:26=Android O(8)
            primaryDidType = DidUtils.DidType.DID_BASE_UDID_PASS_FILTER;
        }
        else {
            primaryDidType = DidUtils.DidType.DID_BASE_SSAID;
        }

        // At SDK 29 and above the secondary type is null, so any code that reads it has to handle
        // null.
        if (Build.VERSION.SDK_INT < 26) {
            secondaryDidType = DidUtils.DidType.DID_BASE_UDID;
        }
        else if ((Build.VERSION.SDK_INT >= 26) && (Build.VERSION.SDK_INT <= 28)) {//API 26(Android O(8))からAPI28(Android P(9))までの場合
            secondaryDidType = DidUtils.DidType.DID_BASE_UDID_PASS_FILTER;
        }
        else {
            secondaryDidType = null;
        }
    }

    public static final TagGroupType defaultTagGroup = TagGroupType.STORE_FRONT;

    public static final String[] featuredSections = {"New", "Featured_SHST01A", "StoreTop"};

    static {
        // Sorts the array in place when the class loads, ignoring case, which gives
        // "Featured_SHST01A", "New", "StoreTop". The final modifier only fixes the reference, not
        // the contents.
        Arrays.sort(featuredSections, new Comparator<String>() {
            public int compare(String s1, String s2) {
                return s1.compareToIgnoreCase(s2);
            }
        });
    }

    /**
     * Enum toString returns the constant name, so these entries are strings such as
     * "epub_jpeg_omf" and "epub3".
     */
    public static final String[] contentFormatNames = {
            SLIM.ContentFormat.epub_jpeg_omf.toString(),
            SLIM.ContentFormat.epub3.toString(),
            SLIM.ContentFormat.epub.toString(),
            SLIM.ContentFormat.epub_omf.toString(),
            SLIM.ContentFormat.jpg.toString(),
            SLIM.ContentFormat.wallpaper.toString(),
    };

    public static final String[] singleFormatNames = {
            SLIM.ContentFormat.epub_jpeg_omf.toString(),
    };

    public static final String[] appKeywords = {
            "shst01",
    };

    /**
     * Pairs the JBS_CONTENT_ATTRIBUTE group with the value "searchable".
     */
    public static final Pair<TagGroupType, String> searchableTagGroup = new Pair<>(TagGroupType.JBS_CONTENT_ATTRIBUTE, "searchable");

    /**
     * Entries are upper-case with a leading dot, so an extension is only matched in that same
     * form.
     */
    public static final String[] mediaFileExtensions = {
            ".MPEG", ".AVI", ".BMP", ".JPEG", ".JPG", ".GIF", ".PNG", ".MOV", ".FLV", ".MP4", ".3GP",
            ".WEBM", ".ASF", ".WMV",
    };
}
