/*
 * ListView base that registers itself with a BookListAdapter as its status listener, supplying the
 * visible range used for cover caching and binding.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

/**
 * 本棚のリスト表示で使用するView。
 * 独自のStatusListenerーを組み込んで本棚の状態を通知する。
 */
public class BookListView extends BookBaseView implements BookListStatusListener {
	public BookListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isPositionVisible(int position) {
		// Adapter positions are shifted by the header count. Example: first 4 and last 10 give a
		// count of 6, so positions 4 through 10 inclusive count as visible.
		position = getHeaderViewsCount() + position;
		final int firstVisiblePosition = getFirstVisiblePosition();
		return firstVisiblePosition <= position && position <= (firstVisiblePosition + getVisibleCount());
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);

		if (adapter instanceof BookListAdapter) {
			((BookListAdapter)adapter).setStatusListener(this);
		}
	}

	@Override
	public int getVisibleCount() {
		// Last minus first, which is one less than the number of rows on screen.
		return getLastVisiblePosition() - getFirstVisiblePosition();
	}
}
