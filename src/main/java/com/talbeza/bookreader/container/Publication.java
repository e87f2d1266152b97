package com.talbeza.bookreader.container;

import androidx.annotation.Nullable;

import java.io.InputStream;

/**
 * コンテナに含まれる出版物。
 */
public interface Publication {

    /**
     * カバー画像のInputStreamを取得する。
     * @return InputStream of image file, or null.
     */
    @Nullable
    InputStream getCoverImage();

    /**
     * @return ページ送り方向、指定がない場合はnull
     */
    @Nullable
    PageProgressionDirection getPageProgressionDirection();
}
