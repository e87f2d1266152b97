/*
 * Appends the aid and order query parameters to a base URL, using '?' or '&' depending on whether
 * the URL already has a query, and returns the builder so callers can add more parameters.
 */
package com.talbeza.android.sh_jumpstore.common.connect;

/**
 * コンテンツの取得処理で使用するV2(MGConnectionManager)のものです。
 *
 */
public class ConnectV2Contents {
    /**
     * AID指定とOrder指定の情報をURLに構築する。
     *
     * @param baseUrl パラメータを付加するURL
     * @param aid AID
     * @param order ソートする順番
     */
    public static StringBuilder buildAidOrderUrl(final String baseUrl, final String aid, final String order) {
        StringBuilder result = new StringBuilder(baseUrl);

        if (baseUrl.contains("?")) {
            result.append("&");
        } else {
            result.append("?");
        }

        result.append("aid=");
        result.append(aid);
        // order is appended as given; callers must encode it beforehand, for example with
        // ContentsAcquiringExecutor.encodeOrder2.
        result.append("&order=").append(order);

        return result;
    }
}
