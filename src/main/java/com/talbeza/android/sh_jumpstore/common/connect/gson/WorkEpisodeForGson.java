/*
 * Maps a paged list of episodes with per-episode flags, prices and tag maps. price_in_coin_for_ppv
 * is an Integer, so a missing or null value stays null and can be told apart from a price of 0,
 * unlike the int fields.
 */
package com.talbeza.android.sh_jumpstore.common.connect.gson;

import java.util.List;
import java.util.Map;

/**
 * 返却されたjsonをGsonにマッピングするためのクラス。
 */
public class WorkEpisodeForGson {
    public int total_entries;
    public int total_pages;
    public List<EpisodeContents> contents;

    public static class EpisodeContents {
        public String content_id;
        public String name;
        public String cover_url;
        public int serial_volume;
        public boolean is_new;
        public Tags tags;
        public boolean is_free;
        public int reward_coin_of_reading;
        public Integer price_in_coin_for_ppv;
        public String free_to_ppv_until;
        public String update_notification_date;

    }

    /**
     * Each tag group is a map from string key to integer value, as sent in the JSON.
     */
    public static class Tags {
        public Map<String, Integer> ca_url_link;
        public Map<String, Integer> included_volume_content;
    }

}
