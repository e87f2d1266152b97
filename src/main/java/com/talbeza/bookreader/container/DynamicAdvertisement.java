/*
 * Parses an ad string of the form prefix-pageIndex-campaignId-version into three final fields. A
 * part that cannot be parsed leaves its default in place. For example, "ad-3-abc-2" gives
 * pageIndex 3, insertId "abc" and insertIdVersion 2.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 動的広告コードを表す。<br>
 * 表示すべき広告のcampaignId(insertId)とpageIndex,insertIdVersionを取得できる。<br>
 */
public class DynamicAdvertisement {

    /**
     * 動的広告のcampaignConfirmVersion
     */
    public final int insertIdVersion;
    /**
     * 動的広告のcampaignId
     */
    @Nullable
    public final String insertId;
    /**
     * 動的広告の挿入ページ
     */
    public final int pageIndex;

    /**
     * insertId,pageIndexの情報が入っているIDを解析する。<br>
     * 解析に失敗した要素は初期値のままとなる。
     * @param insertInfo insertId,pageIndex情報の入った文字列。<br>
     * {プレフィックス}-{pageIndex}-{campaignId}-{campaignConfirmVersion}の形式。
     */
    public DynamicAdvertisement(@NonNull final String insertInfo) {
        // These defaults survive when a part is missing or not a number. For example, "ad-x-abc"
        // gives pageIndex 0, insertId "abc" and version 0.
        int insertIdVersionResult = 0;
        int pageIndexResult = 0;
        String insertIdResult = null;

        // Splitting on every '-' means a campaign id that contains '-' is cut apart. For example,
        // "p-1-a-b-2" gives insertId "a", and the version slot holds "b", which fails to parse and
        // leaves 0. Parts after index 3 are ignored.
        final String[] split = insertInfo.split("-", -1);
        for (int i = 0; i < split.length; i++) {
            final String ignoresSpace = split[i].trim();
            try {
                switch (i) {
                    case 0:
                        // 0番はプレフィックスのため使用しない
                        break;
                    case 1:
                        pageIndexResult = Integer.parseInt(ignoresSpace);
                        break;
                    case 2:
                        insertIdResult = ignoresSpace;
                        break;
                    case 3:
                        insertIdVersionResult = Integer.parseInt(ignoresSpace);
                        break;
                    default:
                        break;
                }
            } catch (final NumberFormatException e) {
                // 解析できない値は無視する
            }
        }

        insertIdVersion = insertIdVersionResult;
        insertId = insertIdResult;
        pageIndex = pageIndexResult;
    }
}
