/*
 * A navigation entry from an EPUB navigation document: a URI that may be null, a caption, its type
 * strings, a nesting level and a hidden flag.
 */
package com.talbeza.bookreader.container;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface EpubNavigationItem extends NavigationItem {

    /**
     * このナビゲーションアイテムが指すURIを取得する。
     * @return URI、またはnull
     */
    @Override
    @Nullable
    Uri getUri();

    /**
     * @return このナビゲーションアイテムの種別の配列
     */
    @NonNull
    String[] getTypes();

    /**
     * このナビゲーションアイテムのキャプションを取得する。
     * @return キャプション
     */
    @Override
    @NonNull
    String getCaption();

    /**
     * このナビゲーションアイテムのネストレベルを取得する。
     * @return ネストレベル
     */
    int getNestLevel();

    boolean isHidden();
}
