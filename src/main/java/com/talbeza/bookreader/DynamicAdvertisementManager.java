/*
 * Keeps two page-keyed tables for books with inserted dynamic advertisement pages: one pairing
 * page numbers with and without ads, and one holding the advertisement for each page number. Both
 * are TreeMaps, so keys iterate in ascending order. Callers fill them through the two set methods
 * and empty both with clear.
 */
package com.talbeza.bookreader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.container.DynamicAdvertisement;

import java.util.TreeMap;

public class DynamicAdvertisementManager {

    // 無効なページ番号
    public static final int INVALID_PAGE_NUMBER = -1;

    // 変換前ページ番号 -> 変換後ページ番号のマップ
    public final TreeMap<Integer, Integer> mPageNumberWithoutAdvertisementMap = new TreeMap<>();
    // ページ番号 -> 動的広告情報のマップ
    public final TreeMap<Integer, DynamicAdvertisement> mDynamicAdvertisementMap = new TreeMap<>();

    public void clear() {
        mPageNumberWithoutAdvertisementMap.clear();
        mDynamicAdvertisementMap.clear();
    }

    // 広告ページ数取得
    public int getCountAdvertisementPage() {
        // Counts advertisement pages as the entries in the advertisement map, one per page number
        // set.
        return mDynamicAdvertisementMap.size();
    }

    // ページ番号から動的広告を取得する。
    @Nullable
    public DynamicAdvertisement getDynamicAdvertisement(int newPageNumber) {
        return mDynamicAdvertisementMap.get(newPageNumber);
    }

    // 広告除外後情報から変換前情報を取得する。見つからない場合は1を返す。
    public int getPageNumberWithOriginalPageNumber(int newPageNumber) {
        // Linear scan over the keys in ascending order that returns the first key whose stored
        // value equals the argument; after setPageNumberWithoutAdvertisement(5, 3), stored as 3→5,
        // passing 5 returns 3. No match gives 1, not INVALID_PAGE_NUMBER.
        for (int originalPageNumber : mPageNumberWithoutAdvertisementMap.keySet()) {
            Integer value = mPageNumberWithoutAdvertisementMap.get(originalPageNumber);
            if (value != null && value == newPageNumber) {
                return originalPageNumber;
            }
        }
        return 1;
    }

    // 変換前情報から広告除外後情報を取得する。
    public int getPageNumberWithoutAdvertisement(int originalPageNumber) {
        // Direct key lookup: with the same 3→5 entry, passing 3 returns 5 and passing 5 returns
        // INVALID_PAGE_NUMBER.
        Integer value = mPageNumberWithoutAdvertisementMap.get(originalPageNumber);
        return (value == null) ? INVALID_PAGE_NUMBER : value;
    }

    // 設定有無
    public boolean isNotSet() {
        // True only when both maps are empty; entries in either one count as set.
        return (mPageNumberWithoutAdvertisementMap.isEmpty() &&
                mDynamicAdvertisementMap.isEmpty());
    }

    // 情報設定
    public void setDynamicAdvertisement(int pageNumber, @NonNull DynamicAdvertisement dynamicAdvertisement) {
        mDynamicAdvertisementMap.put(pageNumber, dynamicAdvertisement);
    }

    public void setPageNumberWithoutAdvertisement(int originalPageNumber, int newPageNumber) {
        // Stored with newPageNumber as the key and originalPageNumber as the value; a repeated key
        // overwrites the earlier pair.
        mPageNumberWithoutAdvertisementMap.put(newPageNumber, originalPageNumber);
    }
}
