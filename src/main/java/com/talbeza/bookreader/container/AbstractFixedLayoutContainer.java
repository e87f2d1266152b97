package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;

import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.error.CgvError;

/**
 * 書籍データ内の各コンテンツがあらかじめ設計された書籍。
 */
public abstract class AbstractFixedLayoutContainer implements Container {

    public static final int DEFAULT_BASE_IMAGE_CACHE_SIZE = 20480;

    public Book mBook;

    /**
     * 付属の{@link Book}オブジェクトをクリアする。
     */
    public void clearBook() {
        // The next getBook() call rebuilds the book through onCreateBook(), picking up settings
        // changed since the last build.
        mBook = null;
    }

    /**
     * 対応する{@link Book}オブジェクトを返却する。
     * @return {@link Book}オブジェクト
     * @throws CgvError ライブラリエラー
     */
    @NonNull
    public final Book getBook() throws CgvError {
        // Lazily creates the book and caches it. If onCreateBook() throws, mBook stays null and
        // the next call tries again.
        if (mBook == null) {
            mBook = onCreateBook();
        }
        return mBook;
    }

    /**
     * 対応する{@link Book}オブジェクトを生成する。
     * @return {@link Book}オブジェクト
     * @throws CgvError ライブラリエラー
     */
    @NonNull
    public abstract Book onCreateBook() throws CgvError;
}
