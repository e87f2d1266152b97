/*
 * Calls onLoadMore whenever a scroll leaves the first visible position within two items of the
 * point where the last item comes into view. For example, with 20 items, 5 visible and the first
 * visible at 13, 20-5=15 <= 13+2, so it fires. It fires again on every later scroll that meets the
 * condition, not once per page.
 */
package com.talbeza.android.sh_jumpstore.widget;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView で無限スクロールを実現する為のクラス。
 */

public abstract class RecyclerEndlessScrollListener extends RecyclerView.OnScrollListener{

    public LinearLayoutManager mLinearLayoutManager;
    /**
     * Tracks the largest item count seen so far; onScrolled only ever raises it.
     */
    public int maxItemCount = 0; // これまでに見たアイテム数の最大値

    public RecyclerEndlessScrollListener(LinearLayoutManager layoutManager) {
        this.mLinearLayoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {

        int visibleItemCount = view.getChildCount();
        int totalItemCount = mLinearLayoutManager.getItemCount();
        int firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

        if (totalItemCount > maxItemCount) {
            maxItemCount = totalItemCount;
        }

        // 末尾付近までスクロールしたら追加読み込みを行う
        if (totalItemCount - visibleItemCount <= (firstVisibleItem + 2)) {
            onLoadMore();
        }
    }

    public abstract void onLoadMore();
}
