package com.talbeza.bookreader.container;

import androidx.annotation.Nullable;

import com.talbeza.bookreader.Predicate;

/**
 * コンテナが OPF を読み込む際に行う追加の処理。
 * {@link EpubStreamOpener} が OPF を開くときに参照する。
 */
public interface OpfCustomizer {

    /**
     * スパインから取り除く itemref を判定する条件を返す。
     * 条件には itemref が参照するマニフェストアイテムの href が渡される。
     * @return 条件、取り除かない場合は null
     */
    @Nullable
    Predicate<String> getDeleteSpineItemrefPredicate();
}
