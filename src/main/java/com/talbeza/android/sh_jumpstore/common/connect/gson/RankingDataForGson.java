/*
 * Maps a paged ranking response: total entry and page counts plus a list of works, each with
 * title, token, description, catchphrase, authors and two images. Image width and height are ints
 * here. Field names match JSON keys directly.
 */
package com.talbeza.android.sh_jumpstore.common.connect.gson;

import java.util.List;

/**
 * 返却されたjsonをGsonにマッピングするためのクラス。
 */
public class RankingDataForGson {

    public int   total_entries;
    public int   total_pages;
    public List<Works> works;

    public static class CustomFields {

        public String catchphrase;
    }

    public static class Image {

        public int width;
        public String url;
        public int height;
    }

    public static class Authors {

        public String name;
        public String name_kana;
    }

    public static class Works {
        public String title;
        public String work_id_token;
        public String description;
        public CustomFields custom_fields;
        public Authors[]           authors;
        public Image       image;
        public Image image4;
    }
}
