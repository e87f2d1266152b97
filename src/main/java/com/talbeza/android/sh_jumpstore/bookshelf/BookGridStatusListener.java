/*
 * Lets the grid's adapter ask which positions are on screen, how many fit, and the first one
 * shown.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

/**
 * 棚の表示状態を参照するためのインターフェース
 */
public interface BookGridStatusListener {

    /**
     * 指定の位置が表示範囲内にあるかを返す
     */
    boolean isPositionVisible(int position);

    /**
     * 一度に表示できるcoverViewの数を返す
     */
    int getVisibleCount();

    int getFirstVisiblePosition();
}
