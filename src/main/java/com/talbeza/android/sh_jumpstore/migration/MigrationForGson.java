/*
 * Holds the one url field that Gson fills from the JSON key url in a migration-info response.
 */
package com.talbeza.android.sh_jumpstore.migration;

import com.google.gson.annotations.SerializedName;

public class MigrationForGson {

    /**
     * URL
     */
    @SerializedName("url")
    public String url;

    /**
     * URL取得
     * @return URL
     */
    public String getUrl() {
        return url;
    }
}
