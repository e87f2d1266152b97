/*
 * Maps a list of works with full detail: title and its pronunciation, authors, start date, last
 * serial volume, a concluded flag, three images, custom fields and two period strings. Image width
 * and height are strings here, unlike the int sizes in RankingDataForGson, so code laying out
 * images has to parse them. concluded and the custom-field flags are primitive booleans, so they
 * read false when their key is absent.
 */
package com.talbeza.android.sh_jumpstore.common.connect.gson;

import java.util.List;

/**
 * 返却されたjsonをGsonにマッピングするためのクラス。
 */
public class WorkDataForGson {

    public List<Works> works;

    public static class Works {

        public String work_id_token;
        public String title;
        public String description;
        public List<Authors> authors;
        public String title_pronunciation;
        public String start_date;
        public String last_serial_volume;
        public boolean concluded;
        public Image image;
        public Image image3;
        public Image landscape_image;
        public CustomFields custom_fields;
        public String ppv_coin_price_zero_period;
        public String medal_available_period;
    }

    public static class Authors {

        public String name;
        public String name_kana;
    }

    public static class Image {

        public String url;
        public String width;
        public String height;
    }
    public static class CustomFields {

        public String catchphrase;
        public String color_work_id_token;
        public String bottom_banner_url;
        public String overlay_banner_url;
        public boolean show_list_from_1st;
        public String dndn_contentspage_share_banner;
        public String dndn_string;
        public boolean dndn_completion;
        public String share_string_jumpplus;
        public String monochrome_work_id_token;


    }
}
