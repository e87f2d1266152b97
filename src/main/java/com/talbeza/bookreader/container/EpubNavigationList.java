package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * @ingroup BookReaderContainer
 */
public interface EpubNavigationList {
    /**
     * 文字列の配列で表記されたこのナビゲーションの種別を示す情報<br>
     * (e.g. "toc", "page-list", ...)
     * @return The type.
     */
    @NonNull
    String[] getTypes();

    /**
     * 文字列で表記された、ナビゲーションを示すヘッドラインを取得する<br>
     * (e.g. "Table of Contents")
     * @return The headline.
     */
    @Nullable
    String getHeading();

    /**
     * 保有するナビゲーションアイテムのリストを取得する。
     * @return 保有しているナビゲーションアイテムの一次元配列
     */
    @NonNull
    EpubNavigationItem[] getItems();
}
