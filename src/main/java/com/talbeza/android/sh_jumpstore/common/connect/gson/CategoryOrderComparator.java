package com.talbeza.android.sh_jumpstore.common.connect.gson;

import java.util.Comparator;

/**
 * カテゴリ表示順の昇順並び替え用比較クラス
 */
public class CategoryOrderComparator implements Comparator<CategoriesForGson.Category> {

    @Override
    public int compare(CategoriesForGson.Category left, CategoriesForGson.Category right) {
        // Compares as numbers, so "9" sorts before "10". A null category_order throws.
        return Long.valueOf(left.getCategoryOrder()).compareTo(Long.valueOf(right.getCategoryOrder()));
    }
}
