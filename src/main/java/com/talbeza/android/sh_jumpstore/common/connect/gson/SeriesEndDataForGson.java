/*
 * Maps a list of works, each with token, title, authors and one image. These nested types mirror
 * those in RankingDataForGson but are separate classes, so the two are not interchangeable.
 */
package com.talbeza.android.sh_jumpstore.common.connect.gson;

import java.util.List;

/**
 * 返却されたjsonをGsonにマッピングするためのクラス。
 */
public class SeriesEndDataForGson {

    public List<Works>          works;

    public static class Works {

        public String work_id_token;
        public Authors[]           authors;
        public String title;
        public Image       image;
    }

    public static class Image {

        public String url;
        public int width;
        public int height;
    }

    public static class Authors {

        public String name;
        public String name_kana;
    }
}
