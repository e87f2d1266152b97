/*
 * A ListView that records its scroll state and visible range under scrollLock. It shares them with
 * its StoreListViewBaseAdapter through statusListener. The adapter is started when the list is
 * attached or made visible, and stopped when it is detached or hidden. Each time scrolling goes
 * idle, the positions are refreshed and the adapter is told to redraw. Scroll events are passed on
 * to an optional StoreListOnScrollListener after the internal state has been updated.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ストアのListViewです
 *
 */
public class StoreListView extends ListView
        implements AbsListView.OnScrollListener {
    /**
     * Set only by setAdapter, and only for StoreListViewBaseAdapter instances. release clears it,
     * after which the start and stop calls do nothing.
     */
    public volatile StoreListViewBaseAdapter storeAdapter = null;

    // scrolling状態
    public boolean scrolling = false;

    // 書き込みロックオブジェクト
    public final Object scrollLock = new Object();

    // 現在表示している一番初めのIndex
    public int firstVisiblePosition;

    // 現在表示している子要素の数
    public int visibleChildCount;

    // スクロールリスナです
    public StoreListOnScrollListener scrollListener = null;

    /**
     * Lets the adapter read the scroll state and visible range without holding a reference to the
     * ListView itself.
     */
    public interface ListViewStatusListener {
        boolean isScrolling();
        int getFirstVisiblePosition();
        int getVisibleChildCount();
    }

    public interface StoreListOnScrollListener {
        void onScroll(AbsListView view,
                      int firstVisibleItem, int visibleItemCount, int totalItemCount);

        void onScrollStateChanged(AbsListView view, int scrollState);
    }

    /**
     * Adapters are started and stopped by the list, and they receive its status listener in
     * setAdapter.
     */
    public static abstract class StoreListViewBaseAdapter extends BaseAdapter {
        /**
         * アダプタの処理を開始する
         */
        public abstract void start();

        /**
         * アダプタの処理をするのを中止する
         */
        public abstract void stop();

        public abstract void setStatusListener(ListViewStatusListener listener);
    }

    /**
     * Every read locks scrollLock, so the adapter sees values written by onScroll and
     * onScrollStateChanged under the same lock.
     */
    public final ListViewStatusListener statusListener = new ListViewStatusListener() {
        @Override
        public boolean isScrolling() {
            synchronized (scrollLock) {
                return scrolling;
            }
        }
        @Override
        public int getFirstVisiblePosition() {
            synchronized (scrollLock) {
                return firstVisiblePosition;
            }
        }
        @Override
        public int getVisibleChildCount() {
            synchronized (scrollLock) {
                return visibleChildCount;
            }
        }
    };

    // コンストラクタ
    public StoreListView(Context context) {
        super(context);
        // The list is its own platform scroll listener. Outside code gets scroll events through
        // setStoreListViewOnScrollListener instead.
        super.setOnScrollListener(this);
    }

    // コンストラクタ
    public StoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    @Override
    public void layoutChildren() {
        // 現在の計測サイズから再計測してから子要素をレイアウトする
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Re-measures at exactly the current measured width and height before laying out the
        // children.
        onMeasure(MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        super.layoutChildren();
    }

    @Override
    public void onAttachedToWindow() {
        // onDettachedFromWindowの時の逆。
        if(storeAdapter != null)
            storeAdapter.start();
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        if(storeAdapter != null)
            storeAdapter.stop();
        super.onDetachedFromWindow();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        // Both values change under one lock, so a reader never sees one without the other.
        synchronized (scrollLock) {
            firstVisiblePosition = firstVisibleItem;
            visibleChildCount = visibleItemCount;
        }
        if (scrollListener != null)
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            // When scrolling stops, positions are read fresh from the view. notifyDataSetChanged
            // then redraws rows the adapter may have skipped while isScrolling was true.
            case SCROLL_STATE_IDLE:
                synchronized (scrollLock) {
                    scrolling = false;
                    firstVisiblePosition = view.getFirstVisiblePosition();
                    visibleChildCount = view.getChildCount();
                }
                if (storeAdapter != null) {
                    // 描き込み
                    storeAdapter.notifyDataSetChanged();
                }
                break;
            // Flinging and touch scrolling both count as scrolling.
            case SCROLL_STATE_FLING:
                synchronized (scrollLock) {
                    scrolling = true;
                }
                break;
            case SCROLL_STATE_TOUCH_SCROLL:
                synchronized (scrollLock) {
                    scrolling = true;
                }
                break;
            default:
                break;
        }
        // The external listener is called after the internal state is updated, so its calls into
        // statusListener see the new values.
        if (scrollListener != null)
            scrollListener.onScrollStateChanged(view, scrollState);
    }

    /**
     * スクロール通知を受け取るリスナです
     *
     * @param listener スクロールリスナ
     */
    public void setStoreListViewOnScrollListener(StoreListOnScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (storeAdapter == null)
            return;
        // VISIBLE starts the adapter, and INVISIBLE or GONE stops it. With no store adapter, only
        // the visibility changes.
        if (visibility == VISIBLE) {
            storeAdapter.start();
        } else {
            storeAdapter.stop();
        }
    }

    /**
     * リソースの開放を行います.
     * このメソッドが呼び出された場合は, StoreListViewの再作成を行うか,
     * 再作成しない場合は開放後のメソッドを使わないようにしてください。
     */
    public void release() {
        // Removes the adapter's status listener and drops the reference. The platform scroll
        // listener and the external listener are also removed, so later scroll events update
        // nothing.
        if (storeAdapter != null) {
            storeAdapter.setStatusListener(null);
            storeAdapter = null;
        }
        super.setOnScrollListener(null);
        scrollListener = null;
    }

    /**
     * アダプタの処理を再開する
     */
    public void startAdapter() {
        if (storeAdapter == null)
            return;
        storeAdapter.start();
    }

    /**
     * アダプタの処理を停止する
     */
    public void stopAdapter() {
        if (storeAdapter == null)
            return;
        storeAdapter.stop();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Only a StoreListViewBaseAdapter gets the status listener and is tracked for starting and
        // stopping.
        if (adapter instanceof StoreListViewBaseAdapter) {
            storeAdapter = (StoreListViewBaseAdapter)adapter;
            storeAdapter.setStatusListener(statusListener);
        }
    }

}
