package com.talbeza.bookreader;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** LinkAreaHighlightをコントロールする為のインタフェース. */
public interface LinkAreaHighlightViewProvider {

    /**
     * LinkAreaHighlightを実装したViewを返す.
     *
     * @param content LinkAreaHighlight情報を含むデータ
     * @return ViewにLinkAreaHighlightを実装したもの
     */
    @Nullable
    View createLinkAreaHighlightView(@NonNull LinkHighlightArea content);

    /**
     * 指定したViewのアニメーションを開始する.
     *
     * @param targetView アニメーションさせるView
     */
    void startAnimation(@NonNull View[] targetView);

    /**
     * 指定したViewのアニメーションを終了する.
     *
     * @param targetView アニメーションさせるView
     */
    void stopAnimation(@NonNull View[] targetView);
}
