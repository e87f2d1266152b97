/*
 * Stand-in (stubs/server): the store's server is not available here. This is the catalogue the
 * store stand-in holds: works (series), their episodes and volumes, authors, tag groups,
 * coin products, news, inquiry categories and the app's popup settings, read from
 * stubs/server/data.
 */
package storeserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The store stand-in's catalogue, loaded once from {@code catalogue.json} in a data folder. */
public final class Catalogue {

    /** One author. */
    public static final class Author {
        public final int id;
        public final String name;
        public final String nameKana;

        Author(JsonObject o) {
            id = o.get("id").getAsInt();
            name = o.get("name").getAsString();
            nameKana = str(o, "name_kana");
        }
    }

    /** One work (a series): its episodes and volumes are the contents that name it. */
    public static final class Work {
        public final String token;
        public final String title;
        public final String titlePronunciation;
        public final String description;
        public final String catchphrase;
        public final List<Author> authors = new ArrayList<>();
        public final String startDate;
        public final boolean concluded;
        public final String serialName;
        public final String image;
        public final Map<String, Integer> ranking = new LinkedHashMap<>();
        public final String ppvCoinPriceZeroPeriod;
        public final String medalAvailablePeriod;

        Work(JsonObject o, Map<Integer, Author> authorsById) {
            token = o.get("work_id_token").getAsString();
            title = o.get("title").getAsString();
            titlePronunciation = str(o, "title_pronunciation");
            description = str(o, "description");
            catchphrase = str(o, "catchphrase");
            for (JsonElement a : o.getAsJsonArray("authors")) {
                authors.add(authorsById.get(a.getAsInt()));
            }
            startDate = str(o, "start_date");
            concluded = o.has("concluded") && o.get("concluded").getAsBoolean();
            serialName = str(o, "serial_name");
            image = str(o, "image");
            if (o.has("ranking")) {
                for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("ranking").entrySet()) {
                    ranking.put(e.getKey(), e.getValue().getAsInt());
                }
            }
            ppvCoinPriceZeroPeriod = str(o, "ppv_coin_price_zero_period");
            medalAvailablePeriod = str(o, "medal_available_period");
        }
    }

    /** One content: an episode or a volume of a work. */
    public static final class Content {
        public final String id;
        public final Work work;
        public final String name;
        public final int serialVolume;
        public final boolean isEpisode;
        public final boolean free;
        /** Its price in coins; a test may change it (StoreServer.setCoinPrice). */
        public volatile int priceInCoin;
        public final Integer priceInCoinForPpv;
        public final int rewardCoinOfReading;
        public final String format;
        public final int version;
        public final String deliverStartDate;
        public final String deliverStopDate;
        public final int sortCode;
        public final String cover;
        public final String file;
        public final int lookInside;
        public final boolean available;
        public final List<String> includedEpisodes = new ArrayList<>();
        /** tag group → (tag → order) */
        public final Map<String, Map<String, Integer>> tags = new LinkedHashMap<>();

        Content(JsonObject o, Map<String, Work> worksByToken) {
            id = o.get("content_id").getAsString();
            work = worksByToken.get(o.get("work").getAsString());
            name = o.get("name").getAsString();
            serialVolume = o.has("serial_volume") ? o.get("serial_volume").getAsInt() : -1;
            isEpisode = o.has("is_episode") && o.get("is_episode").getAsBoolean();
            free = o.has("free") && o.get("free").getAsBoolean();
            priceInCoin = o.has("price_in_coin") ? o.get("price_in_coin").getAsInt() : 0;
            priceInCoinForPpv = o.has("price_in_coin_for_ppv") ? o.get("price_in_coin_for_ppv").getAsInt() : null;
            rewardCoinOfReading = o.has("reward_coin_of_reading") ? o.get("reward_coin_of_reading").getAsInt() : 0;
            format = str(o, "format");
            version = o.has("version") ? o.get("version").getAsInt() : 100;
            deliverStartDate = str(o, "deliver_start_date");
            deliverStopDate = str(o, "deliver_stop_date");
            sortCode = o.has("sort_code") ? o.get("sort_code").getAsInt() : 0;
            cover = str(o, "cover");
            file = str(o, "file");
            lookInside = o.has("look_inside") ? o.get("look_inside").getAsInt() : 0;
            available = !o.has("available") || o.get("available").getAsBoolean();
            if (o.has("included_episodes")) {
                for (JsonElement e : o.getAsJsonArray("included_episodes")) {
                    includedEpisodes.add(e.getAsString());
                }
            }
            if (o.has("tags")) {
                for (Map.Entry<String, JsonElement> g : o.getAsJsonObject("tags").entrySet()) {
                    Map<String, Integer> inner = new LinkedHashMap<>();
                    for (Map.Entry<String, JsonElement> t : g.getValue().getAsJsonObject().entrySet()) {
                        inner.put(t.getKey(), t.getValue().getAsInt());
                    }
                    tags.put(g.getKey(), inner);
                }
            }
        }

        /** True when the content has the tag in the group (both compared ignoring case). */
        public boolean hasTag(String group, String tag) {
            for (Map.Entry<String, Map<String, Integer>> g : tags.entrySet()) {
                if (!g.getKey().equalsIgnoreCase(group)) {
                    continue;
                }
                if (tag == null) {
                    return true;
                }
                for (String t : g.getValue().keySet()) {
                    if (t.equalsIgnoreCase(tag)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public final Path dir;
    public final Map<Integer, Author> authors = new LinkedHashMap<>();
    public final Map<String, Work> works = new LinkedHashMap<>();
    public final Map<String, Content> contents = new LinkedHashMap<>();
    public final JsonObject tagGroups;
    public final JsonArray coinProducts;
    public final JsonArray news;
    public final JsonArray inquiryCategories;
    public final JsonObject popupSettings;

    private Catalogue(Path dir, JsonObject root) {
        this.dir = dir;
        for (JsonElement e : root.getAsJsonArray("authors")) {
            Author a = new Author(e.getAsJsonObject());
            authors.put(a.id, a);
        }
        for (JsonElement e : root.getAsJsonArray("works")) {
            Work w = new Work(e.getAsJsonObject(), authors);
            works.put(w.token, w);
        }
        for (JsonElement e : root.getAsJsonArray("contents")) {
            Content c = new Content(e.getAsJsonObject(), works);
            contents.put(c.id, c);
        }
        tagGroups = root.getAsJsonObject("tag_groups");
        coinProducts = root.getAsJsonArray("coin_products");
        news = root.getAsJsonArray("news");
        inquiryCategories = root.getAsJsonArray("inquiry_categories");
        popupSettings = root.getAsJsonObject("popup_settings");
    }

    /** Reads {@code catalogue.json} from the folder; covers and files are relative to it. */
    public static Catalogue load(Path dir) throws IOException {
        String text = new String(Files.readAllBytes(dir.resolve("catalogue.json")), StandardCharsets.UTF_8);
        return new Catalogue(dir, JsonParser.parseString(text).getAsJsonObject());
    }

    /** The contents of a work, in serial order (episodes first, then volumes). */
    public List<Content> contentsOf(Work work) {
        List<Content> list = new ArrayList<>();
        for (Content c : contents.values()) {
            if (c.work == work) {
                list.add(c);
            }
        }
        list.sort((a, b) -> a.sortCode - b.sortCode);
        return list;
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
