/*
 * Setup info for the product-list screen, passing null for all eight superclass constructor
 * arguments.
 */
package com.talbeza.android.sh_jumpstore.store;

/**
 * 商品コンテンツリスト画面初期化情報クラスです。
 */
public class StoreProductListFragmentInfo extends StoreFragmentInfo {

    protected StoreProductListFragmentInfo() {
        super(null, null, null, null, null, null, null, null);
    }
}
