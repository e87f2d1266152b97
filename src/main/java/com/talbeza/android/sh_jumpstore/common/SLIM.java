/*
 * Holds the content format names, a mapping from key codes to flag values, the app data directory
 * path and helpers that build https URLs. Each helper joins a host from SLIM_CONFIG with the given
 * path.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.os.Environment;

public final class SLIM {

    public enum ContentFormat {
        epub_fixedlayout,
        epub_secured,
        epub_pdf,
        epub_jpeg_omf,
        epub_jpeg_fixedlayout,
        epub_omf,
        epub,
        epub_text_fixedlayout,
        epub3,
        jpg,
        ibunko,
        aozora,
        wallpaper,
        video,
        sound
    }

    //キーコードごとの値を返す
    public static int getFormatFlags(int keyCode){
        // Key codes 19 to 22 each map to their own value, 23 and 66 share one value, and any other
        // code gets 65536.
        switch(keyCode){
            case 19:
                return 65574;
            case 20:
                return 65576;
            case 21:
                return 65573;
            case 22:
                return 65575;
            case 23:
            case 66:
                return 65546;
            default:
                return 65536;
        }
    }

    /**
     * Built once, when the class loads, from the platform data directory.
     */
    public static String dataDirectoryPath = Environment.getDataDirectory().getAbsolutePath() + "/data/com.talbeza.android.sh_jumpstore/";
    public static final String rssFeedUrl;

    static {
        int[] farFutureDate = {2999, 12, 31, 23, 59, 59};
        rssFeedUrl = buildStoreUrl("articles/feed.rss");
    }

    public static String buildLightApiUrl(String path) {
        // The path is added after a single slash without any checks, so a path that starts with
        // "/" produces a double slash.
        return "https://" + SLIM_CONFIG.lightApiHost + "/" + path;
    }

    public static String buildCdnUrl(String path) {
        return "https://" + SLIM_CONFIG.cdnHost + "/" + path;
    }

    public static String buildStoreUrl(String path) {
        return "https://" + SLIM_CONFIG.storeHost + "/" + path;
    }
}
