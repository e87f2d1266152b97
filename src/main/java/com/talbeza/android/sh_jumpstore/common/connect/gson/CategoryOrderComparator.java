package com.talbeza.android.sh_jumpstore.common.connect.gson;

import java.util.Comparator;

/**
 * カテゴリ表示順の昇順並び替え用比較クラス
 */
public class CategoryOrderComparator implements Comparator<CategoriesForGson.Category> {

    @Override
    public int compare(CategoriesForGson.Category left, CategoriesForGson.Category right) {
        // Compares as strings, so "10" sorts before "9". A null category_order throws.
        return left.getCategoryOrder().compareTo(right.getCategoryOrder());
    }
}
