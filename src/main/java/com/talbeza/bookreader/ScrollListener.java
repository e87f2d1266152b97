package com.talbeza.bookreader;

import androidx.annotation.NonNull;

import java.util.EventListener;

/**
 * ページがスクロールした際に受け取るリスナーです。
 */
public interface ScrollListener extends EventListener {

    /**
     * @param areas 表示されている論理ページの情報
     */
    void onPageScrolled(@NonNull PageArea[] areas);

}
