/*
 * Reports a list's visible range for cover caching and binding.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

/**
 * 本棚の状態を取得するためのインターフェース
 */
public interface BookListStatusListener {
	boolean isPositionVisible(int position);
	int getFirstVisiblePosition();
	int getVisibleCount();
}
