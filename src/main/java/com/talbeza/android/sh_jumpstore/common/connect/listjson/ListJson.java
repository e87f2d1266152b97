/*
 * Plain holder for one list response from the server: last update, version, user token, a
 * resolution set and a list of content entries. toString joins them as "name:value" pairs for
 * logging.
 */
package com.talbeza.android.sh_jumpstore.common.connect.listjson;

import java.util.List;

/**
 * サーバから取得したリストデータをセットするクラス
 *
 */
public class ListJson {

    public String mLastUpdate;

    public String mVersion;

    public String mUserToken;

    public ListJsonResolution mResolutions;

    public List<ListJsonContents> mContents;

    /**
     * @return オブジェクトの情報を文字列化したものを返す
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("mLastUpdate:").append(mLastUpdate).append(", ");
        sb.append("mVersion:").append(mVersion).append(", ");
        sb.append("mUserToken:").append(mUserToken).append(", ");
        // The two nested objects are appended only when non-null, so a missing one is left out
        // entirely, while null string fields still print as "null".
        if (mResolutions != null) {
            sb.append("mResolutions:").append(mResolutions.toString()).append(", ");
        }
        if (mContents != null) {
            sb.append("mContents:").append(mContents.toString());
        }

        return sb.toString();
    }
}
