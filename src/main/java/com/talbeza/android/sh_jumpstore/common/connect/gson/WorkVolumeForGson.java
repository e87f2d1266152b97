/*
 * Maps a paged list of volumes, each with content ID, name, volume number, cover URL and coin
 * price; it has no total_entries field.
 */
package com.talbeza.android.sh_jumpstore.common.connect.gson;

import java.util.List;

/**
 * 返却されたjsonをGsonにマッピングするためのクラス。
 */
public class WorkVolumeForGson {

    public int total_pages;
    public List<VolumeContents> contents;

    public static class VolumeContents {

        public String content_id;
        public String name;
        public int serial_volume;
        public String cover_url;
        public int price_in_coin;
    }

}
