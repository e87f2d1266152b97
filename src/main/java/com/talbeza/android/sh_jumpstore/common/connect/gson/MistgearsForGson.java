/*
 * Wraps the single url value of a JSON response, read back through getUrl.
 */
package com.talbeza.android.sh_jumpstore.common.connect.gson;

import com.google.gson.annotations.SerializedName;

/**
 * 返却されたjsonをGsonにマッピングするためのクラス。
 */
public class MistgearsForGson {

    @SerializedName("url")
    public String mUrl;

    public MistgearsForGson() {
        super();
    }

    public String getUrl() {
        return mUrl;
    }

}
