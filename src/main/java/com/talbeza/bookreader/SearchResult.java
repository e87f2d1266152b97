/*
 * Immutable search outcome that pairs a status with a page number; the constructor does not check
 * that the two agree.
 */
package com.talbeza.bookreader;

import androidx.annotation.NonNull;

public class SearchResult {
    public enum Status {
        FOUND,      // 文字列を見つけた
        NOT_FOUND,  // 文字列は見つからなかった
        ERROR,      // 文字列の検索中にエラーが発生した
    }

    @NonNull
    public final Status mStatus; // 文字列が見つかったかどうか
    public final int mPageNumber; // 文字列を発見したページ番号

    public SearchResult(@NonNull Status status, int pageNum) {
        mStatus = status;
        mPageNumber = pageNum;
    }

    public @NonNull Status getStatus() {
        return mStatus;
    }

    public int getPageNumber() {
        return mPageNumber;
    }
}
