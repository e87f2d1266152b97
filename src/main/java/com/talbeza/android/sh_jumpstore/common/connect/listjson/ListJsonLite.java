/*
 * Lighter form of the list response that carries only content ID strings instead of full content
 * entries. toString dumps the header fields and adds the resolution set and ID list only when they
 * are non-null.
 */
package com.talbeza.android.sh_jumpstore.common.connect.listjson;

import java.util.List;

/**
 * サーバから取得したリストデータをセットするクラス
 *
 */
public class ListJsonLite {

    public String mLastUpdate;

    public String mVersion;

    public String mUserToken;

    public ListJsonResolution mResolutions;

    public List<String> mContentIds;

    /**
     * @return オブジェクトの情報を文字列化したものを返す
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("mLastUpdate:").append(mLastUpdate).append(", ");
        sb.append("mVersion:").append(mVersion).append(", ");
        sb.append("mUserToken:").append(mUserToken).append(", ");
        if (mResolutions != null) {
            sb.append("mResolutions:").append(mResolutions.toString()).append(", ");
        }
        if (mContentIds != null) {
            // List.toString renders, for example, ["a","b"] as "mContentIds:[a, b]".
            sb.append("mContentIds:").append(mContentIds.toString());
        }

        return sb.toString();
    }
}
