/*
 * Bookshelf list that registers itself as the status listener when it is given a BookGridAdapter,
 * so the adapter can ask which positions are on screen. recycle destroys the adapter, releases the
 * images in non-header children, and then clears the covers of every row.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.talbeza.android.util.ImageViewUtil;

/**
 * 本棚を表す
 */
public class BookGridView extends BookBaseView implements BookGridStatusListener{
    public BookGridAdapter gridAdapter;

    public BookGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isPositionVisible(int position) {
        // Adapter positions exclude header views while the visible range includes them; with 1
        // header, position 0 is list position 1.
        int fixedPosition = getHeaderViewsCount() + position;
        int first = getFirstVisiblePosition();
        int last = getLastVisiblePosition();
        return (first <= fixedPosition && fixedPosition <= last);
    }

    @Override
    public void recycle() {
        if (adapter != null) {
            adapter.destroy();
        }
        // Header views are skipped when images are released.
        for (int i = getHeaderViewsCount(); i < this.getChildCount(); i++) {
            // 子ViewGroup内の画像を回収する
            View child = this.getChildAt(i);
            if (child instanceof ViewGroup) {
                ImageViewUtil.releaseImageViews((ViewGroup)child);
            }
        }
        // This second pass covers every child, headers included, but only grid rows are cleared.
        for (int i = 0; i < this.getChildCount(); i++) {
            View view = this.getChildAt(i);
            if (view instanceof BookGridLineView) {
                ((BookGridLineView) view).clearItems();
            }
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof BookGridAdapter) {
            gridAdapter = (BookGridAdapter) adapter;
            gridAdapter.setStatusListener(this);
        }
    }

    @Override
    public int getVisibleCount() {
        // The difference of the two ends, so visible positions 3 through 7 give 4.
        return getLastVisiblePosition() - getFirstVisiblePosition();
    }
}
