/*
 * Builds the V1 contents-list request URL from the account ID, formats, screen size, tags, content
 * IDs and flags, then sends it through MGConnectionManager. It returns the response unchanged. The
 * call blocks until requestContentsList returns, so callers run it off the main thread.
 */
package com.talbeza.android.sh_jumpstore.common.connect;

import android.content.Context;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.util.ScreenUtils;

import java.util.List;

/**
 * コンテンツの取得処理で使用するV1のものです。
 *
 */
public class ConnectV1Contents {

    //コンテンツ情報リクエスト
    public static MGConnectionManager.MGResponse buildContentsRequest(final Context context, final String apiToken, final String aid, final String baseUrl, final String[] formats, final SLIM_CONFIG.TagGroupType tagGroupType, final String[] tags, final List<String> idList,  final boolean isAllCategory, final boolean isSlim, MGFileManager fileManager, String extraParams) {
        // 画面解像度の取得
        int width = ScreenUtils.getScreenWidth(context);
        // The device's screen width and height are sent as the W and H parameters.
        int height = ScreenUtils.getScreenHeight(context);
        if (apiToken != null) {
            String partnerId = SLIM_CONFIG.placeholderString;
        }
        // The parameters are appended to baseUrl with '&' when it already holds a query and with
        // '?' otherwise, so AID is always the first added parameter.
        StringBuilder baseUrlBuilder = new StringBuilder(baseUrl);

        // なければ追加する
        if (baseUrl.contains("?")) {
            baseUrlBuilder.append("&");
        } else {
            baseUrlBuilder.append("?");
        }

        baseUrlBuilder.append("AID=");
        baseUrlBuilder.append(aid);

        if (formats != null) {
            baseUrlBuilder.append("&FORMATS=");
            for (String format : formats) {
                // iBunkoを除く
                if (format.compareTo("ibunko") != 0) {
                    // Each kept format is followed by a comma, so formats {"a","ibunko","b"} give
                    // FORMATS=a,b, with a trailing comma.
                    baseUrlBuilder.append(format);
                    baseUrlBuilder.append(',');
                }
            }
        }

        baseUrlBuilder.append("&W=");
        baseUrlBuilder.append(width);
        baseUrlBuilder.append("&H=");
        baseUrlBuilder.append(height);

        // Tags are sent only together with a tag group; a null tagGroupType drops both.
        if (tagGroupType != null) {
            baseUrlBuilder.append("&");
            baseUrlBuilder.append("tag_group=");
            baseUrlBuilder.append(tagGroupType.getDisplayName());

            if (tags != null && tags.length != 0) {
                baseUrlBuilder.append("&tags=");
                for (String tag : tags) {
                    baseUrlBuilder.append(tag);
                    baseUrlBuilder.append(',');
                }
            }
        }

        // CID指定
        if (idList != null) {
            // A non-null but empty idList still adds an empty CID= parameter.
            baseUrlBuilder.append("&CID=");
            for (String id : idList) {
                baseUrlBuilder.append(id);
                baseUrlBuilder.append(',');
            }
        }

        /** 全カテゴリ対象であるパラメータ */
        if (isAllCategory) {
            baseUrlBuilder.append("&include_hidden=1");
        }
        // メタデータ取得用
        if (isSlim) {
            baseUrlBuilder.append("&include_meta=1");
        }

        // extraParams and fileManager are passed straight through; the two -1 arguments follow the
        // fixed flags.
        MGConnectionManager.MGResponse response = MGConnectionManager.requestContentsList(baseUrlBuilder.toString(), extraParams, null, true, true, fileManager, -1, -1);

        return response;
    }
}
