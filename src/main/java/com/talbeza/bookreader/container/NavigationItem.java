package com.talbeza.bookreader.container;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 目次などのナビゲーションの項目。
 */
public interface NavigationItem {

    /**
     * このナビゲーションアイテムが指すURIを取得する。
     * @return URI
     */
    @Nullable
    Uri getUri();

    /**
     * このナビゲーションアイテムのキャプションを取得する。
     * @return キャプション
     */
    @NonNull
    String getCaption();
}
